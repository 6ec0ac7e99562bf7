/*
 * Shows, in an Android ListView placed in the activity's baseBottom container, a paged list of
 * opened problems read from SPReki, and starts a practice game for the tapped problem. makeList
 * reads the jkn setting from SPUtil. With 1 it hands off to makeListJkn1, which lists only
 * problems with neither a first-play win nor a practice win. Otherwise it lists every opened
 * problem. Rows are ListRow subclasses whose type field drives both ListArrayAdapter's view choice
 * and onItemClick. The header checkbox and the page buttons write the setting or the page to
 * SPUtil, save it and call makeList again, which rebuilds the whole list on the UI thread.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.scene.background.Background;
import org.andengine.util.adt.color.Color;

public class PastScene extends SceneCommon implements AdapterView.OnItemClickListener {

	/**
	 * The engine is stopped while init builds the scene and the list, and started again once init
	 * returns.
	 */
	public PastScene(MultiSceneActivity baseActivity) {
		super(baseActivity);
		getBaseActivity().getEngine().stop();
		this.init();
    	getBaseActivity().getEngine().start();
	}

	@Override
	public void init() {
		
		this.setBackground(new Background(Color.BLACK));
		
		this.loadFontNormal();

		this.makeList();
	}

	@Override
	public void prepareSoundAndMusic() {
	}
	
	/**
	 * Besides the base cleanup, this posts removal of the list from baseBottom through
	 * runOnUiThread, because Android views may only be changed on the UI thread.
	 */
	@Override
	protected void free() {
		super.free();
		
		this.getBaseActivity().runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup baseBottom = (ViewGroup)getBaseActivity().findViewById(R.id.baseBottom);
				baseBottom.removeAllViews();
			}
		});
	}

	
	/**
	 * Builds or rebuilds the list. Each rebuild first removes all children of baseBottom, so
	 * repeated calls replace the list rather than stacking a new one under it.
	 */
	private void makeList () {
		int jkn = SPUtil.getInstance(getBaseActivity()).getPastJkn();
		if (jkn == 1) {
			// jkn 1 の場合
			makeListJkn1();
			return;
		}
		
		// Held in finals so the anonymous Runnable, which runs on the UI thread, can use them.
		final Context con = getBaseActivity();
		final AdapterView.OnItemClickListener listener = this;
		this.getBaseActivity().runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup baseBottom = (ViewGroup)getBaseActivity().findViewById(R.id.baseBottom);
				baseBottom.removeAllViews();
				
				final ListView listView = new ListView(con);
				listView.setDivider(getBaseActivity().getResources().getDrawable(R.drawable.list_divider));

				// The adapter wraps this same ArrayList, so the rows added below, before the
				// ListView is attached, are what it shows.
				final ArrayList<ListRow> array = new ArrayList<ListRow>();
				final ArrayAdapter<ListRow> adapter = new ListArrayAdapter(con, array);
				listView.setAdapter(adapter);

				//リストビューのアイテムがクリックされた時に呼び出されるコールバックリスナーを登録します

				listView.setOnItemClickListener(listener);

				array.add(new RowHead(getString(R.string.ps_title)));
				array.add(new RowKugiri(getString(R.string.ps_list_stgKugiri)));
				
				final int suuOpenPlay = SPReki.getInstance(con).getOpenSuuPlay();
				final int nowPg = SPUtil.getInstance(getBaseActivity()).getPastPg();
				// Page nowPg covers indices s to e, with e clamped to the last opened problem. For
				// example, a page size of 20, page 1 and 35 opened problems give s = 20 and e =
				// 34, which is 15 rows.
				int s = nowPg*MainActivity.ROW_PG; // 開始。0スタート
				int e = s + MainActivity.ROW_PG - 1; // 終了
				if (e > suuOpenPlay - 1) {
					e = suuOpenPlay - 1;
				}
				// A stage number is kept only on the first row of each run of rows with the same
				// stage, so the label appears where the stage changes. lastStgNo starts at -1, so
				// the first row of a page keeps its label.
				int lastStgNo = -1;
				for (int i = 0; i <= e - s; i++) { // 0スタート
					int no = s + i;
					boolean winFirst = SPReki.getInstance(con).isOpenWin(no);
					boolean winPast = SPReki.getInstance(con).isPracWin(no);
					int stgTemp = MainScene.getOpenStg(getBaseActivity(), no);
					if (stgTemp == lastStgNo) {
						stgTemp = -1; //直前と同じステージならステージ切り込み無し
					} else {
						lastStgNo = stgTemp;
					}
					array.add(new RowMon(no, winFirst, winPast, stgTemp));
				}
				
				// The page row is added only when the last index is at least one page size, that
				// is, when more problems are open than fit on one page.
				if (suuOpenPlay - 1 >= MainActivity.ROW_PG) array.add(new RowPg(nowPg, suuOpenPlay-1));
				baseBottom.addView(listView);
				//レイアウトを変更
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)baseBottom.getLayoutParams();
				// Only the top margin changes, to 0. The left, right and bottom margins are kept.
				marginParams.setMargins(marginParams.leftMargin, 0, marginParams.rightMargin, marginParams.bottomMargin);
				//レイアウトの再配置
				baseBottom.setLayoutParams(marginParams);
			}
		});
	}
	
	/**
	 * Same layout as makeList. The rows, however, are only the problems with neither a first-play
	 * win nor a practice win, and paging counts those uncleared problems instead of problem
	 * numbers.
	 */
	private void makeListJkn1 () {
		final Context con = getBaseActivity();
		final AdapterView.OnItemClickListener listener = this;
		this.getBaseActivity().runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup baseBottom = (ViewGroup)getBaseActivity().findViewById(R.id.baseBottom);
				baseBottom.removeAllViews();
				
				final ListView listView = new ListView(con);
				listView.setDivider(getBaseActivity().getResources().getDrawable(R.drawable.list_divider));

				final ArrayList<ListRow> array = new ArrayList<ListRow>();
				final ArrayAdapter<ListRow> adapter = new ListArrayAdapter(con, array);
				listView.setAdapter(adapter);

				//リストビューのアイテムがクリックされた時に呼び出されるコールバックリスナーを登録します

				listView.setOnItemClickListener(listener);

				/**
				 * 問題作り方
				 *    pracが立っていないところから一覧を作る
				 *    pracが立っていることは、クリアしたこと を意味するのでスキップ
				 */
				
				array.add(new RowHead(getString(R.string.ps_title)));
				array.add(new RowKugiri(getString(R.string.ps_list_stgKugiri)));
				
				final int suuOpenPlay = SPReki.getInstance(con).getOpenSuuPlay();
				// The page is read from the jkn 1 slot, which is the slot the page buttons write
				// while jkn is 1.
				final int nowPg = SPUtil.getInstance(getBaseActivity()).getPastPgJkn(1);
				int s = nowPg*MainActivity.ROW_PG; // 開始。0スタート
				int e = s + MainActivity.ROW_PG - 1; // 終了
				if (e > suuOpenPlay - 1) {
					e = suuOpenPlay - 1;
				}
				int lastStgNo = -1;
				// atPast counts the uncleared problems seen so far, and i is the problem number
				// being examined. The two differ by the number of cleared problems passed over.
				int atPast = 0;
				int i = 0;
				
				// 表示開始位置を探す
				while (true) {
					if (atPast >= s) break;
					if (i >= suuOpenPlay) break;
					
					boolean winFirst = SPReki.getInstance(con).isOpenWin(i);
					boolean winPast = SPReki.getInstance(con).isPracWin(i);
					
					if (!winFirst && !winPast) {
						atPast++;
					}
					i++;
				}
				
				// 20問表示する
				while (true) {
					if (atPast > e) break;
					if (i >= suuOpenPlay) break;

					boolean winFirst = SPReki.getInstance(con).isOpenWin(i);
					boolean winPast = SPReki.getInstance(con).isPracWin(i);
					if (!winFirst && !winPast) {
						// Same stage-label rule as makeList, applied only across the rows actually
						// shown.
						int stgTemp = MainScene.getOpenStg(getBaseActivity(), i);
						if (stgTemp == lastStgNo) {
							stgTemp = -1; //直前と同じステージならステージ切り込み無し
						} else {
							lastStgNo = stgTemp;
						}
						array.add(new RowMon(i, false, false, stgTemp));
						atPast++;
					}
					i++;
				}

				// 未クリア問題数を取得
				int pastMax = 0;
				// Every opened problem is scanned again to count all the uncleared ones. max is
				// that count minus 1 and goes to RowPg as the last index, which getViewPg compares
				// with the start of the next page.
				for (int ic = 0; ic < suuOpenPlay; ic++) {
					boolean winFirst = SPReki.getInstance(con).isOpenWin(ic);
					boolean winPast = SPReki.getInstance(con).isPracWin(ic);
					if (!winFirst && !winPast) {
						pastMax++;
					}
				}
				int max = pastMax - 1; //0スタートにする
				// On page 0 the page row needs more than one page of uncleared problems. On any
				// later page it is added regardless of max, so the previous button stays
				// reachable.
				if (max >= MainActivity.ROW_PG || (nowPg > 0)) { //1ページ目以降はページ移動を表示
					array.add(new RowPg(nowPg, max));
				}
				
				baseBottom.addView(listView);
				//レイアウトを変更
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)baseBottom.getLayoutParams();
				marginParams.setMargins(marginParams.leftMargin, 0, marginParams.rightMargin, marginParams.bottomMargin);
				//レイアウトの再配置
				baseBottom.setLayoutParams(marginParams);
			}
		});
	}
	
	/**
	 * Removes the list directly, without runOnUiThread. Its callers are the page-button click
	 * listeners, which Android runs on the UI thread.
	 */
	private void delList () {
		ViewGroup baseBottom = (ViewGroup)getBaseActivity().findViewById(R.id.baseBottom);
		baseBottom.removeAllViews();
	}
	
	/**
	 * Only two row types act on a tap. A problem row (type 0) starts practice on that problem, and
	 * the header row (type 4) returns to the initial state. Taps on other rows do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
		ListRow row = (ListRow)parent.getAdapter().getItem(position);

		switch(row.type) {
		case 0:
			// Practice mode and the problem number are saved to SPGame before startNew creates the
			// game scene.
			SPGame.getInstance(getBaseActivity()).setPractice(true);
			SPGame.getInstance(getBaseActivity()).setNoPrac(((RowMon)row).no);
			SPGame.getInstance(getBaseActivity()).save();
			startNew();
			break;
		case 4:
			getBaseActivity().getResourceUtil().resetAllTexture();
			this.getBaseActivity().backToInitial();
			break;
		}
	}
	
	/**
	 * Textures are reset and the activity is returned to its initial state first. Only then is the
	 * new MainScene set on the engine and appended to the scene list.
	 */
	private void startNew () {
		this.getBaseActivity().getResourceUtil().resetAllTexture();
		this.getBaseActivity().backToInitial();

	    MainScene scene = new MainScene(getBaseActivity(), false, false, -1);
		getBaseActivity().getEngine().setScene(scene);
		getBaseActivity().appendScene(scene);
	}
	
	/**
	 * KeyDown
	 * @param pEvent
	 * @return
	 */
	@Override
	public boolean dispatchKeyEvent(android.view.KeyEvent pEvent) {
	    // Returning false leaves the key to the activity. In RecActivity, a back key the top scene
	    // does not handle either finishes the activity or goes back one scene.
	    return false;
	}
	

	/**
	 * Base row. type selects both the layout in ListArrayAdapter.getView and the action in
	 * onItemClick: 0 problem, 4 header, 5 title and message, 6 separator, 7 page buttons.
	 */
	private class ListRow {
		public int type;
		
		private ListRow (int type) {
			this.type = type;
		}
	}
	

	private class Row1 extends ListRow {
		public String title;
		public String msg;
		private Row1(int type, String title, String msg) {
			super(type);
			this.title = title;
			this.msg = msg;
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

	private class RowPg extends ListRow {
		public int nowPg; //0スタート
		public int maxStg; //0スタート 要は開いてる最後のステージ番号
		private RowPg(int nowPg, int maxStg) {
			super(7);
			this.nowPg = nowPg;
			this.maxStg = maxStg;
		}
	}

	/**
	 * Row for one problem. no is the problem index that onItemClick saves to SPGame.
	 */
	private class RowMon extends ListRow {
		public int no;
		public boolean winFirst; //ステージ初プレイクリアしたか
		public boolean winPast; //どこかのページでクリアしたか
		public int noStg; //0スタート //-1の場合は表示無し
		private RowMon(int no, boolean winFirst, boolean winPast, int noStg) {
			super(0);
			this.no = no;
			this.winFirst = winFirst;
			this.winPast = winPast;
			this.noStg = noStg;
		}
	}
	
	// Adapter
	private class ListArrayAdapter extends ArrayAdapter<ListRow> {
		private LayoutInflater inflater;

		public ListArrayAdapter (Context context, List<ListRow> items)
		{
			// getView is fully overridden and never calls the base implementation, so the layout
			// id given to the base class is never used for inflation.
			super(context, -1, items);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	    @Override
	    public boolean isEnabled(int position)
	    {
	        // Every row type in use is non-negative, so every row is enabled, including the
	        // header, separator and page rows.
	        ListRow item = getItem(position);            
	        return item.type >= 0;
	    }

	    @Override
	    public int getItemViewType(int position)
	    {
	    	ListRow item = getItem(position);            
	        return item.type;
	    }

	    @Override
	    public int getViewTypeCount()
	    {
	    	// This must exceed the largest type returned by getItemViewType, because ListView uses
	    	// the type as an index into its recycle bins. 8 covers types 0 to 7.
	    	return 8;
	    }
	    
	    @Override
	    public View getView (int position, View convertView, ViewGroup parent)
	    {
	        View view;
	        ListRow item = getItem(position);
	        switch (item.type) {
	        case 0:
	        	view = getViewDetail(position, convertView, parent, (RowMon)item);
	        	break;
	        case 4: //head
	        	view = getViewHead(position, convertView, parent, (RowHead)item);
	        	break;
	        case 5: //1
	        	view = getView1(position, convertView, parent, (Row1)item);
	        	break;
	        case 6: //kugiri
	        	view = getViewKugiri(position, convertView, parent, (RowKugiri)item);
	        	break;
	        case 7: //page
	        	view = getViewPg(position, convertView, parent, (RowPg)item);
	        	break;
	        default:
	            // Any other type gets convertView back unchanged, which may be null.
	            view = convertView;
	            break;
	        }

	        return view;
	    }

	    private View getViewHead(int position, View convertView, ViewGroup parent, RowHead row) {
	        View view;
    		// A recycled view is reused only when its tag holds the same row type. Otherwise a new
    		// view is inflated and tagged. Every getView helper follows this rule, which depends
    		// on each view made here carrying an Integer tag.
    		if (convertView != null && ((Integer)convertView.getTag()).intValue() == row.type) {
    			view = convertView;
    		} else {
    			view = inflater.inflate(R.layout.row_head, null);
    			view.setTag(row.type);
    		}
    		
		    TextView title = (TextView)view.findViewById(R.id.txt0);
		    title.setText(row.msg);
		    
		    CheckBox jkn = (CheckBox)view.findViewById(R.id.ckJkn);
		    // The checkbox reflects whether jkn is 1. Toggling it stores 1 or 0, saves, and
		    // rebuilds through makeList, which then takes the other branch.
		    jkn.setChecked(SPUtil.getInstance(getBaseActivity()).getPastJkn() == 1);
		    jkn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	SPUtil.getInstance(getBaseActivity()).setPastJkn(isChecked ? 1 : 0);
		    		SPUtil.getInstance(getBaseActivity()).save();
					makeList();
		        }
		    });
		    
		    ImageButton btn0 = (ImageButton)view.findViewById(R.id.btn0);
		    btn0.setVisibility(View.INVISIBLE);

		    ImageButton back = (ImageButton)view.findViewById(R.id.btnBack);
            back.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
            	  // Same action as tapping the header row in onItemClick.
            	  getBaseActivity().getResourceUtil().resetAllTexture();
            	  getBaseActivity().backToInitial();
              }
            });
            return view;
		}
		
	    private View getViewKugiri(int position, View convertView, ViewGroup parent, RowKugiri row) {
	        View view;
    		if (convertView != null && ((Integer)convertView.getTag()).intValue() == row.type) {
    			view = convertView;
    		} else {
    			view = inflater.inflate(R.layout.row_kugiri, null);
    			view.setTag(row.type);
    		}
    		
		    TextView title = (TextView)view.findViewById(R.id.txt);
		    title.setText(row.msg);
            return view;
		}

	    private View getViewPg(int position, View convertView, ViewGroup parent, RowPg row) {
	        View view;
    		if (convertView != null && ((Integer)convertView.getTag()).intValue() == row.type) {
    			view = convertView;
    		} else {
    			view = inflater.inflate(R.layout.row_page, null);
    			view.setTag(row.type);
    		}

    		Button btn0 = (Button)view.findViewById(R.id.btn0);
		    // 左 「前へ」
    		if (row.nowPg > 0) {
    			btn0.setVisibility(View.VISIBLE);
	    		// x1 is the first index of the previous page and x2 is where that page ends. For
	    		// example, on page 2 with a page size of 20, x1 = 20 and x2 = 40. x1 is formatted
	    		// through getStrOpenNo, while x2 is shown as a plain number.
	    		int x1 = (row.nowPg - 1) * MainActivity.ROW_PG;
	    		int x2 = x1 + MainActivity.ROW_PG;
		    	// With jkn 1 a plain label is used, because pages then count uncleared problems
		    	// rather than problem numbers.
		    	if (SPUtil.getInstance(getBaseActivity()).getPastJkn() == 1) {
		    		btn0.setText(getString(R.string.tt_prev));
		    	} else {
		    		btn0.setText(getString(R.string.ps_list_pg_prev, "" + getStrOpenNo(x1), "" + x2));
		    	}

    			btn0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
            			// The new page is stored under the current jkn value and saved. The list
            			// is then removed and rebuilt from the stored page.
            			SPUtil.getInstance(getBaseActivity()).setPastPgJkn(
            					SPUtil.getInstance(getBaseActivity()).getPastJkn(),
            					row.nowPg - 1);
            			SPUtil.getInstance(getBaseActivity()).save();
                    	delList();
            			makeList();
                    }
                });
    		} else {
    			btn0.setVisibility(View.INVISIBLE);
    		}
            
    		Button btn1 = (Button)view.findViewById(R.id.btn1);
		    // 右 「次へ」
    		
    		int sNextStg = (row.nowPg + 1) * MainActivity.ROW_PG;
    		int eNextStg = sNextStg + MainActivity.ROW_PG;
	    	if (sNextStg <= row.maxStg) {
	    		btn1.setVisibility(View.VISIBLE);
		    	if (SPUtil.getInstance(getBaseActivity()).getPastJkn() == 1) {
		    		btn1.setText(getString(R.string.tt_next));
			    } else {
			    	btn1.setText(getString(R.string.ps_list_pg_next, "" + getStrOpenNo(sNextStg), "" + eNextStg));
			    }
			    btn1.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		    			SPUtil.getInstance(getBaseActivity()).setPastPgJkn(
		    					SPUtil.getInstance(getBaseActivity()).getPastJkn(),
		    					row.nowPg + 1);
		    			SPUtil.getInstance(getBaseActivity()).save();
		            	delList();
		    			makeList();
		            }
		        });
	    	} else {
	    		btn1.setVisibility(View.INVISIBLE);
	    	}
            return view;
	    }

	    private View getViewDetail(int position, View convertView, ViewGroup parent, RowMon row) {
	        View view;
    		if (convertView != null && ((Integer)convertView.getTag()).intValue() == row.type) {
    			view = convertView;
    		} else {
    			view = inflater.inflate(R.layout.row_past, null);
    			view.setTag(row.type);
    		}
    		
		    TextView no = (TextView)view.findViewById(R.id.txtNo);
		    no.setText(getStrOpenNo(row.no));

		    TextView winFirst = (TextView)view.findViewById(R.id.txtWinFirst);
		    if (row.winFirst) {
		    	winFirst.setText(getString(R.string.ps_list_winFirst));
		    	winFirst.setTextColor(android.graphics.Color.BLACK);
		    } else {
		    	winFirst.setText(getString(R.string.ps_list_loseFirst));
		    	winFirst.setTextColor(android.graphics.Color.LTGRAY);
		    }
		    
		    TextView prac = (TextView)view.findViewById(R.id.txtWinPrac);
            if (row.winPast) {
            	prac.setText(getString(R.string.ps_list_winPrac));
            } else {
            	prac.setText("");
            }

		    TextView stg = (TextView)view.findViewById(R.id.txtStg);
            // The stage text is filled in even when noStg is -1. It is then made INVISIBLE, which
            // keeps its space, so the row's layout does not shift.
            stg.setText(getString(R.string.ps_stg, "" + (row.noStg + 1)));
            if (row.noStg < 0) {
            	stg.setVisibility(View.INVISIBLE);
            } else {
            	stg.setVisibility(View.VISIBLE);
            }
            CheckedTextView ctt = (CheckedTextView) view.findViewById(R.id.txtCheck);
            // The check mark shows a problem as cleared by either a first-play win or a practice
            // win.
            if (row.winFirst || row.winPast) {
            	ctt.setChecked(true);
            } else {
            	ctt.setChecked(false);
            }
            return view;
		}
		
		/**
		 * Renders type 5 rows, Row1, as a title and a message.
		 */
		private View getView1(int position, View convertView, ViewGroup parent, Row1 row) {
	        View view;
    		if (convertView != null && ((Integer)convertView.getTag()).intValue() == row.type) {
    			view = convertView;
    		} else {
    			view = inflater.inflate(R.layout.row_nm, null);
    			view.setTag(row.type);
    		}
    		
		    TextView title = (TextView)view.findViewById(R.id.txtTitle);
		    title.setText(row.title);
		    TextView msg = (TextView)view.findViewById(R.id.txtMsg);
		    msg.setText(row.msg);
            return view;
		}
	}

}
