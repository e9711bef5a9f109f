/*
 * Keeps at most one app-open ad loaded and shows it when the app comes back to the foreground. The
 * constructor registers this object for activity lifecycle callbacks and starts the first load.
 * startedActivities counts activities started but not yet stopped, and an ad is tried only when
 * that count rises from 0. A try that cannot show an ad falls back to fetchAd. Dismissing a shown
 * ad clears it and loads the next one.
 */
package net.obdefen.myojiSengokuEn;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad when the app comes to the foreground, for players without premium
 * ("0"), and loads the next one after it is dismissed.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
	private final MyojiSengokuEnApplication application;
	private AppOpenAd appOpenAd;
	private boolean isShowingAd = false;
	/**
	 * Activities started but not yet stopped; 0 means none is visible.
	 */
	private int startedActivities = 0;

	public AppOpenManager(MyojiSengokuEnApplication application) {
		this.application = application;
		application.registerActivityLifecycleCallbacks(this);
		fetchAd();
	}

	private void fetchAd() {
		// Returns early when an ad is already held, so no second load runs on top of it. Also
		// returns for any isPremium other than "0".
		if (appOpenAd != null || !application.isPremium.equals("0")) {
			return;
		}
		AppOpenAd.load(application, "ca-app-pub-0000000000000000/0000000004", new AdRequest.Builder().build(),
				new AppOpenAd.AppOpenAdLoadCallback() {
					@Override
					public void onAdLoaded(AppOpenAd ad) {
						// Only a successful load is stored. Otherwise appOpenAd stays null, and
						// the next foreground start reaches fetchAd again through
						// showAdIfAvailable.
						appOpenAd = ad;
					}
				});
	}

	private void showAdIfAvailable(Activity activity) {
		// Every reason not to show leads to fetchAd, which returns at once when an ad is already
		// held or the player is premium.
		if (isShowingAd || appOpenAd == null || !application.isPremium.equals("0")) {
			fetchAd();
			return;
		}
		appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdShowedFullScreenContent() {
				isShowingAd = true;
			}

			@Override
			public void onAdDismissedFullScreenContent() {
				// The ad is cleared before fetchAd so that fetchAd's null check lets the next load
				// through.
				appOpenAd = null;
				isShowingAd = false;
				fetchAd();
			}
		});
		appOpenAd.show(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The first started activity means the app came to the foreground.
		if (startedActivities++ == 0) {
			showAdIfAvailable(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Pairs with the increment in onActivityStarted. When switching activities, Android starts
		// the new one before it stops the old one, so the count never drops to 0 and no ad shows.
		startedActivities--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
