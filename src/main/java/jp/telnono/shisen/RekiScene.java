/*
 * Builds and shows the player's record screen: overall, period, streak, clear and per-stage
 * results with server rankings, as one scrollable Android list. On init it either redisplays the
 * cached ranking data or passes the local counts to the inherited touroku with a loading message,
 * and endTouroku ends both paths by calling makeList. makeList runs on the UI thread, fills a list
 * of ListRow objects, and puts a ListView with ListArrayAdapter into the baseBottom container. The
 * integer type of each row picks both its layout in the adapter and its click action in
 * onItemClick, so the two switches must stay in step. The stage list is paged by the page number
 * kept in SPUtil; the page and reload buttons save that page, clear the list and run
 * kakuninJuni(1) again.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.scene.background.Background;
import org.andengine.util.adt.color.Color;

public class RekiScene extends RekiSceneCommon implements OnItemClickListener{
	/**
	 * suuComp and suuMons are filled in init from InitialScene.getSuuComp, index 0 and index 1.
	 * They feed the comp row, where suuComp out of suuMons gives the shown percentage, and the
	 * share text.
	 */
	private int suuComp,suuMons;
	/**
	 * Top margin applied to the list container at the end of makeList.
	 */
	private int topList;
	/**
	 * Title string ids for periods 1 to 4. A period number k is read at index k-1, both in
	 * getViewCompKikan and in getBodySNS.
	 */
	private final int []STR_IDS_KIKAN_TITLE=new int[]{
			R.string.rs_kikan1_title,
			R.string.rs_kikan2_title,
			R.string.rs_kikan3_title,
			R.string.rs_kikan4_title,
	};

	//-----------------------------
	// コンストラクタ/ベース
	//-----------------------------
	public RekiScene(MultiSceneActivity pActivity) {
		super(pActivity);
	}

	@Override
	public void init(){
		super.init();
		// backgroundの設定
		this.setBackground(new Background(Color.BLACK));
		// フォント読み込み
		loadFontNormal();

		// Element 0 is the completed count and element 1 is the total it is measured against. The
		// order matters because RowComp takes them as (done, total).
		int []tmps=InitialScene.getSuuComp(this.getBaseActivity());
		suuMons=tmps[1];
		suuComp=tmps[0];

		//登録処理
		boolean needSend=false;
		SPUtil sh=SPUtil.getInstance(this.getBaseActivity());
		// Any pending send flag (all, stage or streak) forces a fresh request, so a result not yet
		// sent is never hidden behind the cached ranking.
		if(sh.isNeedSendAll() || sh.isNeedSendStg() ||sh.isNeedSendRen()){
			needSend=true;
		}
		int pg=SPUtil.getInstance(this.getBaseActivity()).getRekiPg();
		SPRank sp=SPRank.getInstance(this.getBaseActivity());
		Util.log("RekiScene#init", "needSend="+needSend+" pg="+pg+", "+sp.getPg()+" ari="+sp.getRetsCompSuu());
		// The cache is reused only when nothing is pending, the page saved in SPUtil matches the
		// page SPRank last loaded, and SPRank holds a comp count above zero. Any other case asks
		// again, so turning a page always reloads that page's ranks.
		if(!needSend && pg == sp.getPg() && sp.getRetsCompSuu()>0){
			// ランキング情報がある場合はそのまま再表示するだけ
			endTouroku(1, null);
		}else{
			kakuninJuni(1);
		}		
	}

	/**
	 * Short form that uses the standard "loading" message.
	 */
	private void kakuninJuni(int pNo){
		kakuninJuni(pNo, getString(R.string.rs_rank_loading) );		
	}
	
	@Override
	protected void kakuninJuni(int pNo,String pMsg){
		// stg is the index of the last stage that has been reached, one below getOpenNowStg. It is
		// -1 when nothing is open.
		int stg=MainScene.getOpenNowStg(this.getBaseActivity())-1;
		int win=MainScene.getOpenWinSumi(this.getBaseActivity());
		int renmax=SPReki.getInstance(this.getBaseActivity()).getOpenRenMax();
		
		boolean isReki;
		// isReki is true as soon as at least one stage is open, and is passed to touroku as its
		// needWins flag.
		if(MainScene.getOpenNowStg(this.getBaseActivity())>0){
			isReki=true;
		}else{
			isReki=false;
		}

		int suuClr=MainScene.getOpenSuuClr(this.getBaseActivity());

		Util.log("RekiScene#kakuninJuni","stgSumi="+stg+" winSumi="+win+" renWin="+renmax+" needWins="+isReki+" suuClr="+suuClr);
		
		// The fixed true and the past wins are passed after suuComp. The argument order must match
		// the inherited touroku signature.
		touroku(pNo,null,pMsg,stg,win,renmax,isReki,suuClr
		, true, suuComp, MainScene.getPastWinSumi(this.getBaseActivity()));
	}

	// ポップアップ選択イベント
	@Override
	protected void selectedPopup(String id, int v, String s){
		// Every branch closes the popup. Only the two endTouroku ids rebuild the list afterwards,
		// because their popup reports an error that was raised after the old list was cleared.
		if(id.equals("confNew")){
			closePopup();
		}else if(id.equals("viewReki")){
			closePopup();
		}else if(id.equals("endTouroku0")){
			closePopup();
			makeList(this);
		}else if(id.equals("endTouroku1")){
			closePopup();
			makeList(this);
		}else{
			closePopup();
		}
	}


	@Override
	protected void endTouroku(int pNo,String err){
		// pNo says how the list was reached: 0 after a normal registration, 1 for a display-only
		// refresh. Other values go to the superclass.
		switch(pNo){
		case 0:
			//通常の登録完了処理
			this.getBaseActivity().stopDlgProg();
			if(err!=null){
				popup("endTouroku0",err,new String[]{getString(R.string.rs_popup_btn)},true);
			}
			// Case 0 builds the list even when an error popup is showing. Dismissing that popup
			// builds it again through selectedPopup.
			makeList(this);
			break;
		case 1:
			//リスト表示のみの場合
			this.getBaseActivity().stopDlgProg();
			// In case 1 an error delays the list until the popup is dismissed, because
			// selectedPopup("endTouroku1") calls makeList.
			if(err!=null){
				popup("endTouroku1",err,new String[]{getString(R.string.rs_popup_btn)},true);
			}else{
				makeList(this);
			}
			break;
		default:
			super.endTouroku(pNo, err);
		}
	}


	private void makeList(SceneCommon scene){
		final Context con=this.getBaseActivity();
		final RekiScene This=this;
		// View work must run on the UI thread. This block can be reached from endTouroku, so it is
		// posted with runOnUiThread.
		this.getBaseActivity().runOnUiThread(new Runnable(){@Override
		public void run(){
			ViewGroup t=(ViewGroup)getBaseActivity().findViewById(R.id.baseBottom);
			// Drops the previous list (or nothing) so that only one ListView sits in baseBottom.
			t.removeAllViews();
			ListView v=new ListView(con);
			Resources res=This.getBaseActivity().getResources();		 
			v.setDivider(res.getDrawable(R.drawable.list_divider));
			final List<ListRow> lst=new ArrayList();
			// The adapter wraps lst itself, so rows appended below are shown once the ListView is
			// attached further down.
			ListArrayAdapter ad= new ListArrayAdapter(con,lst);
			v.setAdapter(ad);
			v.setOnItemClickListener(This);

			SPRank sp=SPRank.getInstance(This.getBaseActivity());

			lst.add(new RowHead(getString(R.string.rs_title)));
			lst.add(new RowNm(SPUtil.getInstance(getBaseActivity()).getName()));
			// Period rows for periods 1 to 4 are added only when SPRank has a positive rank for
			// that period, so a period without a ranking gets no row.
			for(int i=0;i<4;i++){
				if(sp.getRetsCompRank(i+1)>0){
					lst.add(new RowCompKikan(i+1,sp.getRetsCompMine(i+1)
							,sp.getRetsCompRank(i+1),sp.getRetsCompSuu(i+1)));
				}
			}
			lst.add(new RowComp(suuComp,suuMons,ariRetsComp(),sp.getRetsCompRank(),sp.getRetsCompSuu()));
			String mode=getStrModeCourse();
			lst.add(new RowKugiri(getString(R.string.rs_list_mcKugiri,mode)));
			int renmax=SPReki.getInstance(This.getBaseActivity()).getOpenRenMax();
			int rengap=SPReki.getInstance(This.getBaseActivity()).getOpenRenFromMax();
			lst.add(new RowRen(renmax,rengap,ariRetsRen(),sp.getRetsRenRank(),sp.getRetsRenSuu()));
			int suu=SPReki.getInstance(This.getBaseActivity()).getOpenSuuWin();
			int play=SPReki.getInstance(This.getBaseActivity()).getOpenSuuPlay();
			// stg is the last reached stage index, which is -1 with nothing open. winTo is one
			// past the last game number of that stage, used as the game total for the overall
			// rows.
			int stg=MainScene.getOpenNowStg(This.getBaseActivity())-1;
			int win=MainScene.getOpenWinSumi(This.getBaseActivity());
			int winTo=MainScene.getOpenToNoOfStg(This.getBaseActivity(),stg)+1;
			boolean ari=ariRetsAll();
			// First overall row: current wins with the current ranking, and isPast false.
			lst.add(new RowAll(suu,play,stg,win,winTo,ari,sp.getRetsAllRank(),sp.getRetsAllSuu(),false));	
			int suuClr=SPUtil.getInstance(This.getBaseActivity()).getSuuClr();
			// The second overall row reuses play, stg and winTo but replaces the win count with
			// the past wins and the win total with SPUtil's clear count. isPast true selects the
			// other title and the URL_RANK_ALL2 ranking.
			win=MainScene.getPastWinSumi(This.getBaseActivity());
			ari=ariRetsAll2();
			lst.add(new RowAll(suuClr,play,stg,win,winTo,ari,sp.getRetsAll2Rank(),sp.getRetsAll2Suu(),true));	
			int suuclr=MainScene.getOpenSuuClr(This.getBaseActivity());
			ari=ariRetsClr();
			lst.add(new RowClr(suuclr,ari,sp.getRetsClrRank(),sp.getRetsClrSuu()));

			lst.add(new RowKugiri(getString(R.string.rs_list_stgKugiri)));
			final int maxNo=MainScene.getOpenNowStg(con);
			// maxStg is the number of stages for the current mode and course. It decides whether
			// everything has been played.
			int maxStg=InitialScene.getSuuMaxOfMdCs(
				SPUtil.getInstance(This.getBaseActivity()).getMode()
				, SPUtil.getInstance(This.getBaseActivity()).getCourse());
			int cnt=SPReki.getInstance(This.getBaseActivity()).getOpenSuuPlay();
			int maxPs=maxNo;
			boolean ClrSlf=false;
			// Once the play count reaches the stage total, there is no next stage to show. The
			// last index drops by one and the "not yet" row is suppressed.
			if(cnt>=maxStg){
					//すべてクリア済みの場合は
				maxPs=maxNo-1;
				ClrSlf=true;
			}
			
			int pg=SPUtil.getInstance(This.getBaseActivity()).getRekiPg();
			// Page pg covers stage indexes fromPs through toPs, capped at maxPs. For example, if
			// ROW_PG were 10 with pg=1 and maxPs=14, the page holds indexes 10 to 14, which is
			// five rows.
			final int fromPs=pg*MainActivity.ROW_PG;
			final int toPs=((fromPs+MainActivity.ROW_PG-1)>maxPs)?(maxPs):(fromPs+MainActivity.ROW_PG-1);
			for(int i=0;i<=toPs-fromPs;i++){
				// The rank is read by position inside the page (i), not by absolute stage index.
				// The rank count is passed as 0.
				int retsNo=sp.getRetsStgsRank(i);
				lst.add(new RowStg(fromPs+i,false,false,retsNo,0));
			}
			// The "not yet played" row comes after the last real stage, only on the page that
			// reaches maxPs, and only while the course is not fully played.
			if(toPs>=maxPs && ClrSlf==false){
				lst.add(new RowStg(maxPs+1,true,false,0,0));
			}

			// The share row needs at least one game on record (winTo>0).
			if(winTo>0){
				lst.add(new Row1(5,getString(R.string.rs_list_snsHead),getString(R.string.rs_list_snsMsg)));
			}

			// The page row appears only when stages reach beyond the first page.
			if(maxPs>=MainActivity.ROW_PG){
				lst.add(new RowPg(pg,maxPs));
			}

			t.addView(v);
			// The cast assumes the container's parent hands out margin-capable layout params. Only
			// the top margin is changed.
			MarginLayoutParams lParams = (MarginLayoutParams) t.getLayoutParams();
			lParams.setMargins(lParams.leftMargin, topList, lParams.rightMargin, lParams.bottomMargin);
			t.setLayoutParams(lParams);	
		}});
	}
	/**
	 * Clears the list container before a reload, so the old list is not shown while the new data
	 * loads.
	 */
	private void delList(){
        ViewGroup t=(ViewGroup)this.getBaseActivity().findViewById(R.id.baseBottom);
        t.removeAllViews();		
	}

	// 選択項目ごとの処理
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id){
		Adapter ad=parent.getAdapter();
		ListRow d;
		
		// Every row type is enabled in the adapter, so any row can arrive here. Types 6
		// (separator) and 7 (page row) fall into the empty default, and their page buttons handle
		// clicks instead.
		d=(ListRow)ad.getItem(pos);

		switch(d.type){
		case 0:
			onItemClickStg((RowStg)d);
			break;
		case 1:
			onItemClickNm((RowNm)d);
			break;
		case 2:
			onItemClickAll((RowAll)d);
			break;
		case 3:
			onItemClickRen((RowRen)d);
			break;
		case 4:
			// Type 4 is the header row. Textures are reset before returning to the initial scene.
			this.getBaseActivity().getResourceUtil().resetAllTexture();
			this.getBaseActivity().backToInitial();
			break;
		case 5:
			onItemClickSNS((Row1)d);
			break;
		case 8:
			onItemClickClr((RowClr)d);
			break;
		case 9:
			onItemClickTop((RowTop)d);
			break;
		case 10:
			onItemClickComp((RowComp)d);
			break;
		case 11:
			onItemClickCompKikan((RowCompKikan)d);
			break;
		default:
		}
	}
	

	private String getPostUid(){
		// Returns a fragment that starts with '&', so each caller can append more parameters. uid
		// joins the stored id and start date with '_'. undo and opt are fixed at 0 and 1, and lang
		// comes from the localized lang string.
		return "&uid="+SPUtil.getInstance(getBaseActivity()).getId()+"_"+SPUtil.getInstance(getBaseActivity()).getStartDate()
				+ "&mode="+SPUtil.getInstance(getBaseActivity()).getMode()+"&course="+SPUtil.getInstance(getBaseActivity())
				.getCourse() + "&undo=0"
				+ "&opt="+1 +"&lang="+this.getBaseActivity().getResources().getString(R.string.lang);
	}
	
	// ステージランキング
	private void onItemClickStg(RowStg d){
		// noStg is the 0-based stage index of the row.
		String post=getPostUid() +"&no="+d.noStg;
		this.getBaseActivity().startAlertWeb(MainActivity.URL_RANK_STG, post);
	}

	// 名前変更
	private void onItemClickNm(RowNm d){
		startInput(getString(R.string.rs_list_chgNm_title), SPUtil.getInstance(getBaseActivity()).getName());
	}

	// 連勝
	private void onItemClickRen(RowRen d){
		String post=getPostUid();
		this.getBaseActivity().startAlertWeb(MainActivity.URL_RANK_REN, post);
	}

	// すべて
	private void onItemClickAll(RowAll d){
		String post=getPostUid();
        // isPast rows open the past-wins ranking and the others open the first-play ranking,
        // matching the two RowAll rows made in makeList.
        if(d.isPast){
    		this.getBaseActivity().startAlertWeb(MainActivity.URL_RANK_ALL2, post);
        }else{
    		this.getBaseActivity().startAlertWeb(MainActivity.URL_RANK_ALL, post);
        }
	}

	// クリア
	private void onItemClickClr(RowClr d){
		// fp is always sent as 0 from this screen.
		String post=getPostUid()+"&fp="+0;
		this.getBaseActivity().startAlertWeb(MainActivity.URL_RANK_CLR, post);
	}

	// 年間
	private void onItemClickTop(RowTop d){
		String post=getPostUid()+"&fp="+0;
		this.getBaseActivity().startAlertWeb(MainActivity.URL_RANK_TOP, post);
	}
	// 全国制覇
	private void onItemClickComp(RowComp d){
		String post=getPostUid();
		this.getBaseActivity().startAlertWeb(MainActivity.URL_RANK_COMP, post);
	}
	// 全国制覇期間
	private void onItemClickCompKikan(RowCompKikan d){
		// Sends the period number (1 to 4) and the player's own clear count for that period.
		String post=getPostUid() + "&k="+d.kikan + "&mine="+d.suuClr;
		this.getBaseActivity().startAlertWeb(MainActivity.URL_RANK_COMP_KIKAN, post);
	}

	// SNS投稿
	private void onItemClickSNS(Row1 d){
		// Subject takes the app name and player name. The body is built by getBodySNS.
		Util.openShare(getBaseActivity()
		,getString(R.string.rs_sns_subject,getString(R.string.app_name),SPUtil.getInstance(getBaseActivity()).getName())
		,getBodySNS());
	}
	/**
	 * Builds the share text in the same order as the list: period results, completion, overall
	 * (current then past), streak, then the stage records of the saved page. Ranking lines are
	 * added only where the rank is positive.
	 */
	private String getBodySNS(){
		SPRank sp=SPRank.getInstance(getBaseActivity());
		String body="";
		body+=getString(R.string.rs_sns_body_nm,SPUtil.getInstance(getBaseActivity()).getName());

		// Same period filter as makeList: only periods 1 to 4 with a positive rank are included.
		for(int i=0;i<4;i++){
			if(sp.getRetsCompRank(i+1)>0){
				body+="\n "+getString(STR_IDS_KIKAN_TITLE[i]);
				body+=getString(R.string.rs_kikan_win,sp.getRetsCompMine(i+1)+"");
				body+="\n "+getStrRank(sp.getRetsCompRank(i+1),sp.getRetsCompSuu(i+1));
			}
		}
		body+=getString(R.string.rs_sns_body_comp_title);
		body+=getString(R.string.rs_sns_body_all_reki
		,suuComp+""
		,suuMons+"");
		if(sp.getRetsCompRank()>0){
			body+="\n "+getStrRank(sp.getRetsCompRank(),sp.getRetsCompSuu());
		}
		
		body+="\n"+ super.getStrModeCourse();

		int stg=MainScene.getOpenNowStg(getBaseActivity())-1;
		int win=MainScene.getOpenWinSumi(getBaseActivity());
		int winTo=MainScene.getOpenToNoOfStg(getBaseActivity(),stg)+1;
		// cnt is the 1-based number of the last reached stage, and it labels both overall
		// sections.
		int cnt=stg+1;
		body+=getString(R.string.rs_sns_body_all_title,cnt+"");
		body+=getString(R.string.rs_sns_body_all_reki
		,win+""
		,winTo+"");
		if(sp.getRetsAllRank()>0){
			body+="\n "+getStrRank(sp.getRetsAllRank(),sp.getRetsAllSuu());
		}

		int suuClr=MainScene.getPastWinSumi(getBaseActivity());
		body+=getString(R.string.rs_sns_body_past_title,cnt+"");
		body+=getString(R.string.rs_sns_body_all_reki
		,suuClr+""
		,winTo+"");
		if(sp.getRetsAll2Rank()>0){
			body+="\n "+getStrRank(sp.getRetsAll2Rank(),sp.getRetsAll2Suu());
		}

		// The streak section appears once the streak start stage has been reached, or always in
		// mode 1. Its body is only added when the best streak is above one game.
		if(stg>=MainActivity.getRenFromStg(getBaseActivity())
		|| SPUtil.getInstance(getBaseActivity()).getMode()==1
		){
			int renmax=SPReki.getInstance(getBaseActivity()).getOpenRenMax();
			if(renmax>1){
				int rengap=SPReki.getInstance(getBaseActivity()).getOpenRenFromMax();
				body+=getString(R.string.rs_sns_body_ren_title);
				body+=getString(R.string.rs_sns_body_ren_sub
				,getStrRenshou(renmax),getStrOpenNo(rengap));
				if(sp.getRetsRenRank()>0){
					body+="\n "+getStrRank(sp.getRetsRenRank(),sp.getRetsRenSuu());
				}
			}
		}

		int maxPs=MainScene.getOpenNowStg(getBaseActivity());
		int pg=SPUtil.getInstance(getBaseActivity()).getRekiPg();
		int fromPs=pg*MainActivity.ROW_PG;
		// Unlike makeList, the page is capped at maxPs-1, the stage before the current open one,
		// so only stages with a full game range are listed. For example, with ROW_PG 10, pg 0 and
		// getOpenNowStg 4, stages 0 to 3 are listed.
		int toPs=((fromPs+MainActivity.ROW_PG-1)>maxPs-1)?(maxPs-1):(fromPs+MainActivity.ROW_PG-1);
		for(int i=0;i<=toPs-fromPs;i++){
			int ps=fromPs+i;
			int no=MainScene.getOpenFromNoOfStg(getBaseActivity(),ps);
			int noto=MainScene.getOpenToNoOfStg(getBaseActivity(),ps);
			body+=getString(R.string.rs_sns_body_stg_title
			,(ps+1)+""
			,(no+1)+""
			,(noto+1)+"");
			int stgWin=MainScene.getOpenWinFromTo(getBaseActivity(),no,noto);
			// max is the number of games in the stage range: from 20 to 29 gives 10, shown as
			// games 21 to 30.
			int max=noto-no+1;
			body+=getString(R.string.rs_sns_body_stg_reki
			,stgWin+""
			,max+"");
			// The all-won message is added when every game of the stage was won.
			if(stgWin>=max){
				body+=getString(R.string.rs_sns_body_stg_msg);
			}
		}
		body+=getString(R.string.rs_sns_body_app_title);
		body+="\nhttps://play.google.com/store/apps/details?id="+this.getBaseActivity().getPackageName();

		return body;
	}
	
	//------------------------------
	// データ
	//------------------------------
	private class ListRow{
		public int type;
		
		private ListRow(int tp){
			type=tp;
		}
	}

	/**
	 * Stage row with type 0. noStg is a 0-based stage index. mada marks the "not yet played" row,
	 * and the rank is shown only when ariRank is set.
	 */
	private class RowStg extends ListRow{
		public int noStg;
		public boolean mada,ariRank;
		public int rank,suuRank;
		private RowStg(int no,boolean itMada,boolean ariRec,int rankNo,int cnt){
			super(0);
			noStg=no;
			mada=itMada;
			ariRank=ariRec;
			rank=rankNo;
			suuRank=cnt;
		}
	}

	/**
	 * Page row with type 7. nowPg is the current 0-based page and maxStg is the last stage index
	 * on the list, which is used to decide whether a next page exists.
	 */
	private class RowPg extends ListRow{
		public int nowPg,maxStg;
		private RowPg(int now,int max){
			super(7);
			nowPg=now;
			maxStg=max;
		}
	}
	private class RowHead extends ListRow{
		public String msg;
		private RowHead(String pMsg){
			super(4);
			msg=pMsg;
		}
	}

	private class RowNm extends ListRow{
		public String nm;
		private RowNm(String pNm){
			super(1);
			nm=pNm;
		}
	}

	/**
	 * Streak row with type 3. maxRen is the best streak and fromNo is where it began. ariRetsRen
	 * comes from rank>0, not from the ariRets argument.
	 */
	private class RowRen extends ListRow{
		public int maxRen,fromNo;
		public boolean ariRetsRen;
		public int retsRenRank,retsRenSuu;
		private RowRen(int max,int from,boolean ariRets,int rank,int tl){
			super(3);
			maxRen=max;
			fromNo=from;
			ariRetsRen=rank>0;
			retsRenRank=rank;
			retsRenSuu=tl;
		}
	}

	/**
	 * Clear row with type 8. ariRets comes from rank>0, not from ariRec.
	 */
	private class RowClr extends ListRow{
		public int suuClr;
		public boolean ariRets;
		public int retsRank,retsSuu;
		private RowClr(int pClr,boolean ariRec,int rank,int suu){
			super(8);
			suuClr=pClr;
			ariRets=rank>0;
			retsRank=rank;
			retsSuu=suu;
		}
	}
	/**
	 * Top row with type 9. retsSuuAll is the total the rank is measured against. ariRets comes
	 * from rank>0.
	 */
	private class RowTop extends ListRow{
		public boolean ariRets;
		public int retsSuu;
		public int retsRank;
		public int retsSuuAll;
		private RowTop(boolean ariRec,int pClr,int rank,int all){
			super(9);
			ariRets=rank>0;
			retsSuu=pClr;
			retsRank=rank;
			retsSuuAll=all;
		}
	}

	/**
	 * Completion row with type 10. suuClr out of suuMon drives the percentage in getViewComp, and
	 * ariRets comes from rank>0.
	 */
	private class RowComp extends ListRow{
		public int suuClr,suuMon;
		public boolean ariRets;
		public int retsRank,retsSuu;
		private RowComp(int pClr,int pMon,boolean ariRec,int rank,int suu){
			super(10);
			suuClr=pClr;
			suuMon=pMon;
			ariRets=rank>0;
			retsRank=rank;
			retsSuu=suu;
		}
	}


	/**
	 * Period row with type 11. kikan is 1 to 4 and indexes STR_IDS_KIKAN_TITLE at kikan-1.
	 */
	private class RowCompKikan extends ListRow{
		public int kikan;
		public int suuClr;
		public int retsRank,retsSuu;
		private RowCompKikan(int kikan,int pClr,int rank,int suu){
			super(11);
			this.kikan=kikan;
			suuClr=pClr;
			retsRank=rank;
			retsSuu=suu;
		}
	}

	/**
	 * Overall row with type 2. stgSumi below 0 means no stage is recorded. suuSumi is the game
	 * total shown after the wins, and isPast chooses between the two rankings.
	 */
	private class RowAll extends ListRow{
		public int suuWin,suuPlay,stgSumi,winSumi,suuSumi;
		public boolean ariRetsAll;
		public int retsAllRank,retsAllSuu;
		public boolean isPast;
		private RowAll(int suu,int play,int stg,int win,int sumi,boolean ariRec,int rank,int suuRank,boolean past){
			super(2);
			suuWin=suu;
			suuPlay=play;
			stgSumi=stg;
			winSumi=win;
			suuSumi=sumi;
			ariRetsAll=rank>0;
			retsAllRank=rank;
			retsAllSuu=suuRank;
			isPast=past;
		}
	}

	/**
	 * Row with a title and a message, whose type is given by the caller. makeList uses it with
	 * type 5 for the share row.
	 */
	private class Row1 extends ListRow{
		public String title,msg;
		private Row1(int tp,String s1,String s2){
			super(tp);
			title=s1;
			msg=s2;
		}
	}

	/**
	 * Separator row with type 6, made only to show a heading.
	 */
	private class RowKugiri extends ListRow{
		public String msg;
		private RowKugiri(String s){
			super(6);
			msg=s;
		}
	}
	
	//------------------------
	// リスト
	//------------------------
	private class ListArrayAdapter extends ArrayAdapter<ListRow>{
		private LayoutInflater inflater;

		public ListArrayAdapter(Context con,List<ListRow> lst){
			// The -1 resource is never inflated, because getView is overridden and every type
			// inflates its own layout.
			super(con,-1,lst);
			inflater=(LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position){
			ListRow d=getItem(position);
			// All types used are 0 or more, so every row is selectable, including headers and
			// separators.
			if(d.type>=0){
				//タイプ0以上を選択対象にする
				return true;
			}else{
				return false;
			}
		}

		@Override
		public int getViewTypeCount(){
			// Must be greater than the largest type code (11), because getItemViewType returns the
			// type directly and the list recycles views by it.
			return 12;
		}
		@Override
		public int getItemViewType(int position){
			ListRow d=getItem(position);
			return d.type;
		}
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent){
			// Each case casts to the subclass that matches the type code. A row whose type
			// disagrees with its class would throw ClassCastException here.
			ListRow d=getItem(position);
			switch(d.type){
			case 0:
				return getViewStg(position,convertView,parent,(RowStg)d);
			case 1:
				return getViewNm(position,convertView,parent,(RowNm)d);
			case 2:
				return getViewAll(position,convertView,parent,(RowAll)d);
			case 3:
				return getViewRen(position,convertView,parent,(RowRen)d);
			case 4:
				return getViewHead(position,convertView,parent,(RowHead)d);
			case 5: //SNS
				return getView1(position,convertView,parent,(Row1)d);
			case 6:
				return getViewKugiri(position,convertView,parent,(RowKugiri)d);
			case 7:
				return getViewPg(position,convertView,parent,(RowPg)d);
			case 8:
				return getViewClr(position,convertView,parent,(RowClr)d);
			case 9:
				return getViewTop(position,convertView,parent,(RowTop)d);
			case 10:
				return getViewComp(position,convertView,parent,(RowComp)d);
			case 11:
				return getViewCompKikan(position,convertView,parent,(RowCompKikan)d);
			default:
			}
			return convertView;
		}

		// ヘッダ
		private View getViewHead(int position,View convertView,ViewGroup parent,final RowHead d){
            View v=convertView;
        	// Each view is tagged with the type it was inflated for, so a recycled view is reused
        	// only for the same row type, even though several types share a layout.
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_head, null);
                v.setTag((Integer)d.type);
        	}

            TextView t=(TextView)v.findViewById(R.id.txt0);
            t.setText(d.msg);

            CheckBox ck=(CheckBox)v.findViewById(R.id.ckJkn);
            // The header layout's checkbox is not used on this screen, so it is hidden but still
            // takes up space.
            ck.setVisibility(View.INVISIBLE);
            
        	ImageButton b=(ImageButton)v.findViewById(R.id.btn0);
        	b.setOnClickListener(new OnClickListener(){@Override
        		public void onClick(View v){
    				//現在のページを読み返す
    				delList();
    				// Reload always re-requests the ranking for the current page, skipping the
    				// cache check in init.
    				kakuninJuni(1);
    			}
        	});
        	
        	ImageButton b2=(ImageButton)v.findViewById(R.id.btnBack);
        	b2.setOnClickListener(new OnClickListener(){@Override
        		public void onClick(View v){
        			getBaseActivity().getResourceUtil().resetAllTexture();
        			getBaseActivity().backToInitial();
        		}
        	});

        	return v;
		}

		// 区切り
		private View getViewKugiri(int position,View convertView,ViewGroup parent,RowKugiri d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_kugiri, null);
                v.setTag((Integer)d.type);
        	}
                
            TextView t=(TextView)v.findViewById(R.id.txt);
            t.setText(d.msg);
        	
        	return v;
		}

		// ページ
		private View getViewPg(int position,View convertView,ViewGroup parent,final RowPg d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_page, null);
                v.setTag((Integer)d.type);
        	}
                
        	Button b=(Button)v.findViewById(R.id.btn0);
        	// The previous button shows the 1-based range of the previous page. For example, if
        	// ROW_PG were 10 with nowPg 2, it reads 11 to 20.
        	if(d.nowPg>0){
        		b.setVisibility(View.VISIBLE);
       			int from=(d.nowPg-1)*MainActivity.ROW_PG;
        		int to=from+MainActivity.ROW_PG-1;
				b.setText(getString(R.string.rs_list_pg_prev
						,(from+1)+"",(to+1)+""));
				b.setOnClickListener(new OnClickListener(){@Override
        			public void onClick(View v){
    					//前のページを読み込む
    					SPUtil.getInstance(getBaseActivity()).setRekiPg(d.nowPg-1);
    					SPUtil.getInstance(getBaseActivity()).save();
    					delList();
    					kakuninJuni(1);
    				}
				});
        	}else{
        		b.setVisibility(View.INVISIBLE);
        	}
        	Button b1=(Button)v.findViewById(R.id.btn1);
        	// cnt is the first stage index of the next page. The button shows while that index is
        	// within maxStg, and its label is cnt+1.
        	int cnt=(d.nowPg+1)*MainActivity.ROW_PG;
        	if(cnt<=d.maxStg){
        		b1.setVisibility(View.VISIBLE);
				b1.setText(getString(R.string.rs_list_pg_nextR
						,(cnt+1)+""));
				b1.setOnClickListener(new OnClickListener(){@Override
        			public void onClick(View v){
    					//次のページを読み込む
    					SPUtil.getInstance(getBaseActivity()).setRekiPg(d.nowPg+1);
    					SPUtil.getInstance(getBaseActivity()).save();
    					delList();
    					kakuninJuni(1);
    				}
				});
        	}else{
        		b1.setVisibility(View.INVISIBLE);
        	}

        	return v;
		}

		//　ステージ記録
		private View getViewStg(int position,View convertView,ViewGroup parent,final RowStg d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_reki, null);
                v.setTag((Integer)d.type);
        	}

            TextView t=(TextView)v.findViewById(R.id.txtStg);
            // A mada row shows the "not yet" title and empty record fields, and never a rank.
            if(d.mada){
            	t.setText(getString(R.string.rs_list_stgMada
            			,(d.noStg + 1)+""));
            }else{
            	t.setText(getString(R.string.rs_list_stg_title
            			,(d.noStg + 1)+""));
            }

            boolean ariRank=d.ariRank;
            boolean dispRank=false;
            if(d.mada){
                t=(TextView)v.findViewById(R.id.txtFromTo);
                t.setText("");
                t=(TextView)v.findViewById(R.id.txtWin);
                t.setText(getString(R.string.rs_list_stg_noRec));
                t=(TextView)v.findViewById(R.id.txtMsg1);
                t.setText("");
            }else{
                t=(TextView)v.findViewById(R.id.txtFromTo);
            	int noFrom=MainScene.getOpenFromNoOfStg(getBaseActivity(),d.noStg);
            	int noTo=MainScene.getOpenToNoOfStg(getBaseActivity(),d.noStg);
                t.setText(getString(R.string.rs_list_stg_fromTo
                		,(noFrom + 1)+""
                		,(noTo+1)+""
                		));
                t=(TextView)v.findViewById(R.id.txtWin);
                // A stage whose last game has not yet been played counts as in progress and shows
                // no win count.
                if(SPReki.getInstance(getBaseActivity()).getOpenSuuPlay()<=noTo){
                	t.setText(getString(R.string.rs_list_stg_now));
                	t=(TextView)v.findViewById(R.id.txtMsg1);
                	t.setText("");
                }else{
                	int win=MainScene.getOpenWinFromTo(getBaseActivity(),noFrom,noTo);
            		// With noFrom 20 and noTo 29, max is 10. Winning all 10 shows the full-win
            		// message.
            		int max=noTo-noFrom+1;
                	t.setText(getString(R.string.rs_list_stg_reki
                			,win+""
                			,max+""));
                	t=(TextView)v.findViewById(R.id.txtMsg1);
            		if(win>=max){
                		t.setText(getString(R.string.rs_list_stg_msg));
            		}else{
                		t.setText("");
            		}
            		// 記録済みのステージのみ順位を表示する
            		dispRank=ariRank;
                }
            }

            t=(TextView)v.findViewById(R.id.txtRank);
            if(dispRank){
            	t.setText(getStrRank(d.rank,d.suuRank));
            }else{
            	t.setText("");
            }

        	return v;
		}


		// 名前表示
		private View getViewNm(int position,View convertView,ViewGroup parent,final RowNm d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_nm, null);
                v.setTag((Integer)d.type);
        	}

        	TextView t=(TextView)v.findViewById(R.id.txtTitle);
        	t.setText(getString(R.string.rs_list_nm_title));
        	t=(TextView)v.findViewById(R.id.txtMsg);
        	t.setText(d.nm);

        	return v;
		}

		// すべて
		private View getViewAll(int position,View convertView,ViewGroup parent,final RowAll d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_reki_all, null);
                v.setTag((Integer)d.type);
        	}
			Util.log("RekiScene#getViewAll");

        	TextView t=(TextView)v.findViewById(R.id.txtTitle);
        	Util.log("RekiScene#getViewAll isPast="+d.isPast);
			if(d.isPast){
				t.setText(getString(R.string.rs_list_past_title));
			}else{
				t.setText(getString(R.string.rs_list_first_title));
			}
			t=(TextView)v.findViewById(R.id.txt0);

			// stgSumi is -1 when no stage is open, and then the no-record text replaces the
			// figures.
			if(d.stgSumi>=0){
				t.setText(getString(R.string.rs_list_all_reki
						,d.winSumi+""
						,d.suuSumi+""));
				t=(TextView)v.findViewById(R.id.txt1);
				t.setText(getString(R.string.rs_list_all_sub
						,(d.stgSumi+1)+""));

				if(d.ariRetsAll){
		            t=(TextView)v.findViewById(R.id.txtRank);
		            t.setText(getStrRank(d.retsAllRank,d.retsAllSuu));
				}else{
		            t=(TextView)v.findViewById(R.id.txtRank);
		            t.setText("");
				}

				if(d.suuPlay>d.suuSumi){
					t=(TextView)v.findViewById(R.id.txtOther);
				}

			}else{
				t.setText(getString(R.string.rs_list_all_noRec));
			}

			Util.log("RekiScene#getViewAll OK");
        	return v;
		}

		// 全国制覇
		private View getViewComp(int position,View convertView,ViewGroup parent,final RowComp d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_reki_all, null);
                v.setTag((Integer)d.type);
        	}

        	TextView t=(TextView)v.findViewById(R.id.txtTitle);
			t.setText(getString(R.string.rs_list_comp_title));
			t=(TextView)v.findViewById(R.id.txt0);
			t.setText(getString(R.string.rs_list_all_reki
					,d.suuClr+""
					,d.suuMon+""));
			t=(TextView)v.findViewById(R.id.txt1);
			t.setText(getString(R.string.rs_list_comp_title_sub
					));

			if(d.ariRets){
	            t=(TextView)v.findViewById(R.id.txtRank);
	            t.setText(getStrRank(d.retsRank,d.retsSuu));
			}

			t=(TextView)v.findViewById(R.id.txtMsg1);
			// With 37 of 50 done, this shows 100*37/50, which formats as "74%". 1 of 3 gives
			// "33.33%" because "###.##" keeps at most two decimals. When suuClr is not below
			// suuMon, including a total of 0, the finished message is shown instead, so there is
			// no division by zero.
			if(d.suuClr<d.suuMon){
				DecimalFormat df=new DecimalFormat("###.##");
				String s=df.format((float)(100*d.suuClr)/(float)d.suuMon);

				t.setText(s+"%");
			}else{
				t.setText(getString(R.string.rs_list_stg_msg));
			}
			
        	return v;
		}


		// 全国制覇期間
		private View getViewCompKikan(int position,View convertView,ViewGroup parent,final RowCompKikan d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_reki_all, null);
                v.setTag((Integer)d.type);
        	}

        	TextView t=(TextView)v.findViewById(R.id.txtTitle);
			// kikan must be 1 to 4, or the array lookup fails.
			t.setText(getString(STR_IDS_KIKAN_TITLE[d.kikan -1]));
			t=(TextView)v.findViewById(R.id.txt0);
			// A period with no clears shows the no-record text and blanks the rank.
			if(d.suuClr>0){
				t.setText(getString(R.string.rs_kikan_win,d.suuClr+""));
				
	            t=(TextView)v.findViewById(R.id.txtRank);
	            t.setText(getStrRank(d.retsRank,d.retsSuu));
			}else{
				t.setText(getString(R.string.rs_list_all_noRec));
				
	            t=(TextView)v.findViewById(R.id.txtRank);
	            t.setText("");	
			}
			t=(TextView)v.findViewById(R.id.txt1);
			t.setText(""	);
			t=(TextView)v.findViewById(R.id.txtMsg1);
			t.setText("");
			
        	return v;
		}

		// 連勝
		private View getViewRen(int position,View convertView,ViewGroup parent,final RowRen d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_reki_all, null);
                v.setTag((Integer)d.type);
        	}

        	TextView t=(TextView)v.findViewById(R.id.txtTitle);
			t.setText(getString(R.string.rs_list_ren_title));
			t=(TextView)v.findViewById(R.id.txt0);
			String s;
			// Before the streak start stage is reached, and outside mode 1, the row names the
			// 1-based stage where streaks begin instead of showing a record.
			if(MainScene.getOpenNowStg(getBaseActivity())
			<MainActivity.getRenFromStg(getBaseActivity()) 
			&& SPUtil.getInstance(getBaseActivity()).getMode()!=1
			){
				//もし未クリアの場合
				s=getString(R.string.rs_list_ren_msg,(MainActivity.getRenFromStg(getBaseActivity())+1)+"");
			}else{
				// A streak of one or zero is shown as no record.
				if(d.maxRen>1){
					s=getStrRenshou(d.maxRen);
					s+=getString(R.string.rs_list_ren_sub
							,getStrOpenNo(d.fromNo));
				}else{
					s=getString(R.string.rs_list_ren_noRec);
				}

				if(d.ariRetsRen){
		            TextView tRank=(TextView)v.findViewById(R.id.txtRank);
		            tRank.setText(getStrRank(d.retsRenRank,d.retsRenSuu));		
				}
			}
			t.setText(s);

        	return v;
		}

		// クリア
		private View getViewClr(int position,View convertView,ViewGroup parent,final RowClr d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_reki_all, null);
                v.setTag((Integer)d.type);
        	}

        	TextView t=(TextView)v.findViewById(R.id.txtTitle);
			t.setText(getString(R.string.rs_list_clr_title));
			t=(TextView)v.findViewById(R.id.txt0);
			String s=getString(R.string.rs_list_clr_reki
					,d.suuClr+"");
			t.setText(s);
			t=(TextView)v.findViewById(R.id.txt1);
			t.setText(" ");

			if(d.ariRets){
	            t=(TextView)v.findViewById(R.id.txtRank);
	            t.setText(getStrRank(d.retsRank,d.retsSuu));
			}
			
        	return v;
		}

		// 年間
		private View getViewTop(int position,View convertView,ViewGroup parent,final RowTop d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_reki_all, null);
                v.setTag((Integer)d.type);
        	}

        	TextView t=(TextView)v.findViewById(R.id.txtTitle);
			t.setText(getString(R.string.rs_list_top_title));
			t=(TextView)v.findViewById(R.id.txt1);
			t.setText(" ");

			// Without a ranking, the row shows an error message in place of the count.
			if(d.ariRets){
				t=(TextView)v.findViewById(R.id.txt0);
				t.setText(getString(R.string.rs_list_top_reki
						,d.retsSuu+""));
	            t=(TextView)v.findViewById(R.id.txtRank);
	            t.setText(getStrRank(d.retsRank,d.retsSuuAll));
			}else{
				t=(TextView)v.findViewById(R.id.txt0);
				t.setText(getString(R.string.sc_errmsg1));
			}

        	return v;
		}

		// SNS
		private View getView1(int position,View convertView,ViewGroup parent,final Row1 d){
            View v=convertView;
        	if(v==null || (Integer)v.getTag() !=d.type){
        		// 対応する行が無い場合のみ生成する
                v = inflater.inflate(R.layout.row_nm, null);
                v.setTag((Integer)d.type);
        	}
                
        	TextView t=(TextView)v.findViewById(R.id.txtTitle);
        	t.setText(d.title);
        	t=(TextView)v.findViewById(R.id.txtMsg);
        	t.setText(d.msg);

        	return v;
		}

		
	}
}
