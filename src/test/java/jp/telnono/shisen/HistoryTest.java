/*
 * Exercises the history screen and the entry points around it. Records are seeded through
 * ServerJobsTest's helpers, in prefs and on the game server, and the app is started after them.
 * Rows of the ListView placed in baseBottom are built through its adapter to read texts and ranks
 * and to click. PostingWebView keeps what a WebView posts, so a test can send the same request
 * with post and compare the server's answer. URL_SEND is pointed at a closed port, or at another
 * server page, to reach the failure cases, and it is restored in finally.
 */
package jp.telnono.shisen;

import static jp.telnono.shisen.ServerJobsTest.myValue;
import static jp.telnono.shisen.ServerJobsTest.post;
import static jp.telnono.shisen.ServerJobsTest.prefs;
import static jp.telnono.shisen.ServerJobsTest.waitPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The history screen, its ranking pages, the web dialog and the other entry points. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HistoryTest.PostingWebView.class)
public class HistoryTest {

	/** Records what a WebView is asked to post, which the plain shadow drops. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The last URL and body a WebView was asked to post, the body decoded with the default
		 * charset.
		 */
		String url;
		String posted;

		@Implementation
		protected void postUrl(String u, byte[] data) {
			url = u;
			posted = new String(data);
		}
	}

	/** A course (0,2) player with 430 problems won (20 stages done), best streak 25 from No.4. */
	static String player(GameDriver g) {
		// The best-streak start is stored zero-based, so 3 is shown as No.4. The seeding happens
		// before g.start so that the activity starts with these records.
		String uid = ServerJobsTest.player(430, 0);
		prefs("yyyreki_0_2").edit().putInt("o_renMax", 25).putInt("o_renFromMax", 3).commit();
		g.start();
		return uid;
	}

	static String s(GameDriver g, int id, String... args) {
		// The cast hands the array itself to getString as the format arguments.
		return g.activity.getString(id, (Object[]) args);
	}

	/** The list under the game view; null while none shows. */
	static ListView list(GameDriver g) {
		// The list is taken as the first child of baseBottom.
		return (ListView) ((ViewGroup) g.activity.findViewById(R.id.baseBottom)).getChildAt(0);
	}

	static View row(GameDriver g, int pos) {
		// Builds the row with no view to reuse, so each call returns a fresh view.
		return list(g).getAdapter().getView(pos, null, list(g));
	}

	/** The position of the first row showing the text. */
	static int rowOf(GameDriver g, String text) {
		for (int i = 0; i < list(g).getAdapter().getCount(); i++) {
			List<String> t = new ArrayList<String>();
			GameDriver.viewTexts(row(g, i), t);
			if (t.contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in\n" + g.dump());
	}

	static void click(GameDriver g, String rowText) {
		int pos = rowOf(g, rowText);
		list(g).performItemClick(row(g, pos), pos, pos);
		g.idle(0.5);
	}

	/** The ranks the rows show, top to bottom. */
	static List<String> ranks(GameDriver g) {
		List<String> out = new ArrayList<String>();
		// The list is looked up again on each pass, so an empty result is returned while no list
		// shows. Rows with an empty txtRank are skipped.
		for (int i = 0; list(g) != null && i < list(g).getAdapter().getCount(); i++) {
			TextView t = row(g, i).findViewById(R.id.txtRank);
			if (t != null && t.getText().length() > 0) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	/** History from the title, once its upload is answered. */
	static void openHistory(GameDriver g) {
		g.tapButton(s(g, R.string.is_btn_reki));
		// Done when ranks show and no progress dialog remains.
		g.waitFor(() -> !ranks(g).isEmpty() && !g.activity.isDlgProg(), 30);
	}

	static WebView webView(GameDriver g) {
		DialogFragment f = (DialogFragment) g.activity.getFragmentManager().findFragmentByTag("webv");
		return f.getDialog().findViewById(R.id.webview);
	}

	@Test
	public void historyUploadsAndListsRecordsAndRanksByPage() throws Exception {
		GameDriver g = new GameDriver();
		// a rank kept from an earlier upload for the first totals row, none for the past one
		prefs("yyyrank_0_2").edit().putInt("RetsAllRank", 3).putInt("RetsAllSuu", 9).commit();
		String uid = player(g);
		String url = MainActivity.URL_SEND;
		try {
			// With the upload failing, the error popup shows, and its button leads to the list
			// built from local records. The player's name there is the uid without its last two
			// characters.
			MainActivity.URL_SEND = "http://127.0.0.1:1/add.php";
			g.tapButton(s(g, R.string.is_btn_reki));
			waitPopup(g);
			assertTrue(g.dump(), g.texts().contains(s(g, R.string.sc_errmsg2)));
			g.tapButton(s(g, R.string.rs_popup_btn));
			assertTrue(g.dump(), g.listTexts().contains(uid.substring(0, uid.length() - 2)));
			String rank = s(g, R.string.sc_strRank, "3", "9");
			assertEquals(List.of(rank), ranks(g));
			// the list hands the first totals row's view back for the past one, which has no rank
			View first = row(g, rowOf(g, s(g, R.string.rs_list_first_title)));
			assertEquals(rank, ((TextView) first.findViewById(R.id.txtRank)).getText().toString());
			// Passing the first row's view as the view to reuse checks that the past row clears
			// txtRank rather than keeping the first row's text.
			View past = list(g).getAdapter().getView(rowOf(g, s(g, R.string.rs_list_past_title)), first, list(g));
			assertEquals("", ((TextView) past.findViewById(R.id.txtRank)).getText().toString());
			// a server that answers success with fewer than nine fields: nothing to rank, no crash
			MainActivity.URL_SEND = GameDriver.server.getBaseUrl() + "addPast1.php";
			row(g, 0).findViewById(R.id.btn0).performClick();
			g.waitFor(() -> list(g) != null && !g.activity.isDlgProg(), 30);
			assertNull(g.dump(), g.top().getChildScene());
			assertEquals(new ArrayList<String>(), ranks(g));
		} finally {
			MainActivity.URL_SEND = url;
		}
		row(g, 0).findViewById(R.id.btn0).performClick();
		g.waitFor(() -> !ranks(g).isEmpty(), 30);
		// the stand-in's ranks for this player: periods, all courses, streak, totals, cleared stages
		String[] f = post("add.php", "id=" + uid + "&mode=0&course=2").split("&", -1);
		List<String> want = new ArrayList<String>();
		for (int k = 0; k < 4; k++) {
			want.add(s(g, R.string.sc_strRank, f[19 + 3 * k], f[20 + 3 * k]));
		}
		for (int i : new int[] { 15, 4, 2, 17, 10 }) {
			want.add(s(g, R.string.sc_strRank, "" + (Integer.parseInt(f[i]) + 1), f[i + 1]));
		}
		assertEquals(want, ranks(g));
		List<String> t = g.listTexts();
		// 3.81% is 430 wins out of 11300: 430 / 11300 = 0.03805, rounded to two places. The first
		// page lists stages 1 to 20 and a next-page row for 21.
		for (String x : new String[] { s(g, R.string.rs_kikan1_title), s(g, R.string.rs_kikan_win, "430"),
				s(g, R.string.rs_list_all_reki, "430", "11300"), "3.81%",
				s(g, R.string.sc_strRen2, "25") + s(g, R.string.rs_list_ren_sub, "No.4"),
				s(g, R.string.rs_list_all_reki, "420", "420"), s(g, R.string.rs_list_clr_reki, "20"),
				s(g, R.string.rs_list_stg_title, "1"), s(g, R.string.rs_list_stg_fromTo, "1", "10"),
				s(g, R.string.rs_list_stg_title, "20"), s(g, R.string.rs_list_pg_nextR, "21") }) {
			assertTrue(x + "\n" + g.dump(), t.contains(x));
		}
		assertFalse(t.contains(s(g, R.string.rs_list_stg_title, "21")));
		// btn1 of the last row opens the next page. Stage 21 shows there, stage 20 no longer does,
		// a row leads back to 1 to 20, and stage 22 is marked as not reached.
		row(g, list(g).getAdapter().getCount() - 1).findViewById(R.id.btn1).performClick();
		g.waitFor(() -> g.listTexts().contains(s(g, R.string.rs_list_stg_title, "21")), 30);
		t = g.listTexts();
		assertFalse(t.contains(s(g, R.string.rs_list_stg_title, "20")));
		assertTrue(t.contains(s(g, R.string.rs_list_stg_now)));
		assertTrue(t.contains(s(g, R.string.rs_list_stgMada, "22")));
		assertTrue(t.contains(s(g, R.string.rs_list_pg_prev, "1", "20")));
	}

	@Test
	public void rowsOpenTheRankingPagesOfTheStandIn() throws Exception {
		GameDriver g = new GameDriver();
		String uid = player(g);
		openHistory(g);
		// A stage row posts its stage number zero-based, so stage 5 sends no=4, and the server
		// puts the player at 20 there. The period row posts k=1 and the player's 430 wins.
		String base = "&uid=" + uid + "&mode=0&course=2&undo=0&opt=1&lang=ja";
		click(g, s(g, R.string.rs_list_stg_title, "5"));
		PostingWebView w = Shadow.extract(webView(g));
		assertEquals(MainActivity.URL_RANK_STG, w.url);
		assertEquals(base + "&no=4", w.posted);
		assertEquals("20", myValue(post(w.url, w.posted)));
		((DialogFragment) g.activity.getFragmentManager().findFragmentByTag("webv")).dismiss();
		g.idle(0.5);
		click(g, s(g, R.string.rs_kikan1_title));
		w = Shadow.extract(webView(g));
		assertEquals(MainActivity.URL_RANK_COMP_KIKAN, w.url);
		assertEquals(base + "&k=1&mine=430", w.posted);
		assertEquals("430", myValue(post(w.url, w.posted)));
	}

	@Test
	public void nameRowChangesTheNameAndSendsIt() throws Exception {
		GameDriver g = new GameDriver();
		String uid = player(g);
		openHistory(g);
		click(g, s(g, R.string.rs_list_nm_title));
		// The entered name is trimmed before it is stored and sent, and the server's all-course
		// ranking then shows it in bold.
		TransferTest.input(g, " Taro ");
		g.waitFor(() -> g.listTexts().contains("Taro") && !g.activity.isDlgProg(), 30);
		assertFalse(SPUtil.getInstance(g.activity).isNeedSendNm());
		assertTrue(post("rankAll.php", "uid=" + uid + "&mode=0&course=2").contains("<b>Taro</b>"));
		click(g, s(g, R.string.rs_list_nm_title));
		// Input made only of spaces keeps the stored name and leaves no dialog open.
		TransferTest.input(g, "   ");
		assertNull(g.dialog());
		assertEquals("Taro", SPUtil.getInstance(g.activity).getName());
		assertTrue(g.listTexts().contains("Taro"));
	}

	@Test
	public void shareRowSendsTheRecords() {
		GameDriver g = new GameDriver();
		String uid = player(g);
		openHistory(g);
		String nm = uid.substring(0, uid.length() - 2);
		// The share row starts an ACTION_SEND intent whose subject and body are built from the
		// name and the seeded records.
		click(g, s(g, R.string.rs_list_snsHead));
		Intent i = shadowOf(g.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(s(g, R.string.rs_sns_subject, s(g, R.string.app_name), nm), i.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = i.getStringExtra(Intent.EXTRA_TEXT);
		for (String x : new String[] { s(g, R.string.rs_sns_body_nm, nm), s(g, R.string.rs_sns_body_all_reki, "430", "11300"),
				s(g, R.string.rs_sns_body_all_title, "20") + s(g, R.string.rs_sns_body_all_reki, "420", "420"),
				s(g, R.string.rs_sns_body_stg_title, "20", "401", "420") + s(g, R.string.rs_sns_body_stg_reki, "20", "20"),
				"\nhttps://play.google.com/store/apps/details?id=jp.telnono.shisen" }) {
			assertTrue(x + "\n" + body, body.contains(x));
		}
	}

	@Test
	public void noticeIconOpensTheWebDialog() throws Exception {
		GameDriver g = new GameDriver().start();
		g.tapButton(s(g, R.string.is_tt1));
		// Title icon 1 opens the notice web dialog, which posts only the language and option
		// fields.
		g.tap(TransferTest.titleIcon(g, 1));
		g.idle(0.5);
		WebView wv = webView(g);
		PostingWebView w = Shadow.extract(wv);
		assertEquals(MainActivity.URL_NOTICE, w.url);
		assertEquals("&lang=ja&opt=1", w.posted);
		assertTrue(post(w.url, w.posted).contains("<title>Notices</title>"));
		View loading = ((View) wv.getParent()).findViewById(R.id.loading);
		// The loading view shows while progress is below 100 and hides at 100.
		w.getWebChromeClient().onProgressChanged(wv, 10);
		assertEquals(View.VISIBLE, loading.getVisibility());
		w.getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(View.INVISIBLE, loading.getVisibility());
		((View) wv.getParent()).findViewById(R.id.close_button).performClick();
		g.idle(0.5);
		assertNull(g.activity.getFragmentManager().findFragmentByTag("webv"));
		// the page goes on loading after the dialog is closed
		w.getWebChromeClient().onProgressChanged(wv, 30);
		w.getWebChromeClient().onProgressChanged(wv, 100);
	}

	@Test
	public void listAdReferrerOpensTheListAdOnce() {
		GameDriver g = new GameDriver().start();
		assertNull(shadowOf(g.activity).getNextStartedActivity());
		Intent ref = new Intent("com.android.vending.INSTALL_REFERRER");
		// The same intent is sent twice and putExtra replaces the referrer. Only the referrer
		// naming listad opens URL_LISTAD, and it does so just once.
		g.activity.sendBroadcast(ref.putExtra("referrer", "utm_source=other"));
		g.idle(0.5);
		assertNull(shadowOf(g.activity).getNextStartedActivity());
		g.activity.sendBroadcast(ref.putExtra("referrer", "listad.game.example"));
		g.idle(0.5);
		Intent open = shadowOf(g.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse(MainActivity.URL_LISTAD), open.getData());
		g.idle(0.5);
		assertNull(shadowOf(g.activity).getNextStartedActivity());
	}

	@Test
	public void recActivityShowsHistoryAndBackFinishesIt() {
		// the app's process, where MainActivity has set the camera size and the server's URLs
		GameDriver m = new GameDriver().start();
		// RecActivity goes straight to the history scene and loads its list once the progress
		// dialog is gone.
		m.controller.pause().stop();
		GameDriver g = new GameDriver().start(RecActivity.class);
		assertTrue(g.scene() instanceof RekiScene);
		g.waitFor(() -> list(g) != null && !g.activity.isDlgProg(), 30);
		assertTrue(g.dump(), g.listTexts().contains(s(g, R.string.rs_title)));
		assertTrue(g.dump(), g.listTexts().contains(SPUtil.getInstance(g.activity).getName()));
		// Back on the history scene finishes the activity. After backToInitial, a menu key press
		// is reported as not handled.
		g.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(g.activity.isFinishing());
		// the menu key once the scene list is cleared for closing
		g.activity.backToInitial();
		assertFalse(g.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}
}
