/*
 * Drives the transfer-code flow through the UI under Robolectric: a code is issued on one install
 * through the transfer menu and read back from the share intent. The test then wipes the app's
 * preference files to act as a new install, and restores the player there with that code. The
 * helpers are chained in a fixed order: open the menu, confirm, type into the input dialog, press
 * OK, then wait for the result popup. Preference access, popup waiting and the server-side player
 * come from ServerJobsTest. A second test feeds a blank code, a malformed code and a well-formed
 * code for an unknown player.
 */
package jp.telnono.shisen;

import static jp.telnono.shisen.ServerJobsTest.prefs;
import static jp.telnono.shisen.ServerJobsTest.waitPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.ButtonSprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transfer code, issued on one install and restored on another. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	/** The title's icon buttons (no label): menu, then notice. */
	static ButtonSprite titleIcon(GameDriver g, int n) {
		// Only direct children of the scene that are ButtonSprites with no children are counted.
		// Because of short-circuiting, n is decremented only on such a match, so n = 1 returns the
		// second one.
		for (int i = 0; i < g.scene().getChildCount(); i++) {
			IEntity e = g.scene().getChildByIndex(i);
			if (e instanceof ButtonSprite && e.getChildCount() == 0 && n-- == 0) {
				return (ButtonSprite) e;
			}
		}
		// The scene dump goes into the failure message so the log shows what was on screen.
		throw new AssertionError(g.dump());
	}

	/**
	 * Searches the view tree depth first and returns the first EditText in child order, or null
	 * when there is none.
	 */
	static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	/** Types the text into the input dialog that shows and presses OK. */
	static void input(GameDriver g, String text) {
		// Idling first lets the dialog come up before it is fetched; the cast fails if the current
		// dialog is not an AlertDialog.
		g.idle(0.5);
		AlertDialog d = (AlertDialog) g.dialog();
		editText(d.getWindow().getDecorView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the result of OK be handled before the caller checks the
		// screen.
		g.idle(0.5);
	}

	/** A new install on this device: the previous one is closed and its data gone. */
	static GameDriver freshInstall(GameDriver old) {
		// The old activity is taken through pause, stop and destroy before its data is wiped.
		old.controller.pause().stop().destroy();
		// Every base name is cleared with every suffix, the empty suffix included, so for example
		// "yyygame2" and "yyygame2_0_3" are both emptied.
		for (String mc : new String[] { "", "_0_1", "_0_2", "_0_3", "_1_0" }) {
			for (String f : new String[] { "yyyreki", "yyyrank", "yyygame", "yyygame2", "yyygamep", "yyygame2p" }) {
				prefs(f + mc).edit().clear().commit();
			}
		}
		prefs("yyyshisen").edit().clear().commit();
		GameDriver g = new GameDriver().start();
		// The new install is left past the same first button that restoreChecksTheCode taps right
		// after start.
		g.tapButton(g.activity.getString(R.string.is_tt1));
		return g;
	}

	/** Settings, then "transfer", then the numbered item of its menu. */
	static void transferMenu(GameDriver g, int item) {
		g.tap(titleIcon(g, 0));
		g.tapButton(g.activity.getString(R.string.sc_settei_hktg));
		// The item indexes R.array.menuHktg; the tests use 1 to issue a code, 2 to show it again
		// and 3 to restore.
		g.tapButton(g.activity.getResources().getStringArray(R.array.menuHktg)[item]);
	}

	/**
	 * Opens transfer item 3, confirms, types the code, confirms with OK and waits for the popup
	 * that reports the result.
	 */
	static void restore(GameDriver g, String code) {
		transferMenu(g, 3);
		g.tapButton(g.activity.getString(R.string.ms_clr_btn));
		input(g, code);
		g.tapButton("OK");
		waitPopup(g);
	}

	static String sharedCode(GameDriver g) {
		// Robolectric records started activities and this call consumes the next one, so the share
		// must have been started just before.
		Intent share = shadowOf(g.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(g.activity.getString(R.string.app_name) + " " + g.activity.getString(R.string.hktg_pswd),
				share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The code is the text before the first newline; a text without a newline makes substring
		// throw.
		return text.substring(0, text.indexOf('\n'));
	}

	@Test
	public void codeIssuedOnOneInstallRestoresThePlayerOnAnotherOnce() throws Exception {
		// The driver is created but started only after the preferences below are seeded, so the
		// started game reads them.
		GameDriver a = new GameDriver();
		String uid = ServerJobsTest.player(119, 100);
		prefs("yyyshisen").edit().putString("name", "Hana").putInt("sumiSendMon_0_2", 118)
				.putBoolean("needSendAll_0_2", false).commit();
		a.start();
		transferMenu(a, 1);
		a.tapButton(a.activity.getString(R.string.ms_clr_btn));
		a.tapButton(a.activity.getString(R.string.is_hktgAdd1_yes));
		waitPopup(a);
		a.tapButton(a.activity.getString(R.string.ms_clr_btn));
		String code = sharedCode(a);
		// The issued code is the Base64 encoding of the uid returned by ServerJobsTest.player.
		assertEquals(uid, new String(Base64.decode(code, Base64.DEFAULT)));
		assertTrue(SPUtil.getInstance(a.activity).getHktgDt() > 0);
		// shown again; this install can no longer restore one
		a.tapButton(a.activity.getResources().getStringArray(R.array.menuHktg)[2]);
		assertTrue(a.dump(), a.texts().contains(a.activity.getString(R.string.hktg_inf1)));
		a.tapButton(a.activity.getString(R.string.ms_clr_btn));
		assertEquals(code, sharedCode(a));
		a.tapButton(a.activity.getResources().getStringArray(R.array.menuHktg)[3]);
		assertTrue(a.dump(), a.texts().contains(a.activity.getString(R.string.hktg_get_ng0)));

		// Everything asserted on b afterwards must have arrived through the code, since b starts
		// with its preferences cleared.
		GameDriver b = freshInstall(a);
		restore(b, code);
		b.tapButton(b.activity.getString(R.string.ms_clr_btn));
		assertTrue(b.scene() instanceof InitialScene);
		assertTrue(b.dump(), b.texts().contains(b.activity.getString(R.string.nm_mode_course_0_2)));
		assertTrue(b.dump(), b.texts().contains("No.120"));
		SPUtil spu = SPUtil.getInstance(b.activity);
		// The restored install's id and start date, joined with "_", give back the original uid.
		assertEquals(uid, spu.getId() + "_" + spu.getStartDate());
		assertEquals("Hana", spu.getName());
		assertTrue(SPReki.getInstance(b.activity).isOpenWin(118));
		assertFalse(SPReki.getInstance(b.activity).isOpenWin(99));
		// the sender's sent-state of its course comes along
		assertEquals(118, spu.getSumiSendMon());
		assertFalse(spu.isNeedSendAll());

		// A second restore of the same code, on yet another fresh install, is refused.
		GameDriver c = freshInstall(b);
		restore(c, code);
		assertTrue(c.dump(), c.texts().contains(c.activity.getString(R.string.msgErrHktgOnce)));
	}

	@Test
	public void restoreChecksTheCode() {
		GameDriver g = new GameDriver().start();
		g.tapButton(g.activity.getString(R.string.is_tt1));
		transferMenu(g, 3);
		g.tapButton(g.activity.getString(R.string.ms_clr_btn));
		// A blank code leaves no dialog open and shows the first text of R.array.hktgGet0.
		input(g, "  ");
		assertNull(g.dialog());
		assertTrue(g.dump(), g.texts().contains(g.activity.getResources().getStringArray(R.array.hktgGet0)[0]));
		g.tapButton(g.activity.getString(R.string.ms_clr_btn));
		// A code that does not decode gives R.string.hktgGetErr.
		input(g, "a_b_c");
		assertTrue(g.dump(), g.texts().contains(g.activity.getString(R.string.hktgGetErr)));
		g.tapButton("OK");
		g.tapButton(g.activity.getString(R.string.ms_clr_btn));
		// This code is well formed but no install issued it, so the popup reports
		// R.string.msgErrHktgNothing.
		input(g, Base64.encodeToString("nobody_42".getBytes(), Base64.DEFAULT));
		g.tapButton("OK");
		waitPopup(g);
		assertTrue(g.dump(), g.texts().contains(g.activity.getString(R.string.msgErrHktgNothing)));
	}
}
