/*
 * Runs a two-step event screen that announces an arrival in the player's village. On creation it
 * greets the village by the "myoji" preference and records a one-day item effect through
 * insertUsedItem. The `scene` counter drives the next button: the first tap changes the text,
 * shows the share row, wires its three buttons and writes a village history entry. The second tap
 * opens VillageActivity and closes this screen. Each share button builds a fixed message,
 * URL-encodes it as UTF-8 and opens it with ACTION_VIEW.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ComeOverActivity extends TemplateGameMainActivity {
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb, myojiSengokuUserDataDb;

	/**
	 * Step counter: 1 before the first tap and 2 after it; any value other than 1 takes the branch
	 * that leaves the screen.
	 */
	int scene;
	String myoji;
	int rank;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.come_over);
		
        // DB initialize
		myojiSengokuData = MyojiSengokuData.getInstance(ComeOverActivity.this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(ComeOverActivity.this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        
		// Reset to 1 on every creation, including recreation, because it is not written to the
		// Bundle.
		scene = 1;
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
		
		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		// A missing "myoji" key falls back to the empty default rather than failing.
		commentsTextView.setText("So this is the " + prefs.getString("myoji", "") + " village. Not a bad place. We can share with you our knowledge of agriculture.");

		Map treasureMap = new HashMap();
		treasureMap.put("item_id", 175);
		treasureMap.put("item_name", "Dutchmen");
		treasureMap.put("item_kind", "1");
		treasureMap.put("item_text", "For 1 day, your rice will grow 100% faster");
		treasureMap.put("item_image", "175.png");
		treasureMap.put("item_effect", "2");
		// 86400 is the number of seconds in one day, matching the item text; item_effect_percent
		// 100 is the doubling of growth.
		treasureMap.put("item_effect_time", 86400);
		treasureMap.put("item_effect_percent", 100);
		// A fresh creation inserts the used-item row before the player taps anything; a recreation
		// keeps the row already inserted.
		if (savedInstanceState == null) {
			myojiSengokuUserData.insertUsedItem(treasureMap);
		}
		

	}
	

	
	// next button event
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Button nextButton = (Button)findViewById(R.id.nextButton);

			// The first tap swaps the text and reveals sharing; every later tap takes the else
			// branch and leaves.
			if (scene == 1) {
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("Using the new fertiliser from the Dutch, rice will grow twice as fast for 1 day.");

				nextButton.setText("OK");

				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);  // tweet button enable

				// The share listeners are attached only here, in the same step that makes their
				// row visible.
				Button twitterButton = (Button)ComeOverActivity.this.findViewById(R.id.twitterButton);
				twitterButton.setOnClickListener(tweetListener);

				Button facebookButton = (Button)ComeOverActivity.this.findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);

				Button lineButton = (Button)ComeOverActivity.this.findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				// Runs once per first tap; if the screen is recreated, `scene` starts at 1 again
				// and this step can run again.
				myojiSengokuUserData.insertVillageHistory("Dutchmen have arrived", "14");
				
			} else {
				Intent intent = new Intent(ComeOverActivity.this, VillageActivity.class);
				startActivity(intent);
				// finish() removes this screen, so going back from the village does not return
				// here.
				finish();
			}

			// Incremented after both branches.
			scene++;

		}
	};
	


	// TwitterButton event
	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String text = "【Sengoku Village】Dutchmen have arrived https://play.google.com/store/apps/details?id=YOUR_APP_ID #SengokuVillage";
					// URLEncoder turns spaces into '+' and escapes the brackets and '#', so the
					// whole message stays in the text parameter; naming "utf-8" can throw a
					// checked exception, which the catch below handles.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8")));
					// NEW_TASK together with MULTIPLE_TASK opens the browser or app in a separate
					// task from this game.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
			}catch(Exception e){
				// Any failure, including no app able to handle the intent, is only printed; the
				// screen stays as it is.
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
					String text = "【Sengoku Village】Dutchmen have arrived https://play.google.com/store/apps/details?id=YOUR_APP_ID ";
					// Only the description is encoded here; the link parameter is written already
					// percent-encoded.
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
						String text = "【Sengoku Village】Dutchmen have arrived https://play.google.com/store/apps/details?id=YOUR_APP_ID ";
						Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8"));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					// The dialog uses the app's dialog theme, can't be dismissed by touching
					// outside it, and its OK button has no listener, so tapping it just closes the
					// dialog.
					final ContextThemeWrapper dlgtheme = new ContextThemeWrapper(ComeOverActivity.this, R.style.MyDialogTheme);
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
    
	
}
