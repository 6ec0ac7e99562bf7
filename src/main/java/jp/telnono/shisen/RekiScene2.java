/*
 * Shows the player's record screen as an Android ListView laid over the scene. It asks the
 * inherited registration step to send past results, then builds the list once that step reports
 * back through endTouroku. makeList fills the rows: a header, the name, overall, clear and top
 * summaries, a divider, one page of stages, an optional share row and page buttons.
 * ListArrayAdapter draws each row from its numeric type, and onItemClick uses that same type to
 * open a ranking page, the name input or a share sheet. The page index is stored in SPUtil and
 * read again on each rebuild.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.scene.background.Background;
import org.andengine.util.adt.color.Color;

/**
 * Row objects carry an int type that both the adapter and onItemClick switch on: 0 stage, 1 name,
 * 2 overall, 4 header, 5 share, 6 divider, 7 page buttons, 8 clears, 9 top.
 */
public class RekiScene2 extends RekiSceneCommon implements AdapterView.OnItemClickListener {

	/**
	 * Top margin given to the baseBottom container each time the list is attached.
	 */
	private int topList;

	public RekiScene2(MultiSceneActivity baseActivity) {
		super(baseActivity);
	}
	
	/**
	 * Sets a black background and loads the normal font before kakuninJuni starts registration, so
	 * the list appears only after endTouroku reports back.
	 */
	@Override
	public void init() {
		super.init();
		
		Util.log("RekiScene2#init");
		
		setBackground(new Background(Color.BLACK));
		
		loadFontNormal();
		kakuninJuni(1);
	}

	
	/**
	 * Passes the loading message as the text shown while registration runs.
	 */
	private void kakuninJuni(int fpClean) {
		kakuninJuni(fpClean, getString(R.string.rs_rank_loading));
	}
	
	/**
	 * stgSumi is the number of the last finished stage, one below the open current stage, so it is
	 * -1 when nothing is finished. It is sent with the past win count and clear count.
	 */
	@Override
	protected void kakuninJuni(int fpClean, String msg) {
		
		int stgSumi = MainScene.getOpenNowStg(getBaseActivity()) - 1;
		int winSumi = MainScene.getPastWinSumi(getBaseActivity());
		int suuClr  = MainScene.getPastSuuClr(getBaseActivity());

		Util.log("RekiScene2#kakuninJuni", "stgSumi=" + stgSumi + " winSumi=" + winSumi);
		
		tourokuPastAll(fpClean, null, msg, stgSumi, winSumi, suuClr);
	}


	/**
	 * Every popup id only closes the popup, except the two end-of-registration ids, which also
	 * rebuild the list after closing.
	 */
	@Override
	protected void selectedPopup(String id, int ix, String btn) {
		Util.log("RekiScene2#selectedPopup", "id=" + id + " ix=" + ix + " btn=" + btn);

		if (id.equals("confNew")) {
			closePopup();
		}
		else if (id.equals("viewReki")) {
			closePopup();
		}
		else if (id.equals("endTouroku0")) {
			closePopup();
			makeList(this);
		}
		else if (id.equals("endTouroku1")) {
			closePopup();
			makeList(this);
		}
		else {
			closePopup();
		}
	}

	/**
	 * Status 1 with a message waits for the popup to close (endTouroku1 in selectedPopup) before
	 * building the list. Status 0 builds the list at once, and closing its popup rebuilds it
	 * again. Any other status is handled by the superclass.
	 */
	@Override
	protected void endTouroku(int status, String msg) {
		switch (status) {
		case 1:
			getBaseActivity().stopDlgProg();
			if (msg != null) {
				String[] btn = new String[]{getString(R.string.rs_popup_btn)};
				popup("endTouroku1", msg, btn, true);
			}
			else {
				makeList(this);
			}
			break;
		case 0:
			getBaseActivity().stopDlgProg();
			if (msg != null) {
				String[] btn = new String[]{getString(R.string.rs_popup_btn)};
				popup("endTouroku0", msg, btn, true);
			}
			makeList(this);
			break;
		default:
			super.endTouroku(status, msg);
			break;
		}
	}
	
	/**
	 * All view work is posted to the UI thread because endTouroku and the page buttons can call
	 * this from elsewhere. The old contents of baseBottom are removed first so only one list is
	 * shown.
	 */
	private void makeList(final SceneCommon scn) {
		final Context con = getBaseActivity();
		final AdapterView.OnItemClickListener listener = this;	
		getBaseActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// リストの作成
				ViewGroup baseBottom = (ViewGroup)getBaseActivity().findViewById(R.id.baseBottom);
				baseBottom.removeAllViews();
				
				ListView list = new ListView(con);
				list.setDivider(getBaseActivity().getResources().getDrawable(R.drawable.list_divider));
				// The adapter is given this list before any rows exist; rows appended below appear
				// in the list because it is the same list object.
				ArrayList<ListRow> objects = new ArrayList<ListRow>();
				ListArrayAdapter adapter = new ListArrayAdapter(con, objects);
				list.setAdapter(adapter);
				list.setOnItemClickListener(listener);
				
				objects.add(new RowHead(getString(R.string.rs2_title)));
				objects.add(new RowNm(SPUtil.getInstance(getBaseActivity()).getName()));
				
				int suuPlay = SPReki.getInstance(getBaseActivity()).getOpenSuuPlay();
				// suuSumi counts the games up to the end of the last finished stage: the closing
				// game number of stgSumi plus one.
				int stgSumi = MainScene.getOpenNowStg(getBaseActivity()) - 1;
				int winSumi = MainScene.getPastWinSumi(getBaseActivity());
				int suuSumi = MainScene.getOpenToNoOfStg(getBaseActivity(), stgSumi) + 1;
				boolean ariRetsAll = ariRetsAll();
				int retsAllRank = getRetsAllRank();
				int retsAllSuu = getRetsAllSuu();
				objects.add(new RowAll(suuPlay, stgSumi, winSumi, suuSumi, ariRetsAll, retsAllRank, retsAllSuu));
				
				int suuClr = MainScene.getPastSuuClr(getBaseActivity());
				boolean ariRetsClr = ariRetsClr();
				int retsClrRank = getRetsClrRank();
				int retsClrSuu = getRetsClrSuu();
				objects.add(new RowClr(suuClr, ariRetsClr, retsClrRank, retsClrSuu));
				
				boolean ariRetsTop = ariRetsTop();
				int retsTopSuu = getRetsTopSuu();
				int retsTopRank = getRetsTopRank();
				int retsTopSuuAll = getRetsTopSuuAll();
				objects.add(new RowTop(ariRetsTop, retsTopSuu, retsTopRank, retsTopSuuAll));
				
				// 区切り
				objects.add(new RowKugiri(getString(R.string.rs_list_stgKugiri)));
				
				// ステージ毎
				int maxStg = MainScene.getOpenNowStg(con);
				// Stages are paged ROW_PG at a time. For example, with ROW_PG 10, page 1 and
				// maxStg 14, fromStg is 10 and toStg is clipped from 19 down to 14, giving five
				// stage rows.
				int pg = SPUtil.getInstance(getBaseActivity()).getRekiPg();
				int fromStg = pg * MainActivity.ROW_PG;
				int toStg = fromStg + MainActivity.ROW_PG - 1;
				if (toStg > maxStg) {
					toStg = maxStg;
				}
				// ix is page-relative (0 for fromStg). The ranking lookups on scn use this same
				// page-relative index.
				for (int ix = 0; ix <= toStg - fromStg; ix++) {
					
					// 未到達ステージか
					boolean mada = false;
					
					// ランキングがあるか
					boolean ariRets = scn.ariRetsStgs(ix);

					// ランクと人数
					int rank = ariRets ? scn.getRetsStgsRank(ix) : 0;
					int suu  = ariRets ? scn.getRetsStgsSuu(ix) : 0;
					
					objects.add(new RowStg(fromStg + ix, mada, ariRets, rank, suu));
				}
				// On the last page, a locked row for the stage after the current one is added. In
				// the example above that is stage 15, with no ranking.
				if (toStg >= maxStg) {
					// 未到達ステージか
					boolean mada = true;
					
					objects.add(new RowStg(maxStg + 1, mada, false, 0, 0));
				}
				
				// SNS
				if (suuSumi > 0) {
					int	Type = 5;
					String	title = getString(R.string.rs_list_snsHead);
					String	msg = getString(R.string.rs_list_snsMsg); 
					objects.add(new Row1(Type, title, msg));
				}

				// ページボタン
				if (maxStg >= MainActivity.ROW_PG) {
					objects.add(new RowPg(pg, maxStg));
				}
				
				baseBottom.addView(list);
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)baseBottom.getLayoutParams();
				layoutParams.setMargins(layoutParams.leftMargin, topList, layoutParams.rightMargin, layoutParams.bottomMargin);
				baseBottom.setLayoutParams(layoutParams);
			}
		});
	}

	/**
	 * Clears the list container. The page buttons call this before kakuninJuni rebuilds the
	 * screen; unlike makeList, it does not switch to the UI thread itself.
	 */
	private void delList() {
		ViewGroup baseBottom = (ViewGroup)getBaseActivity().findViewById(R.id.baseBottom);
		baseBottom.removeAllViews();
		
	}
	
	
	
	/**
	 * Types 6 (divider) and 7 (page buttons) have no case, so tapping them does nothing. Type 4
	 * repeats the header's back button.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Util.log("RekiScene2#onItemClick", "pos=" + position + " id=" + id);
		ListRow row = (ListRow)(l.getAdapter().getItem(position));
		switch (row.type) {
		case 0:
			onItemClickStg((RowStg)row);
			break;
		case 1:
			onItemClickNm((RowNm)row);
			break;
		case 2:
			onItemClickAll((RowAll)row);
			break;
		case 4:
			getBaseActivity().getResourceUtil().resetAllTexture();
			getBaseActivity().backToInitial();
			break;
		case 5:
			onItemClickSNS((Row1)row);
			break;
		case 8:
			onItemClickClr((RowClr)row);
			break;
		case 9:
			onItemClickTop((RowTop)row);
			break;
		}
	}

	/**
	 * Builds a query fragment that starts with "&" so callers can append more pairs. The uid joins
	 * the stored id and start date with "_", and undo is always sent as 0.
	 */
	public static String getPostUid(MultiSceneActivity baseActivity) {
		String post = "";
		
		post += "&uid=" + SPUtil.getInstance(baseActivity).getId() 
					+"_" + SPUtil.getInstance(baseActivity).getStartDate()
					+"&mode=" + SPUtil.getInstance(baseActivity).getMode()
					+"&course=" + SPUtil.getInstance(baseActivity).getCourse()
					+"&undo=0&lang=" + baseActivity.getResources().getString(R.string.lang);
		
		return post;
	}

	/**
	 * Adds the stage number as stored in the row, which is 0-based (the list shows it plus one).
	 */
	private void onItemClickStg(RowStg row) {
		String post = getPostUid(getBaseActivity()) 
						+"&no=" + row.noStg;
		getBaseActivity().startAlertWeb(MainActivity.URL_RANK_STG2, post);
	}

	/**
	 * Opens text input titled for a name change, pre-filled with the current name.
	 */
	private void onItemClickNm(RowNm row) {
		String	title = getString(R.string.rs_list_chgNm_title);
		String	ititialMsg = SPUtil.getInstance(getBaseActivity()).getName();
		startInput(title, ititialMsg);
	}

	private void onItemClickAll(RowAll row) {
		String post = getPostUid(getBaseActivity())
						+"";
		getBaseActivity().startAlertWeb(MainActivity.URL_RANK_ALL2, post);
	}

	/**
	 * The clear and top ranking requests differ from the overall one only in their URL and the
	 * extra fp=1 pair.
	 */
	private void onItemClickClr(RowClr row) {
		String post = getPostUid(getBaseActivity())
						+"&fp=1";
		getBaseActivity().startAlertWeb(MainActivity.URL_RANK_CLR, post);
	}

	private void onItemClickTop(RowTop row) {
		String post = getPostUid(getBaseActivity())
						+"&fp=1";
		getBaseActivity().startAlertWeb(MainActivity.URL_RANK_TOP, post);
	}

	private void onItemClickSNS(Row1 row) {
		Util.openShare(getBaseActivity()
				, getString(R.string.rs2_sns_subject, getString(R.string.app_name), SPUtil.getInstance(getBaseActivity()).getName())
				, getBodySNS());
	}

	/**
	 * Builds the share text in the same order as the list: the mode and course, the name, the
	 * overall record and rank, then the currently shown page of stages, and finally the app store
	 * address built from the package name.
	 */
	private String getBodySNS() {
		String body = "";
		
		//　シチュエーション
		body	+= super.getStrModeCourse();

		// 氏名
		body	+= getString(R.string.rs_sns_body_nm
						, SPUtil.getInstance(getBaseActivity()).getName());
		
		//　真っ新の記録
		int stgSumi = MainScene.getOpenNowStg(getBaseActivity()) - 1;
		int winSumi = MainScene.getPastWinSumi(getBaseActivity());
		int suuSumi = MainScene.getOpenToNoOfStg(getBaseActivity(), stgSumi) + 1;
		// Numbers shown to the player are 1-based, so the stage count is stgSumi + 1.
		body	+= getString(R.string.rs_sns_body_all_title
						, "" + (stgSumi + 1));
		body	+= getString(R.string.rs_sns_body_all_reki
						, "" + winSumi
						, "" + suuSumi);
		if (ariRetsAll()) {
			body	+= "\n "+ getStrRank(getRetsAllRank(), getRetsAllSuu());
		}
		
		// 表示中のページのステージ範囲
		int maxStg = MainScene.getOpenNowStg(getBaseActivity());
		int pgFrom = SPUtil.getInstance(getBaseActivity()).getRekiPg() * MainActivity.ROW_PG;
		int pgTo = pgFrom + MainActivity.ROW_PG - 1;
		int lastStg = maxStg - 1;
		if (pgTo <= lastStg) {
			lastStg = pgTo;
		}
		for (int ix = 0; ix <= lastStg - pgFrom; ix++) {
			
			int noStg = pgFrom + ix;
			
			// ステージ毎の記録
			int fromStg = MainScene.getOpenFromNoOfStg(getBaseActivity(), noStg);
			int endStg = MainScene.getOpenToNoOfStg(getBaseActivity(), noStg);
			body	+= getString(R.string.rs_sns_body_stg_title
							, "" + (noStg + 1)
							, "" + (fromStg + 1)
							, "" + (endStg + 1));
			winSumi	= MainScene.getPastWinFromTo(getBaseActivity(), fromStg, endStg);
			suuSumi = endStg - fromStg + 1;
			body	+= getString(R.string.rs_sns_body_stg_reki
							, "" + winSumi
							, "" + suuSumi);
			// The extra message is added only when every game in the stage was won.
			if (winSumi >= suuSumi){
				body += getString(R.string.rs_sns_body_stg_msg);
			}
			// The ranking data is indexed by position on the page, as in makeList.
			if (ariRetsStgs(ix)) {
				body	+= "\n "+ getStrRank(getRetsStgsRank(ix), getRetsStgsSuu(ix));
			}
		}
		
		body	+= getString(R.string.rs_sns_body_app_title);
		body	+= "\nhttps://play.google.com/store/apps/details?id="+getBaseActivity().getPackageName();
		
		return body;
	}

		

	/**
	 * Base row. type selects both the layout built in getView and the action in onItemClick.
	 */
	private class ListRow {
		public int type;
		private ListRow(int type) {
			this.type = type;
		}
	}
	
	private class RowHead extends ListRow {
		public String msg;
		private RowHead(String msg) {
			super(4);
			this.msg = msg;
		}
	}
	
	private class RowKugiri extends ListRow {
		public String msg;
		private RowKugiri(String msg) {
			super(6);
			this.msg = msg;
		}
	}
	
	/**
	 * A stage row. noStg is the 0-based stage; mada marks a stage not yet reached; ariRank says
	 * whether rank and suuRank (rank and participant count) are filled.
	 */
	private class RowStg extends ListRow {
		public int noStg;
		public boolean mada;
		public boolean ariRank;
		public int rank;
		public int suuRank;
		private RowStg(int noStg, boolean mada, boolean ariRank, int rank, int suuRank) {
			super(0);
			this.noStg = noStg;
			this.mada = mada;
			this.ariRank = ariRank;
			this.rank = rank;
			this.suuRank = suuRank;
		}
	}
	
	private class RowNm extends ListRow {
		public String nm;
		private RowNm(String nm) {
			super(1);
			this.nm = nm;
		}
	}
	
	/**
	 * Snapshot of the overall record taken when the list was built. stgSumi below 0 makes
	 * getViewAll show the no-record text.
	 */
	private class RowAll extends ListRow {
		public int suuPlay;
		public int stgSumi;
		public int winSumi;
		public int suuSumi;
		public boolean ariRetsAll;
		public int retsAllRank;
		public int retsAllSuu;
		private RowAll(int suuPlay, int stgSumi, int winSumi, int suuSumi, boolean ariRetsAll, int retsAllRank, int retsAllSuu) {
			super(2);
			this.suuPlay = suuPlay;
			this.stgSumi = stgSumi;
			this.winSumi = winSumi;
			this.suuSumi = suuSumi;
			this.ariRetsAll = ariRetsAll;
			this.retsAllRank = retsAllRank;
			this.retsAllSuu = retsAllSuu;
		}
	}
	
	/**
	 * Generic title/message row whose type is passed in. makeList uses it only with type 5 for
	 * sharing.
	 */
	private class Row1 extends ListRow {
		public String title;
		public String msg;
		private Row1(int type, String title, String msg) {
			super(type);
			this.title = title;
			this.msg = msg;
		}
	}
	
	private class RowClr extends ListRow {
		public int suuClr;
		public boolean ariRets;
		public int retsRank;
		public int retsSuu;
		private RowClr(int suuClr, boolean ariRets, int retsRank, int retsSuu) {
			super(8);
			this.suuClr = suuClr;
			this.ariRets = ariRets;
			this.retsRank = retsRank;
			this.retsSuu = retsSuu;
		}
	}

	/**
	 * Top ranking row: retsSuu is shown as the record and ranked against retsSuuAll entries.
	 */
	private class RowTop extends ListRow {
		public boolean ariRets;
		public int retsSuu;
		public int retsRank;
		public int retsSuuAll;
		private RowTop(boolean ariRets, int retsSuu, int retsRank, int retsSuuAll) {
			super(9);
			this.ariRets = ariRets;
			this.retsSuu = retsSuu;
			this.retsRank = retsRank;
			this.retsSuuAll = retsSuuAll;
		}
	}
	
	/**
	 * Page-button row. It holds the current page and the highest open stage, which decides whether
	 * "next" is shown.
	 */
	private class RowPg extends ListRow {
		public int nowPg;
		public int maxStg;
		private RowPg(int nowPg, int maxStg) {
			super(7);
			this.nowPg = nowPg;
			this.maxStg = maxStg;
		}
	}
	
	/**
	 * Draws each row type with its own layout and recycles views through a tag that holds the row
	 * type.
	 */
	private class ListArrayAdapter extends ArrayAdapter<ListRow> {
		private LayoutInflater inflater;
		public ListArrayAdapter(Context con, List<ListRow> objects) {
			super(con, -1, objects);
			inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Every type used here is non-negative, so every row counts as enabled, including the
		 * divider and page rows.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean tmp = false;
			ListRow row = getItem(position);
			if (row.type >= 0) {
				tmp = true;
			}
			return tmp;
		}

		/**
		 * ListView requires every getItemViewType result to be below this count. Types run up to
		 * 9, so 10 is needed; a new type of 10 or more would need a larger count.
		 */
		@Override
		public int getViewTypeCount() {
			return 10;
		}

		@Override
		public int getItemViewType(int position) {
			ListRow row = getItem(position);
			return row.type;
		}

		/**
		 * An unknown type falls through and returns convertView unchanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListRow row = getItem(position);
			View view = convertView;
			switch (row.type) {
			case 0:
				view = getViewStg(position, convertView, parent, (RowStg)row);
				break;
			case 1:
				view = getViewNm(position, convertView, parent, (RowNm)row);
				break;
			case 2:
				view = getViewAll(position, convertView, parent, (RowAll)row);
				break;
			case 4:
				view = getViewHead(position, convertView, parent, (RowHead)row);
				break;
			case 5:
				view = getView1(position, convertView, parent, (Row1)row);
				break;
			case 6:
				view = getViewKugiri(position, convertView, parent, (RowKugiri)row);
				break;
			case 7:
				view = getViewPg(position, convertView, parent, (RowPg)row);
				break;
			case 8:
				view = getViewClr(position, convertView, parent, (RowClr)row);
				break;
			case 9:
				view = getViewTop(position, convertView, parent, (RowTop)row);
				break;
			}
			return view;
		}

		/**
		 * A recycled view is reused only if its tag matches this row type. Overall, clear and top
		 * rows share one layout but keep separate tags, so they are never recycled into one
		 * another.
		 */
		private View getViewHead(int position, View convertView, ViewGroup parent, RowHead row) {

			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_head, null);
				view.setTag(row.type);
			}
			TextView txt0 = (TextView)view.findViewById(R.id.txt0);
			txt0.setText(row.msg);

			Button btn = (Button)view.findViewById(R.id.btn0);
			btn.setText(getString(R.string.rs2_chg_btn));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Replaces the running scene with RekiScene.
					RekiScene scn = new RekiScene(getBaseActivity());
					getBaseActivity().refreshRunningScene(scn);
				}
			});

			ImageButton btnBack = (ImageButton)view.findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Textures are reset before returning to the initial screen, matching the type
					// 4 case in onItemClick.
					getBaseActivity().getResourceUtil().resetAllTexture();
					getBaseActivity().backToInitial();
				}
			});

			
			return view;
		}

		private View getViewKugiri(int position, View convertView, ViewGroup parent, RowKugiri row) {

			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_kugiri, null);
				view.setTag(row.type);
			}
			TextView txt = (TextView)view.findViewById(R.id.txt);
			txt.setText(row.msg);

			return view;
		}

		/**
		 * Labels show 1-based stage ranges. For example, with ROW_PG 10 and nowPg 2, "previous"
		 * reads 11–20 and "next" reads 31–40.
		 */
		private View getViewPg(int position, View convertView, ViewGroup parent, final RowPg row) {

			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_page, null);
				view.setTag(row.type);
			}

			Button btn0 = (Button)view.findViewById(R.id.btn0);
			if (row.nowPg > 0) {
				btn0.setVisibility(View.VISIBLE);
				int openFrom = ((row.nowPg - 1) * MainActivity.ROW_PG);
				int openTo   =  openFrom + MainActivity.ROW_PG - 1;
				btn0.setText(getString(R.string.rs_list_pg_prev, "" + (openFrom + 1), "" + (openTo + 1)));
				btn0.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The new page is saved before the rebuild because makeList reads the page
						// back from SPUtil. Registration then runs again, and its endTouroku
						// rebuilds the list.
						SPUtil.getInstance(getBaseActivity()).setRekiPg(row.nowPg - 1);
						SPUtil.getInstance(getBaseActivity()).save();
						
						delList();
						kakuninJuni(1);
					}
				});
			}
			else {
				btn0.setVisibility(View.INVISIBLE);
			}

			Button btn1 = (Button)view.findViewById(R.id.btn1);
			int openFrom = ((row.nowPg + 1) * MainActivity.ROW_PG);
			int openTo   =  openFrom + MainActivity.ROW_PG - 1;
			// "Next" is shown only while the first stage of the next page is within the open
			// stages, including the current one.
			if (openFrom <= row.maxStg) {
				btn1.setVisibility(View.VISIBLE);
				btn1.setText(getString(R.string.rs_list_pg_next, "" + (openFrom + 1), "" + (openTo + 1)));
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SPUtil.getInstance(getBaseActivity()).setRekiPg(row.nowPg + 1);
						SPUtil.getInstance(getBaseActivity()).save();

						delList();
						kakuninJuni(1);
					}
				});
			}
			else {
				btn1.setVisibility(View.INVISIBLE);
			}

			return view;
		}

		private View getViewStg(int position, View convertView, ViewGroup parent, RowStg row) {

			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_reki, null);
				view.setTag(row.type);
			}

			TextView txtStg = (TextView)view.findViewById(R.id.txtStg);
			// Locked stages show their number with the not-yet-reached text and no range, result
			// or message.
			if (row.mada) {
				txtStg.setText(getString(R.string.rs_list_stgMada, "" + (row.noStg + 1)));
			}
			else {
				txtStg.setText(getString(R.string.rs_list_stg_title, "" + (row.noStg + 1)));
			}
			
			if (row.mada) {
				TextView txtFromTo = (TextView)view.findViewById(R.id.txtFromTo);
				txtFromTo.setText("");

				TextView txtWin = (TextView)view.findViewById(R.id.txtWin);
				txtWin.setText(getString(R.string.rs_list_stg_noRec));

				TextView txtMsg1 = (TextView)view.findViewById(R.id.txtMsg1);
				txtMsg1.setText("");
			}
			else {
				TextView txtFromTo = (TextView)view.findViewById(R.id.txtFromTo);
				int fromNoStg = MainScene.getOpenFromNoOfStg(getBaseActivity(), row.noStg);
				int toNoStg = MainScene.getOpenToNoOfStg(getBaseActivity(), row.noStg);
				txtFromTo.setText(getString(R.string.rs_list_stg_fromTo, "" + (fromNoStg + 1), "" + (toNoStg + 1)));

				TextView txtWin = (TextView)view.findViewById(R.id.txtWin);
				// If the number of games played has not passed the stage's last game, the stage is
				// still in progress and gets the "now" text instead of a win count.
				if (SPReki.getInstance(getBaseActivity()).getOpenSuuPlay() <= toNoStg) {
					txtWin.setText(getString(R.string.rs_list_stg_now));

					TextView txtMsg1 = (TextView)view.findViewById(R.id.txtMsg1);
					txtMsg1.setText("");
				}
				else {
					int winSumi	= MainScene.getPastWinFromTo(getBaseActivity(), fromNoStg, toNoStg);
					// For example, a stage covering games 20 to 29 has 10 games; 10 wins adds the
					// all-won message.
					int suuSumi = toNoStg - fromNoStg + 1;
					txtWin.setText(getString(R.string.rs_list_stg_reki, "" + winSumi, "" + suuSumi));

					TextView txtMsg1 = (TextView)view.findViewById(R.id.txtMsg1);
					if (winSumi >= suuSumi){
						txtMsg1.setText(getString(R.string.rs_list_stg_msg));
					}
					else {
						txtMsg1.setText("");
					}
				}
			}

			TextView txtRank = (TextView)view.findViewById(R.id.txtRank);
			// The rank text is cleared when missing so a recycled stage view does not keep another
			// stage's rank.
			if (row.ariRank) {
				txtRank.setText(getStrRank(row.rank, row.suuRank));
			}
			else {
				txtRank.setText("");
			}
			
			return view;
		}
		
		private View getViewNm(int position, View convertView, ViewGroup parent, RowNm row) {
			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_nm, null);
				view.setTag(row.type);
			}

			TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
			txtTitle.setText(getString(R.string.rs_list_nm_title));

			TextView txtMsg = (TextView)view.findViewById(R.id.txtMsg);
			txtMsg.setText(row.nm);
			
			return view;
		}

		private View getViewAll(int position, View convertView, ViewGroup parent, RowAll row) {
			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_reki_all, null);
				view.setTag(row.type);
			}

			TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
			txtTitle.setText(getString(R.string.rs_list_all_title));

			TextView txt0 = (TextView)view.findViewById(R.id.txt0);
			// With no finished stage (stgSumi -1), only the no-record text is set.
			if (row.stgSumi >= 0) {
				txt0.setText(getString(R.string.rs_list_all_reki, "" + row.winSumi, "" + row.suuSumi));

				
				TextView txt1 = (TextView)view.findViewById(R.id.txt1);
				txt1.setText(getString(R.string.rs_list_all_sub, "" + (row.stgSumi + 1)));

				if (row.ariRetsAll) {
					TextView txtRank = (TextView)view.findViewById(R.id.txtRank);
					txtRank.setText(getStrRank(row.retsAllRank, row.retsAllSuu));
				}
				
				if (row.suuPlay > row.suuSumi) {
					TextView txtOther = (TextView)view.findViewById(R.id.txtOther);
				}
			}
			else {
				txt0.setText(getString(R.string.rs_list_all_noRec));
			}
			
			return view;
		}

		private View getViewClr(int position, View convertView, ViewGroup parent, RowClr row) {
			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_reki_all, null);
				view.setTag(row.type);
			}

			TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
			txtTitle.setText(getString(R.string.rs_list_clr_title));

			TextView txt0 = (TextView)view.findViewById(R.id.txt0);
			txt0.setText(getString(R.string.rs_list_clr_reki, "" + row.suuClr));

			TextView txt1 = (TextView)view.findViewById(R.id.txt1);
			txt1.setText(" ");

			// The rank is set only when ranking data exists; otherwise the text already in the
			// layout or recycled view remains.
			if (row.ariRets) {
				TextView txtRank = (TextView)view.findViewById(R.id.txtRank);
				txtRank.setText(getStrRank(row.retsRank, row.retsSuu));
			}
			
			return view;
		}

		private View getViewTop(int position, View convertView, ViewGroup parent, RowTop row) {
			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_reki_all, null);
				view.setTag(row.type);
			}

			TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
			txtTitle.setText(getString(R.string.rs_list_top_title));

			TextView txt1 = (TextView)view.findViewById(R.id.txt1);
			txt1.setText(" ");

			// Without top ranking data, the first line shows the error message text instead of a
			// record.
			if (row.ariRets) {
				TextView txt0 = (TextView)view.findViewById(R.id.txt0);
				txt0.setText(getString(R.string.rs_list_top_reki, "" + row.retsSuu));

				TextView txtRank = (TextView)view.findViewById(R.id.txtRank);
				txtRank.setText(getStrRank(row.retsRank, row.retsSuuAll));
			}
			else {
				TextView txt0 = (TextView)view.findViewById(R.id.txt0);
				txt0.setText(getString(R.string.sc_errmsg1));
			}

			return view;
		}

		/**
		 * Reuses the name-row layout for the title and message of a generic row.
		 */
		private View getView1(int position, View convertView, ViewGroup parent, Row1 row) {
			View view = convertView;
			if (view == null || ((Integer)view.getTag()) != row.type) {
				view = inflater.inflate(R.layout.row_nm, null);
				view.setTag(row.type);
			}

			TextView txtTitle = (TextView)view.findViewById(R.id.txtTitle);
			txtTitle.setText(row.title);

			TextView txtMsg = (TextView)view.findViewById(R.id.txtMsg);
			txtMsg.setText(row.msg);
			
			return view;
		}
	}	
}
