/*
 * Hosts the omamori screen: it takes the surname sent in the starting intent, gives it to
 * HowToUseOmamoriFragment on a fresh start, and shows a banner ad sized by getAdSize. The ad view
 * follows the activity through pause, resume and destroy.
 */
package net.obdefen.myojiSengokuEn;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class KamonOmamoriActivity extends TemplateOmamoriActivity {
	// ad
	private AdView adView;
	
	//この機能呼び出し時に送られてきた本人の苗字
	//This own myoji transferred when involved in this function
	String myojiKanji = "";

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.omamori_template_activity);

		// The surname is taken only when there is no saved state, or an empty one, and the extra
		// is present; otherwise it stays the empty string.
		if ((savedInstanceState == null || savedInstanceState.isEmpty())
				&& getIntent().getExtras() != null
				&& getIntent().getExtras().get("myojiKanji") != null) {
			myojiKanji = getIntent().getExtras().getString("myojiKanji");
		}
		// The fragment is added only on a fresh start, since after a recreation the fragment
		// manager restores it on its own.
		if (savedInstanceState == null) {
			HowToUseOmamoriFragment fragment = new HowToUseOmamoriFragment();
			Bundle args = new Bundle();
			// 渡す苗字を入力
			args.putString("myojiKanji", myojiKanji);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment, "HowToUseOmamoriFragment")
					.commit();
		}

		// ad
		adView = (AdView) this.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder()
		.build();

		// replace the layout's ad view with one of the adaptive size
		ViewGroup rootView = (ViewGroup) adView.getParent();
		rootView.removeView(adView);
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		AdSize adSize = getAdSize();
		adView.setAdSize( adSize );

		rootView.addView(adView);
		adView.loadAd(adRequest);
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
