/*
 * Runs one alliance negotiation with a neighbouring family, which arrives through the launching
 * Intent as a serializable map, and drives it entirely by repeated clicks on a single button whose
 * label records the current stage. The first click rolls the outcome from the map's compatibility
 * value and keeps it in the alliance field. The second shows that outcome, records a success in
 * the user database and reveals the share buttons. The third returns to AroundVillage4Activity,
 * but first shows a reward dialog and raises the stored office rank when the combined
 * under-control and alliance count equals one. The share listeners build URL-encoded messages and
 * open them through ACTION_VIEW intents.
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
import java.util.Map;

public class AroundVillage4AllianceActivity extends TemplateGameMainActivity {
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb;
	SQLiteDatabase myojiSengokuUserDataDb;
    /**
     * Neighbour data from the Intent; this class reads the keys "myoji", "compatibility" and
     * "around_id", converting each with toString.
     */
    Map aroundVillageMap;
	MediaPlayer shortSound;
	/**
	 * Holds the result of the roll made on the first click so that the second click can show and
	 * record the matching outcome.
	 */
	boolean alliance = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_village4_alliance);
		// 2重復帰対策
	    if ((savedInstanceState == null || savedInstanceState.isEmpty()) && getIntent().getExtras() != null) {
	    	if (getIntent().getExtras().get("aroundVillageMap") == null) {
	    		startActivity(new Intent(AroundVillage4AllianceActivity.this, AroundVillage4Activity.class));
	    		finish();
	    		return;
	    	}
        	aroundVillageMap = (Map)getIntent().getExtras().getSerializable("aroundVillageMap");
		} else if (getIntent().getExtras() != null) {
        	aroundVillageMap = (Map)getIntent().getExtras().getSerializable("aroundVillageMap");
		}
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
		// MediaPlayer.create returns null when the sound cannot be prepared, which is why the OK
		// branch checks shortSound before playing it.
		shortSound = MediaPlayer.create(this, R.raw.coin05);
    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    	prefs.edit();
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText("A messenger was sent to the " + aroundVillageMap.get("myoji").toString() + " family to negotiate an alliance");

        Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
    }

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
		// Releases the player's native resources and clears the field so that the null check in
		// the OK branch stays consistent.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}

	/**
	 * Three-stage handler keyed on the button label: the "次へ" stage rolls, the "OK" stage
	 * resolves, and any other label leaves the screen, so each stage must set the label the next
	 * stage expects.
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
        	Button nextButton = (Button)findViewById(R.id.nextButton);
        	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        	TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
        	if (nextButton.getText().equals("次へ")) {
        		int compatibility = Integer.parseInt(aroundVillageMap.get("compatibility").toString());
            	// The roll is compatibility plus a uniform value in [0, 30), which must exceed 80.
            	// For example, compatibility 60 succeeds only when the random part exceeds 20,
            	// about one time in three; 50 or less can never succeed, while 81 or more always
            	// does.
            	if (0 + compatibility + Math.random() * 30 > 80) {
            		commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Thank you for coming all this way. Our families should work together and overcome these chaotic times.");
            		alliance = true;
            	} else {
            		alliance = false;
            		// A failed roll below 20 compatibility gets the arrest reply, and the OK stage
            		// repeats the same test to show the matching result text.
            		if (compatibility < 20) {
            			commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Foolishness. Someone arrest him!");
            		} else {
                		commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:We see no need for an alliance with " + prefs.getString("myoji", "") + ". Please leave.");
            		}
            	}
            	nextButton.setText("OK");
        	} else if (nextButton.getText().equals("OK")) {
        		// Only a successful roll writes to the database: the neighbour row with status "3"
        		// and a village history entry with kind "22", both given the neighbour's family
        		// name.
        		if (alliance) {
	        		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
	        		am.getRingerMode();
	        		// Sound plays only when the "music" preference is "1", which is also the
	        		// default when the key has never been written.
	        		if (shortSound != null && prefs.getString("music", "1").equals("1")) {
        	    		shortSound.start();
    			    	shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
    			    		public void onCompletion(MediaPlayer mp){
    			    		}
    			    	});
        			}
            		commentsTextView.setText("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family");
					myojiSengokuUserData.insertAroundVillage4(Integer.parseInt(aroundVillageMap.get("around_id").toString()), aroundVillageMap.get("myoji").toString(), "3");

		    		// The share table and its three listeners are wired only after a success, so
		    		// the share texts always describe a formed alliance.
		    		TableLayout stayTableLayout = (TableLayout)findViewById(R.id.tableLayout);
		    		stayTableLayout.setVisibility(View.VISIBLE);
		        	Button twitterButton = (Button)findViewById(R.id.twitterButton);
		    		twitterButton.setOnClickListener(tweetListener);
		    		Button facebookButton = (Button)findViewById(R.id.facebookButton);
		    		facebookButton.setOnClickListener(facebookListener);
		    		Button lineButton = (Button)findViewById(R.id.lineButton);
		    		lineButton.setOnClickListener(lineListener);
					myojiSengokuUserData.insertVillageHistory("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family", "22");
        		} else {
        			if (Integer.parseInt(aroundVillageMap.get("compatibility").toString()) < 20) {
        				commentsTextView.setText(prefs.getString("myoji", "") + " family has been arrested by " + aroundVillageMap.get("myoji").toString() + " family, and has lost 1 person");
        			} else {
        				commentsTextView.setText("An attempt at an alliance with the " + aroundVillageMap.get("myoji").toString() + " family has failed");
        			}
        		}
        		// Both success and failure move to the final stage, whose click leaves this
        		// screen.
        		nextButton.setText("Back");
        	} else {
        		// Adds the neighbours under control to those in alliance, read after the success
        		// above has already been inserted; a total of exactly 1 triggers the reward
        		// dialog, and any other total returns straight to AroundVillage4Activity.
        		int underControllCount = myojiSengokuUserData.getUnderControllAroundVillage4() + myojiSengokuUserData.getAllianceAroundVillage4();
        		if (underControllCount == 1) {
	            	SharedPreferences.Editor editor = prefs.edit();
	        		// Item 160 is read from the static data and copied into the user's items
	        		// before the dialog shows its name and image.
	        		Map aroundVillage4Map = myojiSengokuData.getItem(160);
	        		myojiSengokuUserData.insertItem(aroundVillage4Map);
	        		//役職ランクが下がり方向に更新されない
	        		int maxOfficeRank = 258;
	        		int newOfficeRank = prefs.getInt("officeRank", 0);
	        		if(prefs.getInt("officeRank", 0) < maxOfficeRank) {
		            	editor.putInt("officeRank", maxOfficeRank);
		            	editor.commit();
		            	myojiSengokuUserData.insertOfficeRankHistory(myojiSengokuData.getByRank(maxOfficeRank), maxOfficeRank);
		            	newOfficeRank = maxOfficeRank;
	        		}
	        		String officeRank = myojiSengokuData.getByRank(newOfficeRank);

            		// The dialog cannot be cancelled, so its OK button is the only way to leave
            		// this screen once the reward has been granted.
            		Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage4AllianceActivity.this, R.style.MyDialogTheme));
            		dialog.setContentView(R.layout.result_dialog);
            		dialog.setTitle(null);
            		dialog.setCancelable(false);
            		TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
            		titleTextView.setText("You conquered Ryukyu");
            		TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
            		messageTextView.setText("Congratulations. You get " + aroundVillage4Map.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + officeRank + "!");
            		myojiSengokuUserData.insertVillageHistory("You conquered Ryukyu", "23");
            		try {
	            		ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
	          			String dir = "";
	          			// Picks the asset folder from item_kind: kinds 2 and 3 share one folder,
	          			// and any other kind leaves dir empty, so the image name is opened from
	          			// the assets root.
	          			if (aroundVillage4Map.get("item_kind").toString().equals("1")) {
	          				dir = "item/1/";
	          			} else if (aroundVillage4Map.get("item_kind").toString().equals("2") || aroundVillage4Map.get("item_kind").toString().equals("3")) {
	          				dir = "item/2/";
	          			} else if (aroundVillage4Map.get("item_kind").toString().equals("4")) {
	          				dir = "item/4/";
	          			} else if (aroundVillage4Map.get("item_kind").toString().equals("5")) {
	          				dir = "item/5/";
	          			}
	          			// Any failure to open or decode the image is caught below and leaves the
	          			// dialog without a picture; the close call is skipped when an earlier step
	          			// throws.
	          			InputStream buf = getResources().getAssets().open(dir + aroundVillage4Map.get("item_image").toString());
	          			Bitmap bmp = BitmapFactory.decodeStream(buf);
	          			SoftReference<Bitmap> softBmp = new SoftReference<Bitmap>(bmp);
	          			bmp = null;
	          			imageView.setImageBitmap(softBmp.get());
	          			buf.close();
            		} catch (Exception e) {
            			//画像はなくてもいい
            		}

            		View okButton = dialog.findViewById(R.id.okButton);
            		okButton.setOnClickListener(new View.OnClickListener() {
            			public void onClick(View v) {
                    		Intent intent = new Intent(AroundVillage4AllianceActivity.this, AroundVillage4Activity.class);
                    		startActivity(intent);
                    		finish();
            			}
            		});
            		dialog.show();
        		} else {
		    		Intent intent = new Intent(AroundVillage4AllianceActivity.this, AroundVillage4Activity.class);
		    		startActivity(intent);
		    		finish();
        		}   
        	}

		}
    };
	
	/**
	 * Builds a tweet intent URL whose text parameter is the UTF-8 URL-encoded alliance message and
	 * opens it with whatever app handles ACTION_VIEW.
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
		    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String targetText = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
		    	String url = new StringBuilder()
			        .append("https://twitter.com/intent/tweet?text=")
			        .append(URLEncoder.encode(targetText, "utf-8"))
			        .toString();
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            // NEW_TASK together with MULTIPLE_TASK opens the target in a task separate from
	            // the game's own.
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	            startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };
	
	/**
	 * Builds a Facebook feed dialog URL in which only the description is encoded at run time,
	 * while the link and redirect parameters are already written in encoded form.
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
		    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String targetText = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
		    	String url = new StringBuilder()
			        .append("https://www.facebook.com/dialog/feed?")
			        .append("app_id=YOUR_FACEBOOK_APP_ID")
			        .append("&display=popup")
			        .append("&description=" + URLEncoder.encode(targetText, "utf-8"))
			        .append("&link=https%3A%2F%2Fwww.game-studio.example%2Flandingpage%2FSengoku1%2F")
			        .append("&redirect_uri=https://surname-site.example")
			        .toString();
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	            startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };

	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					pm.getApplicationInfo("jp.naver.line.android", 0);
			    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String targetText = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
			    	String url = "line://msg/text/" + URLEncoder.encode(targetText, "utf-8");
		            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		            startActivity(intent);
				} catch(PackageManager.NameNotFoundException e) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage4AllianceActivity.this, R.style.MyDialogTheme));
		    		// The alert has an empty title, and setCanceledOnTouchOutside(false) is
		    		// applied to the dialog returned by show(), so only OK or the back key closes
		    		// it.
		    		dialog.setTitle("").setMessage("LINE app not found").setPositiveButton("OK",null).show().setCanceledOnTouchOutside(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };
    
    
}
