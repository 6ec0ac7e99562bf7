/*
 * Runs an AndEngine activity fixed in landscape that starts on a RekiScene and keeps its scenes in
 * the scene list from MultiSceneActivity, whose last entry is treated as the current scene. The
 * music of that top scene is stopped on pause and restarted on resume. The back key goes first to
 * the top scene. If the scene declines it, the activity finishes when one scene remains, or
 * returns to the previous scene otherwise. backToInitial clears the list and finishes, and
 * refreshRunningScene swaps the top entry for a new scene and shows it.
 */
package jp.telnono.shisen;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.WakeLockOptions;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.scene.Scene;

public class RecActivity extends MultiSceneActivity {

	@Override
	protected int getLayoutID() {
		return R.layout.activity_main;
	}

	@Override
	protected int getRenderSurfaceViewID() {
		return R.id.renderview;
	}
	
    // ===========================================================
    // Constants
    // ===========================================================

	static final private int CAMERA_WIDTH  = 1200;
	/**
	 * RatioResolutionPolicy is given the 1200 by 720 ratio and keeps that aspect ratio on any
	 * screen. The camera itself uses MainActivity.W and H.
	 */
	static final private int CAMERA_HEIGHT = 720;

	/* メニューのテスト */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
 
		Button btn = new Button(this);
	    btn.setText("(30,60) WCxWC");
	    
	    //コンストラクタで位置とサイズを設定する
	    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
	    				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
	    				AbsoluteLayout.LayoutParams.WRAP_CONTENT,
	    				30, 60);
	    btn.setLayoutParams(params);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.log("RecActivity#onDestroy");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// A missing list, an empty list and a null top entry are all checked before the top
			// scene is touched. Any exception from stopping the music is caught and printed, so
			// onPause still completes.
			if (this.getSceneArray() != null
					&& this.getSceneArray().size() > 0
					&& this.getSceneArray().get(this.getSceneArray().size()-1) != null) {
				KeyListenScene scene = this.getSceneArray().get(this.getSceneArray().size()-1);
			    scene.stopMusic();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		try {
			// Mirrors onPause, restarting the music of the same top scene.
			if (this.getSceneArray() != null
					&& this.getSceneArray().size() > 0
					&& this.getSceneArray().get(this.getSceneArray().size()-1) != null) {
				KeyListenScene scene = this.getSceneArray().get(this.getSceneArray().size()-1);
			    scene.restartMusic();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

	@Override
	public EngineOptions onCreateEngineOptions() {
		Camera camera = new Camera(
			0, 0, MainActivity.W, MainActivity.H);
		// スクリーンの大きさにEngineOptionOcjectを
		/* Create the engine options. */
		final EngineOptions engineOptions = new EngineOptions(
				true, 
				ScreenOrientation.LANDSCAPE_FIXED, /* 横固定 */
					new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT),
					camera
		);
	    // 音を有効に。
		engineOptions.getAudioOptions().setNeedsSound(true);
	    // SCREEN_DIM lets the screen dim but keeps it on while the activity runs.
	    engineOptions.setWakeLockOptions(WakeLockOptions.SCREEN_DIM);
		/* Return the options. */
		return engineOptions;
	}

	@Override
	protected Scene onCreateScene() {

		// 音を鳴らすためのパス指定
		SoundFactory.setAssetBasePath("mfx/");
		MusicFactory.setAssetBasePath("mfx/");
		
		getEngine().registerUpdateHandler(new IUpdateHandler( ){
			public void onUpdate(float pSecondsElapsed) {
			}
			public void reset() {
			}
		});
		// The first scene is added to the list before it is returned, so it is the bottom entry
		// that the back-key logic counts.
		RekiScene scene = new RekiScene(this);
		getSceneArray().add(scene);
		return scene;
	}

	public void appendScene(KeyListenScene newScene) {
		getSceneArray().add(newScene);
	}
	
	/* 戻るボタンを使ってのシーン切り替え */
	public void backToInitial() {
		// Because the list is cleared before finish, later back-key or lifecycle calls find no
		// scene.
		getSceneArray().clear();
		finish();
	}

	public void refreshRunningScene(KeyListenScene newScene)
	{
		// This needs a non-empty list: with no scenes, size() - 1 is -1 and remove throws.
		getSceneArray().remove(getSceneArray().size()-1);
		getSceneArray().add(newScene);
		getEngine().setScene(newScene);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent pEvent) {

		if(pEvent.getAction() == KeyEvent.ACTION_DOWN
			&& pEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Util.log("RecActivity#dispatchKeyEvent ACTION_DOWN KEYCODE_BACK",
								"suu scene = " + getSceneArray().size());
				// While any scene is present the key is reported as handled, whatever the scene
				// returns.
				if (getSceneArray().size() > 0) {
					KeyListenScene scene = getSceneArray().get(getSceneArray().size()-1); 
					boolean handled = scene.dispatchKeyEvent(pEvent);
					if (!handled) {
						if (getSceneArray().size() == 1) {
						    Util.log("RecActivity#dispatchKeyEvent finish");
						    // The last remaining scene, once it declines the key, is freed when it
						    // is a SceneCommon. Textures are then reset and the activity finishes.
						    // With more scenes, backScene returns to the previous one instead.
						    if (scene instanceof SceneCommon) {
						    	((SceneCommon)scene).free();
						    }
						    getResourceUtil().resetAllTexture();
						    finish();
						} else {
							Util.log("RecActivity#dispatchKeyEvent back scene");
							getResourceUtil().resetAllTexture();
		  		    	backScene();
						}
					}
					return true;
				} else { //scene nothing
					Util.log("RecActivity#dispatchKeyEvent scene nothing");
					// With no scenes, textures are reset and finish is called unless the activity
					// is already finishing. Exceptions are printed, and the key is still reported
					// as handled.
					try {
						getResourceUtil().resetAllTexture();
						if(!this.isFinishing())
							finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			}
			if (pEvent.getAction() == KeyEvent.ACTION_DOWN
				&& pEvent.getKeyCode()   == KeyEvent.KEYCODE_MENU
				&& getSceneArray().size() > 0) {
				// The menu key goes to the top scene, if any, and is then reported as handled.
				KeyListenScene scene = getSceneArray().get(getSceneArray().size()-1); 
				scene.dispatchKeyEvent(pEvent);
				return true;
			}

		    // Any other key, and the menu key when no scene exists, is reported as not handled.
		    return false;
	}

}
