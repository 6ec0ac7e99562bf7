/*
 * Callbacks that a rewarded ad reports: reward earned, ad closed, ad opened.
 */
package jp.telnono.shisen;

public interface RewardListener {
	public void onReward(int amount);
	public void onRewardClosed(int amount);
	public void onRewardOpened();
}
