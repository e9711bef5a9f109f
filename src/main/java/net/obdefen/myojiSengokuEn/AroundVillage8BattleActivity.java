/*
 * Runs one automatic battle against a neighbouring house passed in as the aroundVillageMap extra.
 * onCreate fills a pre-battle screen with the enemy's items, the player's equipped item icons and
 * an equipment power rate. The start button swaps that screen for two power gauges and starts a
 * daemon Timer, which posts battle() to the UI thread every 1.5 seconds; each tick alternates
 * player and enemy hits until one gauge reaches zero width. Victory records the conquest, credits
 * points through IneCrypt and shows share buttons and an OK whose handlers may grant an item,
 * raise the court rank or open the game-clear screen when controlled plus allied villages total 4.
 * Defeat may remove residents of one family before returning to the village list.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;

/**
 * Lifecycle callbacks, click listeners and battle() share state. aroundVillageMap, the gauge
 * views, turn and the item effects are all set before the timer starts and are read on every tick,
 * so battle() relies on startListener having created the gauges and attackTextView.
 */
public class AroundVillage8BattleActivity extends TemplateActivity {
	SQLiteDatabase myojiSengokuDataDb;
	SQLiteDatabase myojiSengokuUserDataDb;
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;

	/**
	 * The code reads the keys country_name, fit_item_id, around_id, myoji, power and
	 * treasure_item_id from this map and calls toString on each, so a missing key throws
	 * NullPointerException where it is read.
	 */
	Map aroundVillageMap;

	/**
	 * Both players are created in onCreate and released and nulled in onDestroy. Each start() in
	 * battle() checks for null and for the music preference first.
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	int attackLabelAnimationCount;
	TextView attackTextView;
	View villageGaugeView;
	View enemyGaugeView;
	int enemyImageWrapAnimationCount;
	/**
	 * battle() treats an even turn as the player's attack and an odd turn as the enemy's, then
	 * increments it. onCreate sets it to 0, so the player always strikes first.
	 */
	int turn;
	/**
	 * Density factor from the display metrics. Every size and margin in this file is written in dp
	 * and multiplied by it, so the 200 dp gauge is 400 px at density 2.
	 */
	float scaledDensity;
	// 補正値
	double itemEffectOffense;
	/**
	 * Both effects are loaded from the equipped items in onCreate. battle() applies each as
	 * basePoint × value / 10000, so a value of 5000 adds to or removes from a roll half of its
	 * size.
	 */
	double itemEffectDefense;
	// レア補正
	int rareBonus = 0;
	// タイマタスク
	MyTimerTask timerTask = null;
	// Timerオブジェクト
	Timer mTimer = null;
	// ハンドラクラス
	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village8_battle);
		// Without the aroundVillageMap extra there is no target. Control goes back to the village
		// list and returns before any field is set, and finish() keeps this screen off the back
		// stack.
		if (getIntent().getExtras() == null
				|| getIntent().getExtras().get("aroundVillageMap") == null) {
			Intent intent = new Intent(this, AroundVillage8Activity.class);
			startActivity(intent);
			finish();
			return;
		}
		aroundVillageMap = (Map) getIntent().getExtras().getSerializable(
				"aroundVillageMap");
		// Both helpers come from getInstance with the asset manager. onCreate, battle() and every
		// listener use these same instances for item lookups, history and rewards.
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources()
				.getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this,
				getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
		// MediaPlayer.create returns an already prepared player, so battle() can call start()
		// directly. It returns null on failure, which the later null checks allow for.
		shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		SharedPreferences settings = getSharedPreferences(getText(
				R.string.prefs_name).toString(), MODE_PRIVATE);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(""
				+ "Invade the "
				+ aroundVillageMap.get("country_name").toString());

		// 守り手情報
		String[] fitItemIds = aroundVillageMap.get("fit_item_id").toString()
				.split(",");
		// Builds the enemy item text from the comma-separated ids. The first four names are
		// appended with a trailing space, the fifth id adds " etc." instead of a name, and later
		// ids are skipped; for "3,7,9,12,15,20" the text is four names and " etc.". Each id goes
		// through parseInt and getItem, so a non-numeric entry throws.
		String enemyItemNames = "";
		if (fitItemIds.length == 0) {
			enemyItemNames = "none";
		} else {
			for (int i = 0; i < fitItemIds.length; i++) {
				if (i < 4) {
					enemyItemNames += myojiSengokuData.getItem(
							Integer.parseInt(fitItemIds[i].toString()))
							.get("item_name").toString();
					enemyItemNames += " ";
				} else if (i == 4) {
					enemyItemNames += " etc.";
				}
			}
		}
		FontFitTextView enemyTextView = (FontFitTextView) findViewById(R.id.enemyTextView);
		enemyTextView.setText("Enemy information:" + enemyItemNames);

		// 装備アイテムの表示
		List fitItems = myojiSengokuUserData.getFitItems();
		// fitItemTitle becomes "none" only when nothing is equipped. Otherwise it stays empty, and
		// the item icons below show what is worn.
		String fitItemTitle = "";
		int fitCount = 0;
		if (fitItems.size() == 0) {
			fitItemTitle = "none";
		} else {
			// Only the first four equipped items are handled, each written into one of the fixed
			// views itemImageView1 to itemImageView4. fitCount counts the handled slots, including
			// ones whose image failed to load.
			for (int i = 0; i < fitItems.size(); i++) {
				if (i < 4) {
					Map itemMap = (Map) fitItems.get(i);
					try {
						// The asset folder comes from item_kind: 1 uses item/1/, 2 and 3 share
						// item/2/, and 4, 5 and 6 each use their own folder. Any other kind leaves
						// the prefix empty, so the image name is looked up at the asset root.
						String imageFolder = "";
						if (itemMap.get("item_kind").toString().equals("1")) {
							imageFolder = "item/1/";
						} else if (itemMap.get("item_kind").toString()
								.equals("2")
								|| itemMap.get("item_kind").toString()
										.equals("3")) {
							imageFolder = "item/2/";
						} else if (itemMap.get("item_kind").toString()
								.equals("4")) {
							imageFolder = "item/4/";
						} else if (itemMap.get("item_kind").toString()
								.equals("5")) {
							imageFolder = "item/5/";
						} else if (itemMap.get("item_kind").toString()
								.equals("6")) {
							imageFolder = "item/6/";
						}
						InputStream is = this.getResources().getAssets()
								.open(
										imageFolder
												+ itemMap.get("item_image")
														.toString());
						Bitmap bm = BitmapFactory.decodeStream(is);
						// bm still holds a strong reference when sr.get() is called, so the soft
						// reference cannot have been cleared at that point and returns the decoded
						// bitmap.
						SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bm);
						FrameLayout.LayoutParams itemImageParams = new FrameLayout.LayoutParams(
								(int) (30 * scaledDensity),
								(int) (30 * scaledDensity));
						itemImageParams.gravity = Gravity.LEFT | Gravity.TOP;
						itemImageParams.setMargins(
								(int) ((fitCount * 30 + 125) * scaledDensity),
								(int) (15 * scaledDensity), 0, 0);
						is.close();
						if (i == 0) {
							ImageView imageView = (ImageView) findViewById(R.id.itemImageView1);
							imageView.setImageBitmap(sr.get());
						} else if (i == 1) {
							ImageView imageView = (ImageView) findViewById(R.id.itemImageView2);
							imageView.setImageBitmap(sr.get());
						} else if (i == 2) {
							ImageView imageView = (ImageView) findViewById(R.id.itemImageView3);
							imageView.setImageBitmap(sr.get());
						} else if (i == 3) {
							ImageView imageView = (ImageView) findViewById(R.id.itemImageView4);
							imageView.setImageBitmap(sr.get());
						}
					} catch (Exception e) {
						// A missing asset or a decode problem only prints the trace. That slot
						// keeps whatever the layout gave it, and the loop carries on with the next
						// item.
						e.printStackTrace();
					}
					fitCount++;
				}
			}
		}
		// 自城の表示
		TextView villageTextView = (TextView) findViewById(R.id.villageTextView);
		// Shows the player's surname from preferences, or an empty string if it is unset, followed
		// by fitItemTitle. The same view opens the equipped-items dialog through itemListener,
		// wired at the end of onCreate.
		villageTextView.setText("" + settings.getString("myoji", "") + ":"
				+ fitItemTitle);

		turn = 0;
		try {
			// The enemy portrait is picked by around_id; for example, around_id 3 loads
			// commander8/aroundVillageEnemy8_3.png. If the file is missing, only the trace is
			// printed and the image stays as the layout set it.
			ImageView imageView = (ImageView) findViewById(R.id.enemyImageView);
			InputStream is = this
					.getResources()
					.getAssets()
					.open(
							"commander8/aroundVillageEnemy8_"
									+ aroundVillageMap.get("around_id")
											.toString() + ".png");
			Bitmap bm = BitmapFactory.decodeStream(is);
			SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bm);
			imageView.setImageBitmap(sr.get());
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// アイテム補正
		itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
		itemEffectDefense = myojiSengokuUserData.getFitEffectDefense();

		// 自城戦力表示
		ImageView star1ImageView = (ImageView) findViewById(R.id.star1ImageView);

		// 補正合計
		double itemEffectTotal = itemEffectOffense + itemEffectDefense;
		// The rate shown is the total item effect divided by 5 and rounded up. Offense 12 plus
		// defense 5 gives 17, and ceil(3.4) = 4 shows as "x 4"; a total of 0 shows "x 0".
		int powerRate = (int) Math.ceil(itemEffectTotal / 5);

		FontFitTextView powerRateTextView = (FontFitTextView) findViewById(R.id.powerRateTextView);
		powerRateTextView.setText("x " + Integer.toString(powerRate));

		// Set before the start button is wired, because startListener and battle() size every view
		// they create with this factor.
		scaledDensity = getResources().getDisplayMetrics().density;
		// Nothing moves until start is clicked. startListener then builds the battle views and
		// starts the timer, and villageTextView opens the item list.
		Button start = (Button) findViewById(R.id.startButton);
		start.setOnClickListener(startListener);
		villageTextView.setOnClickListener(itemListener);
	}

	@Override
	protected void onResume() {
		// The battle music is requested each time the screen resumes, so it plays again after the
		// player comes back from another app.
		super.onResume();

		// BGMを再生
		BgmManager.getInstance(this).playSound(R.raw.samurai_sword);
	}

	@Override
	protected void onPause() {
		// Stopping is only requested here; onStop does the actual stop if the request is still
		// pending.
		super.onPause();
		// BGMを停止
		BgmManager.getInstance(this).setMode(
				BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onDestroy() {
		// The timer is cancelled first and pending posts are cleared afterwards, so no queued
		// battle() runs against a destroyed activity. removeCallbacksAndMessages(null) drops every
		// Runnable queued on this handler.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		// release() frees each player's native resources. Nulling the fields makes the null checks
		// in battle() skip the sound.
		if (shortSoundHit != null) {
			shortSoundHit.release();
			shortSoundHit = null;
		}
		if (shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// playSound(-1) is sent only if the mode is still STOP_REQUESTED when the screen stops. If
		// the mode changed after onPause, the call is skipped and the music is left alone.
		if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this).playSound(-1);
		}
	}

	/**
	 * With an empty override the back key does nothing here. The screen is left only through its
	 * own finish() calls from the buttons and dialogs.
	 */
	@Override
	public void onBackPressed() {
		// 戻るボタンを押出しても無視。
	}

	/**
	 * Start handler. It hides the pre-battle views, including its own button so it cannot be
	 * clicked again. It then adds the two gauges, their labels and the attack message box to
	 * frameLayout, and starts the timer.
	 */
	@SuppressWarnings("unchecked")
	View.OnClickListener startListener = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences settings = getSharedPreferences(getText(
					R.string.prefs_name).toString(), MODE_PRIVATE);
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			titleTextView.setVisibility(View.INVISIBLE);
			TextView enemyTextView = (TextView) findViewById(R.id.enemyTextView);
			enemyTextView.setVisibility(View.INVISIBLE);
			FrameLayout villageFrameLayout = (FrameLayout) findViewById(R.id.villageFrameLayout);
			villageFrameLayout.setVisibility(View.INVISIBLE);
			Button startButton = (Button) findViewById(R.id.startButton);
			startButton.setVisibility(View.INVISIBLE);

			// ゲージ作成
			enemyGaugeView = new View(AroundVillage8BattleActivity.this);
			// Both gauges start 200 dp wide. battle() reads their current width as remaining
			// power, so the full width marks 100% and a width of 0 means that side has lost.
			enemyGaugeView.setBackgroundColor(Color.RED);
			FrameLayout.LayoutParams enemyParams = new FrameLayout.LayoutParams(
					(int) (200 * scaledDensity), (int) (20 * scaledDensity));
			enemyParams.gravity = Gravity.LEFT | Gravity.TOP;
			// battle() rebuilds these params on every hit with the same margins: 60, 60 dp for the
			// enemy gauge and 60, 400 dp for the village gauge. A margin changed here must also be
			// changed there.
			enemyParams.setMargins((int) (60 * scaledDensity), (int) (60 * scaledDensity),
					0, 0);
			enemyGaugeView.setLayoutParams(enemyParams);

			villageGaugeView = new View(AroundVillage8BattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			FrameLayout.LayoutParams villageParams = new FrameLayout.LayoutParams(
					(int) (200 * scaledDensity), (int) (20 * scaledDensity));
			villageParams.gravity = Gravity.LEFT | Gravity.TOP;
			villageParams.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity),
					0, 0);
			villageGaugeView.setLayoutParams(villageParams);

			// Every battle view goes into the layout's frameLayout. The victory panel built in
			// battle() is later added to the same container, on top of these views.
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
			frameLayout.addView(enemyGaugeView);
			frameLayout.addView(villageGaugeView);

			TextView enemyNameTextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams enemyNameParams = new FrameLayout.LayoutParams(
					(int) (260 * scaledDensity), (int) (20 * scaledDensity));
			enemyNameParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyNameParams.setMargins((int) (30 * scaledDensity),
					(int) (20 * scaledDensity), 0, 0);
			enemyNameTextView.setLayoutParams(enemyNameParams);
			enemyNameTextView.setText("Enemy:"
					+ aroundVillageMap.get("myoji"));

			frameLayout.addView(enemyNameTextView);

			TextView enemyPowerLabelTextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams enemyPowerLabelParams = new FrameLayout.LayoutParams(
					(int) (80 * scaledDensity), (int) (20 * scaledDensity));
			enemyPowerLabelParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyPowerLabelParams.setMargins((int) (60 * scaledDensity),
					(int) (40 * scaledDensity), 0, 0);
			enemyPowerLabelTextView.setLayoutParams(enemyPowerLabelParams);
			enemyPowerLabelTextView.setText("Power level");

			frameLayout.addView(enemyPowerLabelTextView);

			TextView enemy0TextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams enemy0Params = new FrameLayout.LayoutParams(
					(int) (30 * scaledDensity), (int) (20 * scaledDensity));
			enemy0Params.gravity = Gravity.LEFT | Gravity.TOP;
			enemy0Params.setMargins((int) (30 * scaledDensity), (int) (60 * scaledDensity),
					0, 0);
			enemy0TextView.setLayoutParams(enemy0Params);
			enemy0TextView.setText("0%");

			frameLayout.addView(enemy0TextView);

			TextView enemy100TextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams enemy100Params = new FrameLayout.LayoutParams(
					(int) (50 * scaledDensity), (int) (20 * scaledDensity));
			enemy100Params.gravity = Gravity.LEFT | Gravity.TOP;
			enemy100Params.setMargins((int) (270 * scaledDensity),
					(int) (60 * scaledDensity), 0, 0);
			enemy100TextView.setLayoutParams(enemy100Params);
			enemy100TextView.setText("100%");

			frameLayout.addView(enemy100TextView);

			TextView villageNameTextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams villageNameParams = new FrameLayout.LayoutParams(
					(int) (260 * scaledDensity), (int) (20 * scaledDensity));
			villageNameParams.gravity = Gravity.LEFT | Gravity.TOP;
			villageNameParams.setMargins((int) (30 * scaledDensity),
					(int) (360 * scaledDensity), 0, 0);
			villageNameTextView.setLayoutParams(villageNameParams);
			villageNameTextView.setText(""
					+ settings.getString("myoji", "") + " family");

			frameLayout.addView(villageNameTextView);

			TextView villagePowerLabelTextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams villagePowerLabelParams = new FrameLayout.LayoutParams(
					(int) (80 * scaledDensity), (int) (20 * scaledDensity));
			villagePowerLabelParams.gravity = Gravity.LEFT | Gravity.TOP;
			villagePowerLabelParams.setMargins((int) (60 * scaledDensity),
					(int) (380 * scaledDensity), 0, 0);
			villagePowerLabelTextView.setLayoutParams(villagePowerLabelParams);
			villagePowerLabelTextView.setText("Power level");

			frameLayout.addView(villagePowerLabelTextView);

			TextView village0TextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams village0Params = new FrameLayout.LayoutParams(
					(int) (30 * scaledDensity), (int) (20 * scaledDensity));
			village0Params.gravity = Gravity.LEFT | Gravity.TOP;
			village0Params.setMargins((int) (30 * scaledDensity),
					(int) (400 * scaledDensity), 0, 0);
			village0TextView.setLayoutParams(village0Params);
			village0TextView.setText("0%");

			frameLayout.addView(village0TextView);

			TextView village100TextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams village100Params = new FrameLayout.LayoutParams(
					(int) (50 * scaledDensity), (int) (20 * scaledDensity));
			village100Params.gravity = Gravity.LEFT | Gravity.TOP;
			village100Params.setMargins((int) (270 * scaledDensity),
					(int) (400 * scaledDensity), 0, 0);
			village100TextView.setLayoutParams(village100Params);
			village100TextView.setText("100%");

			frameLayout.addView(village100TextView);

			// Kept in a field because battle() rewrites its text on every turn to say which side
			// attacked.
			attackTextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams attackParams = new FrameLayout.LayoutParams(
					(int) (240 * scaledDensity), (int) (60 * scaledDensity));
			attackParams.gravity = Gravity.LEFT | Gravity.TOP;
			attackParams.setMargins((int) (40 * scaledDensity),
					(int) (280 * scaledDensity), 0, 0);
			attackTextView.setLayoutParams(attackParams);
			attackTextView.setBackgroundResource(R.drawable.attack_back);

			frameLayout.addView(attackTextView);

			// Timer(true) runs on a daemon thread. The first tick comes 1000 ms after the click
			// and then one every 1500 ms, and each tick only posts battle() to mHandler.
			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 1500);

		}
	};

	/**
	 * Share handler for the victory panel's first button. It names the defeated house in a
	 * message, URL-encodes it as UTF-8 into a Twitter web intent and opens it with ACTION_VIEW in
	 * a new task.
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences settings = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String text = "【Sengoku Village】You conquered "
						+ aroundVillageMap.get("myoji").toString()
						+ "!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
				Uri uri = Uri
						.parse("https://twitter.com/intent/tweet?text="
								+ URLEncoder
										.encode(text, "utf-8"));
				// If no app can handle the intent, startActivity throws. The catch below only
				// prints the trace, so the click has no visible effect.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same pattern for the second button: a message without the hashtag is URL-encoded into the
	 * description parameter of a feed-dialog URL and opened with ACTION_VIEW by whatever app
	 * handles it.
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences settings = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String text = "【Sengoku Village】You conquered "
						+ aroundVillageMap.get("myoji").toString()
						+ "!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
				Uri uri = Uri
						.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
								+ URLEncoder
										.encode(text, "utf-8")
								+ "&link=https%3A%2F%2Fstudio.example%2Flanding%2F&redirect_uri=https://app.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Third share button. getApplicationInfo throws NameNotFoundException when the LINE package is
	 * not installed. In that case a dialog says so and no line: URI is opened.
	 */
	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences settings = getSharedPreferences(
							getText(R.string.prefs_name).toString(),
							MODE_PRIVATE);
					// Only reached once the package lookup succeeds. The message is URL-encoded
					// and appended to the msg/text path of the app's URI.
					String text = "【Sengoku Village】You conquered "
							+ aroundVillageMap.get("myoji").toString()
							+ "!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
					Uri uri = Uri
							.parse("line://msg/text/"
									+ URLEncoder
											.encode(text, "utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (final PackageManager.NameNotFoundException e) {
					AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(
							AroundVillage8BattleActivity.this,
							R.style.MyDialogTheme)).setTitle("").setMessage(
							"LINE app not found").setPositiveButton("OK", null)
							.show();
					dlg.setCanceledOnTouchOutside(false);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * OK on the victory panel, with three outcomes. A nonzero treasure_item_id grants that item
	 * and shows a result dialog whose OK continues in resultDialogListener. Otherwise, if
	 * controlled plus allied villages total 4, item 348 is granted and the game-clear screen
	 * follows. Otherwise the player returns to the village list.
	 */
	View.OnClickListener okListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			SharedPreferences settings = getSharedPreferences(getText(
					R.string.prefs_name).toString(), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// A treasure_item_id of "0" means no heirloom. A non-numeric value throws
			// NumberFormatException here.
			if (Integer.parseInt(aroundVillageMap.get("treasure_item_id")
					.toString()) != 0) {
				Map toItem = new HashMap();
				int itemId = Integer.parseInt(aroundVillageMap.get(
						"treasure_item_id").toString());
				// toItem is filled only for id 347. Its kind "2" puts the image under item/2/ when
				// the dialog loads it below.
				if (itemId == 347) {
					toItem.put("item_id", 347);
					toItem.put("item_name", "King of Taiwan's Dragon Sword");
					toItem.put("item_kind", "2");
					toItem.put("item_text",
							"A sword that belonged to the King of Taiwan");
					toItem.put("item_image", "347.png");
					toItem.put("item_effect", "3");
					toItem.put("item_effect_time", 0);
					toItem.put("item_effect_percent", 250);
					// The rank only goes up. A stored officeRank below 298 is raised to 298,
					// committed, and logged in both the village history and the rank history. A
					// rank of 298 or more is left unchanged and nothing is logged.
					int rank = settings.getInt("officeRank", 0);
					if (rank < 298) {
						editor.putInt("officeRank", 298);
						editor.commit();
						String rankName = myojiSengokuData.getByRank(298);
						// 履歴に追加
						myojiSengokuUserData
								.insertVillageHistory(
										"You have been appointed to the Official Court Rank of "
												+ rankName + "!", "13");
						myojiSengokuUserData.insertOfficeRankHistory(rankName,
								298);
					}
				}

				// The item is stored before the dialog is built, so the grant stands even if the
				// dialog's image or layout fails.
				myojiSengokuUserData.insertItem(toItem);

				final Dialog dialog = new Dialog(new ContextThemeWrapper(
						AroundVillage8BattleActivity.this,
						R.style.MyDialogTheme));
				// レイアウト設定
				dialog.setContentView(R.layout.result_dialog);
				// タイトル設定
				dialog.setTitle(null);
				// Neither back nor an outside touch closes this dialog, so its OK button, which
				// hands over to resultDialogListener, is the only way on.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				TextView titleTextView = (TextView) dialog
						.findViewById(R.id.titleTextView);
				titleTextView.setText("" + "You get "
						+ aroundVillageMap.get("myoji").toString()
						+ "'s heirlooms "
						+ toItem.get("item_name").toString() + "!");
				TextView messageTextView = (TextView) dialog
						.findViewById(R.id.messageTextView);
				messageTextView.setText("");
				// Same folder choice as in onCreate. Any failure is swallowed, and the dialog then
				// shows without a picture.
				try {
					String imageFolder = "";
					if (toItem.get("item_kind").toString().equals("1")) {
						imageFolder = "item/1/";
					} else if (toItem.get("item_kind").toString()
							.equals("2")
							|| toItem.get("item_kind").toString()
									.equals("3")) {
						imageFolder = "item/2/";
					} else if (toItem.get("item_kind").toString()
							.equals("4")) {
						imageFolder = "item/4/";
					} else if (toItem.get("item_kind").toString()
							.equals("5")) {
						imageFolder = "item/5/";
					}
					InputStream is = getResources()
							.getAssets()
							.open(imageFolder
									+ toItem.get("item_image")
											.toString());
					Bitmap bm = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bm);
					ImageView imageView = (ImageView) dialog
							.findViewById(R.id.imageView);
					imageView.setImageBitmap(sr.get());
					is.close();
				} catch (Exception e) {

				}
				// The Ming-conquest check for this path happens only after this dialog closes, in
				// resultDialogListener.
				dialog.findViewById(R.id.okButton).setOnClickListener(
						resultDialogListener);
				dialog.show();
			} else if (myojiSengokuUserData.getUnderControllAroundVillage8() + myojiSengokuUserData.getAllianceAroundVillage8() == 4) {
				// Reached with no heirloom when controlled plus allied villages total exactly 4.
				// Item 348 is stored and the conquest is logged before the dialog is shown.
				Map toItem = new HashMap();
				toItem.put("item_id", 348);
				toItem.put("item_name", "Ming Emperor's Golden Insignia");
				toItem.put("item_kind", "5");
				toItem.put("item_text", "A sign of the Ming Emperor");
				toItem.put("item_image", "348.png");
				toItem.put("item_effect", "33");
				toItem.put("item_effect_time", 0);
				toItem.put("item_effect_percent", 0);

				myojiSengokuUserData.insertItem(toItem);

				final Dialog dialog = new Dialog(new ContextThemeWrapper(
						AroundVillage8BattleActivity.this,
						R.style.MyDialogTheme));
				// レイアウト設定
				dialog.setContentView(R.layout.result_dialog);
				// タイトル設定
				dialog.setTitle(null);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				TextView titleTextView = (TextView) dialog
						.findViewById(R.id.titleTextView);
				titleTextView.setText("" + "You conquered Ming!");
				TextView messageTextView = (TextView) dialog
						.findViewById(R.id.messageTextView);
				messageTextView.setText("Congratulations! You get "
						+ toItem.get("item_name").toString());

				// 履歴に追加
				myojiSengokuUserData.insertVillageHistory("You conquered Ming!", "23");

				try {
					String imageFolder = "";
					if (toItem.get("item_kind").toString().equals("1")) {
						imageFolder = "item/1/";
					} else if (toItem.get("item_kind").toString()
							.equals("2")
							|| toItem.get("item_kind").toString()
									.equals("3")) {
						imageFolder = "item/2/";
					} else if (toItem.get("item_kind").toString()
							.equals("4")) {
						imageFolder = "item/4/";
					} else if (toItem.get("item_kind").toString()
							.equals("5")) {
						imageFolder = "item/5/";
					}
					InputStream is = getResources()
							.getAssets()
							.open(imageFolder
									+ toItem.get("item_image")
											.toString());
					Bitmap bm = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bm);
					ImageView imageView = (ImageView) dialog
							.findViewById(R.id.imageView);
					imageView.setImageBitmap(sr.get());
					is.close();
				} catch (Exception e) {

				}
				// This OK opens GameOver2Activity and finishes this screen, which ends the battle
				// flow.
				dialog.findViewById(R.id.okButton).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								// クリア画面に
								Intent intent = new Intent(
										AroundVillage8BattleActivity.this,
										GameOver2Activity.class);
								startActivity(intent);
								finish();
							}
						});
				dialog.show();
			} else {
				// Neither reward applies, so the player goes back to the village list. finish()
				// keeps this screen off the back stack.
				Intent intent = new Intent(AroundVillage8BattleActivity.this,
						AroundVillage8Activity.class);
				startActivity(intent);
				finish();
			}
		}
	};
	
	/**
	 * Second step after an heirloom dialog. It repeats okListener's end-game check, so receiving a
	 * treasure does not skip the Ming conquest when the count is already 4.
	 */
	View.OnClickListener resultDialogListener = new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		public void onClick(View v) {
			// The count is read at click time, after battle() has already stored this conquest
			// with insertAroundVillage8.
			if (myojiSengokuUserData.getUnderControllAroundVillage8() + myojiSengokuUserData.getAllianceAroundVillage8() == 4) {
				Map toItem = new HashMap();
				toItem.put("item_id", 348);
				toItem.put("item_name", "Ming Emperor's Golden Insignia");
				toItem.put("item_kind", "5");
				toItem.put("item_text", "A sign of the Ming Emperor");
				toItem.put("item_image", "348.png");
				toItem.put("item_effect", "33");
				toItem.put("item_effect_time", 0);
				toItem.put("item_effect_percent", 0);

				// Same grant and logging as the no-heirloom branch of okListener, including the
				// fixed fields of item 348.
				myojiSengokuUserData.insertItem(toItem);

				final Dialog dialog = new Dialog(new ContextThemeWrapper(
						AroundVillage8BattleActivity.this,
						R.style.MyDialogTheme));
				// レイアウト設定
				dialog.setContentView(R.layout.result_dialog);
				// タイトル設定
				dialog.setTitle(null);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				TextView titleTextView = (TextView) dialog
						.findViewById(R.id.titleTextView);
				titleTextView.setText("" + "You conquered Ming!");
				TextView messageTextView = (TextView) dialog
						.findViewById(R.id.messageTextView);
				messageTextView.setText("Congratulations! You get "
						+ toItem.get("item_name").toString());

				// 履歴に追加
				myojiSengokuUserData.insertVillageHistory("You conquered Ming!", "23");

				try {
					String imageFolder = "";
					if (toItem.get("item_kind").toString().equals("1")) {
						imageFolder = "item/1/";
					} else if (toItem.get("item_kind").toString()
							.equals("2")
							|| toItem.get("item_kind").toString()
									.equals("3")) {
						imageFolder = "item/2/";
					} else if (toItem.get("item_kind").toString()
							.equals("4")) {
						imageFolder = "item/4/";
					} else if (toItem.get("item_kind").toString()
							.equals("5")) {
						imageFolder = "item/5/";
					}
					InputStream is = getResources()
							.getAssets()
							.open(imageFolder
									+ toItem.get("item_image")
											.toString());
					Bitmap bm = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bm);
					ImageView imageView = (ImageView) dialog
							.findViewById(R.id.imageView);
					imageView.setImageBitmap(sr.get());
					is.close();
				} catch (Exception e) {

				}
				// As in okListener, the only exit is this OK, which opens the game-clear screen
				// and finishes this one.
				dialog.findViewById(R.id.okButton).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								// クリア画面に
								Intent intent = new Intent(
										AroundVillage8BattleActivity.this,
										GameOver2Activity.class);
								startActivity(intent);
								finish();
							}
						});
				dialog.show();
			} else {
				// No end-game condition, so the player goes back to the village list.
				Intent intent = new Intent(AroundVillage8BattleActivity.this, AroundVillage8Activity.class);
				startActivity(intent);
				finish();
			}
		}
	};
	
	/**
	 * Opened by tapping villageTextView before the battle. It fetches the equipped items again at
	 * click time rather than reusing onCreate's list, and shows each with image, name, count and
	 * description in a dialog closed by its OK button.
	 */
	View.OnClickListener itemListener = new View.OnClickListener() {
		public void onClick(View v) {

			final List list = myojiSengokuUserData.getFitItems();
			final Dialog dialog = new Dialog(new ContextThemeWrapper(
					AroundVillage8BattleActivity.this, R.style.MyDialogTheme));
			// レイアウト設定
			dialog.setContentView(R.layout.ine_history_dialog);
			// タイトル設定
			dialog.setTitle("Equipped items");

			ListView listView = (ListView) dialog.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater) AroundVillage8BattleActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Anonymous adapter over the captured list. Positions are used as ids, and getCount
			// follows the list's size.
			listView.setAdapter(new BaseAdapter() {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// A new row is inflated on every call and convertView is never reused.
					convertView = layoutInflater.inflate(
							R.layout.ine_history_list, null);
					ImageView imageView = (ImageView) convertView
							.findViewById(R.id.imageView);
					TextView nameTextView = (TextView) convertView
							.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView) convertView
							.findViewById(R.id.descriptionTextView);
					// Each entry must carry item_kind, item_image, item_name, item_count and
					// item_text. A missing name, count or text throws on toString, while image
					// problems are swallowed below.
					Map map = (Map) list.get(position);
					try {
						String imageFolder = "";
						if (map.get("item_kind").toString().equals("1")) {
							imageFolder = "item/1/";
						} else if (map.get("item_kind").toString().equals("2")
								|| map.get("item_kind").toString().equals("3")) {
							imageFolder = "item/2/";
						} else if (map.get("item_kind").toString().equals("4")) {
							imageFolder = "item/4/";
						} else if (map.get("item_kind").toString().equals("5")) {
							imageFolder = "item/5/";
						}
						InputStream is = getResources().getAssets().open(
								imageFolder + map.get("item_image").toString());
						Bitmap bm = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> sr = new SoftReference<Bitmap>(
								bm);
						imageView.setImageBitmap(sr.get());
						is.close();
					} catch (Exception e) {

					}
					// NumberFormat groups digits by the default locale, so an item_count of 1234
					// shows as "x1,234" in an English locale. item_count must parse as an int.
					NumberFormat nf = NumberFormat.getNumberInstance();
					nameTextView.setText(map.get("item_name").toString() + " x"
							+ nf.format(Integer.parseInt(map.get("item_count").toString())));
					descriptionTextView.setText(map.get("item_text").toString());
					return convertView;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public Object getItem(int position) {
					return list.get(position);
				}

				@Override
				public int getCount() {
					return list.size();
				}
			});

			// OK only dismisses the dialog; nothing else changes.
			dialog.findViewById(R.id.okButton).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// クリック時の処理
							dialog.dismiss();
						}
					});
			dialog.show();
		}
	};

	/**
	 * A java.util.Timer runs run() on its own thread, where views must not be touched. The task
	 * therefore only posts battle() to mHandler, which is created with the activity on the main
	 * thread and runs the post there.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					battle();
				}
			});
		}
	}

	/**
	 * One battle tick. It stamps battleTime, computes one hit for the side whose turn it is,
	 * shrinks that side's gauge by the hit and advances turn. It then checks victory (enemy gauge
	 * at 0) before defeat (village gauge at 0), and only those two outcomes stop the timer.
	 */
	void battle() {
		SharedPreferences settings = getSharedPreferences(getText(
				R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// battleTime is written with the current time on every tick, not only when the battle
		// ends.
		editor.putLong("battleTime", System.currentTimeMillis());
		editor.commit();

		// 攻撃されなかった側のゲージは現在の長さのまま
		int enemyNewWidth = enemyGaugeView.getWidth();
		int villageNewWidth = villageGaugeView.getWidth();

		// 人口
		int townPopulation = myojiSengokuUserData.getPopulation();

		// 人口補正
		int luckRate = 0;
		// Population bonus for enemy hits only. Above 100 residents it is population / 20 percent,
		// so 450 residents give 22; 100 or fewer give 0.
		if (townPopulation > 100) {
			luckRate = townPopulation / 20;
		} else {
			luckRate = 0;
		}

		// Widths are read before any change, and the chosen branch subtracts its hit from these
		// values.
		int enemyGaugeWidth = enemyGaugeView.getWidth();
		int villageGaugeWidth = villageGaugeView.getWidth();
		if (turn % 2 == 0) {
			// 攻め攻撃
			attackTextView.setText("　" + settings.getString("myoji", "")
					+ " family attacks,\n　deals damage to the enemy");
			enemyImageWrapAnimationCount = 0;
			// 乱数
			int basePoint = (int) (Math.random() * 50 * scaledDensity);
			// Player hit at density 2 with a roll of 80 (the range is 0 to under 100). Offense
			// 5000 adds 80 × 5000 / 10000 = 40 and enemy power 30 subtracts 80 × 30 / 100 = 24 in
			// integer division. rareBonus adds its value, so with 0 the enemy gauge loses 96 px.
			int attackPoint = basePoint;
			// 攻城補正
			attackPoint += (int) (basePoint * itemEffectOffense / 100 / 100);
			// 相手防御補正
			attackPoint -= basePoint * Integer.parseInt(aroundVillageMap.get(
					"power").toString()) / 100;
			// レア補正
			attackPoint += rareBonus;

			// Capping the hit at the current width keeps enemyNewWidth at 0 or more, so the
			// finishing blow leaves exactly 0 for the victory check.
			if (attackPoint > enemyGaugeView.getWidth()) {
				attackPoint = enemyGaugeView.getWidth();
			}

			enemyNewWidth = enemyGaugeWidth - attackPoint;
			// The gauge is resized by replacing its LayoutParams. Gravity and margins are restated
			// from startListener so the left end stays fixed while the right end moves in.
			FrameLayout.LayoutParams enemyParams = new FrameLayout.LayoutParams(
					enemyGaugeWidth - attackPoint, (int) (20 * scaledDensity));
			enemyParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyParams.setMargins((int) (60 * scaledDensity), (int) (60 * scaledDensity),
					0, 0);
			enemyGaugeView.setLayoutParams(enemyParams);
			enemyGaugeView.invalidate();

			AudioManager aMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = aMan.getRingerMode();
			// The hit sound plays only when the "music" preference is "1", which is also the
			// default when it is unset.
			if (shortSoundHit != null
					&& settings.getString("music", "1").equals("1")) {
				shortSoundHit.start();
			}

		} else {
			// 守り攻撃
			attackTextView.setText("　" + aroundVillageMap.get("myoji").toString()
					+ " attacks,\n　you have been dealt damage");
			enemyImageWrapAnimationCount = 0;
			// 乱数
			int basePoint = (int) (Math.random() * 55 * scaledDensity);
			// Enemy hit at density 2 with a roll of 100 (the range is 0 to under 110). Defense
			// 2000 removes 100 × 2000 / 10000 = 20, luckRate 22 adds 22 × 100 / 100 = 22, and
			// enemy power 30 adds 30, so the village gauge loses 132 px.
			int attackPoint = basePoint;
			// 防御補正
			attackPoint -= (int) (basePoint * itemEffectDefense / 100 / 100);
			// 人口補正
			attackPoint += luckRate * basePoint / 100;
			// 相手攻撃補正
			attackPoint += (basePoint * Integer.parseInt(aroundVillageMap.get(
					"power").toString()) / 100);

			// Same cap as the player's hit, keeping villageNewWidth at 0 or more for the defeat
			// check.
			if (attackPoint > villageGaugeView.getWidth()) {
				attackPoint = villageGaugeView.getWidth();
			}
			villageNewWidth = villageGaugeWidth - attackPoint;
			FrameLayout.LayoutParams villageParams = new FrameLayout.LayoutParams(
					villageGaugeWidth - attackPoint, (int) (20 * scaledDensity));
			villageParams.gravity = Gravity.LEFT | Gravity.TOP;
			villageParams.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity),
					0, 0);
			// The margins 60, 400 dp must match the village gauge's params in startListener, or
			// the bar would jump on its first hit.
			villageGaugeView.setLayoutParams(villageParams);
			villageGaugeView.invalidate();

			AudioManager aMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = aMan.getRingerMode();
			if (shortSoundHit != null
					&& settings.getString("music", "1").equals("1")) {
				shortSoundHit.start();
			}
		}

		// turn advances after the hit, so the next tick switches sides.
		turn++;

		// 勝利判定
		if (enemyNewWidth <= 0) {
			// The timer is cancelled before the panel is built so no further ticks are scheduled.
			// mTimer is nulled so onDestroy skips it.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			AudioManager aMan = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int ringerMode = aMan.getRingerMode();
			if (shortSoundWin != null
					&& settings.getString("music", "1").equals("1")) {
				shortSoundWin.start();
			}

			// The victory panel is built in code: a 240 × 220 dp box at margins 40, 100 dp holding
			// the message, three share buttons and OK, each placed by dp margins inside the box.
			FrameLayout frameLayout = new FrameLayout(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					(int) (240 * scaledDensity), (int) (220 * scaledDensity));
			frameParams.gravity = Gravity.LEFT | Gravity.TOP;
			frameParams.setMargins((int) (40 * scaledDensity), (int) (100 * scaledDensity), 0,
					0);
			frameLayout.setLayoutParams(frameParams);
			frameLayout.setBackgroundResource(R.drawable.attack_back);

			TextView messageTextView = new TextView(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(
					(int) (240 * scaledDensity), (int) (220 * scaledDensity));
			messageParams.gravity = Gravity.LEFT | Gravity.TOP;
			messageParams.setMargins((int) (20 * scaledDensity), (int) (10 * scaledDensity), 0,
					0);
			messageTextView.setLayoutParams(messageParams);
			// This text must be kept in step with rewardIne below, which is the amount actually
			// credited.
			messageTextView.setText("Victory!! You've got 2,000,000 Rice");
			frameLayout.addView(messageTextView);

			ImageButton twitterButton = new ImageButton(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams twitterParams = new FrameLayout.LayoutParams(
					(int) (40 * scaledDensity), (int) (40 * scaledDensity));
			twitterParams.gravity = Gravity.LEFT | Gravity.TOP;
			twitterParams.setMargins((int) (20 * scaledDensity), (int) (60 * scaledDensity), 0,
					0);
			twitterButton.setLayoutParams(twitterParams);
			twitterButton.setPadding(0, 0, 0, 0);
			twitterButton.setBackgroundResource(0);
			twitterButton.setImageResource(R.drawable.twitter);
			twitterButton.setOnClickListener(tweetListener);
			frameLayout.addView(twitterButton);

			ImageButton facebookButton = new ImageButton(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams facebookParams = new FrameLayout.LayoutParams(
					(int) (40 * scaledDensity), (int) (40 * scaledDensity));
			facebookParams.gravity = Gravity.LEFT | Gravity.TOP;
			facebookParams.setMargins((int) (100 * scaledDensity), (int) (60 * scaledDensity),
					0, 0);
			facebookButton.setLayoutParams(facebookParams);
			facebookButton.setPadding(0, 0, 0, 0);
			facebookButton.setBackgroundResource(0);
			facebookButton.setImageResource(R.drawable.facebook);
			facebookButton.setOnClickListener(facebookListener);
			frameLayout.addView(facebookButton);

			ImageButton lineButton = new ImageButton(
					AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
					(int) (40 * scaledDensity), (int) (40 * scaledDensity));
			lineParams.gravity = Gravity.LEFT | Gravity.TOP;
			lineParams.setMargins((int) (180 * scaledDensity), (int) (60 * scaledDensity), 0,
					0);
			lineButton.setLayoutParams(lineParams);
			lineButton.setPadding(0, 0, 0, 0);
			lineButton.setBackgroundResource(0);
			lineButton.setImageResource(R.drawable.line);
			lineButton.setOnClickListener(lineListener);
			frameLayout.addView(lineButton);

			Button okButton = new Button(AroundVillage8BattleActivity.this);
			FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(
					(int) (200 * scaledDensity), (int) (40 * scaledDensity));
			okParams.gravity = Gravity.LEFT | Gravity.TOP;
			okParams.setMargins((int) (20 * scaledDensity), (int) (160 * scaledDensity), 0,
					0);
			okButton.setLayoutParams(okParams);
			okButton.setText("OK");
			// OK continues in okListener, which chooses between heirloom, Ming conquest and
			// returning to the village list.
			okButton.setOnClickListener(okListener);
			okButton.setBackgroundResource(R.drawable.button_white);
			frameLayout.addView(okButton);

			// The panel goes on top of the gauges. The conquest is then stored for around_id with
			// status "2", logged in the village history and rewarded.
			FrameLayout gameLayout = (FrameLayout) findViewById(R.id.frameLayout);
			gameLayout.addView(frameLayout);

			// 倒した城
			myojiSengokuUserData.insertAroundVillage8(Integer
					.parseInt(aroundVillageMap.get("around_id")
							.toString()), aroundVillageMap.get("myoji")
					.toString(), "2");
			// 履歴に追加
			myojiSengokuUserData.insertVillageHistory("You conquered "
					+ aroundVillageMap.get("myoji").toString() + "!!", "21");
			// Ineポイントアップ
			long ineBeforePoint = IneCrypt.getInePoints(this);
			long rewardIne = 2000000;
			// The balance is read through IneCrypt, the reward is added and the total written
			// back; for example, 500,000 becomes 2,500,000. The use-history row records both the
			// reward and the new balance.
			long ineAfterPoint = ineBeforePoint + rewardIne;
			IneCrypt.setInePoints(this, ineAfterPoint);
			// Ineポイント使用履歴に追加
			myojiSengokuUserData
					.insertIneUseHistory("6", "conquered", "", "ine2.png", rewardIne, ineAfterPoint);
		} else if (villageNewWidth <= 0) {
			// 敗北判定
			if (mTimer != null) {
				// Defeat stops the ticking before any residents are taken or dialogs shown.
				mTimer.cancel();
				mTimer = null;
			}
			// 亡命者の呼び出し(有名な名字は除く)
			// Famous surnames are never chosen as defectors (null when no family can be taken,
			// and then nobody is taken).
			Map awayResidentMap = myojiSengokuUserData.getTakeableResident(myojiSengokuData);
			// Copied into final locals because the dialog listeners run later and can only capture
			// effectively final values.
			final Map finalAwayResident = awayResidentMap;
			int deleteNum = 0;
			if (awayResidentMap != null) {
			deleteNum = Integer.parseInt(awayResidentMap.get("population")
					.toString());
			// deleteNum starts at the family's whole population and is replaced only when that is
			// above 20. In that case 10 + (int)(random × 5) gives 10 to 14 people removed with
			// decreaseResident, so a family of 35 keeps 21 to 25. At 20 or fewer the whole family
			// is deleted, and the message reports its full size.
			if (Integer
					.parseInt(awayResidentMap.get("population").toString()) > 20) {
				// 削除人数
				deleteNum = 10 + (int) (Math.random() * 5);
				// 人数減らす
				myojiSengokuUserData.decreaseResident(awayResidentMap.get(
						"myoji").toString(), deleteNum);
			} else {
				// 亡命
				myojiSengokuUserData.deleteMyoji(awayResidentMap.get("myoji")
						.toString());
			}
			}
			final int finalDeleteNum = deleteNum;
			// The first dialog only announces the defeat. Its OK either returns straight to the
			// village list when nobody was taken, or opens a second dialog with finalDeleteNum and
			// the family name, whose OK returns to the list.
			AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(
					AroundVillage8BattleActivity.this, R.style.MyDialogTheme))
					.setCancelable(false).setTitle("Defeat…").setMessage(
							"Next time, bring stronger equipment!")
					.setNegativeButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A null resident means nothing was removed, so the second
									// dialog is skipped.
									if (finalAwayResident == null) {
										Intent intent = new Intent(AroundVillage8BattleActivity.this, AroundVillage8Activity.class);
										startActivity(intent);
										finish();
										return;
									}
									AlertDialog dlg = new AlertDialog.Builder(
											new ContextThemeWrapper(
													AroundVillage8BattleActivity.this,
													R.style.MyDialogTheme))
											.setCancelable(false).setTitle("")
											.setMessage(
													finalDeleteNum
															+ " people have been taken by the "
															+ finalAwayResident
																	.get("myoji")
																	.toString()
															+ " family")
											.setNegativeButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {

															// Both defeat paths end on the village list, with
															// this screen finished.
															Intent intent = new Intent(
																	AroundVillage8BattleActivity.this,
																	AroundVillage8Activity.class);
															startActivity(intent);
															finish();
														}
													}).show();
									dlg.setCanceledOnTouchOutside(false);

								}
							}).show();
			// Along with setCancelable(false), this leaves the OK button as the only way to close
			// the defeat dialog.
			dlg.setCanceledOnTouchOutside(false);
		}
	}
}
