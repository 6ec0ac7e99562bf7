/*
 * Runs the in-game scene of a grid tile-pairing puzzle: it builds or loads a board into a Map,
 * lays out one sprite per cell, turns touches into tile selections and removals, and advances a
 * status machine that the activity polls each frame through updateByActivity. Board creation is
 * queued with runOnUpdateThread and, on success, sets sts to STS_START_GAME so the next frame lays
 * out the screen and starts play, a scripted tutorial demo, or a numbered tutorial. When a board
 * is cleared or reaches a dead end, chains of popups routed by string id through selectedPopup
 * update the saved records in SPGame, SPGame2, SPReki and SPUtil and may start touroku,
 * tourokuPast1, shutoku or getMonInf requests. Their results come back through endTouroku, which
 * stores an encoded code in sts so endTourokuR handles it on the next frame. The static helpers at
 * the end map problem numbers to stages and count wins over inclusive number ranges.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.KeyEvent;

import java.io.DataInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.adt.color.Color;
import org.andengine.util.modifier.IModifier;

/**
 * The ButtonSprite listener method of the class itself is empty; every button made here gets its
 * own anonymous listener instead.
 */
public class MainScene extends SceneCommon implements
		IOnSceneTouchListener, ButtonSprite.OnClickListener {
	// ----------------------------------
	// フィールド
	// ----------------------------------

	/***** 音効 *****/
	private static final String[] FNM_SES={
		"se_maoudamashii_system46.mp3",
		"se_maoudamashii_system41.mp3",
		"se_maoudamashii_onepoint09.mp3",
		"se_maoudamashii_jingle05.mp3",
		"se_maoudamashii_onepoint33.mp3",
	};
	public static boolean flgDevErr=false;
	/***** ステータス *****/

	// 生成開始
	private static final int STS_MAKE=0;
	// 生成中
	private static final int STS_MAKING=1;
	// ゲーム中
	private static final int STS_GAME=2;
	// 回答中
	private static final int STS_ANS=3;
	// ローディング中
	private static final int STS_LOADING=4;
	// ゲーム開始
	private static final int STS_START_GAME=5;

	// チュートリアル
	private static final int STS_TUTO=6;
	// チュートリアルデモ
	private static final int STS_TUTO_DEMO=7;

	// 登録終了
	private static final int STS_END_TOUROKU=10000;
	// なし
	private static final int STS_=-1;
	/***** その他定数 *****/

	// 牌の幅
	private static final int W_PI=80;
	// 牌の高さ
	private static final int H_PI=112;
	// 右余白の最小幅
	private static final int MIN_YOHAKU=116;

	/** Hard-mode stage size. */
	private static final int HARD_OPEN_SUU_OF_STG=10;
	/**
	 * Problems per stage once a problem number passes the last entry of the openStg resource
	 * array; getOpenStg and getOpenFromNoOfStg both use it, so the two stay inverse to each other.
	 */
	private static final int MAX_OPEN_SUU_OF_STG=20;

	// 自動回答の間隔
	private static final int MAX_CNT_ANS_AUTO=50;
	// 回答ヒント表示の間隔
	private static final int MAX_CNT_ANS_INF=1000;

	/**
	 * Width and height pairs, one pair per numbered tutorial problem; the build step reads
	 * TUTO_MON[noTuto * 2] and the next entry, so noTuto must be 0 to 4, e.g. noTuto 2 gives a 6
	 * by 4 board of 24 cells.
	 */
	private static final int[] TUTO_MON={
		// 横, 縦
		4, 3,
		5, 4,
		6, 4,
		8, 4,
		10, 6,
	};
	/**
	 * Width and height of the fixed demo board used when noTuto is negative.
	 */
	private static final int W_TUTO0=5;
	private static final int H_TUTO0=4;
	/**
	 * Kinds for the demo board; setTuto reads them in order as 4 rows of 5 cells, whatever the
	 * line breaks in this initializer suggest.
	 */
	private static final int[] TUTO0={
		20, 30, 25, 3,
		30, 3, 20, 1,
		1, 25, 5, 3,
		5, 10, 4, 10,
		2, 4, 3, 2,
	};
	/**
	 * Cell indices the demo taps, read as consecutive pairs: ixTutoDemo picks the first tile and
	 * ixTutoDemo + 1 the second, then advances by 2, so these 12 entries give 6 demo steps and
	 * R.array.TUTO_MSGS needs at least 6 entries.
	 */
	private static final int[] TUTO_DEMO0={
		7, 8, 16, 19, 11, 5,
		11, 18, 14, 17, 10, 12,
	};
	/**
	 * For the easy course, problems 0 to 9 load the file "easy/open" followed by the entry at that
	 * index, e.g. problem 2 reads "easy/open5"; problems 10 and up use "easy/open_" plus the
	 * number.
	 */
	private static final int[] EASY_NO2MON={
		360, 415, 5, 384, 261,
		249, 476, 88, 161, 49
	};
	/**
	 * Sprite names under "pie/", indexed by tile kind; there are 7 + 9 + 9 + 9 = 34 entries, the
	 * same count newGame passes to shuffleKind.
	 */
	private static final String[] PNM={
		"ma", "ma2", "ma3", "ma4", "ma5", "ma6", "ma7",
		"man1", "man2", "man3", "man4", "man5", "man6", "man7", "man8", "man9",
		"pin1", "pin2", "pin3", "pin4", "pin5", "pin6", "pin7", "pin8", "pin9",
		"so1", "so2", "so3", "so4", "so5", "so6", "so7", "so8", "so9",
	};

	/**
	 * ステータス
	 */
	private int						sts = STS_;

	/**
	 * ゲーム開始でコンティニュー
	 */
	private boolean flgContinue;

	/**
	 * チュートリアルかどうか
	 */
	private boolean flgTuto;

	/**
	 * チュートリアルの問題番号
	 */
	private int noTuto;

	/**
	 * 過去問を再挑戦するかどうか
	 */
	private boolean flgReplay;

	/**
	 * Set by ACTION_DOWN while in STS_GAME; ACTION_UP only picks a tile when it is set, so a
	 * release whose press came before the game state began does nothing.
	 */
	private boolean			flgTouchDown = false;

	/**
	 * 牌の拡大率
	 */
	private float							parPie;
	/**
	 * 牌配置の左上X
	 */
	private int								x0;
	/**
	 * 牌配置の左上Y
	 */
	private int								y0;
	/**
	 * 牌の横幅(px)
	 */
	private int								nx;
	/**
	 * 牌の高さ(px)
	 */
	private int								ny;
	/**
	 * 余白X(px)
	 */
	public int						xYohaku;
	/**
	 * 余白の幅
	 */
	public int						wYohaku;
	/**
	 * マップ
	 */
	private Map								map;

	/**
	 * Tile sprite currently dimmed to alpha 0.5 under the finger; offOver restores it to 1.0
	 * unless it carries the 0.6 selection alpha.
	 */
	private Sprite					sprOver;
	/**
	 * 前回記録したmap#cntの値
	 */
	private int							svCnt;

	/**
	 * Each cell sprite is tagged TAG_PIE plus its cell index, so a 17 by 8 board uses tags 10 to
	 * 145; clearPies walks up from 10 and stops at the first missing tag, which is why removed
	 * cells keep an invisible sprite.
	 */
	private static final int	TAG_PIE = 10;
	/**
	 * Route segment sprites use tags 300 to 303 and corner sprites 304 to 307, one of each per
	 * segment index below SUU_KEIRO.
	 */
	private static final int	TAG_KEIRO = 300;
	private static final int	TAG_KEIRO_KADO = TAG_KEIRO + 4;
	/**
	 * Panel tags derive from this one: 211 count, 212 developer button, 213 hint button, 214 undo
	 * button, 220 number header and 221 count header.
	 */
	private static final int	TAG_INF = 210;
	private static final int	TAG_MENU = 201;
	private static final int	TAG_LOADING = 200;
	/**
	 * ミスったかどうか
	 */
	private boolean			flgMiss;
	/**
	 * 待機後に実行する処理のID
	 */
	private String		idWaitAndNext;
	/**
	 * 初めて全問クリアしたかどうか
	 */
	private boolean			flgFirstPerfect;
	/**
	 * 練習で初めてクリアしたかどうか
	 */
	private boolean			flgFirstPracWin;

	/**
	 * 終了登録時のステータス
	 */
	private int						svSts;
	/**
	 * 終了登録時のエラーメッセージ
	 */
	private String 				errMsgEndTouroku;
	/**
	 * 回答ヒント表示カウンタ
	 */
	private int				cntAnsInf;

	/**
	 * 待機カウンタ
	 */
	private int			cntWaitAndNext;

	/**
	 * 現在の牌提供インデックス(回答時)
	 */
	private int							ixAns;
	/**
	 * 自動回答中
	 */
	private boolean			flgAutoAns;
	/**
	 * シーンを終了したかどうか
	 */
	private boolean				flgEnd;
	/**
	 * チュートリアルでヒント表示中かどうか
	 */
	private boolean			isHintTuto;
	/**
	 * チュートリアルで経路を仮表示したインデックス
	 */
	private int							ixNgTuto = -1;
	/**
	 * 過去対戦送信が必要かどうか
	 */
	private boolean			flgNeedSendPast = false;
	/**
	 * 直線数
	 */
	private int							SUU_KEIRO = 4;
	/**
	 * 新たに遊べるようになったモードまたはコース
	 */
	private static String 				okModeOrCourse;

	public MainScene(MultiSceneActivity baseActivity, boolean flgContinue,
			boolean flgTuto, int noTuto) {
		super(baseActivity);

		// The engine stays stopped while init attaches sprites and sets sts, so no frame update
		// runs on a half-built scene; it is restarted right after.
		getBaseActivity().getEngine().stop();

		this.flgContinue=flgContinue;
		this.flgTuto=flgTuto;
		this.noTuto=noTuto;

		// init ends in startMake, so the first frame after the restart begins building the board.
		init();

		getBaseActivity().getEngine().start();

		setOnSceneTouchListener(this);
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pTouchEvent) {
		boolean ret=true;

		switch (sts) {

		case STS_ANS:
			// Returning false while the answer plays itself leaves the touch unhandled; only
			// ACTION_DOWN advances, so one tap plays exactly one pair.
			if (flgAutoAns) return false;
			if (pTouchEvent.getAction() != TouchEvent.ACTION_DOWN) return false;
			getAns1();
			break;

		case STS_GAME:
			float x = pTouchEvent.getX();
			float y = pTouchEvent.getY();
			// Integer division turns pixels into a column, e.g. with x0 = 10 and nx = 62 a touch
			// at x = 140 gives (130) / 62 = column 2.
			int px=getTouchedPieX((int) x);
			int py=getTouchedPieY((int) y);
			// -1 means the touch is outside the board's columns or rows.
			int ixPie=getTouchedPieIx(px, py);
			switch (pTouchEvent.getAction()) {

			case TouchEvent.ACTION_DOWN:
				flgTouchDown=true;
				break;

			case TouchEvent.ACTION_MOVE: {
				break;
			}
			case TouchEvent.ACTION_CANCEL:
			case TouchEvent.ACTION_OUTSIDE:
				flgTouchDown=false;

				offOver();
				hideLines();
				break;

			case TouchEvent.ACTION_UP:
				// A release without a matching press in this state is swallowed.
				if (!flgTouchDown) return true;

				flgTouchDown=false;

				// Hover dimming and blink overlays are cleared before the click, since the click
				// may change which tile is selected.
				offOver();
				samePieOff();

				// Releasing off the board leaves the selection as it was, so the blink overlays
				// that samePieOff just removed are put back for the still-selected tile.
				if (ixPie < 0) {
					hideLines();
					if (map.isStock()) {
						samePie(map.getStockIx());
					}
					break;
				}

				// clickPie returns false only for a tile that is already removed; the selection is
				// kept and its blink restored the same way.
				if (!clickPie(ixPie)) {
					hideLines();
					if (map.isStock()) {
						samePie(map.getStockIx());
				  }
					break;
				}
				// A successful click saves progress through SPGame2; saveGame skips this in the
				// tutorial.
				saveGame();
				break;
			default:
				return true;
			}

			// After a press or move flgTouchDown is still true and the preview below runs; after a
			// release, cancel or outside event it is false and nothing more happens.
			if (!flgTouchDown) break;

			offOver();
			hideLines();

			if (ixPie < 0) break;

			samePieOff();

			onOver(ixPie);

			// samePie returns true only when the hovered cell is already removed, so this branch
			// re-blinks the selected tile's matches in that one case.
			if (samePie(ixPie)) {
				if (map.isStock()) {
					samePie(map.getStockIx());
				}
			}
			break;

		case STS_TUTO_DEMO:
			return false;
		default:
			return false;
		}
		return ret;
	}

	@Override
	public void init() {
		flgEnd=false;

		// フォント読込
		loadFontNormal();

		setBackground(new Background(Color.BLACK));

		Sprite spr_bg=getBaseActivity().getResourceUtil().getSprite("bg_game.png");
		// 画面幅でフィット
		spr_bg.setWidth(MainActivity.W + 80);
		// 画面高さでフィット
		spr_bg.setHeight(MainActivity.H);
		spr_bg.setPosition(MainActivity.W2, MainActivity.H2);
		this.attachChild(spr_bg);

		startMake();
	}

	@Override
	public void prepareSoundAndMusic() {
		getBaseActivity().getResourceUtil().loadSes(FNM_SES);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key is consumed while a popup is open.
		if (isPopup()) return true;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (isPopup()) {
				if (ariClose()) {
					selectedPopupClose();
				} else {
					selectedPopupTap();
				}
				return true;
			} else {
				switch (sts) {

				default:
					// Back is handled here only on numbered tutorial boards (opens the menu) and
					// in answer mode (opens the answer menu); otherwise returning false leaves it
					// to the activity.
					if (flgTuto && noTuto >= 0) {
						startMenu();
						return true;
					}
					break;

				case STS_ANS:
					startAnsMenu();
					return true;
				}
			}

			return false;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			Util.log("MainScene#dispatchKeyEvent",
					"KEYCODE_MENU sts=" + sts);

			// The menu key toggles the game or answer menu: it closes that menu if it is open,
			// opens it when no popup is shown, and otherwise acts as a tap on the open popup.
			switch (sts) {

			case STS_GAME:
				if (popupIs("menu")) {
					closePopup();
				} else if (!isPopup()) {
					startMenu();
				} else {
					selectedPopupTap();
				}
				break;

			case STS_ANS:
				if (popupIs("menuAns")) {
					closePopup();
				} else if (!isPopup()) {
					startAnsMenu();
				} else {
					selectedPopupTap();
				}
				break;
			default:
				break;
			}

			return false;
		}

		return false;
	}

	public void updateByActivity(float pSecondsElapsed, float pAllElapsed) {
		// Called once per frame by the activity and skipped while a child scene is shown; the wait
		// counter therefore counts frames, not seconds.
		if (hasChildScene()) return;

		// Runs the step queued by waitAndNext once its frame count reaches zero.
		if (cntWaitAndNext > 0) {
			cntWaitAndNext--;
			if (cntWaitAndNext <= 0) {
				nextAfterWait();
			}
		}

		switch (sts) {

		case STS_MAKE:
			Util.log("MainScene#updateActivity", "STS_MAKE");
			// STS_MAKING is set and then replaced by STS_ within this same call, so no state
			// branch runs while the queued work below builds the board.
			sts=STS_MAKING;
			svCnt=-1;
			// A saved game is resumed only when the constructor asked for it and SPGame holds a
			// continuation for the current practice or open mode.
			boolean ok=(flgContinue && SPGame.getInstance(getBaseActivity()).ariOpenContinue(isPractice()));
			String msg=ok ? getString(R.string.ms_loading)
					: (Util.isDev() ? "問題作成中……" : getString(R.string.ms_loading));
			Text text=new Text(MainActivity.W2, MainActivity.H-50,
					fontNormal, msg, getBaseActivity().getVertexBufferObjectManager());
			text.setColor(Color.YELLOW);
			attachChild(text);
			text.setTag(TAG_LOADING);

			sts=STS_;

			getBaseActivity().runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					boolean err = false;
					{
						if (flgTuto) {
							if (noTuto >= 0) {
								isHintTuto = false;
								// Index of this tutorial's width; the height follows it.
								int ix = noTuto * 2;
								boolean ok = newGame(TUTO_MON[ix],
										TUTO_MON[ix + 1]);
								if (!ok) {
									err = true;
								}
							} else {
								boolean ok = setTuto(TUTO0, W_TUTO0, H_TUTO0);
								if (!ok) {
									err = true;
								}
							}
						} else {
							// This ok is the one from the continuation check above; the names
							// declared inside the tutorial branches do not reach here.
							if (ok) {
								continueGame();
							} else {
								// readGame also returns false after starting a download; its
								// result comes back through endTouroku codes 10 or 11, which call
								// startMake again.
								boolean read = readGame();
								if (!read) {
									err = true;
								}
							}
						}
					}

					// On failure sts stays STS_, so the popup shown by newGame or readGame decides
					// what happens next.
					if (err)  return;

					sts = STS_START_GAME;
				};
			});
			break;

		case STS_MAKING:
			if (map == null) break;

			Util.log("MainScene#updateActivity", "STS_MAKING");

			int cnt=map.getCnt();
			// Logs only when the map's counter changes, not every frame.
			if (cnt != svCnt) {
				Util.log("MainScene#updateByActivity", "STS_MAKING cnt=" + cnt);
				svCnt=cnt;
			}
			break;

		case STS_GAME:
			// sts is set to STS_ before the timer is registered, so the clear is detected once;
			// the popup appears 0.5 s later.
			if (map.getZan() == 0) {
				sts=STS_;
				Util.log("MainScene#updateActivity", "STS_GAME -> -1");

				registerUpdateHandler(new TimerHandler(0.5f, false, new ITimerCallback() {
					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						// クリア
						if (flgTuto) {
							getBaseActivity().getResourceUtil().playSound(3);
							String msg = (noTuto >= 0) ?
									getString(R.string.is_tuto_mon, "" + (noTuto + 1))
									: getString(R.string.sc_settei_tutorial);
							popup("clrTuto", getString(R.string.ms_clr_title, msg),
									new String[] { getString(R.string.ms_clr_btn) }, false);
							return;
						}

						clearOpenGame();
						getBaseActivity().getResourceUtil().playSound(3);
						// Outside practice clearOpenGame has already raised the play count, so one
						// is subtracted to name the problem just cleared.
						int no = getNoMon();
						if (!isPractice()) {
							no--;
						}
						popup("clr", getString(R.string.ms_clr_title, getStrOpenNo(no)),
								new String[]{getString(R.string.ms_clr_btn)}, false);
					}
				}));
			} else if (flgMiss) {
				// flgMiss means no pair can be taken although tiles remain; the same once-only
				// timer pattern applies.
				sts=STS_;
				Util.log("MainScene#updateActivity", "Miss STS_GAME -> -1");

				registerUpdateHandler(new TimerHandler(0.5f, false, new ITimerCallback() {
					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						// ミス
				    if (flgTuto && noTuto < 0) {
				    	getBaseActivity().getResourceUtil().playSound(4);
				      popup("clrTuto", getString(R.string.ms_miss_title),
				      		new String[] { getString(R.string.ms_miss_btn) }, false);
				      return;
				    }

						if (isPractice() || (flgTuto && noTuto >= 0)) {
							getBaseActivity().getResourceUtil().playSound(4);
							popup("missConfUndo", getString(R.string.ms_miss_title),
									new String[] {
										getString(R.string.ms_miss_undo),
										getString(R.string.ms_miss_end),
									}, false);
				    } else {
				    	gameOverOpen();
				    	getBaseActivity().getResourceUtil().playSound(4);
							popup("miss", getString(R.string.ms_miss_title),
									new String[] { getString(R.string.ms_miss_btn) }, false);
				    }
					}
				}));
			}

			break;

		case STS_ANS:
			// Answer playback ends when the stored answers run out or the board is empty, followed
			// 1.5 s later by a choice to replay the answer, move on or, outside the tutorial,
			// retry.
			if (ixAns >= map.answers.length ||
						map.getZan() <= 0) {
				sts=STS_;

				registerUpdateHandler(new TimerHandler(1.5f, false, new ITimerCallback() {
					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						// 回答
						if (flgTuto) {
							popup("confEndAns", new String[] { getString(R.string.ms_ans1),
									getString(R.string.ms_ans2) }, false);
						} else {
							popup("confEndAns", new String[] { getString(R.string.ms_ans1),
									getString(R.string.ms_ans2),
									getString(R.string.ms_replay) }, false);
						}
					}
				}));
			} else {
				// Automatic playback plays a pair every MAX_CNT_ANS_AUTO frames; in manual mode
				// the tip popup appears after MAX_CNT_ANS_INF frames without a tap, since each tap
				// resets the counter.
				if (flgAutoAns) {
					cntAnsInf--;
					if (cntAnsInf < 0) {
						getAns1();
						cntAnsInf=MAX_CNT_ANS_AUTO;
				  }
				} else {
					cntAnsInf--;
					if (cntAnsInf < 0) {
						viewAnsInf();
						cntAnsInf = MAX_CNT_ANS_INF;
					}
				}
			}
			break;

		// Set by startLastMenu once an ad is shown; the next frame removes the loading text.
		case STS_LOADING:
			sts=STS_;
			stopLoading();
			break;

		case STS_START_GAME:
			if (flgTuto && noTuto < 0) {
				startTuto();
			} else {
				startGame();
			}
			break;

		case STS_TUTO:
			break;

		case STS_TUTO_DEMO:
			break;

		default:
			// Values from STS_END_TOUROKU upward carry a deferred result from endTouroku.
			if (sts >= STS_END_TOUROKU) {
				endTourokuR();
			}
			break;
		}
	}

	public void stopRun() {
		// startTuto and startGame check flgEnd, so a scene ended during the build does not lay out
		// its board.
		flgEnd=true;
		if (map != null) {
			map.stopRun();
		}
	}

	public void endScene() {
		// Tiles, sounds and music are released before returning to the initial scene.
		stopRun();

		getBaseActivity().getResourceUtil().resetAllTexture();
		getBaseActivity().getResourceUtil().releaseBgms();
		getBaseActivity().getResourceUtil().releaseSes();

		getBaseActivity().backToInitial();
	}

	@Override
	protected void selectedPopup(String id, int ix, String btn) {
		getBaseActivity().getResourceUtil().playSound(0);	// ポチ

		Util.log("MainScene#selectedPopup", "id=" + id + " ix=" + ix + " btn=" + btn);

		if (id.equals("test")) {
			closePopup();

			startAns();
		} else if (id.equals("endShutoku")) {
			closePopup();

			if (ix == 0) {
				startMake();
			} else {
				endScene();
			}
		} else if (id.equals("clr")) {
			// Tiles and menu are removed before clear1 starts the result and send chain.
			closePopup();
	    clearPies();
			endBtnMenu();
			clear1();
		} else if (id.equals("clrTuto")) {
			closePopup();
    	clearPies();
	    endBtnMenu();
			stopInf();
    	serectTutoMon();
		} else if (id.equals("endTouroku1")) {
			// Retry re-runs clear1, which sends again; the other choice continues without sending.
			closePopup();
			if (ix == 0) {
				clear1();
			} else {
				clear2();
			}
		} else if (id.equals("endTouroku101")) {
			closePopup();

			if (ix == 0) {
				startTourokuPast1();
			} else {
				clearPast();
			}
		} else if (id.equals("clr2")) {
			closePopup();
			confClear();
		} else if (id.equals("confClear")) {
			closePopup();

			if (ix == 0) {
				startMake();
			} else {
				startLastMenu();
			}
		} else if (id.equals("clrAll")) {
			closePopup();
	    nextOrStgEnd();
		} else if (id.equals("missConfUndo")) {
			closePopup();

			if (ix == 0) {
				sts = STS_GAME;
				undoPie();
				flgMiss = false;
			} else {
				gameOverOpen();
				confMiss();
			}
		} else if (id.equals("miss")) {
			closePopup();
			confMiss();
		} else if (id.equals("confMissTuto")) {
			closePopup();

			if (ix == 0) {
			  startAns();
			} else {
				nextOrStgEnd();
			}
		} else if (id.equals("confMissHard")) {
			closePopup();

			if (ix == 1) {
				confReplay();
			} else {
				nextOrStgEnd();
			}
		} else if (id.equals("confMiss")) {
			closePopup();

			Util.log("MainScene confMiss", "ix=" + ix);
			// In mode 1, watching a rewarded ad unlocks the answer: onReward starts answer
			// playback, and onRewardClosed falls back to the miss choices unless playback has
			// already started.
			if (ix == 0) {
				// 広告
				if (SPUtil.getInstance(getBaseActivity()).getMode() == 1) {
					getBaseActivity().startAlert(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// 広告
							Reward r = Reward.getInstance(getBaseActivity(), new RewardListener(){
								@Override
								public void onRewardOpened() {
								}

								@Override
								public void onRewardClosed(int errCd) {
									Util.log("MainScene confMiss", "amount=" + errCd);

									ResourceUtil.getInstance(getBaseActivity()).restartBgm();
									if (sts != STS_ANS) {
										miss2();
									}
								}

								@Override
								public void onReward(int amount) {
									Util.log("MainScene confMiss", "amount=" + amount);

									startAns();
								}
							});
							if (r.isError()) {
								popup("", getString(R.string.rewardError), null, true);
							} else if (!r.isLoaded()) {
								popup("", getString(R.string.rewardLoading), null, true);
							} else if (!r.show()) {
								popup("", getString(R.string.rewardError), null, true);
							}
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							miss2();
						}
					}, null,
						getString(R.string.pt_need_ans, getStrModeCourse()),
						getString(R.string.ms_hint_reward_yes),
						getString(R.string.ms_hint_reward_no),
						null
					);
				} else {
					// そのまま次へ
					startAns();
				}
			} else if (ix == 2) {
				confReplay();
			} else {
				nextOrStgEnd();
			}
		} else if (id.equals("confReplay")) {
			closePopup();
			// The replay flag is consumed by nextOrStgEnd or confNext, which call playPast instead
			// of moving on.
			if (ix == 0) {
			  flgReplay = true;
			}
			nextOrStgEnd();
		} else if (id.equals("endTouroku2")) {
			closePopup();
			if (ix == 0) {
				confMiss();
			} else {
				miss2();
			}
		} else if (id.equals("stgClear")) {
			closePopup();
			clear3();
		} else if (id.equals("clear3")) {
			closePopup();
			// A newly unlocked mode or course found by clearOpenGame or gameOverOpen is announced
			// once, then the static is cleared.
			if (okModeOrCourse != null) {
				String mc = getStrModeCourse2(okModeOrCourse);
				String msg = getString(R.string.ms_ok_mode_or_course, mc);
				popup("okModeOrCourse", msg, null, true);
				okModeOrCourse = null;
			} else {
				confNext();
			}
		} else if (id.equals("okModeOrCourse")) {
			closePopup();
			confNext();
		} else if (id.equals("menu")) {
			closePopup();
			// Buttons are matched by label because the menu's button list and order differ between
			// numbered tutorial, demo tutorial and normal play.
			if (btn.equals(getString(R.string.ms_menu0))) {
				sts = STS_;
				clearPies();
				startLastMenu();
			} else if (btn.equals(getString(R.string.ms_menu1))) {
				popup("giveup", getString(R.string.ms_confMiss_title),
						new String[]{getString(R.string.ms_confMiss0),
								getString(R.string.ms_confMiss1)}, false);
			} else if (btn.equals(getString(R.string.ms_menu2))) {
				startSettei();
			} else if (btn.equals(getString(R.string.ms_menu_tuto_help))) {
				popup("", getBaseActivity().getResources().getStringArray(R.array.menuTutoHelp),
						null, false, 0, null);
			}
		} else if (isPopupSettei()) {
			selectedSettei(id, ix, btn);
		} else if (isPopupSetteiYohaku()) {
			selectedSetteiYohaku(id, ix, btn);
		} else if (isPopupSetteiBlink()) {
			selectedSetteiBlink(id, ix, btn);
		} else if (isPopupSetteiBgm()) {
			selectedSetteiBgm(id, ix, btn);
		} else if (isPopupSetteiSe()) {
			selectedSetteiSe(id, ix, btn);
		} else if (isPopupSetteiSeAlert()) {
			setteiSe();
		} else if (isPopupSetteiSleep()) {
			selectedSetteiSleep(id, ix, btn);
		} else if (isPopupSetteiSleepAlert()) {
			startSettei();
		} else if (id.equals("confHyouka")) {
			closePopup();
			if (ix == 0) {
				openUrl("market://details?id=" + getBaseActivity().getPackageName());
				popup("confHyouka2", getString(R.string.ms_msg_thank_hyouka), null, false);
			} else if (ix == 1) {
				endScene();
			}
		} else if (id.equals("confHyouka2")) {
			closePopup();
			endScene();
		} else if (id.equals("hint")) {
			closePopup();
			if (ix == 0) {
				// A hint charge is spent only when no hint is active and at least one is left; in
				// the tutorial the count is taken as 1.
				boolean ok = flgTuto ? isHintTuto :
						SPGame2.getInstance(getBaseActivity()).isHint(isPractice());
				int zan = flgTuto ? 1 :
						SPGame2.getInstance(getBaseActivity()).getZanHint(isPractice());
				if (!ok && zan > 0) {
					SPGame2.getInstance(getBaseActivity()).setHint(true, isPractice());
					SPGame2.getInstance(getBaseActivity()).setZanHint(--zan, isPractice());
					SPGame2.getInstance(getBaseActivity()).save();
					viewHint();
					hideHintBtn();
					viewHintBtn(0);
				}
			}
		} else if (id.equals("undoConf")) {
			closePopup();
			if (ix == 0) {
				// One undo charge is taken and saved before the undo runs.
				int zan = SPGame2.getInstance(getBaseActivity()).getZanUndo(isPractice());
				if (zan > 0) {
					SPGame2.getInstance(getBaseActivity()).setZanUndo(--zan, isPractice());
					SPGame2.getInstance(getBaseActivity()).save();
					undoPie();
				}
			}
		} else if (id.equals("giveup")) {
			closePopup();
			if (ix == 0) {
				gameOverOpen();
				confMiss();
			}
		} else if (id.equals("menuAns")) {
			closePopup();
			switch (ix) {

			case 0:
				startAutoAns();
				break;
			case 1:
				startAns();
				break;
			case 2:
				nextOrStgEnd();
				break;
			case 3:
				confReplay();
				break;
			}
		} else if (id.equals("confEndAns")) {
			closePopup();
			switch (ix) {

			case 0:
				startAns();
				break;
			case 1:
				nextOrStgEnd();
				break;
			case 2:
				confReplay();
				break;
			}
		} else if (id.equals("newGameNG")) {
			closePopup();
			// Resources are released before going back, since this scene will not be shown again.
			getBaseActivity().getResourceUtil().resetAllTexture();
			getBaseActivity().getResourceUtil().releaseBgms();
			getBaseActivity().getResourceUtil().releaseSes();

			getBaseActivity().backScene();
		} else if (id.equals("readGameNG")) {
			closePopup();
			if (ix == 0) {
				// Choosing to retry replaces this scene with a fresh MainScene that does not
				// resume, on the same tutorial settings.
				endScene();
				MainScene scene=new MainScene(getBaseActivity(),
						false, flgTuto, noTuto);
				getBaseActivity().getEngine().setScene(scene);
				getBaseActivity().appendScene(scene);
			} else {
				endScene();
			}
		} else if (id.equals("devAnsNothing")) {
			closePopup();
			endScene();
		} else if (id.equals("dev")) {
			closePopup();
			if (ix == 0) {
				popup("devWin", "この問題を解いたことにしますか？", new String[] { "はい", "いいえ" }, false);
			}
		} else if (id.equals("devWin")) {
			closePopup();
			if (ix == 0) {
				// With zero tiles left, the next STS_GAME frame treats the board as cleared.
				map.setZan(0);
			}
		} else if (id.equals("tutoDemo")) {
			closePopup();
			if (ix == 0) {
				prevTutoDemo();
			} else if (ix < 0) {
				popup("tutoDemoConfEnd", getString(R.string.ms_tuto_conf_end),
						new String[] {
							getString(R.string.ms_hint0),
							getString(R.string.ms_hint1),
						}, false);
			}
		} else if (id.equals("tutoDemoConfEnd")) {
			closePopup();
			if (ix == 0) {
				endTuto();
			}
		} else if (id.equals("nextTutoDemo2_5")) {
			closePopup();
			if (ix < 0) {
				popup("nextTutoDemo2_5_2", getString(R.string.ms_tuto_conf_end),
						new String[] {
							getString(R.string.ms_hint0),
							getString(R.string.ms_hint1),
						}, false);
			} else {
				nextTutoDemo2_5();
			}
		} else if (id.equals("nextTutoDemo2_5_2")) {
			closePopup();
			if (ix == 0) {
				endTuto();
			} else {
				nextTutoDemo2_5();
			}
		} else if (id.equals("menuTuto2")) {
			closePopup();
			if (ix >= 0) {
				// The chosen index becomes the tutorial problem number and the board is rebuilt.
				noTuto = ix;
				startMake();
			} else {
				endScene();
			}
		} else {
			closePopup();
		}
	}

	@Override
	protected void selectedSetteiYohaku(int ix) {
		super.selectedSetteiYohaku(ix);

		if (sts == STS_GAME || sts == STS_TUTO_DEMO) {
			endBtnMenu();
			clearPies();
			stopInf();
			readyGamen();
			if (flgTuto) {
				startTutoGamen();
			} else {
				startGamen();
			}
		}
	}

	@Override
	protected void selectedSetteiBlink(boolean blink) {
		super.selectedSetteiBlink(blink);

		if (sts == STS_GAME || sts == STS_TUTO_DEMO) {
			samePieOnOrOff();
		}
	}

	@Override
	protected void endTouroku(int errorCode, String msg) {
		Util.log("<MainScene#endTouroku> cd=" + errorCode + " msg=" + msg);

		errMsgEndTouroku = msg;
		svSts = sts;
		sts = STS_END_TOUROKU + errorCode;
	}

	private void endTourokuR() {
		// The saved state is restored before the case runs, so a case that starts a new flow
		// overrides it.
		String msg = errMsgEndTouroku;
		int errorCode = sts - STS_END_TOUROKU;
		sts = svSts;

		switch (errorCode) {

		case 1:
			getBaseActivity().stopDlgProg();

			// A message means the request reported an error and the player may retry; without one
			// the flow continues directly.
			if (msg != null) {
				popup("endTouroku1", msg, new String[]{
					getString(R.string.ms_retry0),
					getString(R.string.ms_retry1),
				}, false);
			} else {
				clear2();
			}
			break;

		case 2:
			getBaseActivity().stopDlgProg();
			if (msg != null) {
				popup("endTouroku2", msg, new String[]{
					getString(R.string.ms_retry0),
					getString(R.string.ms_retry1),
				}, false);
			} else {
				miss2();
			}
			break;

		case 10:
			getBaseActivity().stopDlgProg();

			if (msg != null) {
				popup("endShutoku", msg, new String[] {
						getString(R.string.ms_retry0),
						getString(R.string.ms_retry1),
						}, false);
			} else {
				startMake();
			}
			break;

		case 11:
			getBaseActivity().stopDlgProg();

			if (msg != null) {
				popup("endShutoku", msg, new String[] {
						getString(R.string.ms_retry0),
						getString(R.string.ms_retry1),
						}, false);
			} else {
				startMake();
			}
			break;

		case 20:
			getBaseActivity().stopDlgProg();

			// Per-problem statistics from getMonInf are cached in MainActivity so getStrInfs can
			// add a line for this problem.
			if (okMoninf) {
				MainActivity.noMoninf = getNoMon();
				MainActivity.winMoninf = winMoninf;
				MainActivity.suuMoninf = suuMoninf;
			}
			popupStart2();
			break;
		case 101:
			getBaseActivity().stopDlgProg();

			if (msg != null) {
				popup("endTouroku101", msg, new String[] {
					getString(R.string.ms_retry0),
					getString(R.string.ms_retry1),
				}, false);
			} else {
				// After a successful past-record send, the pending-send flag is cleared both here
				// and in saved settings.
				if (flgNeedSendPast) {
					flgNeedSendPast = false;
					SPUtil.getInstance(getBaseActivity()).setNeedSendPast(false);
					SPUtil.getInstance(getBaseActivity()).save();
				}
				clearPast();
			}
			break;

		default:
			// Codes not handled here are passed to the superclass.
			super.endTouroku(errorCode, msg);
			break;
		}
	}

	private void startLastMenu() {
		// isAlreadyStartRen always returns true, so the rating prompt depends only on whether it
		// was already shown; the flag is saved at once, before the reply.
		if (flgTuto) {
			endScene();
			return;
		}

		Util.log("MainScene#startLastMenu",
				"isSumiHyouka=" + SPUtil.getInstance(getBaseActivity()).isSumiHyouka()
				+ " isAlreadyStartRen=" + isAlreadyStartRen(getBaseActivity()));
		if (!SPUtil.getInstance(getBaseActivity()).isSumiHyouka()
				&& isAlreadyStartRen(getBaseActivity())) {
			popup("confHyouka", getString(R.string.ms_hyouka_title),
					new String[] {
						getString(R.string.ms_hyouka0),
						getString(R.string.ms_hyouka1),
					}, false);
			SPUtil.getInstance(getBaseActivity()).setSumiHyouka(true);
			SPUtil.getInstance(getBaseActivity()).save();
			return;
		}

		// When an ad is shown the scene waits in STS_LOADING; otherwise it ends at once.
		if (getBaseActivity().viewAd2()) {
			endBtnMenu();
			stopInf();
	  	sts = STS_LOADING;
		} else {
			endScene();
		}
	}

	private void clear1() {
		Util.log("<MainScene#clear1> needSend=" + isNeedSend());
		endBtnMenu();
		hideHintBtn();
		hideUndo();
		hideDev();
		if (isPractice()) {
  		// In practice, the first win of a problem sends the past record (code 101); later wins go
  		// straight to confClear.
  		if (flgFirstPracWin) {
  			flgFirstPracWin=false;
  			startTourokuPast1();
  		} else {
  			clearPast();
  		}
  		return;
		}

		if (isNeedSend()) {
			// One is subtracted because the play count has already moved on; the result arrives as
			// code 1, and the cached problem statistics are dropped.
			int nowStg = getOpenNowStg(getBaseActivity()) - 1;
			int winSumi = getOpenWinSumi(getBaseActivity());
			int renMax = SPReki.getInstance(getBaseActivity()).getOpenRenMax();
			touroku(1, null, getString(R.string.ms_rank_loading),
					nowStg, winSumi, renMax, false, -1, false, -1, -1);
	    MainActivity.noMoninf=-1;
		} else {
			clear2();
		}
	}

	private void startTourokuPast1() {
		// Reports the practice problem's stage and how many problems in that stage were won only
		// in practice.
		int no=SPGame.getInstance(getBaseActivity()).getNoPrac();
		int stg=getOpenStg(getBaseActivity(), no);
		int pastSumiWin=getPracWinStg(getBaseActivity(), stg);

		tourokuPast1(101, null, getString(R.string.ms_sending), stg, pastSumiWin, no);
	}

	private void clearPast() {
		confClear();
	}

	private void clear2() {
		Util.log("<MainScene#clear2>");

		int ren=getNowRen(getBaseActivity());
		// The streak popup appears only for streaks above 1: its first line gives the current
		// streak and where it began, and its second the rank when this is the best streak, or the
		// best streak otherwise.
		if (isAlreadyStartRen(getBaseActivity()) && ren > 1) {
			int zenFrom=SPReki.getInstance(getBaseActivity()).getOpenRenFrom();
			int max=SPReki.getInstance(getBaseActivity()).getOpenRenMax();
			boolean ari=ariRetsRen();
			int rank=getRetsRenRank();
			int suu=getRetsRenSuu();
			String[] strs=new String[2];
			strs[0]=getString(R.string.ms_rank_ren,
					getStrRenshou(ren), getStrOpenNo(zenFrom));
			if (ren >= max) {
				if (ari) {
					strs[1]=getString(R.string.ms_rank,
							""+rank, "" + suu);
				} else {
					strs[1]="";
				}
			} else if (max > 0) {
				// Here ren < max and ren > 1, so max is at least 3 and the second line is always
				// filled.
				int fx=SPReki.getInstance(getBaseActivity()).getOpenRenFromMax();
				strs[1]=getString(R.string.ms_rank_renmax,
						getStrRenshou(max), getStrOpenNo(fx));
			}

			popup("clr2", strs,
					new String[]{ getString(R.string.ms_rank_btn) }, false, 0, null);
		} else {
			confClear();
		}
	}

	private void confClear() {
		// A first perfect shows the all-clear popup, whose button leads back to nextOrStgEnd.
		if (flgFirstPerfect) {
			getBaseActivity().getResourceUtil().playSound(3);
			popup("clrAll", getString(R.string.ms_msg_allclr),
					new String[]{ getString(R.string.ms_rank_btn) }, false);
			return;
		}

    nextOrStgEnd();
	}

	private void nextOrStgEnd() {
    // The board is torn down first; then tutorials return to problem selection, practice replays
    // or ends, and open play either reports the finished stage or offers the next problem.
    clearPies();
		endBtnMenu();
		stopInf();
		if (flgTuto) {
    	serectTutoMon();
    	return;
    }
		if (isPractice()) {
			if (flgReplay) {
				flgReplay = false;
				playPast();
			} else {
				startLastMenu();
			}
	    return;
		}

		if (isStgEnd()) {
			stgClear();
		} else {
			confNext();
		}
	}

	private void playPast() {
		// In practice the current practice problem is replayed; otherwise the play count minus
		// one, i.e. the problem just finished, is replayed as practice, with any continuation
		// cleared.
		int no = isPractice() ?
				SPGame.getInstance(getBaseActivity()).getNoPrac() :
					(SPReki.getInstance(getBaseActivity()).getOpenSuuPlay() - 1);

		SPGame.getInstance(getBaseActivity()).setPractice(true);
		SPGame.getInstance(getBaseActivity()).setNoPrac(no);
		SPGame.getInstance(getBaseActivity()).setOpenContinue(false, true);
		SPGame.getInstance(getBaseActivity()).save();

		startMake();
	}

	private void confNext() {
		if (flgReplay) {
			flgReplay = false;
			playPast();
		} else {
			confNext2();
		}
	}

	private void confNext2() {
		// The play count is the index of the next problem; play ends when it reaches the maximum
		// for the mode and course.
		int no=SPReki.getInstance(getBaseActivity()).getOpenSuuPlay();
		if (no >= InitialScene.getSuuMaxOfMdCs(
				SPUtil.getInstance(getBaseActivity()).getMode(),
				SPUtil.getInstance(getBaseActivity()).getCourse())) {
			startLastMenu();
			return;
		}

		popup("confClear", getString(R.string.ms_confNext_title, getStrOpenNo(no)),
				new String[]{ getString(R.string.ms_confNext0), getString(R.string.ms_confNext1) },
				false);
	}

	private void confMiss() {
		endBtnMenu();
		hideHintBtn();
		hideUndo();
		hideDev();
		// Tutorials and results that need no send go straight to the choices; otherwise the loss
		// is sent as code 2 and the choices follow from endTourokuR.
		if (flgTuto || !isNeedSend()) {
			miss2();
			return;
		}

		int nowStg = getOpenNowStg(getBaseActivity()) - 1;
		int winSumi = getOpenWinSumi(getBaseActivity());
		touroku(2, null, getString(R.string.ms_rank_loading),
				nowStg, winSumi, 0, false, -1, false, -1, -1);
    MainActivity.noMoninf=-1;
	}

	private void miss2() {
		// Tutorials offer answer or move on; other games also offer a retry.
		if (flgTuto) {
			popup("confMissTuto", new String[] {
					getString(R.string.ms_confAns0),
					getString(R.string.ms_confAns1),
				}, false);
		} else {
			popup("confMiss", new String[] {
					getString(R.string.ms_confAns0),
					getString(R.string.ms_confAns1),
					getString(R.string.ms_replay),
				}, false);
		}
	}

	private void confReplay() {
	  popup("confReplay", getString(R.string.ms_conf_replay),
	      new String[]{ getString(R.string.ms_confMiss0), getString(R.string.ms_confMiss1) }, false);
	}

	private void stgClear() {
		// The play count already points into the next stage, so the finished stage is one less.
		int stg=getOpenNowStg(getBaseActivity()) - 1;
		int cnt=SPReki.getInstance(getBaseActivity()).getOpenSuuPlay();
		String[] strs=getStrInfs(cnt, stg);
		// Only the first three info lines are reused; the fourth slot holds the stage rank, or an
		// empty line.
		String[] a=new String[4];
		a[0]=getString(R.string.ms_stgEnd, strs[0]);
		a[1]=strs[1];
		a[2]=strs[2];
		if (ariRetsStg()) {
			a[3]=getString(R.string.ms_rank,
					""+getRetsStgRank(), ""+getRetsStgSuu());
		} else {
			a[3] = "";
		}
		popup("stgClear", a, new String[]{ getString(R.string.ms_rank_btn) }, false, 0, null);
	}

	private void clear3() {
		// playSuu counts problems up to the end of the finished stage, since numbering starts at
		// 0: a stage covering 0 to 19 gives 20.
		int stg = getOpenNowStg(getBaseActivity()) - 1;
		int winSumi = getOpenWinSumi(getBaseActivity());
		int playSuu = getOpenToNoOfStg(getBaseActivity(), stg);
		playSuu++;
		String[] a = new String[4];
		a[0] = getString(R.string.ms_stgEndAll_title);
		a[1] = getString(R.string.ms_stgEndAll_reki, "" + winSumi, "" + playSuu);
		a[2] = getString(R.string.ms_stgEndAll_sub, "" + (stg + 1));
		if (ariRetsAll()) {
			a[3] = getString(R.string.ms_rank, "" + getRetsAllRank(),
					"" + getRetsAllSuu());
		} else {
			a[3] = "";
		}
		popup("clear3", a, new String[] { getString(R.string.ms_rank_btn) },
				false, 0, null);
	}

	private boolean isStgEnd() {
		// True exactly when the play count equals the first number of its stage, i.e. the last
		// game crossed into a new stage; in hard mode a count of 10 is the start of stage 1.
		int stg=getOpenNowStg(getBaseActivity());
		int from=getOpenFromNoOfStg(getBaseActivity(), stg);
		return SPReki.getInstance(getBaseActivity()).getOpenSuuPlay() == from;
	}

	private String[] getStrInfs(int cnt, int stg) {
		int from=getOpenFromNoOfStg(getBaseActivity(), stg);
		int to=getOpenToNoOfStg(getBaseActivity(), stg);
		int winSumi=getOpenWinFromTo(getBaseActivity(), from, to);
		int x=cnt - from;
		// A hard-mode warning line is added when this stage is where the current streak began and
		// cnt is its first problem.
		boolean renstart=stg ==
				MainActivity.getRenFromStg(getBaseActivity()) && x == 0;
		boolean hard = SPUtil.getInstance(getBaseActivity()).getMode() == 1;
		boolean warn = renstart && hard;
		int suu = warn ? 5 : 4;
		// In hard mode with a Japanese locale a fixed note takes the fifth line instead, so suu is
		// 5 either way.
		if (hard && getString(R.string.lang).equals("ja")) {
			suu = 5;
		}

		int cnt2=suu;
		// One more line when cached statistics belong to this problem; e.g. 3 wins of 8 players
		// formats as 37.5.
		if (MainActivity.noMoninf == cnt) {
			cnt2=suu + 1;
		}
		String[] strs=new String[cnt2];
		strs[0]=getString(R.string.ms_stgEndStg_title,
				super.getStrModeCourse(), "" + (stg + 1));
		strs[1]=getString(R.string.ms_stgEndStg_fromTo,
				getStrOpenNo(from), getStrOpenNo(to));
		strs[2]=getString(R.string.ms_stgEndStg_reki,
				"" + winSumi, "" + x);
		strs[3]=getString(R.string.ms_stgEndStg_sub,
				getStrOpenNo(cnt));

		if (hard && getString(R.string.lang).equals("ja")) {
			strs[4]=getString(R.string.ms_stgEndStg_exHard,
					getString(R.string.nm_mode_course_normal), "10000");
		} else if (warn) {
			strs[4]=getString(R.string.ms_stgEndStg_notice);
		}
		if (MainActivity.noMoninf == cnt) {
			float par = (MainActivity.suuMoninf > 0) ?
					((float)(MainActivity.winMoninf * 100) / (float)MainActivity.suuMoninf) : 0;

			DecimalFormat format = new DecimalFormat("###.#");
			strs[cnt2 - 1]=getString(R.string.ms_stgEndStg_moninf,
					getStrOpenNo(cnt), format.format(par),
					"" + MainActivity.winMoninf, "" + MainActivity.suuMoninf);
		}
		return strs;
	}

	private String[] getStrInfs(int cnt) {
		// Works out the stage from the problem number before building the lines.
		int stg=getOpenStg(getBaseActivity(), cnt);
		return getStrInfs(cnt, stg);
	}

	private String[] getNowInfs() {
		// Practice gets the short form; other play uses the stage form.
		int no=getNoMon();
		if (isPractice()) {
			return getStrInfsPrac(no);
		}
		return getStrInfs(no);
	}

	private String[] getStrInfsPrac(int cnt) {
		// Practice shows two lines, plus the statistics line when cached for this problem.
		int cnt2 = 2;
		if (MainActivity.noMoninf == cnt) {
			cnt2 = 3;
		}

		String[] strs = new String[cnt2];

		strs[0]=getString(R.string.ms_stgEndStg_prac, getStrOpenNo(cnt));
		strs[1]=getString(R.string.ms_stgEndStg_pracNotice);

		if (MainActivity.noMoninf == cnt) {
			float par = (MainActivity.suuMoninf > 0) ?
					((float)(MainActivity.winMoninf * 100) / (float)MainActivity.suuMoninf) : 0;

			DecimalFormat format = new DecimalFormat("###.#");
			strs[cnt2 - 1]=getString(R.string.ms_stgEndStg_moninf,
					getStrOpenNo(cnt), format.format(par),
					"" + MainActivity.winMoninf, "" + MainActivity.suuMoninf);
		}

		return strs;
	}

	private void startMake() {
		// Removing the loading text and panel first means the next frame's STS_MAKE branch starts
		// from an empty panel.
		stopLoading();

		sts=STS_MAKE;

		stopInf();
	}

	private void stopLoading() {
		detachChild(TAG_LOADING);
	}

	/**
	 * チュートリアルデモ
	 */
	private int delayTutoDemo;
	/**
	 * Index into TUTO_DEMO0 of the current demo pair; always even.
	 */
	private int ixTutoDemo;
	/**
	 * Only one step can be pending: a later call replaces an earlier one, and a count of 0 never
	 * fires, since the counter is decremented only while above zero.
	 */
	protected void waitAndNext(String id, int cnt) {
		cntWaitAndNext = cnt;
		idWaitAndNext = id;
	}

	private void nextAfterWait() {
		// Ids not listed here are ignored.
		if (idWaitAndNext.equals("nextTutoDemo")) {
			nextTutoDemo();
		} else if (idWaitAndNext.equals("nextTutoDemo0")) {
			nextTutoDemo0();
		} else if (idWaitAndNext.equals("nextTutoDemo1pre")) {
			nextTutoDemo1pre();
		} else if (idWaitAndNext.equals("nextTutoDemo1")) {
			nextTutoDemo1();
		} else if (idWaitAndNext.equals("nextTutoDemo2")) {
			nextTutoDemo2();
		} else if (idWaitAndNext.equals("nextTutoDemo3")) {
			nextTutoDemo3();
		} else if (idWaitAndNext.equals("nextTutoDemo4")) {
			nextTutoDemo4();
		}
	}

	private void startTuto() {
		// flgEnd is checked both before and after the layout, as the scene can end in between.
		if (flgEnd) return;
		readyGamen();
		if (flgEnd) return;

		sts = STS_TUTO;
		startTutoGamen();
		startTutoDemo();
	}

	private void startTutoGamen() {
		viewPies();
		startBtnMenu();
		if (map.getZan() > 0) {
			viewShurui(map.checkNow());
		}
	}

	private void startTutoDemo() {
		// The intro popup is shown, then the first step runs after 20 frames.
		popup("",
				getBaseActivity().getResources().getStringArray(R.array.demoTuto),
				null, false, 0, null);

		ixTutoDemo = 0;
		delayTutoDemo = 20;
		sts = STS_TUTO_DEMO;
		waitAndNext("nextTutoDemo", delayTutoDemo);
	}

	private void nextTutoDemo() {
		// The message is chosen per pair (ixTutoDemo / 2); the next step is queued whatever the
		// player presses, and the prev button reaches prevTutoDemo through the "tutoDemo" id.
		popup("tutoDemo", new String[] {
				getBaseActivity().getResources().getStringArray(R.array.TUTO_MSGS)[ixTutoDemo / 2]
			},
			new String[] {
				getString(R.string.tt_prev),
				getString(R.string.tt_next),
			},
			true, 0, null, false, MainActivity.H2, 1.0f, null, true);

		waitAndNext("nextTutoDemo0", delayTutoDemo);
	}

	private void nextTutoDemo0() {
		// Selects the first tile of the pair, as a tap would.
		int ix = TUTO_DEMO0[ixTutoDemo];
		clickPie(ix);

		waitAndNext("nextTutoDemo1pre", delayTutoDemo);
	}

	private void nextTutoDemo1pre() {
		getBaseActivity().getResourceUtil().playSound(1);
		int ix = TUTO_DEMO0[ixTutoDemo + 1];
		// When the second tile matches along at most one segment and the first stored route point
		// lies within Manhattan distance 1 of it, the highlight step is skipped.
		if (map.isOk(map.getPie(ix))) {
			if (map.suuLine <= 1) {
				Pie a = map.getPie(ix);
				int kyori = Math.abs(map.aryLineX[0] - a.x) +
						Math.abs(map.aryLineY[0] - a.y);
				Util.log("MainScene#nextTutoDemo1pre suuLine=" + map.suuLine +
						" kyori=" + kyori);
				if (kyori <= 1) {
					nextTutoDemo1();
					return;
				}
			}
		}

		// Otherwise the second tile gets the selection alpha and the route step follows after the
		// delay.
		onPie(ix);
		waitAndNext("nextTutoDemo1", delayTutoDemo);
	}

	private void nextTutoDemo1() {
		int ix = TUTO_DEMO0[ixTutoDemo + 1];
		// For a valid match onOver draws the real route; otherwise a fixed four-segment route is
		// drawn, one that passes column -1 outside the board, and ixNgTuto records that this step
		// removes nothing.
		boolean ok = onOver(ix);
		if (!ok) {
			int[][] lines = new int[][] {
					{ -1, 1 },
					{ -1, 4 },
					{ 1, 4 },
					{ 1,  2 },
			};
			for (int ii = 0; ii < lines.length; ii++) {
				map.aryLineX[ii] = lines[ii][0];
				map.aryLineY[ii] = lines[ii][1];
			}
			map.suuLine = lines.length;
			viewLines(map.getPie(ix));
			ixNgTuto = ixTutoDemo;
		}

		// The route stays visible for twice the normal delay.
		waitAndNext("nextTutoDemo2", delayTutoDemo * 2);
	}

	private void nextTutoDemo2() {
		// The popup waits for the player; its button leads to nextTutoDemo2_5.
		popup("nextTutoDemo2_5", new String[] {
				" ",
			},
			new String[] {
				getString(R.string.tt_next),
			},
			true, 0, null, false, MainActivity.H2, 1.0f, null, false, true);
	}

	private void nextTutoDemo2_5() {
		int ix = TUTO_DEMO0[ixTutoDemo + 1];
		// If the tap did not match, the tile is still selected, so it is tapped again to cancel,
		// and the miss sound plays.
		clickPie(ix);
		if (map.isStock()) {
			clickPie(map.getStockIx());
			hideLines();

			getBaseActivity().getResourceUtil().playSound(4);
		}

		waitAndNext("nextTutoDemo3", delayTutoDemo);
	}

	private void nextTutoDemo3() {
		// Moves to the next pair; after the last pair the closing step runs instead.
		ixTutoDemo += 2;
		if (ixTutoDemo < TUTO_DEMO0.length) {
			waitAndNext("nextTutoDemo", delayTutoDemo);
		} else {
			waitAndNext("nextTutoDemo4", delayTutoDemo);
		}
	}

	private void nextTutoDemo4() {
		popup("", new String[] {
				getString(R.string.ms_tuto_last),
			}, null, false, 0, null);

		// Control passes to the player in STS_GAME after map.init0, and the last demo tile's
		// sprite is made invisible.
		sts = STS_GAME;

		map.init0();
		offOver();

		int pie = TUTO_DEMO0[TUTO_DEMO0.length - 1];
		viewPie(pie, false);
	}

	private void prevTutoDemo() {
		// Stepping back from the first pair restarts the demo; otherwise the previous pair is
		// undone, except when that step was the failed one, which removed nothing.
		if (ixTutoDemo <= 0) {
			startTutoDemo();
			return;
		}
		ixTutoDemo -= 2;
		if (ixTutoDemo != ixNgTuto) {
			undoPie();
		}
		waitAndNext("nextTutoDemo", delayTutoDemo);
	}

	private void serectTutoMon() {
		// Ends in selectedPopup under "menuTuto2", where the index picks the problem.
		popup("menuTuto2", getStrTutoMons(getBaseActivity()), true);
	}

	private void endTuto() {
		// sts is cleared before the tiles are removed so no frame logic reads the board during the
		// exit.
		sts = STS_;
		clearPies();
		startLastMenu();
	}

	/****** 回答 *****/

	private void startAns() {
		// The game menu button is swapped for the answer menu button, which uses the same tag.
		endBtnMenu();

		startBtnAnsMenu();

		sts=STS_ANS;
		Util.log("MainScene#startAns", "STS_ANS");
		ixAns=0;
		flgAutoAns=false;

		/***** 牌 *****/
		map.initDo();
		// The board is reset to its starting layout so the stored answers replay from the first
		// pair.
		map.initPies();

		clearPies();
		viewPies();

		stopInf();

		if (map.getZan() > 0) {
			viewShurui(map.checkNow());
		}
		// With the counter at 0, the first manual-mode frame drops it below zero and shows the tip
		// at once.
		cntAnsInf = 0;
	}

	private void viewAnsInf() {
		popup("ansInf", getString(R.string.ms_ans_hint), null, false);
	}

	private void startAnsMenu() {
		if (flgTuto) {
			// In the non-tutorial menu, index 3 is the retry handled by case 3 of "menuAns".
			popup("menuAns", new String[] {
					getString(R.string.ms_ans0),
					getString(R.string.ms_ans1),
					getString(R.string.ms_ans2),
				}, true);
		} else {
			popup("menuAns", new String[] {
					getString(R.string.ms_ans0),
					getString(R.string.ms_ans1),
					getString(R.string.ms_ans2),
					getString(R.string.ms_replay),
				}, true);
		}
	}

	@Override
	public void onClick(final ButtonSprite pButtonSprite,
			float pTouchAreaLocalX, float pTouchAreaLocalY) {
	}

	private void startBtnAnsMenu() {
		// Non-Japanese locales load the "_en" variants of button images.
		String f = "";
		if (!Util.isJa(getBaseActivity())) {
			f = "_en";
		}
		ButtonSprite btn_menu=getBaseActivity().getResourceUtil()
				.getButtonSprite("btn_menu" + f + ".png", "btn_menu_p" + f + ".png");
		btn_menu.setOnClickListener(new ButtonSprite.OnClickListener(){
			public void onClick(final ButtonSprite pButtonSprite,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				getBaseActivity().getResourceUtil().playSound(0);	// ぽちっと

				startAnsMenu();
			}
		});
		// The button sits centred in the right panel at the bottom edge.
		btn_menu.setPosition(xYohaku + wYohaku / 2,
				MainActivity.H - btn_menu.getHeight());
		btn_menu.setTag(TAG_MENU);

		attachChild(btn_menu);
		registerTouchArea(btn_menu);
	}

	private void getAns1() {
		// Each call plays one pair: the first click selects and the second matches, e.g. ixAns 4
		// plays answers[4] and answers[5] and leaves ixAns at 6.
		cntAnsInf=MAX_CNT_ANS_INF;

		if (ixAns >= map.answers.length || map.getZan() <= 0) {
			return;
		}

		int ix0=map.answers[ixAns++];
		int ix1=map.answers[ixAns++];
		Util.log("MainScene#getAns1", "(" + ix0 + ", " + ix1 + ")");

		clickPie(ix0);
		clickPie(ix1);
	}

	private void startAutoAns() {
		// From here the STS_ANS frame logic plays a pair every MAX_CNT_ANS_AUTO frames.
		flgAutoAns=true;
		cntAnsInf=MAX_CNT_ANS_AUTO;
	}

	/****** 回答 ここまで *****/

	private void startMenu() {
		// Numbered tutorials get a titled menu with help, demo tutorials only quit and settings,
		// and normal play shows the problem info with quit, give up and settings.
		if (flgTuto && noTuto >= 0) {
			popup("menu", getString(R.string.is_tuto_mon,
					"" + (noTuto + 1)), new String[] {
					getString(R.string.ms_menu_tuto_help),
					getString(R.string.ms_menu1),
					getString(R.string.ms_menu0),
					getString(R.string.ms_menu2),
				}, true);
		} else if (flgTuto) {
			popup("menu", null, new String[] {
					getString(R.string.ms_menu0),
					getString(R.string.ms_menu2),
				}, true);
		} else {
			popup("menu", getNowInfs(), new String[] {
					getString(R.string.ms_menu0),
					getString(R.string.ms_menu1),
					getString(R.string.ms_menu2),
				}, true, MainActivity.W2 + 100, null);
		}
	}

	private void startBtnMenu() {
		String f = "";
		if (!Util.isJa(getBaseActivity())) {
			f = "_en";
		}
		ButtonSprite btn_menu=getBaseActivity().getResourceUtil()
				.getButtonSprite("btn_menu" + f + ".png", "btn_menu_p" + f + ".png");
		btn_menu.setOnClickListener(new ButtonSprite.OnClickListener(){
			public void onClick(final ButtonSprite pButtonSprite,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				getBaseActivity().getResourceUtil().playSound(0);	// ぽちっと

				startMenu();
			}
		});
		btn_menu.setPosition(xYohaku + wYohaku / 2,
				MainActivity.H - btn_menu.getHeight());
		btn_menu.setTag(TAG_MENU);

		attachChild(btn_menu);
		registerTouchArea(btn_menu);
	}

	private void endBtnMenu() {
		// Only a button attached under TAG_MENU has its touch area removed.
		IEntity e=detachChild(TAG_MENU);
		if (e != null) {
			unregisterTouchArea(e);
		}
		delBtnSound();
	}

	/**
	 * Tag 220, the problem number header.
	 */
	private static final int	TAG_INF2 = TAG_INF + 10;

	private void startInf() {
		int x=xYohaku + wYohaku / 2;
		int y=MainActivity.H - 120;
		int no=getNoMon();

		y-=40;
		String f = "";
		if (!Util.isJa(getBaseActivity())) {
			f = "_en";
		}
		Sprite sprHead=getBaseActivity().getResourceUtil().getSprite("head_nomon" + f + ".png");
		sprHead.setPosition(x, y);
		sprHead.setTag(TAG_INF2);
		this.attachChild(sprHead);

		// The problem number is shown counting from 1.
		no++;
		addTextShadow(this, TAG_INF, "" + no, x, y - 80, wYohaku,
				fontNormal, Color.WHITE, null, HorizontalAlign.CENTER,
				getBaseActivity().getVertexBufferObjectManager());
	}

	private static final int	TAG_SHURUI = TAG_INF + 1;
	private static final int	TAG_SHURUI2 = TAG_INF2 + 1;
	private static final int	TAG_DEV = TAG_INF + 2;

	private void viewShurui(int suu) {
		// Draws the count of takeable pairs in the right panel, replacing any earlier one, then
		// the hint and undo buttons.
		int x=xYohaku + wYohaku / 2;
		int y=MainActivity.H - 320;

		hideShurui();

		String f = "";
		if (!Util.isJa(getBaseActivity())) {
			f = "_en";
		}
		Sprite sprHead=getBaseActivity().getResourceUtil().getSprite("head_toreru" + f + ".png");
		sprHead.setPosition(x, y);
		sprHead.setTag(TAG_SHURUI2);
		this.attachChild(sprHead);

		addTextShadow(this, TAG_SHURUI, "" + suu, x, y - 80, wYohaku,
				fontNormal, Color.WHITE, null, HorizontalAlign.CENTER,
				getBaseActivity().getVertexBufferObjectManager());

		// Numbered tutorials get a free hint button, the demo tutorial none.
		if (flgTuto && noTuto >= 0) {
			viewHintBtn(1);
		} else if (!flgTuto) {
			viewHintBtn(suu);
		}

		// Undo is offered in practice, numbered tutorials, or while undo charges remain; viewUndo
		// itself dims it when nothing can be undone.
		if (isPractice() ||
				(flgTuto && noTuto >= 0) ||
						SPGame2.getInstance(getBaseActivity()).getZanUndo(isPractice()) > 0) {
			viewUndo();
		}
	}

	private void hideShurui() {
		this.detachChild(TAG_SHURUI2);
		this.detachChild(TAG_SHURUI);
		hideHintBtn();
		hideUndo();
	}

	private static final int TAG_BTN = TAG_INF + 3;

	private static final int TAG_UNDO = TAG_INF + 4;

	private void viewHintBtn(int suu) {
		// Only drawn in STS_GAME, which is why callers set that state first.
		if (sts != STS_GAME) return;

		boolean ok = flgTuto ? isHintTuto :
				SPGame2.getInstance(getBaseActivity()).isHint(isPractice());
		int zan = SPGame2.getInstance(getBaseActivity()).getZanHint(isPractice());

		String f = "";
		if (!Util.isJa(getBaseActivity())) {
			f = "_en";
		}

		Sprite spr;

		Util.log("MainScene#viewHintBtn", "isHint=" + ok + " suu=" + suu);

		// With one pair left the hint is free; with charges left it is sold after a confirmation;
		// otherwise a rewarded ad is offered, and failing that a dimmed image with no listener is
		// shown.
		if (!ok && (suu == 1 || zan > 0)) {
			ButtonSprite btn_hint=getBaseActivity().getResourceUtil().getButtonSprite("btn_hint" + f +
					".png", "btn_hint_p" + f + ".png");
			spr = btn_hint;

			btn_hint.setOnClickListener(new ButtonSprite.OnClickListener(){
				public void onClick(final ButtonSprite pButtonSprite,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					getBaseActivity().getResourceUtil().playSound(0);	// ぽちっと

					if (suu == 1) {
						if (flgTuto) {
							isHintTuto = true;
						} else {
							SPGame2.getInstance(getBaseActivity()).setHint(true, isPractice());
							SPGame2.getInstance(getBaseActivity()).save();
						}
						viewHint();
				  } else {
					  popup("hint", getString(R.string.ms_hint_msg), new String[] {
					  		getString(R.string.ms_hint0),
					  		getString(R.string.ms_hint1),
					  	}, false);
				  }
				}
			});
			registerTouchArea(btn_hint);
		} else if (!ok && Reward.getInstance(getBaseActivity(), (RewardListener) getBaseActivity()).isReward()) {
			ButtonSprite btn_hint=getBaseActivity().getResourceUtil().getButtonSprite("btn_hint" + f +
					".png", "btn_hint_p" + f + ".png");
			spr = btn_hint;

			btn_hint.setOnClickListener(new ButtonSprite.OnClickListener(){
				public void onClick(final ButtonSprite pButtonSprite,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					getBaseActivity().getResourceUtil().playSound(0);	// ぽちっと

					// 広告
					getBaseActivity().startAlert(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							if (Reward.getInstance(getBaseActivity(), (RewardListener) getBaseActivity()).isError()) {
								popup("", getString(R.string.rewardError), null, true);
							} else if (!Reward.getInstance(getBaseActivity(), (RewardListener) getBaseActivity()).isLoaded()) {
								popup("", getString(R.string.rewardLoading), null, true);
							} else {
								// Progress is saved before the ad is shown.
								saveGame();
								if (!Reward.getInstance(getBaseActivity(), (RewardListener) getBaseActivity()).show()) {
									popup("", getString(R.string.rewardError), null, true);
								}
							}
						}
					}, null, null,
						getString(R.string.ms_hint_reward),
						getString(R.string.ms_hint_reward_yes),
						getString(R.string.ms_hint_reward_no),
						null
					);
				}
			});
			registerTouchArea(btn_hint);
		} else {
			spr=getBaseActivity().getResourceUtil().getSprite("btn_hint" + f + ".png");
			spr.setAlpha(0.5f);
		}

		int x=xYohaku + wYohaku / 2;
		// Placed two 80 px rows below the count at H - 320.
		int y=MainActivity.H - 320 - 80 - 80;
		spr.setPosition(x, y);
		spr.setTag(TAG_BTN);
		this.attachChild(spr);
	}

	private void hideHintBtn() {
		Util.log("MainScene#hideHintBtn");

		IEntity btn = getChildByTag(TAG_BTN);
		Util.log("MainScene#hideHintBtn btn=" + btn);
		if (btn != null) {
			unregisterTouchArea(btn);
			this.detachChild(btn);
		}
		Util.log("MainScene#hideHintBtn OK");
	}

	private void viewUndo() {
		if (sts != STS_GAME) return;

		String f = "";
		if (!Util.isJa(getBaseActivity())) {
			f = "_en";
		}
		ButtonSprite btn_undo=getBaseActivity().getResourceUtil().getButtonSprite("btn_undo" + f +
				".png", "btn_undo_p" + f + ".png");
		// The undo button sits two button heights from the bottom edge.
		btn_undo.setPosition(xYohaku + wYohaku / 2, btn_undo.getHeight() * 2);
		btn_undo.setTag(TAG_UNDO);

		Util.log("MainScene#viewUndo canUndo=" + map.canUndo());
		// The button is dimmed and gets no listener when nothing can be undone or, outside the
		// tutorial boards, no undos are left.
		if (!map.canUndo() || (!(flgTuto && noTuto >= 0) &&
				SPGame2.getInstance(getBaseActivity()).getZanUndo(isPractice()) <= 0)) {
			btn_undo.setAlpha(0.5f);
		} else {
			btn_undo.setOnClickListener(new ButtonSprite.OnClickListener(){
				public void onClick(final ButtonSprite pButtonSprite,
						float pTouchAreaLocalX, float pTouchAreaLocalY) {
					Util.log("MainScene#viewUndo setOnClickListener");
					getBaseActivity().getResourceUtil().playSound(0);	// ぽちっと

					// Practice and numbered tutorials undo at once with no charge; open play asks
					// first and spends a charge under "undoConf".
					if (isPractice() || (flgTuto && noTuto >= 0)) {
						undoPie();
					} else {
						popup("undoConf", getString(R.string.ms_undo_msg), new String[] {
								getString(R.string.ms_hint0),
								getString(R.string.ms_hint1),
							}, false);
					}
				}
			});
			registerTouchArea(btn_undo);
		}
		attachChild(btn_undo);
	}

	private void hideUndo() {
		IEntity btn=getChildByTag(TAG_UNDO);
		if (btn != null) {
			unregisterTouchArea(btn);
			this.detachChild(btn);
		}
	}

	private void viewDev() {
		// Half-width developer button at the bottom of the panel that opens the developer popup.
		ButtonSprite btn = getBtn();
		btn.setScaleX(0.5f);
		textOnBtn(btn, "開発者用");

		btn.setOnClickListener(new ButtonSprite.OnClickListener(){
			public void onClick(final ButtonSprite pButtonSprite,
					float pTouchAreaLocalX, float pTouchAreaLocalY) {
				getBaseActivity().getResourceUtil().playSound(0);	// ぽちっと

				popupDev();
			}
		});
		btn.setPosition(xYohaku + wYohaku / 2, MainActivity.H - btn.getHeight() * 2);
		btn.setTag(TAG_DEV);

		attachChild(btn);
		registerTouchArea(btn);
	}

	private void hideDev() {
		IEntity btn = getChildByTag(TAG_DEV);
		if (btn != null) {
			unregisterTouchArea(btn);
			this.detachChild(btn);
		}
	}

	private void popupDev() {
		// The first button forces a clear through "devWin"; the second closes.
		popup("dev", new String[] {
				"第一チェック " + SPGame.getInstance(getBaseActivity()).getDevMuzu2(isPractice()),
				"手詰まりの多さ " + SPGame.getInstance(getBaseActivity()).getDevMiss(isPractice()),
				"仕込んだパターン " + DevScene.getStrInfShikomi(SPUtil.getInstance(getBaseActivity()).getDevShikomi()),
			}
				,
				new String [] {
				"強制クリア",
				"閉じる",
		}, true, 0, null);
	}

	private void stopInf() {
		// Removes the panel: developer button, problem number and header, then the count along
		// with the hint and undo buttons.
		Util.log("MainScene#stopInf START");

		hideDev();

		detachChild(TAG_INF2);
		detachChild(TAG_INF);

		// 種類
		hideShurui();

		detachChild(TAG_DEV);
	}

	private void startGame() {
		// flgEnd is checked around the layout, as in startTuto.
		if (flgEnd) return;
		readyGamen();
		if (flgEnd) return;

		startPlay();
	}

	private void startPlay() {
		// STS_GAME is set before the screen is built because viewHintBtn and viewUndo draw nothing
		// in other states.
		sts = STS_GAME;
		startGamen();

		getBaseActivity().getResourceUtil().startBgm(0);

		// Outside the tutorial, a debug build shows the developer popup instead of the problem
		// info.
		if (!flgTuto) {
			if (Util.isDev()) {
				popupDev();
			} else {
				popupStart();
			}
		}
	}

	private void startGamen() {
		viewPies();
		startBtnMenu();

		startInf();

		// A hint restored from the save is drawn again, and the highlighted pair count is shown as
		// the count.
		boolean hint = flgTuto ? isHintTuto :
				SPGame2.getInstance(getBaseActivity()).isHint(isPractice());
		if (hint) {
			viewShurui(viewHint());
		} else if (map.getZan() > 0) {
			viewShurui(map.checkNow());
		}

		if (Util.isDebug()) {
			viewDev();
		}
	}

	private void readyGamen() {
		int[] aryYohaku=getBaseActivity().getResources()
				.getIntArray(R.array.yohaku);
		int yohaku =  aryYohaku[SPUtil.getInstance(getBaseActivity()).getSetteiYohaku()];
		// Tutorial boards are laid out as if 17 by 8, so their tiles match full-board size and
		// initPos centres the smaller grid.
		int muzu1 = flgTuto ? 17 : map.getSuuYoko();
		int muzu2 = flgTuto ? 8 : map.getSuuTate();

		initPos(MainActivity.W, MainActivity.H, yohaku, muzu1, muzu2);
	}

	private void popupStart() {
		// In mode 0, statistics for this problem are fetched unless already cached; the fetch ends
		// as code 20, which shows the info popup.
		int noMon = getNoMon();
				if (SPUtil.getInstance(getBaseActivity()).getMode() == 0 &&
						MainActivity.noMoninf != noMon) {
					getMonInf(20, null,
							getString(R.string.ms_loading2), noMon);
				} else {
					popupStart2();
				}
	}

	private void popupStart2() {
		popup("", getNowInfs(), null, false, 0, null);
	}

	private boolean newGame(int muzu1, int muzu2) {
		// Builds a random board; a result of 0 or less from map.init means no board was made.
		flgContinue=false;
		flgMiss=false;

		map=new Map(muzu1 * muzu2);
		// 面積
		map.initSize(muzu1, muzu2);
		int ok=map.init(1, 99, 1, 999, 0, 99, null);
		if (ok <= 0) {
			popup("newGameNG", "開発者用メッセージ 問題作成トライ回数が1000回を超えました パラメータを見直してください",
					null, false);
			return false;
		}
		// Tutorial boards get their kinds reshuffled over all 34 kinds with a time-based seed,
		// then map.init0.
		if (flgTuto) {
			map.shuffleKind(new Date().getTime(), 34);

			int suu=map.getSuuTate() * map.getSuuYoko();
			for (int ii = 0; ii < suu; ii++) {
				int ix = map.getKind(ii);
				ix =  map.getKindShuffle(ix);
				map.setPie(ii, ix);
			}
			map.init0();

			return true;
		}

		// continue
		SPGame.getInstance(getBaseActivity()).setOpenContinue(true, isPractice());
		SPGame.getInstance(getBaseActivity()).setDevMiss(map.devMiss, isPractice());
		SPGame.getInstance(getBaseActivity()).saveGame(map, isPractice());
		SPGame2.getInstance(getBaseActivity()).saveGame(map, isPractice());
		return true;
	}

	/**
	 * 取得済のファイルを削除
	 */
	private void deleteGotten(String fnm) {
		// Deletes app files whose names start with the prefix and are strictly longer, e.g. prefix
		// "open" removes "open12" but not "open" itself.
		Context context=getBaseActivity();
		String[] fnms=context.fileList();
		for (String fnm2 : fnms) {
			if (fnm2.length() <= fnm.length()) continue;
			if (fnm2.substring(0, fnm.length()).equals(fnm)) {
				Util.log("MainScene#deleteGotten", "fnm=" + fnm2);
				context.deleteFile(fnm2);
			}
		}
	}

	private boolean isNaizou(int no) {
		// Hard mode always reads downloaded files; other modes bundle problems below 100 as
		// assets.
		if (SPUtil.getInstance(getBaseActivity()).getMode() == 1) return false;
		if (no < 100) return true;
		return false;
	}

	private boolean readGame() {
		// Reads the current problem number's board.
		return readGame(getNoMon());
	}

	/**
	 * 問題ファイルを読み込む
	 */
	@SuppressWarnings("resource")
	private boolean readGame(int no) {
		String fnm = null;
		DataInputStream in = null;
		InputStream is = null;
		Util.log("MainScene#readGame",
				"no="+no+ " gotten=" + SPUtil.getInstance(getBaseActivity()).getGottenNo());

		// A non-empty mode or course name is followed by "_" in file names.
		String mc = SPUtil.getInstance(getBaseActivity()).getSpNmModeCourse();
		if (mc.length() > 0) {
			mc += "_";
		}

		{
			// Default file name, used for bundled and open-play problems.
			fnm="open" + mc + no;

			if (isPractice()) {
				// Downloaded practice problems share one file; another number starts a download
				// (code 11) and returns false, and its completion calls startMake to read again.
				if (!isNaizou(no)) {
					fnm="prac" + mc;

					if (no != SPUtil.getInstance(getBaseActivity()).getGottenNoPrac()) {
						shutokuMon(11, null,
								getString(R.string.ms_getting), no, fnm);
						return false;
					}
				}
			} else {
				if (!isNaizou(no)) {
					// A number above the highest downloaded one clears earlier downloads and
					// fetches from that number on (code 10), again returning false.
					if (no > SPUtil.getInstance(getBaseActivity()).getGottenNo()) {
						// 途中から
						deleteGotten("open" + mc);

						shutoku(10, null, getString(R.string.ms_getting),
								no, "open" + mc);
						return false;
					}
				}
			}
		}

		// After the "_" above, this compares against the easy course's name; easy problems come
		// from the "easy/" folder under the same bundled-asset rule.
		boolean easy=mc.equals("_0_3_");
		if (easy) {
			if (no >= 10) {
				fnm="easy/open_" + no;
			} else {
				fnm="easy/open" + EASY_NO2MON[no];
			}
		}

		Util.log("MainScene#readGame", "fnm=" + fnm);
		// continue
		flgContinue=false;
		flgMiss=false;

		// Loaded boards are always 17 by 8 = 136 cells.
		map=new Map(136);
		// 面積
		map.initSize(17, 8);
		map.answers=new int[136];
		boolean hard = SPUtil.getInstance(getBaseActivity()).getMode() == 1;
		// Hard mode remaps kinds with a seed from the saved start date; easy mode uses the fixed
		// seed 123.
		if (hard) {
			map.shuffleKind(SPUtil.getInstance(getBaseActivity()).getStartDate());
		}
		if (easy) {
			map.shuffleKind(123L);
		}
		try {
			if (!isNaizou(no)) {
				is=getBaseActivity().openFileInput(fnm);
			} else {
				is=getBaseActivity().getAssets().open("data/" + fnm);
			}
			in = new DataInputStream(is);
			// File layout: an unsigned byte, a short, an unsigned byte, then 136 pairs of (kind,
			// answer entry) unsigned bytes, and in debug builds two optional signed bytes.
			int ss=in.readUnsignedByte();
			short muzu2=in.readShort();
			int lv=in.readUnsignedByte();

			for (int ix=0; ix < 136; ix++) {
				int ix2=in.readUnsignedByte();
				if (hard || easy) {
					ix2=map.getKindShuffle(ix2);
				}
				map.setPie(ix, ix2);
				// answers holds cell indices in solving order; getAns1 reads them in pairs.
				ix2=in.readUnsignedByte();
				map.answers[ix]=ix2;
			}
			map.init0();

			// dev
		  if (Util.isDebug()) {
			  // Files without the two trailing bytes store -1 for both.
			  try {
			    byte ix2 = in.readByte();
			    SPUtil.getInstance(getBaseActivity()).setDevShikomi(0, ix2);
			    ix2 = in.readByte();
			    SPUtil.getInstance(getBaseActivity()).setDevShikomi(1, ix2);
			  } catch (Exception e) {
			  	e.printStackTrace();

			  	SPUtil.getInstance(getBaseActivity()).setDevShikomi(0, -1);
			    SPUtil.getInstance(getBaseActivity()).setDevShikomi(1, -1);
			  }
			  SPUtil.getInstance(getBaseActivity()).save();

			  map.devFirst = ss;
			  map.devMiss = lv;
				map.devMuzu2 = muzu2;
		  }

			Util.log("MainScene#readGame", "first=" + ss + " muzu2=" + muzu2 + " lv=" + lv);
		} catch (Exception e) {
			Util.log("MainScene#readGame", "no=" + no + " fnm=" + fnm);
			e.printStackTrace();

			flgDevErr=false;
			String msg;
			if (!isNaizou(no)) {
				// Clearing the downloaded number makes the next open-mode read of any number above
				// 0 download again.
				SPUtil.getInstance(getBaseActivity()).setGottenNo(0);
				SPUtil.getInstance(getBaseActivity()).save();

				msg=getString(R.string.ms_readGame_err);
			} else {
				msg=getString(R.string.ms_readGame_errNaizou);
			}
			popup("readGameNG", msg, new String[]{
					getString(R.string.ms_confNext0), getString(R.string.ms_confNext1)}, false);
			return false;
		} finally {
			// Both streams are closed on every path, each in its own try so one failure does not
			// skip the other.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// All 136 tiles start on the board.
		map.setZan(136);

		// continue
		SPGame.getInstance(getBaseActivity()).setOpenContinue(true, isPractice());
		// A continuation is saved, and each new problem starts with no active hint, one hint
		// charge and one undo charge.
		SPGame.getInstance(getBaseActivity()).setDevMiss(map.devMiss, isPractice());
		SPGame.getInstance(getBaseActivity()).setDevMuzu2(map.devMuzu2, isPractice());
		SPGame.getInstance(getBaseActivity()).saveGame(map, isPractice());
		SPGame2.getInstance(getBaseActivity()).setHint(false, isPractice());
		SPGame2.getInstance(getBaseActivity()).setZanHint(1, isPractice());
		SPGame2.getInstance(getBaseActivity()).setZanUndo(1, isPractice());
		SPGame2.getInstance(getBaseActivity()).saveGame(map, isPractice());
		return true;
	}

	private boolean setTuto(int[] a, int muzu1, int muzu2) {
		// Fills cells row by row from the array, then prepares the map's undo and tile state.
		flgContinue = false;
		flgMiss = false;

		map = new Map(muzu1 * muzu2);
		// 面積
		map.initSize(muzu1, muzu2);
		map.answers = new int[muzu1 * muzu2];

		int ii = 0;
		for (int jj = 0; jj < muzu2; jj++) {
			for (int kk = 0; kk < muzu1; kk++) {
				int ix2 = a[ii];
				map.setPie(ii, ix2);
				ii++;
			}
		}

		map.checkDev(false, 0);
		map.initDo();
		map.initPies();

		return true;
	}

	/**
	 * continue
	 */
	private void continueGame() {
		// A restored board with no move left, i.e. checkOkAuto returned null, sets flgMiss, so the
		// miss flow starts on the first STS_GAME frame.
		map=SPGame.getInstance(getBaseActivity()).loadGame(isPractice());
		SPGame2.getInstance(getBaseActivity()).loadGame(map, isPractice());
		map.init0();
		flgMiss= map.checkOkAuto(false, 1) == null;
	}

	private void gameOverOpen() {
		// Nothing is recorded for tutorials, and practice only loses its continuation.
		if (flgTuto) return;

		SPGame.getInstance(getBaseActivity()).setOpenContinue(false, isPractice());
		SPGame.getInstance(getBaseActivity()).save();

		if (isPractice()) return;

		// The play count moves past the lost problem and the streak start is set to the new count,
		// since isAlreadyStartRen always returns true, so getNowRen drops to 0.
		int no=SPReki.getInstance(getBaseActivity()).getOpenSuuPlay();
		SPReki.getInstance(getBaseActivity()).setOpenSuuPlay(++no);
		SPReki.getInstance(getBaseActivity()).setOpenLastDate((new java.util.Date()).getTime());
		if (isAlreadyStartRen(getBaseActivity())) {
			SPReki.getInstance(getBaseActivity()).setOpenRenFrom(no);
		}
		SPReki.getInstance(getBaseActivity()).save();

		okModeOrCourse = SPUtil.getInstance(getBaseActivity()).okModeOrCourse(getBaseActivity());

		endGameSub();
	}

	private boolean isPractice() {
		return SPGame.getInstance(getBaseActivity()).isPractice();
	}

	private int getNoMon() {
		// In open play this is the play count, i.e. the index of the problem being played before
		// it is recorded.
		if (flgTuto && noTuto >= 0) return noTuto;
		if (isPractice()) {
			return SPGame.getInstance(getBaseActivity()).getNoPrac();
		} else {
			return SPReki.getInstance(getBaseActivity()).getOpenSuuPlay();
		}
	}

	private boolean isPerfect() {
		// Perfect means every problem from 0 to max - 1 was won in practice or open play.
		int max = InitialScene.getSuuMaxOfMdCs(SPUtil.getInstance(getBaseActivity()).getMode(),
				SPUtil.getInstance(getBaseActivity()).getCourse());
		return getPastWinFromTo(getBaseActivity(), 0, max - 1) == max;
	}

	private void clearOpenGame() {
		flgFirstPerfect = false;
		// Perfection is read before the win is stored, so a newly reached perfect can be told
		// apart from an old one.
		boolean oldPerfect = isPerfect();

		SPGame.getInstance(getBaseActivity()).setOpenContinue(false, isPractice());
		SPGame.getInstance(getBaseActivity()).save();

		if (isPractice()) {
			int no = SPGame.getInstance(getBaseActivity()).getNoPrac();
			// In practice nothing changes for a problem already won in practice; a problem never
			// won in either marks a first practice win and queues a past-record send.
			if (!SPReki.getInstance(getBaseActivity()).isPracWin(no)) {
				if (!SPReki.getInstance(getBaseActivity()).isOpenWin(no)) {
					// 最初のクリア
					flgFirstPracWin = true;

					if (!SPUtil.getInstance(getBaseActivity()).isNeedSendPast()) {
						flgNeedSendPast = true;

						SPUtil.getInstance(getBaseActivity()).setNeedSendPast(true);
						SPUtil.getInstance(getBaseActivity()).save();
					}
				}

				SPReki.getInstance(getBaseActivity()).setPracWin(no, true);
				SPReki.getInstance(getBaseActivity()).save();

				if (flgFirstPracWin && !oldPerfect && isPerfect()) {
					flgFirstPerfect = true;
				}

				if (flgFirstPerfect) {
					SPUtil.getInstance(getBaseActivity()).setClrAll(true);
					SPUtil.getInstance(getBaseActivity()).save();
				}

				if (flgFirstPracWin) {
					SPUtil.getInstance(getBaseActivity()).incSuuClr();
					SPUtil.getInstance(getBaseActivity()).save();
				}
			}
			return;
		}

		// The play count moves on and the problem just cleared, count minus one, is marked won.
		int no=SPReki.getInstance(getBaseActivity()).getOpenSuuPlay();
		SPReki.getInstance(getBaseActivity()).setOpenSuuPlay(++no);
		SPReki.getInstance(getBaseActivity()).setOpenLastDate((new java.util.Date()).getTime());
		int win=SPReki.getInstance(getBaseActivity()).getOpenSuuWin();
		SPReki.getInstance(getBaseActivity()).setOpenSuuWin(win + 1);
		SPReki.getInstance(getBaseActivity()).setOpenWin(no - 1, true);
		SPReki.getInstance(getBaseActivity()).save();

		if (!oldPerfect && isPerfect()) {
			flgFirstPerfect = true;
		}

		if (flgFirstPerfect) {
			SPUtil.getInstance(getBaseActivity()).setClrAll(true);
			SPUtil.getInstance(getBaseActivity()).save();
		}

		SPUtil.getInstance(getBaseActivity()).incSuuClr();
		SPUtil.getInstance(getBaseActivity()).save();

		// The streak runs from the stored start to the new count, e.g. start 5 and count 10 give
		// 5; a streak above 1 that ties or beats the best is stored with its start and queued for
		// sending.
		int ren=getNowRen(getBaseActivity());
		if (ren > 1 &&
				ren >= SPReki.getInstance(getBaseActivity()).getOpenRenMax()
				) {
			SPReki.getInstance(getBaseActivity()).setOpenRenMax(ren);
			int zenI=SPReki.getInstance(getBaseActivity()).getOpenRenFrom();
			SPReki.getInstance(getBaseActivity()).setOpenRenFromMax(zenI);
			SPReki.getInstance(getBaseActivity()).save();

			SPUtil.getInstance(getBaseActivity()).setNeedSendRen(true);
			SPUtil.getInstance(getBaseActivity()).save();
		}

		okModeOrCourse = SPUtil.getInstance(getBaseActivity()).okModeOrCourse(getBaseActivity());

		endGameSub();
	}

	private void endGameSub() {
		// Reaching a new stage queues the stage result; if one was still pending, the overall
		// result is queued too.
		if (isStgEnd()) {
			if (SPUtil.getInstance(getBaseActivity()).isNeedSendStg()) {
				SPUtil.getInstance(getBaseActivity()).setNeedSendAll(true);
			}
		  SPUtil.getInstance(getBaseActivity()).setNeedSendStg(true);
			SPUtil.getInstance(getBaseActivity()).save();
		}
	}

	private void saveGame() {
		// Tutorials are never saved.
		if (flgTuto) return;
		SPGame2.getInstance(getBaseActivity()).saveGame(map, isPractice());
	}

	/*****  牌配置  *****/

	/**
	 * 牌の配置位置と大きさを決める
	 */
	private void initPos(int W, int H, int wYohakuFrom, int muzu1, int muzu2) {
		// 牌を置ける領域
		int sw=W - wYohakuFrom - MIN_YOHAKU;
		// Works out tile size and board position: e.g. W 1280, H 720, margin 10 and 17 by 8 give a
		// 1154 by 700 area; scales 1154 / 1360 and 700 / 896 give parPie 0.78125.
		int sh=H - wYohakuFrom * 2;
		float rs=(float) sw / (float) sh;
		Util.log("MainScene#initPos",
				"scr(" + sw + ", " + sh + ") " + rs);

		// 画像サイズ
		int pw=muzu1 * W_PI;
		int ph=muzu2 * H_PI;
		rs=(float) pw / (float) ph;
		Util.log("MainScene#initPos",
				"pies(" + pw + ", " + ph + ") " + rs);

		float rw=(float) sw / pw;
		float rh=(float) sh / ph;
		Util.log("MainScene#initPos",
				"par(" + rw + ", " + rh + ")");

		// 領域に収まるよう倍率が小さいほうを採用
		parPie=Math.min(rw, rh);
		// Truncation gives tiles of 62 by 87 px in that example, so the board is 1054 by 696.
		nx=(int) (W_PI * parPie);
		ny=(int) (H_PI * parPie);

		int psw=muzu1 * nx;
		int psh=muzu2 * ny;
		rs=(float) psw / (float) psh;
		Util.log("MainScene#initPos",
				"ps(" + psw + ", " + psh + ") " + rs);

		x0=wYohakuFrom;
		// Subtraction binds tighter than the shift, so this centres vertically: (700 - 696) / 2 +
		// 10 = 12.
		y0=(sh - psh >> 1) + (wYohakuFrom);

		// A smaller map inside the laid-out grid is centred, e.g. a 5 by 4 board in 17 by 8 moves
		// right by 12 * 62 / 2 = 372 px.
		if (map.getSuuYoko() < muzu1) {
			x0+=(muzu1 - map.getSuuYoko()) * nx / 2;
		}
		if (map.getSuuTate() < muzu2) {
			y0+=(muzu2 - map.getSuuTate()) * ny / 2;
		}
		// The panel is what is left to the right, 1280 - 1054 - 10 = 216 px in the example,
		// starting at x = 1064.
		wYohaku=MainActivity.W - psw - wYohakuFrom;
		xYohaku=MainActivity.W - wYohaku;

		Util.log("MainScene#initPos",
				"pos(" + x0 + ", " + y0 + ") " + "yohaku(" + xYohaku + " " + wYohaku + ")");
	}

	private void viewPies() {
		// Positions are cell centres, hence the half-tile start; removed cells still get an
		// invisible sprite so tags stay contiguous for clearPies and tag lookups.
		stopLoading();

		int ix=0;
		int y=y0 + ny / 2;
		for (int jj = 0; jj < map.getSuuTate(); jj++) {
			int x=x0 + nx / 2;
			for (int ii = 0; ii < map.getSuuYoko(); ii++, x+=nx, ix++) {
				int ix2 = map.getKind(ix);
				Sprite sprite = getBaseActivity().getResourceUtil().getSprite("pie/" + PNM[ix2]
						+ ".png");
				if (map.getKindPie(ii, jj) < 0) {
					sprite.setAlpha(0);
				}
				this.attachChild(sprite);

				sprite.setTag(TAG_PIE + ix);
				sprite.setScale(parPie);
				sprite.setPosition(x, y);
			}

			y+=ny;
		}

		// A selection that survives a redraw gets its highlight and blink back.
		if (map.isStock()) {
			onPie(map.getStockIx());
			samePie(map.getStockIx());
		}
	}

	private void clearPies() {
		// Relies on tile tags being contiguous from TAG_PIE.
		for (int ix = 0; ; ix++) {
			IEntity e=getChildByTag(TAG_PIE + ix);
			if (e == null) break;
			this.detachChild(e);
		}
	}

	private int viewHint() {
		// Tints both tiles of each takeable pair by halving the blue channel and returns the pair
		// count; the tint goes away only when hideHint recreates the sprites.
		ArrayList<Point> list = map.checkNows();
		int cnt = list.size();
		for (int ii = 0; ii < cnt; ii++) {
			Point p = list.get(ii);
			Sprite sx = (Sprite) getChildByTag(TAG_PIE + p.x);
			sx.setBlue(0.5f);
			Sprite sy = (Sprite) getChildByTag(TAG_PIE + p.y);
			sy.setBlue(0.5f);
		}
		return cnt;
	}

	private void hideHint() {
		clearPies();
		viewPies();
	}

	public void viewHintRewarded() {
		// Shows the hint and redraws the hint button for the new state.
		viewHint();
		hideHintBtn();
		viewHintBtn(0);
	}

	private int getTouchedPieX(int x) {
		return (x - x0) / nx;
	}

	private int getTouchedPieY(int y) {
		return (y - y0) / ny;
	}

	private int getTouchedPieIx(int x, int y) {
		// Rejects cells outside the map's columns or rows, then converts row and column to a
		// row-major index.
		if (x < 0 || x >= map.getSuuYoko() ||
				y < 0 || y >= map.getSuuTate()) return -1;
		return y * map.getSuuYoko() + x;
	}

	private boolean clickPie(int ix) {
		// A tap cancels the selection, matches the selected tile, moves the selection, or selects
		// a first tile; it returns false only for a removed tile.
		Pie aIE=map.getPie(ix);
		Util.log("MainScene#clickPie", "ix=" + ix + " active=" + aIE.isActive());

		// すでに取得済
		if (!aIE.isActive()) {
			return false;
		}

		int seNo=-1;

		if (map.isStock()) {
			if (map.getStockIx() == ix) {
				// ストックキャンセル
				map.stockOff();
				offPie(ix);
				seNo=1;
			} else {
				if (map.isOk(aIE)) {
					seNo=2;
					offPie(ix);

					if (sts == STS_ANS) {
						getPiesAns(ix, map.getStockIx());
					} else {
						getPies(ix, map.getStockIx());
					}
					// Both cells are cleared before stockOff, since the second line still needs
					// the selected index, and the animations above have already looked up the
					// sprites.
					map.setPie(ix, -1);
					map.setPie(map.getStockIx(), -1);
					map.stackDo(ix);

					map.stockOff();

					clearHint(false);
					Util.log("MainScene#clickPie", "call checkNow");
					int suu = map.checkNow();
					// flgMiss is set when tiles remain but no pair can be taken; with none left
					// the panel count is hidden and the next frame reports the clear.
					if (map.getZan() > 0) {
						// With exactly one move left, the hint is shown for free and marked as
						// used (saved outside the tutorial).
						if (suu == 1) {
							viewHint();
							if (flgTuto) {
								isHintTuto = true;
							} else {
								SPGame2.getInstance(getBaseActivity()).setHint(true, isPractice());
								SPGame2.getInstance(getBaseActivity()).save();
							}
						}
						viewShurui(suu);
						flgMiss = suu == 0 ? true : false;
					} else {
						hideShurui();
					}

					Util.log("MainScene#clickPie", "checkNow suu=" + suu +
							" zan=" + map.getZan() + " miss=" + flgMiss);
				} else {
					// 違うのを選択
					offPie(map.getStockIx());
					map.stockOff();

					map.stock(ix);
					if (sts != STS_ANS) {
						samePie(ix);
					}
					onPie(ix);
					seNo=1;
				}
			}
		} else {
			map.stock(ix);
			if (sts != STS_ANS) {
				samePie(ix);
			}
			onPie(ix);
			seNo=1;
		}
		if (seNo >= 0) {
			getBaseActivity().getResourceUtil().playSound(seNo);
		}
		return true;
	}

	/**
	 * ヒント表示を解除する
	 *
	 * @param needDlg trueなら保存しない
	 */
	private void clearHint(boolean needDlg) {
		// Passing true skips the save; undoPie does this and saves through saveGame right after.
		if (flgTuto) {
			if (isHintTuto) {
				isHintTuto = false;
				hideHint();
			}
		} else {
			if (SPGame2.getInstance(getBaseActivity()).isHint(isPractice())) {
				SPGame2.getInstance(getBaseActivity()).setHint(false, isPractice());

				if (!needDlg) {
					SPGame2.getInstance(getBaseActivity()).save();
				}
				hideHint();
			}
		}
	}

	/**
	 * チュートリアルで正しく選べたかどうか
	 */
	private boolean onOver(int ix) {
		// Alpha 0.6 marks the selected tile, so hovering leaves it alone; the result is true only
		// in tutorials when the hovered tile matches the selection and its route is drawn.
		Pie aIE=map.getPie(ix);

		if (!aIE.isActive()) {
			return false;
		}

		sprOver=(Sprite) getChildByTag(TAG_PIE + ix);
		if (sprOver.getAlpha() != 0.6f) {
			sprOver.setAlpha(0.5f);
		}

		if (flgTuto) {
			if (map.isStock() && map.getStockIx() != ix &&
					map.isOk(aIE)) {
				viewLines(aIE);
				return true;
			} else {
				hideLines();
			}
		}
		return false;
	}

	private void offOver() {
		// The selected tile's sprite is left as it is.
		if (sprOver != null && sprOver.getAlpha() != 0.6f) {
			sprOver.setAlpha(1.0f);
			sprOver=null;
		}
	}

	private void onPie(int ix) {
		Sprite aIE=(Sprite) getChildByTag(TAG_PIE + ix);
		aIE.setAlpha(0.6f);
	}

	private void offPie(int ix) {
		Sprite aIE=(Sprite) getChildByTag(TAG_PIE + ix);
		aIE.setAlpha(1.0f);
	}

	/**
	 * 同じ絵柄のやつを点滅する
	 */
	private boolean samePie(int ix) {
		// Attaches a looping fade overlay to each active tile of the same kind: 0.2 s pause, 0.6 s
		// down from 0.3 to 0, 0.5 s back up; the loop count makes it run without a practical end.
		if (!SPUtil.getInstance(getBaseActivity()).isBlink()) return false;

		// The demo tutorial does not blink outside STS_GAME.
		if (flgTuto && noTuto < 0 && sts != STS_GAME) return false;

		Pie aIE=map.getPie(ix);
		if (!aIE.isActive()) return true;

		int suu=aIE.getSuuSame();
		for (int ii = 0; ii < suu; ii++) {
			Pie ie2=aIE.getSame(ii);
			if (!ie2.isActive()) continue;

			Sprite sprite=(Sprite) getChildByTag(
					TAG_PIE + ie2.y * map.getSuuYoko() + ie2.x);

			Sprite spr = getBaseActivity().getResourceUtil().getSprite("pie/blink.png");
		  spr.setPosition(sprite.getWidth() / 2,
		  		sprite.getHeight() / 2);
		  spr.setAlpha(0.3f);
		  spr.registerEntityModifier(new LoopEntityModifier(
			      new SequenceEntityModifier(
			      		new DelayModifier(0.2f),
			          new AlphaModifier(0.6f, 0.3f, 0),
			          new AlphaModifier(0.5f, 0, 0.3f)),
			      999999999));
			sprite.attachChild(spr);
		}
		return false;
	}

	private void samePieOff() {
		// Removing every tile sprite's children clears all blink overlays; every cell needs a
		// sprite, which viewPies provides.
		int ix = 0;
		for (int jj = 0; jj < map.getSuuTate(); jj++) {
			for (int ii = 0; ii < map.getSuuYoko(); ii++, ix++) {
				Sprite sprite=(Sprite) getChildByTag(
						TAG_PIE + ix);
				sprite.detachChildren();
			}
		}
	}

	private void samePieOnOrOff() {
		if (map.isStock() &&
				SPUtil.getInstance(getBaseActivity()).isBlink()) {
			samePie(map.getStockIx());
		} else {
			samePieOff();
		}
	}

	private void getPies(int ix, int op) {
		// Both tiles fade out over 0.5 s and any route drawn while hovering fades with them.
		Sprite a=(Sprite) getChildByTag(TAG_PIE + ix);
		a.registerEntityModifier(new FadeOutModifier(0.5f));

		Sprite b=(Sprite) getChildByTag(TAG_PIE + op);
		b.registerEntityModifier(new FadeOutModifier(0.5f));

		Util.log("MainScene#getPies ix0=" + ix + " ix1=" + op);

		animKeiros();
	}

	private void getPiesAns(int ix, int op) {
		// Answer playback first half-dims both tiles and fades them after 0.6 s; tutorials also
		// draw the route and fade it after the same delay.
		Sprite a=(Sprite) getChildByTag(TAG_PIE + ix);
		getPieAnsAnm(a);

		Sprite b=(Sprite) getChildByTag(TAG_PIE + op);
		getPieAnsAnm(b);

		if (flgTuto) {
			viewLines(map.getPie(ix));
			animKeiros(0.6f);
		}
	}

	private void getPieAnsAnm(Sprite spr) {
		spr.setAlpha(0.5f);
		spr.registerEntityModifier(new SequenceEntityModifier(
				new DelayModifier(0.6f),
				new FadeOutModifier(0.5f)
		));
	}

	private void undoPie() {
		// map.unDo returns the two restored cells, or null when nothing was undone; the hint is
		// cleared and the board saved either way.
		int[] opIx=map.unDo();
		clearHint(true);
		saveGame();

		Util.log("MainScene#undoPie pies=" + opIx);
		if (opIx == null) return;

		Sprite a=(Sprite) getChildByTag(TAG_PIE + opIx[0]);
		a.registerEntityModifier(new FadeInModifier(0.5f));

		Sprite b=(Sprite) getChildByTag(TAG_PIE + opIx[1]);
		b.registerEntityModifier(new FadeInModifier(0.5f));

		viewShurui(map.checkNow());
	}

	private void viewPie(int ix, boolean flg) {
		// Sets the cell sprite fully visible or invisible.
		Sprite a=(Sprite) getChildByTag(TAG_PIE + ix);
		if (flg) {
			a.setAlpha(1);
			Util.log("MainScene#viewPie 1.0");
		} else {
			a.setAlpha(0);
			Util.log("MainScene#viewPie 0.0");
		}
	}

	private void hideLines() {
		// Routes are drawn only in tutorials, so there is nothing to remove otherwise.
		if (!flgTuto) return;

		for (int ii = 0; ii < SUU_KEIRO; ii++) {
			Sprite spr=(Sprite) getChildByTag(TAG_KEIRO + ii);
			if (spr != null) spr.detachSelf();
			spr=(Sprite) getChildByTag(TAG_KEIRO_KADO + ii);
			if (spr != null) spr.detachSelf();
		}
	}

	private Sprite startKeiro(int index, float x, float y, float w, float h, int kind) {
		// Reuses the sprite for this index when present; viewLines passes kind 1 for vertical and
		// 0 for horizontal segments.
		Sprite spr=(Sprite) getChildByTag(TAG_KEIRO + index);
		if (spr == null) {
			spr=getBaseActivity().getResourceUtil().getSprite("line" + kind + ".png");
			this.attachChild(spr);
			spr.setTag(TAG_KEIRO + index);
		}
		spr.setPosition(x, y);
		spr.setSize(w, h);
		return spr;
	}

	private Sprite startKeiroKado(int index, float x, float y, float w, float h) {
		// viewLines clears all corners first, so corners are made fresh here and the label,
		// suuLine - index - 1, matches the current route, e.g. with 3 segments corners 0 and 1
		// read 2 and 1.
		Sprite spr=(Sprite) getChildByTag(TAG_KEIRO_KADO + index);
		if (spr == null) {
			spr=getBaseActivity().getResourceUtil().getSprite("lineKado.png");
			textOnKado(spr, map.suuLine - index - 1);
			this.attachChild(spr);
			// Draw order 999 puts corners over the segments once viewLines sorts the children.
			spr.setZIndex(999);
			spr.setTag(TAG_KEIRO_KADO + index);
		}
		spr.setPosition(x, y);
		spr.setSize(w, h);
		return spr;
	}

	private Text textOnKado(IEntity spr, int iKaku) {
		// A black copy offset by (+1, -1) acts as a shadow under the coloured number, red for 3 or
		// more and blue otherwise.
		String js = "" + iKaku;
		Text text = new Text(0, 0, fontNormal, js, getBaseActivity().getVertexBufferObjectManager());
		text.setSize(spr.getWidth(), spr.getHeight());
		text.setPosition(spr.getWidth() / 2 + 1, spr.getHeight() / 2 - 1);
		text.setColor(Color.BLACK);
		spr.attachChild(text);

		text = new Text(0, 0, fontNormal, js, getBaseActivity().getVertexBufferObjectManager());
		text.setSize(spr.getWidth(), spr.getHeight());
		text.setPosition(spr.getWidth() / 2, spr.getHeight() / 2);
		text.setColor((iKaku >= 3) ? Color.RED : Color.BLUE);
		spr.attachChild(text);
		return text;
	}

	private void animKeiros() {
		animKeiros(0.0f);
	}

	private void animKeiros(float delay) {
		// Fades every segment and corner after the delay.
		for (int ii = 0; ii < SUU_KEIRO; ii++) {
			Sprite spr=(Sprite) getChildByTag(TAG_KEIRO + ii);
			if (spr != null) {
				spr.registerEntityModifier(getAnmKeiro1(
						delay));
			}
			spr=(Sprite) getChildByTag(TAG_KEIRO_KADO + ii);
			if (spr != null) {
				spr.registerEntityModifier(getAnmKeiro1(
						delay));
			}
		}
	}

	private SequenceEntityModifier getAnmKeiro1(float delay) {
		return new SequenceEntityModifier(
				new DelayModifier(delay),
				new FadeOutModifier(0.5f,
						new IEntityModifier.IEntityModifierListener() {
							@Override
							public void onModifierStarted(IModifier<IEntity> pModifier,
									IEntity pItem) {
							}

							@Override
							public void onModifierFinished(IModifier<IEntity> pModifier,
									IEntity pSprite) {
								// Only the children, the corner labels, are removed when the fade
								// ends; the faded sprites stay attached until hideLines.
								pSprite.detachChildren();
					}
				})
		);
	}

	private void viewLines(Pie first) {
		// Walks from the first tile through the stored route points; a step with unchanged column
		// is vertical, any other horizontal.
		hideLines();

		float nx2 = nx / 2.0f;
		float ny2 = ny / 2.0f;
		float nx4 = nx2 / 2.0f;
		// ny4 is the gap between a cell edge and the corner square centred in the cell, (ny - nx2)
		// / 2, e.g. (87 - 31) / 2 = 28; adding it makes a segment reach the square.
		float ny4 = (ny - nx2) / 2.0f;
		int a = first.x;
		int b = first.y;

		for (int ii = 0; ii < map.suuLine; ii++) {
			if (map.aryLineX[ii] == a) {
				float px0 = (float) getPx(a) + nx2;
				int pp = map.aryLineY[ii] - b;
				// 牌の高さの長さ分だけ減らして
				float pl = (Math.abs(pp) - 1) * getNyf();
				int rl = (pp >= 0) ? +1 : -1;
				float py0 = (float) getPy(b) + ny2;
				float py1 = py0 + ny2 * rl;
				float py2 = py1 + pl * rl;
				// Every segment but the last ends in a corner at the centre of its end cell and is
				// extended to meet it.
				if (ii < map.suuLine - 1) {
				  pl = pl + ny4;
				  startKeiroKado(ii, px0, py2 + ny2 * rl, nx2, nx2);
					py2 = py2 + ny4 * rl;
				}
				// Every segment but the first also starts at the previous corner, so its start
				// moves back by the same gap.
				if (ii > 0) {
					pl = pl + ny4;
					py1 = py1 - ny4 * rl;
				}
				startKeiro(ii, px0, (py1 + py2) / 2, nx2, pl, 1);
			} else {
				float py0 = (float) getPy(b) + ny2;
				int pp = map.aryLineX[ii] - a;
				// 牌の幅の長さ分だけ減らして
				float pl = (Math.abs(pp) - 1) * getNxf();
				int rl = (pp >= 0) ? +1 : -1;
				float px0 = (float) getPx(a) + nx2;
				float px1 = px0 + nx2 * rl;
				float px2 = px1 + pl * rl;
				if (ii < map.suuLine - 1) {
				  pl = pl + nx4;
				  startKeiroKado(ii, px2 + nx2 * rl, py0, nx2, nx2);
					px2 = px2 + nx4 * rl;
				}
				if (ii > 0) {
					pl = pl + nx4;
					px1 = px1 - nx4 * rl;
				}

				startKeiro(ii, (px1 + px2) / 2.0f, py0, pl, nx2, 0);
			}

			a = map.aryLineX[ii];
			b = map.aryLineY[ii];
		}

		// Applies the corners' draw order.
		sortChildren();
	}

	private float getNxf() {
		return (float) nx;
	}

	private float getNyf() {
		return (float) ny;
	}

	private int getPx(int a) {
		// Left edge of column a in screen pixels.
		return x0 + a * nx;
	}

	private int getPy(int b) {
		// Top edge of row b in screen pixels.
		return y0 + b * ny;
	}

	/****** 記録 *****/

	public static int getOpenStg(Context context, int no) {
		// 10問に1
		if (SPUtil.getInstance(context).getMode() == 1) return (no / HARD_OPEN_SUU_OF_STG);

		// Hard mode puts 10 problems in each stage (problem 25 is stage 2); otherwise openStg
		// lists each stage's first problem: with {0, 20, 50, 100}, 30 is stage 1 and 145 is 3 + 45
		// / 20 = 5.
		int[] a = context.getResources().getIntArray(R.array.openStg);
		int last = a.length - 1;

		int b = a[last];
		if (no < b) {
			for (int ii = 0; ii < last; ii++) {
				if (no >= a[ii] && no < a[ii + 1]) {
					return ii;
				}
			}
			// Numbers below the first entry fall back to stage 0.
			return 0;
		}

		// 最後
		int c = no - b;
		c = last + (c / MAX_OPEN_SUU_OF_STG);
		return c;
	}

	public static int getOpenNowStg(Context context) {
		int no=SPReki.getInstance(context).getOpenSuuPlay();
		return getOpenStg(context, no);
	}

	public static int getOpenFromNoOfStg(Context context, int stg) {
		Util.log("MainScene#getOpenFromNoOfStg stgNo=" + stg);
		// 10問に1
		if (SPUtil.getInstance(context).getMode() == 1) return (stg * HARD_OPEN_SUU_OF_STG);

		// The inverse of getOpenStg: stages past the table add 20 per stage, e.g. with the same
		// table stage 5 starts at 100 + 2 * 20 = 140.
		int[] a = context.getResources().getIntArray(R.array.openStg);
		int len = a.length;
		int last = len - 1;

		int b = a[last];
		Util.log("MainScene#getOpenFromNoOfStg suuStg=" + len + " maxNo=" + b);

		if (stg >= len) {
			return b + ((stg - last) * MAX_OPEN_SUU_OF_STG);
		} else {
			return a[stg];
		}
	}

	public static int getOpenToNoOfStg(Context context, int stg) {
		// A stage ends one before the next stage's first problem, e.g. stage 5 covers 140 to 159.
		return getOpenFromNoOfStg(context, stg + 1) - 1;
	}

	public static int getOpenWinFromTo(Context context, int from, int to) {
		// Counts open-play wins over the inclusive range.
		int c = 0;
		for (int ii = from; ii <= to; ii++, from++) {
			if (SPReki.getInstance(context).isOpenWin(ii)) {
				c++;
			}
		}
		return c;
	}

	public static int getOpenWinStg(Context context, int stg) {
		// Open wins within one stage's number range.
		int from = getOpenFromNoOfStg(context, stg);
		int to = getOpenToNoOfStg(context, stg);
		return getOpenWinFromTo(context, from, to);
	}

	/**
	 * 練習だけクリアした数について
	 */
	private static int getPracWinFromTo(Context context, int from, int to) {
		// Counts problems won in practice but never in open play, over the inclusive range.
		int c = 0;
		for (int ix = from; ix <= to; ix++, from++) {
			if (SPReki.getInstance(context).isPracWin(ix) &&
					!SPReki.getInstance(context).isOpenWin(ix)) {
				c++;
			}
		}
		return c;
	}

	/**
	 * 練習または本番でクリアした数
	 */
	public static int getPastWinFromTo(Context context, int from, int to) {
		// Counts problems won in either practice or open play, over the inclusive range.
		int c = 0;
		for (int ix = from; ix <= to; ix++) {
			if (SPReki.getInstance(context).isPracWin(ix) ||
					SPReki.getInstance(context).isOpenWin(ix)) {
				c++;
			}
		}
		return c;
	}

	/**
	 * パーフェクトかどうか
	 */
	public static boolean isPerfect(Context context) {
		// Uses the current mode and course.
		return isPerfect(context,
				SPUtil.getInstance(context).getMode(),
				SPUtil.getInstance(context).getCourse());
	}

	/**
	 * パーフェクトかどうか
	 */
	public static boolean isPerfect(Context context, int mode, int course2) {
		// True when every problem from 0 to max - 1 has a win of either kind.
		int max = InitialScene.getSuuMaxOfMdCs(mode, course2);
		return getPastWinFromTo(context, 0, max - 1) == max;
	}

	public static int getPracWinStg(Context context, int stg) {
		// Practice-only wins within one stage.
		int from = getOpenFromNoOfStg(context, stg);
		int to = getOpenToNoOfStg(context, stg);
		return getPracWinFromTo(context, from, to);
	}

	public static int getPastWinStg(Context context, int stg) {
		// Wins of either kind within one stage.
		int from = getOpenFromNoOfStg(context, stg);
		int to = getOpenToNoOfStg(context, stg);
		return getPastWinFromTo(context, from, to);
	}

	/** 決着済の勝利数（進行中のステージ以外） */
	public static int getOpenWinSumi(Context context) {
		// Open wins over all stages before the current one; 0 during the first stage.
		int stgNow=getOpenNowStg(context);
		if (stgNow <= 0) return 0;
		int from=getOpenFromNoOfStg(context, 0);

		// 進行中以外
		return getOpenWinFromTo(context, from, getOpenToNoOfStg(context, stgNow - 1));
	}

	public static int getPastWinSumi(Context context) {
		// Same range as getOpenWinSumi, counting wins of either kind.
		int stgNow=getOpenNowStg(context);
		if (stgNow <= 0) return 0;
		int from=getOpenFromNoOfStg(context, 0);

		return getPastWinFromTo(context, from,
				getOpenToNoOfStg(context, stgNow - 1));
	}

	public static int getOpenSuuClr(Context context) {
		// Counts earlier stages whose every problem was won in open play.
		int nowStg=getOpenNowStg(context);

		int c=0;
		for (int ii = 0; ii < nowStg; ii++) {
			int from=getOpenFromNoOfStg(context, ii);
			int to=getOpenToNoOfStg(context, ii);
			int winSumi=getOpenWinFromTo(context, from, to);

			if (winSumi >= to - from + 1) {
				c++;
			}
		}
		return c;
	}

	public static int getPastSuuClr(Context context) {
		// Counts earlier stages whose every problem was won in either mode.
		int nowStg=getOpenNowStg(context);

		int c=0;
		for (int ii = 0; ii < nowStg; ii++) {
			int from=getOpenFromNoOfStg(context, ii);
			int to=getOpenToNoOfStg(context, ii);
			int winSumi=getPastWinFromTo(context, from, to);

			if (winSumi >= to - from + 1) {
				c++;
			}
		}
		return c;
	}

	/** 現在の連勝数 */
	public static int getNowRen(SPReki instance) {
		// Streak length is the play count minus the streak start; a negative start or a start
		// beyond the count gives 0.
		int from = instance.getOpenRenFrom();
		if (from < 0) return 0;
		int now = instance.getOpenSuuPlay();
		int ren = now - from;
		if (ren < 0) return 0;
		return ren;
	}

	/** 現在の連勝数 */
	public static int getNowRen(Context context) {
		// Reads the streak from the saved records for this context.
		return getNowRen(SPReki.getInstance(context));
	}

	public static boolean isAlreadyStartRen(Context context) {
		return true;
	}

	private static boolean isNowStartRen(Context context) {
		return false;
	}
}
