/*
 * Stand-in for the ad service's view (an outside SDK that cannot be had here). There is no
 * ad network: requestFreshAd delivers a blank placeholder ad to the listener at once.
 */
package com.admob.android.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	private int primaryTextColor;
	private int secondaryTextColor;
	private String keywords;
	private boolean goneWithoutAd;
	private int requestInterval;
	private SimpleAdListener listener;

	public AdView(Activity activity) {
		super(activity);
	}

	public void setPrimaryTextColor(int color) {
		primaryTextColor = color;
	}

	public void setSecondaryTextColor(int color) {
		secondaryTextColor = color;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setGoneWithoutAd(boolean gone) {
		goneWithoutAd = gone;
	}

	public void setAdListener(SimpleAdListener listener) {
		this.listener = listener;
	}

	public void setRequestInterval(int seconds) {
		requestInterval = seconds;
	}

	public void requestFreshAd() {
		if (listener != null)
			listener.onReceiveAd(this);
	}
}
