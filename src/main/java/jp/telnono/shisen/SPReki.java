/*
 * Keeps play history for one mode and course: play and win counts, a win flag per game for open
 * and practice play, streak values and a last date. Each construction replaces the static settings
 * and editor, and the file name takes its suffix from SPUtil. Staged edits are written only by
 * save.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SPReki {
	private static SPReki instance;

	public static synchronized SPReki getInstance(Context con) {
		if (instance == null) {
			instance = new SPReki(con);
		}
		return instance;
	}

	public void restart(Context con) {
		save();
		instance = new SPReki(con);
	}

	public void restart(Context con, int mode, int course) {
		instance = new SPReki(con, SPUtil.getSpNmModeCourse(mode, course));
	}

	private static SharedPreferences settings;
	private static Editor editor;

	private SPReki(Context con) {
		this(con, SPUtil.getInstance(con).getSpNmModeCourse());
	}

	private SPReki(Context con, String spNmModeCourse) {
		settings = con.getSharedPreferences("yyyreki" + spNmModeCourse, 0);
		editor = settings.edit();
	}

	/**
	 * Runs only when Util.isDebug returns true. clear drops every key in this file, and save
	 * commits at once so the wipe takes effect.
	 */
	public void clearDebug() {
		if (Util.isDebug()) {
			editor.clear();
			save();
		}
	}

	public void save() {
		Util.log("SPReki#save");
		editor.commit();
	}

	public int getOpenSuuPlay() {
		return settings.getInt("o_suuPlay", 0);
	}
	public void setOpenSuuPlay(int n) {
		editor.putInt("o_suuPlay", n);
	}
	public long getOpenLastDate() {
		return settings.getLong("open_date", 0);
	}
	public void setOpenLastDate(long d) {
		editor.putLong("open_date", d);
	}
	public int getOpenSuuWin() {
		return settings.getInt("o_suuWin", 0);
	}
	public void setOpenSuuWin(int n) {
		editor.putInt("o_suuWin", n);
	}
	public boolean isOpenWin(int n) {
		return settings.getBoolean("o_win" + n, false);
	}
	public void setOpenWin(int n, boolean b) {
		editor.putBoolean("o_win" + n, b);
	}
	/**
	 * The array length comes from the committed play count, not from the highest flag written, and
	 * an index with no stored flag reads as false.
	 */
	public boolean[] isOpenWins() {
		int suu = getOpenSuuPlay();
		boolean[] wins = new boolean[suu];
		for (int i = 0; i < suu; ++i) {
			wins[i] = isOpenWin(i);
		}
		return wins;
	}
	/**
	 * Writes indices 0 to length minus one only, so flags stored at higher indices stay in place.
	 */
	public void setOpenWins(boolean[] wins) {
		int suu = wins.length;
		for (int i = 0; i < suu; ++i) {
			setOpenWin(i, wins[i]);
		}
	}
	public boolean isPracWin(int n) {
		return settings.getBoolean("p_win" + n, false);
	}
	public void setPracWin(int n, boolean b) {
		editor.putBoolean("p_win" + n, b);
	}
	/**
	 * Also sized by the open play count, so for the same committed state the open and practice
	 * arrays have the same length.
	 */
	public boolean[] isPracWins() {
		int suu = getOpenSuuPlay();
		boolean[] wins = new boolean[suu];
		for (int i = 0; i < suu; ++i) {
			wins[i] = isPracWin(i);
		}
		return wins;
	}
	public void setPracWins(boolean[] wins) {
		int suu = wins.length;
		for (int i = 0; i < suu; ++i) {
			setPracWin(i, wins[i]);
		}
	}
	public int getOpenRenFrom() {
		return settings.getInt("o_renFrom", 0);
	}
	public void setOpenRenFrom(int n) {
		editor.putInt("o_renFrom", n);
	}
	public int getOpenRenFromMax() {
		return settings.getInt("o_renFromMax", 0);
	}
	public void setOpenRenFromMax(int n) {
		editor.putInt("o_renFromMax", n);
	}
	public int getOpenRenMax() {
		return settings.getInt("o_renMax", 0);
	}
	public void setOpenRenMax(int n) {
		editor.putInt("o_renMax", n);
	}

}
