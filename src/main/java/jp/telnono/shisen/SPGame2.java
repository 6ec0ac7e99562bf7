/*
 * Saves a board in progress, plus its hint and undo counters, in two preference files for each
 * mode and course: a main file and a sub file whose name ends in "p", picked by the isSub flag.
 * The constructor sets static settings and editor fields, so the instance that getInstance or
 * restart built last decides which files every caller uses. loadGame and saveGame go through tiles
 * by index, from 0 to width times height minus one, and copy the undo list. Setters only stage
 * edits, which reach storage when save commits both editors.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SPGame2 {
	private static SPGame2 instance;

	public static synchronized SPGame2 getInstance(Context con) {
		if (instance == null) {
			instance = new SPGame2(con);
		}
		return instance;
	}

	/**
	 * Commits staged edits before reopening, because the new instance replaces both editors and
	 * anything still staged in the old ones would not be written.
	 */
	public void restart(Context con) {
		save();
		instance = new SPGame2(con);
	}

	/**
	 * No commit happens here, so call save first if staged edits must reach the files of the
	 * previous mode and course.
	 */
	public void restart(Context con, int mode, int course) {
		instance = new SPGame2(con, SPUtil.getSpNmModeCourse(mode, course));
	}

	private static SharedPreferences settings;
	private static SharedPreferences settings2;
	private static Editor editor;
	private static Editor editor2;
	private static SharedPreferences getSetting(boolean sub) {
		if (sub) {
			return settings2;
		} else {
			return settings;
		}
	}
	private static Editor getEditor(boolean sub) {
		if (sub) {
			return editor2;
		} else {
			return editor;
		}
	}

	private SPGame2(Context con) {
		this(con, SPUtil.getInstance(con).getSpNmModeCourse());
	}

	private SPGame2(Context con, String spNmModeCourse) {
		settings = con.getSharedPreferences("yyygame2" + spNmModeCourse, 0);
		editor = settings.edit();
		settings2 = con.getSharedPreferences("yyygame2" + spNmModeCourse + "p", 0);
		editor2 = settings2.edit();
	}

	public void save() {
		Util.log("SPGame2#save");
		editor.commit();
		editor2.commit();
	}

	// ゲーム読み込み
	public void loadGame(Map map, boolean isSub) {
		SharedPreferences settings = getSetting(isSub);
		int mapW = map.getSuuYoko();
		int mapH = map.getSuuTate();
		int mapSuu = mapW * mapH;
		int nokori = mapSuu;
		// A missing key defaults to true, so a board that was never saved counts every tile as
		// remaining. For example, a 4 by 3 board with two tiles stored as false gives 12 - 2 = 10.
		for (int i = 0; i < mapSuu; ++i) {
			boolean isActive = settings.getBoolean("a" + i, true);
			map.getPie(i).setActive(isActive);
			if (!isActive) {
				--nokori;
			}
		}
		map.setZan(nokori);
		Util.log("SPGame2#loadGame", "w=" + mapW + " h=" + mapH + " suu=" + mapSuu + " zan=" + nokori);
		// A stored value below zero, including the -1 default, leaves the stock untouched.
		int stockIx = settings.getInt("stock", -1);
		if (stockIx >= 0) {
			map.stock(stockIx);
		}
		map.ixDo = settings.getInt("ixDo", 0);
		map.suuDo = settings.getInt("suuDo", 0);
		// aryDo must have room for suuDo entries, because this loop runs up to the stored count.
		for (int i = 0; i < map.suuDo; ++i) {
			map.aryDo[i] = settings.getInt("u" + i, 0);
		}
	}

	// ゲーム保存
	public void saveGame(Map map, boolean isSub) {
		Editor editor = getEditor(isSub);
		int mapSuu = map.getSuuYoko() * map.getSuuTate();
		for (int i = 0; i < mapSuu; ++i) {
			boolean isActive = map.getPie(i).isActive();
			editor.putBoolean("a" + i, isActive);
		}
		editor.putInt("stock", map.getStockIx());
		editor.putInt("ixDo", map.ixDo);
		editor.putInt("suuDo", map.suuDo);
		for (int i = 0; i < map.suuDo; ++i) {
			editor.putInt("u" + i, map.aryDo[i]);
		}
		// Commits both the main and the sub file, not only the one written above.
		save();
	}

	public int getZanHint(boolean isSub) {
		return getSetting(isSub).getInt("zanHint", 0);
	}
	public void setZanHint(int n, boolean isSub) {
		getEditor(isSub).putInt("zanHint", n);
	}
	public boolean isHint(boolean isSub) {
		return getSetting(isSub).getBoolean("hint", false);
	}
	public void setHint(boolean b, boolean isSub) {
		getEditor(isSub).putBoolean("hint", b);
	}
	public int getZanUndo(boolean isSub) {
		return getSetting(isSub).getInt("zanUndo", 1);
	}
	public void setZanUndo(int n, boolean isSub) {
		getEditor(isSub).putInt("zanUndo", n);
	}
}
