/*
 * Holds app-wide settings in a single preference file that, unlike the per-mode files, is opened
 * once and never reopened. Several keys add the mode-and-course suffix built from the committed
 * mode and course, so the same call reads a different entry after the mode changes and save runs.
 * Other classes call the static getSpNmModeCourse to name their own files the same way. Setters
 * stage edits on the shared editor, and save commits them together with a fixed ver value.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import java.util.Date;

public class SPUtil {
	private static SPUtil instance;

	public static synchronized SPUtil getInstance(Context con) {
		if (instance == null) {
			instance = new SPUtil(con);
		}
		return instance;
	}

	private static SharedPreferences settings;
	private static Editor editor;

	private SPUtil(Context con) {
		settings = con.getSharedPreferences("yyyshisen", 0);
		editor = settings.edit();
	}

	/**
	 * ver is staged again on every commit, so getVer returns 0 before the first save and 3 after
	 * any save.
	 */
	public void save() {
		Util.log("SPUtil#save");
		editor.putInt("ver", 3);
		editor.commit();
	}

	public String okModeOrCourse(Context con) {
		return null;
	}

	public int getVer() {
		return settings.getInt("ver", 0);
	}

	public boolean isFirst() {
		return settings.getBoolean("first", true);
	}
	/**
	 * Stages first=false, the current time in milliseconds as the start date, and a new id from
	 * Util.makePswd(10). None of these is stored until save.
	 */
	public void sumiFirst() {
		editor.putBoolean("first", false);
		setStartDate(new Date().getTime());
		setId(Util.makePswd(10));
	}

	public boolean isNeedTuto() {
		return settings.getBoolean("tuto", false);
	}
	public void needTuto(boolean need) {
		editor.putBoolean("tuto", need);
	}

	public long getStartDate() {
		return settings.getLong("startDate", 0);
	}
	public void setStartDate(long l) {
		editor.putLong("startDate", l);
	}

	public String getId() {
		return settings.getString("id", null);
	}
	public void setId(String id) {
		editor.putString("id", id);
	}

	/**
	 * Joins id, an underscore and the start date, encodes the bytes with Base64.DEFAULT, and drops
	 * the last two characters only when they are exactly ==. A null id becomes the text null
	 * inside the string.
	 */
	public String getViewId() {
		String s = (getId() + "_" + getStartDate());
		s = Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
		if (s.substring(s.length() - 2).equals("==")) {
			s = s.substring(0, s.length() - 2);
		}
		return s;
	}

	/**
	 * Falls back to getId, which returns null until an id has been committed.
	 */
	public String getName() {
		return settings.getString("name", getId());
	}
	public void setName(String name) {
		editor.putString("name", name);
	}

	public long getHktgDt() {
		return settings.getLong("hktgDt", 0);
	}
	public void setHktgDt(long d) {
		editor.putLong("hktgDt", d);
	}

	public boolean isSumiHyouka() {
		return settings.getBoolean("sumiHyouka", false);
	}
	public void setSumiHyouka(boolean b) {
		editor.putBoolean("sumiHyouka", b);
	}

	public boolean isNeedSendAll() {
		// Defaults to true, so a mode and course that has never been used starts with this send
		// pending.
		return settings.getBoolean("needSendAll" + getSpNmModeCourse(), true);
	}
	public void setNeedSendAll(boolean b) {
		editor.putBoolean("needSendAll" + getSpNmModeCourse(), b);
	}
	public boolean isNeedSendPast() {
		return settings.getBoolean("needSendPast" + getSpNmModeCourse(), true);
	}
	public void setNeedSendPast(boolean b) {
		editor.putBoolean("needSendPast" + getSpNmModeCourse(), b);
	}
	public boolean isNeedSendNm() {
		return settings.getBoolean("needSendNm", false);
	}
	public void setNeedSendNm(boolean b) {
		editor.putBoolean("needSendNm", b);
	}
	public boolean isNeedSendStg() {
		return settings.getBoolean("needSendStg" + getSpNmModeCourse(), false);
	}
	public void setNeedSendStg(boolean b) {
		editor.putBoolean("needSendStg" + getSpNmModeCourse(), b);
	}
	public boolean isNeedSendRen() {
		return settings.getBoolean("needSendRen" + getSpNmModeCourse(), false);
	}
	public void setNeedSendRen(boolean b) {
		editor.putBoolean("needSendRen" + getSpNmModeCourse(), b);
	}
	public int getSumiSendMon() {
		return settings.getInt("sumiSendMon" + getSpNmModeCourse(), -1);
	}
	public void setSumiSendMon(int n) {
		editor.putInt("sumiSendMon" + getSpNmModeCourse(), n);
	}
	public int getGottenNo() {
		return settings.getInt("gottenNo" + getSpNmModeCourse(), -1);
	}
	public void setGottenNo(int n) {
		editor.putInt("gottenNo" + getSpNmModeCourse(), n);
	}
	public int getGottenNoPrac() {
		return settings.getInt("gottenPrac" + getSpNmModeCourse(), -1);
	}
	public void setGottenNoPrac(int n) {
		editor.putInt("gottenPrac" + getSpNmModeCourse(), n);
	}

	public int getRekiPg() {
		return settings.getInt("rekiPg" + getSpNmModeCourse(), 0);
	}
	public void setRekiPg(int n) {
		editor.putInt("rekiPg" + getSpNmModeCourse(), n);
	}

	public int getStgAd() {
		return 3;
	}
	public void setStgAd(int n) {
		editor.putInt("stgAd", n);
	}

	public int getPastPg() {
		return getPastPgJkn(0);
	}
	public void setPastPg(int n) {
		setPastPgJkn(0, n);
	}
	/**
	 * jkn 0 adds no digits, so getPastPg and getPastPgJkn(0) share one key. jkn 2 in mode 1,
	 * course 0 reads pastPg2_1_0.
	 */
	public int getPastPgJkn(int jkn) {
		String en = "";
		if (jkn != 0) {
			en = "" + jkn;
		}
		return settings.getInt("pastPg" + en + getSpNmModeCourse(), 0);
	}
	public void setPastPgJkn(int jkn, int n) {
		String en = "";
		if (jkn != 0) {
			en = "" + jkn;
		}
		editor.putInt("pastPg" + en + getSpNmModeCourse(), n);
	}
	public int getPastJkn() {
		return settings.getInt("pastJkn", 0);
	}
	public void setPastJkn(int jkn) {
		editor.putInt("pastJkn", jkn);
	}

	public int getMode() {
		return settings.getInt("mode", 0);
	}
	public void setMode(int mode) {
		editor.putInt("mode", mode);
	}

	/**
	 * A stored course of 0 or more is returned as is. Otherwise mode 0 gives 3 and any other mode
	 * gives 0, so a fresh install in mode 1 reads course 0.
	 */
	public int getCourse() {
		int course = settings.getInt("course", -1);
		if (course >= 0) {
			return course;
		}
		course = 3;
		if (getMode() != 0) {
			course = 0;
		}
		return course;
	}
	public void setCourse(int course) {
		editor.putInt("course", course);
	}

	/**
	 * Reads the committed mode and course, so a staged setMode or setCourse leaves the suffix
	 * unchanged until save.
	 */
	public String getSpNmModeCourse() {
		return getSpNmModeCourse(getMode(), getCourse());
	}
	/**
	 * Mode 0 with course 0 gives the empty string, so those files keep their bare names. Mode 0
	 * with its default course 3 gives _0_3, and mode 1 with course 2 gives _1_2.
	 */
	public static String getSpNmModeCourse(int mode, int course) {
		if (mode == 0 && course == 0) {
			return "";
		}
		return "_" + mode + "_" + course;
	}

	public boolean isSound() {
		return settings.getBoolean("isSound", true);
	}
	public void setSound(boolean b) {
		editor.putBoolean("isSound", b);
	}
	/**
	 * When no volume is stored, the default comes from SceneCommon.getVolumeOfIx(1); getVolBgm
	 * uses the same default.
	 */
	public float getVolSe() {
		return settings.getFloat("volSe", SceneCommon.getVolumeOfIx(1));
	}
	public void setVolSe(float n) {
		editor.putFloat("volSe", n);
	}
	public float getVolBgm() {
		return settings.getFloat("volBgm", SceneCommon.getVolumeOfIx(1));
	}
	public void setVolBgm(float n) {
		editor.putFloat("volBgm", n);
	}
	public int getSetteiYohaku() {
		return settings.getInt("setteiYohaku", 0);
	}
	public void setSetteiYohaku(int n) {
		editor.putInt("setteiYohaku", n);
	}
	public int getSetteiSleep() {
		return settings.getInt("setteiSleep", 0);
	}
	public void setSetteiSleep(int n) {
		editor.putInt("setteiSleep", n);
	}
	public boolean isStatusBar() {
		return settings.getBoolean("isStatusBar", false);
	}
	public void setStatusBar(boolean b) {
		editor.putBoolean("isStatusBar", b);
	}
	public boolean isBlink() {
		return settings.getBoolean("isBlink", true);
	}
	public void setBlink(boolean b) {
		editor.putBoolean("isBlink", b);
	}

	public boolean isClrAll() {
		return isClrAll(getMode(), getCourse());
	}
	/**
	 * These keys always join mode and course with an underscore, even for mode 0 and course 0
	 * (isClrAll0_0), unlike the suffix from getSpNmModeCourse.
	 */
	public boolean isClrAll(int mode, int course) {
		return settings.getBoolean("isClrAll" + mode + "_" + course, false);
	}
	public void setClrAll(boolean b) {
		setClrAll(b, getMode(), getCourse());
	}
	public void setClrAll(boolean b, int mode, int course) {
		editor.putBoolean("isClrAll" + mode + "_" + course, b);
	}

	public int getSuuClr() {
		return getSuuClr(getMode(), getCourse());
	}
	public int getSuuClr(int mode, int course) {
		return settings.getInt("suuClr" + mode + "_" + course, 0);
	}
	public void setSuuClr(int n) {
		setSuuClr(getMode(), getCourse(), n);
	}
	public void setSuuClr(int mode, int course, int n) {
		editor.putInt("suuClr" + mode + "_" + course, n);
	}
	/**
	 * Reads the committed count, so two calls with no save between them both stage the committed
	 * count plus one.
	 */
	public void incSuuClr() {
		setSuuClr(getSuuClr() + 1);
	}

	// develop
	public int getDevSuuFirst() {
		return settings.getInt("devSuuFirst", 0);
	}
	public void setDevSuuFirst(int n) {
		editor.putInt("devSuuFirst", n);
	}
	public int getDevSuuFirstTo() {
		return settings.getInt("devSuuFirstTo", 99);
	}
	public void setDevSuuFirstTo(int n) {
		editor.putInt("devSuuFirstTo", n);
	}

	public int getDevSuuPtn() {
		return settings.getInt("devSuuPtn", 0);
	}
	public void setDevSuuPtn(int n) {
		editor.putInt("devSuuPtn", n);
	}
	public int getDevSuuPtnTo() {
		return settings.getInt("devSuuPtnTo", 999);
	}
	public void setDevSuuPtnTo(int n) {
		editor.putInt("devSuuPtnTo", n);
	}

	public int getDevEasyLv() {
		return settings.getInt("devEasyLv", 0);
	}
	public void setDevEasyLv(int n) {
		editor.putInt("devEasyLv", n);
	}

	public int getDevSuuMiss() {
		return settings.getInt("devSuuMiss", 1);
	}
	public void setDevSuuMiss(int n) {
		editor.putInt("devSuuMiss", n);
	}
	public int getDevSuuMissTo() {
		return settings.getInt("devSuuMissTo", 999);
	}
	public void setDevSuuMissTo(int n) {
		editor.putInt("devSuuMissTo", n);
	}

	/**
	 * Returns entries 0 and 1, each -1 when no value is stored.
	 */
	public int[] getDevShikomi() {
		int[] b = new int[2];
		for (int i = 0; i < b.length; ++i) {
			b[i] = getDevShikomi(i);
		}
		return b;
	}
	public int getDevShikomi(int ix) {
		return settings.getInt("devShikomi" + ix, -1);
	}
	public void setDevShikomi(int ix, int n) {
		editor.putInt("devShikomi" + ix, n);
	}

}
