// Stand-in for the ads SDK's rewarded video: no ad service exists here, so no video ever loads and show() does nothing.
// It keeps the listener set on it; only a caller of that listener (a test) can deliver a reward.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAdStandIn implements RewardedVideoAd {
	private RewardedVideoAdListener listener;

	@Override
	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	@Override
	public RewardedVideoAdListener getRewardedVideoAdListener() {
		return listener;
	}

	@Override
	public void loadAd(String adUnitId, AdRequest request) {
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public void show() {
	}

	@Override
	public void pause(Context context) {
	}

	@Override
	public void resume(Context context) {
	}

	@Override
	public void destroy(Context context) {
	}
}
