/*
 * Runs a timed, turn-based battle between the player's village and a Ming enemy, drawn as two
 * colored bars that shrink. onCreate loads both data helpers, shows the enemy's fixed equipment
 * and the first four equipped items, and sums item and building bonuses into offense and defense.
 * startListener builds the bars and starts a Timer whose ticks are posted to the main thread,
 * where each one runs battle(). Each battle() call picks the attacker by turn parity, shrinks one
 * bar by a random, bonus-adjusted amount, and ends the fight when a bar reaches zero width. A win
 * leads through share buttons and an item reward to the next screen; a loss or an escape may take
 * residents before the player returns to VillageActivity.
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.widget.FontFitTextView;

/**
 * The bar widths in pixels serve as hit points: each bar starts 200 scaled units wide, and a side
 * loses once its width is cut to zero.
 */
public class ChinaBattleActivity extends TemplateActivity {
	/**
	 * Shared game-data helper from getInstance; it supplies item records by id, such as the
	 * enemy's equipment and the victory rewards.
	 */
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	/**
	 * Shared user-data helper; it supplies equipment, offense and defense bonuses, population and
	 * residents, and records rewards, losses and history.
	 */
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	
	/**
	 * Created in onCreate and released in onDestroy; battle() plays these only while they are
	 * non-null and the "music" preference is "1".
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	
	/**
	 * Created by startListener; the current widths of the two bars are each side's remaining
	 * strength, so battle() must not run before startListener has assigned them.
	 */
	View enemyGaugeView;
	View villageGaugeView;
	TextView attackTextView;
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	float scaledDensity;
	
	/**
	 * Counts completed ticks; even values mean the village attacks and odd values the enemy, so
	 * the village always strikes first.
	 */
	int turn;
	/**
	 * Read once in onCreate; defense also adds the two building values. In battle() each bonus is
	 * applied as a percentage of the raw hit, then divided by 50.
	 */
	double itemEffectOffense;
	double itemEffectDefense;
	/**
	 * Flat pixel amount added to every village hit after the offense bonus; it stays 0 here.
	 */
	int rareBonus = 0;
	
	/**
	 * Owned by the activity: set in startListener and cancelled and cleared when the battle ends
	 * or in onDestroy, so null means no ticks are scheduled.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	
	/**
	 * Created with the activity on the main thread, so Runnables posted from the Timer thread run
	 * where views may be changed.
	 */
	Handler mHandler = new Handler();
	/**
	 * Set once a side is beaten; a tick that runs after that uses it to cancel and purge the timer
	 * if it still exists.
	 */
	boolean isFinished = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.china_battle);
		
		myojiSengokuData = MyojiSengokuData.getInstance(this, this.getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, this.getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
		
		shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		TextView titleTextView = (TextView)this.findViewById(R.id.titleTextView);
		titleTextView.setText("Ming enemy have appeared");
		TextView enemyTextView = (TextView)this.findViewById(R.id.enemyTextView);
		
		//敵の装備
		String enemyItemIds = "77,77,76,84,76";
		
		// With the fixed list of five ids, the loop appends the first four item names, each
		// followed by a space, and index 4 adds " etc"; ids past the fifth add nothing.
		String[] enemyItemIdsArr = enemyItemIds.split(",");
		String enemyItem = "";
		if(enemyItemIdsArr.length == 0) {
			enemyItem = "No item";
		} else {
			for (int i = 0; i < enemyItemIdsArr.length; i++) {
				if(i < 4) {
					enemyItem += myojiSengokuData.getItem(Integer.parseInt(enemyItemIdsArr[i].toString())).get("item_name").toString();						
					enemyItem += " ";
				} else if (i == 4) {
					enemyItem += " etc";
				}
			}				
		}
		enemyTextView.setText("Enemy information:" + enemyItem);
		
		//自分の装備
		TextView villageTextView = (TextView)this.findViewById(R.id.villageTextView);

		// Only the first four equipped items get a picture, one per fixed ImageView; any items
		// beyond that are skipped.
		List<Map<String, Object>> items = myojiSengokuUserData.getFitItems();
		String villageItem = "";
		if(items.size() == 0) {
			villageItem = "No item";
		} else {
			int slot = 0;
			for (int j = 0; j < items.size(); j++) {
				if(j < 4) {
					Map<String, Object> item = items.get(j);
					// If opening or decoding an image throws, the trace is printed and the loop
					// goes on to the next item, leaving that ImageView unchanged.
					try {
						InputStream is;
						String path = "";
						// The asset folder depends on item_kind: kinds 2 and 3 share item/2/, and
						// an unlisted kind leaves the path empty, so the image name is opened from
						// the asset root.
						if(item.get("item_kind").toString().equals("1")) {
							path = "item/1/";
						} else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
							path = "item/2/";
						} else if(item.get("item_kind").toString().equals("4")) {
							path = "item/4/";
						} else if(item.get("item_kind").toString().equals("5")) {
							path = "item/5/";
						} else if(item.get("item_kind").toString().equals("6")) {
							path = "item/6/";
						}
						is = getResources().getAssets().open(path + item.get("item_image").toString());
						// The decoded bitmap is wrapped in a SoftReference and passed to the
						// ImageView at once through get(), while the local bmp still holds it
						// strongly.
						Bitmap bmp = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bmp);
						FrameLayout.LayoutParams itemImageParams = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(30 * scaledDensity));
						itemImageParams.gravity = Gravity.TOP | Gravity.LEFT;
						itemImageParams.setMargins((int)((125 + (slot * 30)) * scaledDensity), (int)(15 * scaledDensity), 0, 0);
						is.close();							
						if(j == 0) {
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView1);
							imageView.setImageBitmap(sr.get());
						} else if(j == 1) {
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView2);
							imageView.setImageBitmap(sr.get());
						} else if(j == 2) {
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView3);
							imageView.setImageBitmap(sr.get());
						} else if(j == 3) {
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView4);
							imageView.setImageBitmap(sr.get());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
						
					// slot advances for each of the first four items, including those whose image
					// failed to load.
					slot++;
				}
			}
		
		}
		villageTextView.setText("Village:" + villageItem);
		
		turn = 0;
		
		// Math.random() * 2 is below 1 about half the time, so roughly one battle in two shows the
		// second enemy picture; otherwise the layout's image stays.
		double random = Math.random() * 2;
		if(random < 1) {
			ImageView enemyImageView = (ImageView)this.findViewById(R.id.enemyImageView);
			enemyImageView.setImageResource(R.drawable.china_enemy2);
		}
		
		itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
		itemEffectDefense = myojiSengokuUserData.getFitEffectDefense() + myojiSengokuUserData.getBuildingDefense() + myojiSengokuUserData.getBuildingDefense2();
		
		ImageView star1ImageView = (ImageView)this.findViewById(R.id.star1ImageView);

		FontFitTextView powerRateTextView = (FontFitTextView)this.findViewById(R.id.powerRateTextView);
		
		// The shown multiplier is offense plus defense divided by 5 and rounded up; for example,
		// 500 offense and 250 defense give 750 / 5 = 150, shown as "x 150". It is only displayed
		// and does not enter the damage formulas.
		double startHp = (itemEffectDefense + itemEffectOffense) / 5;
		startHp = Math.ceil(startHp);
powerRateTextView.setText("x " + Integer.toString((int)startHp));
		
		// Converts the scaled units used for every later size, margin and damage roll into pixels.
		scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		
    	// Start begins the fight, escape leaves it, and tapping the village text opens the list of
    	// equipped items.
    	Button startButton = (Button)this.findViewById(R.id.startButton);
    	startButton.setOnClickListener(startListener);

    	Button escapeButton = (Button)this.findViewById(R.id.escapeButton);
    	escapeButton.setOnClickListener(escapeListener);
    	
    	villageTextView.setOnClickListener(itemListener);
}
	
	  /**
	   * Starts this screen's background track each time the activity returns to the front.
	   */
	  @Override
	protected void onResume() {
	      super.onResume();
		  BgmManager bgmManager = BgmManager.getInstance(ChinaBattleActivity.this);
	      bgmManager.playSound(R.raw.samurai_sword);
	  }
	
	  @Override
	  protected void onPause() {
	      // Only marks the music for stopping; onStop acts on that mark.
	      super.onPause();
		  BgmManager bgmManager = BgmManager.getInstance(ChinaBattleActivity.this);
		  bgmManager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	  }

	  /**
	   * Cancelling the timer and removing every pending Handler post keep battle() from running on
	   * a destroyed activity; the players are then released and nulled, which the null checks in
	   * battle() depend on.
	   */
	  @Override
	  public void onDestroy() {
	      if (mTimer != null) {
	          mTimer.cancel();
	          mTimer = null;
	      }
	      mHandler.removeCallbacksAndMessages(null);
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
		  BgmManager bgmManager = BgmManager.getInstance(ChinaBattleActivity.this);
		  // Acts only when the stop request set in onPause is still pending, passing -1 to
		  // playSound.
		  if(bgmManager.getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
	      bgmManager.playSound(-1);
		  }
	  }

	/**
	 * The back key does nothing here, so the screen can only be left through the escape button or
	 * the end-of-battle dialogs.
	 */
	@Override
	public void onBackPressed() {
	    // 何もしない
	}
    	
    /**
     * Runs on the Timer's background thread and only forwards each tick to mHandler, because
     * battle() changes views.
     */
    class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					battle();
				}
			});
		}
	}

    /**
     * One tick of the fight: it records the time, deals one hit to the side whose turn it is, then
     * checks for a win before a loss.
     */
    void battle() {
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Each tick stores the current time under battleTime and commits it at once, so the stored
		// value is the time of the latest exchange.
		editor.putLong("battleTime", System.currentTimeMillis());
		editor.commit();
		
		// Population above 100 adds population / 20 percent of the raw enemy hit: 100 gives 0, 101
		// gives 5 and 300 gives 15.
		int extraDamageRate = 0;
		int population = myojiSengokuUserData.getPopulation();
		if(population <= 100) {
			extraDamageRate = 0;
		} else {
			extraDamageRate = population / 20;
		}
		
		// Both remaining widths start from the current bars and only the bar hit this turn is
		// recomputed, so the end checks see the other side unchanged.
		int enemyGaugeViewWidth = enemyGaugeView.getWidth();
		int villageGaugeViewWidth = villageGaugeView.getWidth();
		
		if(turn % 2 == 0) {
			attackTextView.setText("　Village Defence attacks,\ndeals damage to the enemy");
        	enemyImageWrapAnimationCount = 0;
        	// Village hit: a random 0 to 45 units scaled to pixels, plus the offense percent of
        	// that divided by 50, plus rareBonus. With a roll of 30, density 2 and offense 500
        	// this is 60 px, then 60 * 500 / 100 / 50 = 6, for 66 in total.
        	double damage = Math.random() * 45;
        	int damageInt = (int) (damage * scaledDensity);
        	damageInt += (int) ((damageInt * itemEffectOffense / 100) / 50);
        	damageInt += rareBonus;

        	// Clamping to the bar's width keeps the new width from going negative, and the floor
        	// of 1 makes every hit shorten the bar.
        	if(damageInt > enemyGaugeView.getWidth()) {
        		damageInt = enemyGaugeView.getWidth();
        	} else if (damageInt < 1) {
        		damageInt = 1;
        	}
        	enemyGaugeViewWidth = enemyGaugeView.getWidth() - damageInt;
        	
			//ゲージの更新（敵側）
        	FrameLayout.LayoutParams enemyParams = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - damageInt, (int)(20 * scaledDensity));
        	enemyParams.gravity = Gravity.TOP | Gravity.LEFT;
        	enemyParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);

        	// The new LayoutParams keeps the margins set in startListener, so the bar stays in
        	// place while it shrinks from the right.
        	enemyGaugeView.setLayoutParams(enemyParams);
        	enemyGaugeView.invalidate();
        	
        	AudioManager audioManager;
        	audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int rmode = audioManager.getRingerMode();
			// The hit sound plays only when the "music" preference is "1", which is also the value
			// used when it is unset.
			if(shortSoundHit != null && settings.getString("music", "1").equals("1"))
				shortSoundHit.start();

		} else {
			attackTextView.setText("　Ming attacks,\nyou have been dealt damage");
        	enemyImageWrapAnimationCount = 0;
        	// Enemy hit: a random 0 to 60 units in pixels, cut by the defense percent of it
        	// divided by 50, then raised by extraDamageRate percent of the raw value. With 80 px,
        	// defense 250 and population 300 this is 80 - 4 = 76, plus 80 * 15 / 100 = 12, for 88
        	// in total.
        	int baseDamage = (int) (Math.random() * 60 * scaledDensity);
        	int damageInt = baseDamage - (int) ((baseDamage * itemEffectDefense / 100) / 50);
        	damageInt = baseDamage * extraDamageRate / 100 + damageInt;
        	
        	// Same clamp as the village's hit: at least 1 pixel and at most what is left of the
        	// village bar.
        	if(damageInt > villageGaugeView.getWidth()) {
        		damageInt = villageGaugeView.getWidth();
        	} else if (damageInt < 1) {
        		damageInt = 1;
        	}
        	villageGaugeViewWidth = villageGaugeView.getWidth() - damageInt;

			//ゲージの更新（自分側）
        	FrameLayout.LayoutParams villageParams = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - damageInt, (int)(20 * scaledDensity));
        	villageParams.gravity = Gravity.TOP | Gravity.LEFT;
        	villageParams.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
        	villageGaugeView.setLayoutParams(villageParams);
        	villageGaugeView.invalidate();
        	
        	AudioManager audioManager;
        	audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int rmode = audioManager.getRingerMode();
			if(shortSoundHit != null && settings.getString("music", "1").equals("1"))
				shortSoundHit.start();
		}
		// The turn advances before the end checks, so the next tick always switches attacker.
		turn++;
		// Stops and purges the timer on a tick that runs after the battle has already been
		// decided.
		if(isFinished) {
	        if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
	        }
		}
		//終了(勝ち)
		if(enemyGaugeViewWidth <= 0) {
	        // The win check comes first and the loss check is its else branch; since only one bar
	        // changes per tick, both cannot reach zero on the same tick.
	        if (mTimer != null) {
	          mTimer.cancel();
	          mTimer = null;
	        }
	        isFinished = true;
			AudioManager audioManager;
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			int rmode = audioManager.getRingerMode();
			if(shortSoundWin != null && settings.getString("music", "1").equals("1"))
				shortSoundWin.start();

			//画面のオーバーレイ
			FrameLayout frameLayout = new FrameLayout(this);

			// Victory panel in scaled units: the text, three share buttons in a row 80 units
			// apart, and an OK button that leads to the reward.
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220.0 * scaledDensity));
			frameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			frameLayoutParams.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
			
			frameLayout.setLayoutParams(frameLayoutParams);
			
			frameLayout.setBackgroundResource(R.drawable.attack_back);
			
        	//文字
			TextView textView = new TextView(this);
			FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
			textViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			textViewLayoutParams.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
			
			textView.setLayoutParams(textViewLayoutParams);			
			textView.setText("Victory!!");
			frameLayout.addView(textView);

			//twitter
			ImageButton twitterButton = new ImageButton(this);
			FrameLayout.LayoutParams twitterLayoutParams = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			twitterLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			twitterLayoutParams.setMargins((int)(20 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			twitterButton.setLayoutParams(twitterLayoutParams);
			twitterButton.setPadding(0, 0, 0, 0);
			twitterButton.setBackgroundResource(0);
			twitterButton.setImageResource(R.drawable.twitter);
			twitterButton.setOnClickListener(tweetListener);
			frameLayout.addView(twitterButton);

			//facebook
			ImageButton facebookButton = new ImageButton(this);
			FrameLayout.LayoutParams facebookLayoutParams = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			facebookLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			facebookLayoutParams.setMargins((int)(100 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			facebookButton.setLayoutParams(facebookLayoutParams);
			facebookButton.setPadding(0, 0, 0, 0);
			facebookButton.setBackgroundResource(0);
			facebookButton.setImageResource(R.drawable.facebook);
			facebookButton.setOnClickListener(facebookListener);
			frameLayout.addView(facebookButton);

			//line
			ImageButton lineButton = new ImageButton(this);
			FrameLayout.LayoutParams lineLayoutParams = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			lineLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			lineLayoutParams.setMargins((int)(180 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			lineButton.setLayoutParams(lineLayoutParams);
			lineButton.setPadding(0, 0, 0, 0);
			lineButton.setBackgroundResource(0);
			lineButton.setImageResource(R.drawable.line);
			lineButton.setOnClickListener(lineListener);
			frameLayout.addView(lineButton);
			
			//OKボタン
			Button button = new Button(this);
			FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(40 * scaledDensity));
			buttonLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			buttonLayoutParams.setMargins((int)(20 * scaledDensity), (int)(160 * scaledDensity), 0, 0);
			
			button.setLayoutParams(buttonLayoutParams);			
			button.setText("OK");
			button.setOnClickListener(okListener);
			button.setBackgroundResource(R.drawable.button_white);
			frameLayout.addView(button);
			
			// The panel is added on top of the battle layout, so the bars and the attack text stay
			// visible underneath.
			FrameLayout frameLayout2 = (FrameLayout)findViewById(R.id.frameLayout);
			frameLayout2.addView(frameLayout);
			
			//履歴を加える
			myojiSengokuUserData.insertVillageHistory("Victory over Ming", "33");

		}

		//終了(負け)
		else if(villageGaugeViewWidth <= 0) {
	        // Loss path: the timer stops and at most one resident family loses people before the
	        // dialogs send the player back to the village.
	        if (mTimer != null) {
	          mTimer.cancel();
	          mTimer = null;
	        }
			isFinished = true;
			
			// The final copies let the dialog listeners read the count and the family after this
			// method has returned.
			final int loosePopulationF;
			final Map<String, Object> awayResidentF;
			int loosePopulation = 0;
			//有名な苗字は選び直す (null when no family can be taken, and then nobody is taken)
			Map<String, Object> awayResident = myojiSengokuUserData.getTakeableResident(myojiSengokuData);
		
			// A family of more than 20 people loses 10 to 14 of them; a smaller family is deleted,
			// and its whole population is reported as taken.
			if(awayResident != null) {
			loosePopulation = Integer.parseInt(awayResident.get("population").toString());
			if(Integer.parseInt(awayResident.get("population").toString()) > 20) {
				loosePopulation = 10 + (int)(Math.random() * 5);
				myojiSengokuUserData.decreaseResident(awayResident.get("myoji").toString(), loosePopulation);
			} else {
				myojiSengokuUserData.deleteMyoji(awayResident.get("myoji").toString());
			}
			}
			loosePopulationF = loosePopulation;
			awayResidentF = awayResident;
			
    		// Cancel and outside touches are turned off, so OK is the only way on; it goes
    		// straight to the village when nobody was taken and otherwise first opens a second
    		// dialog naming the family and the count.
    		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
    		.setCancelable(false)
    		.setTitle("Defeat…")
    		.setMessage("Next time, bring stronger equipment!")
    		.setNegativeButton("OK",    new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				if(awayResidentF == null) {
    					startActivity(new Intent(ChinaBattleActivity.this, VillageActivity.class));
    					ChinaBattleActivity.this.finish();
    					return;
    				}
        			AlertDialog dialog2 = new AlertDialog.Builder(new ContextThemeWrapper(ChinaBattleActivity.this, R.style.MyDialogTheme))
        			.setCancelable(false)
        			.setTitle("")
        			.setMessage(loosePopulationF + " people have been taken by the " + awayResidentF.get("myoji").toString() + " family")
        			.setNegativeButton("OK",    new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int whichButton){
        					Intent intent = new Intent(ChinaBattleActivity.this, VillageActivity.class);
        					startActivity(intent);
        					ChinaBattleActivity.this.finish();
        				}
        			})
        			.show();
        			dialog2.setCanceledOnTouchOutside(false);

    			}}).create();
    			dialog.show();
    			dialog.setCanceledOnTouchOutside(false);
		}
    }
    
	/**
	 * Leaving without finishing can cost residents: a different user-data query picks the family,
	 * and the size of the loss depends on how large that family is.
	 */
	View.OnClickListener escapeListener = new View.OnClickListener() {
		public void onClick(View v) {
    		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			int loosePopulation = myojiSengokuUserData.getPopulation();
			
			final Map<String, Object> awayResident = myojiSengokuUserData.getAwayResident();
			// With no family, whether null or empty, the player returns to the village at once and
			// loses nothing.
			if(awayResident == null || awayResident.size() == 0) {
				Intent intent = new Intent(ChinaBattleActivity.this, VillageActivity.class);
				startActivity(intent);
				ChinaBattleActivity.this.finish();
				return;
			}
			
			// Tiers: above 20 loses 10 to 14, 11 to 20 loses 5 to 7, and 10 or fewer deletes the
			// family and reports its full size. A family of 15 loses 5 + floor(random * 3), so 5,
			// 6 or 7.
			loosePopulation = Integer.parseInt(awayResident.get("population").toString());
			if(Integer.parseInt(awayResident.get("population").toString()) > 20) {
				loosePopulation = 10 + (int)(Math.random() * 5);
				myojiSengokuUserData.decreaseResident(awayResident.get("myoji").toString(), loosePopulation);
			} else if (Integer.parseInt(awayResident.get("population").toString()) > 10) {
				loosePopulation = 5 + (int)(Math.random() * 3);
				myojiSengokuUserData.decreaseResident(awayResident.get("myoji").toString(), loosePopulation);
			} else {
				myojiSengokuUserData.deleteMyoji(awayResident.get("myoji").toString());
			}
			
			// The village opens only from this dialog's OK, after the loss above has already been
			// written.
			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ChinaBattleActivity.this, R.style.MyDialogTheme))
			.setCancelable(false)
			.setTitle("")
			.setMessage(loosePopulation + " people have been taken by the " + awayResident.get("myoji").toString() + " family")
			.setNegativeButton("OK",    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					Intent intent = new Intent(ChinaBattleActivity.this, VillageActivity.class);
					startActivity(intent);
					ChinaBattleActivity.this.finish();
				}
			})
			.show();
			dialog.setCanceledOnTouchOutside(false);

		}
	};
	/**
	 * Switches the screen from the briefing to the fight and starts the timer; the start button is
	 * hidden here, so this cannot run twice.
	 */
	View.OnClickListener startListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			
		    TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		    titleTextView.setVisibility(View.INVISIBLE);
		    
		    TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
		    enemyTextView.setVisibility(View.INVISIBLE);
		    
		    FrameLayout villageFrameLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
		    villageFrameLayout.setVisibility(View.INVISIBLE);
		    
		    Button startButton = (Button)findViewById(R.id.startButton);
		    startButton.setVisibility(View.INVISIBLE);
		    
		    Button escapeButton = (Button)findViewById(R.id.escapeButton);
		    escapeButton.setVisibility(View.INVISIBLE);
		    
			// Both bars start 200 units wide, red for the enemy at y 60 and blue for the village
			// at y 400; battle() reuses these margins when it resizes them.
			enemyGaugeView = new View(ChinaBattleActivity.this);
			
			enemyGaugeView.setBackgroundColor(Color.RED);
			FrameLayout.LayoutParams enemyGaugeViewParams = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
			enemyGaugeViewParams.gravity = Gravity.TOP | Gravity.LEFT;
			enemyGaugeViewParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(enemyGaugeViewParams);

			villageGaugeView = new View(ChinaBattleActivity.this);
			
			villageGaugeView.setBackgroundColor(Color.BLUE);
			FrameLayout.LayoutParams villageGaugeViewParams = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
			villageGaugeViewParams.gravity = Gravity.TOP | Gravity.LEFT;
			villageGaugeViewParams.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(villageGaugeViewParams);
			
			FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			frameLayout.addView(enemyGaugeView);
			frameLayout.addView(villageGaugeView);
			
			//HPの文字
			TextView enemyTextView2 = new TextView(ChinaBattleActivity.this);
			// Fixed labels: the side names, the power-level captions, and the 0% and 100% marks at
			// each end of both bars.
			FrameLayout.LayoutParams enemyTextViewParams2 = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
			enemyTextViewParams2.gravity = Gravity.TOP | Gravity.LEFT;
			enemyTextViewParams2.setMargins((int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0);
			enemyTextView2.setLayoutParams(enemyTextViewParams2);
			enemyTextView2.setText("Enemy:Ming");
			frameLayout.addView(enemyTextView2);
			
			TextView enemyTextView3 = new TextView(ChinaBattleActivity.this);
			FrameLayout.LayoutParams enemyTextViewParams3 = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
			enemyTextViewParams3.gravity = Gravity.TOP | Gravity.LEFT;
			enemyTextViewParams3.setMargins((int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0);
			enemyTextView3.setLayoutParams(enemyTextViewParams3);
			enemyTextView3.setText("Power level");
			frameLayout.addView(enemyTextView3);
			
			TextView enemyTextView4 = new TextView(ChinaBattleActivity.this);
			FrameLayout.LayoutParams enemyTextViewParams4 = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
			enemyTextViewParams4.gravity = Gravity.TOP | Gravity.LEFT;
			enemyTextViewParams4.setMargins((int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			enemyTextView4.setLayoutParams(enemyTextViewParams4);
			enemyTextView4.setText("0%");
			frameLayout.addView(enemyTextView4);
			
			TextView enemyTextView5 = new TextView(ChinaBattleActivity.this);
			FrameLayout.LayoutParams enemyTextViewParams5 = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
			enemyTextViewParams5.gravity = Gravity.TOP | Gravity.LEFT;
			enemyTextViewParams5.setMargins((int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			enemyTextView5.setLayoutParams(enemyTextViewParams5);
			enemyTextView5.setText("100%");
			frameLayout.addView(enemyTextView5);

			
			TextView myTextView2 = new TextView(ChinaBattleActivity.this);
			FrameLayout.LayoutParams myTextViewParams2 = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
			myTextViewParams2.gravity = Gravity.TOP | Gravity.LEFT;
			myTextViewParams2.setMargins((int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0);
			myTextView2.setLayoutParams(myTextViewParams2);
			// The village caption uses the saved myoji preference, or an empty name when it is
			// unset.
			myTextView2.setText(settings.getString("myoji", "") + " family");
			frameLayout.addView(myTextView2);
			
			TextView myTextView3 = new TextView(ChinaBattleActivity.this);
			FrameLayout.LayoutParams myTextViewParams3 = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
			myTextViewParams3.gravity = Gravity.TOP | Gravity.LEFT;
			myTextViewParams3.setMargins((int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0);
			myTextView3.setLayoutParams(myTextViewParams3);
			myTextView3.setText("Power level");
			frameLayout.addView(myTextView3);
			
			TextView myTextView4 = new TextView(ChinaBattleActivity.this);
			FrameLayout.LayoutParams myTextViewParams4 = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
			myTextViewParams4.gravity = Gravity.TOP | Gravity.LEFT;
			myTextViewParams4.setMargins((int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			myTextView4.setLayoutParams(myTextViewParams4);
			myTextView4.setText("0%");
			frameLayout.addView(myTextView4);
			
			TextView myTextView5 = new TextView(ChinaBattleActivity.this);
			FrameLayout.LayoutParams myTextViewParams5 = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
			myTextViewParams5.gravity = Gravity.TOP | Gravity.LEFT;
			myTextViewParams5.setMargins((int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			myTextView5.setLayoutParams(myTextViewParams5);
			myTextView5.setText("100%");
			frameLayout.addView(myTextView5);

			//攻撃表示
			attackTextView = new TextView(ChinaBattleActivity.this);
			// battle() writes the attacker's message into this view on each tick, so the view must
			// exist before the first tick.
			FrameLayout.LayoutParams attackTextViewLayoutParams = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(60 * scaledDensity));
			attackTextViewLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			attackTextViewLayoutParams.setMargins((int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0);
			
			attackTextView.setLayoutParams(attackTextViewLayoutParams);			
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			
			frameLayout.addView(attackTextView);

			// Daemon Timer: the first tick comes after 1000 ms and then one every 1500 ms, each
			// posted to the main thread as a battle() call.
			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 1500);
		}
	};
	
	/**
	 * Opens a tweet-composer web page with the URL-encoded victory message; any failure, such as
	 * no app able to handle the link, is only printed.
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			try {
				final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				
				intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://twitter.com/intent/tweet?text="
						+ URLEncoder.encode("【Sengoku Village】You’ve defeated Ming!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage", "utf-8")
				)
				);
				
				// NEW_TASK together with MULTIPLE_TASK opens the viewer in its own task, apart
				// from this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	

	/**
	 * Opens a feed-dialog web page with the encoded message as its description and fixed link and
	 * redirect parameters; failures are only printed.
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			try {
				final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
								
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode("【Sengoku Village】You’ve defeated Ming!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8") + "&link=https%3A%2F%2Flanding.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://redirect.example"));
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	
				startActivity(intent);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	

	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			try {
				// LINEの起動チェック
				PackageManager packageManager = getPackageManager();
				try {
					// getApplicationInfo throws NameNotFoundException when the package is not
					// installed; the player then sees a notice, and the method returns before any
					// Intent is built.
					packageManager.getApplicationInfo("jp.naver.line.android", 0);
				} catch (PackageManager.NameNotFoundException e) {
					AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ChinaBattleActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINE app not found")
					.setPositiveButton("OK", null)
					.show();
					dialog.setCanceledOnTouchOutside(false);
					return;
				}	
				
				final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
								
				Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【Sengoku Village】You’ve defeated Ming!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8"));
				intent = new Intent(Intent.ACTION_VIEW, uri);
	
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	
				startActivity(intent);
				
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	/**
	 * Grants one reward per victory from the series 150, 151, 152: the first one not yet owned is
	 * chosen, and 152 is chosen whenever both 150 and 151 are owned.
	 */
	View.OnClickListener okListener = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			Map<String, Object> item = null;
			item = myojiSengokuData.getItem(150);

			if(myojiSengokuUserData.isOwnedItem(150)) {
				item = myojiSengokuData.getItem(151);
				if(myojiSengokuUserData.isOwnedItem(151)) {
					item = myojiSengokuData.getItem(152);
				}
			}
			myojiSengokuUserData.insertItem(item);

			// A dialog that cannot be cancelled shows the reward's name and picture; its OK
			// decides the next screen.
			Dialog itemDialog2 = new Dialog(new ContextThemeWrapper(ChinaBattleActivity.this, R.style.MyDialogTheme));

			itemDialog2.setContentView(R.layout.result_dialog);
			itemDialog2.setTitle(null);
			itemDialog2.setCancelable(false);
			itemDialog2.setCanceledOnTouchOutside(false);
			
			TextView titleTextView = (TextView)itemDialog2.findViewById(R.id.titleTextView);
			titleTextView.setText("You have received " + item.get("item_name").toString() + "!");
			TextView messageTextView = (TextView)itemDialog2.findViewById(R.id.messageTextView);
			messageTextView.setText("");

			try {
				InputStream is;
				String path = "";
				// Same folder rule as in onCreate, except that kind 6 is not listed here; any
				// error while loading the picture is ignored and the dialog shows without it.
				if(item.get("item_kind").toString().equals("1")) {
					path = "item/1/";
				} else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
					path = "item/2/";
				} else if(item.get("item_kind").toString().equals("4")) {
					path = "item/4/";
				} else if(item.get("item_kind").toString().equals("5")) {
					path = "item/5/";
				}
				is = getResources().getAssets().open(path + item.get("item_image").toString());
				Bitmap bmp = BitmapFactory.decodeStream(is);
				SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bmp);
				ImageView itemImageView = (ImageView)itemDialog2.findViewById(R.id.imageView);
				itemImageView.setImageBitmap(sr.get());
				is.close();							
			} catch (Exception e) {
			}

			itemDialog2.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);
			itemDialog2.show();

		}
	};
	
	/**
	 * Once all three reward items 150, 151 and 152 are owned, the player goes on to
	 * ChinaEnvoyActivity; otherwise back to the village.
	 */
	View.OnClickListener resultDialogListener = new View.OnClickListener() {
		public void onClick(View v) {
    		if(myojiSengokuUserData.isOwnedItem(150) && myojiSengokuUserData.isOwnedItem(151) && myojiSengokuUserData.isOwnedItem(152)) {
				Intent intent = new Intent(ChinaBattleActivity.this, ChinaEnvoyActivity.class);
				ChinaBattleActivity.this.startActivity(intent);
				ChinaBattleActivity.this.finish();
    		} else {
				Intent intent = new Intent(ChinaBattleActivity.this, VillageActivity.class);
				startActivity(intent);
				ChinaBattleActivity.this.finish();
    		}
		}
	};

	/**
	 * Opens a dialog listing every equipped item with its picture, name with count, and
	 * description; it is reachable from the briefing before the fight starts.
	 */
	View.OnClickListener itemListener = new View.OnClickListener() {
		public void onClick(View v) {
			final List<Map<String, Object>> list = myojiSengokuUserData.getFitItems();

			final Dialog dialog = new Dialog(new ContextThemeWrapper(ChinaBattleActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.ine_history_dialog);
			dialog.setTitle("Equipped items");
			
			ListView listView = (ListView) dialog.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	
			BaseAdapter adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A new row is inflated for every position instead of reusing convertView; the
					// list itself is read once, when the dialog opens.
					View view = layoutInflater.inflate(R.layout.ine_history_list, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
					TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
					TextView descriptionTextView = (TextView) view.findViewById(R.id.descriptionTextView);
					
					Map<String, Object> item = list.get(position);
					try {
						InputStream is;
						String path = "";
						if(item.get("item_kind").toString().equals("1")) {
							path = "item/1/";
						} else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
							path = "item/2/";
						} else if(item.get("item_kind").toString().equals("4")) {
							path = "item/4/";
						} else if(item.get("item_kind").toString().equals("5")) {
							path = "item/5/";
						}
						is = getResources().getAssets().open(path + item.get("item_image").toString());
						Bitmap bmp = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> sr = new SoftReference<Bitmap>(bmp);
						imageView.setImageBitmap(sr.get());
						is.close();							
					} catch (Exception e) {
					}
		    		
		    		// item_count is parsed and then formatted with the device locale's grouping,
		    		// so 1234 shows as "x1,234" in an English locale.
		    		NumberFormat nf1 = NumberFormat.getNumberInstance();

		    		nameTextView.setText(item.get("item_name").toString() + " x" + nf1.format(Integer.parseInt(item.get("item_count").toString())));
					descriptionTextView.setText(item.get("item_text").toString());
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

			View okButton = dialog.findViewById(R.id.okButton);
			// OK only closes the list and leaves the battle briefing as it was.
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}	
	};
}
