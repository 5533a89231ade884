// Stand-in for Google Mobile Ads' banner view (play-services-ads is not served here, and an ad
// service is not rebuilt). It is an empty banner: with no ad network it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "Starting ad request.");
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		adListener = null;
	}
}
