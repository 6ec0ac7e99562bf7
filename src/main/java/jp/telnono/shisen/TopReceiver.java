/*
 * Logs the referrer extra of a received broadcast and sets MainActivity.needListAd when it equals
 * one fixed value; a null extra never matches.
 */
package jp.telnono.shisen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TopReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context con, Intent ite) {

		String ref = ite.getStringExtra("referrer");
		Util.log("TopReceiver#onReceive", "ref=" + ref);

		// 一覧広告経由のインストール
		if ("listad.game.example".equals(ref)) {
			MainActivity.needListAd = true;
		}

	}

}
