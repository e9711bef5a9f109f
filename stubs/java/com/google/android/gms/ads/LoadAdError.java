// Stand-in for Google Mobile Ads (play-services-ads 20.x API): no ad network is reached here.
package com.google.android.gms.ads;

public class LoadAdError {
}
