/*
 * Process-wide cache of AndEngine textures and sounds. The sprite getters load an image from
 * assets/gfx once, keep its texture region by asset name and its atlas for later unloading, and
 * return a new sprite over the shared region on each call. All state is static, so every object
 * returned by getInstance sees the same pools; resetAllTexture only forgets regions, while
 * resetAllTexture2 also unloads the atlases. Sound effects and music live in index-addressed
 * arrays filled by loadSes and loadBgms, and nowBgm tracks which track startBgm, pauseBgm and
 * restartBgm act on.
 */
package jp.telnono.shisen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.andengine.util.debug.Debug;

/**
 * リソース変数をキャッシュとして持っておくクラス
 */
public class ResourceUtil {
	/**
	 * Cleared by resetAllTexture, so the next getInstance call rebinds the activity.
	 */
	private static ResourceUtil self = null;
	private static HashMap<String, ITextureRegion> textureRegionPool;
	private static HashMap<String, TiledTextureRegion> tiledTextureRegionPool;
	private static BaseGameActivity gameActivity;
	private static List<BitmapTextureAtlas> btaPool;
	private static List<BuildableBitmapTextureAtlas> bbtaPool;
	private static Sound[] ses;
	private static Music[] bgms;
	/**
	 * Index into bgms of the selected track; -1 means no track is selected.
	 */
	private static int nowBgm = -1;
	
	private ResourceUtil() {}

	/**
	 * リソースの保持キャッシュが初期化されていない場合、または引数がnullの場合は初期化します。
	 * @param baseActivity
	 * @return
	 */
	public static ResourceUtil getInstance(BaseGameActivity baseActivity) {
		// A null activity also forces a fresh instance and is stored as is; the pools outlive it
		// and are created only while still null.
		if (self == null || baseActivity == null) {
			self = new ResourceUtil();
			gameActivity = baseActivity;
			BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		}
		if (textureRegionPool == null) {
			textureRegionPool = new HashMap<String, ITextureRegion>();
		}
		if (tiledTextureRegionPool == null) {
			tiledTextureRegionPool = new HashMap<String, TiledTextureRegion>();
		}
		if (btaPool == null) {
			btaPool = new ArrayList<BitmapTextureAtlas>();
		}
		if (bbtaPool == null) {
			bbtaPool = new ArrayList<BuildableBitmapTextureAtlas>();
		}
		
		return self;
	}

	/**
	 * スプライトを返します。
	 * @param assetName
	 * @return
	 */
	public Sprite getSprite(String assetName) {
		Sprite ret;

		// On a hit the cached region is reused and nothing is loaded again, but each call still
		// returns a distinct Sprite.
		if (textureRegionPool.containsKey(assetName)) {
			ret = new Sprite(0, 0, textureRegionPool.get(assetName), gameActivity.getVertexBufferObjectManager());
			ret.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			InputStream stream = null;
			try {
				// The bitmap is decoded only to read its size; the region factory below loads the
				// texture itself from the same asset.
				stream = gameActivity.getResources().getAssets().open("gfx/" + assetName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The atlas is rounded up to a power of two at least one pixel larger than the image,
			// e.g. a 100x40 image gets a 128x64 atlas.
			BitmapTextureAtlas bta = new BitmapTextureAtlas(
				gameActivity.getTextureManager(),
				getTwoPowerSize(bitmap.getWidth()),
				getTwoPowerSize(bitmap.getHeight()),
				TextureOptions.BILINEAR_PREMULTIPLYALPHA
			);
			gameActivity.getEngine().getTextureManager().loadTexture(bta);
			TextureRegion tr = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bta, gameActivity, assetName, 0, 0);
			ret = new Sprite(0, 0, tr, gameActivity.getVertexBufferObjectManager());
			ret.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			textureRegionPool.put(assetName, tr);
			// The atlas is kept so that resetAllTexture2 can unload it later.
			btaPool.add(bta);
		}
		
		return ret;
	}

	/** アニメーションスプライトを返します。 */
	public AnimatedSprite getAnimatedSprite(String assetName, int cols, int rows) {
		AnimatedSprite ret;
		
		if (tiledTextureRegionPool.containsKey(assetName)) {
			ret = new AnimatedSprite(0, 0, tiledTextureRegionPool.get(assetName), gameActivity.getVertexBufferObjectManager());
			ret.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			InputStream stream = null;
			try {
				stream = gameActivity.getResources().getAssets().open("gfx/" + assetName);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			BitmapTextureAtlas bta = new BitmapTextureAtlas(
				gameActivity.getTextureManager(),
				getTwoPowerSize(bitmap.getWidth()),
				getTwoPowerSize(bitmap.getHeight()),
				TextureOptions.BILINEAR_PREMULTIPLYALPHA
			);
			gameActivity.getTextureManager().loadTexture(bta);
			// The image is split into cols by rows tiles. A cache hit ignores cols and rows, so
			// later calls get the tiling from the first call.
			TiledTextureRegion ttr = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bta, gameActivity, assetName, 0, 0, cols, rows);
			ret = new AnimatedSprite(0, 0, ttr, gameActivity.getVertexBufferObjectManager());
			ret.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			tiledTextureRegionPool.put(assetName, ttr);
			btaPool.add(bta);
		}
		
		return ret;
	}

	/**
	 * ボタンスプライトを返します。
	 * @param assetNameUp 指を離しているときのアセット
	 * @param assetNameDown
	 * @return
	 */
	public ButtonSprite getButtonSprite(String assetNameUp, String assetNameDown) {
		ButtonSprite ret;

		// Both states must already be cached; if either one is missing, both are loaded again into
		// a new atlas.
		if (textureRegionPool.containsKey(assetNameUp) &&
				textureRegionPool.containsKey(assetNameDown)) {
			ret = new ButtonSprite(
				0, 0,
				textureRegionPool.get(assetNameUp),
				textureRegionPool.get(assetNameDown),
				gameActivity.getVertexBufferObjectManager()
			);
			ret.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			InputStream stream = null;
			try {
				stream = gameActivity.getResources().getAssets().open("gfx/" + assetNameUp);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The width is doubled because both images are packed into one atlas, which is sized
			// from the up image alone; e.g. a 100x50 up image gives 256x64.
			BuildableBitmapTextureAtlas bbta = new BuildableBitmapTextureAtlas(
				gameActivity.getTextureManager(),
				getTwoPowerSize(bitmap.getWidth() * 2),
				getTwoPowerSize(bitmap.getHeight())
			);
			TextureRegion tru = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bbta, gameActivity, assetNameUp);
			TextureRegion trd = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bbta, gameActivity, assetNameDown);
			try {
				// BlackPawn packs the two regions with zero spacing and padding. A build failure
				// is only logged, and the regions are still cached and used.
				bbta.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 0, 0));
				bbta.load();
			} catch (final ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
			textureRegionPool.put(assetNameUp, tru);
			textureRegionPool.put(assetNameDown, trd);
			bbtaPool.add(bbta);
			ret = new ButtonSprite(0, 0, tru, trd, gameActivity.getVertexBufferObjectManager());
			ret.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		
		return ret;
	}

	/** オンメモリのキャッシュをすべてクリアします。 */
	public void resetAllTexture() {
		// Only the region maps are emptied; the atlases stay loaded and listed until
		// resetAllTexture2 runs.
		self = null;
		textureRegionPool.clear();
		tiledTextureRegionPool.clear();
	}

	/** オンメモリのリソースをすべてリリースします。 */
	public void resetAllTexture2() {
		// After the regions are forgotten, each atlas in both lists is unloaded and stripped of
		// its sources, and then both lists are emptied.
		resetAllTexture();

		if (btaPool.size() > 0) {
			for (int i=0; i<btaPool.size(); i++) {
				BitmapTextureAtlas bta = btaPool.get(i);
				bta.unload();
				bta.clearTextureAtlasSources();
			}
		}
		btaPool.clear();

		if (bbtaPool.size() > 0) {
			for (int i=0; i<bbtaPool.size(); i++) {
				BuildableBitmapTextureAtlas bbta = bbtaPool.get(i);
				bbta.unload();
				bbta.clearTextureAtlasSources();
			}
		}
		bbtaPool.clear();
	}

	/**
	 * SEとしてロードします。
	 * @param seNms SE一覧配列
	 */
	public void loadSes(String[] seNms) {
		try {
			// An IOException leaves the array partly filled, and the null slots after the failing
			// entry are skipped by playSound.
			ses = new Sound[seNms.length];
			for (int i=0; i<ses.length; i++) {
				ses[i] = SoundFactory.createSoundFromAsset(gameActivity.getSoundManager(), gameActivity, seNms[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * SEを再生します。
	 * @param index SE位置です。
	 */
	public void playSound(int index) {
		// Nothing plays when sound is off, no effects are loaded, the index is past the end or the
		// slot is null.
		if (!SPUtil.getInstance(gameActivity).isSound() ||
			ses == null || index >= ses.length || ses[index] == null) {
			return;
		}
		
		float vol = SPUtil.getInstance(gameActivity).getVolSe();
		// The volume is set even when it is zero, and a zero volume then skips playback.
		ses[index].setVolume(vol);
		if (vol == 0) {
			return;
		}
			
		ses[index].play();
	}
	
	public void playSound(final int index, float pDelaySeconds, Entity entity) {
		if (pDelaySeconds == 0) {
			playSound(index);
			return;
		}
		
		// A delayed sound is a one-shot timer registered on the given entity, so it fires only
		// while that entity is being updated.
		entity.registerUpdateHandler(new TimerHandler(pDelaySeconds, new ITimerCallback()
		{
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler)
			{
				playSound(index);
			}
		}));
	}
	
	public void releaseSes() {
		if (ses == null) {
			return;
		}
		
		for (int i=0; i<ses.length; i++) {
			// Empty or already released slots are skipped, and ses is null afterwards, so a second
			// call returns at once.
			if (ses[i] == null || ses[i].isReleased()) {
				continue;
			}
			ses[i].release();
		}
		ses = null;
	}
	
	/**
	 * BGMをロードします。
	 * @param bgmNms BGM一覧配列
	 */
	public void loadBgms(String[] bgmNms) {
		try {
			bgms = new Music[bgmNms.length];
			for (int i=0; i<bgms.length; i++) {
				bgms[i] = MusicFactory.createMusicFromAsset(gameActivity.getMusicManager(), gameActivity, bgmNms[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * BGMを再生します。
	 * @param index BGM番号
	 */
	public void playMusic(int index) {
		// These log calls only report state; the guard below decides whether anything plays.
		Util.log(
			"SceneCommon#playMusic",
			"isSound=" + SPUtil.getInstance(gameActivity).isSound() +
			" bgms=" + bgms
		);
		if (SPUtil.getInstance(gameActivity).isSound() && bgms != null) {
			Util.log(
				"SceneCommon#playMusic",
				"no=" + index + " len=" + bgms.length
			);
		}
		if (SPUtil.getInstance(gameActivity).isSound() &&
			bgms != null && index < bgms.length) {
			Util.log(
				"SceneCommon#playMusic",
				"bgm=" + bgms[index]
			);
		}

		if (!SPUtil.getInstance(gameActivity).isSound() ||
			bgms == null || index >= bgms.length || bgms[index] == null) {
			return;
		}
		Util.log(
			"SceneCommon#playMusic",
			"playing=" + bgms[index].isPlaying() + 
			" release=" + bgms[index].isReleased()
		);

		bgms[index].setVolume(SPUtil.getInstance(gameActivity).getVolBgm());
		// The track loops until stopMusic pauses it.
		bgms[index].setLooping(true);
		bgms[index].play();
	}

	public void stopMusic(int index) {
		if (bgms != null &&
			index < bgms.length &&
			bgms[index] != null &&
			bgms[index].isPlaying()) {
			// The track is paused rather than stopped, so a later play resumes it from the same
			// point.
			bgms[index].pause();
		}
	}

	public void releaseBgms() {
		// stopBgm also clears nowBgm, so a later startBgm with the same index plays again instead
		// of being ignored.
		stopBgm();
		if (bgms == null) {
			return;
		}

		for (int i=0; i<bgms.length; i++) {
			if (bgms[i] == null || bgms[i].isReleased()) {
				continue;
			}
			bgms[i].release();
		}
		bgms = null;
	}

	public void startBgm(int index) {
		// Asking for the track that is already selected does nothing, e.g. calling startBgm(2)
		// twice starts track 2 only once.
		if (index == nowBgm) {
			return;
		}
		
		// The old track is paused before the index changes, because pauseBgm acts on nowBgm.
		pauseBgm();
		nowBgm = index;
		restartBgm();
	}

	public void restartBgm() {
		if (nowBgm < 0) {
			return;
		}
		
		playMusic(nowBgm);
	}
	
	public void pauseBgm() {
		if (nowBgm < 0) {
			return;
		}

		stopMusic(nowBgm);
	}
	
	public void stopBgm() {
		pauseBgm();
		nowBgm = -1;
	}

	/** OpenGLのテクスチャサイズ取得メソッド */
	public int getTwoPowerSize(float size) {
		// The result is the smallest power of two, starting from 64, that is at least size plus
		// one, truncated: 100 gives 128, 127 gives 128, 128 gives 256, and anything below 64 gives
		// 64.
		int i = 64;
		int tsize = (int)(size + 1);
		while (true) {
			if (i >= tsize) {
				break;
			}
			i *= 2;
		}
		
		return i;
	}
}
