/*
 * Stand-in for the game's own HTTP server (the endpoints named in MainActivity: add.php, get.php,
 * moninf.php, hktg*.php, the ranking pages, ...). The real server is not available; this one
 * answers each endpoint in the form the client parses (see SceneCommon), computed from what the
 * clients have sent, kept in memory. Boards for get.php come from the project's own Map generator,
 * made once per (mode, course, number) and kept. Start it alone with
 * `java gameserver.GameServer [port]`, or in-process with GameServer.start(port).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class GameServer {
	/** Period lengths (days) of the four completion-period rankings (rankComp2.php k=1..4). */
	private static final int[] PERIOD_DAYS = { 1, 7, 30, 365 };

	/** One player's results in one (mode, course). */
	private static class Rec {
		Integer ren, renFrom, keiWin, keiWin2, clr, clrPast;
		final TreeMap<Integer, Integer> open = new TreeMap<>(), past = new TreeMap<>(), prac = new TreeMap<>();

		/** Wins in open play or practice in stage i. */
		int past(int i) {
			return Math.max(past.getOrDefault(i, 0), open.getOrDefault(i, 0) + prac.getOrDefault(i, 0));
		}
	}

	/** Results of one (mode, course). */
	private static class Slot {
		final Map<String, Rec> recs = new HashMap<>();
		/** problem no -> uid -> 1 won / 0 lost in open play */
		final Map<Integer, Map<String, Integer>> mons = new HashMap<>();
		/** problem no -> players who won it in practice */
		final Map<Integer, Set<String>> pracMons = new HashMap<>();
	}

	private final HttpServer server;
	private final ExecutorService pool;
	private final Map<String, Slot> slots = new HashMap<>();
	private final Map<String, String> names = new HashMap<>();
	/** uid -> history of {time, suuComp} */
	private final Map<String, List<long[]>> comps = new HashMap<>();
	private final Map<String, byte[]> boards = new HashMap<>();
	private final Map<String, byte[]> hktg = new HashMap<>();
	private final Map<String, Integer> hktgVer = new HashMap<>();
	private final Set<String> hktgTaken = new HashSet<>();
	private final List<String> opinions = new ArrayList<>();

	private GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "gameserver");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/shisen/", this::handle);
		server.start();
	}

	public static GameServer start(int port) {
		try {
			return new GameServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/shisen/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.getBaseUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if (!name.equals("hktgAdd.php")) {
			parse(new String(body, StandardCharsets.UTF_8), p);
		}
		String type = "text/plain; charset=UTF-8";
		byte[] out;
		try {
			switch (name) {
			case "add.php":
				out = txt(add(p));
				break;
			case "addPasts.php":
				out = txt(addPasts(p));
				break;
			case "addPast1.php":
				out = txt(addPast1(p));
				break;
			case "moninf.php":
				out = txt(moninf(p));
				break;
			case "get.php":
				type = "application/octet-stream";
				out = get(p);
				break;
			case "hktgAdd.php":
				out = txt(hktgAdd(p, body));
				break;
			case "hktgGet.php":
				type = "application/octet-stream";
				out = hktgGet(p);
				break;
			case "hktgGetOk.php":
				out = txt(hktgGetOk(p));
				break;
			default:
				type = "text/html; charset=UTF-8";
				String html = page(name, p, ex.getRequestMethod());
				out = html == null ? null : txt(html);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			out = null;
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private static byte[] txt(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** Form fields; A-transport bodies are %-encoded, B and WebView ones raw: decode when it can be. */
	private static void parse(String s, Map<String, String> p) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (kv.isEmpty() || i == 0) continue;
			p.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static int num(Map<String, String> p, String k, int def) {
		try {
			return Integer.parseInt(p.get(k).trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static Integer opt(Map<String, String> p, String k) {
		return p.containsKey(k) ? num(p, k, 0) : null;
	}

	/** Problems in a (mode, course) as InitialScene.getSuuMaxOfMdCs; 0 for a slot that does not exist. */
	private static int suuMax(int mode, int course) {
		if (mode == 1) return course == 0 ? 150 : 0;
		if (mode != 0 || course < 0 || course > 3) return 0;
		return new int[] { 10000, 100, 1000, 50 }[course];
	}

	private Slot slot(Map<String, String> p) {
		return slots.computeIfAbsent(num(p, "mode", 0) + "_" + num(p, "course", 0), k -> new Slot());
	}

	private String nameOf(String uid) {
		String n = names.get(uid);
		return n != null ? n : uid.contains("_") ? uid.substring(0, uid.indexOf('_')) : uid;
	}

	private void common(Map<String, String> p, String uid) {
		if (p.containsKey("nm")) names.put(uid, p.get("nm"));
		int comp = num(p, "suuComp", -1);
		if (comp >= 0) {
			List<long[]> h = comps.computeIfAbsent(uid, k -> new ArrayList<>());
			if (h.isEmpty() || h.get(h.size() - 1)[1] != comp) h.add(new long[] { System.currentTimeMillis(), comp });
		}
	}

	// ---- A transport: results and ranks ----

	private synchronized String add(Map<String, String> p) {
		String uid = p.get("id");
		if (uid == null || uid.isEmpty()) return "-1&" + enc("no player id");
		Slot s = slot(p);
		Rec r = s.recs.get(uid);
		if (r == null && !p.containsKey("renFrom")) {
			// unknown here and not a full send: the client then resends name, streak and all stages
			return "-2&" + enc("Player not registered on the server; your records will be sent again.");
		}
		if (r == null) s.recs.put(uid, r = new Rec());
		common(p, uid);
		if (p.containsKey("ren")) r.ren = num(p, "ren", 0);
		if (p.containsKey("renFrom")) r.renFrom = num(p, "renFrom", 0);
		if (p.containsKey("rankRenwin")) r.ren = num(p, "rankRenwin", 0);
		if (p.containsKey("winStg")) r.open.put(num(p, "winStg", 0), num(p, "win", 0));
		int from = num(p, "stgFrom", 0);
		List<Integer> stgs = new ArrayList<>();
		for (String k : p.keySet()) {
			if (k.matches("win\\d+")) {
				int i = Integer.parseInt(k.substring(3));
				r.open.put(i, num(p, k, 0));
				if (i >= from) stgs.add(i);
			}
		}
		for (int i = num(p, "monFrom", 0), to = num(p, "monTo", -1); i <= to; i++) {
			if (p.containsKey("mon" + i)) s.mons.computeIfAbsent(i, k -> new HashMap<>()).put(uid, num(p, "mon" + i, 0));
		}
		if (p.containsKey("keiWin")) r.keiWin = num(p, "keiWin", 0);
		if (num(p, "keiWin2", -1) >= 0) r.keiWin2 = num(p, "keiWin2", 0);
		if (num(p, "suuClr", -1) >= 0) r.clr = num(p, "suuClr", 0);
		Integer winStg = opt(p, "winStg");
		return ranks(s, r, uid, false, from, Math.min(20, stgs.size()), winStg);
	}

	private synchronized String addPasts(Map<String, String> p) {
		String uid = p.get("id");
		if (uid == null || uid.isEmpty()) return "-1&" + enc("no player id");
		Slot s = slot(p);
		Rec r = s.recs.computeIfAbsent(uid, k -> new Rec());
		common(p, uid);
		int from = num(p, "stgFrom", 0), n = 0;
		for (String k : p.keySet()) {
			if (k.matches("stg\\d+")) {
				int i = Integer.parseInt(k.substring(3));
				r.past.put(i, num(p, k, 0));
				if (i >= from) n++;
			} else if (k.matches("win\\d+")) {
				r.prac.put(Integer.parseInt(k.substring(3)), num(p, k, 0));
			}
		}
		if (p.containsKey("keiWin")) r.keiWin2 = num(p, "keiWin", 0);
		if (p.containsKey("suuClr")) r.clrPast = num(p, "suuClr", 0);
		return ranks(s, r, uid, true, from, Math.min(20, n), null);
	}

	private synchronized String addPast1(Map<String, String> p) {
		String uid = p.get("id");
		if (uid == null || uid.isEmpty()) return "-1&" + enc("no player id");
		Slot s = slot(p);
		Rec r = s.recs.computeIfAbsent(uid, k -> new Rec());
		common(p, uid);
		int no = num(p, "winMon", -1);
		if (p.containsKey("winStg")) r.prac.put(num(p, "winStg", 0), num(p, "win", 0));
		Set<String> won = s.pracMons.computeIfAbsent(no, k -> new HashSet<>());
		won.add(uid);
		Set<String> all = new HashSet<>(won);
		s.mons.getOrDefault(no, Map.of()).forEach((u, w) -> {
			if (w == 1) all.add(u);
		});
		// field 2: players who have cleared this problem, in open play or practice
		return "0&&" + all.size();
	}

	/** "0-based rank&count" of mine among the non-null values (rank empty when mine is null). */
	private static String rank(Iterable<Rec> recs, Function<Rec, Integer> f, Integer mine) {
		int n = 0, above = 0;
		for (Rec x : recs) {
			Integer v = f.apply(x);
			if (v == null) continue;
			n++;
			if (mine != null && v > mine) above++;
		}
		return (mine == null ? "" : above + "") + "&" + n;
	}

	/** Stages (of open or past wins) in which the player has the best count. */
	private static int tops(Slot s, Rec r, boolean past) {
		int n = 0;
		for (int i : (past ? stagesOf(s) : r.open.keySet())) {
			int mine = past ? r.past(i) : r.open.get(i), best = 0;
			for (Rec x : s.recs.values()) best = Math.max(best, past ? x.past(i) : x.open.getOrDefault(i, 0));
			if (mine > 0 && mine == best) n++;
		}
		return n;
	}

	private static Set<Integer> stagesOf(Slot s) {
		Set<Integer> st = new HashSet<>();
		for (Rec x : s.recs.values()) {
			st.addAll(x.open.keySet());
			st.addAll(x.past.keySet());
			st.addAll(x.prac.keySet());
		}
		return st;
	}

	/** Clears gained by uid within the last `days` days (all-slot completion count). */
	private long gain(String uid, int days, long now) {
		List<long[]> h = comps.get(uid);
		if (h == null || h.isEmpty()) return 0;
		long base = 0;
		for (long[] e : h) {
			if (e[0] <= now - days * 86400000L) base = e[1];
		}
		return h.get(h.size() - 1)[1] - base;
	}

	private Integer comp(String uid) {
		List<long[]> h = comps.get(uid);
		return h == null || h.isEmpty() ? null : (int)h.get(h.size() - 1)[1];
	}

	/** The add.php / addPasts.php answer: 31+2S fields (server-protocol.md §1). */
	private String ranks(Slot s, Rec r, String uid, boolean past, int from, int suuStg, Integer winStg) {
		Iterable<Rec> all = s.recs.values();
		StringBuilder b = new StringBuilder("0&");
		b.append('&').append(rank(all, past ? x -> x.keiWin2 : x -> x.keiWin, past ? r.keiWin2 : r.keiWin));
		b.append('&').append(rank(all, x -> x.ren, r.ren));
		if (winStg == null) {
			b.append("&&");
		} else {
			b.append('&').append(rank(all, x -> x.open.get(winStg), r.open.get(winStg)));
		}
		b.append('&').append(suuStg);
		for (int j = 0; j < suuStg; j++) {
			int i = from + j;
			Function<Rec, Integer> f = past
					? x -> x.past(i) > 0 || x.past.containsKey(i) || x.open.containsKey(i) ? x.past(i) : null
					: x -> x.open.get(i);
			Integer mine = f.apply(r);
			b.append('&').append(rank(all, f, mine == null ? 0 : mine));
		}
		b.append('&').append(stagesOf(s).size());
		b.append('&').append(rank(all, past ? x -> x.clrPast : x -> x.clr, past ? r.clrPast : r.clr));
		int top = tops(s, r, past), above = 0;
		for (Rec x : all) {
			if (tops(s, x, past) > top) above++;
		}
		b.append('&').append(top).append('&').append(above + 1).append('&').append(s.recs.size());
		Integer mc = comp(uid);
		int n = 0, above2 = 0;
		for (String u : comps.keySet()) {
			n++;
			if (mc != null && comp(u) > mc) above2++;
		}
		b.append('&').append(mc == null ? "" : above2 + "").append('&').append(n);
		b.append('&').append(rank(all, x -> x.keiWin2, r.keiWin2));
		long now = System.currentTimeMillis();
		for (int days : PERIOD_DAYS) {
			long mine = gain(uid, days, now);
			int cnt = 0, hi = 0;
			for (String u : comps.keySet()) {
				long g = gain(u, days, now);
				if (g > 0) cnt++;
				if (g > mine) hi++;
			}
			b.append('&').append(mine > 0 ? hi + 1 : 0).append('&').append(cnt).append('&').append(mine);
		}
		return b.toString();
	}

	// ---- B transport ----

	private synchronized String moninf(Map<String, String> p) {
		int no = num(p, "no", -1);
		if (no < 0 || no >= suuMax(num(p, "mode", -1), num(p, "course", -1))) return "2";
		int win = 0, suu = 0;
		for (int w : slot(p).mons.getOrDefault(no, Map.of()).values()) {
			suu++;
			win += w;
		}
		return "0," + win + "," + suu;
	}

	/** Status 0, one problem (u16 LE length + the 276-byte file); 2 when the number is not served. */
	private byte[] get(Map<String, String> p) {
		int mode = num(p, "mode", -1), course = num(p, "course", -1), no = num(p, "no", -1);
		if (no < (mode == 0 ? 100 : 0) || no >= suuMax(mode, course)) return new byte[] { 2 };
		byte[] f = board(mode + "_" + course + "_" + no);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(1);
		o.write(f.length & 0xff);
		o.write(f.length >> 8);
		o.write(f, 0, f.length);
		return o.toByteArray();
	}

	/** Problem file as MainScene.readGame reads it, made once per key. */
	private byte[] board(String key) {
		synchronized (boards) {
			byte[] f = boards.get(key);
			if (f != null) return f;
			jp.telnono.shisen.Map m;
			do {
				m = new jp.telnono.shisen.Map(136);
				m.initSize(17, 8);
			} while (m.init(1, 99, 1, 999, 0, 99, null) <= 0);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(o);
			try {
				d.writeByte(m.devFirst);
				d.writeShort(m.devMuzu2);
				d.writeByte(m.devMiss);
				for (int i = 0; i < 136; i++) {
					d.writeByte(m.getKind(i));
					d.writeByte(m.answers[i]);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			boards.put(key, f = o.toByteArray());
			return f;
		}
	}

	private synchronized String hktgAdd(Map<String, String> p, byte[] body) {
		String id = p.get("id");
		if (id == null || id.isEmpty() || body.length == 0) return "-1&" + enc("no id or no data");
		hktg.put(id, body);
		hktgVer.put(id, num(p, "ver", 3));
		hktgTaken.remove(id);
		return "0&";
	}

	private synchronized byte[] hktgGet(Map<String, String> p) {
		String id = p.get("id");
		if (id == null || !hktg.containsKey(id)) return new byte[] { -5 };
		if (hktgTaken.contains(id)) return new byte[] { -7 };
		int ver = hktgVer.get(id);
		if (num(p, "ver", 3) < ver) return new byte[] { -6 };
		byte[] d = hktg.get(id), out = new byte[d.length + 1];
		out[0] = (byte)ver;
		System.arraycopy(d, 0, out, 1, d.length);
		return out;
	}

	private synchronized String hktgGetOk(Map<String, String> p) {
		String id = p.get("id");
		if (id == null || !hktg.containsKey(id)) return "-5&" + enc("No transfer data for this code.");
		if (!hktgTaken.add(id)) return "-7&" + enc("This transfer data has already been taken.");
		return "0&";
	}

	// ---- pages (WebView dialog and browser) ----

	private synchronized String page(String name, Map<String, String> p, String method) {
		Slot s = slot(p);
		String me = p.getOrDefault("uid", ""), title;
		Map<String, Long> vals = new HashMap<>();
		int stg = num(p, "no", 0);
		boolean fp = num(p, "fp", 0) == 1;
		switch (name) {
		case "rankAll.php":
		case "rankAll2.php":
		case "rankRen.php":
		case "rankStg.php":
		case "rankStg2.php":
		case "rankClr.php":
		case "rankTop.php":
			title = name.startsWith("rankAll2") ? "Total wins incl. practice"
					: name.startsWith("rankAll") ? "Total wins" : name.startsWith("rankRen") ? "Best winning streak"
					: name.startsWith("rankStg2") ? "Stage " + (stg + 1) + " wins incl. practice"
					: name.startsWith("rankStg") ? "Stage " + (stg + 1) + " wins"
					: name.startsWith("rankClr") ? "Stages fully won" + (fp ? " incl. practice" : "")
					: "Stages led" + (fp ? " incl. practice" : "");
			for (Map.Entry<String, Rec> e : s.recs.entrySet()) {
				Rec x = e.getValue();
				Integer v = name.startsWith("rankAll2") ? x.keiWin2 : name.startsWith("rankAll") ? x.keiWin
						: name.startsWith("rankRen") ? x.ren
						: name.startsWith("rankStg2") ? (Integer)x.past(stg)
						: name.startsWith("rankStg") ? x.open.get(stg)
						: name.startsWith("rankClr") ? (fp ? x.clrPast : x.clr)
						: (Integer)tops(s, x, fp);
				if (v != null) vals.put(e.getKey(), (long)v);
			}
			break;
		case "rankComp.php":
			title = "Problems cleared (all courses)";
			for (String u : comps.keySet()) vals.put(u, (long)comp(u));
			break;
		case "rankComp2.php":
			int k = Math.max(1, Math.min(4, num(p, "k", 1)));
			title = "Problems cleared in the last " + PERIOD_DAYS[k - 1] + " day(s)";
			long now = System.currentTimeMillis();
			for (String u : comps.keySet()) {
				long g = gain(u, PERIOD_DAYS[k - 1], now);
				if (g > 0) vals.put(u, g);
			}
			break;
		case "viewNotice.php":
			return html("Notices", "<p>There are no notices.</p>");
		case "opinion.php":
			if (method.equals("POST") && p.containsKey("text")) {
				opinions.add(p.get("text"));
				return html("Feedback", "<p>Thank you for your feedback.</p>");
			}
			return html("Feedback", "<form method=\"post\" action=\"opinion.php\">"
					+ "<input type=\"hidden\" name=\"lang\" value=\"" + esc(p.getOrDefault("lang", "")) + "\">"
					+ "<textarea name=\"text\" rows=\"6\" cols=\"40\"></textarea><br>"
					+ "<input type=\"submit\" value=\"Send\"></form>");
		default:
			return null;
		}
		List<Map.Entry<String, Long>> rows = new ArrayList<>(vals.entrySet());
		rows.sort((a, c) -> Long.compare(c.getValue(), a.getValue()));
		StringBuilder t = new StringBuilder("<table>\n<tr><th>Rank</th><th>Name</th><th>Value</th></tr>\n");
		for (int i = 0; i < rows.size(); i++) {
			Map.Entry<String, Long> e = rows.get(i);
			int rk = i + 1;
			while (rk > 1 && rows.get(rk - 2).getValue().equals(e.getValue())) rk--;
			boolean mine = e.getKey().equals(me);
			t.append(mine ? "<tr class=\"me\">" : "<tr>").append("<td>").append(rk).append("</td><td>")
					.append(mine ? "<b>" + esc(nameOf(e.getKey())) + "</b>" : esc(nameOf(e.getKey())))
					.append("</td><td>").append(e.getValue()).append("</td></tr>\n");
		}
		if (rows.isEmpty()) t.append("<tr><td colspan=\"3\">No records yet.</td></tr>\n");
		return html(title, t.append("</table>").toString());
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title>"
				+ "<style>table{border-collapse:collapse}td,th{border:1px solid #888;padding:2px 6px}"
				+ "tr.me{background:#ffd}</style></head>\n<body><h3>" + esc(title) + "</h3>\n" + body
				+ "\n</body></html>\n";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
