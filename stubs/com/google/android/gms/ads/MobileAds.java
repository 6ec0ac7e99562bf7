// Stand-in for Google Mobile Ads' MobileAds: keeps the app volume and hands out one rewarded-video instance.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdStandIn;

public class MobileAds {
	private static float appVolume = 1f;
	private static RewardedVideoAd rewardedVideoAd;

	public static void setAppVolume(float volume) {
		appVolume = volume;
	}

	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		if (rewardedVideoAd == null) {
			rewardedVideoAd = new RewardedVideoAdStandIn();
		}
		return rewardedVideoAd;
	}
}
