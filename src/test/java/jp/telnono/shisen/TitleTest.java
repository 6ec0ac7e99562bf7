/*
 * First start and the title screen are driven through the real activity under Robolectric. Tests
 * start the app with a GameDriver, check the yyyshisen preferences and read started activities and
 * broadcasts from Robolectric shadows, so nothing is really launched. Stopping one driver and
 * creating another reuses the same preferences, which lets a test check what survives a restart.
 * The static helpers here are also used by SettingsTest.
 */
package jp.telnono.shisen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.ButtonSprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First start, the title screen and what it opens. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {

	/**
	 * Formats the resource string with args through the application context.
	 */
	static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/**
	 * Mode 0 is MODE_PRIVATE; this is the same preference file the app reads.
	 */
	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** Starts the app and answers the first start's tutorial offer with no. */
	static GameDriver title() {
		// Taps is_tt1 to decline the tutorial offer that a first start shows.
		GameDriver g = new GameDriver().start();
		g.tapButton(str(R.string.is_tt1));
		return g;
	}

	/** Taps the title's menu icon (the one button without a label). */
	static void settings(GameDriver g) {
		// Takes the first ButtonSprite directly on the scene that has no child entities, which
		// this check treats as the unlabelled menu icon.
		for (int i = 0; i < g.scene().getChildCount(); i++) {
			IEntity e = g.scene().getChildByIndex(i);
			if (e instanceof ButtonSprite && e.getChildCount() == 0) {
				g.tap(e);
				return;
			}
		}
		throw new AssertionError("no menu icon");
	}

	static void back(GameDriver g) {
		// Only a key-down event is sent; the half second of idle time lets the scene open its
		// dialog.
		g.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		g.idle(0.5);
	}

	static void stop(GameDriver g) {
		// Runs the activity lifecycle to destroy, so a following new GameDriver gets a fresh
		// activity over the same preferences.
		g.controller.pause().stop().destroy();
	}

	static String viewed(GameDriver g) {
		// Takes the next recorded started intent; if none was started it is null and the next line
		// throws.
		Intent i = shadowOf(g.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	private static int shortcuts() {
		int n = 0;
		// Counts every INSTALL_SHORTCUT broadcast sent so far in the test, each one required to
		// carry the app name.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				assertEquals(str(R.string.app_name), i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
				n++;
			}
		}
		return n;
	}

	@Test
	public void firstStartStoresPlayerAndAsksShortcutOnce() {
		GameDriver g = new GameDriver().start();
		SharedPreferences sp = prefs("yyyshisen");
		String id = sp.getString("id", null);
		long date = sp.getLong("startDate", 0);
		// A new player gets a 10-character id and a start date, is marked as no longer first, and
		// has the tutorial offer pending.
		assertEquals(10, id.length());
		assertTrue(date > 0);
		assertFalse(sp.getBoolean("first", true));
		assertTrue(sp.getBoolean("tuto", false));
		assertEquals(1, shortcuts());
		stop(g);

		// After a restart, the id and date are unchanged and the shortcut count stays at 1, so the
		// shortcut request is not sent again.
		new GameDriver().start();
		assertEquals(id, sp.getString("id", null));
		assertEquals(date, sp.getLong("startDate", 0));
		assertEquals(1, shortcuts());
	}

	@Test
	public void tutorialOfferYesOpensDemoNoStays() {
		GameDriver g = new GameDriver().start();
		assertTrue(g.texts().contains(g.activity.getResources().getStringArray(R.array.isTuto)[1]));
		g.tapButton(str(R.string.is_tt1));
		assertTrue(g.scene() instanceof InitialScene);
		assertFalse(g.scene().hasChildScene());
		assertFalse(prefs("yyyshisen").getBoolean("tuto", true));
		stop(g);

		// Clearing the preferences makes the next start a first start again, so the offer returns
		// and this time is accepted.
		prefs("yyyshisen").edit().clear().commit();
		g = new GameDriver().start();
		g.tapButton(str(R.string.is_tt0));
		assertTrue(g.scene() instanceof MainScene);
		g.waitForText(g.activity.getResources().getStringArray(R.array.demoTuto)[0]);
		assertFalse(prefs("yyyshisen").getBoolean("tuto", true));
	}

	@Test
	public void backOffersRateQuitCancel() {
		GameDriver g = new GameDriver().start();
		// While the tutorial offer is up, Back must not bring the quit dialog.
		back(g);
		assertFalse(g.texts().contains(str(R.string.is_confEnd_title)));
		g.tapButton(str(R.string.is_tt1));

		back(g);
		// is_confEnd0 opens the store page, is_confEnd2 only closes the dialog, and is_confEnd1
		// finishes the activity.
		g.tapButton(str(R.string.is_confEnd0));
		assertEquals("market://details?id=jp.telnono.shisen", viewed(g));
		assertFalse(g.scene().hasChildScene());

		back(g);
		g.tapButton(str(R.string.is_confEnd2));
		assertFalse(g.scene().hasChildScene());
		assertFalse(g.activity.isFinishing());

		settings(g);
		g.tapButton(str(R.string.sc_settei2));
		assertEquals("market://details?id=jp.telnono.shisen", viewed(g));

		back(g);
		g.tapButton(str(R.string.is_confEnd1));
		assertTrue(g.activity.isFinishing());
	}

	@Test
	public void courseChangeSwitchesSlotWithOwnRecords() {
		// Slot 0_1 with 5 played makes the normal course show No.6 and a records button; the easy
		// slot has neither.
		prefs("yyyreki_0_1").edit().putInt("o_suuPlay", 5).commit();
		GameDriver g = title();
		String easy = str(R.string.nm_mode_course_0_3), normal = str(R.string.nm_mode_course_0_1);
		assertTrue(g.texts().contains(easy));
		assertTrue(g.texts().contains(str(R.string.sc_strOpenNo, "1")));

		g.tapButton(str(R.string.is_chg_mc));
		// The course dialog names the current course and gives no button for it.
		assertTrue(g.texts().contains(str(R.string.is_now_cs, easy)));
		assertNull(g.button(g.top(), easy));
		g.tapButton(normal);
		assertFalse(g.scene().hasChildScene());
		assertTrue(g.texts().contains(normal));
		assertTrue(g.texts().contains(str(R.string.sc_strOpenNo, "6")));
		assertNotNull(g.button(g.scene(), str(R.string.is_btn_reki)));
		assertEquals(1, prefs("yyyshisen").getInt("course", -1));

		g.tapButton(str(R.string.is_chg_mc));
		g.tapButton(easy);
		assertTrue(g.texts().contains(str(R.string.sc_strOpenNo, "1")));
		assertFalse(g.texts().contains(normal));
		assertNull(g.button(g.scene(), str(R.string.is_btn_reki)));
	}

	@Test
	public void opinionOpensBrowserWithLang() {
		GameDriver g = title();
		settings(g);
		g.tapButton(str(R.string.sc_opinion));
		// The link is the shisen.server system property, then opinion.php, then the lang resource.
		assertEquals(System.getProperty("shisen.server") + "opinion.php?lang=" + str(R.string.lang), viewed(g));
	}

	@Test
	public void decliningPracticeOnFinishedCourseShowsSisterBanner() {
		// Fifty played problems finish course slot 0_3, so Play asks about practice; declining
		// brings the sister-app install dialog.
		prefs("yyyreki_0_3").edit().putInt("o_suuPlay", 50).commit();
		GameDriver g = title();
		g.tapButton(str(R.string.is_btn_play));
		assertTrue(g.texts().contains(str(R.string.is_already_comp_msg)));
		g.tapButton(str(R.string.is_confPrac1));
		AlertDialog d = (AlertDialog) g.dialog();
		assertEquals(str(R.string.ssn2_install), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		g.idle(0.5);
		assertEquals("market://details?id=jp.yyy.shisen2", viewed(g));
		assertNull(g.dialog());

		// Once that app is installed, no banner.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "jp.yyy.shisen2";
		ri.activityInfo.name = "jp.yyy.shisen2.Main";
		shadowOf(g.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("jp.yyy.shisen2"), ri);
		g.tapButton(str(R.string.is_btn_play));
		g.tapButton(str(R.string.is_confPrac1));
		assertNull(g.dialog());
		assertFalse(g.scene().hasChildScene());
	}
}
