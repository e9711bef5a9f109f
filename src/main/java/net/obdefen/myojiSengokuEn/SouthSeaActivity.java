/*
 * Greets the player with the village's surname. On the first Next, it stores the gift in the
 * player's items, shows it in the result dialog with its picture, plays a sound and adds a village
 * history entry. scene counts taps: onCreate sets it to 1 and every tap raises it, so the gift
 * branch runs once.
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
import java.util.HashMap;
import java.util.Map;

/**
 * Two-step event screen of the European who came over the southern seas. The first tap on Next
 * gives his gift, a Christian cross (item 200, built as the Kyushu and Korea battles build it);
 * any later tap returns to the village.
 */
public class SouthSeaActivity extends TemplateGameMainActivity {
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;

	/**
	 * 1 before the first tap and 2 or more after it. Only 1 selects the gift branch.
	 */
	int scene;
	/**
	 * Created in onCreate and released in onDestroy. MediaPlayer.create can return null, which is
	 * why every use checks for null.
	 */
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.south_sea);

		// DB initialize
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		scene = 1;
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText("Greetings, lord of the " + settings.getString("myoji", "") + " village. We have come across the southern seas from Europe to trade with you. Please accept a gift as a sign of our friendship.");
	}

	@Override
	public void onDestroy() {
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}

	// next button event
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (scene == 1) {
				// 南蛮人の贈り物
				Map treasureMap = new HashMap();
				treasureMap.put("item_id", 200);
				treasureMap.put("item_name", "Cross");
				treasureMap.put("item_kind", "5");
				treasureMap.put("item_text", "Christian Cross");
				// The picture is loaded below from the item/5/ asset folder under this name.
				treasureMap.put("item_image", "200.png");
				treasureMap.put("item_effect", "22");
				treasureMap.put("item_effect_time", 0);
				treasureMap.put("item_effect_percent", 100);
				// The map is stored through insertItem, and the message below reads the gift's
				// name back from the same map.
				myojiSengokuUserData.insertItem(treasureMap);

				String message = "You have received a " + treasureMap.get("item_name") + " from the European!";
				((TextView)findViewById(R.id.commentsTextView)).setText(message);
				((Button)findViewById(R.id.nextButton)).setText("OK");

				ImageView imageView = showResultDialog(message);
				// A missing or unreadable picture only leaves the dialog's image empty; the gift
				// is already stored by then.
				try {
					InputStream in = getResources().getAssets().open("item/5/" + treasureMap.get("item_image").toString());
					imageView.setImageBitmap(BitmapFactory.decodeStream(in));
					in.close();
				} catch (Exception ex) {
					// 画像がなくても何もしない
				}

				// The sound plays only when the music setting is "1", which is also the default
				// when the setting is unset.
				if (shortSound2 != null && settings.getString("music", "1").equals("1")) {
					shortSound2.start();
				}

				myojiSengokuUserData.insertVillageHistory("A European has arrived", "14");
			} else {
				Intent intent = new Intent(SouthSeaActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}

			// This runs after either branch, so the first tap moves scene to 2 and later taps
			// never give the gift again.
			scene++;
		}
	};
}
