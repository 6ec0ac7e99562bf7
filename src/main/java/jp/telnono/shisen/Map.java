/*
 * Holds the tile grid of a pair-removal puzzle, with tile index x + y * width, and decides which
 * pairs of equal kind can be removed: both must be joined by a path of at most three straight
 * segments through empty cells, which may run one cell outside the board. The constructor,
 * initSize and init must be called in that order; init reshuffles until the greedy solver counts
 * dead ends inside the wanted range and its recorded answer replays through the normal click
 * logic, then init0 links tiles of equal kind. Play and the solvers share the selection
 * (stockIx/stockPie), the move history (aryDo, ixDo, suuDo), the remaining count and the resume
 * cursor stPos/stPos2. checkDev and checkDev2 are exhaustive searches that mark removed tiles in a
 * list or flag array instead of changing the tiles. stopRun's flag ends generation and the greedy
 * search loops.
 */
package jp.telnono.shisen;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;

/** 麻雀牌の盤面を管理 */
public class Map {
	/** 配列数（固定） */
	private int suuAllPie;
	/** 牌配列 */
	private Pie[] ary;
	/** 使う牌の種類数 */
	private int usePieShu;
	/** 使う牌の枚数 */
	private int suuUsePie;
	/** 残り牌数 */
	private int suuZanPie;
	/**
	 * Number of valid points in aryLineX/aryLineY, the corners and end of the last path found by
	 * isOk0; it holds at most three, so four slots are enough.
	 */
	public int suuLine;
	public int[] aryLineX = new int[4];
	public int[] aryLineY = new int[4];
	/** 見つかった組の１枚目の座標 */
	public int okX0, okY0;
	/** 見つかった組の２枚目の座標 */
	public int okX1, okY1;
	/**
	 * Board size in tiles; getKindPie treats anything outside 0..width-1 / 0..height-1 as empty.
	 */
	private int widthMap, heightMap;
	/** 最後に選んだ牌の配列indexの保管 */
	private int stockIx;
	/** 最後に選んだ牌の保管 */
	private Pie stockPie;
	/**
	 * Set only by init0, once tiles of equal kind have been linked.
	 */
	public boolean isReady;

	/**
	 * Must run after the constructor and before init. It uses only whole groups of four: a 5x2
	 * board gives usePieShu = 10 / 4 = 2 kinds and 8 tiles, so the two last cells get no position.
	 * Positions go row by row to the first suuUsePie tiles, and the search cursor and selection
	 * are reset.
	 */
	public void initSize(int sx, int sy) {
		widthMap = sx;
		heightMap = sy;

		usePieShu = (sx * sy) / 4;
		suuUsePie = usePieShu * 4;
		suuZanPie = 0;
		for (int y = 0; y < sy; y++) {
			for (int x = 0; x < sx; x++) {
				if (suuZanPie < suuUsePie) {
					ary[suuZanPie].initPos(x, y);
					suuZanPie++;
				}
			}
		}
		Util.log("Map#initSize", "zan=" + getZan());
		stPos = 0;
		stPos2 = 0;
		stockOff();
	}

	/** 横牌数 */
	public int getSuuYoko() {
		return widthMap;
	}

	/** 縦牌数 */
	public int getSuuTate() {
		return heightMap;
	}

	/**
	 * flgEnd stops init and the greedy searches; flgEndDev stops only the exhaustive checkDev
	 * searches.
	 */
	private boolean flgEnd;
	private boolean flgEndDev;
	/** 盤面作成の残り試行回数 */
	private int cnt;
	/** 作成した盤面の詰みの数 */
	public int devMiss;
	public int devMuzu2;
	/** 種類の並べ替え表 */
	private int[] shuffleKinds;

	/** 終了リクエスト（スレッド停止） */
	public void stopRun() {
		flgEnd = true;
		Util.log("Map#stopRun");
	}

	/**
	 * Fills runs of suuKumi equal values with rising kinds, e.g. length 12 with suuKumi 4 gives
	 * 0,0,0,0,1,1,1,1,2,2,2,2; the length must be a multiple of suuKumi or the inner write runs
	 * past the end.
	 */
	private void initAry(final int[] ary, final int suuKumi) {
		int kind = 0;
		for (int i = 0; i < ary.length; i += suuKumi) {
			for (int j = 0; j < suuKumi; j++) {
				ary[i + j] = kind;
			}
			kind++;
		}
	}

	/**
	 * 牌を４枚ずつ並べ、詰みの数が範囲内で解ける盤面になるまで作り直す
	 * @param muzu ログ用の難易度
	 * @param missMin 詰みの数の下限
	 * @param missMax 詰みの数の上限
	 * @param for2Player ２人対戦用のパターン番号（nullなら通常のシャッフル）
	 * @return 残りの試行回数
	 */
	public int init(final int muzu, final int suuKumi, final int loopMin, final int ptn, final int missMin, final int missMax, final int[] for2Player) {
		// Resets the statistics so a failed run does not keep the values of an earlier board.
		devFirst = 0;
		devPtn = 0;
		devMiss = 0;
		Util.log("Map", "make map muzu=" + muzu);
		flgEnd = false;
		int[] suus = new int[usePieShu * 4];

		initAry(suus, 4);

		cnt = 1000;
		// 盤の牌並びの整合性がない場合、1000回まで再実施する
		while (!flgEnd && cnt > 0) {
			// Cleared so that checkAllMiss records the first full clear of this shuffle, not of an
			// earlier one.
			answers = null;
			suus = shuffleA(suus, 4, for2Player);
			for (int i = 0; i < usePieShu * 4; i++) {
				setPie(i, suus[i]);
			}
			// The board state after this call is whatever the last greedy run left, so the history
			// and the active flags are reset before the answer is replayed.
			int missLv = checkAllMiss();
			if (missLv < missMin || missLv > missMax) {
				cnt--;
				continue;
			}
			initDo();
			initPies();
			// Replays the recorded answer through clickPie, so the pairs must also pass the
			// selection and path rules used in play, not only the greedy solver.
			if (answers == null || !checkAns()) {
				cnt--;
				continue;
			}
			initDo();
			initPies();
			devFirst = 0;
			devMiss = missLv;
			Util.log("Map", "make map OK cnt=" + cnt + " first=" + devFirst + " missLv=" + devMiss);
			break;
		}
		// Runs even when every try failed, so after cnt reaches 0 the board holds the last
		// rejected shuffle.
		init0();
		return cnt;
	}

	/** 盤面作成の残り試行回数 */
	public int getCnt() {
		return cnt;
	}

	/**
	 * For each tile, scans every other tile and passes those of the same kind to addSame; the scan
	 * stops once the count taken from getMaxSame() drops below zero.
	 */
	public void init0() {
		for (int i = 0; i < suuAllPie; i++) {
			Pie pi0 = ary[i];
			int suuSame = pi0.getMaxSame();
			for (int k = 0; k < suuAllPie; k++) {
				if (suuSame < 0) {
					break;
				}
				if (k != i) {
					final Pie pi1 = getPie(k);
					int kind = pi1.kind;
					if (pi0.kind == kind) {
						pi0.addSame(pi1);
						suuSame--;
					}
				}
			}
		}
		isReady = true;
	}

	private static final int[] DBG0 = { 2, 0, 1, 0, 2, 0, 1, 1, 3, 3, 2, 3, 1, 0, 3, 2 };
	private static final int[] DBG1 = { 1, 0, 0, 1, 1, 1, 0, 0 };

	/** ２人対戦用に、パターンの牌を各領域と相手側の領域に置いてから残りをランダムに並べる
	 * @param suuKumi 残りの種類ごとの枚数
	 * @param for2Player 領域ごとのパターン番号、範囲外は置かない
	 */
	private int[] shuffleA(int[] suus, final int suuKumi, final int[] for2Player) {
		if (usePieShu < 8 || for2Player == null) {
			Util.shuffle(suus);
			return suus;
		}
		int[] kk = new int[usePieShu];
		for (int i = 0; i < kk.length; i++) {
			kk[i] = i;
		}
		Util.shuffle(kk);
		int[] suus2 = new int[suus.length];
		for (int i = 0; i < suus2.length; i++) {
			suus2[i] = -1;
		}
		// パターンを各領域に配置
		int[] ihai = { 0, 1 };
		int ipos = 0;
		// Free width and height inside one half after a one-cell border; on a 16 by 8 board ye = 6
		// and te = 6, and the right half starts at column 8 + 1 = 9.
		int ye = (getSuuYoko() / 2) - 2;
		int te = getSuuTate() - 2;
		for (int i = 0; i < for2Player.length; i++) {
			int kind = for2Player[i];
			if (kind < 0 || kind >= DevScene.PTNS.length) {
				continue;
			}
			int[][][] its = DevScene.PTNS[kind];
			int[][] pt = its[(int) Math.floor(Math.random() * DevScene.PTNS[kind].length)];
			int ty = pt.length;
			int yi = pt[0].length;
			int px0 = (getSuuYoko() / 2 * ihai[i]) + 1;
			// Random offset so the pattern block fits inside the half: with ye 6 and a 3-wide
			// pattern the start moves by 0 to 2 columns.
			px0 += Math.floor(Math.random() * (ye - yi));
			int py0 = (getSuuTate() * 0) + 1;
			py0 += Math.floor(Math.random() * (te - ty));
			for (int y = 0; y < ty; y++) {
				for (int x = 0; x < yi; x++) {
					int six = pt[y][x] + ipos;
					int i0 = kk[six];
					suus2[getPos(px0 + x, py0 + y)] = i0;
				}
			}
			// Number of kinds the pattern consumes, half its cell count; ipos moves past them so
			// the next pattern and the random fill use fresh kinds.
			int dead = (yi * ty) / 2;
			ipos += dead;
		}
		// 同じ種類の残り２枚を相手側の空きにランダムに配置
		int ix = 0;
		for (int i = 0; i < for2Player.length; i++) {
			int kind = for2Player[i];
			if (kind < 0 || kind >= DevScene.PTNS.length) {
				continue;
			}
			int[][][] its = DevScene.PTNS[kind];
			int[][] pt = its[(int) Math.floor(Math.random() * DevScene.PTNS[kind].length)];
			int ty = pt.length;
			int yi = pt[0].length;
			int dead = (yi * ty) / 2;
			// Region on the opposite side: with two entries i0 = 1 + i, so entry 0 maps to 1 and
			// entry 1 wraps to 0; region 1 gets one extra column.
			int i0 = (for2Player.length / 2) + i;
			if (i0 >= for2Player.length) {
				i0 -= for2Player.length;
			}
			int ye2 = ye;
			if (i0 == 1 || i0 == 2) {
				ye2++;
			}
			// Collects the still unassigned cells of the opposite half into muda, shuffles only
			// the first iMuda of them, and takes two from the end for each kind the pattern used,
			// in the same kk order starting at index 0.
			int[] muda = new int[ye2 * (te - 0)];
			int px0 = (getSuuYoko() / 2 * ihai[i0]) + 1;
			int py0 = (getSuuTate() * 0) + 1;
			int iMuda = 0;
			for (int y = 0; y < te - 0; y++) {
				for (int x = 0; x < ye2; x++) {
					int i1 = getPos(px0 + x, py0 + y);
					if (suus2[i1] < 0) {
						muda[iMuda] = i1;
						iMuda++;
					}
				}
			}
			Util.shuffle(muda, iMuda);
			for (int i2 = 0; i2 < dead; i2++) {
				int i3 = kk[ix];
				ix++;
				for (int i2a = 0; i2a < 2; i2a++) {
					iMuda--;
					suus2[muda[iMuda]] = i3;
				}
			}
		}
		// 他をランダムに補完
		int[] kk2 = new int[(kk.length - ipos) * suuKumi];
		int ik2 = 0;
		for (; ipos < kk.length; ipos++) {
			for (int i = 0; i < suuKumi; i++) {
				kk2[ik2] = kk[ipos];
				ik2++;
			}
		}
		Util.shuffle(kk2);
		ik2 = 0;
		for (int i = 0; i < suus2.length; i++) {
			if (suus2[i] < 0) {
				suus2[i] = kk2[ik2];
				ik2++;
			}
		}
		return suus2;
	}

	// 座標を配列indexに変換
	private int getPos(int px, int py) {
		return px + (py * getSuuYoko());
	}

	/**
	 * A negative kind removes the tile (inactive); otherwise the tile is reset to that kind.
	 */
	public void setPie(final int pos, final int kind) {
		if (kind < 0) {
			ary[pos].setActive(false);
		} else {
			ary[pos].init(kind);
		}
	}

	/** 麻雀の牌の種類を取得……無い場合、-1を返す */
	public int getKindPie(final int px, final int py) {
		// Off-board and removed cells both give -1, which every path test reads as empty.
		if (px < 0 || py < 0 || px >= widthMap || py >= heightMap) {
			return -1;
		}
		Pie p1 = ary[(py * widthMap) + px];
		if (!p1.isActive()) {
			return -1;
		}
		return p1.kind;
	}

	/** 麻雀の牌の種類を取得 */
	public int getKind(int pos) {
		return ary[pos].kind;
	}

	/** 選択中（stock）の牌と消せるかを返す */
	public boolean isOk(Pie target) {
		// suuLine is reset first so a kind mismatch leaves no path behind.
		suuLine = 0;
		if (!isOkKind(target.kind, stockPie.kind)) {
			return false;
		}
		return isOk0(target.x, target.y, stockPie.x, stockPie.y);
	}

	/**
	 * Tries, in order, a straight column, a straight row, then detours leaving the first tile
	 * upward, rightward, downward and leftward. Each detour walks away from (px0,py0) through
	 * empty cells, up to one cell beyond the edge, and at each step tests the turn toward the
	 * second tile; the first blocked cell ends that direction. On success aryLineX/Y hold the path
	 * points; each failed attempt resets suuLine to 0.
	 */
	public boolean isOk0(int px0, int py0, int px1, int py1) {
		suuLine = 0;
		if (px0 == px1) {
			if (isEmptyY(py0, py1, px0)) {
				return true;
			}
			suuLine = 0;
		}
		if (py0 == py1) {
			if (isEmptyX(px0, px1, py0)) {
				return true;
			}
			suuLine = 0;
		}
		if (px0 != px1) {
			int i = 1;
			for (int py = py0 - i; py >= -1; py--) {
				int kind = getKindPie(px0, py);
				if (kind >= 0) {
					break;
				}
				aryLineX[suuLine] = px0;
				aryLineY[suuLine] = py;
				suuLine++;
				// The corner in the target's column must be empty unless it is the target's own
				// row; e.g. tiles at (2,3) and (5,6): going up to row 1 needs (3..4,1) empty,
				// (5,1) empty, and (5,2..5) empty.
				if (isEmptyX(px0, px1, py) && (py == py1 || getKindPie(px1, py) < 0) && isEmptyY(py, py1, px1)) {
					return true;
				}
				suuLine = 0;
			}
		}
		if (py0 != py1) {
			int i = 1;
			for (int px = px0 + i; px <= widthMap; px++) {
				int kind = getKindPie(px, py0);
				if (kind >= 0) {
					break;
				}
				aryLineX[suuLine] = px;
				aryLineY[suuLine] = py0;
				suuLine++;
				if (isEmptyY(py0, py1, px) && (px == px1 || getKindPie(px, py1) < 0) && isEmptyX(px, px1, py1)) {
					return true;
				}
				suuLine = 0;
			}
		}
		if (px0 != px1) {
			int i = 1;
			for (int py = py0 + i; py <= heightMap; py++) {
				int kind = getKindPie(px0, py);
				if (kind >= 0) {
					break;
				}
				aryLineX[suuLine] = px0;
				aryLineY[suuLine] = py;
				suuLine++;
				if (isEmptyX(px0, px1, py) && (py == py1 || getKindPie(px1, py) < 0) && isEmptyY(py, py1, px1)) {
					return true;
				}
				suuLine = 0;
			}
		}
		if (py0 != py1) {
			int i = 1;
			for (int px = px0 - i; px >= -1; px--) {
				int kind = getKindPie(px, py0);
				if (kind >= 0) {
					break;
				}
				aryLineX[suuLine] = px;
				aryLineY[suuLine] = py0;
				suuLine++;
				if (isEmptyY(py0, py1, px) && (px == px1 || getKindPie(px, py1) < 0) && isEmptyX(px, px1, py1)) {
					return true;
				}
				suuLine = 0;
			}
		}
		return false;
	}

	/**
	 * Step direction from at toward px1: 1, -1, or 0 when equal.
	 */
	private int getWhitch(int at, int px1) {
		if (at < px1) {
			return 1;
		}
		if (at > px1) {
			return -1;
		}
		return 0;
	}

	/**
	 * Checks the cells strictly between px0 and px1 on row py0, appending (px1,py0) to the path on
	 * success; equal ends pass without adding a point.
	 */
	private boolean isEmptyX(int px0, int px1, int py0) {
		int whitch = getWhitch(px0, px1);
		if (whitch == 0) {
			return true;
		}
		int px = px0;
		for (;;) {
			px += whitch;
			if (px == px1) {
				break;
			}
			if (getKindPie(px, py0) >= 0) {
				return false;
			}
		}
		aryLineX[suuLine] = px1;
		aryLineY[suuLine] = py0;
		suuLine++;
		return true;
	}

	private boolean isEmptyY(int py0, int py1, int px0) {
		int whitch = getWhitch(py0, py1);
		if (whitch == 0) {
			return true;
		}
		int py = py0;
		for (;;) {
			py += whitch;
			if (py == py1) {
				break;
			}
			if (getKindPie(px0, py) >= 0) {
				return false;
			}
		}
		aryLineX[suuLine] = px0;
		aryLineY[suuLine] = py1;
		suuLine++;
		return true;
	}

	/**
	 * Resume cursor of checkOkAuto: stPos is the first tile of the last found pair, stPos2 the
	 * partner index to continue from; stPos2 0 means start from the next index.
	 */
	private int stPos, stPos2;

	/** 消せる組み合わせを探し、見つかった１枚目を返す
	 * @param resume 前回の初のポジション番地からの続き
	 * @param bCntUp 探索の向き（1=前方、-1=後方）
	 * */
	public Pie checkOkAuto(boolean resume, int bCntUp) {
		int pos = 0;
		if (resume) {
			pos = stPos;
		}
		int pc = suuAllPie;
		for (int i = 0; i <= pc; i++) {
			if (flgEnd) {
				break;
			}
			Pie ps0 = ary[pos];
			if (ps0.isActive()) {
				int kind = ps0.kind;
				if (kind >= 0) {
					int pos2 = pos + bCntUp;
					if (resume) {
						if (stPos2 > 0) {
							pos2 = stPos2;
							stPos2 = 0;
							// A stored partner equal to the first tile is skipped, since a tile
							// cannot pair with itself.
							if (pos2 == pos) {
								pos2 = pos2 + bCntUp;
							}
						}
					}
					for (int i2 = i; i2 < suuAllPie && !flgEnd && pos2 < suuAllPie && pos2 >= 0; i2++) {
						if (pos2 != pos) {
							Pie ps1 = ary[pos2];
							if (ps1.isActive()) {
								final int kind2 = ps1.kind;
								if (isOkKind(kind, kind2)) {
									if (isOk0(ps0.x, ps0.y, ps1.x, ps1.y)) {
										okX0 = ps0.x;
										okY0 = ps0.y;
										okX1 = ps1.x;
										okY1 = ps1.y;
										if (resume) {
											stPos = pos;
											stPos2 = pos2 + bCntUp;
										}
										return ps0;
									}
								}
							}
							pos2 = pos2 + bCntUp;
						}
					}
				}
			}
			pos = getStPos(pos + bCntUp);
		}
		return null;
	}

	/**
	 * Wraps an index past either end, so a backward scan from 0 continues at suuAllPie - 1.
	 */
	private int getStPos(final int pos) {
		if (pos >= suuAllPie) {
			return 0;
		} else if (pos < 0) {
			return suuAllPie - 1;
		}
		return pos;
	}

	private int suuKumi;

	/** 今消せる組の種類数 */
	public int checkNow() {
		checkNows();
		return suuKumi;
	}

	/** 今消せる組の一覧 */
	public ArrayList<Point> checkNows() {
		suuKumi = 0;
		final ArrayList<Integer> alStop = new ArrayList<Integer>(10);
		final ArrayList<Point> alPnt = new ArrayList<Point>(20);

		stPos = 0;
		stPos2 = 0;
		Pie pi0 = checkOkAuto(true, 1);
		if (pi0 == null) {
			return alPnt;
		}
		suuKumi++;
		alStop.add(pi0.kind);
		final int p0 = stPos;
		final int p1 = stPos2;
		alPnt.add(new Point(p0, p1 - 1));

		int limit = 50;
		do {
			pi0 = checkOkAuto(true, 1);
			if (pi0 == null || (stPos == p0 && stPos2 == p1)) {
				Util.log("Map#checkNows", "round1 " + limit);
				break;
			}
			final Point pnt = new Point(stPos, stPos2 - 1);
			if (alPnt.contains(pnt)) {
				Util.log("Map#checkNows", "contains " + pnt);
				break;
			}
			alPnt.add(pnt);
			int kind = pi0.kind;
			if (!alStop.contains(kind)) {
				suuKumi++;
				alStop.add(kind);
			}
		} while (--limit > 0);
		if (limit <= 0) {
			Util.log("Map#checkNows", "limit " + alPnt.size());
		}
		return alPnt;
	}

	public int devPtn;
	public int devFirst;

	/** 詰みの数を確認……無ければ０を返す */
	private int checkAllMiss() {
		return checkAllMiss(false);
	}

	/** 詰みの数を確認……復元ありで答えが見つかれば０を返す */
	public int checkAllMiss(final boolean recov) {
		int z0 = getZan();
		Pie[] pies = null;
		if (recov) {
			pies = savePies();
		}
		Util.log("Map#checkAllMiss", "suuAllPie=" + suuAllPie + " flgEnd=" + flgEnd);
		int suuMiss = 0;
		boolean okSet = false;
		for (int at = 1; at >= -1; at -= 2) {
			for (int i = 0; i < suuAllPie && !flgEnd; i++) {
				initDo();
				int res = checkAll(i, at);
				if (res == -1) {
					suuMiss++;
				} else if (res == 0) {
					if (!okSet) {
						answers = Arrays.copyOf(aryDo, aryDo.length);
						if (recov) {
							setZan(z0);
							if (pies != null) {
								recovPies(pies);
							}
							return 0;
						}
						okSet = true;
					}
				}
			}
		}
		Util.log("Map#checkAllMiss", "miss cnt=" + suuMiss + " answers=" + answers);
		if (recov) {
			setZan(z0);
			if (pies != null) {
				recovPies(pies);
			}
		}
		return suuMiss;
	}

	/**
	 * Copies only the active flags into new Pie objects; kinds and positions are not saved.
	 */
	private Pie[] savePies() {
		Pie[] pies = new Pie[suuAllPie];
		for (int i = 0; i < suuAllPie; i++) {
			Pie a = getPie(i);
			pies[i] = new Pie();
			pies[i].setActive(a.isActive());
		}
		return pies;
	}

	private void recovPies(Pie[] pies) {
		for (int i = 0; i < suuAllPie; i++) {
			Pie a = getPie(i);
			a.setActive(pies[i].isActive());
		}
	}

	/** 指定位置から順に消していくチェッカー
	 * @param pos0 開始位置
	 * @param at 1=前方へ、-1=後方へ探る
	 *  @return 0=リスト全消失、-1=残り牌がある、-2=エラー（履歴あふれ）
	 */
	private int checkAll(int pos0, int at) {
		stPos = pos0;
		stPos2 = 0;
		int zanUndo = 1;
		int suuDo = 0;
		int pos0Bk = 0;
		int pos2Bk = 0;
		// 戻しは１回まで
		while (zanUndo >= 0 && !flgEnd) {
			if (checkOkAuto(true, at) != null) {
				setPie(stPos, -1);
				// stPos2 already points one step past the partner, so stepping back by at gives
				// its index.
				int pos2 = stPos2 - at;
				setPie(pos2, -1);
				// The history holds suuAllPie + 2 entries; a pair that would not fit returns -2.
				if (ixDo >= aryDo.length - 1) {
					Util.log("Map#checkAll",
							"ERROR ixDo=" + ixDo + " pos(" + stPos + " - " + pos2 + ") " + getLogPie(stPos) + " - " + getLogPie(pos2) + " zan=" + getZan());
					return -2;
				}
				stackDo(stPos, pos2);

				if (getZan() <= 0) {
					return 0;
				}
				pos0Bk = stPos;
				pos2Bk = stPos2;
				stPos2 = 0;
				suuDo++;
			} else {
				if (canUndo()) {
					unDo();
					if (--suuDo < 0) {
						break;
					}
					stPos = pos0Bk;
					stPos2 = pos2Bk;
					zanUndo--;
				} else {
					break;
				}
			}
		}
		return -1;
	}

	private String getLogPie(int pos) {
		final int kind = getKind(pos);
		final int px = pos % getSuuYoko();
		final int py = pos / getSuuYoko();
		return "" + kind + "(" + px + "," + py + ")" + getPie(pos).isActive();
	}

	/** 残っている牌の状態を取得 */
	public boolean[] getActives() {
		boolean[] bs = new boolean[suuAllPie];
		for (int i = 0; i < suuAllPie; i++) {
			bs[i] = getPie(i).isActive();
		}
		return bs;
	}

	/** 残っている牌の状態を復元 */
	public void setActives(final boolean[] bs) {
		for (int i = 0; i < suuAllPie; i++) {
			getPie(i).setActive(bs[i]);
		}
	}

	/**
	 * Makes every tile active and drops the selection; the history is left as it is, so initDo
	 * normally comes first.
	 */
	public void initPies() {
		for (int i = 0; i < suuAllPie; i++) {
			Pie pie = getPie(i);
			pie.setActive(true);
		}
		if (isStock()) {
			stockOff();
		}
		suuZanPie = suuAllPie;
	}

	/**
	 * Undoing every recorded move reactivates the removed tiles and adds 2 to the count per move
	 * before the history is emptied.
	 */
	public void initDo() {
		while (canUndo()) {
			unDo();
		}
		ixDo = 0;
		suuDo = 0;
	}

	public int[] aryDo;

	/**
	 * Recording a move also makes suuDo equal to the cursor, which drops any redo entries past it.
	 */
	private void stackDo(int a, int b) {
		aryDo[ixDo++] = a;
		aryDo[ixDo++] = b;
		suuDo = ixDo;
		suuZanPie = suuZanPie - 2;
	}

	/**
	 * Pairs the tile with the selected one, so it must be called before stockOff clears stockIx.
	 */
	public void stackDo(int ix) {
		stackDo(ix, stockIx);
	}

	/** 履歴のカーソル位置 */
	public int ixDo;
	/** 履歴の有効な長さ */
	public int suuDo;

	/**
	 * History stores tile indices in pairs; ixDo is the cursor and suuDo the end of the redoable
	 * part.
	 */
	public boolean canUndo() {
		return ixDo >= 2;
	}

	public int getSuuDo() {
		return ixDo / 2;
	}

	public boolean canRedo() {
		// Redo is possible while at least one full pair lies between the cursor and suuDo.
		return ixDo <= suuDo - 2;
	}

	/** 最後の手を取り消し、２枚を戻す */
	public int[] unDo() {
		if (canUndo()) {
			int[] undoAry = new int[2];
			undoAry[0] = aryDo[--ixDo];
			getPie(undoAry[0]).setActive(true);
			undoAry[1] = aryDo[--ixDo];
			getPie(undoAry[1]).setActive(true);
			suuZanPie = suuZanPie + 2;
			return undoAry;
		}
		return null;
	}

	public boolean reDo() {
		if (canRedo()) {
			int a0 = aryDo[ixDo++];
			setPie(a0, -1);
			int a1 = aryDo[ixDo++];
			setPie(a1, -1);
			suuZanPie = suuZanPie - 2;
			return true;
		}
		return false;
	}

	/** 残り牌数 */
	public int getZan() {
		return suuZanPie;
	}

	/** 残り牌数を設定 */
	public void setZan(final int zan) {
		suuZanPie = zan;
		Util.log("Map#setZan", "zan=" + getZan());
	}

	/** 全部消したかを確認 */
	public boolean checkClr() {
		return getZan() <= 0;
	}

	/** 選択中の牌が存在 ? */
	public boolean isStock() {
		if (stockPie == null) {
			stockIx = -1;
		}
		return stockIx >= 0;
	}

	/** 選択中の牌の配列index */
	public int getStockIx() {
		return stockIx;
	}

	/** 選択中の牌 */
	public Pie getStockPie() {
		return stockPie;
	}

	/**
	 * Clears only the index; stockPie still holds the last tile, which is returned.
	 */
	public Pie stockOff() {
		stockIx = -1;
		return stockPie;
	}

	public void stock(final int ix0) {
		stockIx = ix0;
		stockPie = ary[ix0];
	}

	/** 牌を取得 */
	public Pie getPie(final int pos) {
		return ary[pos];
	}

	/**
	 * Tile objects are created once here and reused by every later layout; the history has room
	 * for suuAllPie + 2 entries.
	 */
	public Map(final int suu) {
		suuAllPie = suu;
		ary = new Pie[suu];
		for (int i = 0; i < suu; i++) {
			ary[i] = new Pie();
		}
		aryDo = new int[suu + 2];
		initDo();
		isReady = false;
	}

	public int[] answers;

	/**
	 * Clicks each recorded pair in turn and stops when nothing is left, so trailing unused history
	 * entries in answers are never read.
	 */
	private boolean checkAns() {
		for (int i = 0; i < answers.length && getZan() > 0;) {
			final int pi0 = answers[i++];
			final int pi1 = answers[i++];
			clickPie(pi0);
			if (!clickPie(pi1)) {
				Util.log("Map#checkAns", "ERROR ixDo=" + ixDo + " pos(" + pi0 + " - " + pi1 + ") " + getLogPie(pi0) + " - " + getLogPie(pi1) + " zan=" + getZan());
				return false;
			}
		}
		return true;
	}

	/**
	 * Mimics a tap: tapping the selected tile deselects it, a valid second tile removes both and
	 * records the move, any other active tile becomes the selection. Only a removal returns true.
	 */
	private boolean clickPie(int px) {
		Pie target = getPie(px);
		if (!target.isActive()) {
			return false;
		}
		if (isStock()) {
			if (getStockIx() == px) {
				stockOff();
			} else {
				if (isOk(target)) {
					setPie(px, -1);
					setPie(getStockIx(), -1);
					stackDo(px);
					stockOff();
					return true;
				}
				stockOff();
				stock(px);
			}
		} else {
			stock(px);
		}
		return false;
	}

	/** 盤面を総当たりで検証し、詰みの数を返す */
	public int checkDev(boolean br, int loopMin) {
		Util.log("Map#checkDev", "START checkOnly=" + br + " missLv=" + loopMin);
		suuOk = 0;
		suuMiss = 0;
		flgEndDev = false;
		limitDev = 100;
		checkDev(new ArrayList<Integer>(), br, loopMin);
		Util.log("Map#checkDev", "END suuOk=" + suuOk + " suuMiss=" + suuMiss);
		return suuMiss;
	}

	private int suuOk, suuMiss, limitDev;

	/** 
	 * 消した牌の一覧を元に総当たりで検索し、詰みの数を数える
	 */
	private void checkDev(final ArrayList<Integer> alParry, boolean br, int loopMin) {
		limitDev--;
		if (limitDev < 0) {
			flgEndDev = true;
		}
		int okCnt = 0;
		for (int a0 = 0; a0 < suuAllPie && !flgEndDev; a0++) {
			if (alParry.contains(a0)) {
				continue;
			}
			Pie pie0 = getPie(a0);
			for (int a1 = a0 + 1; a1 < suuAllPie && !flgEndDev; a1++) {
				if (alParry.contains(a1)) {
					continue;
				}
				Pie pie1 = getPie(a1);
				if (isOkKind(pie0.kind, pie1.kind)) {
					if (isOk0Dev(pie0.x, pie0.y, pie1.x, pie1.y, alParry)) {
						okCnt++;
						ArrayList<Integer> alParry2 = new ArrayList<Integer>(alParry);
						alParry2.add(a1);
						alParry2.add(a0);
						if (alParry2.size() >= suuAllPie) {
							suuOk++;
							if (answers == null) {
								answers = new int[suuAllPie];
								for (int i = 0; i < suuAllPie; i++) {
									answers[i] = alParry2.get(i);
								}
							}
							return;
						}
						checkDev(alParry2, br, loopMin);
					}
				}
			}
		}
		if (okCnt == 0) {
			suuMiss++;
		}
	}

	/** 組み合う＝true */
	private boolean isOk0Dev(int px0, int py0, int px1, int py1, ArrayList<Integer> alParry) {
		if (px0 == px1) {
			if (isEmptyYDev(py0, py1, px0, alParry)) {
				return true;
			}
		}
		if (py0 == py1) {
			if (isEmptyXDev(px0, px1, py0, alParry)) {
				return true;
			}
		}
		if (px0 != px1) {
			int i = 1;
			for (int py = py0 - i; py >= -1; py--) {
				int kind = getKindPieDev(px0, py, alParry);
				if (kind >= 0) {
					break;
				}
				if (!isEmptyXDev(px0, px1, py, alParry)) {
					continue;
				}
				if (py != py1) {
					if (getKindPieDev(px1, py, alParry) >= 0) {
						continue;
					}
				}
				if (isEmptyYDev(py, py1, px1, alParry)) {
					return true;
				}
			}
		}
		if (py0 != py1) {
			int i = 1;
			for (int px = px0 + i; px <= widthMap; px++) {
				int kind = getKindPieDev(px, py0, alParry);
				if (kind >= 0) {
					break;
				}
				if (!isEmptyYDev(py0, py1, px, alParry)) {
					continue;
				}
				if (px != px1) {
					if (getKindPieDev(px, py1, alParry) >= 0) {
						continue;
					}
				}
				if (isEmptyXDev(px, px1, py1, alParry)) {
					return true;
				}
			}
		}
		if (px0 != px1) {
			int i = 1;
			for (int py = py0 + i; py <= heightMap; py++) {
				int kind = getKindPieDev(px0, py, alParry);
				if (kind >= 0) {
					break;
				}
				if (!isEmptyXDev(px0, px1, py, alParry)) {
					continue;
				}
				if (py != py1) {
					if (getKindPieDev(px1, py, alParry) >= 0) {
						continue;
					}
				}
				if (isEmptyYDev(py, py1, px1, alParry)) {
					return true;
				}
			}
		}
		if (py0 != py1) {
			int i = 1;
			for (int px = px0 - i; px >= -1; px--) {
				int kind = getKindPieDev(px, py0, alParry);
				if (kind >= 0) {
					break;
				}
				if (!isEmptyYDev(py0, py1, px, alParry)) {
					continue;
				}
				if (px != px1) {
					if (getKindPieDev(px, py1, alParry) >= 0) {
						continue;
					}
				}
				if (isEmptyXDev(px, px1, py1, alParry)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isEmptyXDev(int px0, int px1, int py0, ArrayList<Integer> alParry) {
		int whitch = getWhitch(px0, px1);
		if (whitch == 0) {
			return true;
		}
		int px = px0;
		for (;;) {
			px += whitch;
			if (px == px1) {
				break;
			}
			if (getKindPieDev(px, py0, alParry) >= 0) {
				return false;
			}
		}
		return true;
	}

	private boolean isEmptyYDev(int py0, int py1, int px0, ArrayList<Integer> alParry) {
		int whitch = getWhitch(py0, py1);
		if (whitch == 0) {
			return true;
		}
		int py = py0;
		for (;;) {
			py += whitch;
			if (py == py1) {
				break;
			}
			if (getKindPieDev(px0, py, alParry) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Membership in alParry marks a tile as removed, so the tiles themselves stay untouched during
	 * the search.
	 */
	public int getKindPieDev(final int px, final int py, ArrayList<Integer> alParry) {
		if (px < 0 || py < 0 || px >= widthMap || py >= heightMap) {
			return -1;
		}
		int pos = (py * widthMap) + px;
		if (alParry.contains(pos)) {
			return -1;
		}
		return ary[pos].kind;
	}

	/** 盤面を使用済みフラグで総当たり検証し、詰みの数を返す */
	private int checkDev2(boolean br, int loopMin) {
		Util.log("Map#checkDev2", "START checkOnly=" + br + " missLv=" + loopMin);
		suuOk = 0;
		suuMiss = 0;
		flgEndDev = false;
		checkDev2(new boolean[suuAllPie], br, loopMin);
		Util.log("Map#checkDev2", "END suuOk=" + suuOk + " suuMiss=" + suuMiss);
		return suuMiss;
	}

	/** 使用済みフラグを元に総当たりで検索し、詰みの数を数える */
	private void checkDev2(boolean[] bParry, boolean br, int loopMin) {
		int suuRemain = suuAllPie;
		int okCnt = 0;
		for (int a0 = 0; a0 < suuAllPie && !flgEndDev; a0++) {
			if (bParry[a0]) {
				suuRemain--;
				continue;
			}
			Pie pie0 = getPie(a0);
			for (int a1 = a0 + 1; a1 < suuAllPie && !flgEndDev; a1++) {
				if (bParry[a1]) {
					suuRemain--;
					continue;
				}
				Pie pie1 = getPie(a1);
				if (isOkKind(pie0.kind, pie1.kind)) {
					if (isOk0Dev2(pie0.x, pie0.y, pie1.x, pie1.y, bParry)) {
						okCnt++;
						boolean[] bParry2 = bParry.clone();
						bParry2[a1] = true;
						bParry2[a0] = true;
						suuRemain = suuRemain - 2;
						if (suuRemain <= 0) {
							suuOk++;
							if (br) {
								if (suuMiss >= loopMin) {
									flgEndDev = true;
								}
							}
							return;
						}
						checkDev2(bParry2, br, loopMin);
					}
				}
			}
		}
		if (okCnt == 0) {
			suuMiss++;
			if (br) {
				if (suuOk > 0) {
					flgEndDev = true;
				}
			}
		}
	}

	/** 組み合う＝true */
	private boolean isOk0Dev2(int px0, int py0, int px1, int py1, boolean[] bParry) {
		if (px0 == px1) {
			if (isEmptyYDev2(py0, py1, px0, bParry)) {
				return true;
			}
		}
		if (py0 == py1) {
			if (isEmptyXDev2(px0, px1, py0, bParry)) {
				return true;
			}
		}
		if (px0 != px1) {
			int i = 1;
			for (int py = py0 - i; py >= -1; py--) {
				int kind = getKindPieDev2(px0, py, bParry);
				if (kind >= 0) {
					break;
				}
				if (!isEmptyXDev2(px0, px1, py, bParry)) {
					continue;
				}
				if (py != py1) {
					if (getKindPieDev2(px1, py, bParry) >= 0) {
						continue;
					}
				}
				if (isEmptyYDev2(py, py1, px1, bParry)) {
					return true;
				}
			}
		}
		if (py0 != py1) {
			int i = 1;
			for (int px = px0 + i; px <= widthMap; px++) {
				int kind = getKindPieDev2(px, py0, bParry);
				if (kind >= 0) {
					break;
				}
				if (!isEmptyYDev2(py0, py1, px, bParry)) {
					continue;
				}
				if (px != px1) {
					if (getKindPieDev2(px, py1, bParry) >= 0) {
						continue;
					}
				}
				if (isEmptyXDev2(px, px1, py1, bParry)) {
					return true;
				}
			}
		}
		if (px0 != px1) {
			int i = 1;
			for (int py = py0 + i; py <= heightMap; py++) {
				int kind = getKindPieDev2(px0, py, bParry);
				if (kind >= 0) {
					break;
				}
				if (!isEmptyXDev2(px0, px1, py, bParry)) {
					continue;
				}
				if (py != py1) {
					if (getKindPieDev2(px1, py, bParry) >= 0) {
						continue;
					}
				}
				if (isEmptyYDev2(py, py1, px1, bParry)) {
					return true;
				}
			}
		}
		if (py0 != py1) {
			int i = 1;
			for (int px = px0 - i; px >= -1; px--) {
				int kind = getKindPieDev2(px, py0, bParry);
				if (kind >= 0) {
					break;
				}
				if (!isEmptyYDev2(py0, py1, px, bParry)) {
					continue;
				}
				if (px != px1) {
					if (getKindPieDev2(px, py1, bParry) >= 0) {
						continue;
					}
				}
				if (isEmptyXDev2(px, px1, py1, bParry)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isEmptyXDev2(int px0, int px1, int py0, boolean[] bParry) {
		int whitch = getWhitch(px0, px1);
		if (whitch == 0) {
			return true;
		}
		int px = px0;
		for (;;) {
			px += whitch;
			if (px == px1) {
				break;
			}
			if (getKindPieDev2(px, py0, bParry) >= 0) {
				return false;
			}
		}
		return true;
	}

	private boolean isEmptyYDev2(int py0, int py1, int px0, boolean[] bParry) {
		int whitch = getWhitch(py0, py1);
		if (whitch == 0) {
			return true;
		}
		int py = py0;
		for (;;) {
			py += whitch;
			if (py == py1) {
				break;
			}
			if (getKindPieDev2(px0, py, bParry) >= 0) {
				return false;
			}
		}
		return true;
	}

	public int getKindPieDev2(final int px, final int py, boolean[] bParry) {
		if (px < 0 || py < 0 || px >= widthMap || py >= heightMap) {
			return -1;
		}
		int pos = (py * widthMap) + px;
		if (bParry[pos]) {
			return -1;
		}
		return ary[pos].kind;
	}

	/** 種類の並べ替え表を作る */
	public void shuffleKind(long seed) {
		shuffleKind(seed, usePieShu);
	}

	/** 並べ替え後の種類 */
	public int getKindShuffle(final int ix) {
		return shuffleKinds[ix];
	}

	/** 種類の並べ替え表を指定数で作る */
	public void shuffleKind(long seed, int size) {
		shuffleKinds = new int[size];
		for (int i = 0; i < size; i++) {
			shuffleKinds[i] = i;
		}
		Util.shuffle(shuffleKinds, seed);
	}

	/** 牌の種類が同じか */
	private boolean isOkKind(int a, int b) {
		return a == b;
	}

}
