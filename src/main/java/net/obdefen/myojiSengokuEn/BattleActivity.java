/*
 * Runs one random raid against the player's village. onCreate draws an enemy surname record and a
 * head count, scales the shown enemy size with the village population, and loads the equipped
 * items and their offense and defense percentages from the user database. The player can flee
 * through escapeListener, which charges a loss of rice or residents at once, or fight through
 * startListener, which builds two shrinking gauges and starts a Timer whose task posts battle() to
 * the main thread every 1.5 seconds. battle() alternates village and enemy hits by turn parity
 * until one gauge reaches zero. It then stops the timer and shows either a victory panel, whose OK
 * button runs okListener for a reward or a migration offer, or a defeat dialog with its penalty.
 * Most exits open VillageActivity and finish this screen; non-premium players get an interstitial
 * preloaded in onCreate and shown on some of the victory exits.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;

/**
 * Battle state lives in fields shared by onCreate, the click listeners, battle() and the timer
 * task, so these must be set in that order: onCreate first, then startListener, then the ticks.
 */
public class BattleActivity extends TemplateActivity {
	@SuppressWarnings("unused")
	private InterstitialAd interstitial;
	/**
	 * Row for the randomly drawn enemy surname; onCreate reads its myoji_kanji and famous keys
	 * from it.
	 */
	Map myojiMap;
	
	/**
	 * Both gauges stay null until startListener runs; battle() treats each gauge's pixel width as
	 * that side's remaining strength.
	 */
	View enemyGaugeView;
	View villageGaugeView;
	/**
	 * Read-only game data such as surnames and items, kept next to the player's own data below,
	 * which the listeners and battle() also write to.
	 */
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuUserDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battle);
        // Both helpers are obtained through getInstance with the asset manager, and their readable
        // databases are kept in fields for the rest of the screen's life.
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        // Created once here and released in onDestroy; battle() checks each player for null before
        // starting it.
        shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
        // Math.random() * 9999 lies in [0, 9999), so the id drawn is 1 to 9999 inclusive.
        myojiMap = myojiSengokuData.getMyoji((int) (Math.random() * 9999) + 1);
        enemyMyoji = myojiMap.get("myoji_kanji").toString();
        // Real enemy size, 1 to 3. This is the number that can later join the village in
        // okListener, while dispEnemyNum is only shown in text.
        enemyNum = (int) (Math.random() * 3) + 1;
        // "1" here doubles every enemy hit in battle().
        famous = myojiMap.get("famous").toString();
        
        // The shown enemy size grows with the village so that large villages appear to face large
        // raids.
        int residentNum = myojiSengokuUserData.getPopulation();
        dispEnemyNum = enemyNum;
        // Example: enemyNum 2 and 150 residents with a random draw of 40 gives 20 + 150 - 40 = 130
        // shown people.
        if(residentNum > 100){
        	dispEnemyNum = enemyNum*10 + residentNum - (int)(Math.random() * 100);
        }else if(residentNum > 50){
        	dispEnemyNum = enemyNum*10 + (int)(Math.random() * residentNum);
        }else if(residentNum > 5){
        	dispEnemyNum += 2;
        }
        ((TextView)findViewById(R.id.enemyTextView)).setText("Enemy information:" + enemyMyoji + " family, " + dispEnemyNum + " people");
        
		// Equipped items; only their images are placed here, while their effects are read
		// separately below.
		List fitItems = myojiSengokuUserData.getFitItems();
		StringBuilder sb = new StringBuilder();
		
		// With no equipped item the village line reads "Village:No item".
		if(fitItems.size() == 0){
			sb.append("No item");
		}else{
			int itemOffset = 0;
			for(int i = 0; i < fitItems.size(); i++){
				// The layout has four item image slots, so entries past the fourth are skipped,
				// though the loop still walks the whole list.
				if(i >= 4){
					continue;
				}
				Map itemMap = (Map)fitItems.get(i);
				try{
					String itemFolder = "";
					// Kinds 2 and 3 share one folder. Any kind outside 1 to 6 leaves the prefix
					// empty, so the image name is looked up at the asset root.
					if (itemMap.get("item_kind").toString().equals("1")) {
						itemFolder = "item/1/";
					} else if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
						itemFolder = "item/2/";
					} else if (itemMap.get("item_kind").toString().equals("4")) {
						itemFolder = "item/4/";
					} else if (itemMap.get("item_kind").toString().equals("5")) {
						itemFolder = "item/5/";
					} else if (itemMap.get("item_kind").toString().equals("6")) {
						itemFolder = "item/6/";
					}

					// Opening throws if the asset is missing; the catch below then leaves that
					// slot showing whatever the layout put there.
					InputStream istr3 = getResources().getAssets().open(itemFolder + itemMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(istr3);
					// get() is called while the local bitmap still holds a strong reference, so
					// the soft reference cannot have been cleared yet.
					SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
					FrameLayout.LayoutParams itemImageViewParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (30 * scaledDensity));
					itemImageViewParams.gravity = Gravity.LEFT | Gravity.TOP;
					itemImageViewParams.setMargins((int) ((125 + itemOffset * 30) * scaledDensity), (int) (15 * scaledDensity), 0, 0);
					istr3.close();
					// The slot is picked by list index i, so item i always lands in image view i +
					// 1.
					if(i == 0){
						ImageView itemImageView = ((ImageView) findViewById(R.id.itemImageView1));
						itemImageView.setImageBitmap(softBitmap.get());
					}else if(i == 1){
						ImageView itemImageView = ((ImageView) findViewById(R.id.itemImageView2));
						itemImageView.setImageBitmap(softBitmap.get());
					}else if(i == 2){
						ImageView itemImageView = ((ImageView) findViewById(R.id.itemImageView3));
						itemImageView.setImageBitmap(softBitmap.get());
					}else if(i == 3){
						ImageView itemImageView = ((ImageView) findViewById(R.id.itemImageView4));
						itemImageView.setImageBitmap(softBitmap.get());
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// The offset advances even after a failed load, so later items keep their place.
				itemOffset++;
			}
		}

		TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
		villageTextView.setText("Village:" + sb.toString());
        
		turn = 0;
        // tmp is 0 to 9: 0 gives enemy2 (10 percent), 1 to 3 enemy3 (30 percent), 4 to 7 enemy4
        // (40 percent), 8 or 9 enemy5 (20 percent).
        int tmp = (int)(Math.random() * 10);
        ImageView enemyImageView = ((ImageView)findViewById(R.id.enemyImageView));
        if(tmp < 1){
        	enemyImageView.setImageResource(R.drawable.enemy2);
        }else if(tmp < 4){
        	enemyImageView.setImageResource(R.drawable.enemy3);
        }else if(tmp < 8){
        	enemyImageView.setImageResource(R.drawable.enemy4);
        }else if(tmp < 10){
        	enemyImageView.setImageResource(R.drawable.enemy5);
        }
        
		// Both values are percentages applied to damage in battle(); defense adds equipped items
		// and two building sources.
		itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
		itemEffectDefense = myojiSengokuUserData.getFitEffectDefense() + myojiSengokuUserData.getBuildingDefense() + myojiSengokuUserData.getBuildingDefense2();
		
    	ImageView star1ImageView = (ImageView)findViewById(R.id.star1ImageView);
    	// The operands are doubles, so the division is not truncated: 12 + 3 = 15 shows "x 3",
    	// while 16 gives 3.2 and shows "x 4".
    	int powNum = (int)Math.ceil((itemEffectDefense + itemEffectOffense) / 5);
    	((FontFitTextView)findViewById(R.id.powerRateTextView)).setText("x " + Integer.toString(powNum));
		
		// Holds the display density, so each dp size used below becomes density pixels.
		scaledDensity = getResources().getDisplayMetrics().density;
		Button startButton = (Button) findViewById(R.id.startButton);
    	// Fight or flee; tapping the village line opens the equipped item list.
    	startButton.setOnClickListener(startListener);
		Button escapeButton = (Button) findViewById(R.id.escapeButton);
    	escapeButton.setOnClickListener(escapeListener);
    	villageTextView.setOnClickListener(itemListener);
    	// Only non-premium players load an interstitial; for premium players interstitial stays
    	// null and every show call is skipped.
    	if(((MyojiSengokuEnApplication)getApplication()).isPremium.equals("0")){
    		loadInterstitial();
    	}
	}
    
	/**
	 * Battle music starts on each resume, so it comes back after the screen returns from another
	 * app.
	 */
	@Override  
	protected void onResume() {  
		super.onResume();  
		//BGM再生ここから--------------------------------------  
		BgmManager.getInstance(this).playSound(R.raw.samurai_sword);      
		//ここまで----------------------------------------  
	}
	/**
	 * Pausing only flags the music for stopping; onStop decides whether to actually stop it.
	 */
	@Override  
	protected void onPause() {  
		super.onPause();  
		//BGM停止ここから--------------------------------------  
		BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);  
		//ここまで--------------------------------------  
	}
	/**
	 * Stops the battle clock and drops queued work before releasing the sounds, so no tick can
	 * call start() on a released player.
	 */
	@Override  
	public void onDestroy(){  
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		// Removes battle() runnables already posted by the timer thread, so none runs against
		// views after destroy.
		mHandler.removeCallbacksAndMessages(null);
		if(shortSoundHit != null){
			shortSoundHit.release();
			shortSoundHit = null;
		}
		if(shortSoundWin != null){
			shortSoundWin.release();
			shortSoundWin = null;
		}
		super.onDestroy();  
	}
	@Override  
	public void onStart() {  
		super.onStart();  
	}
	@Override  
	public void onStop() {  
		super.onStop();  
		//BGM停止ここから--------------------------------------  
		if(BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED){    
			BgmManager.getInstance(this).playSound(-1);  
		}      
		//ここまで--------------------------------------  
	}

    // インタースティシャル広告の読み込み
  	public void loadInterstitial(){
  		// Loaded at onCreate so an ad can be ready by the time a victory dialog is closed.
  		AdRequest adRequest = new AdRequest.Builder().build();
  		// Attached to the loaded ad; clearing the field on dismissal means a shown ad is never
  		// shown a second time.
  		FullScreenContentCallback fullScreenContentCallback =
  			    new FullScreenContentCallback() {
  			        @Override
  			        public void onAdDismissedFullScreenContent() {
  			            interstitial = null;
  			        }
  		};
  			    
  		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
  		    new InterstitialAdLoadCallback() {
  		        @Override
  		        public void onAdLoaded(InterstitialAd interstitialAd) {
  		            interstitial = interstitialAd;
  		            interstitial.setFullScreenContentCallback(fullScreenContentCallback);
  		        }
  		        // A failed load leaves interstitial null, so showInterstitial does nothing and no
  		        // retry is made here.
  		        @Override
  		        public void onAdFailedToLoad(LoadAdError loadAdError) {
  		        }
  		});
  	}
  	/**
  	 * Safe to call at any time: with no loaded ad it returns without doing anything.
  	 */
  	public void showInterstitial(){
        if (interstitial != null) {
        	interstitial.show(this);   
        }
  	}
  	
    /**
     * Fleeing skips the fight but still charges a penalty, picked in the same way as the defeat
     * branch of battle().
     */
    View.OnClickListener escapeListener = new View.OnClickListener() {
		public void onClick(View v) {
			int residentNum = myojiSengokuUserData.getPopulation();
			int eventKind = 0;// 1:住民の連れ去り 2:建物の破壊
			long looseIne = 0;
			int loosePopulation = 0;
			Map loosePopulationMap = null;
			
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        
			// Only villages of 1000 or more residents can lose people; random * 100 >= 60 holds
			// for 40 of the 100 values, a 40 percent chance.
			if (residentNum >= 1000) {
				if((int)(Math.random() * 100) >= 60){
					// ランダムで集落を選出
					loosePopulationMap = myojiSengokuUserData.getAwayResident();
					// A null or empty map keeps eventKind 0, so the player loses rice instead.
					// Unlike the defeat branch, no famous-family check is made here.
					if(loosePopulationMap != null && loosePopulationMap.size() != 0){
						eventKind = 1;
					}
				}
			}

    		// The balance is read once; both the new balance and the history entry are derived
    		// from this value.
    		long inePoints = IneCrypt.getInePoints(BattleActivity.this);
			
			if (eventKind == 0) {
				// Example: 2000 residents gives random * 111 + 10, a loss of 10 to 120; at 1000 or
				// fewer the loss is 10 to 100.
				if(residentNum > 1000){
					looseIne = ((int)(Math.random() * (91 + residentNum / 100))) + 10;
				}else{
					looseIne = ((int)(Math.random() * 91)) + 10;
				}
				// Capped at the current balance, so the new balance is never below zero when the
				// old one was not.
				if(looseIne > inePoints){
					looseIne = inePoints;
				}
				
	    		IneCrypt.setInePoints(BattleActivity.this, inePoints - looseIne);
				editor.commit();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
				// Not cancelable and not closed by an outside touch, so the OK handler, and with
				// it the move to VillageActivity, is the only way out.
				alert.setCancelable(false);
				alert.setTitle("");
				alert.setMessage(dispEnemyNum + " people from the " + enemyMyoji + " family have taken " + looseIne + " Rice");
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface alert, int whichButton) {
						Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
						startActivity(intent);
						finish();
					}
				});
				alert.show().setCanceledOnTouchOutside(false);
				// Logged after the dialog is shown, with a negative amount and the balance already
				// written above.
				myojiSengokuUserData.insertIneUseHistory("6", "Run", "", "ine2.png", -looseIne, inePoints - looseIne);
			} else if (eventKind == 1) {
				// Starts as the whole family, and keeps that value in the delete branch, so the
				// message reports every person lost.
				loosePopulation = Integer.parseInt(loosePopulationMap.get("population").toString());
				// Over 20 people: 10 to 14 leave. 10 or fewer: the whole surname is deleted. 11 to
				// 20: 5 to 7 leave.
				if (Integer.parseInt(loosePopulationMap.get("population").toString()) > 20) {
					loosePopulation = 10 + (int) (Math.random() * 5);
					myojiSengokuUserData.decreaseResident(loosePopulationMap.get("myoji").toString(), loosePopulation);
				} else if (Integer.parseInt(loosePopulationMap.get("population").toString()) <= 10) {
					myojiSengokuUserData.deleteMyoji(loosePopulationMap.get("myoji").toString());
				} else {
					loosePopulation = 5 + (int) (Math.random() * 3);
					myojiSengokuUserData.decreaseResident(loosePopulationMap.get("myoji").toString(), loosePopulation);
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
				alert.setCancelable(false);
				alert.setTitle("");
				alert.setMessage(loosePopulation + " people have been taken by the " + loosePopulationMap.get("myoji").toString() + " family");
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface alert, int whichButton) {
						Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
						startActivity(intent);
						finish();
					}
				});
				alert.show().setCanceledOnTouchOutside(false);
			} else if (eventKind == 2) {
				myojiSengokuUserData.deleteBuilding(Integer.parseInt(loosePopulationMap.get("position_x").toString()), Integer.parseInt(loosePopulationMap.get("position_y").toString()));
				AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
				alert.setCancelable(false);
				alert.setTitle("");
				alert.setMessage(enemyMyoji + "家に" + loosePopulationMap.get("item_name").toString() + "が破壊されました");
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface alert, int whichButton) {
						Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
						startActivity(intent);
						finish();
					}
				});
				alert.show().setCanceledOnTouchOutside(false);
			}
		}
	};
	
	/**
	 * Hides the pre-battle screen, builds the battle display in code, and starts the tick timer.
	 * The start button is hidden here, so this runs once per screen.
	 */
	View.OnClickListener startListener = new View.OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.titleTextView)).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.enemyTextView)).setVisibility(View.INVISIBLE);
			((FrameLayout)findViewById(R.id.villageFrameLayout)).setVisibility(View.INVISIBLE);
			((Button)findViewById(R.id.startButton)).setVisibility(View.INVISIBLE);
			((Button)findViewById(R.id.escapeButton)).setVisibility(View.INVISIBLE);
			
			// Red enemy gauge, 200 dp wide; its width is the enemy's remaining strength and is
			// read back by battle().
			enemyGaugeView = new View(BattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
			FrameLayout.LayoutParams enemyGaugeViewParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity), (int) (20 * scaledDensity));
			enemyGaugeViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyGaugeViewParams.setMargins((int) (60 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(enemyGaugeViewParams);

			// Blue village gauge, built like the enemy one but placed lower on the screen.
			villageGaugeView = new View(BattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			FrameLayout.LayoutParams villageGaugeViewParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity), (int) (20 * scaledDensity));
			villageGaugeViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			villageGaugeViewParams.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(villageGaugeViewParams);
			
			// Every view built here goes into the same FrameLayout and is placed by top-left
			// margins in dp.
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
			frameLayout.addView(enemyGaugeView);
			frameLayout.addView(villageGaugeView);
			
			TextView enemyInfoView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams enemyInfoViewParams = new FrameLayout.LayoutParams((int) (260 * scaledDensity), (int) (20 * scaledDensity));
			enemyInfoViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyInfoViewParams.setMargins((int) (30 * scaledDensity), (int) (20 * scaledDensity), 0, 0);
			enemyInfoView.setLayoutParams(enemyInfoViewParams);
			enemyInfoView.setText("Enemy:" + enemyMyoji + " family, " + dispEnemyNum + " people");
			frameLayout.addView(enemyInfoView);
			
			TextView enemyPowerLabelView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams enemyPowerLabelViewParams = new FrameLayout.LayoutParams((int) (80 * scaledDensity), (int) (20 * scaledDensity));
			enemyPowerLabelViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyPowerLabelViewParams.setMargins((int) (60 * scaledDensity), (int) (40 * scaledDensity), 0, 0);
			enemyPowerLabelView.setLayoutParams(enemyPowerLabelViewParams);
			enemyPowerLabelView.setText("Power level");
			frameLayout.addView(enemyPowerLabelView);
			
			TextView enemyMinLabelView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams enemyMinLabelViewParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (20 * scaledDensity));
			enemyMinLabelViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyMinLabelViewParams.setMargins((int) (30 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
			enemyMinLabelView.setLayoutParams(enemyMinLabelViewParams);
			enemyMinLabelView.setText("0%");
			frameLayout.addView(enemyMinLabelView);
			
			TextView enemyMaxLabelView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams enemyMaxLabelViewParams = new FrameLayout.LayoutParams((int) (50 * scaledDensity), (int) (20 * scaledDensity));
			enemyMaxLabelViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyMaxLabelViewParams.setMargins((int) (270 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
			enemyMaxLabelView.setLayoutParams(enemyMaxLabelViewParams);
			enemyMaxLabelView.setText("100%");
			frameLayout.addView(enemyMaxLabelView);
			
			TextView villageInfoView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams villageInfoViewParams = new FrameLayout.LayoutParams((int) (260 * scaledDensity), (int) (20 * scaledDensity));
			villageInfoViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			villageInfoViewParams.setMargins((int) (30 * scaledDensity), (int) (360 * scaledDensity), 0, 0);
			villageInfoView.setLayoutParams(villageInfoViewParams);
			villageInfoView.setText("Village Defence Force");
			frameLayout.addView(villageInfoView);
			
			TextView villagePowerLabelView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams villagePowerLabelViewParams = new FrameLayout.LayoutParams((int) (80 * scaledDensity), (int) (20 * scaledDensity));
			villagePowerLabelViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			villagePowerLabelViewParams.setMargins((int) (60 * scaledDensity), (int) (380 * scaledDensity), 0, 0);
			villagePowerLabelView.setLayoutParams(villagePowerLabelViewParams);
			villagePowerLabelView.setText("Power level");
			frameLayout.addView(villagePowerLabelView);
			
			TextView villageMinLabelView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams villageMinLabelViewParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (20 * scaledDensity));
			villageMinLabelViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			villageMinLabelViewParams.setMargins((int) (30 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
			villageMinLabelView.setLayoutParams(villageMinLabelViewParams);
			villageMinLabelView.setText("0%");
			frameLayout.addView(villageMinLabelView);
			
			TextView villageMaxLabelView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams villageMaxLabelViewParams = new FrameLayout.LayoutParams((int) (50 * scaledDensity), (int) (20 * scaledDensity));
			villageMaxLabelViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			villageMaxLabelViewParams.setMargins((int) (270 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
			villageMaxLabelView.setLayoutParams(villageMaxLabelViewParams);
			villageMaxLabelView.setText("100%");
			frameLayout.addView(villageMaxLabelView);
			
			// Kept in a field because battle() rewrites its text on each turn.
			attackTextView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams attackTextViewParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity), (int) (60 * scaledDensity));
			attackTextViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			attackTextViewParams.setMargins((int) (40 * scaledDensity), (int) (280 * scaledDensity), 0, 0);
			attackTextView.setLayoutParams(attackTextViewParams);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			frameLayout.addView(attackTextView);
			
			// タイマーインスタンス生成
			timerTask = new MyTimerTask();
			// A daemon Timer thread runs the task after 1000 ms and then every 1500 ms. battle()
			// reads getWidth(), which is 0 until a layout pass has run, and a zero enemy width
			// would count as a win on the first tick.
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 1500);
		}
	};
	
	/**
	 * Reads the equipped items again on each tap, so the dialog reflects the current data.
	 */
	View.OnClickListener itemListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			final List list = myojiSengokuUserData.getFitItems();
	    	
			// Reuses the history dialog and row layouts to show the item list.
			final Dialog dialog = new Dialog(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.ine_history_dialog);
			dialog.setTitle("Equipped items");

			ListView listView = (ListView) dialog.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			BaseAdapter baseAdapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A new row is inflated for each call, and convertView is not reused.
					View view = layoutInflater.inflate(R.layout.ine_history_list, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
					TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
					Map map = (Map) list.get(position);
					// Any failure while loading the picture is swallowed, leaving the row without
					// an image, but the text below is still set.
					try{
						String itemFolder = "";
						// Only kinds 1 to 5 are mapped here; kind 6 or any other kind uses the
						// asset root.
						if (map.get("item_kind").toString().equals("1")) {
							itemFolder = "item/1/";
						} else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
							itemFolder = "item/2/";
						} else if (map.get("item_kind").toString().equals("4")) {
							itemFolder = "item/4/";
						} else if (map.get("item_kind").toString().equals("5")) {
							itemFolder = "item/5/";
						}
						
						InputStream istr3 = getResources().getAssets().open(itemFolder + map.get("item_image").toString());
						Bitmap bitmap = BitmapFactory.decodeStream(istr3);
						SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
						imageView.setImageBitmap(softBitmap.get());
						istr3.close();
					}catch(Exception e){
					}
					
					// Grouped in the device locale, so a count of 1200 reads "x1,200" in English.
					NumberFormat nf = NumberFormat.getNumberInstance();
					nameTextView.setText(map.get("item_name").toString() + " x" + nf.format(Integer.parseInt(map.get("item_count").toString())));
					descriptionTextView.setText(map.get("item_text").toString());
					
					return view;
				}
				
				@Override
				public Object getItem(int position) {
					return list.get(position);
				}
				
				@Override
				public int getCount() {
					return list.size();
				}
				
				@Override
				public long getItemId(int position) {
					// Rows have no stable ids, so the position serves as the id.
					return position;
				}
			};
			listView.setAdapter(baseAdapter);

			dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog.show();
			
		}
	};
	
	/**
	 * Opens a prefilled tweet in whatever app handles the web URL.
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String text = "【Sengoku Village】You’ve defeated the " + enemyMyoji + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
				// The text holds spaces, "!" and "#"; left unencoded, the "#" would start a URL
				// fragment and cut off the rest of the message.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8")));
		        // Starts the share in a new task, apart from this screen's task.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Opens the web feed dialog with the victory text as the encoded description.
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String text = "【Sengoku Village】You’ve defeated the " + enemyMyoji + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
		        String scheme = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup"
		                + "&description=" + URLEncoder.encode(text, "utf-8")
		                + "&link=https%3A%2F%2Fwww.game-studio.example%2Flandingpage%2FSengoku1%2F"
		                + "&redirect_uri=https://www.game-studio.example";
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				PackageManager pm = BattleActivity.this.getPackageManager();
				try {
			    	// getApplicationInfo throws NameNotFoundException when the package is absent,
			    	// which switches to the alert below.
			    	pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			    	String text = "【Sengoku Village】You’ve defeated the " + enemyMyoji + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
					// The message is URL-encoded into the path of the msg/text URI.
					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8"));
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
	                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(it);
			    } catch (PackageManager.NameNotFoundException e) {
	    			AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
	    			alert.setTitle("").setMessage("LINE app not found")
	    			.setPositiveButton("OK", null)
	    			.show().setCanceledOnTouchOutside(false);
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs when OK on the victory panel is tapped: either a migration offer or a rice reward.
	 */
	View.OnClickListener okListener = new View.OnClickListener() {
		public void onClick(View v) {
	        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	        SharedPreferences.Editor editor = prefs.edit();
	        // random * 10 < 2 holds for 0 and 1, so the migration offer appears 20 percent of the
	        // time and the reward otherwise.
	        if ((int)(Math.random()*10) < 2) {
		        int enemyImportance = myojiSengokuData.getMyojiByKanji(enemyMyoji);
		        String prefix = "";
		        // Below 1000 reads "prestigious", above 5000 "rare"; values from 1000 to 5000
		        // leave the prefix empty.
		        if (enemyImportance < 1000) {
		        	prefix = "prestigious";
		        } else if (enemyImportance > 5000) {
		        	prefix = "rare";
		        }
	        	final AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
	        	alert.setCancelable(false);
	        	alert.setTitle("");
	        	alert.setMessage(enemyNum + " people from the " + prefix + " " + enemyMyoji + " family are wanting to move into your village. What will you do?");
	            // Rejecting ends the battle with no gain and then shows the interstitial if one is
	            // loaded.
	            alert.setNegativeButton("Reject them", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			        	AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
			        	alert.setCancelable(false);
			        	alert.setTitle("");
			        	alert.setMessage("The " + enemyMyoji + " family have hobbled on back to where they came from");
			            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
								startActivity(intent);
		                        finish();
		                        // 広告表示
		                        if(interstitial != null){
			                        showInterstitial();
		                        }
							}
			            });
			            alert.show().setCanceledOnTouchOutside(false);
					}
				});
	            // Accepting adds the real enemyNum, not the displayed count, if housing allows.
	            alert.setPositiveButton("Accept them as your villagers", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int initialMaxPopulation = myojiSengokuUserData.getMaxPopulation();
						int addMaxPopulation = myojiSengokuUserData.getMaxPopulation2();
						// Example: 48 residents plus 3 newcomers against caps of 40 + 10 gives 51
						// > 50, so the housing dialog opens instead.
						if (myojiSengokuUserData.getPopulation() + enemyNum <= initialMaxPopulation + addMaxPopulation) {
							myojiSengokuUserData.insertResident(enemyMyoji, enemyNum, "2", "0"); 
							AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
				        	alert.setCancelable(false);
				        	alert.setTitle("");
				        	alert.setMessage("The " + enemyMyoji + " family have joined your village!");
				            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
									startActivity(intent);
			                        finish();
			                        // 広告表示
			                        if(interstitial != null){
				                        showInterstitial();
			                        }
								}
				            });
				            alert.show();
							// The history entry is written right after the dialog appears, before
							// the player taps OK.
							myojiSengokuUserData.insertVillageHistory("The " + enemyMyoji + " family have joined your village!", "18");
						} else {
							// Final so the "not enough rice" handler can show this same builder
							// again.
							final AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme))
			            	.setCancelable(false)
			            	.setTitle("")
			            	.setMessage("There’s not enough housing for any more villagers. There’s a merchant in town, would you like to build more housing?");
			            	alertView.setNegativeButton("Give up", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
						        	AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
						        	alert.setCancelable(false);
						        	alert.setTitle("");
						        	alert.setMessage("The " + enemyMyoji + " family have hobbled on back to where they came from");
						            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
											startActivity(intent);
					                        finish();
					                        // 広告表示
					                        if(interstitial != null){
						                        showInterstitial();
					                        }
										}
						            });
						            alert.show().setCanceledOnTouchOutside(false);
								}
							});
			            	// Goes to the rice charge screen; the newcomers are not added.
			            	alertView.setNeutralButton("Charge Rice for next time", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent(BattleActivity.this, ChargeActivity.class);
									startActivity(intent);
			                        finish();
								}
			            	});
			            	// Only the balance is checked here; no rice is deducted in this class.
			            	alertView.setPositiveButton("Build a house (2000 Rice)", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
					                if (IneCrypt.getInePoints(BattleActivity.this) < 2000) {
										AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
										alert.setCancelable(false);
				                		alert.setTitle("");
				                		alert.setMessage("You don’t have enough rice");
				                		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// show() on the builder creates a new dialog,
												// putting the housing choice back on screen.
												alertView.show().setCanceledOnTouchOutside(false);
											}
				                		});
										alert.show();
					                } else {
					                    // Copied into a HashMap because putExtra needs a
					                    // Serializable; the cast below selects that overload.
					                    Map purchaseBuilding = new HashMap(myojiSengokuData.getItem(88));
					                    Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
					                    // The building, the surname, the count and kind "2" travel
					                    // to VillageActivity as extras.
					                    intent.putExtra("purchaseBuilding", (HashMap)purchaseBuilding);
					                    intent.putExtra("insertResidentMyoji", enemyMyoji);
					                    intent.putExtra("insertResidentNum", enemyNum);
					                    intent.putExtra("insertResidentKind", "2");
										startActivity(intent);
				                        finish();
					                }
								}
			            	});
			            	alertView.show().setCanceledOnTouchOutside(false);
						}
					}
	            });
	            alert.show().setCanceledOnTouchOutside(false);
	        } else {
				// Reward branch of okListener.
				int residentNum = myojiSengokuUserData.getPopulation();
				int getIneNum = 0;
				// Example: 400 residents with a random draw of 100 gives 300 + 100 + 20 = 420
				// rice. At 100 or fewer residents the reward is 10 to 499.
				if(residentNum > 100){
					getIneNum = 300 + (int)(Math.random() * 190) + residentNum / 20;
				}else{
					getIneNum = 10 + (int)(Math.random() * 490);
				}
	    		// Final so the OK handler can compute the same new balance.
	    		final long inePoints = IneCrypt.getInePoints(BattleActivity.this);
	    		// The history entry is written now, but the balance only changes when OK is
	    		// tapped.
	    		myojiSengokuUserData.insertIneUseHistory("6", "Victory", "", "ine2.png", getIneNum, inePoints + getIneNum);
				final int getIne = getIneNum;
				
				AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
				alert.setCancelable(false);
				alert.setTitle("");
				alert.setMessage(dispEnemyNum + " people from the " + enemyMyoji + " family have left " + getIneNum + " Rice");
				alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface alert, int whichButton) {
			    		// The balance is written here, just before leaving for the village.
			    		IneCrypt.setInePoints(BattleActivity.this, inePoints + getIne);
						
						Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
						startActivity(intent);
                        finish();
                        // 広告表示
                        if(interstitial != null){
	                        showInterstitial();
                        }
					}
				});
				alert.show().setCanceledOnTouchOutside(false);
	        }
		}
	};
	
	// 戦をする
	void battle() {
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Rewritten on every tick, so it ends up holding the time of the last tick played.
        editor.putLong("battleTime", System.currentTimeMillis());
        editor.commit();
        
		// Read fresh on each tick, for the damage bonus and the defeat penalty.
		int residentNum = myojiSengokuUserData.getPopulation();
		int populationItemNum = 20;
		int populationBonus = 0;
		
		// populationBonus stays 0 up to 100 residents. Above that it is population / 20, so 400
		// residents make enemy hits 20 percent stronger.
		if (residentNum > 100) {
			populationBonus = residentNum / populationItemNum;
		}
		
		// The end checks below use these locals, because getWidth() keeps its old value until the
		// next layout pass.
		int enemyGaugeViewWidth = enemyGaugeView.getWidth();
		int villageGaugeViewWidth = villageGaugeView.getWidth();
		
		// Even turns are village attacks and odd turns are enemy attacks, starting with the
		// village on turn 0.
		if (turn % 2 == 0) {
			attackTextView.setText("　Village Defence attacks,\n　deals damage to the enemy");
			enemyImageWrapAnimationCount = 0;
			// Example: density 2 gives a base of 0 to 119 px; a base of 80 with offense 25 adds
			// 20, for 100 px.
			int damage = (int) (Math.random() * 60 * scaledDensity);
			damage += (int)(damage * itemEffectOffense / 100) + rareBonus;

			// Clamped to the remaining width, so the gauge never goes negative; a negative value
			// becomes 1, while 0 stays 0.
			if(damage > enemyGaugeView.getWidth()){
				damage = enemyGaugeView.getWidth();
			}
			if(damage < 0){
				damage = 1;
			}
			
			// The new width goes into the local used by the end checks as well as into fresh
			// layout params.
			enemyGaugeViewWidth = enemyGaugeView.getWidth() - damage;
			FrameLayout.LayoutParams enemyGaugeViewParams = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - damage, (int) (20 * scaledDensity));
			enemyGaugeViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			enemyGaugeViewParams.setMargins((int) (60 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(enemyGaugeViewParams);
			enemyGaugeView.invalidate();
			
	        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        int ringerMode = audioManager.getRingerMode();
	        
			if(shortSoundHit != null){
		        // Plays only when the "music" preference is "1", which is also its default.
		        if(prefs.getString("music", "1").equals("1")){
					shortSoundHit.start();
		        }
	        }
		} else {
			attackTextView.setText("　The enemy attacks,\n　you have been dealt damage");
			enemyImageWrapAnimationCount = 0;
			// Base enemy hit is 0 to 55 dp in pixels, before the famous doubling.
			int damage = (int) (Math.random() * 55 * scaledDensity);
			if(famous.equals("1")){
				damage *= 2;
			}
			// Defense subtracts and the population bonus adds, both as percentages: 100 px with 30
			// defense and a 20 bonus gives 100 - 30 + 20 = 90. Defense above 100 plus the bonus
			// would go negative, which is clamped to 1.
			damage = damage - (int)(damage * itemEffectDefense / 100) + damage * populationBonus / 100;
			if(damage > villageGaugeView.getWidth()){
				damage = villageGaugeView.getWidth();
			}
			if(damage < 0){
				damage = 1;
			}
			
			villageGaugeViewWidth = villageGaugeView.getWidth() - damage;
			FrameLayout.LayoutParams villageGaugeViewParams = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - damage, (int) (20 * scaledDensity));
			villageGaugeViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			villageGaugeViewParams.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(villageGaugeViewParams);
			villageGaugeView.invalidate();
			
	        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        int ringerMode = audioManager.getRingerMode();
	        
			if(shortSoundHit != null){
		        if(prefs.getString("music", "1").equals("1")){
					shortSoundHit.start();
		        }
	        }
		}
		// Advanced after the hit, so the next tick switches sides.
		turn++;
		
		// On any tick that runs after the battle has already ended, the timer is stopped again.
		if (isFinished) {
			if(mTimer != null){
				// タイマーを終了
				mTimer.cancel();
	        	mTimer.purge();
	        	mTimer = null;				
			}
		}
		
		// Only one gauge changes per tick, so at most one of the end branches can be reached.
		if (enemyGaugeViewWidth <= 0) {
			if(mTimer != null){
				// タイマーを終了
				mTimer.cancel();
	        	mTimer.purge();
	        	mTimer = null;				
			}
			// Marks the end of the battle so any later tick stops the timer.
			isFinished = true;
	        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	        int ringerMode = audioManager.getRingerMode();
	        
			if(shortSoundWin != null){
		        if(prefs.getString("music", "1").equals("1")){
		        	try{
		        		shortSoundWin.start();
		        	}catch(Exception e){
		        	}
		        }
	        }
			
			// 戦闘画面に出現するダイアログ
			FrameLayout attack1View = new FrameLayout(BattleActivity.this);
			// Victory panel with three share buttons and an OK that leads into okListener.
			FrameLayout.LayoutParams attack1ViewParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity), (int) (220 * scaledDensity));
			attack1ViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			attack1ViewParams.setMargins((int) (40 * scaledDensity), (int) (100 * scaledDensity), 0, 0);
			attack1View.setLayoutParams(attack1ViewParams);
			attack1View.setBackgroundResource(R.drawable.attack_back);
			
			TextView attack1TextView = new TextView(BattleActivity.this);
			FrameLayout.LayoutParams attack1TextViewParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity), (int) (220 * scaledDensity));
			attack1TextViewParams.gravity = Gravity.LEFT | Gravity.TOP;
			attack1TextViewParams.setMargins((int) (20 * scaledDensity), (int) (10 * scaledDensity), 0, 0);
			attack1TextView.setLayoutParams(attack1TextViewParams);
			attack1TextView.setText("Victory!!");
			attack1View.addView(attack1TextView);
			
			ImageButton tweetImageButton = new ImageButton(BattleActivity.this);
			FrameLayout.LayoutParams tweetImageButtonParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
			tweetImageButtonParams.gravity = Gravity.LEFT | Gravity.TOP;
			tweetImageButtonParams.setMargins((int) (20 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
			tweetImageButton.setLayoutParams(tweetImageButtonParams);
			tweetImageButton.setPadding(0, 0, 0, 0);
			tweetImageButton.setBackgroundResource(0);
			tweetImageButton.setImageResource(R.drawable.twitter);
			tweetImageButton.setOnClickListener(tweetListener);
			attack1View.addView(tweetImageButton);

			ImageButton facebookImageButton = new ImageButton(BattleActivity.this);
			FrameLayout.LayoutParams facebookImageButtonParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
			facebookImageButtonParams.gravity = Gravity.LEFT | Gravity.TOP;
			facebookImageButtonParams.setMargins((int) (100 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
			facebookImageButton.setLayoutParams(facebookImageButtonParams);
			facebookImageButton.setPadding(0, 0, 0, 0);
			facebookImageButton.setBackgroundResource(0);
			facebookImageButton.setImageResource(R.drawable.facebook);
			facebookImageButton.setOnClickListener(facebookListener);
			attack1View.addView(facebookImageButton);
			
			ImageButton lineImageButton = new ImageButton(BattleActivity.this);
			FrameLayout.LayoutParams lineImageButtonParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
			lineImageButtonParams.gravity = Gravity.LEFT | Gravity.TOP;
			lineImageButtonParams.setMargins((int) (180 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
			lineImageButton.setLayoutParams(lineImageButtonParams);
			lineImageButton.setPadding(0, 0, 0, 0);
			lineImageButton.setBackgroundResource(0);
			lineImageButton.setImageResource(R.drawable.line);
			lineImageButton.setOnClickListener(lineListener);
			attack1View.addView(lineImageButton);
			
			Button okButton = new Button(BattleActivity.this);
			FrameLayout.LayoutParams okButtonParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity), (int) (40 * scaledDensity));
			okButtonParams.gravity = Gravity.LEFT | Gravity.TOP;
			okButtonParams.setMargins((int) (20 * scaledDensity), (int) (160 * scaledDensity), 0, 0);
			okButton.setLayoutParams(okButtonParams);
			okButton.setText("OK");
			okButton.setOnClickListener(okListener);
			okButton.setBackgroundResource(R.drawable.button_white);
			attack1View.addView(okButton);
			
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
			frameLayout.addView(attack1View);
			// Logged as soon as the panel appears, before any choice is made.
			myojiSengokuUserData.insertVillageHistory("You’ve defeated the " + enemyMyoji + " family", "10");
		
		} else if (villageGaugeViewWidth <= 0) {
			if(mTimer != null){
				// タイマーを終了
				mTimer.cancel();
	        	mTimer.purge();
	        	mTimer = null;				
			}
			isFinished = true;
			int eventKind = 0;// 1:住民の連れ去り 2:建物の破壊
			long looseIne = 0;
			int loosePopulation = 0;
			Map loosePopulationMap = null;
			// People can be taken from 1000 residents up, while the larger rice loss starts only
			// above 1000.
			if (residentNum >= 1000) {
				if((int)(Math.random() * 100) >= 60){
					// ランダムで集落を選出
					loosePopulationMap = myojiSengokuUserData.getAwayResident();
					if(loosePopulationMap != null && loosePopulationMap.size() != 0){
						// A family whose surname is marked famous is never taken; the player then
						// loses rice instead.
						if(!myojiSengokuData.getMyojiFamous(loosePopulationMap.get("myoji").toString())){
							eventKind = 1;
						}
					}
				}
			}
	    	// Final so the follow-up dialog can log the new balance.
	    	final long inePoints = IneCrypt.getInePoints(BattleActivity.this);
			if (eventKind == 0) {
				if(residentNum > 1000){
					looseIne = ((int)(Math.random() * (91 + residentNum / 100))) + 10;
				}else{
					looseIne = ((int)(Math.random() * 91)) + 10;
				}
				if(looseIne > inePoints){
					looseIne = inePoints;
				}
				
	    		// The loss is applied before any dialog, so it stands however the dialogs are
	    		// left.
	    		IneCrypt.setInePoints(BattleActivity.this, inePoints - looseIne);
				editor.commit();
			} else if (eventKind == 1) {
				loosePopulation = Integer.parseInt(loosePopulationMap.get("population").toString());
				if (Integer.parseInt(loosePopulationMap.get("population").toString()) > 20) {
					loosePopulation = 10 + (int) (Math.random() * 5);
					myojiSengokuUserData.decreaseResident(loosePopulationMap.get("myoji").toString(), loosePopulation);
				} else if (Integer.parseInt(loosePopulationMap.get("population").toString()) <= 10) {
					myojiSengokuUserData.deleteMyoji(loosePopulationMap.get("myoji").toString());
				} else {
					loosePopulation = 5 + (int) (Math.random() * 3);
					myojiSengokuUserData.decreaseResident(loosePopulationMap.get("myoji").toString(), loosePopulation);
				}
			} else if (eventKind == 2) {
				myojiSengokuUserData.deleteBuilding(Integer.parseInt(loosePopulationMap.get("position_x").toString()), Integer.parseInt(loosePopulationMap.get("position_y").toString()));
			}

			// Copies into finals so the nested dialog handlers can read them.
			final int eventKindF = eventKind;
			final long looseIneF = looseIne;
			final int loosePopulationF = loosePopulation;
			final Map loosePopulationMapF = loosePopulationMap;
			
        	// A defeat notice comes first; its OK shows what was lost.
        	AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
        	alert.setCancelable(false);
        	alert.setTitle("Defeat…");
        	alert.setMessage("Next time, bring stronger equipment!");
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (eventKindF == 0) {
			        	AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
			        	alert.setCancelable(false);
			        	alert.setTitle("");
			        	alert.setMessage(dispEnemyNum + " people from the " + enemyMyoji + " family have taken " + looseIneF + " Rice");
			            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
								startActivity(intent);
		                        finish();
							}
			            });
			            alert.show().setCanceledOnTouchOutside(false);
				    	// Logged when the follow-up appears, with a negative amount.
				    	myojiSengokuUserData.insertIneUseHistory("6", "Defeat", "", "ine2.png", -looseIneF, inePoints - looseIneF);
					} else if (eventKindF == 1) {
						AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
						alert.setCancelable(false);
				    	alert.setTitle("");
				    	alert.setMessage(loosePopulationF + " people have been taken by the " + loosePopulationMapF.get("myoji").toString() + " family");
				        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface alert, int whichButton) {
				    			Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
				    			startActivity(intent);
				                finish();
				    		}
				    	});
				        alert.show().setCanceledOnTouchOutside(false);
					} else if (eventKindF == 2) {
						AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
						alert.setCancelable(false);
				    	alert.setTitle("");
				    	alert.setMessage(enemyMyoji + "家に" + loosePopulationMapF.get("item_name").toString() + "が破壊されました");
				        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface alert, int whichButton) {
				    			Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
				    			startActivity(intent);
				                finish();
				    		}
				    	});
				        alert.show().setCanceledOnTouchOutside(false);
					}
				}
            });
            alert.show().setCanceledOnTouchOutside(false);
		}
	}
    
	/**
	 * Runs on the Timer thread, so it only hands battle() to the main thread's handler.
	 */
	class MyTimerTask extends TimerTask {  
		@Override  
    	public void run() {
			// Posting keeps all view changes on the main thread. Runnables still queued here are
			// removed in onDestroy.
			mHandler.post( new Runnable() {
        		public void run() {
        			battle();
        		}
        	});
  
		}
	}

    @Override
    public void onBackPressed() {
    	// 戻るキーで戻れないようにする
    }
    
	/**
	 * Released in onDestroy, after which they are null.
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	String enemyMyoji;
	/**
	 * Real enemy size, 1 to 3, used for joining the village.
	 */
	int enemyNum;
	/**
	 * Shown size, derived from enemyNum and the population in onCreate; used only in messages.
	 */
	int dispEnemyNum;
	/**
	 * The famous flag of the enemy surname row; "1" doubles enemy damage.
	 */
	String famous;
	/**
	 * Tick counter whose parity picks the attacker.
	 */
	int turn;
	int enemyImageWrapAnimationCount;
	TextView attackTextView;
	int attackLabelAnimationCount;
	/**
	 * Filled with the display density in onCreate and used to turn every dp size into pixels.
	 */
	float scaledDensity;
	/**
	 * Percentages from equipped items and buildings, applied to each hit in battle().
	 */
	double itemEffectOffense;
	double itemEffectDefense;
	/**
	 * Added as a flat pixel amount to each village hit.
	 */
	int rareBonus = 0;
	
	MyTimerTask timerTask = null;
	/**
	 * Null before start and after the battle ends; every cancel site checks for null first.
	 */
	Timer mTimer = null;
	// タイマーの初期設定  
	Handler mHandler = new Handler();
	
	/**
	 * Set once the battle ends and never reset within this screen.
	 */
	boolean isFinished = false;
}
