/*
 * Exercises the tutorial reached from the title's settings. The demo is stepped with next and prev
 * through every message, and then its 10-tile board is cleared by a fixed tap order. A tutorial
 * board is cleared using hint and undo more than once. A real game suspended beforehand is then
 * checked to keep its saved undo and hint state. MainScene's private map field is read by
 * reflection to check remaining tiles and tile activity, and tiles are tapped through their entity
 * tags.
 */
package jp.telnono.shisen;

import static jp.telnono.shisen.TitleTest.settings;
import static jp.telnono.shisen.TitleTest.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.ButtonSprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tutorial demo and the tutorial boards, from the title's settings. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	/**
	 * A tile's tag is TAG_PIE plus its index on the board; the hint and undo buttons have their
	 * own tags.
	 */
	private static final int TAG_PIE = 10, TAG_HINT = 213, TAG_UNDO = 214;

	private static Map map(GameDriver g) throws Exception {
		// getDeclaredField looks only at MainScene itself, and f.get throws unless the current
		// scene is a MainScene.
		Field f = MainScene.class.getDeclaredField("map");
		f.setAccessible(true);
		return (Map) f.get(g.scene());
	}

	private static void tapTile(GameDriver g, int ix) {
		g.tap(g.byTag(g.scene(), TAG_PIE + ix));
	}

	private static String[] arr(GameDriver g, int id) {
		return g.activity.getResources().getStringArray(id);
	}

	/** Next on the step's message, then next again once its route is shown. */
	private static void step(GameDriver g) {
		// The second tap waits for next to show again, since per the doc it appears once the
		// step's route is shown.
		String next = str(R.string.tt_next);
		g.tapButton(next);
		g.waitForText(next);
		g.tapButton(next);
	}

	/** Title → settings → tutorial → the menu item. */
	private static GameDriver tutorial(GameDriver g, int item) {
		settings(g);
		g.tapButton(str(R.string.sc_settei_tutorial));
		g.tapButton(arr(g, R.array.menuTuto)[item]);
		return g;
	}

	@Test
	public void demoStepsNextAndPrevThenPlayerEndsInProblemList() throws Exception {
		GameDriver g = tutorial(TitleTest.title(), 0);
		String[] msgs = arr(g, R.array.TUTO_MSGS);
		g.waitForText(arr(g, R.array.demoTuto)[0]);
		g.tap(640, 360);
		g.waitForText(msgs[0]);
		step(g);
		g.waitForText(msgs[1]);
		// One step deactivates tiles 7 and 8, and prev makes both active again.
		assertFalse(map(g).getPie(7).isActive() || map(g).getPie(8).isActive());
		g.tapButton(str(R.string.tt_prev));
		g.waitForText(msgs[0]);
		assertTrue(map(g).getPie(7).isActive() && map(g).getPie(8).isActive());
		for (String msg : msgs) {
			g.waitForText(msg);
			step(g);
		}
		g.waitForText(str(R.string.ms_tuto_last));
		g.tap(640, 360);
		// Ten tiles are left, and the ten indices tapped below remove all of them, which brings up
		// the clear message.
		assertEquals(10, map(g).getZan());
		for (int ix : new int[] { 13, 15, 3, 5, 2, 9, 1, 4, 0, 6 }) {
			tapTile(g, ix);
		}
		g.waitForText(str(R.string.ms_clr_title, str(R.string.sc_settei_tutorial)));
		g.tapButton(str(R.string.ms_clr_btn));
		assertTrue(g.texts().contains(str(R.string.is_tuto_mon, "5")));
	}

	@Test
	public void tutorialBoardClearsWithFreeHintsAndUnlimitedUndoAndLeavesTheRealGameAlone() throws Exception {
		// A real game suspended with its one undo spent and no hint shown.
		GameDriver g = TitleTest.title();
		// A real game is started, a pair made and undone, the hint button used, the pair made
		// again, and the game left through the menu. This leaves zanUndo at 0 in "yyygame2_0_3".
		Map r = BoardTest.play(g);
		BoardTest.pair(g, r.answers[0], r.answers[1]);
		g.tap(g.byTag(g.scene(), TAG_UNDO));
		g.tapButton(str(R.string.ms_hint0));
		BoardTest.pair(g, r.answers[0], r.answers[1]);
		g.tap(g.byTag(g.scene(), BoardTest.MENU));
		g.tapButton(str(R.string.ms_menu0));
		g.tapButton(str(R.string.ms_hyouka1));
		assertEquals(0, BoardTest.prefs(g, "yyygame2_0_3").getInt("zanUndo", -1));

		tutorial(g, 1);
		g.tapButton(str(R.string.is_tuto_mon, "1"));
		// Waits until the hint button exists, with 10 as the limit passed to waitFor.
		g.waitFor(() -> g.byTag(g.scene(), TAG_HINT) != null, 10);
		Map m = map(g);
		assertEquals(12, m.getZan());
		int[] a = m.answers;

		g.tap(g.byTag(g.scene(), TAG_HINT));
		// The hint acts at once, with no child scene opened over the board.
		assertFalse(g.scene().hasChildScene());
		// The hinted tile, the first answer, has its blue component set to 0.5.
		assertEquals(0.5f, ((Entity) g.byTag(g.scene(), TAG_PIE + a[0])).getColor().getBlue(), 0);
		for (int i = 0; i < 4; i++) {
			tapTile(g, a[i]);
		}
		// Four taps remove two pairs, taking the board from 12 tiles to 8.
		assertEquals(8, m.getZan());

		g.tap(g.byTag(g.scene(), TAG_UNDO));
		g.tap(g.byTag(g.scene(), TAG_UNDO));
		assertFalse(g.scene().hasChildScene());
		// Two undos in a row bring back both pairs, so undo here is not held to one.
		assertEquals(12, m.getZan());
		assertTrue(g.byTag(g.scene(), TAG_HINT) instanceof ButtonSprite);
		g.tap(g.byTag(g.scene(), TAG_HINT));
		assertFalse(g.scene().hasChildScene());

		// Tapping every answer index in order clears the board.
		for (int ix : a) {
			tapTile(g, ix);
		}
		g.waitForText(str(R.string.ms_clr_title, str(R.string.is_tuto_mon, "1")));
		g.tapButton(str(R.string.ms_clr_btn));
		assertTrue(g.texts().contains(str(R.string.is_tuto_mon, "5")));
		// The suspended real game's "hint" preference is still false after the tutorial.
		assertFalse(BoardTest.prefs(g, "yyygame2_0_3").getBoolean("hint", true));
		g.tap(g.byTag(g.top(), -1));
		// The resumed real game still shows the 134 tiles it was suspended with, and no tile is
		// tinted.
		assertEquals(134, BoardTest.play(g).getZan());
		assertTrue(BoardTest.tinted(g).isEmpty());
	}
}
