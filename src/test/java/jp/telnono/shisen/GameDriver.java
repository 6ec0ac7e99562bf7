package jp.telnono.shisen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.text.Text;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as the start joins it: the game-server stand-in, MainActivity, taps through the render view. */
public class GameDriver {
	static GameServer server;

	public ActivityController<? extends MultiSceneActivity> controller;
	public MultiSceneActivity activity;

	public GameDriver() {
		// One server per test JVM, on a free port (0), shared by every driver; the app finds it
		// through the system property.
		if (server == null) {
			server = GameServer.start(0);
			System.setProperty("shisen.server", server.getBaseUrl());
		}
		// A new install: the app's singletons start empty, as in a fresh process.
		for (Class<?> c : new Class<?>[] { SPUtil.class, SPReki.class, SPRank.class, SPGame.class, SPGame2.class, Reward.class }) {
			setStatic(c, "instance", null);
		}
		setStatic(ResourceUtil.class, "self", null);
		MainActivity.noMoninf = -1;
		MainActivity.needListAd = false;
	}

	static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public GameDriver start() {
		return start(MainActivity.class);
	}

	public GameDriver start(Class<? extends MultiSceneActivity> c) {
		// setup() runs create, start and resume; the idle lets the title appear.
		controller = Robolectric.buildActivity(c).setup();
		activity = controller.get();
		idle(3);
		return this;
	}

	/** Plays the game for the given seconds. */
	public void idle(double seconds) {
		// Advances the paused main looper's clock; 0.05 s is 50 ms, and parts of a millisecond are
		// dropped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** Plays on while worker threads (uploads, downloads) run, until the condition holds. */
	public void waitFor(BooleanSupplier condition, double seconds) {
		// Wall-clock time, since worker threads run in real time while the looper only moves when
		// idled.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen:\n" + dump());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle(0.1);
		}
	}

	public void waitForText(String text) {
		waitFor(() -> texts().contains(text), 30);
	}

	public Scene scene() {
		return activity.getEngine().getScene();
	}

	/** The scene shown on top: the open popup, else the scene. */
	public Scene top() {
		Scene s = scene();
		while (s.hasChildScene()) {
			s = s.getChildScene();
		}
		return s;
	}

	/** A touch at a camera point (1280x720, y up), through the render view as a finger gives it. */
	public void touch(int action, float cx, float cy) {
		View v = activity.findViewById(R.id.renderview);
		// Camera to view pixels: cx 640 lands at half the view's width.
		float x = cx * v.getWidth() / MainActivity.W;
		// The camera's y runs up and the view's runs down, so cy 720 gives y 0, the top edge.
		float y = (MainActivity.H - cy) * v.getHeight() / MainActivity.H;
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(float cx, float cy) {
		touch(MotionEvent.ACTION_DOWN, cx, cy);
		// A short gap between down and up so the press and the release register separately.
		idle(0.05);
		touch(MotionEvent.ACTION_UP, cx, cy);
		idle(0.5);
	}

	public void tap(IEntity e) {
		float[] p = e.convertLocalCoordinatesToSceneCoordinates(e.getWidth() / 2, e.getHeight() / 2);
		tap(p[0], p[1]);
	}

	/** Taps the button that carries the label, in the popup if one is open. */
	public void tapButton(String label) {
		ButtonSprite b = button(top(), label);
		if (b == null) {
			throw new AssertionError("no button " + label + "; screen:\n" + dump());
		}
		tap(b);
	}

	public ButtonSprite button(IEntity e, String label) {
		for (int i = 0; i < e.getChildCount(); i++) {
			IEntity c = e.getChildByIndex(i);
			// Matches the label's Text but returns the ButtonSprite holding it; child scenes are
			// not searched, which is why callers pass top().
			if (c instanceof Text && e instanceof ButtonSprite && label.equals(((Text) c).getText().toString())) {
				return (ButtonSprite) e;
			}
			ButtonSprite b = button(c, label);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** The first entity of the scene tree (popups included) that carries the tag. */
	public IEntity byTag(IEntity e, int tag) {
		for (int i = 0; i < e.getChildCount(); i++) {
			IEntity c = e.getChildByIndex(i);
			IEntity r = c.getTag() == tag ? c : byTag(c, tag);
			if (r != null) {
				return r;
			}
		}
		// Child scenes are searched only after the scene's own entities, so a scene entity wins
		// over a popup's with the same tag.
		return e instanceof Scene && ((Scene) e).hasChildScene() ? byTag(((Scene) e).getChildScene(), tag) : null;
	}

	/** The texts of the scene and its popups. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		collect(scene(), out);
		return out;
	}

	private void collect(IEntity e, List<String> out) {
		if (e instanceof Text && e.isVisible()) {
			out.add(((Text) e).getText().toString());
		}
		for (int i = 0; i < e.getChildCount(); i++) {
			collect(e.getChildByIndex(i), out);
		}
		if (e instanceof Scene && ((Scene) e).hasChildScene()) {
			collect(((Scene) e).getChildScene(), out);
		}
	}

	/** The Android dialog on top, if one shows. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog counts only while it still shows.
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts of the rows of the list that a list scene puts in baseBottom. */
	public List<String> listTexts() {
		List<String> out = new ArrayList<String>();
		ViewGroup base = activity.findViewById(R.id.baseBottom);
		for (int i = 0; i < base.getChildCount(); i++) {
			if (base.getChildAt(i) instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) base.getChildAt(i);
				Adapter a = list.getAdapter();
				for (int k = 0; k < a.getCount(); k++) {
					viewTexts(a.getView(k, null, list), out);
				}
			}
		}
		return out;
	}

	public static void viewTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				viewTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** What the screen shows, since nothing is drawn. */
	public String dump() {
		StringBuilder sb = new StringBuilder("scene: " + scene().getClass().getSimpleName() + "\n");
		String last = null;
		for (String t : texts()) {
			// Skips a repeated text, such as a shadow copy from addTextShadow followed by its main
			// text.
			if (!t.equals(last)) {
				sb.append("  text: ").append(t.replace("\n", " / ")).append('\n');
			}
			last = t;
		}
		Dialog d = dialog();
		if (d != null) {
			List<String> dt = new ArrayList<String>();
			viewTexts(d.getWindow().getDecorView(), dt);
			sb.append("dialog: ").append(dt).append('\n');
		}
		for (String t : listTexts()) {
			sb.append("  list: ").append(t.replace("\n", " / ")).append('\n');
		}
		return sb.toString();
	}
}
