// Stand-in for Google Mobile Ads' banner view (play-services-ads is not served here, and an ad
// service is not rebuilt). It is an empty banner: with no ad network it shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "Starting ad request.");
	}

	// with no ad network no ad event ever comes, so the listener is never called
	public void setAdListener(AdListener listener) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
