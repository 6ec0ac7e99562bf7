/*
 * Practice flows are driven through the real activity with the shared helpers from BoardTest. The
 * first test seeds course slot yyyreki_0_3 with records, then pages and filters the practice list
 * and starts a problem from a row. It then checks undo and resuming after Back. The second test
 * gives up a game and replays it from the miss menu, then checks that the saved game is marked as
 * practice. list, row and no read the list that sits as the first child of baseBottom.
 */
package jp.telnono.shisen;

import static jp.telnono.shisen.BoardTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Practice: the list of played problems, a practice board, and replay from the miss menu. */
@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

	/**
	 * Casts the first child of baseBottom, so it throws ClassCastException if any other view comes
	 * first.
	 */
	static ListView list(GameDriver g) {
		ViewGroup base = g.activity.findViewById(R.id.baseBottom);
		return (ListView) base.getChildAt(0);
	}

	/**
	 * Builds a fresh view for position k straight from the adapter, with a null convertView, so
	 * rows scrolled off screen can be reached; clicks on it work only through listeners the
	 * adapter sets in getView.
	 */
	static View row(GameDriver g, int k) {
		ListView l = list(g);
		return l.getAdapter().getView(k, null, l);
	}

	/**
	 * Returns null for a row without a txtNo view, so the search for No.12 below passes over such
	 * rows instead of failing.
	 */
	static String no(View row) {
		TextView t = row.findViewById(R.id.txtNo);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void allPlayedOffersPracticeAListOf20APageAndARowOpensItsProblem() {
		// A player who has played all 50 problems of the course, won the first 10 and No.13 in practice.
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("yyyreki_0_3", 0).edit();
		// Shown numbers are index plus one: o_win0 to o_win9 are No.1 to No.10 won in the course,
		// and p_win12 is No.13 won in practice.
		e.putInt("o_suuPlay", 50).putBoolean("p_win12", true);
		for (int i = 0; i < 10; i++) {
			e.putBoolean("o_win" + i, true);
		}
		// Written synchronously before start(), so the app sees these records when it launches.
		e.commit();
		GameDriver g = start();
		g.tapButton(s(g, R.string.is_btn_play));
		assertTrue(g.texts().contains(s(g, R.string.is_already_comp_msg)));
		g.tapButton(s(g, R.string.is_confPrac0));
		assertTrue(g.scene() instanceof PastScene);
		List<String> rows = g.listTexts();
		// The first page ends at No.20, so a page holds 20 problems.
		assertTrue(rows.contains(s(g, R.string.sc_strOpenNo, "20")));
		assertFalse(rows.contains(s(g, R.string.sc_strOpenNo, "21")));

		// btn1 on the last row moves to the next page, which must hold exactly No.21 to No.40.
		row(g, list(g).getCount() - 1).findViewById(R.id.btn1).performClick();
		g.idle(0.5);
		rows = g.listTexts();
		assertTrue(rows.contains(s(g, R.string.sc_strOpenNo, "21")) && rows.contains(s(g, R.string.sc_strOpenNo, "40")));
		assertFalse(rows.contains(s(g, R.string.sc_strOpenNo, "20")) || rows.contains(s(g, R.string.sc_strOpenNo, "41")));

		// Unsolved only: the first page starts at No.11 and skips No.13.
		((CheckBox) row(g, 0).findViewById(R.id.ckJkn)).setChecked(true);
		// Idle time lets the list rebuild after the filter changes.
		g.idle(0.5);
		rows = g.listTexts();
		assertTrue(rows.contains(s(g, R.string.sc_strOpenNo, "11")) && rows.contains(s(g, R.string.sc_strOpenNo, "12")));
		assertFalse(rows.contains(s(g, R.string.sc_strOpenNo, "10")) || rows.contains(s(g, R.string.sc_strOpenNo, "13")));

		// Back on the title, Practice opens the list again, still filtered.
		row(g, 0).findViewById(R.id.btnBack).performClick();
		g.idle(0.5);
		// Back returns to the title, and its Practice button must show the same filtered rows.
		assertTrue(g.scene() instanceof InitialScene);
		g.tapButton(s(g, R.string.ps_title));
		assertEquals(rows, g.listTexts());

		ListView l = list(g);
		int k = 0;
		while (!s(g, R.string.sc_strOpenNo, "12").equals(no(row(g, k)))) {
			k++;
		}
		// Position and id are both k; this opens No.12, whose answers come from easy/open_11, the
		// number minus one.
		l.performItemClick(row(g, k), k, k);
		Map m = board(g);
		assertTrue(started.contains(s(g, R.string.ms_stgEndStg_prac, s(g, R.string.sc_strOpenNo, "12"))));
		assertArrayEquals(answers(g, "easy/open_11"), m.answers);

		// Undo in practice: at once and as often as there are pairs.
		pair(g, m.answers[0], m.answers[1]);
		pair(g, m.answers[2], m.answers[3]);
		// Two pairs, then two undos, bring the board back to all 136 tiles with no confirmation
		// popup; undo is then dimmed to alpha 0.5.
		g.tap(g.byTag(g.scene(), UNDO));
		g.tap(g.byTag(g.scene(), UNDO));
		assertEquals(136, m.getZan());
		assertFalse(g.scene().hasChildScene());
		assertEquals(0.5f, g.byTag(g.scene(), UNDO).getAlpha(), 0);

		// Left with Back, the practice game resumes from the title's Practice button.
		pair(g, m.answers[0], m.answers[1]);
		// Back leaves after one pair, and is_btn_prac must resume that game at 134 tiles.
		back(g);
		g.tapButton(s(g, R.string.is_btn_prac));
		m = board(g);
		assertEquals(134, m.getZan());
		assertTrue(started.contains(s(g, R.string.ms_stgEndStg_prac, s(g, R.string.sc_strOpenNo, "12"))));
	}

	@Test
	public void replayFromTheMissMenuPlaysTheSameProblemAsPractice() {
		GameDriver g = start();
		int[] answers = play(g).answers;
		giveUp(g);
		g.tapButton(s(g, R.string.ms_replay));
		g.tapButton(s(g, R.string.ms_confMiss0));
		Map m = board(g);
		assertTrue(started.contains(s(g, R.string.ms_stgEndStg_prac, s(g, R.string.sc_strOpenNo, "1"))));
		// The replayed board has the same answers as the lost game; noPrac 0 is the index of No.1.
		assertArrayEquals(answers, m.answers);
		SharedPreferences game = prefs(g, "yyygame_0_3");
		assertTrue(game.getBoolean("practice", false));
		assertEquals(0, game.getInt("noPrac", -1));
	}
}
