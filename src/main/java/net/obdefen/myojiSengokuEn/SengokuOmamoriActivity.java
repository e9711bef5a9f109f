package net.obdefen.myojiSengokuEn;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Host of the samurai charm: HowToUseSengokuOmamoriFragment first, then the select, the preview and
 * the made charm. The banner is the name charm's.
 */
public class SengokuOmamoriActivity extends MyojiOmamoriActivity {

	@Override
	protected Fragment firstFragment(Bundle args) {
		// The famous visitor is put only when sent: the fragment tests the key's presence.
		if (getIntent().hasExtra("comeFamousId")) {
			args.putInt("comeFamousId", getIntent().getIntExtra("comeFamousId", 0));
		}
		return new HowToUseSengokuOmamoriFragment();
	}
}
