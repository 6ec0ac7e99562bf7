/*
 * Stores ranking results in one preference file per mode and course, named with the suffix that
 * SPUtil builds. Every value is an int read through settings and staged through editor; both are
 * static and are replaced whenever getInstance or restart constructs a new instance. Most keys are
 * fixed names, while the per-stage and per-comp pairs add the number to the key, so each index
 * gets its own entry. Getters default to 0, except pg and RetsStgAd, which default to -1. A value
 * set here becomes visible to the getters only after save commits, because SharedPreferences reads
 * do not see pending editor changes.
 */
package jp.telnono.shisen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SPRank {
	private static SPRank instance;

	public static synchronized SPRank getInstance(Context con) {
		if (instance == null) {
			instance = new SPRank(con);
		}
		return instance;
	}

	/**
	 * Commits first, because the new instance replaces the shared editor and edits staged in the
	 * old one would never be written.
	 */
	public void restart(Context con) {
		save();
		instance = new SPRank(con);
	}

	/**
	 * Nothing is committed here, so call save first to keep staged edits for the previous mode and
	 * course.
	 */
	public void restart(Context con, int mode, int course) {
		instance = new SPRank(con, SPUtil.getSpNmModeCourse(mode, course));
	}

	private static SharedPreferences settings;
	private static Editor editor;

	private SPRank(Context con) {
		this(con, SPUtil.getInstance(con).getSpNmModeCourse());
	}

	/**
	 * For mode 0 and course 0 the suffix is empty, so the file is plain yyyrank; mode 1 with
	 * course 2 gives yyyrank_1_2.
	 */
	private SPRank(Context con, String spNmModeCourse) {
		settings = con.getSharedPreferences("yyyrank" + spNmModeCourse, 0);
		editor = settings.edit();
	}

	public void save() {
		Util.log("SPRank#save");
		editor.commit();
	}

	public int getPg() {
		return settings.getInt("pg", -1);
	}
	public void setPg(int n) {
		editor.putInt("pg", n);
	}

	public int getRetsAllRank() {
		return settings.getInt("RetsAllRank", 0);
	}
	public void setRetsAllRank(int rank) {
		editor.putInt("RetsAllRank", rank);
	}
	public int getRetsAllSuu() {
		return settings.getInt("RetsAllSuu", 0);
	}
	public void setRetsAllSuu(int suu) {
		editor.putInt("RetsAllSuu", suu);
	}
	public int getRetsRenRank() {
		return settings.getInt("RetsRenRank", 0);
	}
	public void setRetsRenRank(int rank) {
		editor.putInt("RetsRenRank", rank);
	}
	public int getRetsRenSuu() {
		return settings.getInt("RetsRenSuu", 0);
	}
	public void setRetsRenSuu(int suu) {
		editor.putInt("RetsRenSuu", suu);
	}
	public int getRetsStgRank() {
		return settings.getInt("RetsStgRank", 0);
	}
	public void setRetsStgRank(int rank) {
		editor.putInt("RetsStgRank", rank);
	}
	public int getRetsStgSuu() {
		return settings.getInt("RetsStgSuu", 0);
	}
	public void setRetsStgSuu(int suu) {
		editor.putInt("RetsStgSuu", suu);
	}
	/**
	 * The key is the prefix plus the stage number, so stage 5 reads RetsStgsRank5 and each stage
	 * keeps its own rank.
	 */
	public int getRetsStgsRank(int stage) {
		return settings.getInt("RetsStgsRank" + stage, 0);
	}
	public void setRetsStgsRank(int stage, int rank) {
		editor.putInt("RetsStgsRank" + stage, rank);
	}
	public int getRetsStgsSuu(int stage) {
		return settings.getInt("RetsStgsSuu" + stage, 0);
	}
	public void setRetsStgsSuu(int stage, int suu) {
		editor.putInt("RetsStgsSuu" + stage, suu);
	}
	/**
	 * Returns -1 until a value has been committed.
	 */
	public int getRetsStgAd() {
		return settings.getInt("RetsStgAd", -1);
	}
	public void setRetsStgAd(int stage) {
		editor.putInt("RetsStgAd", stage);
	}

	public int getRetsClrRank() {
		return settings.getInt("RetsClrRank", 0);
	}
	public void setRetsClrRank(int rank) {
		editor.putInt("RetsClrRank", rank);
	}
	public int getRetsClrSuu() {
		return settings.getInt("RetsClrSuu", 0);
	}
	public void setRetsClrSuu(int suu) {
		editor.putInt("RetsClrSuu", suu);
	}
	public int getRetsTopSuu() {
		return settings.getInt("RetsTopSuu", 0);
	}
	public void setRetsTopSuu(int suu) {
		editor.putInt("RetsTopSuu", suu);
	}
	public int getRetsTopRank() {
		return settings.getInt("RetsTopRank", 0);
	}
	public void setRetsTopRank(int rank) {
		editor.putInt("RetsTopRank", rank);
	}
	public int getRetsTopSuuAll() {
		return settings.getInt("RetsTopSuuAll", 0);
	}
	public void setRetsTopSuuAll(int suu) {
		editor.putInt("RetsTopSuuAll", suu);
	}
	public int getRetsCompRank() {
		return settings.getInt("RetsCompRank", 0);
	}
	public void setRetsCompRank(int rank) {
		editor.putInt("RetsCompRank", rank);
	}
	public int getRetsCompSuu() {
		return settings.getInt("RetsCompSuu", 0);
	}
	public void setRetsCompSuu(int suu) {
		editor.putInt("RetsCompSuu", suu);
	}
	public int getRetsAll2Rank() {
		return settings.getInt("RetsAll2Rank", 0);
	}
	public void setRetsAll2Rank(int rank) {
		editor.putInt("RetsAll2Rank", rank);
	}
	public int getRetsAll2Suu() {
		return settings.getInt("RetsAll2Suu", 0);
	}
	public void setRetsAll2Suu(int suu) {
		editor.putInt("RetsAll2Suu", suu);
	}
	/**
	 * Unlike the no-argument overload, this key carries comp: comp 2 reads RetsCompRank2, while
	 * the overload reads plain RetsCompRank. The two never share an entry.
	 */
	public int getRetsCompRank(int comp) {
		return settings.getInt("RetsCompRank" + comp, 0);
	}
	public void setRetsCompRank(int comp, int rank) {
		editor.putInt("RetsCompRank" + comp, rank);
	}
	public int getRetsCompSuu(int comp) {
		return settings.getInt("RetsCompSuu" + comp, 0);
	}
	public void setRetsCompSuu(int comp, int suu) {
		editor.putInt("RetsCompSuu" + comp, suu);
	}
	/**
	 * Uses the same per-comp keying as the rank and count pairs, for example RetsCompMine2 for
	 * comp 2.
	 */
	public int getRetsCompMine(int comp) {
		return settings.getInt("RetsCompMine" + comp, 0);
	}
	public void setRetsCompMine(int comp, int suu) {
		editor.putInt("RetsCompMine" + comp, suu);
	}
}
