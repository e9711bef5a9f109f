/*
 * Builds a one-time summary of the player's village in onCreate. A status block is computed from
 * the user-data and game-data helpers, the rice balance and the settings, followed by a list of
 * the village history. The music button flips the "music" setting and the playback. Another button
 * opens the user's own page on top of this screen. Everything shown is read once, when the screen
 * is created.
 */
package net.obdefen.myojiSengokuEn;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

/**
 * The village's status and history, the music setting, and the way to the user's own page.
 */
public class VillageDetailActivity extends TemplateGameMainActivity {

	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Raw list of Maps from getVillageHistory. The adapter reads "created" and "history" from each
	 * entry, so the list must be set before the adapter is attached.
	 */
	List itemList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.village_detail);

		// Both helpers are obtained with the app's assets and opened for reading before any value
		// below is read.
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		((TextView)findViewById(R.id.titleTextView)).setText(settings.getString("myoji", "") + " village");

		// 村の状態
		int officeRank = settings.getInt("officeRank", 0);
		// The satisfaction level is counted as the other screens count it: all points / 100.
		int satisfaction = myojiSengokuUserData.getSatisfactionBuildings() + myojiSengokuUserData.getSatisfactionBuildings2()
				+ myojiSengokuUserData.getSatisfactionItem();
		// Adds up the eight around-village getters into one count. The alliance count below is
		// built the same way.
		int conquered = myojiSengokuUserData.getUnderControllAroundVillage() + myojiSengokuUserData.getUnderControllAroundVillage2()
				+ myojiSengokuUserData.getUnderControllAroundVillage3() + myojiSengokuUserData.getUnderControllAroundVillage4()
				+ myojiSengokuUserData.getUnderControllAroundVillage5() + myojiSengokuUserData.getUnderControllAroundVillage6()
				+ myojiSengokuUserData.getUnderControllAroundVillage7() + myojiSengokuUserData.getUnderControllAroundVillage8();
		int alliance = myojiSengokuUserData.getAllianceAroundVillage() + myojiSengokuUserData.getAllianceAroundVillage2()
				+ myojiSengokuUserData.getAllianceAroundVillage3() + myojiSengokuUserData.getAllianceAroundVillage4()
				+ myojiSengokuUserData.getAllianceAroundVillage5() + myojiSengokuUserData.getAllianceAroundVillage6()
				+ myojiSengokuUserData.getAllianceAroundVillage7() + myojiSengokuUserData.getAllianceAroundVillage8();
		// Grouping follows the device locale, e.g. 12345 people shows as "12,345" in a US locale.
		// Rank 0 shows "none" instead of a lookup. Integer division turns 250 satisfaction points
		// into 2 and 99 into 0. Rice reads 0 if it was never set.
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		((TextView)findViewById(R.id.statusTextView)).setText(
				"Population: " + numberFormat.format(myojiSengokuUserData.getPopulation()) + " people ("
				+ myojiSengokuUserData.getResident().size() + " families)\n"
				+ "Official Court Rank: " + (officeRank == 0 ? "none" : myojiSengokuData.getByRank(officeRank)) + "\n"
				+ "Rice: " + numberFormat.format(IneCrypt.getInePoints(this)) + "\n"
				+ "Satisfaction level: " + (satisfaction / 100) + "\n"
				+ "Conquered villages: " + conquered + "  Allied villages: " + alliance + "\n"
				+ "Companion: " + settings.getString("spouseName", ""));

		// 村の履歴(新しい順)
		itemList = myojiSengokuUserData.getVillageHistory();
		// Rows use the thread screen's row layout, which has a date view and a comment view.
		ListView listView = (ListView)findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = layoutInflater.inflate(R.layout.thread_view_list, null);
				// Positions index the list directly, in the order getVillageHistory gave.
				// "created" is parsed as a double and then cast, so "1500" and "1500.0" both give
				// 1500 ms.
				Map item = (Map)itemList.get(position);
				// created holds epoch milliseconds, shown in the device time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				((TextView)view.findViewById(R.id.dateTextView)).setText(sdf.format(new Date((long)Double.parseDouble(item.get("created").toString()))));
				((TextView)view.findViewById(R.id.commentTextView)).setText(item.get("history").toString());
				return view;
			}
			@Override
			public long getItemId(int position) {
				// The row position doubles as its id.
				return position;
			}
			@Override
			public Object getItem(int position) {
				return itemList.get(position);
			}
			@Override
			public int getCount() {
				// The count comes from the list read in onCreate, so a history entry added later
				// shows only after the screen is created again.
				return itemList.size();
			}
		});

		// A "music" value that was never set reads as "1", so music counts as on by default.
		Button musicButton = (Button)findViewById(R.id.musicButton);
		musicButton.setText(settings.getString("music", "1").equals("1") ? "Music: ON" : "Music: OFF");
		musicButton.setOnClickListener(musicListener);
		((Button)findViewById(R.id.userMyPageButton)).setOnClickListener(userMyPageListener);

		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}

	// 音楽・効果音のON/OFF("music" "1"/"0")
	View.OnClickListener musicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any stored value other than "1" counts as OFF, and a tap then stores "1" and starts
			// the track.
			if (settings.getString("music", "1").equals("1")) {
				editor.putString("music", "0");
				editor.commit();
				// Turning off passes -1, where turning on passes the track's resource id.
				BgmManager.getInstance(VillageDetailActivity.this).playSound(-1);
				((Button)v).setText("Music: OFF");
			} else {
				editor.putString("music", "1");
				editor.commit();
				BgmManager.getInstance(VillageDetailActivity.this).playSound(R.raw.yurari_yurari);
				((Button)v).setText("Music: ON");
			}
		}
	};

	// ユーザー情報画面へ(その画面は閉じるとここへ戻る)
	View.OnClickListener userMyPageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This screen is not finished, so back returns to it. onCreate does not run again on
			// return, though, so the status and history are not reread.
			Intent intent = new Intent(VillageDetailActivity.this, UserMyPageActivity.class);
			startActivity(intent);
		}
	};
}
