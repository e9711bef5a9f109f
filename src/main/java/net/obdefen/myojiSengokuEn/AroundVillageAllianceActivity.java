/*
 * Runs the alliance negotiation with one neighbouring village, described by the map passed in the
 * launching intent. A single Next button steps through three presses: the first rolls the outcome
 * and shows the other family's reply, the second applies the result, and the third leaves to
 * AroundVillageActivity. The `alliance` field carries the rolled outcome from the first press to
 * the second. On success, the result is written to the user database, a sound plays, and the share
 * buttons are shown; when the allied and controlled villages together reach the full count, a
 * reward item dialog is shown before leaving.
 */
package net.obdefen.myojiSengokuEn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
import java.util.Map;

public class AroundVillageAllianceActivity  extends TemplateGameMainActivity {
	
	/**
	 * Read-only game data; `getItem` is used to look up the reward item.
	 */
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuData myojiSengokuData;
	
	
	/**
	 * User progress database; alliance, history and item inserts all go through
	 * `myojiSengokuUserData` rather than this handle.
	 */
	SQLiteDatabase myojiSengokuUserDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	

	/**
	 * Played once when an alliance succeeds, and released in onDestroy.
	 */
	MediaPlayer shortSound;
	
	
	
	/**
	 * Village passed in by the caller; the code reads its "myoji", "compatibility" and "around_id"
	 * entries.
	 */
	Map aroundVillageMap;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.around_village_alliance);
	    
	    
	    
	    // With non-empty restored state, the map is re-read from the launching intent. On a fresh
	    // start, extras without a map send the user back to AroundVillageActivity, and the early
	    // return skips all setup below.
	    if(savedInstanceState != null && !savedInstanceState.isEmpty()) {
	    	aroundVillageMap = (Map) getIntent().getSerializableExtra("aroundVillageMap");
	    }else {
		    Bundle b = getIntent().getExtras();
		    if(b != null) {
		    	if(b.get("aroundVillageMap") == null) {
		    		Intent intent = new Intent(AroundVillageAllianceActivity.this, AroundVillageActivity.class);
		    		startActivity(intent);
		    		finish();
		    		return;
		    	}
		    	aroundVillageMap = (Map) b.getSerializable("aroundVillageMap");
		    }
	    }
	    
	    // Both helpers are fetched once here and reused by the click handlers.
	    myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
	    myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
	    myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
	    myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
	    
	    shortSound = MediaPlayer.create(this, R.raw.coin05);
	    
	    
	    

	    SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);

	    Editor editor = pref.edit();
	    

	    
	    
	    
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText("A messenger was sent to the " + aroundVillageMap.get("myoji").toString() +  " family to negotiate an alliance");
		
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
	    
		
	    
	}
	
	
	
	
	/**
	 * Set by the first press of the Next button and read by the second press, so the outcome shown
	 * and the outcome applied always match.
	 */
	boolean alliance = false;
	
	/**
	 * The button's label is the step counter: 次へ leads to rolling the outcome, "OK" leads to
	 * applying it, and any other label (set to "Back") leaves the screen.
	 */
	OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
			
			TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
			
			if(nextButton.getText().equals("次へ")) {
				
				// Compatibility is stored as text in the map, so it is parsed here, and parsed
				// again in the OK branch.
				int compatibility = Integer.parseInt(aroundVillageMap.get("compatibility").toString());
				
				// Succeeds when compatibility plus a random value in [0, 30) exceeds 80. For
				// example, compatibility 60 succeeds only if the roll is above 20, about one time
				// in three. Compatibility 50 or lower can never succeed, because 50 + 30 is not
				// greater than 80.
				if(compatibility + 0 + (Math.random() * 30) > 80) {
					commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Thank you for coming all this way. Our families should work together and overcome these chaotic times.");
					alliance = true;
				}else {
					alliance = false;
					// Failure has two tones: below 20 the messenger is arrested, otherwise they
					// are turned away. The OK branch repeats the same threshold to pick its result
					// text.
					if(compatibility < 20 ) {
					commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Foolishness. Someone arrest him!");
					}else {
						commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:We see no need for an alliance with " + pref.getString("myoji", "") + ". Please leave.");
					}
				};
			
				
				nextButton.setText("OK");
				
				
			}else if(nextButton.getText().equals("OK")) {
				

				
				// Success path: plays the sound (if the "music" setting is "1", its default),
				// records the alliance, reveals the share table, and logs the event to village
				// history.
				if(alliance == true) {
					

			    	
				    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				    audioManager.getRingerMode();

					if(shortSound != null) {
						if(pref.getString("music", "1").equals("1")) {
							shortSound.start();
							shortSound.setOnCompletionListener(new OnCompletionListener() {
						        @Override
						        public void onCompletion(MediaPlayer mp) {
						        }
						    });
						}
					}
				
					
					
					commentsTextView.setText("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family");
					// Stores the village by its parsed "around_id" and family name, with the
					// status code "3".
					myojiSengokuUserData.insertAroundVillage(Integer.parseInt(aroundVillageMap.get("around_id").toString()), aroundVillageMap.get("myoji").toString(), "3");
					
					
					// The share table becomes visible only after a successful alliance, and only
					// then do its buttons get listeners.
					TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
					tableLayout.setVisibility(View.VISIBLE);
					
					Button twitterButton = (Button) findViewById(R.id.twitterButton);
					twitterButton.setOnClickListener(tweetListener);
					
					Button facebookButton = (Button) findViewById(R.id.facebookButton);
					facebookButton.setOnClickListener(facebookListener);
					
					
					Button lineButton = (Button) findViewById(R.id.lineButton);
					lineButton.setOnClickListener(lineListener);
					
					
					
					myojiSengokuUserData.insertVillageHistory("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family", "22");
					
				}else {
					if(Integer.parseInt(aroundVillageMap.get("compatibility").toString()) < 20 ) {
						commentsTextView.setText(pref.getString("myoji", "") + " family has been arrested by " + aroundVillageMap.get("myoji").toString() + " family, and has lost 1 person");
						
					}else{
						commentsTextView.setText("An attempt at an alliance with the " + aroundVillageMap.get("myoji").toString() + " family has failed");

					}
				}
				// Changing the label moves the next press to the leave branch.
				nextButton.setText("Back");
			}else {
				
				
				// All 22 surrounding villages are controlled or allied: give the reward item
				if((myojiSengokuUserData.getUnderControllAroundVillage() + myojiSengokuUserData.getAllianceAroundVillage() == 22)) {
					
					// Item 165 is the reward; it is inserted into the player's items before the
					// dialog is built.
					Map itemMap = myojiSengokuData.getItem(165);
					myojiSengokuUserData.insertItem(itemMap);
					
					// The dialog cannot be cancelled, so its OK button is the only way off this
					// screen in this branch.
					Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillageAllianceActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					
					TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
					titleTextView.setText("You conquered Chubu・Kinki");
					
					TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
					messageTextView.setText("Congratulations! You get " + itemMap.get("item_name").toString() + "!");
					
					InputStream is = null;
					
					try {
						String imagePath = "";
						// The asset folder depends on "item_kind": kinds 2 and 3 share "item/2/".
						// Any other kind leaves the prefix empty, so the image name is opened from
						// the asset root.
						if(itemMap.get("item_kind").toString().equals("1")) {
							imagePath = "item/1/";
						}else if(itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3") ){
							imagePath = "item/2/";
						}else if(itemMap.get("item_kind").toString().equals("4") ){
							imagePath = "item/4/";
						}else if(itemMap.get("item_kind").toString().equals("5") ){
							imagePath = "item/5/";
						}
						is = getResources().getAssets().open(imagePath + itemMap.get("item_image").toString());
						Bitmap bitmap = null;
						
			            // The catch below swallows any failure to open or decode the image, so the
			            // dialog still appears, just without a picture.
			            bitmap = BitmapFactory.decodeStream(is);
			            SoftReference sreference = new SoftReference<Bitmap>(bitmap);
			    		ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
			    		imageView.setImageBitmap((Bitmap)sreference.get());
			    		
			            is.close();
					}catch(Exception e) {
						
					}
					
					
					
					
					Button okButton = (Button) dialog.findViewById(R.id.okButton);
					okButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(AroundVillageAllianceActivity.this, AroundVillageActivity.class);
						    startActivity(intent);
							finish();
						}
					});
					
					dialog.show();
					
				}else {
					// Ordinary exit: restart the village list and close this screen.
					Intent intent = new Intent(AroundVillageAllianceActivity.this, AroundVillageActivity.class);
				    startActivity(intent);
					finish();
				}
			}
		}
	};
	
	OnClickListener tweetListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
			    
				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
	
		    	// The whole message, including the store link and hashtag, is URL-encoded so it
		    	// can travel as the "text" query parameter of the tweet intent URL.
		    	String url = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
		    	url = URLEncoder.encode(url, "utf-8");
		    	
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + url ));
		        // Opens the share page in a new task, so the browser does not stack on top of this
		        // activity.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(intent);
		        
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			
		}
	};
	
	
	OnClickListener facebookListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
			    
				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
	
	
		    	String url = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
		    	url = URLEncoder.encode(url, "utf-8");
		    	
		    	// The encoded message goes in the "description" parameter of the feed dialog URL.
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + url + "&link=https%3A%2F%2Flanding.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://app.example" ));
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(intent);
		        
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			
		}
	};
	
	
	OnClickListener lineListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
			    
				PackageManager packageManager = getPackageManager();

		        try
		        {
		            packageManager.getApplicationInfo("jp.naver.line.android", 0);
		            
					SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
		
		    	    
		        	String url = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
		        	url = URLEncoder.encode(url, "utf-8");
		        	
		        	// The encoded message is appended as the path of LINE's msg/text URI.
		        	Uri uri = Uri.parse("line://msg/text/" + url);
		        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			        startActivity(intent);
			        
		        } catch (NameNotFoundException e1) {
		        	Activity me = AroundVillageAllianceActivity.this;
		            String message = "LINE app not found";
		            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageAllianceActivity.this, R.style.MyDialogTheme));
		            alertDialog.setTitle("")
		                    .setMessage(message)
		                    .setPositiveButton("OK", null)
		                    .show()
		                    .setCanceledOnTouchOutside(false);
		        }
		        
	        } catch (Exception e) {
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
	    // The player is released once and then set to null, so a second onDestroy or a late null
	    // check does not touch a released player.
	    if(shortSound != null) {
	    	shortSound.release();
	    	shortSound = null;
	    }
	    super.onDestroy();
	}
}
