package net.obdefen.myojiSengokuEn;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdSize;

/**
 * Base for the charm screens. Unlike TemplateActivity it keeps the framework action bar, where the
 * charm fragments set their titles, and offers Close in its options menu. Each screen loads its own
 * banner.
 */
public class TemplateOmamoriActivity extends FragmentActivity {

	// The fragments' own menus are added after this one; the history hides menu_close.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.omamori_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_close) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * get ad banner size
	 */
	AdSize getAdSize()  {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// The adaptive banner takes the width in dp, as in TemplateActivity.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
	}
}
