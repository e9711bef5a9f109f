/*
 * Runs the auto-battle against one neighbouring family, whose row arrives as a serialized map in
 * the launching intent. onCreate fills the intro screen with the enemy's and the player's equipped
 * items and a power multiplier. The start button builds two shrinking gauges and starts a timer,
 * and each timer tick posts battle() to the main thread, which alternates player and enemy
 * attacks. The battle ends in a victory, which records the conquest, pays rice and leads through
 * okListener and resultDialogListener to the heirloom or region-complete rewards, or in a defeat,
 * which may cost residents. All of these steps share aroundVillageMap, the gauge views, turn and
 * the item effect percentages.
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

public class AroundVillage6BattleActivity extends TemplateActivity {
	/**
	 * Count of battle ticks played. An even value is a player attack and an odd value is an enemy
	 * attack, so the player always strikes first.
	 */
	int turn;

	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Row of the village under attack. The code reads the keys myoji, fit_item_id, around_id,
	 * power and treasure_item_id from it, each through toString().
	 */
	Map aroundVillageMap;

	TextView attackTextView;
	
	/**
	 * Red and blue bars built by startListener. Their current pixel widths are the remaining
	 * strength of each side, and battle() shrinks them.
	 */
	View enemyGaugeView;
	View villageGaugeView;
	
	int enemyImageWrapAnimationCount;
	int attackLabelAnimationCount;
	
	/**
	 * Offense and defense bonuses of the player's equipped items, read once in onCreate and used
	 * as percentages of the base damage in battle().
	 */
	double itemEffectOffense;
	double itemEffectDefense;
	
	/**
	 * Holds the display density, which is set late in onCreate. Every dp-to-pixel conversion here
	 * multiplies by it, so layout code that runs before it is assigned sees 0.
	 */
	float scaledDensity;
	
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;

	/**
	 * Flat pixel amount added to every player hit after the percentage terms.
	 */
	int rareBonus = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_village6_battle);                
        
        // The map comes from the launching intent, also when the activity is recreated. If it is
        // missing, the user goes back to the village screen and this activity ends before the map
        // is read.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {                	
        	if(this.getIntent().getExtras() != null) {
	        	if(this.getIntent().getExtras().get("aroundVillageMap") == null) {
	        		Intent intent = new Intent(this,AroundVillage6Activity.class);
	                startActivity(intent);
	                finish();
	                return;
	        	} else {
	    			Map aroundVillageMap = (Map)this.getIntent().getExtras().getSerializable("aroundVillageMap");
	    			this.aroundVillageMap = aroundVillageMap;
	        	}
        	}	    				
        }
                        
        // Second check for the case where a saved state exists: the map is still read from the
        // intent, and without it the activity goes back to the village list.
        if (aroundVillageMap == null) {
        	if (this.getIntent().getExtras() != null && this.getIntent().getExtras().get("aroundVillageMap") != null) {
        		aroundVillageMap = (Map)this.getIntent().getExtras().getSerializable("aroundVillageMap");
        	} else {
        		Intent intent = new Intent(this,AroundVillage6Activity.class);
        		startActivity(intent);
        		finish();
        		return;
        	}
        }
        // Both databases are opened through singletons. The game data gives item and rank names,
        // and the user data gives equipment, population, history and rewards.
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();		
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
		// Short effects kept for the whole activity and released in onDestroy. A null player only
		// skips its sound in battle().
		shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
		
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);	
		
		//画面制御//////////////////////////////////////////////////////////////////////////////////
		
        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
        // Title text uses the enemy family name from the map.
        titleTextView.setText("Invade the " + aroundVillageMap.get("myoji").toString() + " family");        
        
        FontFitTextView enemyTextView = (FontFitTextView)findViewById(R.id.enemyTextView);
        
        // The enemy's equipment is a comma-separated id list, and each id is looked up in the game
        // data for its name.
        String[] fitItemIds = aroundVillageMap.get("fit_item_id").toString().split(",");
        String enemyItemNames;
        if(fitItemIds.length == 0) {
        	enemyItemNames = "none";
        } else {
        	enemyItemNames = "";
        	for (int i=0; i< fitItemIds.length; i++) {
        		// Only the first four names are listed. The fifth id adds " etc." once, and any
        		// further ids add nothing, so for example six ids give "A B C D  etc.".
        		if(i<4) {        			
        			String fitItemId = fitItemIds[i].toString();
        			enemyItemNames += 
        					myojiSengokuData.getItem(Integer.parseInt(fitItemId)).get("item_name").toString()
        					+ " ";    			    			
        		} else if(i == 4) {
        			//5つ目だけあとに付け加える
        			enemyItemNames += " etc.";
        		}
    		}
        }
        
        enemyTextView.setText("Enemy information:" + enemyItemNames);        
        
        //itemiconをセット
		List itemList = myojiSengokuUserData.getFitItems();
			
		// Stays "none" only when nothing is equipped. Otherwise it is cleared to an empty string,
		// because the icons below stand in for the names.
		String villageItemNames = "none";
		int fitElementCount = 0;
		if(itemList.size() != 0 ) {	
			for (int i=0;i<itemList.size();i++) {					
				
				// At most four icons are shown, one per fixed ImageView slot. Any extra equipped
				// items appear only in the list from itemListener.
				if (i<4) {
					Map itemMap = (Map)itemList.get(i);
					try {
						//ファイルを開く
						String dir = "";
						// The asset folder is chosen by item_kind: kinds 2 and 3 share item/2/,
						// kinds 1, 4, 5 and 6 have their own folders, and any other kind loads
						// from the asset root.
						if(itemMap.get("item_kind").toString().equals("1")) {
							//印鑑
							dir = "item/1/";
						} else if((itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3"))){
							//着物,鎧
							dir = "item/2/";
						} else if(itemMap.get("item_kind").toString().equals("4")) {
							//銅銭
							dir = "item/4/";
						} else if(itemMap.get("item_kind").toString().equals("5")) {
							//道具
							dir = "item/5/";
						} else if(itemMap.get("item_kind").toString().equals("6")) {
							//異名
							dir = "item/6/";
						} else  {
							//掛軸
							dir = "";
						}
						
						// A missing asset or a bad row throws into the catch below, which only
						// prints the stack trace and leaves that slot empty; the loop still counts
						// the item.
						final InputStream in = getResources().getAssets().open(dir + itemMap.get("item_image").toString());
						final Bitmap bmp = BitmapFactory.decodeStream(in);
						final SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(bmp);								
						FrameLayout.LayoutParams layoutParams = 					
								new FrameLayout.LayoutParams (
										(int)(30 * scaledDensity),
										(int)(30 * scaledDensity));
						layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
						layoutParams.setMargins((int)((125 + fitElementCount * 30) * scaledDensity),(int)(15 * scaledDensity), 0, 0);
												
						// The stream is closed after decoding. A failure before this line leaves
						// the closing to the catch path, which does not close it.
						in.close();
						
						// The loop index picks the slot, so the slot order follows the order of
						// getFitItems().
						if (i==0) {							
							((ImageView)findViewById(R.id.itemImageView1)).setImageBitmap(sBmp.get());
						} else if (i==1) {
							((ImageView)findViewById(R.id.itemImageView2)).setImageBitmap(sBmp.get());
						} else if (i==2) {
							((ImageView)findViewById(R.id.itemImageView3)).setImageBitmap(sBmp.get());
						} else if (i==3) {
							((ImageView)findViewById(R.id.itemImageView4)).setImageBitmap(sBmp.get());
						}										
						
					} catch(Exception e) {
						e.printStackTrace();
					}
					++fitElementCount;
				}
			}
			// An empty string here makes the label read "<name>:" when any item is equipped.
			villageItemNames = "";
		}
		
		TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
		villageTextView.setText(prefs.getString("myoji", "") + ":" + villageItemNames);
		// Tapping the player's label opens the equipped-item list dialog.
		villageTextView.setOnClickListener(itemListener);
		//////////////////////////////////////////////////////////////////////////////////
		
        turn = 0;
        
        // The enemy portrait is loaded from commander6/aroundVillageEnemy6_<around_id>.png. If it
        // fails, the view keeps its layout default and the screen still works.
        try {
	        ImageView enemyImageView = (ImageView)findViewById(R.id.enemyImageView);
	        
	        //ファイルを開く
			final InputStream in = getResources().getAssets().open(
					"commander6/aroundVillageEnemy6_" + aroundVillageMap.get("around_id").toString() + ".png");
			final Bitmap bmp = BitmapFactory.decodeStream(in);
			final SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(bmp);
			enemyImageView.setImageBitmap(sBmp.get());
			in.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
		
		//各パラメータ補正をかける
        itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
        itemEffectDefense = myojiSengokuUserData.getFitEffectDefense();
        
        ImageView star1ImageView = (ImageView)findViewById(R.id.star1ImageView);
                   
        FontFitTextView txt = (FontFitTextView)this.findViewById(R.id.powerRateTextView);
        
        // Multiplier shown is ceil((offense + defense) / 5). For example, 7 and 4 give 11 / 5 =
        // 2.2, which is shown as "x 3", and 0 and 0 show "x 0".
        txt.setText("x " + Integer.toString((int)Math.ceil((itemEffectOffense + itemEffectDefense)/5.0) ));
        
        // startListener and battle() run only after onCreate returns, so their sizes always use
        // this value.
        scaledDensity = this.getResources().getDisplayMetrics().density;        
        
		Button startButton = (Button)findViewById(R.id.startButton);
		// Nothing moves until this button is pressed. The timer is created in startListener, not
		// here.
		startButton.setOnClickListener(startListener);			
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Starts the battle music each time the screen comes to the front, including after
    	// returning from the share apps.
    	BgmManager.getInstance(this).playSound(R.raw.samurai_sword);
    }
    
    
    @Override
    protected void onPause() {    	    
    	super.onPause();
    	// Only marks the music for stopping. The stop itself is done in onStop.
    	BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    @Override
    public void onDestroy() {
    	// Stops future ticks and drops any battle() already posted to mHandler, so battle() cannot
    	// touch views or databases of a destroyed activity.
    	if (mTimer != null) {
    		mTimer.cancel();
    		mTimer = null;
    	}
    	mHandler.removeCallbacksAndMessages(null);
    	// Media players hold native resources and are released here and nulled, which the null
    	// checks in battle() rely on.
    	if (shortSoundHit != null) {
    		shortSoundHit.release();
    		shortSoundHit = null;
    	}
    	if (shortSoundWin != null) {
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
    	// The music stops only if the mode is still STOP_REQUESTED from onPause. A mode change
    	// between onPause and onStop skips the stop.
    	if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
    		BgmManager.getInstance(this).playSound(-1);
    	}
    }
   
    View.OnClickListener startListener = new View.OnClickListener() {
		// Turns the intro screen into the battle screen and starts the timer. The start button is
		// hidden first, so this listener runs at most once per activity.
		public void onClick(View v) {
			
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			
			((TextView)findViewById(R.id.titleTextView)).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.enemyTextView)).setVisibility(View.INVISIBLE);
			((FrameLayout)findViewById(R.id.villageFrameLayout)).setVisibility(View.INVISIBLE);
			Button startButton = ((Button)findViewById(R.id.startButton));
			startButton.setVisibility(View.INVISIBLE);
			
			// Enemy gauge: 200 dp wide and 20 dp high at (60, 60) dp. Its width is the enemy's
			// remaining strength, and battle() rebuilds its params at the same margins.
			enemyGaugeView = new View(AroundVillage6BattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
			FrameLayout.LayoutParams layoutParams1 = 
					new FrameLayout.LayoutParams (
							(int)(200 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParams1.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams1.setMargins((int)(60 * scaledDensity),(int)(60 * scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(layoutParams1);
			
			// Player gauge: the same size at (60, 400) dp. battle() must reuse these margins when
			// it shrinks the bar, or the bar would jump.
			villageGaugeView = new View(AroundVillage6BattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			FrameLayout.LayoutParams layoutParams2 = 
					new FrameLayout.LayoutParams (
							(int)(200 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParams2.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams2.setMargins((int)(60 * scaledDensity),(int)(400 * scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(layoutParams2);
			
			FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			frameLayout.addView(enemyGaugeView);
			frameLayout.addView(villageGaugeView);
			
			TextView enemyLabelTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsEnemyLabelTextView = 					
					new FrameLayout.LayoutParams (
							(int)(260 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParamsEnemyLabelTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsEnemyLabelTextView.setMargins((int)(30 * scaledDensity),(int)(20 * scaledDensity), 0, 0);
			enemyLabelTextView.setLayoutParams(layoutParamsEnemyLabelTextView);												
			enemyLabelTextView.setText("Enemy:" + aroundVillageMap.get("myoji") + " family");
			frameLayout.addView(enemyLabelTextView);
									
			TextView enemyParamLabelTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsEnemyParamLabelTextView = 					
					new FrameLayout.LayoutParams (
							(int)(80 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParamsEnemyParamLabelTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsEnemyParamLabelTextView.setMargins((int)(60 * scaledDensity),(int)(40 * scaledDensity), 0, 0);
			enemyParamLabelTextView.setLayoutParams(layoutParamsEnemyParamLabelTextView);												
			enemyParamLabelTextView.setText("Power level");
			frameLayout.addView(enemyParamLabelTextView);
			
			// The 0% and 100% captions bracket the gauge: 0% sits left of x = 60 dp, and 100% sits
			// at x = 270 dp, just past the 200 dp bar end.
			TextView paramZeroTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsParamZeroTextView = 					
					new FrameLayout.LayoutParams (
							(int)(30 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParamsParamZeroTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsParamZeroTextView.setMargins((int)(30 * scaledDensity),(int)(60 * scaledDensity), 0, 0);
			paramZeroTextView.setLayoutParams(layoutParamsParamZeroTextView);												
			paramZeroTextView.setText("0%");
			frameLayout.addView(paramZeroTextView);

			TextView paramHundredTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsParamHundredTextView = 					
					new FrameLayout.LayoutParams (
							(int)(50 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParamsParamHundredTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsParamHundredTextView.setMargins((int)(270 * scaledDensity),(int)(60 * scaledDensity), 0, 0);
			paramHundredTextView.setLayoutParams(layoutParamsParamHundredTextView);												
			paramHundredTextView.setText("100%");
			frameLayout.addView(paramHundredTextView);
			
			TextView villageLabelTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsVillageLabelTextView = 					
					new FrameLayout.LayoutParams (
							(int)(260 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParamsVillageLabelTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsVillageLabelTextView.setMargins((int)(30 * scaledDensity),(int)(360 * scaledDensity), 0, 0);
			villageLabelTextView.setLayoutParams(layoutParamsVillageLabelTextView);												
			villageLabelTextView.setText(prefs.getString("myoji", "") + " family");
			frameLayout.addView(villageLabelTextView);
									
			TextView villageParamLabelTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsVillageParamLabelTextView = 					
					new FrameLayout.LayoutParams (
							(int)(80 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParamsVillageParamLabelTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsVillageParamLabelTextView.setMargins((int)(60 * scaledDensity),(int)(380 * scaledDensity), 0, 0);
			villageParamLabelTextView.setLayoutParams(layoutParamsVillageParamLabelTextView);												
			villageParamLabelTextView.setText("Power level");
			frameLayout.addView(villageParamLabelTextView);
			
			TextView vParamZeroTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsVParamZeroTextView = 					
					new FrameLayout.LayoutParams (
							(int)(30 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParamsVParamZeroTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsVParamZeroTextView.setMargins((int)(30 * scaledDensity),(int)(400 * scaledDensity), 0, 0);
			vParamZeroTextView.setLayoutParams(layoutParamsVParamZeroTextView);												
			vParamZeroTextView.setText("0%");
			frameLayout.addView(vParamZeroTextView);

			TextView vParamHundredTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsVParamHundredTextView = 					
					new FrameLayout.LayoutParams (
							(int)(50 * scaledDensity),
							(int)(20 * scaledDensity));
			layoutParamsVParamHundredTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsVParamHundredTextView.setMargins((int)(270 * scaledDensity),(int)(400 * scaledDensity), 0, 0);
			vParamHundredTextView.setLayoutParams(layoutParamsVParamHundredTextView);												
			vParamHundredTextView.setText("100%");
			frameLayout.addView(vParamHundredTextView);	
			
	        // Shared banner that battle() rewrites on every tick with who attacked.
	        attackTextView = new TextView(AroundVillage6BattleActivity.this);
			FrameLayout.LayoutParams layoutParamsAttackTextView = 					
					new FrameLayout.LayoutParams (
							(int)(240 * scaledDensity),
							(int)(60 * scaledDensity));
			layoutParamsAttackTextView.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParamsAttackTextView.setMargins((int)(40 * scaledDensity),(int)(280 * scaledDensity), 0, 0);
			attackTextView.setLayoutParams(layoutParamsAttackTextView);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			frameLayout.addView(attackTextView);
			
			// First tick after 1 s and then every 1.5 s. The timer is a daemon thread, and each
			// tick only posts battle() to the main thread.
			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 1500);									
			
		}
	};
	
    View.OnClickListener tweetListener = new View.OnClickListener(){
    	// Shares the victory through the Twitter web intent: the message with store link and
    	// hashtag is URL-encoded as UTF-8 and opened with ACTION_VIEW in a new task.
    	public void onClick(View v) {
    		try{	    				 			
	 			SharedPreferences prefs =getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	 			
	 			//Twitter投稿
		 		String convertWord = "";	
		 		String tweetStr = 
	 				"【Sengoku Village】" + 
	 				"You conquered " + aroundVillageMap.get("myoji").toString() + " family!!"	 				
	 				+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn"
	 				//ハッシュタグ
	 				+ " #SengokuVillage";		    				 
	 			// URLEncoder.encode declares UnsupportedEncodingException. It and any
	 			// missing-browser error end in the catch, which only prints the trace.
	 			String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetStr + convertWord,"utf-8");
	 			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	 			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	 			startActivity(intent);
				
			} catch(Exception e){
				e.printStackTrace();
			}	    			
    	}
    };
    
    /**
     * Shares the victory through Facebook's feed dialog URL opened in a browser. Only the
     * description is encoded here; link and redirect_uri are fixed strings.
     */
    View.OnClickListener facebookListener = new View.OnClickListener(){
    	public void onClick(View v) {
    		try{	    				 			
	 			SharedPreferences prefs =getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	 			
	 			//Facebook投稿
		 		String convertWord = "";	
		 		String tweetStr = 
	 				"【Sengoku Village】" + 
	 				"You conquered " + aroundVillageMap.get("myoji").toString() + " family!! "	 				
	 				+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
	 		
	 	        // The description carries the same message as the tweet without the hashtag, and
	 	        // link is already percent-encoded.
	 	        String webUrl = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup" +
	 	        		"&description=" + URLEncoder.encode(tweetStr + convertWord,"utf-8") + 
	 	        		"&link=https%3A%2F%2Fwww.studio.example%2Flandingpage%2FSengoku1%2F" + 
	 	        		"&redirect_uri=" + "https://village.example";	 
	 		
	 		Intent fdIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));	
	 		fdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	 		startActivity(fdIntent);				 		
				
			} catch(Exception e){
				e.printStackTrace();
			}	    			
    	}
    };
    

    
    /**
     * Shares the victory through a messaging app's URI scheme, first checking that its package is
     * installed.
     */
    View.OnClickListener lineListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			try{
 			PackageManager pMgr = getPackageManager();			
				try {					
	    		      // getApplicationInfo throws NameNotFoundException when the package is
	    		      // absent, which jumps straight to the alert below without trying the intent.
	    		      pMgr.getApplicationInfo("jp.naver.line.android",0);	    		
	    		      
			 			SharedPreferences prefs =getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			 			//Line投稿					 			
			 			String text = 
			 				"【Sengoku Village】" + 
			 				"You conquered " + aroundVillageMap.get("myoji").toString() + " family!! "	 				
			 				+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
			 			// The text is URL-encoded and appended to the msg/text path of the app's
			 			// scheme.
			 			Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8"));
			 			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			 			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);							    				 		      	    				    		     
                    
				} catch (PackageManager.NameNotFoundException e) {
					 // Informs the user and stays on the result panel. The OK button has no
					 // listener, so it only closes the alert.
					 AlertDialog.Builder alertDialog = 
		    				 new AlertDialog.Builder(
		 							new ContextThemeWrapper(AroundVillage6BattleActivity.this,R.style.MyDialogTheme));
		        					alertDialog.setTitle("");
		        					alertDialog.setMessage("LINE app not found");
		        					alertDialog.setPositiveButton("OK", null);	        				
		    				 AlertDialog alert_dialog = alertDialog.show();
		 		    		 alert_dialog.setCanceledOnTouchOutside(false);
				}	    				
			} catch(Exception e){
				e.printStackTrace();
			}				
		}
	};
			    

	/**
	 * OK on the victory panel. If the village holds an heirloom, it is given first, and
	 * resultDialogListener then runs the region check. Without one, the region check runs right
	 * here, so both paths end at the same completion logic.
	 */
	View.OnClickListener okListener = new View.OnClickListener(){
		public void onClick(View v) {
			SharedPreferences prefs =getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);	 
	    	SharedPreferences.Editor editor = prefs.edit();
	    	
			//家宝アイテム
			int treasureItemId = Integer.parseInt(aroundVillageMap.get("treasure_item_id").toString());			
			
			// 0 means the village has no heirloom.
			if(treasureItemId != 0) {
				//アイテムを獲得				
				Map treasureMap = new HashMap();
				// Ids up to 173 come from the game item table. Ids 206 and 209 are filled in here
				// with the same keys that insertItem and the dialog read.
				if(treasureItemId <= 173)  {
					treasureMap = myojiSengokuData.getItem(treasureItemId);
				}
				else if(treasureItemId == 206) {
					//黒色塗五枚胴具足
					treasureMap.put("item_id", 206);
					treasureMap.put("item_name", "Black-Lacquered 5-piece Armour");
					treasureMap.put("item_kind", "3");
					treasureMap.put("item_text", "Armour that belonged to Date Masamune");
					treasureMap.put("item_image", "206.png");
					treasureMap.put("item_effect", "4");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 9);
				} else if(treasureItemId == 209) {
					//熊の毛皮
					treasureMap.put("item_id", 209);
					treasureMap.put("item_name", "Fur from a bear");
					treasureMap.put("item_kind", "5");
					treasureMap.put("item_text", "A warm piece of fur");
					treasureMap.put("item_image", "209.png");
					treasureMap.put("item_effect", "26");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}												
				
				// The item is stored before the dialog is shown, so closing the app during the
				// dialog does not lose it.
				myojiSengokuUserData.insertItem(treasureMap);
				
				//ダイアログを表示
				Dialog myDialog = new Dialog(new ContextThemeWrapper(
						AroundVillage6BattleActivity.this,R.style.MyDialogTheme));        		        						        		
        		// The dialog cannot be cancelled by back or by touching outside, so its OK button
        		// is the only way on.
        		myDialog.setContentView(R.layout.result_dialog);        			
        		myDialog.setTitle(null);
        		myDialog.setCancelable(false);
        		myDialog.setCanceledOnTouchOutside(false);
        		
        		((TextView)myDialog.findViewById(R.id.titleTextView)).setText(
        				"You get " + aroundVillageMap.get("myoji").toString() +"'s heirlooms " + treasureMap.get("item_name").toString() + "!");
        		((TextView)myDialog.findViewById(R.id.messageTextView)).setText("");
        		
        		// Image folder by item_kind as in onCreate, but without kind 6 and without a
        		// fallback. A failed load is silently ignored, and the dialog shows without a
        		// picture.
        		try {
					//ファイルを開く					
					String dir = "";
					if(treasureMap.get("item_kind").toString().equals("1")) {
						//印鑑
						dir = "item/1/";
					} else if((treasureMap.get("item_kind").toString().equals("2") || 
							treasureMap.get("item_kind").toString().equals("3"))){
						//着物,鎧
						dir = "item/2/";
					} else if(treasureMap.get("item_kind").toString().equals("4")) {
						//銅銭
						dir = "item/4/";
					} else if(treasureMap.get("item_kind").toString().equals("5")) {
						//道具
						dir = "item/5/";
					}
				
					final InputStream in = getResources().getAssets().open(dir + treasureMap.get("item_image").toString());
					final Bitmap bmp = BitmapFactory.decodeStream(in);
					final SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(bmp);
        		
					((ImageView)myDialog.findViewById(R.id.imageView)).setImageBitmap(sBmp.get());        		
					in.close();				
				} catch(Exception e) {
					
				}        		
	        	
        		// Continuing goes through resultDialogListener, which repeats the region-complete
        		// check.
        		myDialog.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);				
								 
				myDialog.show();				
				
			} else {			
				// Nine villages held by conquest or alliance complete this region. The conquest of
				// this village was recorded in battle() before this panel existed.
				if((myojiSengokuUserData.getUnderControllAroundVillage6() + 
						myojiSengokuUserData.getAllianceAroundVillage6()) == 9) {
					
					//アイテムを獲得				
					Map treasureMap = new HashMap();
					
					// The region reward is built in place as item 207 rather than looked up by id.
					treasureMap.put("item_id", 207);
					treasureMap.put("item_name", "Luzon Pot");
					treasureMap.put("item_kind", "5");
					treasureMap.put("item_text", "A tea pot that was imported from Luzon Island");
					treasureMap.put("item_image", "207.png");
					treasureMap.put("item_effect", "21");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 100);
					
					myojiSengokuUserData.insertItem(treasureMap);
					
					// History entry type 23 marks the region conquest.
					myojiSengokuUserData.insertVillageHistory("You conquered Tohoku", "23");
														
					//官職昇進
					int officeRank = prefs.getInt("officeRank", 0);
        			String officeName = myojiSengokuData.getByRank(officeRank);
        			// The rank is raised to 294 only if it is lower. A player already at or above
        			// it keeps the rank, and officeName stays the current rank's name for the
        			// message.
        			if(prefs.getInt("officeRank", 0) < 294) {
        				editor.putInt("officeRank", 294);
        				// commit() writes synchronously, so the new rank is stored before the
        				// history rows and dialog.
        				editor.commit();
        				
        				officeName = myojiSengokuData.getByRank(294);        		
        				myojiSengokuUserData.insertOfficeRankHistory(officeName, 294);
        				myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + officeName + "!", "13");
        			}
					
					//ダイアログを表示
					Dialog myDialog = new Dialog(new ContextThemeWrapper(
							AroundVillage6BattleActivity.this,R.style.MyDialogTheme));
			        		
					myDialog.setContentView(R.layout.result_dialog);        			
					myDialog.setTitle(null);
					myDialog.setCancelable(false);
					myDialog.setCanceledOnTouchOutside(false);
	        		
	        		((TextView)myDialog.findViewById(R.id.titleTextView)).setText("You conquered Tohoku");
	        		
	        		((TextView)myDialog.findViewById(R.id.messageTextView)).setText(
	        				"Congratulations. You get " + treasureMap.get("item_name").toString() + ", " +
	        				"and you have been appointed to the Official Court Rank of " + officeName + "!");
	        		
	        		try {
						//ファイルを開く					
						String dir = "";
						if(treasureMap.get("item_kind").toString().equals("1")) {
							//印鑑
							dir = "item/1/";
						} else if((treasureMap.get("item_kind").toString().equals("2") || 
								treasureMap.get("item_kind").toString().equals("3"))){
							//着物,鎧
							dir = "item/2/";
						} else if(treasureMap.get("item_kind").toString().equals("4")) {
							//銅銭
							dir = "item/4/";
						} else if(treasureMap.get("item_kind").toString().equals("5")) {
							//道具
							dir = "item/5/";
						}
					
						final InputStream in = getResources().getAssets().open(dir + treasureMap.get("item_image").toString());
						final Bitmap bmp = BitmapFactory.decodeStream(in);
						final SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(bmp);
	        		
						((ImageView)myDialog.findViewById(R.id.imageView)).setImageBitmap(sBmp.get());        		
						in.close();				
					} catch(Exception e) {
						
					}
					
					// The region dialog leads to UnityActivity and ends this activity.
					myDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {									
						@Override
						public void onClick(View v) {
							Intent unityIntent = new Intent(AroundVillage6BattleActivity.this, UnityActivity.class);
							startActivity(unityIntent);
							finish();
						}
					});						
											
					myDialog.show();
				} else {
					// Region not yet complete: back to the village list, closing the battle
					// screen.
					Intent intent = new Intent(AroundVillage6BattleActivity.this, AroundVillage6Activity.class);
	    			startActivity(intent);
	    			finish();
				}
			}
		}			
	};		
	
	/**
	 * OK of the heirloom dialog. It repeats the region-complete branch of okListener, granting
	 * item 207, history, rank 294 and the final dialog, or otherwise returns to the village list.
	 */
	View.OnClickListener resultDialogListener = new View.OnClickListener(){
		public void onClick(View v) {		
			// Same nine-village rule as okListener. It must stay in step with that copy, or the
			// two paths to the region reward would differ.
			if((myojiSengokuUserData.getUnderControllAroundVillage6() + 
					myojiSengokuUserData.getAllianceAroundVillage6()) == 9) {
				SharedPreferences prefs =getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);	 
				SharedPreferences.Editor editor = prefs.edit();
		        		
				Map treasureMap = new HashMap();
				
				treasureMap.put("item_id", 207);
				treasureMap.put("item_name", "Luzon Pot");
				treasureMap.put("item_kind", "5");
				treasureMap.put("item_text", "A tea pot that was imported from Luzon Island");
				treasureMap.put("item_image", "207.png");
				treasureMap.put("item_effect", "21");
				treasureMap.put("item_effect_time", 0);
				treasureMap.put("item_effect_percent", 100);
				
				myojiSengokuUserData.insertItem(treasureMap);
				
				myojiSengokuUserData.insertVillageHistory("You conquered Tohoku", "23");
        				
				//官職昇進
				int officeRank = prefs.getInt("officeRank", 0);
        			String officeName = myojiSengokuData.getByRank(officeRank);
        			if(prefs.getInt("officeRank", 0) < 294) {
        				editor.putInt("officeRank", 294);
        				editor.commit();
        				
	        			officeName = myojiSengokuData.getByRank(294);        		
	        			myojiSengokuUserData.insertOfficeRankHistory(officeName, 294);
	        			myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + officeName + "!", "13");
        			}
        			
				//ダイアログを表示
				Dialog myDialog = new Dialog(new ContextThemeWrapper(
						AroundVillage6BattleActivity.this,R.style.MyDialogTheme));
			        		
				myDialog.setContentView(R.layout.result_dialog);        			
				myDialog.setTitle(null);
				myDialog.setCancelable(false);
				myDialog.setCanceledOnTouchOutside(false);
        		
        		((TextView)myDialog.findViewById(R.id.titleTextView)).setText("You conquered Tohoku");
        		
        		((TextView)myDialog.findViewById(R.id.messageTextView)).setText(
        				"Congratulations. You get " + treasureMap.get("item_name").toString() + ", " +
        				"and you have been appointed to the Official Court Rank of " + officeName + "!");
        		
        		try {
					//ファイルを開く					
					String dir = "";
					if(treasureMap.get("item_kind").toString().equals("1")) {
						//印鑑
						dir = "item/1/";
					} else if((treasureMap.get("item_kind").toString().equals("2") || 
							treasureMap.get("item_kind").toString().equals("3"))){
						//着物,鎧
						dir = "item/2/";
					} else if(treasureMap.get("item_kind").toString().equals("4")) {
						//銅銭
						dir = "item/4/";
					} else if(treasureMap.get("item_kind").toString().equals("5")) {
						//道具
						dir = "item/5/";
					}
				
					final InputStream in = getResources().getAssets().open(dir + treasureMap.get("item_image").toString());
					final Bitmap bmp = BitmapFactory.decodeStream(in);
					final SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(bmp);
        		
					((ImageView)myDialog.findViewById(R.id.imageView)).setImageBitmap(sBmp.get());        		
					in.close();				
				} catch(Exception e) {
					
				}
				
				myDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {									
					@Override
					public void onClick(View v) {
						Intent unityIntent = new Intent(AroundVillage6BattleActivity.this, UnityActivity.class);
						startActivity(unityIntent);
						finish();
					}
				});						
				
				myDialog.show();
			} else {
				Intent intent = new Intent(AroundVillage6BattleActivity.this, AroundVillage6Activity.class);
    			startActivity(intent);
    			finish();
			}
		}
	};
	
	/**
	 * Shows every equipped item, not just the first four icons, in a list dialog with image, name,
	 * count and text.
	 */
	View.OnClickListener itemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The list is fetched once when the dialog opens, and the adapter reads this same list
			// for count and rows.
			final List list = myojiSengokuUserData.getFitItems(); 
        			        		
        		final Dialog myDialog = new Dialog(new ContextThemeWrapper(
        				AroundVillage6BattleActivity.this, R.style.MyDialogTheme));
        		myDialog.setContentView(R.layout.ine_history_dialog);
        		myDialog.setTitle("Equipped items");
        		
        		ListView listView = (ListView) myDialog.findViewById(R.id.listView);
        		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	        	
        		BaseAdapter adapter = new BaseAdapter() {
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// A new row is inflated for each position, and convertView is ignored.
						// That is correct for a short list, but no view is reused.
						View view = layoutInflater.inflate(R.layout.ine_history_list, null);
						
						ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
						TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
						TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
						
						Map map = (Map)list.get(position);
						
						try {
							//ファイルを開く
							String dir = "";
							// Folder choice matches the other dialogs: kinds 1, 4 and 5 by number,
							// 2 and 3 together, and anything else from the asset root. Load errors
							// leave the image blank.
							if(map.get("item_kind").toString().equals("1")) {
								//印鑑
								dir = "item/1/";
							} else if((map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3"))){
								//着物,鎧
								dir = "item/2/";
							} else if(map.get("item_kind").toString().equals("4")) {
								//銅銭
								dir = "item/4/";
							} else if(map.get("item_kind").toString().equals("5")) {
								//道具
								dir = "item/5/";
							}
							
							final InputStream in = getResources().getAssets().open(dir + map.get("item_image").toString());
							final Bitmap bmp = BitmapFactory.decodeStream(in);
							final SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(bmp);
							
							imageView.setImageBitmap(sBmp.get());
							in.close();
						} catch(Exception e) {
							
						}
						
						// The count is formatted for the default locale, so 1200 shows as "x1,200"
						// in English.
						NumberFormat nf = NumberFormat.getNumberInstance();
						nameTextView.setText(
								map.get("item_name").toString() +
								" x" + nf.format(Integer.parseInt(map.get("item_count").toString())));
						descriptionTextView.setText(map.get("item_text").toString());													
		        						
						return view;
					}
					
					@Override
					public long getItemId(int position) {						
						return position;
					}
					
					@Override
					public Object getItem(int position) {						
						return list.get(position);
					}
					
					@Override
					public int getCount() {						
						return list.size();
					}
				};
        		
        		listView.setAdapter(adapter);   
        		
        		// The dialog is cancellable here, unlike the result dialogs, and OK only dismisses
        		// it.
        		myDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						myDialog.dismiss();		    	        	    			        			
					}    	        	    	
		        });        		        		  
        		
        		myDialog.show();									
		}
	};
	
	
	/**
	 * バトル進行用タイマー
	 */
	Timer mTimer = null;
	/**
	 * Set by startListener. mTimer is cancelled and nulled when the battle ends or the activity is
	 * destroyed.
	 */
	MyTimerTask timerTask = null;
	/**
	 * ハンドラ
	 */
	Handler mHandler = new Handler();
	/**
	 * タイマータスク用クラス
	 */
	class MyTimerTask extends TimerTask{ 
		/**
		 * Runs on the Timer thread, where views must not be touched, so it only hands battle() to
		 * mHandler. mHandler was created with the activity on the main thread.
		 */
		@Override
		public void run() {
			//handler使ってviewに処理を加える
			mHandler.post( new Runnable() {
				public void run() {
					battle();					
				}		
			});
		}
	} 
	
	
	/**
	 * The back key is ignored on this screen. The screen is left only through the result dialogs
	 * and buttons that start another activity.
	 */
	@Override
	public void onBackPressed() {
		return;
	}
	    	    	    	
    /**
     * One battle tick on the main thread. It applies one attack, shrinks the attacked gauge,
     * advances turn, and then checks for victory before defeat. Only one gauge changes per tick,
     * so at most one of the two ends can newly trigger.
     */
    void battle(){
    	
    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);	
		SharedPreferences.Editor editor = prefs.edit();
		
		//バトル情報を保存
		editor.putLong("battleTime", System.currentTimeMillis());
		// The time of every tick is saved with commit(), so the last battle time is on disk even
		// if the battle is interrupted.
		editor.commit();
				
    	// Large populations make the enemy hit harder: above 100, the bonus is population / 20
    	// percent. For example, 500 people give 25, and exactly 100 gives 0.
    	int population = myojiSengokuUserData.getPopulation();
    	int populationBonus = 0;
    	if (population > 100) {
    		populationBonus = population / 20;
    	}
    	
    	// Both values start as the current widths, so the side that is not attacked this tick
    	// keeps a positive value unless its bar is already at zero width.
    	int enemyX = enemyGaugeView.getWidth();    	
    	int villageX = villageGaugeView.getWidth();
    	
    	// Even turns are player attacks and odd turns are enemy attacks, because turn starts at 0
    	// and is incremented after each tick.
    	if (turn%2 == 0) {
    		//自分攻撃    		
    		attackTextView.setText("　" + prefs.getString("myoji", "") + " family attacks,\n　deals damage to the enemy");
    		
    		enemyImageWrapAnimationCount = 0;    	
    		
    		// Base hit is a random whole pixel count in [0, 50 dp). The next lines use integer
    		// arithmetic: base + base * offense / 100 - base * power / 100 + rareBonus.
    		int baseDamage = (int)(Math.random() * 50 * scaledDensity);
    		int damage = 
    				baseDamage + 
    				(int)(baseDamage * itemEffectOffense/100) -
    				(baseDamage * Integer.parseInt(aroundVillageMap.get("power").toString())/100) + 
    				rareBonus;
    		// The hit is capped at the bar width, so the new width never goes below 0. Example at
    		// density 2: a base of 50 with offense 20 and power 30 gives 50 + 10 - 15 + 0 = 45 px.
    		if(damage > enemyGaugeView.getWidth()) {
    			damage = enemyGaugeView.getWidth();
    		}
    		// The victory check uses this computed value rather than getWidth(), because the new
    		// params are only applied at the next layout pass.
    		enemyX = enemyGaugeView.getWidth() - damage;
    		// The bar is shrunk by replacing its params with the narrower width. The margins must
    		// match startListener, or the bar would move.
    		FrameLayout.LayoutParams layoutParams1 = 
    				new FrameLayout.LayoutParams (
    						enemyGaugeView.getWidth() - damage,
    						(int)(20 * scaledDensity));
    			layoutParams1.gravity = Gravity.TOP | Gravity.LEFT;
    			layoutParams1.setMargins((int)(60 * scaledDensity),(int)(60 * scaledDensity), 0, 0);
    		enemyGaugeView.setLayoutParams(layoutParams1);    		
    		enemyGaugeView.invalidate();        	

    		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			int mode = audioManager.getRingerMode();
			// The hit sound plays when the "music" preference is "1", which is also the default.
			if(shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
				shortSoundHit.start();
			}
    	} else {
    		//敵攻撃
    		attackTextView.setText("　" + aroundVillageMap.get("myoji").toString() + " family attacks,\n　you have been dealt damage");
    		
    		enemyImageWrapAnimationCount = 0;    	
    		
    		// The enemy base is in [0, 55 dp). Defense subtracts a percentage, and the population
    		// bonus and village power add percentages. For example, base 55 with defense 10, bonus
    		// 25 and power 30 gives 55 - 5 + 13 + 16 = 79 px.
    		int baseDamage = (int)(Math.random() * 55 * scaledDensity);
    		int damage = 
    				baseDamage - 
    				(int)(baseDamage * itemEffectDefense/100) +
    				(populationBonus * baseDamage/100) +
    				(baseDamage * Integer.parseInt(aroundVillageMap.get("power").toString())/100);
    		// Capped like the player's hit, so the blue bar's width stays at or above 0.
    		if(damage > villageGaugeView.getWidth()) {
    			damage = villageGaugeView.getWidth();
    		}
    		villageX = villageGaugeView.getWidth() - damage;
    		FrameLayout.LayoutParams layoutParams1 = 
    				new FrameLayout.LayoutParams (
    						villageGaugeView.getWidth() - damage,
    						(int)(20 * scaledDensity));
    			layoutParams1.gravity = Gravity.TOP | Gravity.LEFT;
    			// Margins equal those of the blue bar in startListener, at x = 60 dp and y = 400
    			// dp.
    			layoutParams1.setMargins((int)(60 * scaledDensity),(int)(400 * scaledDensity), 0, 0);
    		villageGaugeView.setLayoutParams(layoutParams1);    
    		    		
    		villageGaugeView.invalidate();        	

    		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			int mode = audioManager.getRingerMode();
			if(shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
				shortSoundHit.start();
			}
    	}
    	

    	
    	// Advanced before the end checks, though nothing after this point reads it.
    	turn++;    	
    	
    	// Victory: the enemy bar reached 0. The timer is cancelled first, so no further ticks are
    	// scheduled.
    	if(enemyX <= 0) {
    		//敵殲滅 
    		if (mTimer != null) {
            	mTimer.cancel();
            	mTimer = null;
            } 
    		
			AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
			int mode = audioManager.getRingerMode();				
			// The win sound uses the same "music" preference test as the hit sound.
			if(shortSoundWin != null && prefs.getString("music", "1").equals("1")) {
				shortSoundWin.start();
			}
			
			//結果表示（Winner）
        	FrameLayout frameLayout = new FrameLayout(AroundVillage6BattleActivity.this);
           	// Result panel of 240 × 220 dp at (40, 100) dp, holding the text, three share buttons
           	// and OK.
           	FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams 
           			(
   	 					(int)(240 * scaledDensity),
   	 							(int)(220 * scaledDensity)
   	 				);
           	frameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
   	 		frameLayoutParams.setMargins((int)(40 * scaledDensity),(int)(100 * scaledDensity), 0, 0);
   	 		frameLayout.setLayoutParams(frameLayoutParams);   
      		frameLayout.setBackgroundResource(R.drawable.attack_back);
      		
      		TextView resultTextView = new TextView(AroundVillage6BattleActivity.this);
           	FrameLayout.LayoutParams resultFrameLayoutParams = new FrameLayout.LayoutParams 
           			(
   	 					(int)(240 * scaledDensity),
   	 								(int)(220 * scaledDensity)
   	 				);
           	resultFrameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
           	resultFrameLayoutParams.setMargins((int)(20 * scaledDensity),(int)(10 * scaledDensity), 0, 0);
           	resultTextView.setLayoutParams(resultFrameLayoutParams);   
           	resultTextView.setText("Victory!! You got 20,000 Rice");
           	frameLayout.addView(resultTextView); 
           	
           	//SNSボタン            	
            ImageButton twitterImageButton = new ImageButton(this);
            // The share icons sit 80 dp apart at x = 20, 100 and 180 dp, each 40 dp square with no
            // background or padding.
            FrameLayout.LayoutParams layoutParams = 				
    		        new FrameLayout.LayoutParams (
    		                (int)(40 * scaledDensity),
    		                (int)(40 * scaledDensity));
    		    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    		    layoutParams.setMargins((int)(20 * scaledDensity),(int)(60 * scaledDensity), 0, 0);
    		        
            twitterImageButton.setLayoutParams(layoutParams);
            twitterImageButton.setPadding(0, 0, 0, 0);
            twitterImageButton.setBackgroundResource(0);
            twitterImageButton.setImageResource(R.drawable.twitter);    	        
            twitterImageButton.setOnClickListener(tweetListener);
            
            frameLayout.addView(twitterImageButton); 	    
            
            ImageButton facebookImageButton = new ImageButton(this);
            FrameLayout.LayoutParams facebookImageButtonParams = 				
    		        new FrameLayout.LayoutParams (
    		                (int)(40 * scaledDensity),
    		                (int)(40 * scaledDensity));
    		    facebookImageButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
    		    facebookImageButtonParams.setMargins((int)(100 * scaledDensity),(int)(60 * scaledDensity), 0, 0);
    		        
            facebookImageButton.setLayoutParams(facebookImageButtonParams);
            facebookImageButton.setPadding(0, 0, 0, 0);
            facebookImageButton.setBackgroundResource(0);
            facebookImageButton.setImageResource(R.drawable.facebook);    	        
            facebookImageButton.setOnClickListener(facebookListener);
            
            frameLayout.addView(facebookImageButton);
            
            ImageButton lineImageButton = new ImageButton(this);
            FrameLayout.LayoutParams lineImageButtonParams = 				
    		        new FrameLayout.LayoutParams (
    		                (int)(40 * scaledDensity),
    		                (int)(40 * scaledDensity));
    		    lineImageButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
    		    lineImageButtonParams.setMargins((int)(180 * scaledDensity),(int)(60 * scaledDensity), 0, 0);
    		        
            lineImageButton.setLayoutParams(lineImageButtonParams);
            lineImageButton.setPadding(0, 0, 0, 0);
            lineImageButton.setBackgroundResource(0);
            lineImageButton.setImageResource(R.drawable.line);    	        
            lineImageButton.setOnClickListener(lineListener);
            
            frameLayout.addView(lineImageButton);    
            
            // Only this button moves the game on, through okListener. The share buttons leave the
            // panel in place.
            Button okButton = new Button(this);     		        
	    	FrameLayout.LayoutParams buttonLayoutParams = 				
			        new FrameLayout.LayoutParams (
			        		(int)(200 * scaledDensity),
			                (int)(40 * scaledDensity));
			    buttonLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			    buttonLayoutParams.setMargins((int)(20 * scaledDensity),(int)(160 * scaledDensity), 0, 0);	        
			okButton.setLayoutParams(buttonLayoutParams);
			okButton.setText("OK");
			okButton.setOnClickListener(okListener);
			okButton.setBackgroundResource(R.drawable.button_white);
            
            frameLayout.addView(okButton);
            
			// The panel is added on top of the existing battle frame, so the gauges stay visible
			// beneath it.
			FrameLayout pageLayout = (FrameLayout)findViewById(R.id.frameLayout);	  
   			pageLayout.addView(frameLayout);

			//以下メッセージ
			myojiSengokuUserData.insertAroundVillage6(
					Integer.parseInt(aroundVillageMap.get("around_id").toString()),
					aroundVillageMap.get("myoji").toString(),
					"2"
					);			
			
			// Status "2" for this village and history type 21 are written at the moment of
			// victory, before any OK is pressed.
			myojiSengokuUserData.insertVillageHistory(
					"You conquered " + aroundVillageMap.get("myoji").toString() + " family!!", "21");
			
			// The 20,000 rice reward is read, added and written back through IneCrypt, then logged
			// with the new total.
			long inePoints = IneCrypt.getInePoints(this);
			long useInePoints = 20000;
			inePoints += useInePoints;
			IneCrypt.setInePoints(this, inePoints);
			myojiSengokuUserData.insertIneUseHistory("6", "conquered", "", "ine2.png", useInePoints, inePoints);
    		
    	} else if(villageX <= 0) {
    		//自軍敗北    		
    		if (mTimer != null) {
            	mTimer.cancel();
            	mTimer = null;
            } 
    		
			
			//結果表示（Lost）
    		
			// A famous family is never the one taken (null when no family can be taken, and then
			// nobody is taken).
    		Map awayResidentMap = myojiSengokuUserData.getTakeableResident(myojiSengokuData);
				    		
    		// Final copies let the dialog listeners below read the taken family and the count.
    		final Map awayResidentF = awayResidentMap;
    		
    		// Stays 0 when no family can be taken, and the dialogs then skip the loss message.
    		int lootPopulation = 0;
    		if (awayResidentMap != null) {
    		lootPopulation = Integer.parseInt(awayResidentMap.get("population").toString());
    		// A family of more than 20 loses 10 to 14 people (10 plus a random 0–4), while a
    		// family of 20 or fewer is removed entirely and the whole population is reported. For
    		// example, 35 becomes 21 to 25, and 18 means all 18 are lost.
    		if (Integer.parseInt(awayResidentMap.get("population").toString()) > 20) {
    			lootPopulation = 10 + (int)(Math.random() * 5);
    			myojiSengokuUserData.decreaseResident(
    					awayResidentMap.get("myoji").toString(), lootPopulation);	
    		} else {    			
    			myojiSengokuUserData.deleteMyoji(
    					awayResidentMap.get("myoji").toString());
    		}
    		}
    		
    		final int lootPopulationF = lootPopulation;
			
			// Non-cancellable defeat notice. Its OK either returns to the village list or opens
			// the second notice about taken residents.
			new AlertDialog.Builder(
   				 new ContextThemeWrapper(this, R.style.MyDialogTheme))   		   
				.setCancelable(false)
        		.setTitle("Defeat…")
        		.setMessage("Next time, bring stronger equipment!")    
        		.setNegativeButton("OK",
    	         	new DialogInterface.OnClickListener() {    	    	        	
    	        	public void onClick(DialogInterface dialog, int id) {    	        		   	        		    
    	        		// With no resident taken, there is nothing more to report, so the screen
    	        		// returns at once.
    	        		if (awayResidentF == null) {
    	        			Intent intent = new Intent(AroundVillage6BattleActivity.this, AroundVillage6Activity.class);
    	        			startActivity(intent);
    	        			finish();
    	        			return;
    	        		}
    	        		new AlertDialog.Builder(
                  				 new ContextThemeWrapper(AroundVillage6BattleActivity.this, R.style.MyDialogTheme))   		   
	        		    	.setCancelable(false)
	                		.setTitle("")
	                		.setMessage(lootPopulationF + " people have been taken by the " + awayResidentF.get("myoji").toString() + " family")    
	                		.setNegativeButton("OK",
	            	             	new DialogInterface.OnClickListener() {    	    	        	
	            	            	public void onClick(DialogInterface dialog, int id) {    	        		   	        		    
	                    	        		    			        					
	                    		Intent intent = new Intent(AroundVillage6BattleActivity.this, AroundVillage6Activity.class);
	                			startActivity(intent);
	                			finish();  
	            	        		
	            	        	}    	        	    	
	            	        }).show().setCanceledOnTouchOutside(false);
    	        		
    	        	}    	        	    	
    	        }).show().setCanceledOnTouchOutside(false);        		
    		
    		      		
    	}  
    } 
	
}
