/*
 * Runs one automatic battle against a neighbouring village whose data arrives as a serialized map
 * in the launching intent, after showing the enemy's items and the player's equipped item icons.
 * Pressing Start hides that intro, builds a red enemy gauge and a blue player gauge, and starts a
 * timer that posts battle() to the UI thread every 1.5 seconds. Turns alternate, and each one
 * shrinks one gauge by a random hit adjusted by item effects, the enemy's power and the player's
 * population, so the gauge widths are the only record of each side's strength. An empty enemy
 * gauge pays 40000 ine points and records the conquest, and its OK may grant a treasure item or
 * the final reward. An empty player gauge costs a family people or removes it, and dialogs then
 * lead back to AroundVillage7Activity. The Back key is ignored, and onDestroy releases the timer,
 * the queued callbacks and both sound players.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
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
import android.widget.LinearLayout;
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

import net.obdefen.myojiSengokuEn.BgmManager.BgmManagerState;
import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.FontFitTextView;

/**
 * onCreate fills the fields, startListener adds the battle views and the timer, and battle()
 * changes them on each tick; all of these run on the UI thread.
 */
public class AroundVillage7BattleActivity extends TemplateActivity {
	/**
	 * Both database handles are opened in onCreate; every write in this class goes through the
	 * helper objects' insert, decrease and delete methods instead of these handles.
	 */
	SQLiteDatabase myojiSengokuUserDataDb;
	SQLiteDatabase myojiSengokuDataDb;

	/**
	 * Source of item rows by id through getItem, used for the enemy item names, treasure rewards
	 * and the final reward item 169.
	 */
	MyojiSengokuData myojiSengokuData;
	/**
	 * Percentage taken from the equipped items and loaded once in onCreate; it raises the player's
	 * hit in battle(), e.g. 20 adds 20% of the raw hit.
	 */
	double itemEffectOffense;
	/**
	 * Percentage taken from the equipped items in onCreate; battle() subtracts that share of each
	 * enemy hit from the damage the player takes.
	 */
	double itemEffectDefense;
	/**
	 * Per-player data: equipped items, population, residents, conquest records, village history
	 * and ine use history.
	 */
	MyojiSengokuUserData myojiSengokuUserData;

	// 敵データ
	Map aroundVillageMap;
	// ターン数
	int turn;
	// 発生レア度
	int rareBonus = 0;

	// 各塗りつぶし部分
	View enemyGaugeView;
	/**
	 * The blue gauge, whose laid-out width in pixels is the player's remaining strength;
	 * enemyGaugeView works the same way for the enemy, and both start at 200 dp.
	 */
	View villageGaugeView;
	// ラベル
	TextView attackTextView;
	int	attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;

	// 端末解像度
	float scaledDensity;
	
	/**
	 * Created in onCreate and released in onDestroy; MediaPlayer.create can return null, which is
	 * why every start() is guarded by a null check.
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view is set before anything else, because each findViewById below depends on
		// it.
		super.onCreate(savedInstanceState);
		
        // The map key "aroundVillageMap" supplies country_name, fit_item_id, around_id, power,
        // myoji and treasure_item_id to the rest of the class.
        setContentView(R.layout.around_village7_battle);
        // 引数処理
        if(null==savedInstanceState || savedInstanceState.isEmpty()){
            // On a fresh start the map is read from the extras; if there are no extras at all, the
            // map stays null.
            Bundle extras = getIntent().getExtras();
            if(extras!=null){
            	// Without an enemy map there is nothing to fight, so the code returns to
            	// AroundVillage7Activity and finishes before any view is filled.
            	if(extras.get("aroundVillageMap")==null){
            		Intent intent = new Intent(this, AroundVillage7Activity.class);
            		startActivity(intent);
                	finish();
                	return;
                }
                // Only a Serializable Map is accepted here; all later reads call toString() on its
                // values and parse them where they need numbers.
                aroundVillageMap = (Map)extras.getSerializable("aroundVillageMap");
            }
        } else {
            // When state is being restored, the map is taken again from the original intent and
            // not from the saved bundle.
            aroundVillageMap = (Map)getIntent().getSerializableExtra("aroundVillageMap");
        }

		// データベース関係初期化
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		// A singleton helper, so the same database is shared with the other screens that call
		// getInstance.
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		// データベース関係初期化
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		// A readable handle is enough here; changes to user data go through myojiSengokuUserData's
		// own methods.
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		// 各種効果音
	    shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
	    // The hit sound plays on every attack, and the win sound plays once when the enemy gauge
	    // empties.
	    shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

	    // プリファレンスインスタンス所得
    	SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);;
    	
    	// ラベル設定
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		// country_name fills the screen title before the battle starts; startListener later hides
		// this title.
		titleTextView.setText("Invade the " + aroundVillageMap.get("country_name").toString());

   	
		// fit_item_id is a comma-separated list of item ids, e.g. "12,40,7".
		String[] fitItemArray = aroundVillageMap.get("fit_item_id").toString().split(",");
		String fitItemStrs = "";
		if(0==fitItemArray.length){
			fitItemStrs = "none";
		} else {
			// Up to four names are shown, each followed by a space; at the fifth id " etc." is
			// appended once, and later ids are skipped. For example, six ids give four names and
			// then " etc.".
			for(int i = 0;i < fitItemArray.length; i++){
				if(i<4){
					// リストの情報から項目情報を取得
					fitItemStrs += myojiSengokuData.getItem(Integer.parseInt(fitItemArray[i].toString())).get("item_name").toString();
						fitItemStrs += " ";
				} else {
					// Only the fifth entry appends " etc.", so the suffix appears once however
					// long the list is.
					if(4==i){
						fitItemStrs += " etc.";
					}
				}
			}
		}
		
		// FontFitTextView is given the whole enemy line, e.g. "Enemy information:Spear Bow ".
		FontFitTextView enemyTextView = (FontFitTextView)findViewById(R.id.enemyTextView);
		enemyTextView.setText("Enemy information:" + fitItemStrs);

		// The player's equipped items are shown as up to four icons, not as text.
		List fitItemList = myojiSengokuUserData.getFitItems();
		String itemStrs = "";
		if(0==fitItemList.size()){
			itemStrs = "none";
		} else {
	        // Counts the items placed so far; it only feeds the margin for a layout object that is
	        // never attached to a view.
	        int wrapCount = 0;
			for(int i = 0;i < fitItemList.size(); i++){
				if(i<4){
					// リストの情報から項目情報を取得
					Map item = (Map) (fitItemList.get(i));
	 				try {
						String fileUrl = "";
						// item_kind picks the asset folder: 1 gives item/1/, 2 or 3 give item/2/,
						// 4, 5 and 6 give their own folder, and any other kind gives an empty
						// prefix.
						if(item.get("item_kind").toString().equals("1")){
							fileUrl = "item/1/";
						} else if(item.get("item_kind").toString().equals("2")
								|| item.get("item_kind").toString().equals("3") ){
							fileUrl = "item/2/";
						} else if(item.get("item_kind").toString().equals("4")){
							fileUrl = "item/4/";
						} else if(item.get("item_kind").toString().equals("5")){
							fileUrl = "item/5/";
						} else if(item.get("item_kind").toString().equals("6")){
							fileUrl = "item/6/";
						}
		                // An asset that is missing or unreadable throws here, so the catch below
		                // leaves that icon slot blank and moves on to the next item.
		                InputStream is_img = this.getResources().getAssets().open(fileUrl + item.get("item_image").toString());
		                Bitmap bitmap = BitmapFactory.decodeStream(is_img);
		                SoftReference softRef = new SoftReference(bitmap);
		                FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams((int)(30*scaledDensity), (int)(30*scaledDensity));
		        		imgParams.gravity = Gravity.TOP | Gravity.LEFT;
		        		imgParams.setMargins((int)((125+(wrapCount*30))*scaledDensity), (int)(15*scaledDensity), 0, 0);
						is_img.close();
						// Item index i goes to slot itemImageView(i+1); only indices 0 to 3 reach
						// this code because of the i<4 check.
						if(0==i){
							((ImageView)findViewById(R.id.itemImageView1)).setImageBitmap((Bitmap)softRef.get());
						} else if(1==i){
							((ImageView)findViewById(R.id.itemImageView2)).setImageBitmap((Bitmap)softRef.get());
						} else if(2==i){
							((ImageView)findViewById(R.id.itemImageView3)).setImageBitmap((Bitmap)softRef.get());
						} else if(3==i){
							((ImageView)findViewById(R.id.itemImageView4)).setImageBitmap((Bitmap)softRef.get());
						}
					} catch (Exception e) {
						// A failure to load an icon is only logged, so one bad item does not stop
						// the screen from opening.
						e.printStackTrace();
					}
	        		wrapCount++;
				}
			}
			// The text stays empty because the icons stand for the items, so the label below reads
			// the family name followed by a colon.
			itemStrs = "";
		}
		
		TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
		// The preference "myoji" holds the player's family name, and it defaults to an empty
		// string.
		villageTextView.setText(prefs.getString("myoji", "") + ":" + itemStrs);

		
		// 攻撃フラグ
		turn = 0;
		
		// 敵画像設定
        try {
        	// The enemy portrait is commander7/aroundVillageEnemy7_<around_id>.png; if it fails to
        	// load, the view keeps its layout image.
        	ImageView enemyImageView = (ImageView)findViewById(R.id.enemyImageView);
        	//画像を読み込む
            InputStream is_img = getResources().getAssets().open("commander7/aroundVillageEnemy7_" + aroundVillageMap.get("around_id").toString() + ".png");
            Bitmap bitmap = BitmapFactory.decodeStream(is_img);
            SoftReference softRef = new SoftReference(bitmap);
            enemyImageView.setImageBitmap((Bitmap)softRef.get());
            is_img.close();
	    } catch (Exception e) {
		    e.printStackTrace();
	    }  
	    
	    // Both effects are read once here and used for the whole battle, so equipment changes made
	    // during the fight have no effect.
	    itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
	    itemEffectDefense = myojiSengokuUserData.getFitEffectDefense();
        ImageView star1ImageView = (ImageView)findViewById(R.id.star1ImageView);

		FontFitTextView powerRateTextView = (FontFitTextView)findViewById(R.id.powerRateTextView);
		// The shown multiplier is the ceiling of the summed effects divided by 5. For example,
		// offense 7 and defense 4 give 11/5 = 2.2, shown as "x 3".
		powerRateTextView.setText("x " + Integer.toString((int)Math.ceil((itemEffectDefense + itemEffectOffense)/5.0)));
		

		// around_id 8 gets a different background image; every other id keeps the one from the
		// layout.
		if(Integer.parseInt(aroundVillageMap.get("around_id").toString()) == 8){
			LinearLayout linearLayout1 = (LinearLayout)findViewById(R.id.linearLayout1);
			linearLayout1.setBackgroundResource(R.drawable.around_village_battle_back7);
		}

        // 端末の解像度
		scaledDensity = getResources().getDisplayMetrics().density;

		// scaledDensity has just been set from the display density (the dp-to-pixel factor); every
		// size and margin that startListener and battle() compute is multiplied by it.
		Button startButton = (Button)findViewById(R.id.startButton);
		// Start is the only way into the battle; nothing runs until it is pressed.
		startButton.setOnClickListener(startListener);
		

		// Tapping the player's label opens the equipped-items list, both before and during the
		// battle.
		villageTextView.setOnClickListener(itemListener);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts this screen's background music each time it comes to the front.
		BgmManager.getInstance(this).playSound(R.raw.samurai_sword);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only marks the music for stopping; onStop decides whether it really stops.
		BgmManager.getInstance(this).setMode(BgmManagerState.STOP_REQUESTED);
	}

	
    /**
     * Cancelling the timer first stops any new ticks from being posted once the activity is on its
     * way out.
     */
    @Override
	public void onDestroy() {
		if(null!=mTimer){
			mTimer.cancel();
			mTimer = null;
		}
		// Removes any battle() runnables already queued by the timer, so none of them touches
		// views after destroy.
		mHandler.removeCallbacksAndMessages(null);
		if(null!=shortSoundHit){
			shortSoundHit.release();
			shortSoundHit = null;
		}
		if(null!=shortSoundWin){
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

		// The music is stopped only if the mode set in onPause is still STOP_REQUESTED, that is,
		// nothing changed it between onPause and onStop.
		if(BgmManager.getInstance(this).getMode() == BgmManagerState.STOP_REQUESTED){
			BgmManager.getInstance(this).playSound(-1);
		}
	}

	// タイムカウントタスクインスタンス化
	MyTimerTask timerTask = null;
	// タイムカウントインスタンス生成
	Timer mTimer = null;   // タイマー用
	// ハンドラ
	Handler mHandler = new Handler();
	
	
	/**
	 * Turns the intro screen into the battle screen: it hides the intro widgets, adds the gauges
	 * and labels to frameLayout, and starts the timer.
	 */
	View.OnClickListener startListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// プリファレンスインスタンス所得
	    	SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);;

    		// テキスト消去
	    	TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
	    	// The title, the enemy text and the item icons are hidden instead of removed, so the
	    	// layout keeps its positions.
	    	titleTextView.setVisibility(View.INVISIBLE);
    		// テキスト消去
	    	TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
	    	enemyTextView.setVisibility(View.INVISIBLE);
	    	// 画像削除
	    	FrameLayout villageFrameLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
	    	villageFrameLayout.setVisibility(View.INVISIBLE);
			// 削除
			Button startButton = (Button)findViewById(R.id.startButton);
			// Hiding Start stops a second press, which would add a second set of gauges and start
			// a second timer.
			startButton.setVisibility(View.INVISIBLE);

    		// 敵の戦力ゲージ（赤）
    		enemyGaugeView = new View(AroundVillage7BattleActivity.this);
    		// Red gauge for the enemy; its width is what battle() reads and shrinks on the
    		// player's turns.
    		enemyGaugeView.setBackgroundColor(Color.RED);
    		// Both gauges start at 200 dp by 20 dp, e.g. 400 by 40 pixels at density 2.0.
    		FrameLayout.LayoutParams gaugeParams = new FrameLayout.LayoutParams((int)(200*scaledDensity), (int)(20*scaledDensity));
    		gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
    		// battle() rebuilds the enemy gauge's params with these same margins, so the gauge
    		// shrinks in place from the right.
    		gaugeParams.setMargins((int)(60*scaledDensity), (int)(60*scaledDensity), 0, 0);
    		enemyGaugeView.setLayoutParams(gaugeParams);

    		// 自軍の戦力ゲージ（青）
    		villageGaugeView = new View(AroundVillage7BattleActivity.this);
    		villageGaugeView.setBackgroundColor(Color.BLUE);
    		FrameLayout.LayoutParams gaugeParams2 = new FrameLayout.LayoutParams((int)(200*scaledDensity), (int)(20*scaledDensity));
    		gaugeParams2.gravity = Gravity.TOP | Gravity.LEFT;
    		// The player gauge sits 400 dp down, and battle() reuses this margin when it resizes
    		// the gauge.
    		gaugeParams2.setMargins((int)(60*scaledDensity), (int)(400*scaledDensity), 0, 0);
    		villageGaugeView.setLayoutParams(gaugeParams2);

    		// 枠を描画
    		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
    		// The gauges must be attached before the first tick, because battle() reads their
    		// widths through getWidth().
    		frameLayout.addView(enemyGaugeView);
    		frameLayout.addView(villageGaugeView);

    		// The labels beside each gauge (name, "Power level", 0%, 100%) are fixed text and are
    		// never updated.
    		TextView enemyMyojiLabel = new TextView(AroundVillage7BattleActivity.this);
    		FrameLayout.LayoutParams enemyMyojiLabelParams = new FrameLayout.LayoutParams((int)(260*scaledDensity), (int)(20*scaledDensity));
    		enemyMyojiLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    		enemyMyojiLabelParams.setMargins((int)(30*scaledDensity), (int)(20*scaledDensity), 0, 0);
    		enemyMyojiLabel.setLayoutParams(enemyMyojiLabelParams);
    		enemyMyojiLabel.setText("Enemy:" + aroundVillageMap.get("myoji"));
    		frameLayout.addView(enemyMyojiLabel);

    		TextView enemyPowerLabel = new TextView(AroundVillage7BattleActivity.this);
    		FrameLayout.LayoutParams enemyPowerLabelParams = new FrameLayout.LayoutParams((int)(80*scaledDensity), (int)(20*scaledDensity));
    		enemyPowerLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    		enemyPowerLabelParams.setMargins((int)(60*scaledDensity), (int)(40*scaledDensity), 0, 0);
    		enemyPowerLabel.setLayoutParams(enemyPowerLabelParams);
    		enemyPowerLabel.setText("Power level");
    		frameLayout.addView(enemyPowerLabel);

    		TextView enemyMinLabel = new TextView(AroundVillage7BattleActivity.this);
    		FrameLayout.LayoutParams enemyMinLabelParams = new FrameLayout.LayoutParams((int)(30*scaledDensity), (int)(20*scaledDensity));
    		enemyMinLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    		enemyMinLabelParams.setMargins((int)(30*scaledDensity), (int)(60*scaledDensity), 0, 0);
    		enemyMinLabel.setLayoutParams(enemyMinLabelParams);
    		enemyMinLabel.setText("0%");
    		frameLayout.addView(enemyMinLabel);

    		TextView enemyMaxLabel = new TextView(AroundVillage7BattleActivity.this);
    		FrameLayout.LayoutParams enemyMaxLabelParams = new FrameLayout.LayoutParams((int)(50*scaledDensity), (int)(20*scaledDensity));
    		enemyMaxLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    		enemyMaxLabelParams.setMargins((int)(270*scaledDensity), (int)(60*scaledDensity), 0, 0);
    		enemyMaxLabel.setLayoutParams(enemyMaxLabelParams);
    		enemyMaxLabel.setText("100%");
    		frameLayout.addView(enemyMaxLabel);

    		TextView villageMyojiLabel = new TextView(AroundVillage7BattleActivity.this);
    		FrameLayout.LayoutParams villageMyojiLabelParams = new FrameLayout.LayoutParams((int)(260*scaledDensity), (int)(20*scaledDensity));
    		villageMyojiLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    		villageMyojiLabelParams.setMargins((int)(30*scaledDensity), (int)(360*scaledDensity), 0, 0);
    		villageMyojiLabel.setLayoutParams(villageMyojiLabelParams);
    		villageMyojiLabel.setText(prefs.getString("myoji", "") + " family");
    		frameLayout.addView(villageMyojiLabel);

    		TextView villagePowerLabel = new TextView(AroundVillage7BattleActivity.this);
    		FrameLayout.LayoutParams villagePowerLabelParams = new FrameLayout.LayoutParams((int)(80*scaledDensity), (int)(20*scaledDensity));
    		villagePowerLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    		villagePowerLabelParams.setMargins((int)(60*scaledDensity), (int)(380*scaledDensity), 0, 0);
    		villagePowerLabel.setLayoutParams(villagePowerLabelParams);
    		villagePowerLabel.setText("Power level");
    		frameLayout.addView(villagePowerLabel);

    		TextView villageMinLabel = new TextView(AroundVillage7BattleActivity.this);
    		FrameLayout.LayoutParams villageMinLabelParams = new FrameLayout.LayoutParams((int)(30*scaledDensity), (int)(20*scaledDensity));
    		villageMinLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    		villageMinLabelParams.setMargins((int)(30*scaledDensity), (int)(400*scaledDensity), 0, 0);
    		villageMinLabel.setLayoutParams(villageMinLabelParams);
    		villageMinLabel.setText("0%");
    		frameLayout.addView(villageMinLabel);

    		TextView villageMaxLabel = new TextView(AroundVillage7BattleActivity.this);
    		FrameLayout.LayoutParams villageMaxLabelParams = new FrameLayout.LayoutParams((int)(50*scaledDensity), (int)(20*scaledDensity));
    		villageMaxLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    		villageMaxLabelParams.setMargins((int)(270*scaledDensity), (int)(400*scaledDensity), 0, 0);
    		villageMaxLabel.setLayoutParams(villageMaxLabelParams);
    		villageMaxLabel.setText("100%");
    		frameLayout.addView(villageMaxLabel);
    		
    		// 攻撃ラベルを定位置で生成
    			attackTextView = new TextView(AroundVillage7BattleActivity.this);
    			// A single attack label, reused on every tick; battle() only changes its text.
    			FrameLayout.LayoutParams attackLabelParams = new FrameLayout.LayoutParams((int)(240*scaledDensity), (int)(60*scaledDensity));
    			attackLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
    			attackLabelParams.setMargins((int)(40*scaledDensity), (int)(280*scaledDensity), 0, 0);
    			attackTextView.setLayoutParams(attackLabelParams);
    			attackTextView.setBackgroundResource(R.drawable.attack_back);
    			frameLayout.addView(attackTextView);

			// タイムカウントタスクインスタンス化
			timerTask = new MyTimerTask();
			// タイムカウントインスタンス生成
			mTimer = new Timer(true);
			// A daemon timer whose first tick comes after 1000 ms and then every 1500 ms; each
			// tick is one attack.
			mTimer.schedule(timerTask, 1000, 1500);


		}
	};
	
	/**
	 * run() is called on the timer's background thread, so it does no work itself and hands
	 * battle() to the handler.
	 */
	class MyTimerTask extends TimerTask {
		@Override
	    public void run() {
			// mHandler was created on the UI thread with the activity, so posting to it lets
			// battle() change views safely.
			mHandler.post( new Runnable() {
				public void run() {
					battle();
				}
			});
	    }
	}

	/**
	 * One attack per call. Even turns shrink the enemy gauge and odd turns shrink the player's;
	 * then the battle ends in a win if the enemy width is 0 or less, or in a defeat if the player
	 * width is 0 or less.
	 */
	void battle(){
		
    	// プリファレンスインスタンス所得
    	SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);;
    	// 時間格納
    	Editor prefsEdit =  prefs.edit();
		// The time of the latest battle tick is saved on each call; commit() writes it to storage
		// right away.
		prefsEdit.putLong("battleTime", System.currentTimeMillis());
		prefsEdit.commit();

    	// 人口取得
        int population = myojiSengokuUserData.getPopulation();
        // popPer is a percentage added to enemy hits. Populations of 100 or less give 0, and
        // larger ones give population/20, e.g. 250 gives 12.
        int popPer = 0;
        if(population>100){
        	popPer = population/20;
        }
        
        
        // 自地配置ゲージ
        int villagePower = villageGaugeView.getWidth();
    	// 敵配置ゲージ
        int enemyPower = enemyGaugeView.getWidth();

        
    	// 偶数ターンは、自軍攻撃
    	if(turn%2==0){
    		// ラベルに文字を設定
        	attackTextView.setText("　" + prefs.getString("myoji", "") + " family attacks,\n　deals damage to the enemy");
	    	// 敵画像アニメーション設定
    		enemyImageWrapAnimationCount = 0;

        	// The raw hit is a random value in [0, 50) dp, converted to pixels by the density
        	// before the int cast below.
        	double attackDouble = Math.random()*50;
        	// This step makes the damage a fixed share of the 200 dp gauge on any screen density.
        	attackDouble *= scaledDensity; // dp換算
        	// 攻撃力を決定
        	int attack =  (int)attackDouble;
            // 道具による補正値算出
            int itemBonus = (int)(attack * itemEffectOffense / 100);
        	// Item bonus added, the enemy's power percentage subtracted, then rareBonus added (it
        	// stays 0 in this class). For example, at density 2 a roll of 30 gives 60 px; offense
        	// 20 adds 12 and power 10 removes 6, so the hit is 66 px.
        	attack = attack + itemBonus - (attack * Integer.parseInt(aroundVillageMap.get("power").toString())/100) + rareBonus;
        	// The hit is capped at the current width, so the new width ends at exactly 0 and never
        	// below it.
        	if(attack > enemyGaugeView.getWidth()){
        		attack = enemyGaugeView.getWidth();
        	}
        	// The new width, e.g. 400 - 66 = 334 px; enemyPower takes this value so the win check
        	// below sees it on this same tick.
        	int totalAttack = enemyGaugeView.getWidth() - attack;
        	enemyPower = totalAttack;
        	// New params are needed to change the width; the view gets it on the next layout pass,
        	// well before the next tick 1.5 s later reads getWidth().
        	FrameLayout.LayoutParams enemyGaugeParams = new FrameLayout.LayoutParams(totalAttack, (int)(20*scaledDensity));
        	enemyGaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
        	enemyGaugeParams.setMargins((int)(60*scaledDensity), (int)(60*scaledDensity), 0, 0);
        	enemyGaugeView.setLayoutParams(enemyGaugeParams);
        	// Redraws the gauge at its new size.
        	enemyGaugeView.invalidate();

        	AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        	int ringerMode;
        	ringerMode = mAudioManager.getRingerMode();
        	// 効果音を鳴らす
        	if(null!=shortSoundHit && prefs.getString("music", "1").equals("1")){
        		// The hit sound plays only when the "music" preference is "1", which is also its
        		// default.
        		shortSoundHit.start();
        	}

        	// 敵攻撃の場合
    	} else {
			// ラベルに文字を設定
        	attackTextView.setText("　" + aroundVillageMap.get("myoji").toString() + " attacks,\n　you have been dealt damage");

    		// Enemy turn: the text is set above, and the damage below shrinks the blue gauge.
    		enemyImageWrapAnimationCount = 0;

	        
        	// The enemy's raw roll is in [0, 55) dp, a slightly wider range than the player's 50.
        	double attackDouble = Math.random()*55;
        	attackDouble *= scaledDensity; // dp換算
        	// 攻撃力を決定
        	int attack =  (int)attackDouble;
            // 道具による補正値算出
            int itemBonus = (int)(attack * itemEffectDefense / 100);
        	// Defense percentage subtracted, population and enemy power percentages added, each
        	// with integer division. For example, at density 2 a roll of 40 gives 80 px; defense
        	// 25 removes 20, popPer 15 adds 12 and power 10 adds 8, so the hit is 80 px.
        	attack = attack - itemBonus + ((attack * popPer)/100) + ((attack * Integer.parseInt(aroundVillageMap.get("power").toString()))/100);
        	// Capped at the remaining width, so the player's gauge stops at 0.
        	if(attack > villageGaugeView.getWidth()){
        		attack = villageGaugeView.getWidth();
        	} 
        	// villagePower is updated here, so the defeat check runs on this same tick.
        	int totalAttack = villageGaugeView.getWidth() - attack;                		
        	villagePower = totalAttack;
        	FrameLayout.LayoutParams villageGaugeParams = new FrameLayout.LayoutParams(totalAttack, (int)(20*scaledDensity));
        	villageGaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
        	villageGaugeParams.setMargins((int)(60*scaledDensity), (int)(400*scaledDensity), 0, 0);
        	villageGaugeView.setLayoutParams(villageGaugeParams);
        	villageGaugeView.invalidate();

        	AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        	int ringerMode;
        	ringerMode = mAudioManager.getRingerMode();
        	
        	// 効果音を鳴らす
        	if(null!=shortSoundHit && prefs.getString("music", "1").equals("1")){
        		shortSoundHit.start();
        	}

    	}
    	
    	// Flipping the parity here makes the two sides alternate, starting with the player on turn
    	// 0.
    	turn++;
    		
    	// Only the gauge hit on this tick can reach 0, so at most one of the win and defeat
    	// branches runs.
    	if(enemyPower <= 0){
        	// スケジュール停止
        	if(null!=mTimer){
	    		// Cancelling ends the ticks; setting mTimer to null keeps onDestroy from
	    		// cancelling it again.
	    		mTimer.cancel();
	    		mTimer = null;
        	}

	    	// 効果音を鳴らす
        	AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        	int ringerMode;
        	ringerMode = mAudioManager.getRingerMode();
        	
        	// The win sound follows the same "music" preference as the hit sound.
        	if(null!=shortSoundWin && prefs.getString("music", "1").equals("1")){
        		shortSoundWin.start();
        	}

    		// 表示するFrameLayoutの配置を決める
        	FrameLayout layout1 = new FrameLayout(this);
    		// A 240 by 220 dp result panel laid over the battle, holding the message, three share
    		// buttons and OK.
    		FrameLayout.LayoutParams layout1Params = new FrameLayout.LayoutParams((int)(240*scaledDensity), (int)(220*scaledDensity));
    		layout1Params.gravity = Gravity.TOP | Gravity.LEFT;
    		layout1Params.setMargins((int)(40*scaledDensity), (int)(100*scaledDensity), 0, 0);
    		layout1.setLayoutParams(layout1Params);
    		layout1.setBackgroundResource(R.drawable.attack_back);

    		// メッセージを表示するTextView
    		TextView messageTextView = new TextView(this);
    		FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams((int)(240*scaledDensity), (int)(220*scaledDensity));
    		textViewParams.gravity = Gravity.TOP | Gravity.LEFT;
    		textViewParams.setMargins((int)(20*scaledDensity), (int)(10*scaledDensity), 0, 0);
    		messageTextView.setLayoutParams(textViewParams);
    		// The amount in this text matches the 40000 added to the ine points below.
    		messageTextView.setText("Victory!! You've got 40,000 Rice");
    		layout1.addView(messageTextView);

    		// ツイートボタン
    		ImageButton tweetButton = new ImageButton(this);
    		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams((int)(40*scaledDensity), (int)(40*scaledDensity));
    		buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
    		buttonParams.setMargins((int)(20*scaledDensity), (int)(60*scaledDensity), 0, 0);
    		tweetButton.setLayoutParams(buttonParams);
    		tweetButton.setPadding(0, 0, 0, 0);
    		tweetButton.setBackgroundResource(0);
    		tweetButton.setImageResource(R.drawable.twitter);
    		// The share buttons open the sharing pages but do not end this screen; only OK moves
    		// on.
    		tweetButton.setOnClickListener(tweetListener);
    		layout1.addView(tweetButton);

    		// フェイスブックボタン
    		ImageButton facebookButton = new ImageButton(this);
    		FrameLayout.LayoutParams facebookButtonParams = new FrameLayout.LayoutParams((int)(40*scaledDensity), (int)(40*scaledDensity));
    		facebookButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
    		facebookButtonParams.setMargins((int)(100*scaledDensity), (int)(60*scaledDensity), 0, 0);
    		facebookButton.setLayoutParams(facebookButtonParams);
    		facebookButton.setPadding(0, 0, 0, 0);
    		facebookButton.setBackgroundResource(0);
    		facebookButton.setImageResource(R.drawable.facebook);
    		facebookButton.setOnClickListener(facebookListener);
    		layout1.addView(facebookButton);

    		// ラインボタン
    		ImageButton lineButton = new ImageButton(this);
    		FrameLayout.LayoutParams lineButtonParams = new FrameLayout.LayoutParams((int)(40*scaledDensity), (int)(40*scaledDensity));
    		lineButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
    		lineButtonParams.setMargins((int)(180*scaledDensity), (int)(60*scaledDensity), 0, 0);
    		lineButton.setLayoutParams(lineButtonParams);
    		lineButton.setPadding(0, 0, 0, 0);
    		lineButton.setBackgroundResource(0);
    		lineButton.setImageResource(R.drawable.line);
    		lineButton.setOnClickListener(lineListener);
    		layout1.addView(lineButton);
    		
    		// OKボタン
    		Button okButton = new Button(this);
    		FrameLayout.LayoutParams okButtonParams = new FrameLayout.LayoutParams((int)(200*scaledDensity), (int)(40*scaledDensity));
    		okButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
    		okButtonParams.setMargins((int)(20*scaledDensity), (int)(160*scaledDensity), 0, 0);
    		okButton.setLayoutParams(okButtonParams);
    		okButton.setText("OK");
    		// okListener decides whether to grant a treasure or the final reward, or to go
    		// straight back to AroundVillage7Activity.
    		okButton.setOnClickListener(okListener);
    		okButton.setBackgroundResource(R.drawable.button_white);
    		layout1.addView(okButton);

    		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
	    	// The panel is added to the same frame as the gauges, so it covers the battle view.
	    	frameLayout.addView(layout1);
  		
    		// ローカルDBを更新
	    	myojiSengokuUserData.insertAroundVillage7(Integer.parseInt(aroundVillageMap.get("around_id").toString()), aroundVillageMap.get("myoji").toString(), "2");

    		// 村の歴史に記録
    	    myojiSengokuUserData.insertVillageHistory("You conquered " + aroundVillageMap.get("myoji").toString() + "!!" , "21");

		    // The conquest is recorded first (status "2") with a history line, then the points are
		    // read, raised by 40000 and saved through IneCrypt.
		    long ineOwn = IneCrypt.getInePoints(this);
		    ineOwn += Long.parseLong("40000");
		    // The ine use history gets the amount and the new total, e.g. an old total of 1000
		    // gives 41000.
		    IneCrypt.setInePoints(AroundVillage7BattleActivity.this, ineOwn);
		    
		    // 稲使用履歴へ追加
			myojiSengokuUserData.insertIneUseHistory("6", "conquered", "", "ine2.png", Long.parseLong("40000"), ineOwn);

    	} else if(villagePower <= 0){
        	// スケジュール停止
        	if(null!=mTimer){
	    		// On defeat the timer stops as well, so the gauges freeze where they are.
	    		mTimer.cancel();
	    		mTimer = null;
        	}

        		// 放浪家系取得 (有名家系以外; null when no family can be taken, and then nobody is taken)
	        	Map targetResidentMap = myojiSengokuUserData.getTakeableResident(myojiSengokuData);
    			// Stays 0 when no family can be taken; in that case the second dialog below never
    			// opens.
    			int loosePopulation = 0;

        		// loosePopulation starts as the family's full population, and that number is shown
        		// if the whole family is deleted.
        		if(targetResidentMap != null){
        			// 人口が二十を超える場合ランダム（10～14）で人口を減らす。二十以下の場合家系削除
    				loosePopulation = Integer.parseInt(targetResidentMap.get("population").toString());
        			if(Integer.parseInt(targetResidentMap.get("population").toString()) > 20){
        				// Math.random()*5 lies in [0, 5), so the loss is 10 to 14 people; a family
        				// of 20 or fewer is deleted, e.g. 18 people are lost in full.
        				loosePopulation =  10 + (int)(Math.random()*5);
        				myojiSengokuUserData.decreaseResident(targetResidentMap.get("myoji").toString(), loosePopulation);
        			} else {
        				// 家系を削除
        				myojiSengokuUserData.deleteMyoji(targetResidentMap.get("myoji").toString());
        			}
        		}
        			// Final copies for the dialog listeners, which are anonymous classes and can
        			// only use final locals.
        			final int loosePopulationF = loosePopulation;
        			final Map targetResidentMapF = targetResidentMap;

        			// 敗北画面設定
    	    		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
    	    		// Non-cancelable, together with setCanceledOnTouchOutside(false) below, so the
    	    		// dialog can only close through its OK button.
    	    		alert.setCancelable(false);
    	    		alert.setTitle("Defeat…");
    	    		alert.setMessage("Next time, bring stronger equipment!");
    	    		
    	    		// Defeat shows two dialogs in turn, the defeat notice and then the loss of
    	    		// people. Only the second one's OK leaves for the surrounding-villages screen;
    	    		// with nobody taken, the first one's OK does. Both are non-cancelable, so the
    	    		// chain cannot be skipped.
    	    		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int which) {
    	    				// With no family taken there is no loss to report, so this OK leaves
    	    				// directly.
    	    				if (targetResidentMapF == null) {
    	    					Intent intent = new Intent(AroundVillage7BattleActivity.this, AroundVillage7Activity.class);
    	    					startActivity(intent);
    	    					finish();
    	    					return;
    	    				}

    	    	    		AlertDialog.Builder alert2 = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage7BattleActivity.this, R.style.MyDialogTheme));
    	    	    		alert2.setCancelable(false);
    	    	    		alert2.setTitle("");
    	    	    		alert2.setMessage(loosePopulationF + " people have been taken by the " + targetResidentMapF.get("myoji").toString() + " family");
    	    	    		alert2.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    	        	    		public void onClick(DialogInterface dialog, int which) {
				        	        // インテントにデータを設定して遷移
	        	    				Intent intent = new Intent(AroundVillage7BattleActivity.this, AroundVillage7Activity.class);
	        	    				startActivity(intent);
	        	    				finish();
    	        	        	}
    	        	    	});
    	    	    		// show() returns the dialog, so touches outside can be blocked in the
    	    	    		// same statement.
    	    	    		alert2.show().setCanceledOnTouchOutside(false);

    	        	}
	    	    	});
	    	    	
	    	    	// 警告ダイアログ表示
	    	    	alert.show().setCanceledOnTouchOutside(false);

        }
	
    }

    /**
     * Opens the Twitter intent page in a browser with a prefilled conquest message naming the
     * enemy family.
     */
    View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
 		    
                // プリファレンス切替
            	SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                // The message is URL-encoded as UTF-8, so spaces, "!!" and the 【】 brackets survive
                // in the query string.
                String twitterLink="https://twitter.com/intent/tweet?text=";
                String twitterUrl = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString()
                 	+ "!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
                // エンコードは忘れずに
                String str=URLEncoder.encode(twitterUrl, "utf-8");
    			// ACTION_VIEW on an https URI goes to whatever app handles web links.
    			Intent av = new Intent(Intent.ACTION_VIEW,Uri.parse(twitterLink + str));   
    			// NEW_TASK with MULTIPLE_TASK opens the share page in its own task, leaving this
    			// screen where it is.
    			av.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			startActivity(av);
            } catch(Exception e) {
                e.printStackTrace();
            }
	
		}
	};
	
    /**
     * Opens the Facebook feed dialog with the encoded description and fixed link and redirect_uri
     * parameters.
     */
    View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {

                // プリファレンス切替
            	SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                // The description is encoded below, while the link and redirect_uri parameters are
                // written out directly.
                String facebookLink="https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=";
                String facebookUrl = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString()
                	+ "!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                // エンコードは忘れずに
                String str=URLEncoder.encode(facebookUrl, "utf-8");
    			// Failures such as no app handling the URI fall through to the catch, which only
    			// logs them.
    			Intent av = new Intent(Intent.ACTION_VIEW,Uri.parse(facebookLink + str + 
    					"&link=https%3A%2F%2Fwww.studio.example%2Flandingpage%2FSengoku1%2F" +
    					"&redirect_uri=https://www.homepage.example"));   
    			av.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			startActivity(av);
			} catch(Exception e) {
                e.printStackTrace();
            }
	
		}
	};

	/**
	 * Runs after a win. treasure_item_id 0 means there is no treasure; otherwise the item is
	 * granted and shown. Without a treasure, conquering or allying with all 8 villages ends the
	 * campaign, and any other result goes back to AroundVillage7Activity.
	 */
	View.OnClickListener okListener = new View.OnClickListener() {
  		@Override
		public void onClick(View v) {
    		// 宝箱を得ていた場合は、レアアイテムを手にするダイアログへ
	    	SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);;
	    	Editor prefsEdit = prefs.edit();
	    	
	    	// 宝箱フラグ
	    	int selectTreasureItem = Integer.parseInt(aroundVillageMap.get("treasure_item_id").toString());
	    	// Any non-zero id grants an item.
	    	if(selectTreasureItem!=0){

		    	// 宝箱報酬
				Map item = new HashMap();

	    		// 通常アイテム範囲とレアアイテムに分けて取得
				if(selectTreasureItem<=173){
	    			// Ids up to 173 come from the item table; 200, 201 and 202 are built below
	    			// with fixed fields.
	    			item = myojiSengokuData.getItem(selectTreasureItem);
				} else if (selectTreasureItem==200) {
					// These maps use the same keys as item table rows, so insertItem and the icon
					// code treat them the same way.
					item.put("item_id", 200);
					item.put("item_name","Cross");
					item.put("item_kind", "5");
					item.put("item_text", "Christian Cross");
					item.put("item_image", "200.png");
					item.put("item_effect", "22");
					item.put("item_effect_time", 0);
					item.put("item_effect_percent", 100);
					
				} else if (selectTreasureItem==201) {
					item.put("item_id", 201);
					item.put("item_name","Ryuzoji's Gun");
					item.put("item_kind", "2");
					item.put("item_text", "Ryuzoji Family's Gun");
					item.put("item_image", "201.png");
					item.put("item_effect", "3");
					item.put("item_effect_time", 0);
					item.put("item_effect_percent", 6);

				} else if (selectTreasureItem==202) {
					item.put("item_id", 202);
					item.put("item_name","Ako-Serpent Helmet");
					item.put("item_kind", "3");
					item.put("item_text", "A helmet that belonged to Shimazu Yoshihiro");
					item.put("item_image", "202.png");
					item.put("item_effect", "4");
					item.put("item_effect_time", 0);
					item.put("item_effect_percent", 8);

				}
	    		
	    		// 道具枠追加
	    		myojiSengokuUserData.insertItem(item);
	
	    		// ダイアログ画面表示
	    		Dialog resultDialog = new Dialog(new ContextThemeWrapper(AroundVillage7BattleActivity.this, R.style.MyDialogTheme));
	    		resultDialog.setContentView(R.layout.result_dialog);
	    		resultDialog.setTitle(null);
	    		resultDialog.setCancelable(false);
	    		resultDialog.setCanceledOnTouchOutside(false);
	
				// タイトル
				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
	    		// The title names the defeated family and the item, e.g. "You get X's heirlooms
	    		// Cross!".
	    		titleTextView.setText("You get " + aroundVillageMap.get("myoji").toString() + "'s heirlooms " + item.get("item_name").toString() + "!");
	    		
	    		// メッセージ
				TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				String rareItemStr = "";
				// The message line is left blank for treasure rewards.
				messageTextView.setText(rareItemStr);
	    		
	    		try {
			        String fileUrl = "";
			        // The same kind-to-folder mapping as the icons in onCreate; an icon that fails
			        // to load is ignored here.
			        if(item.get("item_kind").toString().equals("1")){
			        	fileUrl = "item/1/";
			        } else if(item.get("item_kind").toString().equals("2")
				        	|| item.get("item_kind").toString().equals("3") ){
				        	fileUrl = "item/2/";
			        } else if(item.get("item_kind").toString().equals("4")){
			        	fileUrl = "item/4/";
			        } else if(item.get("item_kind").toString().equals("5")){
			        	fileUrl = "item/5/";
			        }
		    	    //アイコンを表示する
		    	    ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
		    	    InputStream is_img = getResources().getAssets().open(fileUrl + item.get("item_image").toString());
		    	    Bitmap bitmap = BitmapFactory.decodeStream(is_img);
		    		SoftReference softRef = new SoftReference(bitmap);
		    		imageView.setImageBitmap((Bitmap)softRef.get());
		    		is_img.close();
	    	    } catch (Exception e) {
	    	    } 
	    		
	    		// OKボタン
	    		Button okButton = (Button)resultDialog.findViewById(R.id.okButton);
	    		// resultDialogListener checks the all-8 condition again, so winning the last
	    		// village with a treasure still leads to the final reward.
	    		okButton.setOnClickListener(resultDialogListener);
	    		
	    		// The treasure dialog stays open until the activity finishes after OK.
	    		resultDialog.show();
	    		
	    	// 全ての周辺村を制圧・同盟した場合は一揆制圧完了
	    	} else if((myojiSengokuUserData.getUnderControllAroundVillage7()+myojiSengokuUserData.getAllianceAroundVillage7())==8) {

	    		// 道具枠追加
	    		Map item = myojiSengokuData.getItem(169);
	    		// Item 169 is the campaign-completion reward, given when controlled plus allied
	    		// villages make 8.
	    		myojiSengokuUserData.insertItem(item);

				// 制圧完了ダイアログ
	    		Dialog resultDialog = new Dialog(new ContextThemeWrapper(AroundVillage7BattleActivity.this, R.style.MyDialogTheme));
	    		resultDialog.setContentView(R.layout.result_dialog);
	    		resultDialog.setTitle(null);
	    		resultDialog.setCancelable(false);
	    		resultDialog.setCanceledOnTouchOutside(false);
	
				// タイトル
				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
	    		// The completion is also written to the village history with type "23" below.
	    		titleTextView.setText("You subdued Korea revolt.");
	    		
	    		// メッセージ
				TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("Congratulations! You get " + item.get("item_name").toString() + "!");
				
				// 村の歴史に記録
    	    	myojiSengokuUserData.insertVillageHistory("You subdued Korea revolt.","23");
				
				
	    		try {
			        String fileUrl = "";
			        if(item.get("item_kind").toString().equals("1")){
			        	fileUrl = "item/1/";
			        } else if(item.get("item_kind").toString().equals("2")
				        	|| item.get("item_kind").toString().equals("3") ){
				        	fileUrl = "item/2/";
			        } else if(item.get("item_kind").toString().equals("4")){
			        	fileUrl = "item/4/";
			        } else if(item.get("item_kind").toString().equals("5")){
			        	fileUrl = "item/5/";
			        }
		    	    //アイコンを表示する
		    	    ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
		    	    InputStream is_img = getResources().getAssets().open(fileUrl + item.get("item_image").toString());
		    	    Bitmap bitmap = BitmapFactory.decodeStream(is_img);
		    		SoftReference softRef = new SoftReference(bitmap);
		    		imageView.setImageBitmap((Bitmap)softRef.get());
		    		is_img.close();
	    	    } catch (Exception e) {
	    	    } 
	    		
	    		// OKボタン
	    		Button okButton = (Button)resultDialog.findViewById(R.id.okButton);
	    		// Completion leads to GameOverActivity instead of the village list.
	    		okButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
			        	// インテントにデータを設定して遷移
		    			Intent intent = new Intent(AroundVillage7BattleActivity.this, GameOverActivity.class);
		    		    startActivity(intent);
		    		    finish();
		    		}
		    	});
	    		
	    		resultDialog.show();
	    		
	    	} else {

			    // インテントにデータを設定して遷移
				Intent intent = new Intent(AroundVillage7BattleActivity.this, AroundVillage7Activity.class);
			    // Not every village is settled yet, so the player goes back to
			    // AroundVillage7Activity.
			    startActivity(intent);
			    finish();

			}
	    		
	    }   	
    };

    /**
     * OK of the treasure dialog. It repeats the completion check from okListener, granting item
     * 169 and opening GameOverActivity when all 8 villages are settled, and returns to
     * AroundVillage7Activity otherwise.
     */
    View.OnClickListener resultDialogListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The conquest was saved in battle(), so this count already includes the village just
			// won.
			if((myojiSengokuUserData.getUnderControllAroundVillage7()+myojiSengokuUserData.getAllianceAroundVillage7())==8) {
		    	SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);;
		    	Editor prefsEdit = prefs.edit();

	    		// 道具枠追加
	    		Map item = myojiSengokuData.getItem(169);
	    		// Only reached after a treasure dialog; okListener's own completion branch is not
	    		// taken in that case, so item 169 is inserted once per path.
	    		myojiSengokuUserData.insertItem(item);

				// 制圧完了ダイアログ
	    		Dialog resultDialog = new Dialog(new ContextThemeWrapper(AroundVillage7BattleActivity.this, R.style.MyDialogTheme));
	    		resultDialog.setContentView(R.layout.result_dialog);
	    		resultDialog.setTitle(null);
	    		resultDialog.setCancelable(false);
	    		resultDialog.setCanceledOnTouchOutside(false);
	
				// タイトル
				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
	    		titleTextView.setText("You subdued Korea revolt.");
	    		
	    		// メッセージ
				TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("Congratulations! You get " + item.get("item_name").toString());
				
				// 村の歴史に記録
    	    	myojiSengokuUserData.insertVillageHistory("You subdued Korea revolt.","23");
				
				
	    		try {
			        String fileUrl = "";
			        if(item.get("item_kind").toString().equals("1")){
			        	fileUrl = "item/1/";
			        } else if(item.get("item_kind").toString().equals("2")
				        	|| item.get("item_kind").toString().equals("3") ){
				        	fileUrl = "item/2/";
			        } else if(item.get("item_kind").toString().equals("4")){
			        	fileUrl = "item/4/";
			        } else if(item.get("item_kind").toString().equals("5")){
			        	fileUrl = "item/5/";
			        }
		    	    //アイコンを表示する
		    	    ImageView imageView = (ImageView)resultDialog.findViewById(R.id.imageView);
		    	    InputStream is_img = getResources().getAssets().open(fileUrl + item.get("item_image").toString());
		    	    Bitmap bitmap = BitmapFactory.decodeStream(is_img);
		    		SoftReference softRef = new SoftReference(bitmap);
		    		imageView.setImageBitmap((Bitmap)softRef.get());
		    		is_img.close();
	    	    } catch (Exception e) {
	    	    } 
	    		
	    		// OKボタン
	    		Button okButton = (Button)resultDialog.findViewById(R.id.okButton);
	    		// As in okListener, this OK ends the campaign flow on the game-over screen.
	    		okButton.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
			        	// インテントにデータを設定して遷移
		    			Intent intent = new Intent(AroundVillage7BattleActivity.this, GameOverActivity.class);
		    		    startActivity(intent);
		    		    finish();
		    		}
		    	});
	    		
	    		resultDialog.show();
	    	}  else {
			    // インテントにデータを設定して遷移
				Intent intent = new Intent(AroundVillage7BattleActivity.this, AroundVillage7Activity.class);
			    // Not all 8 villages are settled yet, so the player returns to the village list.
			    startActivity(intent);
			    finish();
			}
		}
	};

    
    /**
     * Shares through the LINE app's message URI after checking that the app package is installed.
     */
    View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				// getApplicationInfo throws NameNotFoundException when the package is absent, and
				// that case gets the dialog below.
				PackageManager packageManager = getPackageManager();
				
				try {
				    // パッケージ名「jp.naver.line.android」のアプリの ApplicationInfo を取得（未インストールなら例外）
				    ApplicationInfo applicationInfo = packageManager.getApplicationInfo("jp.naver.line.android", 0);
				    
                    // プリファレンス切替
	            	SharedPreferences prefs =  getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    String lineLink="line://msg/text/";
                    String lineUrl = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString()
	                 	+ "!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn " ;
                    // エンコードは忘れずに
                    String str=URLEncoder.encode(lineUrl, "utf-8");
                    
                    // The encoded message is added to the scheme path as the message text.
                    Uri uri = Uri.parse(lineLink + str);
				    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		  	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		  	        startActivity(intent);		  	        
				} catch (NameNotFoundException e) {
		            // This dialog's OK has no listener and only closes it.
		            new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage7BattleActivity.this, R.style.MyDialogTheme))
		    		.setTitle("")
		    		.setMessage("LINE app not found")
		    		.setPositiveButton("OK", null)
		    		.show()
		    		.setCanceledOnTouchOutside(false);
				}
            } catch(Exception e) {
                // Other failures, such as encoding errors or no handler for the URI, are only
                // logged.
                e.printStackTrace();
            }
	
		}
	};

	/**
	 * Lists the equipped items in a dialog; the list is read once per tap, so it reflects the
	 * equipment at the moment of the tap.
	 */
	View.OnClickListener itemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 配置済み項目を取得
			final List list = myojiSengokuUserData.getFitItems();
			
			// 装備一覧ダイアログ
			final Dialog ineHistoryDialog = new Dialog(new ContextThemeWrapper(AroundVillage7BattleActivity.this, R.style.MyDialogTheme));
			// The layout is shared with the ine history dialog, and only the title and contents
			// differ.
			ineHistoryDialog.setContentView(R.layout.ine_history_dialog);
			ineHistoryDialog.setTitle("Equipped items");

			ListView ineListView = (ListView)ineHistoryDialog.findViewById(R.id.listView);

        	// レイアウトを構築するリストの設定
            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // An adapter over the list read at tap time; the row id is simply the position.
            BaseAdapter adapter = new BaseAdapter(){
        		@Override
                public View getView(int position, View convertView, ViewGroup parent) {
            		// A new row is inflated on every call, and convertView is not reused.
            		View view = layoutInflater.inflate(R.layout.ine_history_list, null);
            		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
            		TextView nameText = (TextView)view.findViewById(R.id.nameTextView);
                	TextView countText = (TextView)view.findViewById(R.id.descriptionTextView);
                	
                	// Each element is a Map with item_kind, item_image, item_name, item_count and
                	// item_text.
                	Map item = (Map)list.get(position);
                	
        	    	// 画像を配置
     				try {
						String fileUrl = "";
						if(item.get("item_kind").toString().equals("1")){
							fileUrl = "item/1/";
						} else if(item.get("item_kind").toString().equals("2")
								|| item.get("item_kind").toString().equals("3") ){
							fileUrl = "item/2/";
						} else if(item.get("item_kind").toString().equals("4")){
							fileUrl = "item/4/";
						} else if(item.get("item_kind").toString().equals("5")){
							fileUrl = "item/5/";
						}
		                InputStream is_img = getResources().getAssets().open(fileUrl + item.get("item_image").toString());
		                Bitmap bitmap = BitmapFactory.decodeStream(is_img);
		                SoftReference softRef = new SoftReference(bitmap);
						imageView.setImageBitmap((Bitmap)softRef.get());
						is_img.close();
					} catch (Exception e) {
					} 

                	// 名前とメッセージを配置
                	NumberFormat nf = NumberFormat.getNumberInstance();
                	// The count is formatted with the default locale's separators, e.g. 1200
                	// becomes "x1,200" in an English locale.
                	nameText.setText(item.get("item_name").toString() + " x" + nf.format(Integer.parseInt(item.get("item_count").toString())));
               		countText.setText(item.get("item_text").toString());
                	return view;
                }

				@Override
				public Object getItem(int position) {
					// Returns the raw Map for the position, with no copy.
					return list.get(position);
				}

				@Override
				public int getCount() {
					// The list's size at tap time; the dialog does not refresh while it is open.
					return list.size();
				}
				
				@Override
				public long getItemId(int position) {
					// Positions act as ids because the rows have no stable database id here.
					return position;
				}
            };
            
            // The adapter must be set before show() so the list is filled when the dialog appears.
            ineListView.setAdapter(adapter);
            
    		// OKボタン
    		Button okButton = (Button)ineHistoryDialog.findViewById(R.id.okButton);
    		okButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View okView) {
    				// Closing the dialog returns to the battle screen; the timer keeps running
    				// while the dialog is open.
    				ineHistoryDialog.dismiss();
	        	}
	    	});

    		
    		// This dialog keeps the default cancel behavior, so Back or an outside touch also
    		// closes it.
    		ineHistoryDialog.show();


		}
	};
	
	// Android標準戻るボタン無効
   @Override
   public void onBackPressed() {
   }

}
