/*
 * Runs a two-step reward screen that gives the player dango items. Creation loads a sound effect
 * and greets the player by the "myoji" preference. The first tap on the next button builds the
 * item map in the `treasureMap` field and inserts one copy for each counted building 260. It then
 * shows the share row, opens a result dialog with the item image and plays the sound if music is
 * enabled, then logs the reward in the village history. The second tap opens VillageActivity and
 * finishes this one. The share listeners read the item name from `treasureMap`, and onDestroy
 * releases the sound player.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DangoActivity extends TemplateGameMainActivity {
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb, myojiSengokuUserDataDb;

	/**
	 * Null until the first tap fills it; the share listeners that read item_name are attached only
	 * in that same step, after it is set.
	 */
	Map treasureMap;
	/**
	 * Step counter: 1 before the first tap; any other value takes the branch that leaves the
	 * screen.
	 */
	int scene;
	String myoji;
	int rank;
	/**
	 * Created in onCreate and released and nulled in onDestroy; every use checks it for null
	 * first.
	 */
	MediaPlayer shortSound2; // 再生ファイル


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dango);
		
        // DB initialize
		myojiSengokuData = MyojiSengokuData.getInstance(DangoActivity.this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(DangoActivity.this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        
		scene = 1;
		Button nextButton = (Button)findViewById(R.id.nextButton);		
		nextButton.setOnClickListener(nextListener);

		// MediaPlayer.create returns null when the player can't be created, which the playback
		// check below covers.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);  // used in result dialog

		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText(prefs.getString("myoji", "") + ". Thank you for governing the village. As a token of appreciation, please have some of our delicious dango.");

	}

	
	
	// next button event
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Button nextButton = (Button)findViewById(R.id.nextButton);

			if (scene == 1) {
				// generate treasure
				treasureMap = new HashMap();
				treasureMap.put("item_id", 317);
				treasureMap.put("item_name", "deluxe dango");
				treasureMap.put("item_kind", "5");
				treasureMap.put("item_text", "sweets by dango seller");
				treasureMap.put("item_image", "317.png");
				treasureMap.put("item_effect", "27");
				treasureMap.put("item_effect_time", 0);
				treasureMap.put("item_effect_percent", 5);
				
				// 建物260の数だけ商品を与える
				for (int m=0; m<myojiSengokuUserData.getBuildingCount(260) + myojiSengokuUserData.getBuildingCount2(260); m++) {
					myojiSengokuUserData.insertItem(treasureMap);
				}
				
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("You have received some " + treasureMap.get("item_name") + "!");

				nextButton.setText("OK");

				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);  // tweet button enable

				Button twitterButton = (Button)DangoActivity.this.findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);

				final Button facebookButton = (Button)DangoActivity.this.findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);

				Button lineButton = (Button)DangoActivity.this.findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				// ダイアログの生成
				final ContextThemeWrapper dlgtheme = new ContextThemeWrapper(DangoActivity.this, R.style.MyDialogTheme);
				// A plain Dialog with a custom layout; the title is cleared, and the layout's own
				// title view is set to empty below.
				final Dialog resultDialog = new Dialog(dlgtheme);
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				
				// ダイアログのタイトル設定
				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");

				// ダイアログのメッセージ設定
				TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("You have received some " + treasureMap.get("item_name") + "!");

				
				// ダイアログのイメージ設定
				try {
					String assetsFolder = "";
					// Maps item_kind to an assets folder: "1" to item/1/, "2" or "3" to item/2/,
					// "4" to item/4/, "5" to item/5/; any other kind keeps the empty prefix, so
					// the image is looked up at the assets root. Here kind "5" opens
					// item/5/317.png.
					if (treasureMap.get("item_kind").toString().equals("1")) {
						assetsFolder = "item/1/";
					} else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
						assetsFolder = "item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")) {
						assetsFolder = "item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")) {
						assetsFolder = "item/5/";
					}
					InputStream in = getResources().getAssets().open(assetsFolder + treasureMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
					ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
					imageView.setImageBitmap(bitmapRef.get());
					in.close();
				} catch (Exception ex) {
					// 例外が発生しても何もしない
				}

				// OKボタン設定
				Button okButton = (Button)resultDialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The OK button only closes the dialog; leaving the screen still needs the
						// next button.
						resultDialog.dismiss();
					}
				});

				resultDialog.show();

				// play sound
				SharedPreferences prefs2 = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
	   			// The "music" preference defaults to "1", so the sound plays unless that
	   			// preference holds some other value.
	   			if(shortSound2 != null && prefs2.getString("music", "1").equals("1")) {
	   				shortSound2.start();
	   				shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
	   	   				public void onCompletion(MediaPlayer mp) {
	   	   				}
	   	   			});;
	    	   	}

				// Logged once per first-step run, with the same wording as the message shown on
				// screen.
				myojiSengokuUserData.insertVillageHistory("You have received some " + treasureMap.get("item_name") + "!", "30");

			} else {
				Intent intent = new Intent(DangoActivity.this, VillageActivity.class);
				startActivity(intent);
				// finish() keeps this screen from returning when the player goes back from the
				// village.
				finish();
			}

			// Incremented after both branches, so the second tap reaches the else branch.
			scene++;

		}
	};
	


	// TwitterButton event
	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					// Reads item_name from the map the first tap built; the text is then
					// URL-encoded as UTF-8 so spaces, brackets and '#' stay inside the text
					// parameter.
					String text = "【Sengoku Village】You have received some " + treasureMap.get("item_name") + "! https://play.google.com/store/apps/details?id=YOUR_APP_ID #SengokuVillage";

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8")));
					// NEW_TASK with MULTIPLE_TASK opens the target in its own task, apart from the
					// game's back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
			}catch(Exception e){
				// Failures such as no app handling the intent are printed and otherwise ignored.
				e.printStackTrace();
			}

		}
	};

	
	
	// FacebookButton event
	View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String text = "【Sengoku Village】You have received some " + treasureMap.get("item_name") + "! https://play.google.com/store/apps/details?id=YOUR_APP_ID ";
					// Only the description is encoded at run time; the link value is written
					// already percent-encoded.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(text, "utf-8") + "&link=https%3A%2F%2Fwww.studio.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://village.example"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	};
	
	
	
	// LINEButton event
	View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					pm.getApplicationInfo("jp.naver.line.android", 0);
					
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
						String text = "【Sengoku Village】You have received some " + treasureMap.get("item_name") + "! https://play.google.com/store/apps/details?id=YOUR_APP_ID ";
						Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8"));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					// A themed alert with a listener-less OK button, which simply closes it;
					// touching outside does not close it.
					final ContextThemeWrapper dlgtheme = new ContextThemeWrapper(DangoActivity.this, R.style.MyDialogTheme);
					new AlertDialog.Builder(dlgtheme)
					.setTitle("")
					.setMessage("LINE app not found")
					.setPositiveButton("OK", null)
					.show()
					.setCanceledOnTouchOutside(false);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}	

	@Override
	public void onDestroy() {
		// Releases the player before the superclass call and nulls the field so later null checks
		// skip it.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}
    
	
}
