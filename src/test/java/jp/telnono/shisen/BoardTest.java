/*
 * Plays the default course on a fresh install through GameDriver, reading the MainScene's private
 * Map by reflection so taps can be aimed at cells and checked against the board's state. Tiles are
 * found by tag, PIE plus a cell index on a 17-column, 8-row grid of 136 cells, and tapped at their
 * scene-coordinate centre. Results are read from tile alpha and colour, tagged texts,
 * SharedPreferences files and the problem assets. copy builds a separate board so a test can
 * search for moves without changing the game, and offline points uploads at a closed port to reach
 * the error paths.
 */
package jp.telnono.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.gms.ads.MobileAds;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.text.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play on a board of the default course: Play, pairs, hint, rewarded hint, undo, game menu, clear, miss and answer. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
	// MainScene's tags: tiles from TAG_PIE + cell, the problem number, the removable-kinds count, hint, undo, menu.
	static final int PIE = 10, NO = 210, KINDS = 211, HINT = 213, UNDO = 214, MENU = 201;

	/**
	 * Formats the resource through the running activity, so expected texts come out in the app's
	 * own language and format.
	 */
	static String s(GameDriver g, int id, Object... args) {
		return g.activity.getString(id, args);
	}

	/** A fresh install past the tutorial offer, on the title. */
	static GameDriver start() {
		// Tapping the is_tt1 button turns down the tutorial offer that a new install shows,
		// leaving the title's buttons reachable.
		GameDriver g = new GameDriver().start();
		g.tapButton(s(g, R.string.is_tt1));
		return g;
	}

	/** Play on the title; the board's problem popup is tapped away. */
	static Map play(GameDriver g) {
		g.tapButton(s(g, R.string.is_btn_play));
		return board(g);
	}

	/** What the last board's problem popup showed. */
	static List<String> started;

	/**
	 * Waits up to 30 seconds for a MainScene with a child scene, the problem popup. It keeps the
	 * popup's texts in started before the tap at the camera centre (640, 360) closes it. The map
	 * field is read from scene(), so this works only while the MainScene is the engine's scene.
	 */
	static Map board(GameDriver g) {
		g.waitFor(() -> g.scene() instanceof MainScene && g.scene().hasChildScene(), 30);
		started = g.texts();
		g.tap(640, 360);
		try {
			Field f = MainScene.class.getDeclaredField("map");
			f.setAccessible(true);
			return (Map) f.get(g.scene());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static IEntity tile(GameDriver g, int ix) {
		// Cell 0 carries tag 10 and cell 135 tag 145; byTag returns the first match and also
		// searches open popups.
		return g.byTag(g.scene(), PIE + ix);
	}

	static void tapTile(GameDriver g, int ix) {
		IEntity e = tile(g, ix);
		// Down and up are sent with no pause between them and only 0.05 s after, much shorter than
		// GameDriver.tap's half-second wait, so playing 68 pairs stays quick.
		float[] p = e.convertLocalCoordinatesToSceneCoordinates(e.getWidth() / 2, e.getHeight() / 2);
		g.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		g.touch(MotionEvent.ACTION_UP, p[0], p[1]);
		g.idle(0.05);
	}

	static void pair(GameDriver g, int a, int b) {
		tapTile(g, a);
		tapTile(g, b);
	}

	static String text(GameDriver g, int tag) {
		return ((Text) g.byTag(g.scene(), tag)).getText().toString();
	}

	/** Cells whose tile the hint tints. */
	static List<Integer> tinted(GameDriver g) {
		List<Integer> out = new ArrayList<Integer>();
		// Checks all 136 cells: a tile counts as tinted only when its colour's blue component is
		// exactly 0.5.
		for (int i = 0; i < 136; i++) {
			if (((Entity) tile(g, i)).getColor().getBlue() == 0.5f) {
				out.add(i);
			}
		}
		return out;
	}

	/** The answer column of a built-in problem file: a byte, a short, a byte, then (kind, answer) per cell. */
	static int[] answers(GameDriver g, String file) {
		// The header is 1 + 2 + 1 = 4 bytes, skipped as a whole. Each cell then takes two bytes:
		// the kind is read and dropped, and the answer is kept as an unsigned value from 0 to 255.
		try (DataInputStream in = new DataInputStream(g.activity.getAssets().open("data/" + file))) {
			in.skipBytes(4);
			int[] a = new int[136];
			for (int i = 0; i < 136; i++) {
				in.readByte();
				a[i] = in.readUnsignedByte();
			}
			return a;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static SharedPreferences prefs(GameDriver g, String name) {
		return g.activity.getSharedPreferences(name, 0);
	}

	static void waitButton(GameDriver g, int id) {
		// Looks in the topmost scene, so a button in an open popup is found; it fails after 30
		// seconds.
		g.waitFor(() -> g.button(g.top(), s(g, id)) != null, 30);
	}

	static void back(GameDriver g) {
		// Only ACTION_DOWN is sent, then a second of play before the caller looks at the screen.
		g.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		g.idle(1);
	}

	/** Gives up from the game menu and waits, past the upload, for the miss menu. */
	static void giveUp(GameDriver g) {
		// The last step waits rather than taps because the result upload runs on a worker thread
		// before the miss menu appears.
		g.tap(g.byTag(g.scene(), MENU));
		g.tapButton(s(g, R.string.ms_menu1));
		g.tapButton(s(g, R.string.ms_confMiss0));
		waitButton(g, R.string.ms_confAns0);
	}

	@Test
	public void playOpensTheNextProblemAndResumesASuspendedOne() {
		GameDriver g = start();
		// The first play shows problem 1 of the default course, the asset easy/open360, with all
		// 136 tiles on the board.
		Map m = play(g);
		assertEquals("1", text(g, NO));
		assertArrayEquals(answers(g, "easy/open360"), m.answers);
		assertEquals(136, m.getZan());
		// answers holds cells in play order, two at a time, so entries 0 and 1 form the first
		// removable pair.
		int a = m.answers[0], b = m.answers[1];
		pair(g, a, b);
		back(g);
		assertTrue(g.scene() instanceof InitialScene);

		// Playing again resumes the suspended board: the removed pair stays inactive at alpha 0
		// while the next answer's tile is still opaque.
		m = play(g);
		assertEquals("1", text(g, NO));
		assertEquals(134, m.getZan());
		assertFalse(m.getPie(a).isActive() || m.getPie(b).isActive());
		assertEquals(0f, tile(g, a).getAlpha(), 0);
		assertEquals(1f, tile(g, m.answers[2]).getAlpha(), 0);
	}

	@Test
	public void tilesOfOneKindJoinedByAShortPathAreRemoved() {
		GameDriver g = start();
		Map m = play(g);
		// On the full board a tile off the edge has no empty neighbour, so two such tiles of one kind
		// that are not side by side can't be joined.
		int a = -1, b = -1;
		// The outer loop stops once b is set, and the inner loop runs only for an inner i. k
		// starts at i + 2 to skip the right neighbour, and k != i + 17 skips the tile below. For
		// example, with i = 18 the cells 19 and 35 are never chosen.
		for (int i = 0; i < 136 && b < 0; i++) {
			for (int k = i + 2; k < 136 && inner(i); k++) {
				if (inner(k) && k != i + 17 && m.getKind(k) == m.getKind(i)) {
					a = i;
					b = k;
					break;
				}
			}
		}
		// A pair that can't be joined removes nothing: the first tile goes back to alpha 1 and the
		// second is expected to stay selected at 0.6.
		pair(g, a, b);
		assertEquals(136, m.getZan());
		assertEquals(1f, tile(g, a).getAlpha(), 0);
		assertEquals(0.6f, tile(g, b).getAlpha(), 0);

		// A pair of the first moves whose removal leaves fewer removable kinds, found on a copy.
		int kinds = Integer.parseInt(text(g, KINDS));
		// Each removable pair is switched off on the copy, the removable-kinds count is checked
		// against the shown one, and the pair is then switched back on. The first pair that lowers
		// the count is kept, and the copy ends as it began.
		Map c = copy(m);
		int[] p = null;
		for (Point q : c.checkNows()) {
			c.getPie(q.x).setActive(false);
			c.getPie(q.y).setActive(false);
			if (p == null && c.checkNow() < kinds) {
				p = new int[] { q.x, q.y };
			}
			c.getPie(q.x).setActive(true);
			c.getPie(q.y).setActive(true);
		}
		pair(g, p[0], p[1]);
		// Waits a second before checking the board and the kinds text.
		g.idle(1);
		assertEquals(134, m.getZan());
		assertEquals(0f, tile(g, p[0]).getAlpha(), 0);
		assertEquals(0f, tile(g, p[1]).getAlpha(), 0);
		assertTrue(Integer.parseInt(text(g, KINDS)) < kinds);
	}

	static boolean inner(int i) {
		// Row i / 17 must be 1 to 6 and column i % 17 must be 1 to 15. For example, 18 is row 1,
		// column 1, so it is inner, while 16 is on row 0 and is not.
		return i / 17 > 0 && i / 17 < 7 && i % 17 > 0 && i % 17 < 16;
	}

	static Map copy(Map m) {
		// Builds its own 136-cell board sized 17 by 8 from each cell's kind and active flag. init0
		// runs after all cells are set, so checkNows and checkNow on the copy see the live board's
		// state.
		Map c = new Map(136);
		c.initSize(17, 8);
		for (int i = 0; i < 136; i++) {
			c.setPie(i, m.getKind(i));
			c.getPie(i).setActive(m.getPie(i).isActive());
		}
		c.init0();
		return c;
	}

	@Test
	public void theHintIsSpentOnceThenARewardedVideoGrantsAnother() {
		GameDriver g = start();
		Map m = play(g);
		// The hint asks for confirmation first. Confirming tints the first answer pair and sets
		// zanHint in yyygame2_0_3 to 0. The button is then replaced by a non-button entity dimmed
		// to 0.5.
		g.tap(g.byTag(g.scene(), HINT));
		assertTrue(g.texts().contains(s(g, R.string.ms_hint_msg)));
		g.tapButton(s(g, R.string.ms_hint0));
		List<Integer> t = tinted(g);
		assertTrue(t.contains(m.answers[0]) && t.contains(m.answers[1]));
		assertEquals(0, prefs(g, "yyygame2_0_3").getInt("zanHint", -1));
		IEntity hint = g.byTag(g.scene(), HINT);
		assertFalse(hint instanceof ButtonSprite);
		assertEquals(0.5f, hint.getAlpha(), 0);

		// The next pair clears the hint; with none left the button asks for a video, none has loaded.
		pair(g, m.answers[0], m.answers[1]);
		assertTrue(tinted(g).isEmpty());
		g.tap(g.byTag(g.scene(), HINT));
		AlertDialog d = (AlertDialog) g.dialog();
		List<String> asked = new ArrayList<String>();
		GameDriver.viewTexts(d.getWindow().getDecorView(), asked);
		assertTrue(asked.contains(s(g, R.string.ms_hint_reward)));
		// Accepting the video offer shows the loading text, and the tap closes it. onRewarded is
		// then called on the registered listener directly, as a finished video would. This grants
		// a new hint that tints tiles and stores hint as true.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		g.idle(0.5);
		assertTrue(g.texts().contains(s(g, R.string.rewardLoading)));
		g.tap(640, 360);

		MobileAds.getRewardedVideoAdInstance(g.activity).getRewardedVideoAdListener().onRewarded(() -> 1);
		g.idle(0.5);
		assertFalse(tinted(g).isEmpty());
		assertTrue(prefs(g, "yyygame2_0_3").getBoolean("hint", false));
	}

	@Test
	public void undoAfterItsConfirmationBringsTheLastPairBackOnce() {
		GameDriver g = start();
		Map m = play(g);
		int a = m.answers[0], b = m.answers[1];
		pair(g, a, b);
		// The undo is confirmed with the same button label as the hint. It returns the pair with
		// both tiles opaque and 136 left, and spends the only undo, so zanUndo becomes 0.
		g.tap(g.byTag(g.scene(), UNDO));
		assertTrue(g.texts().contains(s(g, R.string.ms_undo_msg)));
		g.tapButton(s(g, R.string.ms_hint0));
		g.idle(1);
		assertEquals(136, m.getZan());
		assertEquals(1f, tile(g, a).getAlpha(), 0);
		assertEquals(1f, tile(g, b).getAlpha(), 0);
		assertEquals(0, prefs(g, "yyygame2_0_3").getInt("zanUndo", -1));
		pair(g, a, b);
		IEntity undo = g.byTag(g.scene(), UNDO);
		// After the undo is spent, the button is either gone or dimmed to 0.5.
		assertTrue(undo == null || undo.getAlpha() == 0.5f);
	}

	@Test
	public void theMenuSuspendsGivesUpAndOpensSettings() {
		GameDriver g = start();
		Map m = play(g);
		pair(g, m.answers[0], m.answers[1]);
		g.tap(g.byTag(g.scene(), MENU));
		g.tapButton(s(g, R.string.ms_menu2));
		// The settings popup must offer these five buttons. It is then left by tapping its first
		// entity tagged -1.
		for (int id : new int[] { R.string.sc_settei0, R.string.sc_settei1, R.string.same_tile, R.string.sc_settei2, R.string.sc_opinion }) {
			assertNotNull(g.button(g.top(), s(g, id)));
		}
		g.tap(g.byTag(g.top(), -1));

		g.tap(g.byTag(g.scene(), MENU));
		// Suspending from the menu returns to the title, and Play resumes the same board with 134
		// tiles.
		g.tapButton(s(g, R.string.ms_menu0));
		g.tapButton(s(g, R.string.ms_hyouka1));
		assertTrue(g.scene() instanceof InitialScene);
		m = play(g);
		assertEquals(134, m.getZan());

		// Giving up counts one play and no win in yyyreki_0_3 and sets openCont to false in
		// yyygame_0_3.
		giveUp(g);
		SharedPreferences reki = prefs(g, "yyyreki_0_3");
		assertEquals(1, reki.getInt("o_suuPlay", 0));
		assertEquals(0, reki.getInt("o_suuWin", 0));
		assertFalse(prefs(g, "yyygame_0_3").getBoolean("openCont", true));
	}

	/** Runs with the result uploads going to a closed port. */
	static void offline(Runnable r) {
		// URL_SEND is static, so every upload during r goes to port 1 on the loopback address,
		// where nothing listens. The finally block restores it even when r throws.
		String url = MainActivity.URL_SEND;
		MainActivity.URL_SEND = "http://127.0.0.1:1/add.php";
		try {
			r.run();
		} finally {
			MainActivity.URL_SEND = url;
		}
	}

	static void playAnswers(GameDriver g, Map m) {
		// Steps two at a time, so 136 answer entries give 68 pairs and clear the board.
		for (int i = 0; i < m.answers.length; i += 2) {
			pair(g, m.answers[i], m.answers[i + 1]);
		}
	}

	@Test
	public void clearingBoardsRecordsWinsAndTheStreakAndOffersTheNext() {
		GameDriver g = start();
		playAnswers(g, play(g));
		g.waitForText(s(g, R.string.ms_clr_title, s(g, R.string.sc_strOpenNo, "1")));
		// The result upload fails first (no server): retry, with the server back, goes on.
		offline(() -> {
			g.tapButton(s(g, R.string.ms_clr_btn));
			g.waitForText(s(g, R.string.sc_errmsg2));
		});
		g.tapButton(s(g, R.string.ms_retry0));
		waitButton(g, R.string.ms_confNext0);
		assertTrue(g.texts().contains(s(g, R.string.ms_confNext_title, s(g, R.string.sc_strOpenNo, "2"))));
		SharedPreferences reki = prefs(g, "yyyreki_0_3");
		// One clear records a win, marks o_win0 and counts one clear in suuClr0_3 of yyyshisen.
		assertEquals(1, reki.getInt("o_suuWin", 0));
		assertTrue(reki.getBoolean("o_win0", false));
		assertEquals(1, prefs(g, "yyyshisen").getInt("suuClr0_3", 0));

		g.tapButton(s(g, R.string.ms_confNext0));
		Map m = board(g);
		assertEquals("2", text(g, NO));
		assertArrayEquals(answers(g, "easy/open415"), m.answers);
		playAnswers(g, m);
		g.waitForText(s(g, R.string.ms_clr_title, s(g, R.string.sc_strOpenNo, "2")));
		g.tapButton(s(g, R.string.ms_clr_btn));
		// After the second clear in a row, the ranking message shows a streak of 2 that began at
		// No.1, and o_renMax becomes 2.
		g.waitFor(() -> g.texts().contains(s(g, R.string.ms_rank_ren, s(g, R.string.sc_strRen2, "2"), s(g, R.string.sc_strOpenNo, "1"))), 30);
		g.tapButton(s(g, R.string.ms_rank_btn));
		assertEquals(2, reki.getInt("o_renMax", 0));
		assertEquals(2, prefs(g, "yyyshisen").getInt("suuClr0_3", 0));

		// Turning down the next problem and then the rating prompt returns to the title, which now
		// offers No.3.
		g.tapButton(s(g, R.string.ms_confNext1));
		g.tapButton(s(g, R.string.ms_hyouka1));
		assertTrue(g.scene() instanceof InitialScene);
		assertTrue(g.texts().contains(s(g, R.string.sc_strOpenNo, "3")));
	}

	/** Pairs that end with tiles left and none removable: random play-outs on a copy of the board until one sticks. */
	static List<int[]> toStuck(Map m) {
		// The fixed seed repeats the same play-outs on every run. A full clear takes 136 / 2 = 68
		// pairs, so a line shorter than 68 ends with tiles left and no move; the loop keeps trying
		// on fresh copies until one does.
		Random r = new Random(1);
		while (true) {
			Map c = copy(m);
			List<int[]> line = new ArrayList<int[]>();
			for (List<Point> now = c.checkNows(); !now.isEmpty(); now = c.checkNows()) {
				Point q = now.get(r.nextInt(now.size()));
				c.getPie(q.x).setActive(false);
				c.getPie(q.y).setActive(false);
				line.add(new int[] { q.x, q.y });
			}
			if (line.size() < 68) {
				return line;
			}
		}
	}

	@Test
	public void aBoardWithNoPairLeftIsAMissThenTheAnswerPlays() {
		GameDriver g = start();
		Map m = play(g);
		for (int[] p : toStuck(m)) {
			pair(g, p[0], p[1]);
		}
		g.waitForText(s(g, R.string.ms_miss_title));
		// The result upload fails (no server): skip goes on to the miss menu.
		offline(() -> {
			// The upload fails while offline and the miss result is skipped rather than retried,
			// yet the miss menu still appears.
			g.tapButton(s(g, R.string.ms_miss_btn));
			g.waitForText(s(g, R.string.sc_errmsg2));
			g.tapButton(s(g, R.string.ms_retry1));
		});
		waitButton(g, R.string.ms_confAns0);
		SharedPreferences reki = prefs(g, "yyyreki_0_3");
		// The miss counts one play without a win and sets o_renFrom to 1.
		assertEquals(1, reki.getInt("o_suuPlay", 0));
		assertFalse(reki.getBoolean("o_win0", false));
		assertEquals(1, reki.getInt("o_renFrom", 0));

		// The answer replay starts from the full board with a hint text. The first tap closes the
		// hint, and each further tap plays one answer pair.
		g.tapButton(s(g, R.string.ms_confAns0));
		g.idle(0.5);
		assertEquals(136, m.getZan());
		assertTrue(g.texts().contains(s(g, R.string.ms_ans_hint)));
		g.tap(640, 360);
		g.tap(640, 360);
		assertEquals(134, m.getZan());
		assertFalse(m.getPie(m.answers[0]).isActive() || m.getPie(m.answers[1]).isActive());
		g.tap(640, 360);
		assertFalse(m.getPie(m.answers[2]).isActive() || m.getPie(m.answers[3]).isActive());

		g.tap(g.byTag(g.scene(), MENU));
		// ms_ans0 plays the rest of the answers; 60 seconds of play lets all of them finish,
		// leaving no tiles.
		g.tapButton(s(g, R.string.ms_ans0));
		g.idle(60);
		assertEquals(0, m.getZan());
		// Leaving the replay offers the next problem, and the board that opens is No.2.
		g.tapButton(s(g, R.string.ms_ans2));
		g.tapButton(s(g, R.string.ms_confNext0));
		board(g);
		assertEquals("2", text(g, NO));
	}
}
