package net.obdefen.myojiSengokuEn;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Host of the name charm: MyojiOmamoriSelectFragment first, then its preview and the made charm.
 */
public class MyojiOmamoriActivity extends TemplateOmamoriActivity {
	// ad
	private AdView adView;

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.omamori_template_activity);

		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			// The caller's surname; the fragment keeps its field empty when it is null.
			args.putString("myojiKanji", getIntent().getStringExtra("myojiKanji"));
			Fragment fragment = firstFragment(args);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment, fragment.getClass().getSimpleName())
					.commit();
		}

		// ad: replace the layout's ad view with one of the adaptive size
		adView = (AdView) this.findViewById(R.id.adView);
		ViewGroup rootView = (ViewGroup) adView.getParent();
		rootView.removeView(adView);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(getAdSize());
		rootView.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	/** The charm's first step, given the caller's surname. */
	protected Fragment firstFragment(Bundle args) {
		return new MyojiOmamoriSelectFragment();
	}

	// ad
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	// ad
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	// ad
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
}
