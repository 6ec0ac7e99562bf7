/*
 * Relays rewarded-video ad events to a replaceable RewardListener and reports load failures and
 * closes to a shared Reward object, logging most events. Listener calls run inside try blocks, so
 * exceptions thrown there are printed instead of escaping the callback.
 */
package jp.telnono.shisen;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

class AdRewardListener implements RewardedVideoAdListener{

	private Reward rew;
	private RewardListener listener;

	public AdRewardListener(Reward rew, RewardListener listener){
		this.rew = rew;
		this.listener = listener;
	}

	/**
	 * Swaps the target for later callbacks; rew stays the same.
	 */
	public void resetListener(RewardListener listener){
		this.listener = listener;
	}

	@Override
	public void onRewarded(RewardItem reward) {
		try{
			int amount = reward.getAmount();
			listener.onReward(amount);
			Util.log("Reward#readyReward", "onRewarded amount=" + amount);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {
		Util.log("Reward#readyReward", "onRewardedVideoAdLeftApplication");
	}

	@Override
	public void onRewardedVideoAdClosed() {
		Util.log("Reward#readyReward", "onRewardedVideoAdClosed");
		try{
			// The listener is told first, with 0, then rew.
			listener.onRewardClosed(0);
			rew.rewardClosed();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		// Kept on rew so code holding it can see the failure.
		rew.error = errorCode;
		Util.log("Reward#onRewardedVideoAdFailedToLoad", "errorCode=" + errorCode);
		Util.log("Reward#readyReward", "onRewardedVideoAdFailedToLoad:" + errorCode);
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		Util.log("Reward#readyReward", "onRewardedVideoAdLoaded");
	}

	@Override
	public void onRewardedVideoAdOpened() {
		Util.log("Reward#readyReward", "onRewardedVideoAdOpened");
	}

	@Override
	public void onRewardedVideoCompleted() {
	}

	/**
	 * The listener's opened callback fires when playback starts, not in onRewardedVideoAdOpened.
	 */
	@Override
	public void onRewardedVideoStarted() {
		Util.log("Reward#readyReward", "onRewardedVideoStarted");
		try{
			listener.onRewardOpened();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
