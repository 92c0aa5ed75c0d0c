/*
 * Stand-in for the i-mobile ad SDK's icon settings (an ad service, not rebuilt here).
 * ImobileSdkAd reads them when it lays out the placeholder icons.
 */
package jp.co.imobile.sdkads.android;

public class ImobileIconParams {

	int iconNumber;
	int iconSize;
	boolean iconTitleEnable;
	String iconTitleFontColor;
	String iconTitleShadowColor;

	public void setIconNumber(int iconNumber) {
		this.iconNumber = iconNumber;
	}

	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	public void setIconTitleEnable(boolean iconTitleEnable) {
		this.iconTitleEnable = iconTitleEnable;
	}

	public void setIconTitleFontColor(String iconTitleFontColor) {
		this.iconTitleFontColor = iconTitleFontColor;
	}

	public void setIconTitleShadowColor(String iconTitleShadowColor) {
		this.iconTitleShadowColor = iconTitleShadowColor;
	}
}
