/*
 * Plays a short story screen advanced by the Next button. The scene counter starts at 1, and each
 * tap changes the picture and caption. The second tap switches the music. The fourth tap reveals
 * the share buttons and records a village history entry, and the fifth opens the village screen
 * and closes this one. Each share button builds a fixed, URL-encoded message and opens the Twitter
 * tweet intent, the Facebook feed dialog or LINE through a view intent.
 */
package net.obdefen.myojiSengokuEn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;

public class UnityActivity extends TemplateGameMainActivity {

	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;

	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;

	/**
	 * Step of the story, from 1 to 5. nextListener reads it to choose what to show and then
	 * increments it.
	 */
	int scene;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	 	setContentView(R.layout.unity);

		myojiSengokuData = MyojiSengokuData
				.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		myojiSengokuUserData = MyojiSengokuUserData
				.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		// Each tap of Next acts on the current value and then adds one, so the first tap moves to
		// the second picture.
		scene = 1;

		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		BgmManager.getInstance(this)
				.playSound(R.raw.yurari_yurari);
	}

	@Override
	protected void onPause() {
		super.onPause();

		BgmManager.getInstance(this)
				.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this)
				.playSound(-1);
		}
	}
	
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// 次のステージへ進む
			Button nextButton = (Button)findViewById(R.id.nextButton);
			TextView comments = (TextView)findViewById(R.id.commentsTextView);

			if (scene == 1) {
				// シーン2へ
				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.unity2);
				comments.setText("Emergency! Emergency!");
			} else if (scene == 2) {
				// シーン3へ
				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.unity3);
				comments.setText("There has been a large revolt in Korea. What shall we do?");

				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		        audioManager.getRingerMode();

		        SharedPreferences prefs = getSharedPreferences(
		        		getText(R.string.prefs_name).toString()
		        		, Activity.MODE_PRIVATE);
				// Music defaults to on: a missing "music" setting reads as "1".
				String bgm = prefs.getString("music", "1");

		        if (bgm.equals("1")) {
		        	BgmManager.getInstance(UnityActivity.this)
		        		.playSound(R.raw.chiheisen_wo_koete);
		    	}
			} else if (scene == 3) {
				// シーン4へ
				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.unity1);
				comments.setText("My, oh my… Oh, what good timing. Will you go and subdue the revolt?");
			} else if (scene == 4) {
				// シーン5へ
				nextButton.setText("OK");
				comments.setText(
						"An imperial command has been given to dispatch troops to Korea.");
				
				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);
				
				// ツイートボタン
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);
				// Facebookボタン
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				// LINEボタン
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);
				
				
				// Stored only once, at the fourth tap, because scene moves past 4 right after.
				myojiSengokuUserData.insertVillageHistory("An imperial command has been given to unify the country, and dispatch troops to Korea", "24");
			} else {
				// 村の画面へ
				Intent intent = new Intent(UnityActivity.this,
						VillageActivity.class);
				// Any value past 4 ends the story. finish removes this screen, so Back does not
				// return to it.
				startActivity(intent);

				finish();
			}

			// Runs after every branch, including the last, even though the activity is already
			// finishing then.
			scene++;
		}
	};

	
	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {

				getSharedPreferences(
						getText(R.string.prefs_name).toString()
						, Activity.MODE_PRIVATE);
				String text = "【Sengoku Village】An imperial command has been given to unify the country, and dispatch troops to Korea https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
				// Form-encoded as UTF-8, so the brackets, spaces, link and hash sign travel as one
				// query value.
				text = URLEncoder.encode(text, "utf-8");

				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/intent/tweet?text=" + text));
				// NEW_TASK with MULTIPLE_TASK opens the target browser or app in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				// The catch covers the encoding exception and a missing handler for the intent; in
				// both cases it only prints the trace.
				e.printStackTrace();
			}
		}
	};





	/**
	 * Facebookフィードダイアログの呼び出しリスナー
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {

				getSharedPreferences(
						getText(R.string.prefs_name).toString()
						, Activity.MODE_PRIVATE);
				String text = "【Sengoku Village】An imperial command has been given to unify the country, and dispatch troops to Korea https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
				text = URLEncoder.encode(text, "utf-8");

				// The encoded text becomes the description, while link and redirect_uri are fixed
				// values.
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
						+ text
						+ "&link=https%3A%2F%2Flanding.example%2Flandingpage%2FSengoku1%2F"
						+ "&redirect_uri="
						+ "https://sengoku-village.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	View.OnClickListener lineListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			try {

				// LINEが入っているかどうかを確認する。
				PackageManager pm = getPackageManager();

				try {
					// Throws NameNotFoundException when LINE is absent, which shows the not-found
					// alert instead of starting a line: URI.
					pm.getApplicationInfo(
							"jp.naver.line.android", 0);
					getSharedPreferences(
							getText(R.string.prefs_name).toString()
							, Activity.MODE_PRIVATE);

					String text = "【Sengoku Village】An imperial command has been given to unify the country, and dispatch troops to Korea https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
					text = URLEncoder.encode(text, "utf-8");

					// The encoded message is placed in the path of LINE's msg/text URI.
					Uri uri = Uri.parse("line://msg/text/" + text);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					// LINEが存在しなかった場合
					new AlertDialog.Builder(new ContextThemeWrapper(UnityActivity.this
							, R.style.MyDialogTheme))
			        .setTitle("")
			        .setMessage("LINE app not found")
			        .setPositiveButton("OK", null)
			        .show()
			        .setCanceledOnTouchOutside(false);
				}

			} catch (Exception e) {
				// The outer catch handles encoding or intent-start failures from the
				// installed-LINE path.
				e.printStackTrace();
			}
		}
	};

}
