/*
 * Shows the companion the player gained and a matching portrait, then moves on to
 * GameStart2Activity when next is tapped. Both the text and the image come from values in the
 * shared preferences.
 */
package net.obdefen.myojiSengokuEn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class GameStartActivity extends TemplateActivity {
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Finishing here keeps this screen off the back stack.
			Intent intent = new Intent(GameStartActivity.this, net.obdefen.myojiSengokuEn.GameStart2Activity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_start);

		final SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		String spouseTypeName = "";
		// "1" and "2" pick their own phrases. Any other value, including a missing key read as "",
		// falls to the intellectual companion.
		if (prefs.getString("spouseKind", "").equals("1")) {
			spouseTypeName = "a hard-working companion";
		} else if (prefs.getString("spouseKind", "").equals("2")) {
			spouseTypeName = "a companion with many children";
		} else {
			spouseTypeName = "an intellectual companion";
		}
		
		TextView messageTextView = (TextView) this.findViewById(R.id.messageTextView);
		messageTextView.setText("You have gained " + spouseTypeName);
		
		// Only "0" swaps the portrait; any other or missing value keeps the layout's image.
		if (prefs.getString("sex", "").equals("0")) {
			ImageView imageView = (ImageView) this.findViewById(R.id.imageView);
			imageView.setImageResource(R.drawable.woman100);
		}
		
		final Button nextButton = (Button) this.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

    	BgmManager.getInstance(this).playSound(R.raw.yurari_yurari);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops music only if the stop request made in onPause still holds.
		if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this).playSound(-1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Empty, so Back is ignored on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
