// Stand-in for AndEngine's Engine: runs about 60 frames a second on the main Looper while started (nothing is drawn).
// Each frame runs the runnables queued by runOnUpdateThread, the engine's update handlers, then the current scene.
// Touches from the render view are turned into camera coordinates (y up) and given to the current scene.
package org.andengine.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Engine {
	private static final int FRAMES_PER_SECOND = 60;

	private final Camera mCamera;
	/**
	 * Frames run on the main Looper, so update handlers, scene updates and touch handling all run
	 * on the UI thread here, unlike AndEngine, whose Engine updates on its own UpdateThread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ConcurrentLinkedQueue<Runnable> mUpdateThreadRunnables = new ConcurrentLinkedQueue<Runnable>();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<IUpdateHandler>();
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final SoundManager mSoundManager = new SoundManager();
	private final MusicManager mMusicManager = new MusicManager();
	private Scene mScene;
	private boolean mRunning;
	private long mStartTime;
	private long mLastTime;
	private long mFrames;

	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (!Engine.this.mRunning) {
				return;
			}
			final long now = SystemClock.uptimeMillis();
			final float secondsElapsed = (now - Engine.this.mLastTime) / 1000f;
			Engine.this.mLastTime = now;
			Engine.this.onUpdate(secondsElapsed);
			if (Engine.this.mRunning) {
				Engine.this.scheduleNextFrame(now);
			}
		}
	};

	public Engine(final EngineOptions pEngineOptions) {
		this.mCamera = pEngineOptions.getCamera();
	}

	public void start() {
		if (this.mRunning) {
			return;
		}
		this.mRunning = true;
		this.mStartTime = this.mLastTime = SystemClock.uptimeMillis();
		this.mFrames = 0;
		this.scheduleNextFrame(this.mStartTime);
	}

	public void stop() {
		this.mRunning = false;
		this.mHandler.removeCallbacks(this.mFrame);
	}

	/** Frame n is due at start + n * 1000 / 60 ms, so exactly 60 frames run per second of Looper time. */
	private void scheduleNextFrame(final long pNow) {
		this.mHandler.removeCallbacks(this.mFrame);
		// This gives a fixed 60-per-second schedule, whereas AndEngine's plain Engine has no fixed
		// rate. For example, frame 3 is due at start + 50 ms, and a frame that comes due late
		// restarts the count from now.
		long next = this.mStartTime + ++this.mFrames * 1000 / FRAMES_PER_SECOND;
		if (next <= pNow) {
			this.mStartTime = pNow;
			this.mFrames = 1;
			next = pNow + 1000 / FRAMES_PER_SECOND;
		}
		this.mHandler.postAtTime(this.mFrame, next);
	}

	private void onUpdate(final float pSecondsElapsed) {
		for (int i = this.mUpdateThreadRunnables.size(); i > 0; i--) {
			final Runnable runnable = this.mUpdateThreadRunnables.poll();
			if (runnable == null) {
				break;
			}
			runnable.run();
		}
		for (final IUpdateHandler updateHandler : new ArrayList<IUpdateHandler>(this.mUpdateHandlers)) {
			updateHandler.onUpdate(pSecondsElapsed);
		}
		if (this.mScene != null) {
			this.mScene.onUpdate(pSecondsElapsed);
		}
	}

	/** Queued from any thread; runs at the start of the next frame, never inline. */
	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mUpdateThreadRunnables.add(pRunnable);
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	/**
	 * Touches are mapped straight from view pixels onto the camera, with no touch controller or
	 * resolution-policy letterboxing as in AndEngine. For example, a tap at (240, 400) in a
	 * 480x800 view, with an 800x480 camera at (0, 0), gives x = 240 * 800 / 480 = 400 and y = 480
	 * - 400 * 480 / 800 = 240.
	 */
	public boolean onTouchEvent(final View pView, final MotionEvent pMotionEvent) {
		if (!this.mRunning || this.mScene == null) {
			return false;
		}
		final float w = this.mCamera.getWidth();
		final float h = this.mCamera.getHeight();
		final float viewWidth = pView.getWidth() > 0 ? pView.getWidth() : w;
		final float viewHeight = pView.getHeight() > 0 ? pView.getHeight() : h;
		final float x = this.mCamera.getXMin() + pMotionEvent.getX() * w / viewWidth;
		final float y = this.mCamera.getYMin() + h - pMotionEvent.getY() * h / viewHeight;
		this.mScene.onSceneTouchEvent(new TouchEvent(x, y, pMotionEvent.getActionMasked()));
		return true;
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public Scene getScene() {
		return this.mScene;
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	public SoundManager getSoundManager() {
		return this.mSoundManager;
	}

	public MusicManager getMusicManager() {
		return this.mMusicManager;
	}
}
