/*
 * Greets the player by surname. On the first Next, it adds the conquered villages of the six
 * regions and credits 1000 rice for each to the stored rice. It then sends the new balance to the
 * server, writes a rice history row and a village history row, and shows the result dialog with a
 * sound. scene starts at 1 and rises on every tap, so the credit happens once, and every later tap
 * opens VillageActivity and finishes this screen.
 */
package net.obdefen.myojiSengokuEn;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.obdefen.util.string.IneCrypt;

/**
 * Screen where a messenger brings the tribute of the conquered countries. The first tap on Next
 * credits 1000 rice for each conquered village of regions 1 to 6 (the villages VillageActivity
 * counts before it sends the messenger); any later tap returns to the village.
 */
public class TaxActivity extends TemplateGameMainActivity {
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;

	/**
	 * 1 before the first tap; only 1 selects the credit branch.
	 */
	int scene;
	/**
	 * May be null if creation fails, so each use checks it. It is released in onDestroy.
	 */
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tax);

		// DB initialize
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		scene = 1;
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText(settings.getString("myoji", "") + ". I’ve brought the tribute of the conquered countries.");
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
				// 服従させた村の数
				int villageNum = myojiSengokuUserData.getUnderControllAroundVillage() + myojiSengokuUserData.getUnderControllAroundVillage2()
						+ myojiSengokuUserData.getUnderControllAroundVillage3() + myojiSengokuUserData.getUnderControllAroundVillage4()
						+ myojiSengokuUserData.getUnderControllAroundVillage5() + myojiSengokuUserData.getUnderControllAroundVillage6();
				// The 1000L literal makes the product a long. 7 villages give 7000 rice, and with
				// none the branch still runs and credits 0.
				long getPoint = villageNum * 1000L;
				// The new balance is the stored rice plus the tribute, for example 2500 + 7000 =
				// 9500. It is saved locally before it is reported.
				long currentPoints = IneCrypt.getInePoints(TaxActivity.this) + getPoint;

				IneCrypt.setInePoints(TaxActivity.this, currentPoints);
				// Sends the balance and the change with code "20" on a worker thread. A failed
				// request does not undo the local credit.
				pointRecordsInsert(currentPoints, getPoint, "20");
				// Records the tribute in the rice history with code "12", the amount and the
				// balance after it.
				myojiSengokuUserData.insertIneUseHistory("12", "the tribute of conquered countries", "", "ine0.png", getPoint, currentPoints);

				String message = "You’ve received " + getPoint + " Rice from " + villageNum + " conquered villages!";
				((TextView)findViewById(R.id.commentsTextView)).setText(message);
				((Button)findViewById(R.id.nextButton)).setText("OK");

				showResultDialog(message).setImageResource(R.drawable.ine2);

				if (shortSound2 != null && settings.getString("music", "1").equals("1")) {
					shortSound2.start();
				}

				myojiSengokuUserData.insertVillageHistory("You’ve received rice from the conquered countries!", "15");
			} else {
				Intent intent = new Intent(TaxActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}

			// This runs after either branch, so a second tap goes to the village instead of
			// crediting again.
			scene++;
		}
	};
}
