// Stand-in for Google Mobile Ads' listener type (see AdView).
package com.google.android.gms.ads;

public abstract class AdListener {
}
