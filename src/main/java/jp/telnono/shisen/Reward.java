/*
 * Wraps the Mobile Ads rewarded video object for the game. getInstance keeps a single Reward, and
 * readyReward or resetListener attach an AdRewardListener that carries the caller's
 * RewardListener. loadAd, show and rewardClosed drive loading and reloading. Nothing happens until
 * setKanou(true) is called, because mAd is fetched only then, and loadAd, show and the lifecycle
 * forwards return early while it is null.
 */
package jp.telnono.shisen;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public class Reward {
	
	private static boolean kanou = false;
	public static void setKanou(boolean kanou) {
		Reward.kanou = kanou;
	}
	
	private Context context;
	private RewardListener listener;
	private int amount;
	private static Reward instance=null;
	private RewardedVideoAd mAd;
	/**
	 * -1 means no error; isError reports any other value as an error.
	 */
	public int error = -1;
	
	public static synchronized Reward getInstance(
		Context context,
		RewardListener listener
	) {
		// Only the first call's context is used; later calls just swap in a non-null listener.
		if (instance == null) {
			instance = new Reward(context, listener);
		} else if (listener != null) {
			instance.resetListener(listener);
		}
		
		return instance;
	}

	public Reward(Context context, RewardListener listener) {
		this.context = context;
		this.listener = listener;
		readyReward();
	}
	
	private void reset(Context context, RewardListener listener) {
		this.context = context;
		this.listener = listener;
		readyReward();
	}
	
	public boolean isReward() {
		return mAd != null;
	}
	
	public boolean isLoaded() {
		// Callers must check isReward first, as show and rewardClosed do, because mAd stays null
		// until rewards are enabled.
		return mAd.isLoaded();
	}
	
	public boolean isError() {
		Util.log("Reward#isError", "error=" + error);
		return error != -1;
	}
	
	// リワードの初期化
	private void readyReward() {
		if (!kanou) {
			return;
		}
		
		Util.log("Reward#readyReward", "mAd=" + mAd);
		mAd = MobileAds.getRewardedVideoAdInstance(context);
		Util.log("Reward#readyReward", "mAd=" + mAd);
		
		if(mAd == null)
			return;
		
		mAd.setRewardedVideoAdListener(new AdRewardListener(this, listener));
	}

	public void resetListener(RewardListener listener) {
		this.listener = listener;
		// Like readyReward, nothing is fetched until rewards are enabled.
		if (!kanou) {
			return;
		}
		mAd = MobileAds.getRewardedVideoAdInstance(context);
		Util.log("Reward#resetListener", "mAd=" + mAd);
		if (mAd == null) {
			return;
		}
		
		AdRewardListener lis2 =
			(AdRewardListener)mAd.getRewardedVideoAdListener();
		Util.log("Reward#resetListener", "lis2=" + lis2);
		if (lis2 == null) {
			// Enabled after this instance was made: the listener is registered now.
			mAd.setRewardedVideoAdListener(new AdRewardListener(this, listener));
			return;
		}
		lis2.resetListener(listener);
	}
	
	public void loadAd() {
		if (!isReward()) {
			return;
		}
		
		// The ad volume is applied before each load request.
		MainActivity.setAdVolume(context);

		AdRequest adRequest = MainActivity.getAdRequest();
		mAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest);
	}
	
	public boolean show() {
		if (!isReward() ||
			!isLoaded()) {
			return false;
		}
		try {
			mAd.show();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void onResume() {
		if(mAd == null)
			return;
		mAd.resume(context);
	}

	public void onPause() {
		if(mAd == null)
			return;
		mAd.pause(context);
	}

	public void onDestroy() {
		if(mAd == null)
			return;
		mAd.destroy(context);
	}
	
	public void rewardClosed() {
		// After an ad closes, a new one is requested so the next show has an ad ready.
		if (isReward() &&
				!isLoaded()) {
			loadAd();
		}
	}
}
