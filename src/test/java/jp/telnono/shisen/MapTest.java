package jp.telnono.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The board rules of Map, the kind shuffle and the saved game. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/** A 4x3 board from rows of kinds; -1 leaves a cell empty. */
	private static Map board(int[] kinds) {
		// Cells are row-major, index = y * 4 + x, so cell 6 is (2,1) and cell 9 is (1,2).
		Map m = new Map(12);
		m.initSize(4, 3);
		for (int i = 0; i < 12; i++) {
			// An empty cell still gets kind 0 first; -1 is only ever passed to setPie to empty a
			// cell, never as a kind.
			m.setPie(i, Math.max(kinds[i], 0));
			if (kinds[i] < 0) {
				m.setPie(i, -1);
			}
		}
		return m;
	}

	/**
	 * isOk judges b against the tile stocked by stock(a), so a must be stocked first.
	 */
	private static boolean removable(Map m, int a, int b) {
		m.stock(a);
		return m.isOk(m.getPie(b));
	}

	@Test
	public void seededShuffleRebuildsTheSameKinds() {
		Map m = new Map(136);
		m.initSize(17, 8);
		m.shuffleKind(12345L);
		int[] first = new int[34];
		for (int i = 0; i < 34; i++) {
			first[i] = m.getKindShuffle(i);
		}
		// The same seed must rebuild the same order.
		m.shuffleKind(12345L);
		for (int i = 0; i < 34; i++) {
			assertEquals(first[i], m.getKindShuffle(i));
		}
		// Sorted, the shuffle must read exactly 0..33: each of the 34 kinds once, none lost or
		// doubled.
		int[] sorted = first.clone();
		Arrays.sort(sorted);
		for (int i = 0; i < 34; i++) {
			assertEquals(i, sorted[i]);
		}
	}

	@Test
	public void pairNeedsSameKindAndAPathOfAtMostTwoTurns() {
		Map m = board(new int[] {
				1, 2, 3, 1,
				4, 5, 6, 4,
				7, 2, 8, 9 });
		// Row 0 ends: the path leaves the board above and comes back.
		assertTrue(removable(m, 0, 3));
		// Row 1 ends: blocked inside, and outside the board needs three turns.
		assertFalse(removable(m, 4, 7));
		// Same column, one tile between.
		assertFalse(removable(m, 1, 9));
		// Different kinds next to each other.
		assertFalse(removable(m, 0, 4));

		// Emptying the tile between opens the straight path.
		m.setPie(5, -1);
		assertTrue(removable(m, 1, 9));
		// Row 1 is still blocked by the 6 at (2,1) until that goes too.
		assertFalse(removable(m, 4, 7));
		m.setPie(6, -1);
		assertTrue(removable(m, 4, 7));
	}

	@Test
	public void generatedBoardReplaysItsAnswersAndUndoes() {
		Map m = new Map(136);
		m.initSize(17, 8);
		assertTrue(m.init(1, 99, 1, 999, 0, 99, null) > 0);
		// Each of the 34 kinds must appear exactly 4 times: 34 × 4 = 136 tiles.
		int[] count = new int[34];
		for (int i = 0; i < 136; i++) {
			count[m.getKind(i)]++;
		}
		int[] four = new int[34];
		Arrays.fill(four, 4);
		assertArrayEquals(four, count);

		int[] ans = m.answers;
		// The answers are 68 pairs in removal order; each pair must be removable only once the
		// pairs before it are gone.
		for (int k = 0; k < 136; k += 2) {
			assertTrue("pair " + k, removable(m, ans[k], ans[k + 1]));
			m.setPie(ans[k], -1);
			m.setPie(ans[k + 1], -1);
			// stackDo runs while ans[k] is still stocked and before stockOff; undo later gives
			// back both tiles.
			m.stackDo(ans[k + 1]);
			m.stockOff();
		}
		assertTrue(m.checkClr());

		// Undo restores only the last pair. The two cells may come back in either order, so their
		// sums are compared.
		int[] back = m.unDo();
		assertEquals(2, m.getZan());
		assertTrue(m.getPie(back[0]).isActive() && m.getPie(back[1]).isActive());
		assertEquals(ans[134] + ans[135], back[0] + back[1]);
	}

	@Test
	public void savedGameLoadsBack() {
		Context con = RuntimeEnvironment.getApplication();
		Map m = new Map(136);
		m.initSize(17, 8);
		assertTrue(m.init(1, 99, 1, 999, 0, 99, null) > 0);
		int[] ans = m.answers;
		m.setPie(ans[0], -1);
		m.setPie(ans[1], -1);
		m.stock(ans[0]);
		m.stackDo(ans[1]);
		m.stockOff();
		SPGame.getInstance(con).saveGame(m, false);
		SPGame2.getInstance(con).saveGame(m, false);

		// SPGame builds the Map and SPGame2 then loads into it, so SPGame must load first.
		Map l = SPGame.getInstance(con).loadGame(false);
		SPGame2.getInstance(con).loadGame(l, false);
		assertNotNull(l);
		assertEquals(134, l.getZan());
		for (int i = 0; i < 136; i++) {
			assertEquals(m.getKind(i), l.getKind(i));
			assertEquals(m.getPie(i).isActive(), l.getPie(i).isActive());
		}
		// One recorded pair leaves ixDo at 2.
		assertEquals(2, l.ixDo);
		int[] back = l.unDo();
		assertTrue(l.getPie(back[0]).isActive() && l.getPie(back[1]).isActive());
	}
}
