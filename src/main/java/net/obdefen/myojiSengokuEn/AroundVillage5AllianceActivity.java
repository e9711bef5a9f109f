/*
 * Runs one alliance attempt with a neighbouring family, whose data arrives as a serializable map
 * in the launching intent; when that map is absent, the activity opens AroundVillageActivity
 * instead. A single next button drives three steps and uses its own label to mark the step: the
 * first click rolls the outcome from the family's compatibility, the second shows and records the
 * result, and the third leaves. The alliance field carries the roll from the first step to the
 * second. On success the user database gains the alliance and a history entry, and three share
 * buttons become usable. When allied plus controlled villages total exactly 12, a reward item, an
 * office rank and a result dialog are added before leaving.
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

public class AroundVillage5AllianceActivity extends TemplateGameMainActivity {
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb;
	SQLiteDatabase myojiSengokuUserDataDb;
    MediaPlayer shortSound;
	/**
	 * Written by the first click and read by the second, so the second click shows the same
	 * outcome that was rolled.
	 */
	boolean alliance = false;
	/**
	 * Read through toString on the keys "myoji", "compatibility" and "around_id", so each of these
	 * must be present or the handlers fail with a null dereference.
	 */
	Map aroundVillageMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village5_alliance);
		
		// On a restore the map is taken from the intent without the redirect that a fresh launch
		// gets for a missing key; either way, a null map is caught by the check below.
		if (savedInstanceState != null && ! savedInstanceState.isEmpty()) {
			if (getIntent().getExtras() != null) {
				aroundVillageMap = (Map) getIntent().getExtras().getSerializable("aroundVillageMap");
			}
		} else {
			
			if (getIntent().getExtras() != null) {
    			if (getIntent().getExtras().get("aroundVillageMap") == null) {
	            	Intent intent = new Intent(this, AroundVillageActivity.class);
					startActivity(intent);
					finish();
					return;
	            }
    			
    			aroundVillageMap = (Map) getIntent().getExtras().getSerializable("aroundVillageMap");
            }
		}
		
		// Also covers the case where the intent has no extras at all, which leaves the map null on
		// both paths.
		if (aroundVillageMap == null) {
			Intent intent = new Intent(this, AroundVillageActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		// Both helpers are shared instances built with the app's assets; this activity writes only
		// through their insert methods, not through the database handles it keeps.
		myojiSengokuData = MyojiSengokuData.getInstance(this, this.getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, this.getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        
        // SEの設定
        shortSound = MediaPlayer.create(this, R.raw.coin05);
				
		// 設定情報取得
		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        pref.edit();
        
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText("A messenger was sent to the " + aroundVillageMap.get("myoji").toString() + " family to negotiate an alliance");
        
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
	}
	
	/**
	 * Built when the activity is constructed, but it reads aroundVillageMap only at click time,
	 * after onCreate has filled it.
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		// ボタンインスタンスの取得
            Button nextButton = (Button) findViewById(R.id.nextButton);
    		
    		// 設定情報取得
            final SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            
    		TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
            
    		// The button label is the step state: the first branch sets it to "OK", the second to
    		// "Back", and any other label falls through to the leaving step.
    		if (nextButton.getText().equals("次へ")) {
    			// parseInt throws if "compatibility" is not a whole number. The arrest branch
    			// below parses the same value again.
    			int compatibility = Integer.parseInt(aroundVillageMap.get("compatibility").toString());
    			// Success needs compatibility plus a random value in [0, 30) to exceed 80. For
    			// example, 60 succeeds only when the random part exceeds 20, about one time in
    			// three. Any value of 50 or less can never succeed, because the sum stays below
    			// 80. Any value of 81 or more always succeeds.
    			if ((0 + compatibility + Math.random() * 30) > 80) {
    				commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Thank you for coming all this way. Our families should work together and overcome these chaotic times.");
    				alliance = true;
    			} else {
    				alliance = false;
    				// This threshold of 20 must stay equal to the arrest branch's below, so the refusal
    				// text and the later arrest text agree.
    				if (compatibility < 20) {
    					commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Foolishness. Someone arrest him!");
    				} else {
    					// A missing "myoji" preference yields an empty name in the message.
    					commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:We see no need for an alliance with " + pref.getString("myoji", "") + ". Please leave.");
    				}
    				
    			}
    			nextButton.setText("OK");
    		} else if (nextButton.getText().equals("OK")) {
    			// Reached only after the first step, so alliance holds that step's roll.
    			if (alliance) {
    				// マルチメディア音で再生
    				AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
    				am.getRingerMode();

    		        // Plays only while the "music" preference is "1"; the default of "1" means a
    		        // missing preference still plays the sound.
    		        if (shortSound != null && pref.getString("music", "1").equals("1")) {
    		            shortSound.start();

    		            shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		                @Override
    		                public void onCompletion(MediaPlayer mp) {
    		                }
    		            });
    		        }
    				
    				commentsTextView.setText("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family");
    				// 同盟する
    				myojiSengokuUserData.insertAroundVillage5(Integer.parseInt(aroundVillageMap.get("around_id").toString()), aroundVillageMap.get("myoji").toString(), "3");
    				
    				//画面切り替え
					TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
					// The share buttons live in this table, and their listeners are attached only
					// here, so they stay inactive unless an alliance forms.
					tableLayout.setVisibility(View.VISIBLE);
					
					Button tweetButton = (Button) findViewById(R.id.twitterButton);
		    		tweetButton.setOnClickListener(tweetListener);
		    		Button facebookButton = (Button) findViewById(R.id.facebookButton);
		    		facebookButton.setOnClickListener(facebookListener);
		    		Button lineButton = (Button) findViewById(R.id.lineButton);
		    		lineButton.setOnClickListener(lineListener);
    				
    				myojiSengokuUserData.insertVillageHistory("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family", "22");
    			} else {
    				// 失敗時は捕らえる
    				int compatibility = Integer.parseInt(aroundVillageMap.get("compatibility").toString());
    				// Same value and threshold as the first step, so a text about arrest follows
    				// only a refusal that already named an arrest.
    				if (compatibility < 20) {
    					commentsTextView.setText(pref.getString("myoji", "") + " family has been arrested by " + aroundVillageMap.get("myoji").toString() + " family, and has lost 1 person");
    				} else {
    					commentsTextView.setText("An attempt at an alliance with the " + aroundVillageMap.get("myoji").toString() + " family has failed");
    				}
    			}
    			nextButton.setText("Back");
    		} else {
    			// The check uses equality, so the reward runs only when controlled and allied
    			// villages together come to exactly 12; a smaller count goes straight back to
    			// AroundVillage5Activity.
    			int allianceAroundVillageCount = myojiSengokuUserData.getUnderControllAroundVillage5();
				allianceAroundVillageCount += myojiSengokuUserData.getAllianceAroundVillage5();
    			if (allianceAroundVillageCount == 12) {
    				SharedPreferences.Editor editor = pref.edit();

    				// 天下統一のご褒美を設定：相庵字型の兜
        			Map oneItemMap = new HashMap();
    	        	oneItemMap.put("item_id", 208);
    	        	oneItemMap.put("item_name", "Aizen-Styled Helmet");
    	    		oneItemMap.put("item_kind", "3");
    	    		oneItemMap.put("item_text", "A helmet that belonged to Naoe Kanetsugu");
    	    		oneItemMap.put("item_image", "208.png");
    	    		oneItemMap.put("item_effect", "4");
    	    		oneItemMap.put("item_effect_time", 0);
    	    		oneItemMap.put("item_effect_percent", 7);
    				
    				// The map built above is the only record passed here, and the same map
    				// supplies the item name and the image path for the dialog below.
    				myojiSengokuUserData.insertItem(oneItemMap);
    				
    				// 官位をセット
        			int rank = pref.getInt("officeRank", 0);
        			// The stored rank is only ever raised to 284, never lowered, and a history
        			// entry is written only when it changes; rank then holds whichever value is
        			// current for looking up the name.
        			if (pref.getInt("officeRank", 0) < 284) {
        				editor.putInt("officeRank", 284);
        				editor.commit();
        				
        				myojiSengokuUserData.insertOfficeRankHistory(myojiSengokuData.getByRank(284), 284);
        				rank = 284;
        			}
        			String officeRankName = myojiSengokuData.getByRank(rank);
        			
        			// 統一したらステータスダイアログ
    				Dialog resultDialog = new Dialog(new ContextThemeWrapper(AroundVillage5AllianceActivity.this, R.style.MyDialogTheme));
    				resultDialog.setContentView(R.layout.result_dialog);
    				resultDialog.setTitle(null);
    				// The dialog cannot be dismissed without its button, so the user leaves the
    				// screen only through the OK handler below, which opens
    				// AroundVillage5Activity.
    				resultDialog.setCancelable(false);
    				TextView titleTextView = (TextView) resultDialog.findViewById(R.id.titleTextView);
    				titleTextView.setText("You conquered Kanto");
    				TextView messageTextView = (TextView) resultDialog.findViewById(R.id.messageTextView);
    				messageTextView.setText("Congratulations. You get " + oneItemMap.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + officeRankName + "!");
    				
    				myojiSengokuUserData.insertVillageHistory("You conquered Kanto", "23");
    				
    				try {
    					// 表示するイメージを選択
    		    		String itemFolder = "";
    					// Picks the asset folder by item_kind, with kinds "2" and "3" sharing one
    					// folder; the reward here has kind "3", so its image is read as
    					// item/2/208.png. An unmatched kind leaves the folder empty, so the bare
    					// file name is opened.
    					if (oneItemMap.get("item_kind").toString().equals("1")) {
    		    			itemFolder = "item/1/";
    		    		} else if (oneItemMap.get("item_kind").toString().equals("2")
    		    				|| oneItemMap.get("item_kind").toString().equals("3")) {
    		    			itemFolder = "item/2/";
    		    		} else if (oneItemMap.get("item_kind").toString().equals("4")) {
    		    			itemFolder = "item/4/";
    		    		} else if (oneItemMap.get("item_kind").toString().equals("5")) {
    		    			itemFolder = "item/5/";
    		    		}
    					// If opening or decoding fails, the catch below swallows the error and the
    					// dialog still shows, just without an image.
    					InputStream is = getResources().getAssets().open(itemFolder + oneItemMap.get("item_image").toString());
    					Bitmap bm = BitmapFactory.decodeStream(is);
    					SoftReference imageRef = new SoftReference(bm);
    					 
    					ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
    					imageView.setImageBitmap((Bitmap) imageRef.get());
    					is.close();
    		    	} catch (Exception e) {
    		    	}
    				
    				Button okButton = (Button) resultDialog.findViewById(R.id.okButton);
    				okButton.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						Intent intent = new Intent(AroundVillage5AllianceActivity.this, AroundVillage5Activity.class);
    						startActivity(intent);
    						finish();
    					}
    				});
    				
    				resultDialog.show();
    			} else {
    				Intent intent = new Intent(AroundVillage5AllianceActivity.this, AroundVillage5Activity.class);
    	            startActivity(intent);
    	            finish();
    			}
    		}
    	}
    };
    
    /**
     * All three share handlers build the same base message from the family name and differ only in
     * where they send it. Each one catches every exception and only prints the trace.
     */
    View.OnClickListener tweetListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	try {
		    	// 設定情報
				getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// メッセージを作成
				String allianceMessage = "【Sengoku Village】";
				allianceMessage += "An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family ";
				allianceMessage += "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
				allianceMessage += "#SengokuVillage";
				// ツイッターに遷移
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(allianceMessage, "utf-8")));
		        // These flags start the viewer in a new task, separate from the game's own task.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(intent);

	    	} catch (Exception e){
	    		e.printStackTrace();
	    	}
	    }
	};
	
	View.OnClickListener facebookListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	try {
		    	// 設定情報
				getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// メッセージを作成
				String allianceMessage = "【Sengoku Village】";
				allianceMessage += "An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family ";
				allianceMessage += "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
				// Facebookに遷移
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed"
		        		+ "?app_id=YOUR_FACEBOOK_APP_ID"
		        		+ "&display=popup"
		        		+ "&description=" + URLEncoder.encode(allianceMessage, "utf-8")
		        		+ "&link=https%3A%2F%2Fwww.studio.example%2Flandingpage%2FSengoku1%2F"
		        		+ "&redirect_uri=https://village.example"));
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(intent);

	    	} catch (Exception e){
	    		e.printStackTrace();
	    	}
	    }
	};
	
	View.OnClickListener lineListener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	try {
	    		
		        // LINEがインストールされているかチェック
		        PackageManager manager = getPackageManager();
		        try {
		            // Used only as a presence check: getApplicationInfo throws
		            // NameNotFoundException when the package is missing, which sends control to
		            // the notice dialog instead of a LINE intent.
		            manager.getApplicationInfo("jp.naver.line.android", 0);
		            // LINE has installed on this device.
			    	// 設定情報
					getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					// メッセージを作成
					String allianceMessage = "【Sengoku Village】";
					allianceMessage += "An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family ";
					allianceMessage += "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
			        // The encoded message is appended as the path of a line scheme URI; this
			        // intent is sent only when the package check above has passed.
			        Uri lineIntentUri = Uri.parse("line://msg/text/" +URLEncoder.encode(allianceMessage, "utf-8"));
		            Intent lineIntent = new Intent(Intent.ACTION_VIEW, lineIntentUri);
		            lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		            startActivity(lineIntent);
		        } catch (PackageManager.NameNotFoundException e) {
		            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(AroundVillage5AllianceActivity.this, R.style.MyDialogTheme);
		            new AlertDialog.Builder(contextThemeWrapper)
		            .setTitle("")
		            .setMessage("LINE app not found")
		            .setPositiveButton("OK", null)
		            .show()
		            .setCanceledOnTouchOutside(false);
		        }

	    	} catch (Exception e){
	    		e.printStackTrace();
	    	}
	    }
	};

	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onDestroy() {
		// Releasing the player frees its media resources, and nulling the field makes the sound
		// check in the button handler skip playback if it ever runs afterward.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}
}
