/*
 * Builds the title screen. The constructor runs init while the engine is paused: init migrates
 * saved records for each stored-version threshold, then queues screen drawing on the engine update
 * thread. startGamen lays out the title image, looping demo fades, the mode/course label and the
 * buttons. Taps reach onClick, which either opens a popup or ends this scene and hands the engine
 * a new one. Popup answers come back through selectedPopup, dispatched on the popup id string. The
 * save-transfer (hktg) flow chains popups, an input dialog and a request whose result arrives in
 * endTouroku; hktgDefo, hktgP0 and hktgP1 carry data between those steps.
 */
package jp.telnono.shisen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.Date;

import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.adt.color.Color;

/**
 * ゲーム初期設定画面
 */
public class InitialScene extends SceneCommon implements
ButtonSprite.OnClickListener
{
	// コンポーネントID
	private static final int INITIAL_START = 1;   //「続きから」ボタン
	/**
	 * Each tag value is set on a button in startGamen and matched in onClick's switch, so values
	 * must stay distinct; a tag with no case there falls to the default "not ready" popup.
	 */
	private static final int INITIAL_START2 = 2; //「はじめから」ボタン
	private static final int INITIAL_CONTINUE = 3; //「続きから」ボタン
	private static final int INITIAL_REKI = 4; //「これまで」ボタン
	private static final int DEV_CLR = 7;  // コマ開発用 全クリその1
	private static final int TAG_DEV = 5;  // コマ開発用
	private static final int INITIAL_OPEN_START = 6; //「本当にゲームを始める」ボタン
	private static final int INITIAL_PRAC_START = 8; // 「練習問題」ボタン
	private static final int INITIAL_CHG_COURSE = 9; // 「モード・コース変更」ボタン
	
	/** 効果音 */
	private static final String[] FNM_SES =
		{
			"se_maoudamashii_system46.mp3"
		};

	/** 引き継ぎコード入力欄の初期値 */
	private String hktgDefo;
	/** 引き継ぎコードの前半 */
	private String hktgP0;
	/** 引き継ぎコードの後半 */
	private long hktgP1;
	
	/**
	 * コンストラクタ
	 * @param ia
	 */
	public InitialScene(MultiSceneActivity ia)
	{
		// The engine is stopped around init so entities are built while it is paused; the visible
		// screen is drawn later by the Runnable that init queues.
		super(ia);
		Util.log("InitialScene");
		// エンジン停止
		getBaseActivity().getEngine().stop();
		// 初期化
		init();
		// エンジン再開
		getBaseActivity().getEngine().start();
	}

	/**
	 * 初期化
	 */
	@Override
	public void init()
	{
		Util.log("InitialScene#init");
		// fontNormal must be loaded before the queued startGamen runs, because every text it draws
		// uses this font.
		loadFontNormal();

		Util.log("InitialScene#init guttonNo=" + SPUtil.getInstance(getBaseActivity()).getGottenNo());

		final MultiSceneActivity act = getBaseActivity();
		Util.log("InitialScene#init versv=" + SPUtil.getInstance(getBaseActivity()).getVer());
		// The stored version selects one-time migrations: each block below runs when versv is
		// under its threshold, so a store at version 0 runs all three in order. Nothing in this
		// method writes the version back.
		int versv = SPUtil.getInstance(getBaseActivity()).getVer();
		if (versv < 1)
		{
			// chg records whether any streak field changed, so save runs at most once.
			boolean chg = false;
			Util.log("InitialScene#init cs=" + SPUtil.getInstance(getBaseActivity()).getCourse());
			// バージョンUP前からのユーザ「これまで」で 最近の全勝
			if (SPUtil.getInstance(getBaseActivity()).getCourse() == 3)
			{
				Util.log("InitialScene#init win0=" + SPReki.getInstance(getBaseActivity()).isOpenWin(0));
				// 初回クリアがある場合
				if (SPReki.getInstance(getBaseActivity()).isOpenWin(0))
				{
					// 先頭からの連勝数を数える
					int sei = 1;
					// Counts the winning streak from game 0: sei starts at 1 for game 0 and the
					// loop checks games 1 to 9 at most, so sei is between 1 and 10. Example: wins
					// at 0, 1, 2 and a loss at 3 give sei 3.
					for (int ix = 1; ix < 10; ix++)
					{
						boolean isOpenWin = SPReki.getInstance(getBaseActivity()).isOpenWin(ix);
						if (!isOpenWin) break;
						sei++;
					}
					// 全勝の場合
					if (sei == SPReki.getInstance(getBaseActivity()).getOpenSuuPlay())
					{
						// When that leading streak equals the number of games played (e.g. 4
						// played, 4 won), the current streak is recorded as starting at game 0.
						SPReki.getInstance(getBaseActivity()).setOpenRenFrom(0);
						chg = true;
					}
					// 最大更新の場合
					if (sei > 1 && sei > SPReki.getInstance(getBaseActivity()).getOpenRenMax())
					{
						// Only a streak of at least 2 that beats the stored maximum replaces it,
						// with its start at game 0.
						SPReki.getInstance(getBaseActivity()).setOpenRenMax(sei);
						SPReki.getInstance(getBaseActivity()).setOpenRenFromMax(0);
						chg = true;
					}
					if (chg)
					{
						SPReki.getInstance(getBaseActivity()).save();
					}
				}
			}
		}
		if (versv < 2)
		{
			// モードとコースを保存
			SPUtil spuo0 = SPUtil.getInstance(getBaseActivity());
			// Rescans mode 0 courses 0, 1 and 2 by restarting the record store on each pair, then
			// restores the selected pair.
			SPReki spro0 = SPReki.getInstance(getBaseActivity());
			// Read before any restart so the original mode and course can be reloaded afterwards.
			int mo0 = spuo0.getMode();
			int cs0 = spuo0.getCourse();
			
			// 総合なら取り消し
			if (mo0 != 0 || cs0 != 0)
				spro0.restart(getBaseActivity(), 0, 0);

			// 総合をスキャン
			Util.log("InitialScene#init 0 0");
			// Mode 0 course 0 is already loaded here, either from the start or from the restart
			// just above.
			recov170705(spro0);
			
			// 四川をスキャン
			spro0.restart(getBaseActivity(), 0, 1);
			Util.log("InitialScene#init 0 1");
			recov170705(spro0);

			// タイムアタックをスキャン
			spro0.restart(getBaseActivity(), 0, 2);
			Util.log("InitialScene#init 0 2");
			recov170705(spro0);

			// 取り消しなら元に戻す
			if (mo0 != 0 || cs0 != 2)
				spro0.restart(getBaseActivity(), mo0, cs0);
		}
		// Runs after the two streak migrations, so those records are settled before practice saves
		// are moved.
		if (versv < 3)
		{
			// 練習中の途中データを移行する
			recov170831();
		}
		
		// メインスレッドより実行
		getBaseActivity().runOnUpdateThread(new Runnable(){
			// Drawing, hiding the progress dialog, starting BGM track 0 and the tutorial prompt
			// all happen on the engine update thread after init has returned.
			@Override
			public void run()
			{
				// 画面表示
				startGamen();
				// 進捗ダイアログ表示終了
				act.hideDlgProg();
				// BGM再生
				getBaseActivity().getResourceUtil().startBgm(0);
				// チュートリアルが必要か判定
				if (SPUtil.getInstance(getBaseActivity()).isNeedTuto())
				{
					// The confTuto answer is handled in selectedPopup: either answer clears the
					// need-tutorial flag, and only index 0 starts a tutorial game.
					popup("confTuto", getBaseActivity().getResources()
							.getStringArray(R.array.isTuto),
							new String[]{
							getString(R.string.is_tt0),
							getString(R.string.is_tt1),
							},
							false, 0, null);
				}
			}
		});
		Util.log("InitialScene#init", "OK");
		Util.log("InitialScene#init", "isTab=" + Util.isTab(getBaseActivity())
				+ " isJa=" + Util.isJa(getBaseActivity()));
	}
	
	/**
	 * 履歴からデータを復元する 
	 * @param sp
	 */
	private void recov170705(SPReki sp)
	{
		// Finds the longest run of consecutive wins among games 0 to play-1 and the run still open
		// at the last game. Example: W W L W W W gives a maximum of 3 from game 3 and a current
		// run of 3 from 3; W W W L W gives a maximum of 3 from 0 and a current run of 1 from 4.
		boolean chg = false;
		int play = sp.getOpenSuuPlay();
		int saiLen = 0;
		int from = 0;
		
		int saiLenMax = 0;
		int fromMax = 0;
		
		for (int ix = 0; ix < play; ix++)
		{
			boolean isOpenWin = sp.isOpenWin(ix);
			
			// 負けの場合
			if (!isOpenWin)
			{
				// A loss closes the run; the strict comparison keeps the earlier run when two runs
				// tie.
				if (saiLen > saiLenMax)
				{
					saiLenMax = saiLen;
					fromMax = from;
				}
				saiLen = 0;
				continue;
			}
			// 勝ちの場合
			if (saiLen == 0)
				from = ix;
			// from is reset only on the first win of a run, so it keeps the index where the
			// current run began.
			saiLen++;
		}
		// 最大の再連勝を探す
		if (saiLen > saiLenMax)
		{
			// The final run is not closed by a loss, so it must be compared here as well.
			saiLenMax = saiLen;
			fromMax = from;
		}
		
		// The stored maximum is only raised, never lowered.
		if (saiLenMax > sp.getOpenRenMax())
		{
			sp.setOpenRenMax(saiLenMax);
			sp.setOpenRenFromMax(fromMax);
			chg = true;
		}
		
		// 現在の連勝も記録
		if (saiLen > 0 && from != sp.getOpenRenFrom())
		{
			// When the record ends in a loss saiLen is 0, so the stored current-run start is left
			// untouched.
			sp.setOpenRenFrom(from);
			chg = true;
		}
		if (chg) sp.save();
	}

	/** 練習中の途中データを移行する */
	private void recov170831()
	{
		SPGame spg = SPGame.getInstance(getBaseActivity());
		SPGame2 spg2 = SPGame2.getInstance(getBaseActivity());

		// Visits all five mode/course indices; getMdByIx and getCsByIx turn each index into its
		// pair.
		int suuMdCs = getSuuMdCs();
		
		// 各コースについて
		for (int ix = 0; ix < suuMdCs; ix++)
		{
			int mo = getMdByIx(ix);
			int cs = getCsByIx(ix);
			
			// restart switches the store to this pair before its flags are read.
			spg.restart(getBaseActivity(), mo, cs);
			// 練習中の途中データがない場合はスキップ
			boolean ac0 = spg.ariOpenContinue(false);
			// Moves nothing unless the pair has continue data for the false slot and that game is
			// a practice game.
			if (!ac0 || !spg.isPractice()) continue;
			
			// 過去問の復習状態を最新の復習に移行
			spg.setOpenContinue(false, false);
			spg.setOpenContinue(true, true);
			// 復元
			Map map1 = spg.loadGame(false);
			// The game map is read from the false slot and written to the true slot in both SPGame
			// and SPGame2, so the interrupted practice game is copied, not rebuilt.
			spg.saveGame(map1, true);
			spg2.restart(getBaseActivity(), mo, cs);
			spg2.loadGame(map1, false);
			spg2.saveGame(map1, true);
			
			// フラグ移行
			spg2.setHint(spg2.isHint(false), true);
			spg2.setZanHint(spg2.getZanHint(false), true);
			spg2.setZanUndo(spg2.getZanUndo(false), true);
			
			// Both stores are saved inside the loop, before the next iteration restarts them on
			// another pair.
			spg.save();
			spg2.save();
			
			Util.log("InitialScene#recov170831 " + getBtnsMdCs()[ix]
					+ " new=" + spg.ariOpenContinue(false)
					+ " old=" + spg.ariOpenContinue(true)
					);
		}
		// 現在コースの状態の復元
		SPUtil spu = SPUtil.getInstance(getBaseActivity());
		// The loop leaves the stores on the last index, so they are restarted on the mode and
		// course the user has selected.
		spg.restart(getBaseActivity(), spu.getMode(), spu.getCourse());
		spg2.restart(getBaseActivity(), spu.getMode(), spu.getCourse());
	}
	
	/**
	 * Loads the single sound listed in FNM_SES.
	 */
	@Override
	public void prepareSoundAndMusic()
	{
		// SE読み込み
		getBaseActivity().getResourceUtil().loadSes(FNM_SES);
	}

	/**
	 * Any key is swallowed while a popup is open. Otherwise Back opens confEnd with three choices
	 * (in selectedPopup, 0 opens this app's store page and 1 finishes the activity); Menu opens
	 * settings and still returns false.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent ke)
	{
		// ポップアップ表示中は無効
		if (isPopup())
		{
			return true;
		}
		// 終了確認
		if (ke.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (isPopup())
			{
				if (ariClose())
					selectedPopupClose();
				else
					selectedPopupTap();
			}
			else
			{
				// 終了確認
				popup("confEnd",
						getString(R.string.is_confEnd_title),
						new String[]{
								getString(R.string.is_confEnd0),
								getString(R.string.is_confEnd1),
								getString(R.string.is_confEnd2)},
								true);
			}
			return true;
		}
		// 設定画面
		else if (ke.getKeyCode() == KeyEvent.KEYCODE_MENU)
		{
			if (!isPopup())
			{
				startSettei();
			}
			else
			{
				if (isPopupSettei())
					closePopup();
				else
					selectedPopupTap();
			}
		}
		return false;
	}
	
	/**
	 * The tutorial entry is recognized by its display string and handled here; every other
	 * settings entry goes to the parent class.
	 */
	@Override
	protected void selectedSettei(String id, int ix, String key)
	{
		if (key.equals(getString(R.string.sc_settei_tutorial)))
		{
			closePopup();
			viewMenuTuto();
		}
		else
		{
			super.selectedSettei(id, ix, key);
		}
	}
	
	/**
	 * チュートリアル
	 */
	private void viewMenuTuto()
	{
		// In selectedPopup, index 0 of menuTuto starts a tutorial game and index 1 opens the
		// menuTuto2 list.
		popup("menuTuto", getBaseActivity().getResources()
				.getStringArray(R.array.menuTuto), true);
	}
	
	/**
	 * ゲームスタート画面を終了
	 */
	private void stopGamen()
	{
		// ボタンを削除（変更ボタン、メニュー、お知らせも）
		clearTouchAreas();
		// Touch areas are cleared together with the children, so detached buttons no longer
		// receive taps.
		detachChildren();
	}
	
	
	/**
	 * ゲームスタート画面を表示
	 */
	private void startGamen()
	{
		// startGamen is called again after a mode/course change, so anything drawn before is
		// removed first.
		stopGamen();
		
		// タイトル画像
		Sprite sp0 = getBaseActivity().getResourceUtil().getSprite("bg_title.png");
		// W2 and H2 are used as the screen center here, and the title image is centered on them.
		sp0.setPosition(MainActivity.W2, MainActivity.H2);
		attachChild(sp0);

		// コマ開発時（デバッグ）
		if (Util.isDebug())
		{
			addTextShadow(this, "DEBUG", MainActivity.W2, MainActivity.H - 40,
					MainActivity.W,
					fontNormal,
					Color.PINK, Color.BLACK,
					HorizontalAlign.CENTER,
					getBaseActivity().getVertexBufferObjectManager());
		}

		// デモ表示
		// 上
		Sprite spDemo0 = getBaseActivity().getResourceUtil().getSprite("demo0.png");
		// Demo sprites are children of sp0, so positions are relative to the title image: 174
		// above and below its center, and 96/58 diagonally.
		spDemo0.setPosition(sp0.getWidth() / 2, sp0.getHeight() / 2 + 174);
		// Each demo loops with period t1 + 0.1 + 2 + t2; the top one uses 1 + 0.1 + 2 + 5 = 8.1 s
		// and the bottom 3 + 0.1 + 2 + 3.5 = 8.6 s, so the two drift apart.
		setDemo(spDemo0, 1f, 5f);
		sp0.attachChild(spDemo0);

		// 下
		Sprite spDemo3 = getBaseActivity().getResourceUtil().getSprite("demo0.png");
		spDemo3.setPosition(sp0.getWidth() / 2, sp0.getHeight() / 2 - 174);
		// A horizontal scale of -1 mirrors the sprite left to right.
		spDemo3.setScale(-1, +1); // 左右反転
		setDemo(spDemo3, 3f, 3.5f);
		sp0.attachChild(spDemo3);

		// 左下
		Sprite spDemo2 = getBaseActivity().getResourceUtil().getSprite("demo2.png");
		spDemo2.setPosition(sp0.getWidth() / 2 - 96, sp0.getHeight() / 2 - 58);
		setDemo(spDemo2, 2f, 3.5f);
		sp0.attachChild(spDemo2);

		// 右上
		Sprite spDemo4 = getBaseActivity().getResourceUtil().getSprite("demo3.png");
		spDemo4.setPosition(sp0.getWidth() / 2 + 96, sp0.getHeight() / 2 + 58);
		setDemo(spDemo4, 4f, 1.7f);
		sp0.attachChild(spDemo4);
		
		// プレイ済みの局数
		int playNow = SPReki.getInstance(getBaseActivity()).getOpenSuuPlay();
		// History exists once at least one game is played; it gates both the practice and the
		// history buttons.
		boolean ariReki = playNow > 0;
		
		// デバッグ出力
		Util.log("InitialScene#startGamen ariReki=" + ariReki + " playNow=" + playNow
			+ " fontNormal=" + fontNormal);
		
		// 現在のモードとコース
		addTextShadow(this, getStrModeCourse(),
				MainActivity.W2, MainActivity.H2 + 120,
				MainActivity.W,
				fontNormal,
				Color.PINK, Color.BLACK,
				HorizontalAlign.CENTER,
				getBaseActivity().getVertexBufferObjectManager());

		// モード・コース設定
		ButtonSprite btn9 = getBtn();
		textOnBtn(btn9, getString(R.string.is_chg_mc));
		// x is W2 plus half of W2, i.e. three quarters across; with W2 = 360 that gives 540, on
		// the same row as the mode/course text.
		btn9.setPosition(MainActivity.W2 + (MainActivity.W2 >> 1), MainActivity.H2 + 120);
		btn9.setTag(INITIAL_CHG_COURSE);
		btn9.setOnClickListener(this);
		attachChild(btn9);
		registerTouchArea(btn9);

		Util.log("InitialScene#startGamen"
		+ " playNow=" + playNow);

		// 全クリ判定
		boolean isPerfect = MainScene.isPerfect(getBaseActivity());
		int clrNow = getSuuClr();

		// 全達成時の更新
		if (SPUtil.getInstance(getBaseActivity()).isClrAll() != isPerfect
				|| SPUtil.getInstance(getBaseActivity()).getSuuClr() != clrNow) 
		{
			// The stored values are written and saved only when either differs, so an unchanged
			// display causes no save.
			SPUtil.getInstance(getBaseActivity()).setClrAll(isPerfect);
			SPUtil.getInstance(getBaseActivity()).setSuuClr(clrNow);
			SPUtil.getInstance(getBaseActivity()).save();
		}
		
		// 達成時
		if (isPerfect)
		{
			// The completion message takes the H2+60 row. Otherwise the game-number text appears
			// there only while playNow is below the mode/course maximum, so that row stays empty
			// once every game is played but not all are cleared.
			addTextShadow(this, getString(R.string.is_perfect_comp),
					MainActivity.W2, MainActivity.H2 + 60,
					MainActivity.W,
					fontNormal,
					Color.YELLOW, Color.BLACK,
					HorizontalAlign.CENTER,
					getBaseActivity().getVertexBufferObjectManager());
		}
		// 未達成の通常プレイの場合
		else if (playNow < getSuuMaxOfMdCs())
		{
			// 「第 n/nnn 局」テキストを表示
			addTextShadow(this, getStrOpenNo(playNow),
					MainActivity.W2, MainActivity.H2 + 60,
					MainActivity.W,
					fontNormal,
					Color.WHITE, Color.BLACK,
					HorizontalAlign.CENTER,
					getBaseActivity().getVertexBufferObjectManager());
		}
		
		// 最前面 「はじめから」
		ButtonSprite btn = getBtn();
		// The main play button sits at the screen center with tag INITIAL_OPEN_START.
		textOnBtn(btn, getString(R.string.is_btn_play));
		btn.setPosition(MainActivity.W2, MainActivity.H2);
		btn.setTag(INITIAL_OPEN_START);
		btn.setOnClickListener(this);
		attachChild(btn);
		registerTouchArea(btn);
		
		// The shine sprite starts transparent at the button position and is attached after it, so
		// it draws on top. One cycle is 4.5 s idle, then two flashes of 0.1 s in and 0.2 s out
		// with 0.5 s between, 5.6 s in all.
		Sprite sp = getBaseActivity().getResourceUtil().getSprite("btn_shine.png");
		sp.setPosition(btn.getX(), btn.getY());
		sp.setAlpha(0f);
		LoopEntityModifier lem = new LoopEntityModifier(
				new SequenceEntityModifier(
						new DelayModifier(4.5f)
						, new FadeInModifier(0.1f)
						, new FadeOutModifier(0.2f)
						, new DelayModifier(0.5f)
						, new FadeInModifier(0.1f)
						, new FadeOutModifier(0.2f)
						)
						);
		sp.registerEntityModifier(lem);
		attachChild(sp);

		// 練習問題ボタン表示
		if (ariReki)
		{
			// ボタン表示の座標
			int y0 = 80 + (MainActivity.H2 - 80) / 2;
		
			// タイトル
			int mseId = R.string.ps_title;
			// 未クリアまで復習を延期可能に
			if (SPGame.getInstance(getBaseActivity()).ariOpenContinue(true))
			{
				// When practice continue data exists, the button is relabeled to resume and the
				// practice game's number is shown above it; otherwise the ps_title label stays.
				int noPrac = SPGame.getInstance(getBaseActivity()).getNoPrac();
			
				// 「第 n/nnn 局」テキストを表示
				addTextShadow(this, getStrOpenNo(noPrac),
						MainActivity.W2, y0 + 60,
						MainActivity.W,
						fontNormal,
						Color.WHITE, Color.BLACK,
						HorizontalAlign.CENTER,
						getBaseActivity().getVertexBufferObjectManager());
				mseId = R.string.is_btn_prac;
			}
		
			// y0 lies halfway between the history button at 80 and the play button at H2; with H2
			// = 640 it is 80 + 280 = 360.
			ButtonSprite btn2 = getBtn();
			textOnBtn(btn2, getString(mseId));
			btn2.setPosition(MainActivity.W2, y0);
			btn2.setTag(INITIAL_PRAC_START);
			btn2.setOnClickListener(this);
			attachChild(btn2);
			registerTouchArea(btn2);
		}

		// 「これまで」ボタン表示
		int y0 = 80;
		// これまで
		if (ariReki)
		{
			// This y0 is a new local, because the one above ended with its block.
			ButtonSprite btn2 = getBtn();
			textOnBtn(btn2, getString(R.string.is_btn_reki));
			btn2.setPosition(MainActivity.W2, y0);
			btn2.setTag(INITIAL_REKI);
			btn2.setOnClickListener(this);
			attachChild(btn2);
			registerTouchArea(btn2);
		}

		// メニューボタン
		final int h0 = MainActivity.H;
		// The menu button's x is the title image's left edge; its y is half its height below h0,
		// the full screen height.
		final ButtonSprite btnSettei = getBaseActivity().getResourceUtil()
				.getButtonSprite("ic_menu2.png", "ic_menu.png");
		btnSettei.setX(sp0.getX() - sp0.getWidth() / 2);
		btnSettei.setY(h0 - btnSettei.getHeight() / 2);
		attachChild(btnSettei);
		registerTouchArea(btnSettei);
		// タップ対応
		btnSettei.setOnClickListener(new ButtonSprite.OnClickListener()
		{
			@Override
			public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX,
					float pTouchAreaLocalY)
			{
				// The menu button plays the tap sound itself, because it has its own listener and
				// does not pass through onClick.
				getBaseActivity().getResourceUtil().playSound(0);
				startSettei();
			}
		});
		
		// お知らせボタン（日本語のみ）
		int h1 = (int)(h0 - (btnSettei.getHeight() + 4));
		// The notice button appears only when the lang resource equals "ja", stacked under the
		// menu button with a 4 px gap.
		if (getString(R.string.lang).equals("ja"))
		{
			final ButtonSprite btnGodoku = getBaseActivity().getResourceUtil()
					.getButtonSprite("ic_notice2.png", "ic_notice.png");
			btnGodoku.setX(sp0.getX() - sp0.getWidth() / 2);
			btnGodoku.setY(h1 - btnGodoku.getHeight() / 2);
			attachChild(btnGodoku);
			registerTouchArea(btnGodoku);
			// タップ対応
			btnGodoku.setOnClickListener(new ButtonSprite.OnClickListener()
			{
				@Override
				public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX,
						float pTouchAreaLocalY)
				{
					getBaseActivity().viewNotice();
				}
			});
			h1 -= (btnGodoku.getHeight() + 4);
		}
	}
	
	/**
	 * デモの表示
	 * @param sp
	 */
	private void setDemo(Sprite sp, float t1, float t2)
	{
		// The sprite starts fully transparent, so nothing shows during the first delay of the
		// loop.
		sp.setAlpha(0f);
		LoopEntityModifier lem = new LoopEntityModifier(
				new SequenceEntityModifier(
						new DelayModifier(t1)
						, new FadeInModifier(0.1f)
						, new FadeOutModifier(2f)
						, new DelayModifier(t2)
						)
						);
		sp.registerEntityModifier(lem);
	}
	
	/**
	 * 現在選択中のモード・コースのインデックス
	 * 
	 * @return
	 */
	private int getIxNowMdCs()
	{
		// タイムアタック
		if (SPUtil.getInstance(getBaseActivity()).getMode() != 0)
			return 4;
		
		// Maps the course back to its list index: course 0→3, 1→1, 2→2, 3→0, the inverse of
		// getCsByIx for indices 0 to 3. Any nonzero mode gives index 4, and a course outside 0 to
		// 3 throws.
		int cs = SPUtil.getInstance(getBaseActivity()).getCourse();
		int[] mdcs = new int[] { // total shisen ta cont
				3, 1, 2, 0
				};
		return mdcs[cs];
	}
	
	/**
	 * 各インデックスのコース
	 * @param ix
	 * @return
	 */
	public static int getCsByIx(int ix)
	{
		// Index order 0 to 4 gives the pairs (0,3), (0,1), (0,2), (0,0), (1,0) with getMdByIx; it
		// must stay aligned with getBtnsMdCs and getSuuMdCs.
		int[] mdcs = new int[] { // total shisen ta cont ta1
				3, 1, 2, 0, 0
				};
		return mdcs[ix];
	}

	/**
	 * モード・コース名一覧
	 * @return
	 */
	private String[] getBtnsMdCs()
	{
		// Names follow the same index order, so a popup answer index converts straight back to
		// mode and course.
		return new String[]{
				getString(R.string.nm_mode_course_0_3), // total
				getString(R.string.nm_mode_course_0_1), // shisen
				getString(R.string.nm_mode_course_0_2), // ta
				getString(R.string.nm_mode_course), // contrank
				getString(R.string.nm_mode_course_1_0), // ta1
				};
	}
	
	/**
	 * 達成数最大値の判定
	 * @param mode
	 * @param course
	 * @return
	 */
	public static int getSuuMaxOfMdCs(int mode, int course)
	{
		// Any nonzero mode has 150 games. Mode 0 indexes by course: 0→10000, 1→100, 2→1000, 3→50;
		// a course above 3 throws.
		if (mode != 0) return 150;
		
		int[] suuMax = new int[]{
				// total, shisen, ta, cont
				10000, 100, 1000, 50
				};
		return suuMax[course];
	}

	/**
	 * 達成数最大値の判定
	 * @return
	 */
	public int getSuuMaxOfMdCs()
	{
		// Uses the currently stored mode and course.
		return getSuuMaxOfMdCs(
				SPUtil.getInstance(getBaseActivity()).getMode(),
				SPUtil.getInstance(getBaseActivity()).getCourse()
				);
	}

	/**
	 * コンプリート数を取得
	 * @return
	 */
	public int getSuuClr()
	{
		// 各コースに拡大
		int count = 0;
		// Counts indices below the maximum that have an open win or a practice win; e.g. with a
		// maximum of 50, open wins at 0 to 9 and practice wins at 10 to 14 count 15.
		int suuMaxOfMdCs = getSuuMaxOfMdCs(
				SPUtil.getInstance(getBaseActivity()).getMode(),
				SPUtil.getInstance(getBaseActivity()).getCourse()
				);
		
		for (int ix = 0; ix < suuMaxOfMdCs; ix++)
		{
			if (SPReki.getInstance(getBaseActivity()).isOpenWin(ix)
					|| SPReki.getInstance(getBaseActivity()).isPracWin(ix))
				count++;
		}
		
		return count;
	}
	
	/**
	 * モード・コース数
	 * @return
	 */
	public static int getSuuMdCs()
	{
		// Must equal the length of the index tables in getCsByIx and getBtnsMdCs.
		return 5;
	}
	
	/**
	 * モード判定
	 * @param ix
	 * @return
	 */
	public static int getMdByIx(int ix)
	{
		// Only index 4 is mode 1; every other index is mode 0.
		if (ix == 4) return 1;
		return 0;
	}
	
	/**
	 * （管理用）モード・コースごとのコンプリート数取得
	 * @return
	 */
	public static int[] getSuuComp(Context context)
	{
		// Returns the sum of stored clear counts and the sum of maxima over the five pairs; the
		// maxima add up to 50 + 100 + 1000 + 10000 + 150 = 11300.
		int suuMdCs = getSuuMdCs();
		int completeSum = 0;
		int suuSum = 0;
		
		for (int ix = 0; ix < suuMdCs; ix++)
		{
			int mode = getMdByIx(ix);
			int cs = getCsByIx(ix);
			
			suuSum += getSuuMaxOfMdCs(mode, cs);
			completeSum += SPUtil.getInstance(context).getSuuClr(mode, cs);
		}
		
		return new int[]{completeSum, suuSum};
	}

	/**
	 * The tap sound plays before the switch, for every tagged button.
	 */
	@Override
	public void onClick(ButtonSprite arg0, float arg1, float arg2)
	{
		// SE
		getBaseActivity().getResourceUtil().playSound(0);

		switch (arg0.getTag())
		{
		// モード・コース選択
		case INITIAL_CHG_COURSE:
			// starsSel marks the current pair and starsYel the pairs whose clear-all flag is set;
			// the chosen index is applied in selectedPopup under "sel_md_cs".
			int ixNow = getIxNowMdCs();
			String[] nms = getBtnsMdCs();
			boolean[] starsSel = new boolean[nms.length];
			starsSel[ixNow] = true;
			String strNowCs = getString(R.string.is_now_cs, nms[ixNow]);
			
			boolean[] starsYel = new boolean[nms.length];
			for (int ix = 0; ix < nms.length; ix++)
			{
				int mo = getMdByIx(ix);
				int cs = getCsByIx(ix);
				
				starsYel[ix] = SPUtil.getInstance(getBaseActivity()).isClrAll(mo, cs);
			}
			
			
			popup("sel_md_cs",
					new String[]{strNowCs},
					getBtnsMdCs()
					, true, 0, starsSel, starsYel);
			break;
		// Checked in order: fully cleared, then every game played, then continue data in the false
		// slot, then a new game. A complete record therefore never resumes.
		case INITIAL_OPEN_START:
			// 全クリ済か判定
			if (MainScene.isPerfect(getBaseActivity()))
			{
				popup("start2past",
						getString(R.string.is_already_comp_msg2),
						new String[]{
								getString(R.string.is_confPrac0),
								getString(R.string.is_confPrac1)}, true);
			}
			// 全達成済か判定
			else if (SPReki.getInstance(getBaseActivity()).getOpenSuuPlay() >= getSuuMaxOfMdCs())
			{
				popup("start2past",
						getString(R.string.is_already_comp_msg),
						new String[]{
						getString(R.string.is_confPrac0),
						getString(R.string.is_confPrac1)}, true);
			}
			// 途中データがあるか判定
			else if (SPGame.getInstance(getBaseActivity()).ariOpenContinue(false))
			{
				startContinue(false);
			}
			// 達成版の新規ゲーム
			else
			{
				// The practice flag is cleared and saved before the main scene is built.
				SPGame.getInstance(getBaseActivity()).setPractice(false);
				SPGame.getInstance(getBaseActivity()).save();
				// ゲーム開始（本番）
				startNew(false);
			}
			break;
		// 続きからボタン
		case INITIAL_START:
			// ゲーム開始（本番）
			startNew(false);
			break;
		// 途中データありで「はじめから」を押下した場合
		case INITIAL_START2:
			// The answer is handled under confNew, and only index 0 starts a new game.
			popup("confNew", "途中データがありますが 本当によろしいですか？",
					new String[]{
					"はい",
					"いいえ"}, false);
			break;
		// コマ開発用
		case TAG_DEV:
			// デバッグ画面に切り替え
			startDev();
			break;
		case INITIAL_REKI:
			// 履歴表示
			viewReki();
			break;
		// 練習問題
		case INITIAL_PRAC_START:
			{
				// 開発の誤操作対策
				MainScene.flgDevErr = true;
				// 前の局の途中状態に戻すか判定
				if (SPGame.getInstance(getBaseActivity()).ariOpenContinue(true))
				{
					// 続きで開始
					startContinue(true);
				}
				else
				{
					// 過去問選択へ
					viewPast();
				}
			}
			// The practice branch sets MainScene.flgDevErr, then resumes when the true slot has
			// continue data and otherwise opens the past-problem scene.
			break;
		// Any other tag shows a notice whose id, viewReki, is handled in selectedPopup by just
		// closing it.
		default:
			popup("viewReki",
					"※準備中です。 バージョンアップまで "
					+ "お待ちください。", null, false);
			break;
		}
	}

	/**
	 * 新規ゲーム
	 * @param isPrac
	 */
	private void startNew(boolean isPrac)
	{
		// -1 is the flgTuto value for ordinary and tutorial-confirm starts; only menuTuto2 passes
		// a list index of 0 or more.
		startNew(isPrac, -1);
	}

	/**
	 * 新規ゲーム
	 * @param isPrac
	 * @param flgTuto
	 */
	private void startNew(boolean isPrac, int flgTuto)
	{
		// Resources are released first, then the new scene is built, set on the engine and
		// appended to the activity's scene list.
		endScene();
		// 次のシーンへ
		MainScene gameScene = new MainScene(getBaseActivity(), false, isPrac, flgTuto);
		getBaseActivity().getEngine().setScene(gameScene);
		// ステータス設定
		getBaseActivity().appendScene(gameScene);
	}

	/**
	 * 続きからゲームを開始
	 */
	private void startContinue(boolean flgPrac)
	{
		// The scene is always built as a non-practice continue; the practice choice reaches it
		// only through the flag saved here.
		endScene();
		SPGame.getInstance(getBaseActivity()).setPractice(flgPrac);
		SPGame.getInstance(getBaseActivity()).save();
		
		MainScene gameScene = new MainScene(getBaseActivity(), true, false, -1);
		getBaseActivity().getEngine().setScene(gameScene);
		// ステータス設定
		getBaseActivity().appendScene(gameScene);
	}
	
	/**
	 * シーンを終了
	 */
	private void endScene()
	{
		// すべてのテクスチャを開放
		getBaseActivity().getResourceUtil().resetAllTexture2();
		// BGM/SE読み込み開放
		getBaseActivity().getResourceUtil().releaseBgms();
		getBaseActivity().getResourceUtil().releaseSes();
	}

	/**
	 * Specific ids are tested before the settings checks, so an id matched early never reaches
	 * those branches; unknown ids fall to the last branch, which just closes the popup.
	 */
	@Override
	protected void selectedPopup(String id, int ix, String key)
	{
		// SE
		getBaseActivity().getResourceUtil().playSound(0);

		Util.log("InitialScene#selectedPopup", "id=" + id
				+ " ix=" + ix + " btn=" + key);
		// MEMO 新規ゲーム
		if (id.equals("confNew"))
		{
			// ポップアップクローズ
			closePopup();
			// はいの場合のみ
			if (ix == 0)
			{
				startNew(false);
			}
		}
		else if (id.equals("viewReki"))
		{
			closePopup();
		}
		// 全達成済の場合
		else if (id.equals("start2past"))
		{
			// ポップアップクローズ
			closePopup();
			// いいえの場合
			if (ix != 0)
			{
				// 関連アプリが未インストールかつ日本語ならバナー表示
				if (!Util.isAppInstalled(getBaseActivity(),
						"jp.yyy.shisen2") 
						&& getString(R.string.lang).equals("ja"))
					getBaseActivity().showDlgBanner();
			}
			else
			{
				// 過去問の復習
				viewPast();
			}
		}
		else if (id.equals("confEnd"))
		{
			// ポップアップクローズ
			closePopup();
			// レビュー
			if (ix == 0)
			{
				// Index 0 opens this app's store page by package name; index 2 only closes the
				// popup.
				openUrl("market://details?id="
						+ getBaseActivity().getPackageName());
			}
			// ゲーム終了
			else if (ix == 1)
			{
				// free runs before the activity finishes.
				free();
				// finishのみ
				getBaseActivity().finishAct();
			}
		}
		else if (id.equals("confTuto"))
		{
			// ポップアップクローズ
			closePopup();
			// チュートリアル確認済み
			SPUtil.getInstance(getBaseActivity()).needTuto(false);
			// The flag is saved whatever the answer, so the prompt never appears again.
			SPUtil.getInstance(getBaseActivity()).save();
			// はいの場合のみ
			if (ix == 0)
			{
				startNew(true);
			}
		}
		else if (id.equals("menuTuto"))
		{
			closePopup();
			if (ix == 0)
			{
				startNew(true);
			}
			else if (ix == 1)
			{
				// The menuTuto2 list index becomes flgTuto for startNew; a negative index, such as
				// closing without a choice, returns to menuTuto.
				popup("menuTuto2", getStrTutoMons(getBaseActivity()), true);
			}
		}
		else if (id.equals("menuTuto2"))
		{
			closePopup();
			// タップ動作
			if (ix >= 0)
				startNew(true, ix);
			else
				viewMenuTuto();
		}
		// モード・コース
		else if (id.equals("sel_md_cs"))
		{
			closePopup();
			// A negative index returns with the selection unchanged.
			if (ix < 0) return;
			// The mode and course are saved first, then each store restarts on the new pair, then
			// the screen redraws and MainActivity.noMoninf is reset to -1.
			SPUtil.getInstance(getBaseActivity()).setMode(getMdByIx(ix));
			SPUtil.getInstance(getBaseActivity()).setCourse(getCsByIx(ix));
			SPUtil.getInstance(getBaseActivity()).save();
			SPReki.getInstance(getBaseActivity()).restart(getBaseActivity());
			SPRank.getInstance(getBaseActivity()).restart(getBaseActivity());
			SPGame.getInstance(getBaseActivity()).restart(getBaseActivity());
			SPGame2.getInstance(getBaseActivity()).restart(getBaseActivity());
			startGamen();
			MainActivity.noMoninf = -1;
		}
		// コマ開発用 全クリその2
		else if (id.equals("confDev2"))
		{
			// ポップアップクローズ
			closePopup();
			// Leads to a list of 14 stage names.
			startDev2_1();
		}
		// MEMO 各種設定画面分岐
		else if (isPopupSettei())
		{
			selectedSettei(id, ix, key);
		}
		else if (isPopupSetteiYohaku())
		{
			selectedSetteiYohaku(id, ix, key);
		}
		else if (isPopupSetteiBlink())
		{
			selectedSetteiBlink(id, ix, key);
		}
		else if (isPopupSetteiBgm())
		{
			selectedSetteiBgm(id, ix, key);
		}
		else if (isPopupSetteiSe())
		{
			selectedSetteiSe(id, ix, key);
		}
		else if (isPopupSetteiSeAlert())
		{
			// After the SE alert the SE settings reopen, while after the sleep alert the main
			// settings reopen.
			setteiSe();
		}
		else if (isPopupSetteiSleep())
		{
			selectedSetteiSleep(id, ix, key);
		}
		else if (isPopupSetteiSleepAlert())
		{
			startSettei();
		}
		else if (isPopupSetteiHktg())
		{
			selectedSetteiHktg(id, ix, key);
		}
		else if (id.equals("hktg_inf_ng"))
		{
			// A refused notice returns to the transfer settings.
			setteiHktg();
		}
		else if (id.equals("hktg_inf"))
		{
			// はい
			if (ix == 0)
			{
				// メールを送信
				closePopup();
				// The popup is closed before the share sheet opens.
				mailHktgPswd();
			}
			else
			{
				setteiHktg();
			}
		}
		else if (id.equals("hktgAdd0"))
		{
			// hktgAdd0 and hktgAddErr both reopen the confirmation; only its index 0 registers.
			hktgAdd0();
		}
		else if (id.equals("hktgAddErr"))
		{
			hktgAdd0();
		}
		else if (id.equals("hktgAdd1"))
		{
			if (ix == 0)
			{
				hktgAdd1();
			}
			else
			{
				setteiHktg();
			}
		}
		else if (id.equals("hktgAdd3"))
		{
			hktgAdd3();
		}
		else if (id.equals("hktgGet0"))
		{
			if (ix == 0)
			{
				hktgGet0();
			}
			else
			{
				setteiHktg();
			}
		}
		else if (id.equals("hktgGetErr"))
		{
			// After a failed fetch, the hktgGet0 prompt opens again, whose index 0 reopens the
			// input dialog.
			popup("hktgGet0", getBaseActivity().getResources()
					.getStringArray(R.array.hktgGet0),
					new String[]{
					getString(R.string.ms_clr_btn)}, true, 0, null);
		}
		else if (id.equals("hktgGet3"))
		{
			if (ix == 0)
			{
				hktgGet3();
			}
			else
			{
				popup("hktgGet0", getBaseActivity().getResources()
						.getStringArray(R.array.hktgGet0),
						new String[]{
						getString(R.string.ms_clr_btn)}, true, 0, null);
			}
		}
		else if (id.equals("hktgGet5"))
		{
			closePopup();
			// After a successful fetch, the app returns to the initial screen.
			hktgGet5();
		}
		else
		{
			closePopup();
		}
	}
	
	@Override
	protected void startSettei()
	{
		// Clearing hktgDefo makes the next code-input dialog opened from settings start empty.
		hktgDefo = null;

		// The tutorial entry is recognized by its string in selectedSettei, so its label resource
		// must match there.
		popup("settei", getString(R.string.sc_settei_title),
				new String[]{
				getString(R.string.is_confEnd1), // タイトル表示
				getString(R.string.sc_settei_tutorial), // チュートリアル
				getString(R.string.sc_settei0), // BGMの音量
				getString(R.string.sc_settei1), // SEの音量
				getString(R.string.same_tile), // 同じ牌が並んでいる箇所の点滅
				getString(R.string.sc_settei2),
				getString(R.string.sc_opinion), // ご意見ご要望
				getString(R.string.sc_settei_hktg),
				},
				true);
	}
	
	/**
	 * 条件別の過去問選択
	 */
	private void viewPast()
	{
		// Uses the same exit pattern as startNew: release resources, then set and append the new
		// scene.
		endScene();
		// 次のシーンへ
		PastScene gameScene = new PastScene(getBaseActivity());
		getBaseActivity().getEngine().setScene(gameScene);
		// ステータス設定
		getBaseActivity().appendScene(gameScene);
	}

	/**
	 * 「これまで」の画面へ遷移
	 */
	private void viewReki()
	{
		endScene();
		// 次のシーンへ
		RekiScene menuScene = new RekiScene(getBaseActivity());
		getBaseActivity().getEngine().setScene(menuScene);
		// ステータス設定
		getBaseActivity().appendScene(menuScene);
	}
	
	/***************************************************************************
	 *  フッ活
	 */

	private void mailHktgPswd()
	{
		// Shares a subject of app name plus hktg_pswd and a body of getViewId, a blank line and
		// this package's store listing, then reopens the transfer settings.
		String typ = getString(R.string.app_name) + " "
				+ getString(R.string.hktg_pswd);
		String msg = SPUtil.getInstance(getBaseActivity()).getViewId();
		msg += "\n\n";
		msg += "https://play.google.com/store/apps/details?id="
				+ getBaseActivity().getPackageName();
		
		Util.openShare(getBaseActivity(), typ, msg);
		
		setteiHktg();
	}
	
	/**
	 * 登録
	 */
	private void hktgAdd0()
	{
		// まだ登録されていない場合
		popup("hktgAdd1", getString(R.string.is_hktgAdd1),
				new String[]{
				getString(R.string.is_hktgAdd1_yes),
				getString(R.string.is_hktgAdd1_no)}, false);
	}

	/**
	 * 登録
	 */
	private void hktgAdd1()
	{
		// 登録日時を保存して登録する（失敗時に戻せるよう旧値を退避）
		SPUtil spu = SPUtil.getInstance(getBaseActivity());
		// The previous date is kept on the activity so endTouroku can put it back if request 123
		// fails.
		getBaseActivity().svHktgDt = spu.getHktgDt();
		spu.setHktgDt(new Date().getTime());
		spu.save();

		// Request code 123 must match the registration case in endTouroku.
		tourokuHktg(123);
	}

	/**
	 * 登録成功時
	 */
	private void hktgAdd2()
	{
		// The success popup's close leads to hktgAdd3, which opens the share sheet.
		hktgDefo = null;
		popup("hktgAdd3", getBaseActivity().getResources()
				.getStringArray(R.array.hktgAdd3),
				new String[]{
				getString(R.string.ms_clr_btn)}, false, 0, null);
	}
	
	private void hktgAdd3()
	{
		mailHktgPswd();
	}

	/**
	 * お取り寄せ
	 */
	private void hktgGet0()
	{
		// お取り寄せ 2：PWDを入力してもらう
		getBaseActivity().getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// hktgGet1 builds an EditText and an AlertDialog, so it runs from the activity's
				// handler rather than on the caller's thread.
				hktgGet1();
			}
		});
	}
	
	/**
	 * 入力を促す
	 */
	protected void hktgGet1()
	{
		// INPUT[0-40]
		final EditText editText = new EditText(getBaseActivity());
		editText.setHint(getString(R.string.rs_inputNm_hint, "" + 40));
		// hktgDefo refills the previous entry when the dialog reopens after an error; it is null
		// after settings are opened.
		if (hktgDefo == null) hktgDefo = "";
		editText.setText(hktgDefo);
		
		editText.setRawInputType(android.text.InputType.TYPE_CLASS_TEXT);
		editText.setLines(1);
		editText.setInputType(android.text.InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		
		// The length limit of 40 matches the value shown in the hint above.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(40)});
		
		new AlertDialog.Builder(getBaseActivity())
		.setTitle(getString(R.string.hktg_input_title))
		.setView(editText)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Trimmed input; an empty entry closes the dialog with nothing done.
				String str = editText.getText().toString().trim();
				editText.setText(str);
				// 必須入力
		        if (str.length() <= 0) return;
				
		        hktgGet2(str);
			}
		})
		.setNegativeButton("Cancel", null).create().show();
	}

	
	/**
	 * 入力を促す 2
	 */
	private void hktgGet2(String str)
	{
		// Decodes the entry as Base64; if that throws, it retries with "==" appended. The decoded
		// text must split on "_" into exactly two parts, the second a long: "abc_12345" gives
		// hktgP0 "abc" and hktgP1 12345, while "abc_1_2" or "abc_" fail.
		Util.log("InitialScene#hktgGet2 len=" + str.length());
		// Stored before validation, so a rejected code reappears for editing.
		hktgDefo = str.trim();
		
		// Base64デコード
		byte[] strBuf = null;
		boolean err = false;
		
		try
		{
			// デコード
			strBuf = Base64.decode(str, Base64.DEFAULT);
			Util.log("InitialScene#hktgGet2 decoded");
		}
		catch (Exception e)
		{
			try
			{
				e.printStackTrace();
				// 再試行
				strBuf = Base64.decode(str + "==", Base64.DEFAULT);
				Util.log("InitialScene#hktgGet2 decoded");
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
				err = true;
			}
		}
		
		if (!err)
		{
			// 分割
			String[] strs = new String(strBuf).split("_");
			Util.log("InitialScene#hktgGet2 strs suu=" + strs.length);
			if (strs.length != 2)
				err = true;
			else
			{
				try
				{
					hktgP1 = Long.parseLong(strs[1]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					err = true;
				}
			}
			
			// hktgP0 is assigned only when parsing succeeded, though hktgP1 is written as soon as
			// its number parses.
			if (!err)
				hktgP0 = strs[0];
		}
		
		if (err)
		{
			// The error popup's answer reopens the hktgGet0 prompt.
			popup("hktgGetErr", getString(R.string.hktgGetErr),
					new String[]{
					"OK"}, true);
		}
		else
		{
			// The confirmation shows the code as typed; OK proceeds to hktgGet3 and the other
			// answer reopens the prompt.
			Util.log("InitialScene#hktgGet1 parsed");
			// 確認
			popup("hktgGet3",
					new String[]{
					getString(R.string.hktgGet_cnf0),
					str,
					getString(R.string.hktgGet_cnf1),
					getString(R.string.hktgGet_cnf2)
					}, new String[]{
					"OK"}, true, 0, null);
		}
	}

	
	/**
	 * Request code 456 must match the fetch case in endTouroku.
	 */
	private void hktgGet3()
	{
		// サーバーから取得
		shutokuHktg(456, hktgP0, hktgP1);
	}
	
	/**
	 * 成功時
	 */
	private void hktgGet4()
	{
		// Closing this popup leads to hktgGet5 and a return to the initial screen.
		popup("hktgGet5", getBaseActivity().getResources()
				.getStringArray(R.array.hktgGet5),
				new String[]{
				getString(R.string.ms_clr_btn)}, false, 0, null);
	}
	
	private void hktgGet5()
	{
		getBaseActivity().backToInitial();
	}
	
	/**
	 * フッ活の登録・取得の結果
	 */
	@Override
	protected void endTouroku(int requestCode, String msg)
	{
		// A null msg means success; a non-null msg is shown to the user as the error text.
		getBaseActivity().stopDlgProg();
		
		switch (requestCode)
		{
		// 登録
		case 123:
			// 失敗時は登録日時を元に戻す
			if (msg != null)
			{
				SPUtil spu = SPUtil.getInstance(getBaseActivity());
				// Puts back the date saved in hktgAdd1, so a failed registration leaves the stored
				// date as before.
				spu.setHktgDt(getBaseActivity().svHktgDt);
				spu.save();
				
				popup("hktgAddErr", msg, new String[]{"OK"}, true);
			}
			else
				hktgAdd2();
			break;
		// お取り寄せ 3：取得結果
		case 456:
			// 失敗時は
			if (msg != null)
			{
				popup("hktgGetErr", msg, new String[]{"OK"}, true);
			}
			else
				hktgGet4();
			break;

		// Any other request code is ignored.
		default:
			break;
		}
	}
	
	/**
	 * 開発用画面へ遷移
	 */
	private void startDev()
	{
		// The same exit pattern as the other scene changes.
		endScene();
		// 次のシーンへ
		DevScene gameScene = new DevScene(getBaseActivity());
		getBaseActivity().getEngine().setScene(gameScene);
		getBaseActivity().appendScene(gameScene);
	}

	/**
	 * 開発用ステージ選択
	 */
	private void startDev2_1()
	{
		// コマ開発用
		String[] list = new String[14];
		// Labels run from 1 to 14; "dev2" has no branch in selectedPopup, so a choice just closes
		// the popup.
		for (int ix = 0; ix < list.length; ix++)
		{
			list[ix] = "ステージ" + (ix + 1);
		}
		popup("dev2", list, true);
	}
}
