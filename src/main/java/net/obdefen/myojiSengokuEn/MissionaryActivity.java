/*
 * Greets the player by the surname stored in settings and moves on with a tap counter on Next. At
 * scene 1 the item is added to the user database, then shown in the text and a result dialog with
 * its picture, a sound plays, and a village history entry is written. Any later tap opens the
 * village and closes this screen. The sound player lives until onDestroy releases it.
 */
package net.obdefen.myojiSengokuEn;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Map;

/**
 * Two-step event screen of the missionary. The first tap on Next gives the European temple
 * (item 174) as an owned building, to be built from My Items; any later tap returns to the
 * village.
 */
public class MissionaryActivity extends TemplateGameMainActivity {
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb, myojiSengokuUserDataDb;

	/**
	 * Counts Next taps from 1; only the value 1 grants the item, so one screen grants it once.
	 */
	int scene;
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.missionary);

		// DB initialize
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		scene = 1;
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		// MediaPlayer.create gives null when it fails, hence the null checks before start and
		// release.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText("Greetings, lord of the " + settings.getString("myoji", "") + " village. I have come from Europe to spread the teachings of God. Would you allow us to build a church in your village?");
	}

	// next button event
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (scene == 1) {
				// 南蛮寺を所有アイテムとして与える
				Map treasureMap = myojiSengokuData.getItem(174);
				// Adds one unit, or raises the count of a row already owned.
				myojiSengokuUserData.insertItem(treasureMap);

				String message = "You have received " + treasureMap.get("item_name") + "! You can build it from My Items.";
				((TextView)findViewById(R.id.commentsTextView)).setText(message);
				((Button)findViewById(R.id.nextButton)).setText("OK");

				ImageView imageView = showResultDialog(message);
				try {
					// The picture comes from the asset folder item/4/; a missing file lands in the
					// catch and the dialog keeps no picture.
					InputStream in = getResources().getAssets().open("item/4/" + treasureMap.get("item_image").toString());
					imageView.setImageBitmap(BitmapFactory.decodeStream(in));
					in.close();
				} catch (Exception ex) {
					// 画像がなくても何もしない
				}

				// The music setting defaults to "1", so the sound plays unless it was switched
				// off.
				if (shortSound2 != null && settings.getString("music", "1").equals("1")) {
					shortSound2.start();
				}

				// The two-argument overload stores flag 1.
				myojiSengokuUserData.insertVillageHistory("A missionary has arrived", "14");
			} else {
				Intent intent = new Intent(MissionaryActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}

			// Runs after either branch, so the second tap reaches the else branch.
			scene++;
		}
	};

	@Override
	protected void onDestroy() {
		if (shortSound2 != null) {
			shortSound2.release();
			// Nulled after release so later code does not touch the freed player.
			shortSound2 = null;
		}
		super.onDestroy();
	}
}
