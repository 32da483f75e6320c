/*
 * Logs each ad callback under the tag "Lunar" and makes the ad view visible when a first or
 * refreshed ad arrives; failures only log and leave visibility as it was.
 */
package com.miratix;

import android.util.Log;
import android.view.View;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

public class AdListener extends SimpleAdListener {

	@Override
	public void onFailedToReceiveAd(AdView adView) {
		Log.d("Lunar","onFailedToReceiveAd");
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdView adView) {
		Log.d("Lunar","onFailedToReceiveRefreshedAd");
	}

	@Override
	public void onReceiveAd(AdView adView) {
		Log.d("Lunar","onReceiveAd");
		// This reverses the GONE state the activity gives the ad view when creating it.
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReceiveRefreshedAd(AdView adView) {
		Log.d("Lunar","onReceiveRefreshedAd");
		adView.setVisibility(View.VISIBLE);
	}

}
