/*
 * Stores game progress in two SharedPreferences files per mode and course, one for the first
 * player and one with a "p" suffix for the second. The isPlayer2 flag on each accessor picks the
 * file. The files and their editors are static, so every SPGame instance reads and writes the same
 * pair, and restart swaps them for another mode and course. Setters only stage values in the
 * editors; nothing reaches storage until save commits both editors, which saveGame and clearDebug
 * do themselves.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ゲームデータに関するSharedPreferences群です。
 *
 */
public class SPGame {
	private static SPGame instance = null;
	private static SharedPreferences settings;
	private static SharedPreferences settings2;
	private static SharedPreferences.Editor editor;
	private static SharedPreferences.Editor editor2;
	
	public static synchronized SPGame getInstance(Context context) {
		if (instance == null) {
			instance = new SPGame(context);
		}
		
		return instance;
	}

	/** セーブしてから再作成します。 */
	public void restart(Context context) {
		save();
		instance = new SPGame(context);
	}

	/** 指定したモードコースコードのSPを作成します。 */
	public void restart(Context context, int mode, int course) {
		// Unlike restart(Context), this does not commit staged edits before the files are
		// switched.
		instance = new SPGame(context, SPUtil.getSpNmModeCourse(mode, course));
	}
	
	private static SharedPreferences getSetting(boolean isPlayer2) {
		return isPlayer2 ? settings2 : settings;
	}
	private static SharedPreferences.Editor getEditor(boolean isPlayer2) {
		return isPlayer2 ? editor2 : editor;
	}
	
	private SPGame(Context context) {
		// Delegates to the other constructor with the current mode and course from SPUtil; that
		// constructor fills the shared static files and editors.
		instance = new SPGame(context, SPUtil.getInstance(context).getSpNmModeCourse());
	}

	private SPGame(Context context, String spNmModeCourse) {
		settings = context.getSharedPreferences("yyygame" + spNmModeCourse, Context.MODE_PRIVATE);
		editor = settings.edit();
		settings2 = context.getSharedPreferences("yyygame" + spNmModeCourse + "p", Context.MODE_PRIVATE);
		editor2 = settings2.edit();
	}
	
	public void clearDebug() {
		// Works only in debug builds: both files are wiped and committed.
		if (!Util.isDebug()) {
			return;
		}
		
		editor.clear();
		editor2.clear();
		save();
	}

	/** 入力された設定情報を保存します。 */
	public void save() {
		Util.log("SPGame#save");
		editor.commit();
		editor2.commit();
	}

	/** 連続で開く挑戦かを返します。 */
	public boolean ariOpenContinue(boolean isPlayer2) {
		return getSetting(isPlayer2).getBoolean("openCont", false);
	}

	/** 連続で開く挑戦かを保持します。 */
	public void setOpenContinue(boolean openContiue, boolean isPlayer2) {
		getEditor(isPlayer2).putBoolean("openCont", openContiue);
	}
	
	/** 練習フラグ */
	public boolean isPractice() {
		// Practice settings are kept only in the first player's file.
		return settings.getBoolean("practice", false);
	}
	/** 練習フラグを保持します。 */
	public void setPractice(boolean practice) {
		editor.putBoolean("practice", practice);
	}

	/** 練習の問題番号 */
	public int getNoPrac() {
		return settings.getInt("noPrac", 0);
	}
	/** 練習の問題番号を保持します。 */
	public void setNoPrac(int noPrac) {
		editor.putInt("noPrac", noPrac);
	}
	
	/** ゲーム進捗状況をロードします。 */
	public Map loadGame(boolean isPlayer2) {
		SharedPreferences sp = getSetting(isPlayer2);
		int w = sp.getInt("w", 0);
		int h = sp.getInt("h", 0);
		// w and h default to 0, so with no saved game the map has no cells.
		Map m = new Map(w * h);
		m.initSize(w, h);
		Util.log("SPGame#loadGame", "w=" + w + " h=" + h + " suu=" + w * h);
		m.answers = new int[w * h];
		for (int i=0; i<w*h; i++) {
			// Each cell i is read from keys "p"+i and "a"+i, the same keys saveGame writes; e.g. a
			// 4x3 map uses p0 to p11 and a0 to a11.
			m.setPie(i, sp.getInt("p" + i, 0));
			m.answers[i] = sp.getInt("a" + i, 0);
		}
		m.setZan(w * h);
		
		return m;
	}

	/** 現在のゲームデータを保持します。 */
	public void saveGame(Map m, boolean isPlayer2) {
		SharedPreferences.Editor ea = getEditor(isPlayer2);
		ea.putInt("w", m.getSuuYoko());
		ea.putInt("h", m.getSuuTate());
		int suu = m.getSuuYoko() * m.getSuuTate();
		Util.log("SPGame#saveGame", "suu=" + suu + " answers=" + m.answers.length);
		// answers must hold at least getSuuYoko()*getSuuTate() entries, because every cell index
		// is read from it.
		for (int i=0; i<suu; i++) {
			int kind = m.getKind(i);
			ea.putInt("p" + i, kind);
			ea.putInt("a" + i, m.answers[i]);
		}
		save();
	}

	/** ミスした回数を返します。 */
	public int getDevMiss(boolean isPlayer2) {
		return getSetting(isPlayer2).getInt("devMiss", 0);
	}
	/** ミスした回数を保持します。 */
	public void setDevMiss(int devMiss, boolean isPlayer2) {
		getEditor(isPlayer2).putInt("devMiss", devMiss);
	}

	/** devMuzu2の値を返します。 */
	public int getDevMuzu2(boolean isPlayer2) {
		return getSetting(isPlayer2).getInt("devMuzu2", 0);
	}
	/** devMuzu2の値を保持します。 */
	public void setDevMuzu2(int devMuzu2, boolean isPlayer2) {
		getEditor(isPlayer2).putInt("devMuzu2", devMuzu2);
	}
}
