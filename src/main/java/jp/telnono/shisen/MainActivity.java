/*
 * Runs the game's engine activity. It builds fixed landscape engine options, starts on an initial
 * scene, and keeps a stack of KeyListenScene objects in the inherited scene array, where the last
 * element counts as the running scene. onCreate does first-launch setup, resolves the server base
 * URL once and prefixes every endpoint name with it, then starts ad and reward loading. Lifecycle
 * callbacks forward pause, resume and destroy to the Reward singleton and stop or restart the top
 * scene's music. The top scene gets back presses first; if it does not handle one, the activity
 * pops scenes, returns to a fresh initial scene, or finishes.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Locale;

import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.WakeLockOptions;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;

public class MainActivity extends MultiSceneActivity implements RewardListener {
	
	/**
	 * The engine update handler polls this flag every frame, clears it and then opens URL_LISTAD,
	 * so each time it is set the page opens once.
	 */
	public static         boolean needListAd          = false;
	/**
	 * These four flags are set once in onCreateScene from installation checks on four package
	 * names, and they stay false until then.
	 */
	public static         boolean ariLine             = false;
	public static         boolean ariTwitter          = false;
	public static         boolean ariWeChat           = false;
	public static         boolean ariWhatsApp         = false;
	
	public static int noMoninf = -1; // 称号を獲得した場合はその称号番号が入る  // これを途中で更新されたらまずい……
	public static int suuMoninf;     // 称号の獲得数  // これを途中で更新されたらまずい……
	public static int winMoninf;     // これを途中で更新されたらまずい……
	
	private static final int CAMERA_WIDTH  = 1280;
	private static final int CAMERA_HEIGHT = 720;
	/**
	 * onCreateEngineOptions fills these: W=1280 and H=720, and W2 and H2 are the halves by right
	 * shift (640 and 360). They stay zero until the engine options are built.
	 */
	public  static       int W;
	public  static       int H;
	public  static       int W2;
	public  static       int H2;
	
	public  static final String        PKGNM_YYYSHISEN2      = "jp.yyy.shisen2";
	public  static final String        URL_LISTAD            = "http://ads.example/checkpb?app_redirect=shisen";
	public  static final String        REF_LISTAD            = "ref.example";
	/**
	 * This holds null until the first onCreate picks a base URL and prefixes the endpoint names
	 * below. Because it is static and the prefixing only runs while it is null, the names are
	 * prefixed once per process even when the activity is recreated.
	 */
	private static       String        URL                   = null;
	private static final String URL_HONBAN            = "https://api.example/shisen/";
	private static final String URL_TEST              = "https://staging.example/test/shisen/";
	/**
	 * This holds a bare script name until onCreate prepends URL, after which it is a full address.
	 * The same holds for each endpoint name down to URL_RANK_COMP_KIKAN.
	 */
	public  static       String        URL_SEND              = "add.php";
	public  static       String        URL_SEND_PASTS        = "addPasts.php";
	public  static       String        URL_GET               = "get.php";
	public  static       String        URL_MONINF            = "moninf.php";
	public  static       String        URL_RANK_ALL          = "rankAll.php";
	public  static       String        URL_RANK_REN          = "rankRen.php";
	public  static       String        URL_RANK_STG          = "rankStg.php";
	public  static       String        URL_RANK_ALL2         = "rankAll2.php";
	public  static       String        URL_RANK_STG2         = "rankStg2.php";
	public  static       String        URL_ADD_PAST1         = "addPast1.php";
	public  static       String        URL_RANK_CLR          = "rankClr.php";
	public  static       String        URL_RANK_TOP          = "rankTop.php";
	public  static       String        URL_OPINION           = "opinion.php";
	public  static       String        URL_NOTICE            = "viewNotice.php";
	public  static       String        URL_RANK_COMP         = "rankComp.php"; // 貢献度ランキング取得
	public  static       String        URL_HKTG_ADD          = "hktgAdd.php";    // 秘伝追加
	public  static       String        URL_HKTG_GET          = "hktgGet.php";    // 秘伝取得
	public  static       String        URL_HKTG_GETOK        = "hktgGetOk.php";  // 秘伝取得OK
	public  static       String        URL_RANK_COMP_KIKAN   = "rankComp2.php"; // 貢献度ランキング取得 期間別
	public  static final int           VER_APP               = 1; // 自分のバージョン  // application用
	public  static final int           VER_RANK              = 1; // 自分のバージョン  // ランキング用
	public  static final int           VER_SV                = 3; // 自分のバージョン  // サーバー系
	public  static final int           VER_HKTG              = 3; // 自分のバージョン  // ★秘伝
	public  static final String        URL_MARKET            = "market://details?id=";
	public  static final String        URL_DOWNLOAD          = "https://play.google.com/store/apps/details?id=";
	/**
	 * startActRec sends this request code and onActivityResult matches it.
	 */
	private static final int REQUEST_TEXT           = 0;
	
	public  static final int           ROW_PG                = 20;    // ★1頁の行数
	public  static final int           SUU_NORMAL            = 10000; // ★通常で生成する問題数
	public  static final int           SUU_HARD              = 150;   // ★高速で生成する問題数
	public  static final int           SUU_OPEN              = 100;   // ★open対象にする問題数
	public  static final int           STG_OK_MODE           = 0;     // ★modeが何ステージ以降か(0原則として言語の基準にする)
	public  static final int           STG_OK_COURSE         = 9;     // ★続きから遊ぶ・見るするコースが何ステージ以降か
	public  static final String        ID_ADMOB_REWARD       = "YOUR_ADMOB_REWARD_UNIT_ID";
	public  static final String        ID_ADMOB_BANNER       = "YOUR_ADMOB_BANNER_UNIT_ID";
	public  static final String        ID_ADMOB2             = "YOUR_ADMOB2_UNIT_ID";
	public  static final String        ID_AD_BANNER_TEST     = "ca-app-pub-3940256099942544/6300978111";
	
	
	@Override
	protected int getLayoutID() {
		return R.layout.activity_main;
	}
	
	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.renderview;
	}
	
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// The loading dialog is shown right after super.onCreate, before any setup work.
		startDlgProg(null, getString(R.string.ma_loading));                 // プログレスダイアログの表示 //
		
		boolean first = SPUtil.getInstance(this).isFirst();  // 初回起動ならショートカットをホームに置く
		Util.log("MainActivity#onCreate", "first=" + first);
		
		// On first launch, intent0 relaunches this same activity as a launcher main entry. It is
		// wrapped as the shortcut target in an install-shortcut broadcast with duplicate=false,
		// and debug builds use a fixed label in place of app_name.
		if (first) {
			Intent intent0 = new Intent();
			intent0.setClassName(getPackageName(), getClass().getName());
			intent0.setAction(Intent.ACTION_MAIN);
			intent0.addCategory(Intent.CATEGORY_LAUNCHER);
			
			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent0);
			Intent.ShortcutIconResource sIconResourceId = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, sIconResourceId);
			
			if (Util.isDebug()) {
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "テスト四川");
			} else {
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
			}
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			intent.putExtra("duplicate", false);
			sendBroadcast(intent);
			// The first-launch mark is cleared and a tutorial is requested, then both are written
			// by save so the state persists.
			SPUtil.getInstance(this).sumiFirst();
			SPUtil.getInstance(this).needTuto(true);  // チュートリアルが必要
			SPUtil.getInstance(this).save();
		}
		
		Util.log("MainActivity#onCreate", "first=" + first + " id=" + SPUtil.getInstance(this).getId() + " id2=" + SPUtil.getInstance(this).getStartDate() + " nm=" + SPUtil.getInstance(this).getName());
		
		// For example, in a release build with no "shisen.server" system property, URL_SEND
		// becomes URL_HONBAN + "add.php". Debug builds always use URL_TEST.
		if (URL == null) {
			if (Util.isDebug()) {
				URL = URL_TEST;  // テスト環境URL
			} else {
				URL = System.getProperty("shisen.server", URL_HONBAN);  // 本番環境URL (the system property points it at a local server)
			}
			URL_SEND              = URL + URL_SEND;
			URL_GET               = URL + URL_GET;
			URL_MONINF            = URL + URL_MONINF;
			URL_RANK_ALL          = URL + URL_RANK_ALL;
			URL_RANK_REN          = URL + URL_RANK_REN;
			URL_RANK_STG          = URL + URL_RANK_STG;
			URL_ADD_PAST1         = URL + URL_ADD_PAST1;
			URL_SEND_PASTS        = URL + URL_SEND_PASTS;
			URL_RANK_ALL2         = URL + URL_RANK_ALL2;
			URL_RANK_STG2         = URL + URL_RANK_STG2;
			URL_RANK_CLR          = URL + URL_RANK_CLR;
			URL_RANK_TOP          = URL + URL_RANK_TOP;
			URL_OPINION           = URL + URL_OPINION;
			URL_NOTICE            = URL + URL_NOTICE;
			URL_RANK_COMP         = URL + URL_RANK_COMP;        // 貢献度ランキング取得
			URL_HKTG_ADD          = URL + URL_HKTG_ADD;         // 秘伝追加
			URL_HKTG_GET          = URL + URL_HKTG_GET;         // 秘伝取得
			URL_HKTG_GETOK        = URL + URL_HKTG_GETOK;       // 秘伝取得OK
			URL_RANK_COMP_KIKAN   = URL + URL_RANK_COMP_KIKAN;  // 貢献度ランキング取得 期間別
		}
		
		if (Util.isDebug()) {
			loadAd2(ID_ADMOB2);                       // 広告動かすだけ
		} else {
			loadAd2(ID_ADMOB2);                       // 広告動かすだけ
		}
		
		// Reward is enabled and its ad is loaded on every create. This activity registers as the
		// listener, so onReward and onRewardClosed come back here.
		Reward.setKanou(true);
		Reward.getInstance(this, this).loadAd();  // 常にリワードを読み込み
	}
	
	/**
	 * This replaces the JVM default Locale and pushes a Configuration carrying only that locale
	 * into the base context's resources.
	 */
	private void setLocale(Locale language) {
		Locale.setDefault(language);
		
		Configuration config = new Configuration();
		config.locale = language;
		
		getBaseContext().getResources().updateConfiguration(config, null);
	}
	
	/**
	 * This returns the last, topmost entry, or null when the array is null or empty; every caller
	 * checks for null.
	 */
	private KeyListenScene getNowScene() {
		if (getSceneArray() != null && getSceneArray().size() > 0) {
			return getSceneArray().get(getSceneArray().size() - 1);
		}
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.log("MainActivity#onDestroy");
		Reward.getInstance(this, null).onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Any failure while pausing the reward, dropping textures or stopping music is printed and
		// swallowed, so onPause still completes after super.onPause.
		try {
			KeyListenScene nowScene = getNowScene();
			Reward.getInstance(this, null).onPause();
			getResourceUtil().resetAllTexture();
			if (nowScene != null) {
				nowScene.stopMusic();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fullscreen is applied again on every resume, before the reward is resumed and the top
		// scene's music restarts.
		Util.setFullscreen(this);
		
		try {
			KeyListenScene nowScene = getNowScene();
			Reward.getInstance(this, null).onResume();
			if (nowScene != null) {
				nowScene.restartMusic();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public EngineOptions onCreateEngineOptions() {
		W  = CAMERA_WIDTH;
		H  = CAMERA_HEIGHT;
		// A right shift by one halves the size: 1280 >> 1 = 640 and 720 >> 1 = 360.
		W2 = W >> 1;
		H2 = H >> 1;
		final Camera camera = new Camera(0, 0, W, H);
		boolean fullscreen = true;
		// EngineOptions receives false on API 19 and later and true below that.
		if (Build.VERSION.SDK_INT >= 19) { // kitkat以降
			fullscreen = false;   // falseで全画面
		}
		// RatioResolutionPolicy keeps the 1280:720 aspect ratio whatever the screen size, and the
		// orientation is locked to landscape.
		final EngineOptions engineOptions = new EngineOptions(fullscreen, ScreenOrientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(W, H), camera);
		engineOptions.getAudioOptions().setNeedsSound(true);
		engineOptions.setWakeLockOptions(WakeLockOptions.SCREEN_DIM);
		return engineOptions;
	}
	
	@Override
	protected Scene onCreateScene() {
		// Sound and music assets load relative to mfx/. These paths are set before InitialScene is
		// created so that any scene loading audio sees them.
		SoundFactory.setAssetBasePath("mfx/");
		MusicFactory.setAssetBasePath("mfx/");
		
		// This handler runs every engine frame. It calls updateByActivity(0, 0) only while the
		// engine's current scene is a MainScene, and it services needListAd.
		getEngine().registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (getEngine().getScene() instanceof MainScene) {
					((MainScene) getEngine().getScene()).updateByActivity(0, 0);
				}
				if (needListAd) {
					needListAd = false;
					Util.openUrl(MainActivity.this, URL_LISTAD);  // リストアドを開く
				}
			}
			
			@Override
			public void reset() {
			}
		});
		
		InitialScene initialScene = new InitialScene(this);
		// The initial scene becomes the first and only stack entry and is returned as the engine's
		// starting scene.
		getSceneArray().add(initialScene);
		
		ariLine     = appInstalledOrNot("jp.naver.line.android");
		ariWhatsApp = appInstalledOrNot("com.whatsapp");
		ariWeChat   = appInstalledOrNot("com.tencent.mm");
		ariTwitter  = appInstalledOrNot("com.twitter.android");
		
		return initialScene;
	}
	
	
	@Override
	public void appendScene(KeyListenScene scene) {
		// This only pushes onto the stack and leaves the engine's displayed scene unchanged.
		getSceneArray().add(scene);
	}
	
	@Override
	public void backToInitial() {
		// This needs a non-empty array, because get(size - 1) would throw on an empty one. Only
		// the top scene is freed before the whole stack is cleared. A new InitialScene then
		// becomes both the sole stack entry and the engine scene.
		KeyListenScene scene = getSceneArray().get(getSceneArray().size() - 1);
		if (scene instanceof SceneCommon) {
			((SceneCommon) scene).free();
		}
		getSceneArray().clear();
		InitialScene nextScene = new InitialScene(this);
		getSceneArray().add(nextScene);
		getEngine().setScene(nextScene);
	}
	
	@Override
	public void refreshRunningScene(KeyListenScene scene) {
		// The top entry is replaced by scene: the old one is removed and freed if it is a
		// SceneCommon, and the new one is pushed and shown.
		KeyListenScene nowScene = getSceneArray().remove(getSceneArray().size() - 1);
		if (nowScene instanceof SceneCommon) {
			((SceneCommon) nowScene).free();
		}
		getSceneArray().add(scene);
		getEngine().setScene(scene);
	}
	
	// キーイベント
	@SuppressWarnings("deprecation")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// For example, with the stack [Initial, A] and A not handling back, A is freed and, since
		// the size is 2, backToInitial builds a fresh InitialScene. With [Initial, A, B], B is
		// freed and backScene() is used. With a single scene, it is freed and finishAct ends the
		// activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (getSceneArray().size() > 0) {
				Util.log("MainActivity#dispatchKeyEvent ACTION_DOWN KEYCODE_BACK", "suu scene = " + getSceneArray().size());
				KeyListenScene scene = getSceneArray().get(getSceneArray().size() - 1);
				boolean handled = scene.dispatchKeyEvent(event);  // ★sceneにKEYCODE_BACK等を処理させる
				if (!handled) {
					if (getSceneArray().size() == 1) { // 入力キーなし&sceneが1つだけなら終了
						Util.log("MainActivity#dispatchKeyEvent finish");
						if (scene instanceof SceneCommon) {
							((SceneCommon) scene).free();
						}
						finishAct();
					} else {// 入力キーなし&sceneが1つだけでなければ1つ前のsceneへ
						Util.log("MainActivity#dispatchKeyEvent back scene");
						// Textures, background music and sound effects are released before leaving
						// the scene.
						getResourceUtil().resetAllTexture2();
						getResourceUtil().releaseBgms();
						getResourceUtil().releaseSes();
						if (scene instanceof SceneCommon) {
							((SceneCommon) scene).free();
						}
						if (getSceneArray().size() == 2) { // initialと消される予定のscene しかないならinitialに行く
							backToInitial();
						} else {
							backScene();
						}
					}
				}
				// Every back press is consumed while scenes exist, so the system's default back
				// handling never runs here.
				return true;
			} else {
				Util.log("MainActivity#dispatchKeyEvent scene nothing");
				try {
					finishAct();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& getSceneArray().size() > 0) {
			KeyListenScene scene = getSceneArray().get(getSceneArray().size() - 1);
			scene.dispatchKeyEvent(event);
			return true;
		}
		
		// Other keys and all ACTION_UP events return false, and super.dispatchKeyEvent is not
		// called.
		return false;
	}
	
	
	
	public void startActRec() {
		// This opens ActRec with a "text" extra and expects the result under REQUEST_TEXT.
		Intent intent = new Intent(this, ActRec.class);
		intent.putExtra("text", "xxx");
		startActivityForResult(intent, REQUEST_TEXT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_TEXT) {
			// The extra is read only when the result is RESULT_OK and the extras bundle is
			// present.
			if (resultCode == RESULT_OK) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String text = extras.getString("text");
				}
			}
		}
	}
	
	
	// 指定パッケージのアプリがインストール済みか
	private boolean appInstalledOrNot(String uri) {
		// getPackageInfo throws for a package that is not installed. Any exception here counts as
		// "not installed", so the method never throws.
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (Exception e) {
			app_installed = false;
		}
		return app_installed;
		
	}
	
	@Override
	public void onReward(int amount) {
		Util.log("MainActivity#onReward", "amount=" + amount);
		try {
			// The hint flag is stored in SPGame2 for the current mode, practice or not as SPGame
			// reports it, and then saved. A running MainScene is then told to show the rewarded
			// hint.
			SPGame2.getInstance(this).setHint(true, SPGame.getInstance(this).isPractice());
			SPGame2.getInstance(this).save();
			
			KeyListenScene scene = getNowScene();
			if (scene != null && scene instanceof MainScene) {
				((MainScene) scene).viewHintRewarded();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If granting the hint fails, an alert with a no-op button listener shows the
			// rewardError2 message.
			startAlert(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, null, null, getString(R.string.rewardError2), getString(R.string.ms_hint_reward_yes), null, null);
		}
	}
	
	@Override
	public void onRewardClosed(int amount) {
		Util.log("MainActivity#onRewardClosed", "amount=" + amount);
		// Background music resumes through the ResourceUtil singleton once the reward ad closes.
		ResourceUtil.getInstance(this).restartBgm();
	}
	
	@Override
	public void onRewardOpened() {
	}
	
	/**
	 * This returns 0 for any context.
	 */
	public static int getRenFromStg(Context context) {
		return 0;
	}
}
