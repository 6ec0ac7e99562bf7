// Stand-in for Google Mobile Ads' RewardedVideoAd interface, with the members the app calls.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
	void setRewardedVideoAdListener(RewardedVideoAdListener listener);

	RewardedVideoAdListener getRewardedVideoAdListener();

	void loadAd(String adUnitId, AdRequest request);

	boolean isLoaded();

	void show();

	void pause(Context context);

	void resume(Context context);

	void destroy(Context context);
}
