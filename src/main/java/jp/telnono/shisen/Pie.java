/*
 * Holds one board tile: its kind, its 0-based position, an active flag, and a fixed record of up
 * to five same-kind tiles.
 */
package jp.telnono.shisen;

public class Pie {
	public int kind;
	public int x, y; // 駒の表示位置 0スタート
	
	private boolean active;
	
	private Pie[] sames = new Pie[5]; // 同種で囲ってる時の対戦相手 
	private int suuSame = 0; // 同種でつながってる駒数
	
	public void init(int __kind) {
		kind = __kind;
		this.setActive(true);
		suuSame = 0;
	}
	
	public void initPos(int _x, int _y) {
		x = _x;
		y = _y;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void addSame(Pie __pie) {
		// When all five slots are full, the index wraps to 0. The sixth add overwrites slot 0 and
		// the count reads 1 again. init resets the count but not the slots.
		if (suuSame >= sames.length) {
			suuSame = 0;
		}
		sames[suuSame++] = __pie;
	}
	public Pie getSame(int __x) {
		return sames[__x];
	}

	public int getSuuSame() {
		return suuSame;
	}

	public int getMaxSame() {
		return sames.length;
	}
}
