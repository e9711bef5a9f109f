/*
 * Runs the alliance negotiation with a neighbouring family, stepping through one screen with a
 * single button whose caption marks the stage. The first press rolls the outcome, the second
 * applies it, and the third leaves. On success the alliance and a history entry are saved, and
 * sharing buttons appear. Leaving either returns to the surrounding-village screen or, once
 * controlled plus allied villages total 8, first grants an item and a court rank in a dialog. The
 * `alliance` field carries the roll result from the first press to the second, and every stage
 * reads the family data in `aroundVillageMap`.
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

/**
 * The caption of `nextButton` acts as the stage marker, so presses must come in order: the result
 * is rolled, then applied, then the screen is left.
 */
public class AroundVillage3AllianceActivity extends TemplateGameMainActivity {
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	MediaPlayer shortSound;
	
	/**
	 * Holds the neighbour's values read by key: "myoji", "compatibility" and "around_id", each
	 * turned into a string with toString before use.
	 */
	Map aroundVillageMap;
	
	/**
	 * Set only by the roll on the first press and read on the second, so the outcome shown and the
	 * outcome saved are the same.
	 */
	boolean alliance = false;
	
	/**
	 * If the intent carries extras but no "aroundVillageMap", this activity hands over to
	 * AroundVillageActivity and returns before the databases or the sound are touched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.around_village3_alliance);
		
		// The map is read from the intent, which is kept when the screen is recreated.
		if(aroundVillageMap == null){
			if(getIntent().getExtras() != null){
				if(getIntent().getExtras().get("aroundVillageMap") == null){
					Intent intent = new Intent(this, AroundVillageActivity.class);
					startActivity(intent);
					finish();
					return;
				}
				aroundVillageMap = (Map)getIntent().getExtras().getSerializable("aroundVillageMap");
			}
		}
		
		// Both helpers come from getInstance with the asset manager, and the user-data helper is
		// what the click handlers later write alliance, history, item and rank rows through.
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
		
		// The player is created once here and reused for the success sound; onDestroy releases it.
		shortSound = MediaPlayer.create(this, R.raw.coin05);

		SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		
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
	protected void onDestroy() {
		// Releasing and clearing the player lets the null check in the OK stage skip playback
		// instead of using a released player.
		if(shortSound != null){
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}
	
	
	OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			
			SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
			
			// Any caption other than "次へ" or "OK" falls through to the last branch, which is the
			// leave stage.
			if(nextButton.getText().equals("次へ")){
				// 相性+0〜30の乱数が80を超えれば同盟成功
				int compatibility = Integer.parseInt(aroundVillageMap.get("compatibility").toString());
				// Math.random adds a value in [0, 30), so the roll is under compatibility + 30.
				// With 60, success needs the random part above 20, which happens about one time in
				// three. With 50 or less success is impossible, and with 81 or more it is certain.
				double roll = compatibility;
				roll += Math.random()*30;
				
				if(roll > 80){
					commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Thank you for coming all this way. Our families should work together and overcome these chaotic times.");
					alliance = true;
				}else{
					alliance = false;
					// The low-compatibility message is chosen only on failure, so below 20 the
					// neighbour always answers with the arrest line, since the roll stays under
					// 50.
					if(compatibility < 20){
						commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Foolishness. Someone arrest him!");
					}else{
						commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:We see no need for an alliance with " + sp.getString("myoji", "") + ". Please leave.");
					}
				}
				// Changing the caption moves the next press into the apply stage.
				nextButton.setText("OK");
				
			}else if(nextButton.getText().equals("OK")){
				if(alliance){
					// 効果音再生
					AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
					int ringerMode = audioManager.getRingerMode();
					// The sound plays only when the "music" preference is "1", and a missing
					// preference counts as "1".
					if(shortSound != null 
							&& sp.getString("music", "1").equals("1")){
						shortSound.start();
						shortSound.setOnCompletionListener(new OnCompletionListener(){
					    	public void onCompletion(MediaPlayer mp){
					    	}
						});
					}
					
					commentsTextView.setText("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family");
        			// Saves this village's around_id and family name through the user-data helper,
        			// so they count toward the total checked in the leave stage.
        			myojiSengokuUserData.insertAroundVillage3(
        					Integer.parseInt(aroundVillageMap.get("around_id").toString()),
        					aroundVillageMap.get("myoji").toString(),
        					"3");
        			// The sharing table is revealed and its three listeners attached only here, so
        			// sharing is reachable only after a successful alliance.
        			TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
        			tableLayout.setVisibility(TableLayout.VISIBLE);
        			Button twitterButton = (Button)findViewById(R.id.twitterButton);
        			twitterButton.setOnClickListener(tweetListener);
        			Button facebookButton = (Button)findViewById(R.id.facebookButton);
        			facebookButton.setOnClickListener(facebookListener);
        			Button lineButton = (Button)findViewById(R.id.lineButton);
        			lineButton.setOnClickListener(lineListener);
        			
					
    				// 履歴に追加
    				myojiSengokuUserData.insertVillageHistory(
    						"An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family", 
    						"22"
    						);
					
				}else{
					// Compatibility is read again so the failure text matches the message chosen
					// on the first press: below 20 gives the arrest text, otherwise a plain
					// refusal.
					int compatibility = Integer.parseInt(aroundVillageMap.get("compatibility").toString());

					if(compatibility < 20){
						commentsTextView.setText(sp.getString("myoji", "") + " family has been arrested by " + aroundVillageMap.get("myoji").toString() + " family, and has lost 1 person");
	    
					}else{
						commentsTextView.setText("An attempt at an alliance with the " + aroundVillageMap.get("myoji").toString() + " family has failed");
						
					}
				}
				nextButton.setText("Back");
				
			}else{
				// そのまま「戻る」と同じ
				if(myojiSengokuUserData.getUnderControllAroundVillage3() + myojiSengokuUserData.getAllianceAroundVillage3() != 8){
					// Unless controlled plus allied villages from the user data add up to exactly
					// 8, leaving simply returns to AroundVillage3Activity and finishes this one.
					Intent intent = new Intent(AroundVillage3AllianceActivity.this, AroundVillage3Activity.class);
					startActivity(intent);
					finish();
					
				}else{
					// 九州平定到達
    				SharedPreferences.Editor editor = sp.edit();

        			// The item with id 161 is fetched from the game data, stored in the user's
        			// items, and its name and image are shown in the dialog.
        			Map myojiDataMap = myojiSengokuData.getItem(161);
        			
					// アイテムを追加
    				myojiSengokuUserData.insertItem(myojiDataMap);
    				
        			
        			// 官位が下がる場合は上がらない
        			int defOfficeRank = sp.getInt("officeRank", 0);
        			// Example: a stored rank of 100 is raised to 155, committed, logged, and the
        			// dialog names rank 155. A stored 200 is left unchanged, nothing is written,
        			// and the dialog names rank 200.
        			int rank = 0;
        			int teacherRank = defOfficeRank;
        			// The rank is only ever raised to 155, never lowered. teacherRank, the rank named
        			// in the dialog, is 155 when this raise happens and otherwise the rank held.
        			if(defOfficeRank < 155){
        				rank = 155;
        				teacherRank = rank;
        				editor.putInt("officeRank", rank);
	        			editor.commit();
        				// 官位履歴に追加
        				myojiSengokuUserData.insertOfficeRankHistory(myojiSengokuData.getByRank(rank), rank);
        			}
        			
        			String officeRankName = myojiSengokuData.getByRank(teacherRank);
        			
        			final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage3AllianceActivity.this, R.style.MyDialogTheme));
        			// レイアウトを設定
        			dialog.setContentView(R.layout.result_dialog);
        			// タイトルを設定
        			dialog.setTitle(null);
        			// The dialog cannot be dismissed with Back, so its OK button is the only way
        			// to continue.
        			dialog.setCancelable(false);

        			TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
        			titleTextView.setText("You conquered Kyushu");

        			TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
        			messageTextView.setText("Congratulations. You get " +
        										myojiDataMap.get("item_name").toString() +
        										", and you have been appointed to the Official Court Rank of " +
        										officeRankName + "!");

					// 履歴に追加
    				myojiSengokuUserData.insertVillageHistory(
    						"You conquered Kyushu", 
    						"23"
    						);
    				
        			// 画像表示
        			String imageFolder = "";
        			try {
        				// Item kinds 2 and 3 share one folder. Any other kind leaves the folder
        				// empty, so the file name is looked up at the asset root.
        				if(myojiDataMap.get("item_kind").toString().equals("1")){
        					imageFolder = "item/1/";
        				}else if(myojiDataMap.get("item_kind").toString().equals("2")
        						|| myojiDataMap.get("item_kind").toString().equals("3")){
        					imageFolder = "item/2/";
        				}else if(myojiDataMap.get("item_kind").toString().equals("4")){
        					imageFolder = "item/4/";
        				}else if(myojiDataMap.get("item_kind").toString().equals("5")){
        					imageFolder = "item/5/";
        				}
        				
        		        // An asset that cannot be opened or decoded, or a missing map key, raises
        		        // an exception that the empty catch swallows, and the dialog then shows
        		        // without a picture.
        		        InputStream istream = getResources().getAssets().open(imageFolder + myojiDataMap.get("item_image").toString());
	
        		        // Bitmapを設定
        		        Bitmap bitmap = BitmapFactory.decodeStream(istream);
        		        SoftReference softReference = new SoftReference(bitmap);
        				ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
        				imageView.setImageBitmap((Bitmap)softReference.get());
	
        		        istream.close();
        			} catch (Exception e) {
					}

        			// OKボタンを設定
        			Button okButton = (Button)dialog.findViewById(R.id.okButton);
        			// OK goes back to the surrounding-village screen and finishes this activity.
        			okButton.setOnClickListener(new OnClickListener() {
        			    @Override
        			    public void onClick(View v) {
        					// 周辺の村画面へ戻る
        					Intent intent = new Intent(AroundVillage3AllianceActivity.this, AroundVillage3Activity.class);
        					startActivity(intent);
        					finish();
        			    }
        			});

        			dialog.show();
					
					
					
					
				}
				
			}
		}
	};
	
	/**
	 * Builds the share text with the allied family name, URL-encodes it as UTF-8 into a tweet link
	 * and opens it in a new task. Any exception, including an encoding error, is printed and the
	 * press does nothing more.
	 */
	OnClickListener tweetListener = new OnClickListener() {
	    public void onClick(View v) {
	    	try {
	        SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	        
		    	String message = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE #SengokuVillage";
		    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message, "utf-8")));
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    	startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};

	/**
	 * Same text as the tweet without the hashtag, passed URL-encoded as the feed dialog's
	 * description. The other query parameters are fixed.
	 */
	OnClickListener facebookListener = new OnClickListener() {
	    public void onClick(View v) {
	    	try {
	        SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	        
		    	String message = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE ";				
		    	Intent intent = new Intent(Intent.ACTION_VIEW, 
		    			Uri.parse("https://www.facebook.com/dialog/feed" + 
		    	"?app_id=YOUR_FACEBOOK_APP_ID" + 
		    	"&display=popup" + 
		    	"&description="+ URLEncoder.encode(message, "utf-8") +
		    	"&link=https%3A%2F%2Fwww.game-studio.example%2Flandingpage%2FSengoku1%2F" + 
		    	"&redirect_uri=https://www.game-studio.example")
		    			);
		    	
		    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    	startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};
	
	/**
	 * The outer catch handles encoding and launch errors, and the inner catch handles only the
	 * app-presence check.
	 */
	OnClickListener lineListener = new OnClickListener() {
	    public void onClick(View v) {
	    	try {
	    		PackageManager pm = getPackageManager();
	    		try{
	    			// getApplicationInfo throws NameNotFoundException when the app is not
	    			// installed, which jumps to the alert instead of firing a link nothing would
	    			// handle.
	    			pm.getApplicationInfo("jp.naver.line.android", 0);
	    	        SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			    	String message = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family https://play.google.com/store/apps/details?id=YOUR_APP_PACKAGE ";				
			    	Uri uri = Uri.parse("line://msg/" + "text/" + URLEncoder.encode(message, "utf-8"));
			    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    	startActivity(intent);
	    		}catch(PackageManager.NameNotFoundException e){
		    		// The alert is styled like the other dialogs, its OK button only closes it,
		    		// and touches outside do not close it.
		    		Context context = AroundVillage3AllianceActivity.this;
		    		ContextThemeWrapper cw = new ContextThemeWrapper(AroundVillage3AllianceActivity.this, R.style.MyDialogTheme);
		    		AlertDialog.Builder builder = new AlertDialog.Builder(cw);
		    		AlertDialog alertDialog = builder
		    				.setTitle("")
		    				.setMessage("LINE app not found")
		    				.setPositiveButton("OK", null)
		    				.show();
		    		alertDialog.setCanceledOnTouchOutside(false);

		    	}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	};
	
}
