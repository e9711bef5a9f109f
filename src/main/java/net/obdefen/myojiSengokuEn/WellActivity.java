/*
 * Runs the well scene. The first press of nextButton grants a fixed well-water item once for each
 * counted building of id 324 and reports it by item name in the text view, a result dialog and the
 * village history. The next press returns to VillageActivity. The scene field carries this
 * two-step flow, and the treasureMap built in the first step feeds the share listeners attached in
 * that same step. Databases are obtained through getInstance in onCreate, and the sound player
 * lives until onDestroy.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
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

public class WellActivity extends TemplateGameMainActivity{
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Step counter that starts at 1; the first press grants the item and any later press leaves
	 * the scene.
	 */
	int scene;
	/**
	 * Map of the granted item's fields as handed to insertItem; it stays null until the first
	 * press.
	 */
	Map treasureMap;

	String myoji;
	int rank;
	/**
	 * Player for the grant sound; it is null when creation failed or after release.
	 */
	MediaPlayer shortSound2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.well);
		
		scene=1;
		
		Button nextButton=(Button)this.findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		
		myojiSengokuData=MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb=myojiSengokuData.getReadableDatabase();	
		myojiSengokuUserData=MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb=myojiSengokuUserData.getReadableDatabase();

		shortSound2 = MediaPlayer.create(this, R.raw.jump09);		
		
		SharedPreferences settings=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);			
		TextView commentsTextView=(TextView)this.findViewById(R.id.commentsTextView);
		// An unsaved "myoji" preference makes the greeting start with the bare sentence.
		commentsTextView.setText(settings.getString("myoji", "")+". Thank you for governing the village. As a token of appreciation, I have brought water from the well.");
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
		// Release frees the native player, and the null assignment keeps the click handler from
		// starting a released player.
		if (shortSound2!=null) {
			shortSound2.release();
			shortSound2=null;
		}
		super.onDestroy();
	}
	
	View.OnClickListener nextListener=new View.OnClickListener(){
		public void onClick(View v) {
			Button nextButton=(Button)WellActivity.this.findViewById(R.id.nextButton);

			if (scene==1) {

				
				//アイテムをいただく

				treasureMap=new HashMap();
				// There is no random pick here: every grant is item 318 with image 318.png, kind
				// "5" and the same effect values as the vegetables.
				treasureMap.put("item_id",318);
				treasureMap.put("item_name","well water");
				treasureMap.put("item_kind","5");
				treasureMap.put("item_text","water from a well");
				treasureMap.put("item_image","318.png");
				treasureMap.put("item_effect","27");
				treasureMap.put("item_effect_time",0);
				treasureMap.put("item_effect_percent",5);


				// one item for each building of this kind
				int itemCount=myojiSengokuUserData.getBuildingCount(324)+myojiSengokuUserData.getBuildingCount2(324);
				// Adds the two building counts, so owning none inserts nothing, though the
				// messages, dialog and history entry still appear.
				for (int i=0; i<itemCount; i++) {
					myojiSengokuUserData.insertItem(treasureMap);
				}
				
				
			TextView commentsTextView2=(TextView)findViewById(R.id.commentsTextView);
			// Messages here use item_name, giving "You have received well water from the
			// villager!" instead of the item_text description.
			commentsTextView2.setText("You have received "+ treasureMap.get("item_name") + " from the villager!");		
			nextButton.setText("OK");
			
			TableLayout tl=(TableLayout)WellActivity.this.findViewById(R.id.tableLayout);
        	// Shows the share-button table, and the listeners are attached just after treasureMap
        	// is filled.
        	tl.setVisibility(View.VISIBLE);
			Button tweetButton=(Button)WellActivity.this.findViewById(R.id.twitterButton);
			tweetButton.setOnClickListener(tweetListener);	

			Button facebookButton=(Button)WellActivity.this.findViewById(R.id.facebookButton);
			facebookButton.setOnClickListener(facebookListener);

			Button lineButton=(Button)WellActivity.this.findViewById(R.id.lineButton);
			lineButton.setOnClickListener(lineListener);

			final ContextThemeWrapper premiumPurchaseDialogContextThemeWrapper=new ContextThemeWrapper(WellActivity.this, R.style.MyDialogTheme);
 	   		final Dialog premiumPurchaseDialog=new Dialog(premiumPurchaseDialogContextThemeWrapper);
 	   		premiumPurchaseDialog.setContentView(R.layout.result_dialog);
 	   		premiumPurchaseDialog.setTitle(null);
 	   		TextView titleTextView=(TextView)premiumPurchaseDialog.findViewById(R.id.titleTextView);
 	   		titleTextView.setText("");
 	   		TextView messageTextView=(TextView)premiumPurchaseDialog.findViewById(R.id.messageTextView);
 	   		messageTextView.setText("You have received "+ treasureMap.get("item_name") + " from the villager!");
 	   		
 			try {
 				String folderStr="";
 				// The kind is "5", so the image is read from item/5/318.png. Kinds 2 and 3 would
 				// share item/2/, and an unknown kind would read from the asset root.
 				if (treasureMap.get("item_kind").toString().equals("1")) {
 					folderStr="item/1/";
 				} else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
 					folderStr="item/2/";
 				} else if (treasureMap.get("item_kind").toString().equals("4")) {
 					folderStr="item/4/";
 				} else if (treasureMap.get("item_kind").toString().equals("5")) {
 					folderStr="item/5/";
 				}
 				AssetManager assetManager=getResources().getAssets();
 				InputStream inputStream=assetManager.open(folderStr+treasureMap.get("item_image").toString());
 				// Any error opening or decoding the image goes to the catch below, and the dialog
 				// then shows with no picture.
 				Bitmap bitmap = BitmapFactory.decodeStream (inputStream);			
 				SoftReference softBitmap = new SoftReference(bitmap);	
 				ImageView imageView=(ImageView)premiumPurchaseDialog.findViewById(R.id.imageView);
 				imageView.setImageBitmap((Bitmap) softBitmap.get());		 		
 				inputStream.close();
 			} catch (Exception e) {
 			}
 	   		
 			View okButton=premiumPurchaseDialog.findViewById(R.id.okButton);
 			okButton.setOnClickListener(new View.OnClickListener(){
 	 			public void onClick(View view) {
 	 	   			// Closing the dialog does not advance the scene; nextButton, now labelled OK,
 	 	   			// does that.
 	 	   			premiumPurchaseDialog.dismiss();	 				
 	 			}
 	   		});
         premiumPurchaseDialog.show();
         
        SharedPreferences settings=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
 		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);	
 		int ringerMode = am.getRingerMode();	
 		if (shortSound2!=null) {
 			// Playback depends on the "music" preference being "1", which is the default when
 			// nothing is stored.
 			if (settings.getString("music","1").equals("1")) {
 				shortSound2.start();
 				shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
 					public void onCompletion(MediaPlayer arg0) {
 					}
 				});
 			}
 		}  
 		// Records the grant message in the village history with "32" as the second argument.
 		myojiSengokuUserData.insertVillageHistory("You have received "+ treasureMap.get("item_name") + " from the villager!","32");

			}  else {
				// The second press opens VillageActivity and finishes this one, removing the well
				// scene from the back stack.
				Intent intent=new Intent(WellActivity.this,VillageActivity.class);
				startActivity(intent);
				WellActivity.this.finish();
			}

			// Runs after either branch, moving scene from 1 to 2 after the grant.
			scene++;
		}
	};  
	
	
	View.OnClickListener tweetListener=new View.OnClickListener(){
		public void onClick(View v) {	
			try{
				SharedPreferences settings=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
				
				// The whole message, including the hashtag, is UTF-8 URL-encoded into the single
				// text parameter.
				String tweet = "【Sengoku Village】You have received "+ treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweet, "utf-8")));
				// These flags start the share target in a separate task from the game.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				// An exception such as a missing handler for the view intent is only printed.
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener facebookListener=new View.OnClickListener(){
		public void onClick(View v) {	
			try{
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
				
				String tweet = "【Sengoku Village】You have received "+ treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
				// The encoded item message is placed in the description parameter; the link value
				// is pre-encoded in the literal.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(tweet, "utf-8") + "&link=https%3A%2F%2Fwww.studio.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://village.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}			        	
		}
	};
	
	View.OnClickListener lineListener=new View.OnClickListener(){
		public void onClick(View v) {	
			try{
				
		     	PackageManager pm = WellActivity.this.getPackageManager();
		     	try {
		     	    // This throws NameNotFoundException if the LINE package is absent, which
		     	    // switches to the "not found" alert.
		     	    pm.getApplicationInfo("jp.naver.line.android", 0);
		     	    SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
		     	 
		     	    Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【Sengoku Village】You have received "+ treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8"));
		     	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		     	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		     	    startActivity(intent);
		     	}
		     	catch(PackageManager.NameNotFoundException e) {
			   		final ContextThemeWrapper premiumPurchaseDialogContextThemeWrapper=new ContextThemeWrapper(WellActivity.this, R.style.MyDialogTheme);
		     		AlertDialog alertDialog=new AlertDialog.Builder(premiumPurchaseDialogContextThemeWrapper)
		     		.setTitle("")
		     		.setMessage("LINE app not found")
		     		.setPositiveButton("OK", null)
		     		.show();
		     		// Set after show() so tapping outside does not dismiss the alert.
		     		alertDialog.setCanceledOnTouchOutside(false);
		     	}
				
			} catch (Exception e) {
				e.printStackTrace();
			}			        	
		}
	};


}
