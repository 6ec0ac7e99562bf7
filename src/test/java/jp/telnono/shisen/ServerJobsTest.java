package jp.telnono.shisen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.andengine.entity.IEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Problem downloads, the clear rate, uploads of results and the ranks they bring back. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/**
	 * An installed player on course (0,2) who has played `played` problems and won those from `wonFrom` on; call after
	 * new GameDriver() (which starts the stand-in) and before start(). Returns the player id the app sends.
	 */
	static String player(int played, int wonFrom) {
		// Each call makes a fresh id, so the server's records from earlier runs don't mix in.
		String id = "h58" + Long.toString(System.nanoTime(), 36);
		// The records slot name carries mode and course: mode 0, course 2 is yyyreki_0_2.
		prefs("yyyshisen").edit().putBoolean("first", false).putString("id", id).putLong("startDate", 5L)
				.putInt("ver", 3).putInt("mode", 0).putInt("course", 2).putBoolean("sumiHyouka", true).commit();
		// For player(119, 100) this gives 19 wins, marked o_win100 to o_win118.
		SharedPreferences.Editor r = prefs("yyyreki_0_2").edit().putInt("o_suuPlay", played)
				.putInt("o_suuWin", played - wonFrom);
		for (int i = wonFrom; i < played; i++) {
			r.putBoolean("o_win" + i, true);
		}
		r.commit();
		// The id sent is the stored id, then "_", then startDate, which is 5 here.
		return id + "_5";
	}

	/** What the game-server stand-in answers to a form post. */
	static byte[] postBytes(String url, String body) throws IOException {
		// A url containing a colon is used whole; any other url is relative to the server's base
		// url.
		HttpURLConnection c = (HttpURLConnection) new URL(url.contains(":") ? url : GameDriver.server.getBaseUrl() + url).openConnection();
		// With output enabled, HttpURLConnection sends a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return c.getInputStream().readAllBytes();
	}

	static String post(String url, String body) throws IOException {
		return new String(postBytes(url, body), StandardCharsets.UTF_8);
	}

	/** The value in the stand-in page's row of the player (the row marked "me"). */
	static String myValue(String page) {
		// Greedy .* without DOTALL takes the last number cell before </tr> on the line holding
		// class="me".
		Matcher m = Pattern.compile("class=\"me\">.*<td>(\\d+)</td></tr>").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** A popup the app opens after its network work. */
	static void waitPopup(GameDriver g) {
		// Something other than the scene must be on top, and the progress dialog must be gone.
		g.waitFor(() -> g.top() != g.scene() && !g.activity.isDlgProg(), 60);
	}

	static Map map(GameDriver g) throws ReflectiveOperationException {
		// map is not reachable from outside MainScene, so it is read by reflection.
		Field f = MainScene.class.getDeclaredField("map");
		f.setAccessible(true);
		return (Map) f.get(g.scene());
	}

	/** The problem file the stand-in serves for (0,2) and the number. */
	static byte[] served(int no) throws IOException {
		byte[] b = postBytes("get.php", "no=" + no + "&mode=0&course=2");
		// The first 4 bytes of the answer are not part of the file the app saves; the rest must
		// match it byte for byte.
		return Arrays.copyOfRange(b, 4, b.length);
	}

	static int[] kinds(byte[] file) {
		int[] k = new int[136];
		for (int i = 0; i < 136; i++) {
			// After a 4-byte header, each tile takes two bytes with the kind first, e.g. tile 3's
			// kind is at byte 10.
			k[i] = file[4 + 2 * i];
		}
		return k;
	}

	static int[] kinds(Map m) {
		int[] k = new int[136];
		for (int i = 0; i < 136; i++) {
			k[i] = m.getKind(i);
		}
		return k;
	}

	/** Once the board and its start popup show: closes the popup, then clears the board by its answers, tile by tile. */
	static void clearBoard(GameDriver g) throws ReflectiveOperationException {
		waitPopup(g);
		g.tap(10, 10);
		int[] ans = map(g).answers;
		for (int i = 0; i < 136; i++) {
			// Tiles carry tag 10 + cell index. Each is touched at its centre in scene coordinates
			// and in answer order, so every pair is removable when touched.
			IEntity e = g.scene().getChildByTag(10 + ans[i]);
			float[] p = e.convertLocalCoordinatesToSceneCoordinates(e.getWidth() / 2, e.getHeight() / 2);
			g.touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
			g.touch(MotionEvent.ACTION_UP, p[0], p[1]);
			g.idle(0.02);
		}
		g.idle(1);
	}

	@Test
	public void playingAProblemPastTheBuiltInOnesDownloadsIt() throws Exception {
		GameDriver g = new GameDriver();
		player(101, 101);
		// Port 0 lets the system pick a free port on loopback.
		HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		down.createContext("/", ex -> {
			// Every request gets a one-byte body holding the value 2.
			ex.sendResponseHeaders(200, 1);
			ex.getResponseBody().write(2);
			ex.close();
		});
		down.start();
		g.start();
		String url = MainActivity.URL_GET;
		try {
			String play = g.activity.getString(R.string.is_btn_play);
			// status 2 (maintenance): the app's message with retry and back
			MainActivity.URL_GET = "http://127.0.0.1:" + down.getAddress().getPort() + "/get.php";
			g.tapButton(play);
			waitPopup(g);
			assertTrue(g.dump(), g.texts().contains(g.activity.getString(R.string.sc_errmsg_02)));
			g.tapButton(g.activity.getString(R.string.ms_retry1));
			assertTrue(g.scene() instanceof InitialScene);
			g.tapButton(play);
			waitPopup(g);
			// It is switched back before Retry, so the retry downloads the problem.
			MainActivity.URL_GET = url;
			g.tapButton(g.activity.getString(R.string.ms_retry0));
			// the stand-in's problem 102 is saved as open_0_2_101 and shown
			waitPopup(g);
			byte[] file = served(101);
			assertArrayEquals(file, RuntimeEnvironment.getApplication().openFileInput("open_0_2_101").readAllBytes());
			assertArrayEquals(kinds(file), kinds(map(g)));
			assertEquals(101, SPUtil.getInstance(g.activity).getGottenNo());
		} finally {
			MainActivity.URL_GET = url;
			down.stop(0);
		}
	}

	@Test
	public void clearRateAtTheStartAndRanksAfterAClear() throws Exception {
		GameDriver g = new GameDriver();
		// With 119 played, Play opens index 119, shown as No.120.
		String uid = player(119, 100);
		String rival = "h58r" + Long.toString(System.nanoTime(), 36) + "_1";
		// mon119 is the index of the problem the player is about to play.
		post("add.php", "id=" + rival + "&mode=0&course=2&renFrom=0&ren=900&win4=20&stgLast=4&keiWin=900"
				+ "&monFrom=119&monTo=119&mon119=1");
		String[] rate = post("moninf.php", "no=119&mode=0&course=2").split(",");
		g.start();
		g.tapButton(g.activity.getString(R.string.is_btn_play));
		waitPopup(g);
		// rate[1] of rate[2] as a percent with one decimal, e.g. 1 of 3 shows 33.3.
		float par = Integer.parseInt(rate[1]) * 100f / Integer.parseInt(rate[2]);
		assertTrue(g.dump(), g.texts().contains(g.activity.getString(R.string.ms_stgEndStg_moninf, "No.120",
				new DecimalFormat("###.#").format(par), rate[1], rate[2])));

		clearBoard(g);
		assertTrue(g.dump(), g.texts().contains(g.activity.getString(R.string.ms_clr_title, "No.120")));
		g.tapButton("OK");
		waitPopup(g);
		// the ranks the stand-in now gives this player: all [2,3], streak [4,5], stage [6,7]
		String[] f = post("add.php", "id=" + uid + "&mode=0&course=2&winStg=4&win=20").split("&", -1);
		assertTrue(Integer.parseInt(f[4]) > 0); // the rival's longer streak ranks above
		assertTrue(g.dump(), g.texts().contains(rank(g, f, 4)));
		g.tapButton("OK");
		assertTrue(g.dump(), g.texts().contains(rank(g, f, 6)));
		g.tapButton("OK");
		assertTrue(g.dump(), g.texts().contains(rank(g, f, 2)));
		g.tapButton("OK");
		assertTrue(g.dump(), g.texts().contains(g.activity.getString(R.string.ms_confNext_title, "No.121")));
		// isOpenWin takes the index: No.120 is 119.
		assertTrue(SPReki.getInstance(g.activity).isOpenWin(119));
	}

	static String rank(GameDriver g, String[] f, int i) {
		// The rank is 0-based and shown 1-based, e.g. f[4] = 2 shows rank 3.
		return g.activity.getString(R.string.ms_rank, "" + (Integer.parseInt(f[i]) + 1), f[i + 1]);
	}

	@Test
	public void firstPracticeWinOfALostProblemIsSent() throws Exception {
		GameDriver g = new GameDriver();
		String uid = player(100, 100);
		g.start();
		g.tapButton(g.activity.getString(R.string.is_btn_play));
		waitPopup(g);
		g.tap(10, 10);
		g.tap(g.scene().getChildByTag(201)); // the menu button
		g.tapButton(g.activity.getString(R.string.ms_menu1));
		g.tapButton(g.activity.getString(R.string.ms_confMiss0));
		waitPopup(g);
		g.tapButton(g.activity.getString(R.string.ms_replay));
		g.tapButton(g.activity.getString(R.string.ms_confMiss0));
		// the practice board is downloaded into prac_0_2_
		waitPopup(g);
		assertTrue(g.dump(), g.texts().contains(g.activity.getString(R.string.ms_stgEndStg_prac, "No.101")));
		// No.101 is index 100. The practice file has the single name prac_0_2_, with no number.
		byte[] file = served(100);
		assertArrayEquals(file, RuntimeEnvironment.getApplication().openFileInput("prac_0_2_").readAllBytes());
		assertArrayEquals(kinds(file), kinds(map(g)));
		assertEquals(100, SPUtil.getInstance(g.activity).getGottenNoPrac());
		// no=4 is the stage the later comment calls stage 5; before the practice win, it shows 0
		// for this player.
		assertEquals("0", myValue(post("rankStg2.php", "uid=" + uid + "&mode=0&course=2&no=4")));

		clearBoard(g);
		g.tapButton("OK");
		g.waitFor(() -> g.scene() instanceof InitialScene, 30);
		assertTrue(SPReki.getInstance(g.activity).isPracWin(100));
		// addPast1.php gave the stand-in the practice win in stage 5
		assertEquals("1", myValue(post("rankStg2.php", "uid=" + uid + "&mode=0&course=2&no=4")));
	}
}
