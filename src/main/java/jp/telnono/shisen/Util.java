/*
 * Static helpers for the app. They launch outside apps through intents, shuffle and copy int
 * arrays, build random alphanumeric strings and switch views to immersive fullscreen. They also
 * format dates and heap figures, read package, build and resource values, and write debug logs.
 * The only shared state is one SecureRandom. Each log overload checks isDebug before building its
 * text, so while isDebug returns false no log text is built or written.
 */
package jp.telnono.shisen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Util {
	public static void openUrl(Context con, String url) {
		Uri uri = Uri.parse(url);
		con.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public static void openShare(Context con, String subject, String text) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context such as the
		// application context; openMail sets it for the same reason.
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		con.startActivity(emailIntent);
	}

	public static void openMail(Context con, String mailto, String subject, String body) {
		// The address is concatenated unescaped into the mailto URI, and ACTION_SENDTO with that
		// URI limits the chooser to mail handlers.
		Uri uri = Uri.parse("mailto:" + mailto);
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		con.startActivity(emailIntent);
	}

	/**
	 * For each index i in [0, nLen) this swaps lst[i] with a uniformly drawn index j in the same
	 * range. nLen must not exceed lst.length, and elements at or beyond nLen are left untouched.
	 */
	public static void shuffle(int[] lst, int nLen) {
		for (int i = 0; i < nLen; i++) {
			int j = (int) (Math.random() * nLen);
			int lst_j = lst[j];
			lst[j] = lst[i];
			lst[i] = lst_j;
		}
	}

	public static void shuffle(int[] lst) {
		shuffle(lst, lst.length);
	}

	/**
	 * Same swap loop, but driven by java.util.Random with the given seed, so the same seed, nLen
	 * and starting array always reproduce the same order.
	 */
	public static void shuffle(int[] lst, long seed, int nLen) {
		Random rand = new Random(seed);
		for (int i = 0; i < nLen; i++) {
			int j = (int) (rand.nextDouble() * nLen);
			int lst_j = lst[j];
			lst[j] = lst[i];
			lst[i] = lst_j;
		}
	}

	public static void shuffle(int[] lst, long seed) {
		shuffle(lst, seed, lst.length);
	}

	private static final String MOJI_PSWD = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private static final SecureRandom PSWD_RANDOM = new SecureRandom();

	/**
	 * Each character is drawn independently from the 62 in MOJI_PSWD, so nLen 8 gives 8 characters
	 * and nLen 0 or less gives an empty string.
	 */
	public static String makePswd(int nLen) {
		String pswd = "";
		for (int i = 0; i < nLen; i++) {
			int j = PSWD_RANDOM.nextInt(MOJI_PSWD.length());
			pswd += MOJI_PSWD.substring(j, j + 1);
		}
		return pswd;
	}

	/**
	 * Copies the first len elements into a new array; len larger than droad.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] copyOf(int[] droad, int len) {
		int[] ndroad = new int[len];
		for (int i = 0; i < len; i++) {
			ndroad[i] = droad[i];
		}
		return ndroad;
	}

	public static void setFullscreen(Activity activity) {
		View decor = activity.getWindow().getDecorView();

		setFullscreen(decor);
	}

	public static void setFullscreen(View decor) {
		if (android.os.Build.VERSION.SDK_INT < 19) return; // 4.4より下なら何もしない

		// IMMERSIVE_STICKY makes swiped-in bars hide again automatically while the other two flags
		// stay set.
		int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION	// bottom bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN	// top bar
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY	;

		decor.setSystemUiVisibility(flags);
	}

	public static final int MAX_INT = 0x7FFFFFFF;
	public static final long MAX_LONG = 0x7fffffffffffffffL;

	/**
	 * Zero is treated as no date. Other values are epoch milliseconds, formatted in the device's
	 * default time zone.
	 */
	public static String getStrDate(long llDate) {
		if (llDate == 0) {
			return "-----";
		}

		SimpleDateFormat dtf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		return dtf.format(new Date(llDate));
	}

	public static boolean isAppInstalled(Context con, String pkgName) {
		final PackageManager pm = con.getPackageManager();
		// Only packages with a launcher activity yield an intent, so an installed package without
		// one reports false.
		Intent i = pm.getLaunchIntentForPackage(pkgName);
		return (i != null);
	}

	public static void log(String s) {
		if (isDebug()) {
			Log.d("yyy", s);
		}
	}

	public static void log(String name, String s) {
		if (isDebug()) {
			log("<" + name + "> " + s);
		}
	}

	public static void log(String s, int[] anLst) {
		if (!isDebug()) return;

		log("<"+s+"> len=" + anLst.length);
		for (int i = 0; i < anLst.length; ++i) {
			log(" " + anLst[i]);
		}
	}

	/**
	 * Bits print as 1 or 0 with a space after every eighth, so ten flags print as "10110010 11".
	 */
	public static void log(String s, boolean[] ab) {
		if (!isDebug()) return;

		log("<"+s+"> len=" + ab.length);
		String sb = "";
		int i;
		for (i = 0; i < ab.length; ++i) {
			sb += (ab[i]) ? "1" : "0";
			if ((i % 8) == 7) {
				sb += " ";
			}
		}
		log(sb);
	}

	/**
	 * A failed lookup of the app's own package is reported as not debuggable.
	 */
	public static boolean isDebuggable(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			return false;
		}
		return ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
	}

	public static String getVersionName(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		// Stays empty if the package lookup throws.
		String versionName = "";
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return versionName;
	}

	public static String getVerOS() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getNmTerm() {
		return android.os.Build.PRODUCT;
	}

	public static String getMemoryInfo() {
		DecimalFormat df = new DecimalFormat("#,###KB");
		DecimalFormat dfP = new DecimalFormat("##.#");

		// All figures are converted to KB before use.
		long llFree  = Runtime.getRuntime().freeMemory() / 1024L;
		long llTotal = Runtime.getRuntime().totalMemory() / 1024L;
		long llMax   = Runtime.getRuntime().maxMemory() / 1024L;
		long llUse   = llTotal - llFree;
		// The percentage is used heap over the currently allocated heap, not over the maximum:
		// with total 8192KB and free 2048KB, use is 6144KB and the result is 75.
		double dlP = (double) (llUse * 100L) / (double) llTotal;

		String sMem;
		sMem = "メモリ情報 : 合計=" + df.format(llTotal);
		sMem += "、使用量=" + df.format(llUse) + " (" + dfP.format(dlP) + "%)";
		sMem += "、使用可能最大=" + df.format(llMax);

		return sMem;
	}	

	public static void logMem(String sWhere) {
		if (!isDebug()) return;
		log(sWhere, getMemoryInfo());
	}


	//
	// タブレット判定
	//
	
	public static boolean isTab(Context con) {
		// The answer comes from a boolean resource, so it follows whichever resource qualifier the
		// device matches.
		return con.getResources().getBoolean(R.bool.isTablet);
	}
	
	public static boolean isJa(Context con) {
		// Likewise read from a string resource, so the result follows the resource set chosen for
		// the device's locale.
		String slang = con.getResources().getString(R.string.lang);
		return (slang.equals("ja"));
	}
	
	public static boolean isDebug() {
		return false;
	}

	public static boolean isDev() {
		return false;
	}
}
