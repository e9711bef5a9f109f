/*
 * Runs the Noh performance event screen, which takes two presses of the next button. onCreate
 * records the villagers' satisfaction total. It then stores a used-item row whose effect grows
 * with the count of two building ids. The first press plays a sound, shows the result and share
 * buttons, and logs the event. It then re-reads satisfaction and, when the hundreds level changed,
 * announces the new level, sometimes with a random reward item. The new level is stored in
 * preferences. The second press goes to the village screen. The `scene` counter and the
 * `satisfaction` baseline are the state shared between onCreate and the click handler.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NoActivity extends TemplateGameMainActivity {
	/**
	 * Counts presses of the next button. It is 1 for the result step, and any later value leaves
	 * for the village screen. It is incremented after every click.
	 */
	int scene;	
	
	// DB
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;	
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;	
	
	String myoji;
	/**
	 * Baseline total, summed in onCreate before this screen's used-item row is inserted, so the
	 * click handler can compare it with the total it reads afterwards.
	 */
	int satisfaction = 0;
	
	/**
	 * Released and nulled in onDestroy. The click handler checks for null before starting it.
	 */
	MediaPlayer shortSoundWin;
	int rank;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no);
	
		scene = 1;
		
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		
		// DB
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();		
	
		// Sound
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
		
		// Preferences
		getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		((TextView)findViewById(R.id.commentsTextView)).setText("A mere mortal’s life of 50 years, when compared to those in heaven, is but a transitory dream. Once given life, there is none that will not eventually perish.");

		// Same three sources, in the same order, that the click handler sums again, so the two
		// totals can be compared directly.
		satisfaction += myojiSengokuUserData.getSatisfactionBuildings();
		satisfaction += myojiSengokuUserData.getSatisfactionBuildings2();
		satisfaction += myojiSengokuUserData.getSatisfactionItem();
		
		Map<String,Object> item = new HashMap<String,Object>();
		item.put("item_id",259);
		item.put("item_name","Noh");
		item.put("item_kind","5");
		item.put("item_text","Noh");
		item.put("item_image","154.png");
		item.put("item_effect","26");		
		item.put("item_effect_time",0);
		// Effect percent is 50 per counted building. Both count methods are asked about ids 154
		// and 149, so counts 1, 0, 1, 0 give (1+0+1+0)*50 = 100.
		item.put("item_effect_percent",(myojiSengokuUserData.getBuildingCount(154)+myojiSengokuUserData.getBuildingCount(149)+myojiSengokuUserData.getBuildingCount2(154)+myojiSengokuUserData.getBuildingCount2(149))*50);
		// A recreation keeps the row the fresh creation recorded.
		if (savedInstanceState == null) {
			myojiSengokuUserData.insertUsedItem(item);
		}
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
		// Nulling after release lets the click handler's null check skip a released player.
		if (shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();
	}

	//--------------------------------
	// Buttons
	//--------------------------------
	
	// Next button
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);

						
			if (scene == 1) {
				// Sound plays only when the music preference is "1", which is also the default
				// when the key is unset.
				if (shortSoundWin != null && settings.getString("music","1").equals("1")) shortSoundWin.start();
						
				((TextView)findViewById(R.id.commentsTextView)).setText("Due to the Noh performance, the villagers’ satisfaction level has increased.");
				
				// Relabels the button to mark that the next press leaves this screen.
				nextButton.setText("OK");

				((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);
				
				myojiSengokuUserData.insertVillageHistory("A Noh performance will be held at your village", "27");				
				
				// Satisfaction after the performance
				int afterSatisfaction = myojiSengokuUserData.getSatisfactionBuildings() + myojiSengokuUserData.getSatisfactionBuildings2() + myojiSengokuUserData.getSatisfactionItem();
				
				
				// Levels are hundreds of satisfaction, by integer division. 250 gives 2 and 310
				// gives 3, so going from 250 to 310 is a level change. Going from 250 to 290 stays
				// at level 2 and shows no dialog.
				int nowSatisfactionLevel = satisfaction/100;
				int afterSatisfactionLevel = afterSatisfaction/100;

				if (nowSatisfactionLevel != afterSatisfactionLevel) {

					SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					
					// Grants an item when the new level is a multiple of 3 above the level stored
					// in preferences (default 0), or when the level moved up three or more at
					// once. Example: 250 to 310 gives level 3, 3%3==0 and stored 2, so an item.
					// 150 to 420 gives 1 <= 4-3, so an item. 310 to 420 gives level 4, so a plain
					// alert.
					if ( (afterSatisfactionLevel%3 == 0 && afterSatisfactionLevel > pref.getInt("satisfactionLevel",0) ) || (satisfaction/100) <= afterSatisfactionLevel-3 ) {
				
						// Picks ids 29 to 36: Math.random()*8 lies in [0,8), the cast truncates it
						// to 0..7, and 29 is added.
						Map<String,Object> item = myojiSengokuData.getItem((int)(Math.random()*8)+29);
						
						myojiSengokuUserData.insertItem(item);
	
						final Dialog resultDialog = new Dialog(new ContextThemeWrapper(NoActivity.this, R.style.MyDialogTheme));
						resultDialog.setContentView(R.layout.result_dialog);
						resultDialog.setTitle("Villagers' satisfaction");
						
						((TextView)resultDialog.findViewById(R.id.titleTextView)).setText(""); 
						((TextView)resultDialog.findViewById(R.id.messageTextView)).setText("The villagers’ satisfaction level has increased to " + afterSatisfactionLevel + ", and you have received " + item.get("item_name") + "! "); 
						// Chooses the asset folder by item_kind. A kind outside 1 to 6 leaves the
						// prefix empty, so the name is opened from the asset root. Any failure is
						// swallowed, so the dialog still shows, without an image.
						try {
							String imageFolder = "";
							
							if (item.get("item_kind").toString().equals("1")){
								imageFolder = "item/1/";
							} else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
								imageFolder = "item/2/";
							} else if (item.get("item_kind").toString().equals("4")) {
								imageFolder = "item/4/";
							} else if (item.get("item_kind").toString().equals("5")) {
								imageFolder = "item/5/";
							} else if (item.get("item_kind").toString().equals("6")) {
								imageFolder = "item/6/";
							}
							
							InputStream istr = getResources().getAssets().open(imageFolder+item.get("item_image").toString());
							Bitmap bitmap = BitmapFactory.decodeStream(istr);
							SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
							((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap(softBitmap.get());
							istr.close();
						} catch (Exception e) {
						}
						resultDialog.findViewById(R.id.okButton).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {						
										resultDialog.dismiss();
									}
								}
								);
						resultDialog.show();				

						// Storing the level means the multiple-of-3 rule needs a higher level than
						// this one next time. That stops the same level from granting twice
						// through that rule.
						editor.putInt("satisfactionLevel", afterSatisfactionLevel);
						editor.commit();

						myojiSengokuUserData.insertVillageHistory("The villagers’ satisfaction level has increased to " + afterSatisfactionLevel + ", and you have received " + item.get("item_name") + "! ", "20");
						
					} else {

						new AlertDialog.Builder(new ContextThemeWrapper(NoActivity.this, R.style.MyDialogTheme))
								.setTitle("Villagers' satisfaction")
								.setMessage("The villagers’ satisfaction level has increased to " + afterSatisfactionLevel + "!")
								.setNegativeButton("OK", null)
								.show()
								.setCanceledOnTouchOutside(false);

						// Stored here too, so preferences hold the latest announced level on
						// either branch.
						editor.putInt("satisfactionLevel", afterSatisfactionLevel);
						editor.commit();

						myojiSengokuUserData.insertVillageHistory("The villagers’ satisfaction level has increased to " + afterSatisfactionLevel + "!", "20");
					}
					
				}
				
			} else {
				// Any press after the first lands here. finish removes this screen, so back does
				// not return to it.
				Intent intent = new Intent(NoActivity.this, VillageActivity.class);
				startActivity(intent);

				finish();
			}
			
			
			// Runs after both branches, so the first press moves scene to 2.
			scene++;
		}
	};


	//--------------------------------
	// Social
	//--------------------------------
	
	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {
				getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);


				// The share text is URL-encoded as UTF-8 so its brackets, spaces and hash survive
				// as a query parameter. An encoding failure, or no app able to open the link, is
				// logged by the catch.
				String urlStr = "https://twitter.com/intent/tweet?text="+URLEncoder.encode("【Sengoku Village】A Noh performance will be held at your village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage", "utf-8");

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
				// Opens the link in a task of its own, separate from the game's.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {

				getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);


				// Only the description is encoded at run time. The link parameter is written
				// already percent-encoded.
				String urlStr = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+ URLEncoder.encode("【Sengoku Village】A Noh performance will be held at your village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8") +"&link=https%3A%2F%2Fwww.game-studio.example%2Flandingpage%2FSengoku1%2F"+"&redirect_uri="+"https://sengoku-village.example";

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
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
				
				PackageManager pm = getPackageManager();

				try {
					
					// Throws if LINE is not installed
					pm.getApplicationInfo("jp.naver.line.android", 0);

					
					getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

					// The LINE scheme carries the encoded text in its path rather than in a query
					// parameter.
					String urlStr = "line://msg/text/"+ URLEncoder.encode("【Sengoku Village】A Noh performance will be held at your village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8");

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);

				} catch (PackageManager.NameNotFoundException e) {

					// Reached only when the package lookup fails. The dialog can't be dismissed by
					// touching outside it.
					new AlertDialog.Builder(new ContextThemeWrapper(NoActivity.this, R.style.MyDialogTheme))
							.setTitle("")
							.setMessage("LINE app not found")
							.setPositiveButton("OK", null)
							.show()
							.setCanceledOnTouchOutside(false);

				}


			} catch (Exception e) {
				// Catches failures outside the lookup, such as encoding or no handler for the line
				// scheme.
				e.printStackTrace();
			}
		}
	};

}
