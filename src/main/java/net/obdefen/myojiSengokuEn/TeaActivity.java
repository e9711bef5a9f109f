/*
 * Runs the tea party event screen. onCreate picks a tea master whose building the player owns,
 * shows that master, records the villagers' satisfaction total at that point, and records the tea
 * party as a used item. The next button drives a scene counter. The first click plays a sound,
 * shows share buttons, adds a village history entry and compares satisfaction before and after the
 * tea party, possibly granting a reward item. The next click returns to the village screen. The
 * name chosen in onCreate is reused by the history entry and all three share messages.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class TeaActivity extends TemplateGameMainActivity {
	/**
	 * Shared data helper and its readable database, opened in onCreate and used by every later
	 * step.
	 */
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb;
	SQLiteDatabase myojiSengokuUserDataDb;
	String name;
	String myoji;
	/**
	 * Satisfaction total captured in onCreate before this tea party's used item is inserted, so
	 * the click handler can compare levels before and after it.
	 */
	int satisfaction;
	int rank;
	/**
	 * Click stage: 1 shows the result; any later value leaves for the village screen.
	 */
	int scene;
	MediaPlayer shortSoundWin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tea);

		scene = 1;
		satisfaction = 0;

		// next button
		Button button = (Button) findViewById(R.id.nextButton);
		button.setOnClickListener(nextListener);

		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// tea
		ImageView teaImageView = (ImageView) findViewById(R.id.teaImageView);
		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);

		// Pick a tea master until one whose building is owned comes up
		int num = 0;
		// num is a random value from 0 to 3. The loop repeats until one of the three ids offset
		// from num passes an ownership check in either building table. The same num later selects
		// the drawable tea1 to tea4.
		do {
			num = (int) (Math.random() * 4);
			if (num == 0) {
				name = "Furuta Oribe";
			} else if (num == 1) {
				name = "Tsuda Sokyu";
			} else if (num == 2) {
				name = "Imai Sokyu";
			} else if (num == 3) {
				name = "Sen-no Rikyu";
			}
			if (myojiSengokuUserData.isOwnedBuilding(num + 134)) {
				break;
			}
			if (myojiSengokuUserData.isOwnedBuilding(num + 390)) {
				break;
			}
			if (myojiSengokuUserData.isOwnedBuilding(num + 549)) {
				break;
			}
			if (myojiSengokuUserData.isOwnedBuilding2(num + 134)) {
				break;
			}
			if (myojiSengokuUserData.isOwnedBuilding2(num + 390)) {
				break;
			}
			if (myojiSengokuUserData.isOwnedBuilding2(num + 549)) {
				break;
			}
		} while (true);
		teaImageView.setImageResource(getResources().getIdentifier("tea" + String.valueOf(num + 1), "drawable", getPackageName()));
		commentsTextView.setText("My name is " + name + ". I’m glad that a tea party is going to be held in such a nice place. Now please, this way.");

		// Villagers' satisfaction
		satisfaction += myojiSengokuUserData.getSatisfactionBuildings();
		satisfaction += myojiSengokuUserData.getSatisfactionBuildings2();
		satisfaction += myojiSengokuUserData.getSatisfactionItem();

		// Register the tea party as a used item
		Map<String, Object> usedItem = new HashMap<String, Object>();
		usedItem.put("item_id", 259);
		usedItem.put("item_name", "tea party");
		usedItem.put("item_kind", "5");
		usedItem.put("item_text", "tea party");
		usedItem.put("item_image", "155.png");
		usedItem.put("item_effect", "26");
		usedItem.put("item_effect_time", 0);
		usedItem.put("item_effect_percent", 50 * (myojiSengokuUserData.getBuildingCount(134) + myojiSengokuUserData.getBuildingCount(135) + myojiSengokuUserData.getBuildingCount(136) + myojiSengokuUserData.getBuildingCount(137) + myojiSengokuUserData.getBuildingCount(390) + myojiSengokuUserData.getBuildingCount(391) + myojiSengokuUserData.getBuildingCount(392) + myojiSengokuUserData.getBuildingCount(393) + myojiSengokuUserData.getBuildingCount(549) + myojiSengokuUserData.getBuildingCount(550) + myojiSengokuUserData.getBuildingCount(551) + myojiSengokuUserData.getBuildingCount(552) + myojiSengokuUserData.getBuildingCount2(134) + myojiSengokuUserData.getBuildingCount2(135) + myojiSengokuUserData.getBuildingCount2(136) + myojiSengokuUserData.getBuildingCount2(137) + myojiSengokuUserData.getBuildingCount2(390) + myojiSengokuUserData.getBuildingCount2(391) + myojiSengokuUserData.getBuildingCount2(392) + myojiSengokuUserData.getBuildingCount2(393) + myojiSengokuUserData.getBuildingCount2(549) + myojiSengokuUserData.getBuildingCount2(550) + myojiSengokuUserData.getBuildingCount2(551) + myojiSengokuUserData.getBuildingCount2(552)));
		// Inserting only when there is no saved state keeps a recreated activity, such as after
		// rotation, from adding the tea party item a second time.
		if (savedInstanceState == null) {
			myojiSengokuUserData.insertUsedItem(usedItem);
		}
	}

	// touch next button
	OnClickListener nextListener = new OnClickListener() {
		public void onClick(View v) {
			Button button = (Button) findViewById(R.id.nextButton);

			if (scene == 1) {
				// Sound effects
				if (shortSoundWin != null && settings.getString("music", "1").equals("1")) {
					shortSoundWin.start();
				}

				TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
				commentsTextView.setText("Due to the tea party, the villagers’ satisfaction level has increased.");
				button.setText("OK");

				TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);
				Button twitterButton = (Button) findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				Button facebookButton = (Button) findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				// Add Village Story
				myojiSengokuUserData.insertVillageHistory(name + " held tea party.", "29");

				// Villagers' satisfaction
				int satisfactionBonus = 0;
				// Levels are hundreds of satisfaction, using integer division. For example, 250
				// before gives level 2, and 310 after, once the tea party item counts, gives level
				// 3.
				int preSatisfactionLevel = satisfaction / 100;
				int affectedSatisfaction = 0;
				affectedSatisfaction += myojiSengokuUserData.getSatisfactionBuildings();
				affectedSatisfaction += myojiSengokuUserData.getSatisfactionBuildings2();
				affectedSatisfaction += satisfactionBonus;
				affectedSatisfaction += myojiSengokuUserData.getSatisfactionItem();
				int satisfactionLevel = affectedSatisfaction / 100;

				if (preSatisfactionLevel != satisfactionLevel) {
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();

					// && binds tighter than ||, so a reward is given either when the new level is
					// a multiple of three above the level stored in preferences, or when it is at
					// least three above the starting level. For example, starting at 1 and
					// reaching 4 qualifies through the second test: 1 <= 4 - 3.
					if ((satisfactionLevel % 3) == 0 && satisfactionLevel > prefs.getInt("satisfactionLevel", 0) || satisfaction / 100 <= satisfactionLevel - 3) {
						Map<String, Object> item;
						while (true) {
							// Picks one of the item ids from 29 to 36 at random; the loop body
							// always runs exactly once.
							item = myojiSengokuData.getItem(29 + (int) (Math.random() * 8));
							break;
						}
						myojiSengokuUserData.insertItem(item);

						Dialog dialog = new Dialog(new ContextThemeWrapper(TeaActivity.this, R.style.MyDialogTheme));
						dialog.setContentView(R.layout.result_dialog);
						dialog.setTitle("Villagers' satisfaction");
						TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
						titleTextView.setText("");
						TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
						messageTextView.setText("The villagers’ satisfaction level has increased to " + satisfactionLevel + ", and you have received " + item.get("item_name") + "! ");

						// The item kind selects the asset folder for the image. Any failure in
						// opening or decoding it is swallowed, so the dialog still appears, only
						// without an image.
						try {
							// Show a image
							InputStream inputStream;
							String path = "";
							if (item.get("item_kind").toString().equals("1")) {
								path = "item/1/";
							} else if (item.get("item_kind").toString().equals("2")) {
								path = "item/2/";
							} else if(item.get("item_kind").toString().equals("3")) {
								path = "item/2/";
							}else if(item.get("item_kind").toString().equals("4")) {
								path = "item/4/";
							} else if (item.get("item_kind").toString().equals("5")) {
								path = "item/5/";
							} else if (item.get("item_kind").toString().equals("6")) {
								path = "item/6/";
							}
							inputStream = getResources().getAssets().open(path + item.get("item_image").toString());
							Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
							SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
							ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
							imageView.setImageBitmap(softReference.get());
							inputStream.close();
						} catch (Exception exception) {
								/* Do nothing */
						}

						// A final copy lets the anonymous listener dismiss this dialog.
						final Dialog tempDialog = dialog;
						View okButton = dialog.findViewById(R.id.okButton);
						okButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								tempDialog.dismiss();
							}
						});
						dialog.show();

						// Storing the new level stops the multiple-of-three test from granting a
						// reward again for the same or a lower level.
						editor.putInt("satisfactionLevel", satisfactionLevel);
						editor.commit();

						// Add Village Story
						myojiSengokuUserData.insertVillageHistory("The villagers’ satisfaction level has increased to " + satisfactionLevel + ", and you have received " + item.get("item_name") + "! ", "20");
					} else {
						// No reward is given in this case: only a notice appears, and the level is
						// still saved so later comparisons start from it.
						new AlertDialog.Builder(new ContextThemeWrapper(TeaActivity.this, R.style.MyDialogTheme)).setTitle("Villagers' satisfaction").setMessage("The villagers’ satisfaction level has increased to " + satisfactionLevel + "!").setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

						editor.putInt("satisfactionLevel", satisfactionLevel);
						editor.commit();

						// Add Village Story
						myojiSengokuUserData.insertVillageHistory("The villagers’ satisfaction level has increased to " + satisfactionLevel + "!", "20");
					}
				}
			} else {
				Intent intent = new Intent(TeaActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			scene++;
		}
	};

	/**
	 * Opens a tweet-compose URL holding the event text, the village name taken from the myoji
	 * preference and the store link, all URL-encoded as UTF-8. Any failure is only printed.
	 */
	OnClickListener tweetListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String status = "【Sengoku Village】" + name + " held tea party in " + prefs.getString("myoji", "") + " village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(status, "utf-8")));
				// NEW_TASK together with MULTIPLE_TASK opens the target in a separate task rather
				// than on top of this game's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	};

	/**
	 * Builds the same message without the hashtag and passes it to a feed dialog URL as its
	 * description, along with fixed link and redirect parameters.
	 */
	OnClickListener facebookListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String status = "【Sengoku Village】" + name + " held tea party in " + prefs.getString("myoji", "") + " village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
				Intent intent=new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID" + "&display=popup" + "&description=" + URLEncoder.encode(status, "utf-8") + "&link=https%3A%2F%2Flanding.example%2Flandingpage%2FSengoku1%2F" + "&redirect_uri=https://redirect.example"));
				intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	};

	/**
	 * getApplicationInfo throws NameNotFoundException when the messaging app's package is not
	 * installed. In that case an alert is shown instead of firing an intent that nothing would
	 * handle.
	 */
	OnClickListener lineListener = new OnClickListener() {
		public void onClick(View v) {
			try{
				PackageManager pm=getPackageManager();
				try {
					// LINEの起動
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String status = "【Sengoku Village】" + name + " held tea party in " + prefs.getString("myoji", "") + " village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("line://msg/text/" + URLEncoder.encode(status, "utf-8")));
					intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					// LINEが見つからなかった場合のアラート表示
					new AlertDialog.Builder(new ContextThemeWrapper(TeaActivity.this, R.style.MyDialogTheme)).setTitle("").setMessage ("LINE app not found").setPositiveButton( "OK", null ).show().setCanceledOnTouchOutside(false);
				}
			}catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	};

	// onStart
	@Override
	public void onStart() {
		super.onStart();
	}

	// onStop
	@Override
	public void onStop() {
		super.onStop();
	}

	// onDestroy
	@Override
	public void onDestroy() {
		// Releasing the player and nulling the field lets the next button's null check skip
		// playback once the activity is being destroyed.
		if (shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}
}
