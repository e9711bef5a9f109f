/*
 * Shows a villager's thanks using the saved "myoji" preference, then on the first next-button
 * press adds the item fetched with key 579 once for each building counted under 577, shows a
 * dialog with the item's picture, plays a sound if music is enabled and records a history entry.
 * The scene counter splits nextListener into a grant step followed by a step that returns to
 * VillageActivity. treasureMap carries the granted item from the grant step to the Twitter,
 * Facebook and LINE listeners, which are wired up only after the grant. The data helpers are
 * obtained in onCreate, and shortSound2 lives from onCreate until onDestroy releases it.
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

/**
 * Package-private fields are written by onCreate and by the click listeners, all of which run on
 * the main thread.
 */
public class PeachActivity extends TemplateGameMainActivity {
	
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	MediaPlayer shortSound2;

	
	String myoji;
	int rank;
	
	/**
	 * Map of the granted item's columns, keyed by "item_text", "item_kind" and "item_image"; it is
	 * null before the first next click.
	 */
	Map treasureMap;
	
	/**
	 * 1 means the grant is still pending, and 2 or more means the next click leaves for
	 * VillageActivity; onCreate always starts it at 1, and it is not kept across recreation.
	 */
	int scene;
	
    /***************************************************************************
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.fruits);
        
        scene = 1;
        
        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

        // データベースを取得

		/* 戦国村データベース */
		this.myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		// The helpers are kept in fields so that the grant step can query counts and insert rows
		// later.
		this.myojiSengokuDataDb = this.myojiSengokuData.getReadableDatabase();
		/* 戦国村ユーザーデータベース */
		this.myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		this.myojiSengokuUserDataDb = this.myojiSengokuUserData.getReadableDatabase();        
        
        // MediaPlayer.create returns null if the sound cannot be prepared, which is why onDestroy
        // and the grant step test shortSound2 for null.
        shortSound2 = MediaPlayer.create(this, R.raw.jump09);
        
    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        
    	TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
    	// The greeting uses the empty-string default when no "myoji" preference exists.
    	commentsTextView.setText(prefs.getString("myoji", "") + ". Thank you for governing the village. As a token of appreciation, I have brought some fruit from the peach tree.");

    }

     /***************************************************************************
      * 
      * @see android.app.Activity#onStart()
      */
    @Override
    public void onStart() {

        super.onStart();

    }

     /***************************************************************************
      * 
      * @see android.app.Activity#onStop()
      */
    @Override
    public void onStop(){

        super.onStop();

    }

    /***************************************************************************
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Releases the player's native resources and clears the field so that no later code
        // touches a released player.
        if (shortSound2 != null) {
            shortSound2.release();
            shortSound2 = null;
        }
        super.onDestroy();
    }

    /**
     * Shares the receipt through the Twitter web intent; exceptions, including an unhandled URL,
     * are printed and otherwise ignored.
     */
    View.OnClickListener tweetListener =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				
				
				// A null "item_text" becomes the text "null" through concatenation rather than
				// causing an exception.
				String temp = "【Sengoku Village】You have received " + treasureMap.get("item_text") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
				
				Uri uri;
				// Encoding puts spaces, brackets and the hashtag safely inside the text query
				// parameter.
				uri = Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(temp, "utf-8"));
		    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    	// These flags launch the viewer in its own new task instead of stacking it on this
		    	// activity.
		    	intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(intent);
				      	
			} catch(Exception e) {
			e.printStackTrace();
			} 	
		}
    };
    
    /**
     * Sends the message without the hashtag as the encoded description of a Facebook feed dialog
     * that has fixed link and redirect values.
     */
    View.OnClickListener facebookListener= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				
				
				String temp = "【Sengoku Village】You have received " + treasureMap.get("item_text") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
				
		    	Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(temp, "utf-8") + "&link=https%3A%2F%2Fwww.game-studio.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://village-site.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				      	
			} catch(Exception e) {
			e.printStackTrace();
			} 	
		}
    };
    
    /**
     * Looks up the LINE package before sharing; a NameNotFoundException only clears isInstalled,
     * so the alert path handles the missing app.
     */
    View.OnClickListener lineListener= new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				
				
				boolean isInstalled = true;
				PackageManager pm = getPackageManager();
				try {
					pm.getApplicationInfo("jp.naver.line.android", 0);
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
					isInstalled = false;
				}
				if(isInstalled){
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
										
					
					String temp = "【Sengoku Village】You have received " + treasureMap.get("item_text") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
										
					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(temp, "utf-8"));
					
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							
					intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					ContextThemeWrapper contextWrapper = new ContextThemeWrapper(PeachActivity.this, R.style.MyDialogTheme);
					AlertDialog alertDialog = new AlertDialog.Builder(contextWrapper)
					.setTitle("")
					.setMessage("LINE app not found")
					.setPositiveButton("OK", null)
					.show();
					// Set after show(), so the alert cannot be dismissed by tapping outside it.
					alertDialog.setCanceledOnTouchOutside(false);

				}
				      				      	
			} catch(Exception e) {
			e.printStackTrace();
			} 	
		}
    };
    
	/**
	 * Handles both steps chosen by scene, and the final increment happens on either branch.
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {
			
	        	Button nextButton = (Button)findViewById(R.id.nextButton);
	        	
	        	// Grant step. The bound calls both count methods again on every iteration.
	        	// Example: if getBuildingCount(577) returns 0 and getBuildingCount2(577) returns
	        	// 2, the same map is inserted twice; if both return 0, nothing is inserted, yet
	        	// the receipt, dialog and history row are still produced.
	        	if (scene == 1) {
	        		// 宝を手に入れる
	        		
	        		// 使用するアイテムのMap配列
	        		treasureMap = myojiSengokuData.getItem(579);
	        		
	        		// 建物の数の分だけアイテムを手に入れる
	        		for (int i = 0;i < myojiSengokuUserData.getBuildingCount(577) + myojiSengokuUserData.getBuildingCount2(577);i++) {
	        			// アイテム獲得
	        			myojiSengokuUserData.insertItem(treasureMap);
	        		}
	        		
	        		// Replaces the greeting with the receipt text and relabels the next button as
	        		// OK for the exit step.
	        		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
	        		commentsTextView.setText("You have received " + treasureMap.get("item_text") + " from the villager!");
	        		
	            	nextButton.setText("OK");
	        		TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
	        		// The sharing table is shown, and its buttons get listeners, only after
	        		// treasureMap has been assigned.
	        		tableLayout.setVisibility(View.VISIBLE);
	        		
		        	Button button01 = (Button)findViewById(R.id.twitterButton);
		        	button01.setOnClickListener(tweetListener);
		        	
		        	button01 = (Button)findViewById(R.id.facebookButton);
		        	button01.setOnClickListener(facebookListener);
		        	
		        	button01 = (Button)findViewById(R.id.lineButton);
		        	button01.setOnClickListener(lineListener);
		        	
		        	
					// 獲得ダイアログを出す
					ContextThemeWrapper contextWrapper = new ContextThemeWrapper(PeachActivity.this, R.style.MyDialogTheme);
					final Dialog resultDialog = new Dialog(contextWrapper);
					resultDialog.setContentView(R.layout.result_dialog);
					resultDialog.setTitle(null);
					
					// Titleを設定
					TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
					titleTextView.setText("");
					
					// Messageを設定
					TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
					messageTextView.setText("You have received " + treasureMap.get("item_text") + " from the villager!");
													
					// Imageを読み込んで表示
					try {
						
						InputStream is;
						String cate_path01 = "";
						
						// Chooses the asset folder from item_kind, with "3" using "item/2/" like
						// "2". Any other value leaves the prefix empty, so the image is opened
						// from the assets root. A null kind throws, and the silent catch leaves
						// the dialog without an image.
						if (treasureMap.get("item_kind").toString().equals("1")) {
							cate_path01 = "item/1/";
						} else if (treasureMap.get("item_kind").toString().equals("2")) {
							cate_path01 = "item/2/";
						} else if (treasureMap.get("item_kind").toString().equals("3")) {
							cate_path01 = "item/2/";
						} else if (treasureMap.get("item_kind").toString().equals("4")) {
							cate_path01 = "item/4/";
						} else if (treasureMap.get("item_kind").toString().equals("5")) {
							cate_path01 = "item/5/";
						}

						is = getResources().getAssets().open(cate_path01 + treasureMap.get("item_image").toString());
						
			       		// If the stream cannot be decoded, decodeStream returns null, and the
			       		// ImageView is set to show nothing.
			       		Bitmap bitmap01=BitmapFactory.decodeStream(is);
						// get() is called on the next statement, after which the ImageView holds
						// the bitmap itself.
						SoftReference<Bitmap> srbitmap01=new SoftReference<Bitmap>(bitmap01);
						bitmap01 = null;
						((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap(srbitmap01.get());
						is.close();
					} catch (Exception e) {

					}
					
					// OKボタンにリスナーをセットする（匿名クラス）
					resultDialog.findViewById(R.id.okButton).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								resultDialog.dismiss();
							}
						}
					);
					
					// Dialogを表示
					resultDialog.show();
					
			    	// Sound plays when the "music" preference equals "1", which is also the value
			    	// used when the preference is absent.
			    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			        AudioManager manager = (AudioManager)getSystemService(AUDIO_SERVICE);
			        manager.getRingerMode();
			        
			        if (shortSound2 != null) {
			        	if (prefs.getString("music", "1").equals("1")) {
					        shortSound2.start();
					        shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					        public void onCompletion(MediaPlayer mp) {
					        }
					        });
			        	}
			        }
	        		// イベント完了コミュニケーション生成
	        		myojiSengokuUserData.insertVillageHistory("You have received " + treasureMap.get("item_text") + " from the villager!" , "31");
	        		
	        		
	        	} else {
	        		// Later presses go back to VillageActivity, and finish() keeps back navigation
	        		// from reopening this screen.
	        		Intent intent = new Intent(PeachActivity.this, VillageActivity.class);
	        	    startActivity(intent);
	        	    finish();
	        	}
	

	        	// After the grant the counter becomes 2, so every further click takes the else
	        	// branch.
	        	scene ++;
		}
	};

}
