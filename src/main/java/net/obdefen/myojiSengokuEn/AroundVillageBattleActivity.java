/*
 * Runs one turn-based siege against a neighbouring family, then records the outcome. The enemy's
 * data arrives as a serializable map in the launching intent. onCreate shows the enemy's
 * equipment, the player's equipped item images and a power multiplier. The start button hides that
 * intro, draws two gauges and starts a Timer whose task posts battle() to the main thread every
 * 1.5 seconds. battle() alternates player and enemy hits, using item percentages, the enemy's
 * power value and the player's population, until one gauge reaches zero. A win stores the village
 * and grants 20,000 points; a loss may remove residents; both paths end back in
 * AroundVillageActivity.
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
import android.view.View.OnClickListener;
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

public class AroundVillageBattleActivity extends TemplateActivity {

	/**
	 * Helper for the shared item master data; getItem(id) returns a Map with keys such as
	 * item_name, item_kind and item_image.
	 */
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	/**
	 * Helper for the player's saved state: equipment, population, villages, residents and history
	 * rows; this class both reads and writes through it.
	 */
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	
	/**
	 * Keys read from this map in this class are myoji, fit_item_id, around_id, power and
	 * treasure_item_id, and every value is used through toString().
	 */
	Map aroundVillageMap;//戦っている相手の地名情報
	
	/**
	 * Added as a flat number of pixels to each player attack; nothing in this class changes it
	 * from 0.
	 */
	int flagRareResident = 0;//希少価値による補正
	
	/**
	 * Both players are created in onCreate and released and nulled in onDestroy, so every start()
	 * call is guarded by a null check.
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	
	int enemyImageWrapAnimationCount;
	int attackLabelAnimationCount;
	/**
	 * Even values are player attacks and odd values are enemy attacks; it starts at 0, so the
	 * first tick is always the player's hit.
	 */
	int turn;//ターン
	/**
	 * Both gauges are created only when the start button is pressed, so battle() must not run
	 * before startListener has fired.
	 */
	View enemyGaugeView;
	View villageGaugeView;
	TextView attackTextView;
	/**
	 * Holds DisplayMetrics.density, the dp-to-pixel factor, which every layout size and margin in
	 * this class is multiplied by.
	 */
	float scaledDensity;
	
	/**
	 * Percent bonuses from the equipped items, read once in onCreate: defense shrinks enemy hits
	 * and offense enlarges player hits.
	 */
	double itemEffectDefense;
	double itemEffectOffense;
	
	/**
	 * Set in startListener and cancelled when the battle ends or the activity is destroyed; it is
	 * set to null after cancel, so later checks skip it.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created on the main thread with the activity, so everything posted to it, including
	 * battle(), runs where views may be touched.
	 */
	Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village_battle);

		//強制終了した場合の再表示処理
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			// On a recreated activity, the map is read back from the same intent extras rather
			// than from the saved bundle.
			aroundVillageMap = (Map)getIntent().getExtras().getSerializable("aroundVillageMap");
		} else {
			// Only a fresh launch checks the village map from the intent. Everything below reads
			// aroundVillageMap.
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().get("aroundVillageMap") == null) {
					Intent intent = new Intent(this, AroundVillageActivity.class);
		        	startActivity(intent);
		        	finish();
					return;
				} else {
		        	aroundVillageMap = (Map)getIntent().getExtras().getSerializable("aroundVillageMap");
				}
			}
		}
		
		// Both helpers are fetched through getInstance and opened readable; all later queries go
		// through the helper objects themselves.
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
		
		// MediaPlayer.create returns null if a sound cannot be prepared, which the null checks
		// before start() allow for.
		shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		// One preferences file, named by a string resource, holds the player's family name
		// (myoji), the music switch ("1" means on) and battleTime.
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		//タイトル
		((TextView)findViewById(R.id.titleTextView)).setText("Invade the "+ aroundVillageMap.get("myoji").toString() +" family");

		if (aroundVillageMap.get("fit_item_id").toString().split(",").length==0) {
			((FontFitTextView)findViewById(R.id.enemyTextView)).setText("Enemy information:" + "" + "none");
		} else {
			String tmpEnemyItemName = "";
			// Lists at most four enemy item names from the comma-separated ids, each followed by a
			// space; a fifth id appends " etc." and later ids add nothing. For example, six ids
			// give "A B C D  etc.".
			for (int i=0; i<aroundVillageMap.get("fit_item_id").toString().split(",").length; i++){
				if (i<4) {
					// Each id is parsed as an int and looked up in the master data, so an id that
					// is not numeric throws here.
					tmpEnemyItemName += myojiSengokuData.getItem(Integer.parseInt(aroundVillageMap.get("fit_item_id").toString().split(",")[i].toString())).get("item_name").toString();
					tmpEnemyItemName += " ";
				} else 	if (i==4) {
					tmpEnemyItemName += " etc.";
				}
			}
			((FontFitTextView)findViewById(R.id.enemyTextView)).setText("Enemy information:" +tmpEnemyItemName);
		}
		
		//味方情報
		List<Map> fitItems = myojiSengokuUserData.getFitItems();
		
		String ownerItemText="";
		// With no equipped items the village label ends in "none"; with items it ends in an empty
		// string, because ownerItemText is only set in this branch.
		if (fitItems.size() != 0) {
			int j=0;
			for (int i=0; i<fitItems.size(); i++){
				if (i<4) {
					Map item = fitItems.get(i);
					
					//装備品の表示
					try {
						InputStream inS;
						String imageSubDir = "";
						// Maps item_kind to an asset folder: 1, 4, 5 and 6 each have their own
						// folder, while 2 and 3 share item/2/. Any other kind leaves the prefix
						// empty, so the image is looked up at the asset root.
						if (item.get("item_kind").toString().equals("1")) {
							imageSubDir = "item/1/";
						} else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
							imageSubDir = "item/2/";
						} else if (item.get("item_kind").toString().equals("4")) {
							imageSubDir = "item/4/";
						} else if (item.get("item_kind").toString().equals("5")) {
							imageSubDir = "item/5/";
						} else if (item.get("item_kind").toString().equals("6")) {
							imageSubDir = "item/6/";
						}
						// The file name comes from item_image, so kind "2" with image "12.png"
						// opens item/2/12.png.
						inS = getResources().getAssets().open(imageSubDir + item.get("item_image").toString());
				        Bitmap bitmap = BitmapFactory.decodeStream(inS);
				        SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
				        FrameLayout.LayoutParams itemParam = new FrameLayout.LayoutParams(
								(int)(30.0f * scaledDensity), (int)(30.0f * scaledDensity));
						itemParam.gravity = Gravity.TOP | Gravity.LEFT;
						itemParam.setMargins( (int)((125+j*30) * scaledDensity), (int)(15 * scaledDensity), 0, 0);//左、上、右、下
						inS.close();
						
				        // Only the first four equipped items have image slots, matching the i<4
				        // guard above.
				        if (i==0) {
				        	((ImageView)findViewById(R.id.itemImageView1)).setImageBitmap(softReference.get());
				        } else if (i==1) {
				        	((ImageView)findViewById(R.id.itemImageView2)).setImageBitmap(softReference.get());
				        } else if (i==2) {
				        	((ImageView)findViewById(R.id.itemImageView3)).setImageBitmap(softReference.get());
				        } else if (i==3) {
				        	((ImageView)findViewById(R.id.itemImageView4)).setImageBitmap(softReference.get());
				        }
					} catch (Exception ex) {
						// A missing or undecodable image only leaves its slot empty; the loop goes
						// on with the next item.
						ex.printStackTrace();
					}
					
					// Counts the items that have been laid out; within the i<4 guard it always
					// equals i.
					j++;
				}
			}
		} else {
			ownerItemText = "none";
		}
		TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
		// The player's family name comes from preferences, with an empty default, followed by a
		// colon and ownerItemText.
		villageTextView.setText(prefs.getString("myoji", "")+":"+ ownerItemText);
		
		//画像登録
		turn = 0;
		try {
			ImageView enemyImageView = (ImageView)findViewById(R.id.enemyImageView);
	        // The portrait file name is built from around_id; for example, id 7 opens
	        // commander/aroundVillageEnemy7.png. If it fails, the image view keeps its layout
	        // default.
	        InputStream inS = getResources().getAssets().open("commander/aroundVillageEnemy" + aroundVillageMap.get("around_id").toString() + ".png");
	        Bitmap bitmap = BitmapFactory.decodeStream(inS);
	        SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
	        enemyImageView.setImageBitmap(softReference.get());
			inS.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		
		//アイテムによる戦闘補正率を計算
		itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
		// Both percentages are summed and the label below shows the sum divided by 5, rounded up:
		// 12 and 8 give "x 4", and 12 and 9 give 21/5 = 4.2, so "x 5".
		itemEffectDefense = myojiSengokuUserData.getFitEffectDefense();
		
		ImageView star1ImageView = (ImageView)findViewById(R.id.star1ImageView);

		((FontFitTextView)findViewById(R.id.powerRateTextView)).setText("x " + Integer.toString((int)Math.ceil((itemEffectDefense+itemEffectOffense) / 5.0)));
		
		//画像幅取得
		scaledDensity = getResources().getDisplayMetrics().density;
		
		//開始ボタンの処理を登録
		((Button)findViewById(R.id.startButton)).setOnClickListener(startListener);
		
		//アイテムの参照
        villageTextView.setOnClickListener(itemListener);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Starts this screen's background music each time the activity comes to the front.
		BgmManager.getInstance(this).playSound(R.raw.samurai_sword);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only marks a stop request here; the actual stop happens in onStop, and only if the mode
		// is still STOP_REQUESTED then.
		BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
	
	@Override
	public void onBackPressed() {
		// Swallows the back key so the player cannot leave mid-battle; leaving only happens
		// through the result dialogs.
		return;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops new ticks from being posted after the activity is gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Also drops any battle() call already posted but not yet run, so it cannot touch views of
		// a destroyed activity.
		mHandler.removeCallbacksAndMessages(null);
		// Releasing frees the native player; nulling it makes the guards in battle() skip playback
		// if a tick still arrives.
		if (shortSoundHit != null) {
			shortSoundHit.release();
			shortSoundHit = null;
		}
		if (shortSoundWin != null) {
			shortSoundWin.release();
			shortSoundWin = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Passes -1 instead of a sound resource, and only when no one cleared the stop request set
		// in onPause.
		if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this).playSound(-1);
		}
	}

	/**
	 * Taskを登録するクラスです。
	 */
	class MyTimerTask extends TimerTask {
		@Override
	    public void run() {
			// Timer runs this on its own background thread, so the work is handed to mHandler to
			// run battle() on the main thread.
			mHandler.post(new Runnable() {
				public void run() {
					battle();
				}
			});
		}
	}

	/**
	 * 開始ボタンを押したときの処理を登録します。
	 */
	OnClickListener startListener = new OnClickListener() {
		// Hides the intro views, including the start button itself, so the battle can only be
		// started once per activity.
		public void onClick(View v) {
			
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			
			//消す
			((TextView)findViewById(R.id.titleTextView)).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.enemyTextView)).setVisibility(View.INVISIBLE);
			((FrameLayout)findViewById(R.id.villageFrameLayout)).setVisibility(View.INVISIBLE);
			((Button)findViewById(R.id.startButton)).setVisibility(View.INVISIBLE);
			
			//ゲージの作成
			enemyGaugeView = new View(AroundVillageBattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
			// Each gauge starts 200dp wide; battle() shrinks it by the hit size, and it counts as
			// defeated once its width reaches zero.
			FrameLayout.LayoutParams gaugeParams = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The enemy gauge sits at (60dp, 60dp); battle() rebuilds its layout params with the
			// same margins, so both places must change together.
			gaugeParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);//左、上、右、下
			enemyGaugeView.setLayoutParams(gaugeParams);
			
			villageGaugeView = new View(AroundVillageBattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			gaugeParams = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The player's gauge sits at (60dp, 400dp), again repeated in battle().
			gaugeParams.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);//左、上、右、下
			villageGaugeView.setLayoutParams(gaugeParams);
			
			// Every added view is placed at fixed dp margins inside this FrameLayout, from the
			// top-left.
			FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			frameLayout.addView(enemyGaugeView);
			frameLayout.addView(villageGaugeView);
			
			//プレイヤー名
			TextView playerTextView = new TextView(AroundVillageBattleActivity.this);
			gaugeParams = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0);//左、上、右、下
			playerTextView.setLayoutParams(gaugeParams);
			playerTextView.setText("Enemy:"+aroundVillageMap.get("myoji")+" family");
			frameLayout.addView(playerTextView);
			
			TextView powerTextView = new TextView(AroundVillageBattleActivity.this);
			gaugeParams = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0);//左、上、右、下
			powerTextView.setLayoutParams(gaugeParams);
			powerTextView.setText("Power level");
			frameLayout.addView(powerTextView);
			
			powerTextView = new TextView(AroundVillageBattleActivity.this);
			gaugeParams = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0);//左、上、右、下
			powerTextView.setLayoutParams(gaugeParams);
			powerTextView.setText("0%");
			frameLayout.addView(powerTextView);
			
			powerTextView = new TextView(AroundVillageBattleActivity.this);
			gaugeParams = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0);//左、上、右、下
			powerTextView.setLayoutParams(gaugeParams);
			powerTextView.setText("100%");
			frameLayout.addView(powerTextView);
			
			playerTextView = new TextView(AroundVillageBattleActivity.this);
			gaugeParams = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0);//左、上、右、下
			playerTextView.setLayoutParams(gaugeParams);
			playerTextView.setText(prefs.getString("myoji", "")+" family");
			frameLayout.addView(playerTextView);
			
			powerTextView = new TextView(AroundVillageBattleActivity.this);
			gaugeParams = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0);//左、上、右、下
			powerTextView.setLayoutParams(gaugeParams);
			powerTextView.setText("Power level");
			frameLayout.addView(powerTextView);
			
			powerTextView = new TextView(AroundVillageBattleActivity.this);
			gaugeParams = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0);//左、上、右、下
			powerTextView.setLayoutParams(gaugeParams);
			powerTextView.setText("0%");
			frameLayout.addView(powerTextView);
			
			powerTextView = new TextView(AroundVillageBattleActivity.this);
			gaugeParams = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0);//左、上、右、下
			powerTextView.setLayoutParams(gaugeParams);
			powerTextView.setText("100%");
			frameLayout.addView(powerTextView);
			
			//攻撃表示
			attackTextView= new TextView(AroundVillageBattleActivity.this);
			// Banner whose text battle() rewrites on every tick to say which side attacked.
			gaugeParams = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(60 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0);//左、上、右、下
			attackTextView.setLayoutParams(gaugeParams);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			frameLayout.addView(attackTextView);
			
			//ゲージ処理の開始
			timerTask = new MyTimerTask();
			// Passing true makes the timer a daemon thread, so it does not keep the process alive
			// on its own.
			mTimer = new Timer(true);
			// First tick after 1000 ms, then one every 1500 ms until battle() or onDestroy cancels
			// the timer.
			mTimer.schedule(timerTask, 1000, 1500);//TimerTaskを実行するスレッド
		}
	};

	/**
	 * Twitterボタンを押したときの処理。
	 */
	OnClickListener tweetListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				//共通データ
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				// The message text is URL-encoded as UTF-8 before it is put in the query string,
				// so the spaces and brackets survive.
				String message = "【Sengoku Village】You conquered "+aroundVillageMap.get("myoji").toString()+" family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
		        Intent intent = new Intent(Intent.ACTION_VIEW,
		        		Uri.parse("https://twitter.com/intent/tweet?text=" +
		        				URLEncoder.encode(message, "utf-8")));
		        // Opens the share page as a new task instead of on top of this activity's stack.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
     * Facebookボタンを押したときの処理。
     */
    OnClickListener facebookListener = new OnClickListener() {
        public void onClick(View v) {
            try {
        		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        		String message = "【Sengoku Village】You conquered "+aroundVillageMap.get("myoji").toString()+" family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/dialog/feed?"
                                + "app_id=" + "YOUR_FACEBOOK_APP_ID"
                                + "&display=" + "popup"
                                + "&description=" + URLEncoder.encode(message, "utf-8")
                                + "&link=" 
                                + "https%3A%2F%2Fwww.game-studio.example%2Flandingpage%2FSengoku1%2F"
                                + "&redirect_uri=" + "https://www.game-studio.example"
                        ));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Lineボタンを押したときの処理。
     */
    OnClickListener lineListener = new OnClickListener() {
        public void onClick(View v) {
            try {
                PackageManager pm = getPackageManager();
                try {
                    // getApplicationInfo throws NameNotFoundException when the LINE app is not
                    // installed, which leads to the dialog below instead of the intent.
                    pm.getApplicationInfo("jp.naver.line.android", 0);

                    //共通データ
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    String encodeString = "【Sengoku Village】You conquered "+aroundVillageMap.get("myoji").toString()+" family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                    encodeString = URLEncoder.encode(encodeString, "utf-8");
                    Uri uri = Uri.parse("line://msg/text/" + encodeString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                	//LINEが無いよ、ダイアログ
                    new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme)).
                    setTitle("").
                    setMessage("LINE app not found").
                    setPositiveButton("OK", null ).show().setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
	/**
	 * ゲージを処理する定期処理です。
	 */
	void battle(){
			//攻め切ったら終了
			
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			// Saves the current time under battleTime on every tick; commit() writes synchronously
			// on the main thread.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("battleTime", System.currentTimeMillis());
			editor.commit();
			
			// The population bonus is population/20 as a percent, used only above 100: 100 gives
			// 0, and 400 gives 20, so enemy hits grow by 20%.
			int population = myojiSengokuUserData.getPopulation();
			int populationRate = 0;
			
			if (population > 100 ) {
				populationRate = population/20;
			}
			
			// getWidth() gives the width from the last layout pass. Each tick therefore subtracts
			// from the size laid out after the previous change; the 1.5 s interval leaves time for
			// that layout.
			int ownerWidth = enemyGaugeView.getWidth();
			int villageWidth = villageGaugeView.getWidth();
			// Even turn: the player hits the enemy gauge; odd turn: the enemy hits the player's
			// gauge.
			if (turn%2==0) {//敵側(自分からみたら攻撃)
				
				attackTextView.setText("　"+prefs.getString("myoji", "")+" family attacks,\n　deals damage to the enemy");
				
				enemyImageWrapAnimationCount = 0;
				
				double random = Math.random()*60.0;
				// The raw hit is 0 to 60dp in pixels; offense adds its percent and the enemy's
				// power removes its percent, using integer division. With density 2 and random 30,
				// attack is 60; offense 20 and power 10 give 60*20/100 + 60 - 60*10/100 = 12 + 60
				// - 6 = 66.
				int attack = (int)(random * scaledDensity);
				//アイテムによる補正、相手地域の補正
				attack = (int)((double)(attack) * itemEffectOffense /100) + attack - attack*Integer.parseInt(aroundVillageMap.get("power").toString())/100;
				//希少価値による補正
				attack += flagRareResident;
				// A hit is capped at the remaining width, so the new width is at least zero and
				// never negative.
				if (attack > enemyGaugeView.getWidth()) {
					attack = enemyGaugeView.getWidth();
				}
				
				ownerWidth = enemyGaugeView.getWidth() - attack;

				// New params replace the old ones entirely, so gravity and margins are set again
				// below to keep the gauge in place.
				FrameLayout.LayoutParams gaugeParams  = new FrameLayout.LayoutParams(ownerWidth, (int)(20 * scaledDensity));

				gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
				gaugeParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);//左、上、右、下
				
				enemyGaugeView.setLayoutParams(gaugeParams);
				enemyGaugeView.invalidate();
				
				//音の処理(戦闘音だけSOUND_POOLではなくMEDIA_PLAYER)
				int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
				
				if (shortSoundHit != null) {
					// Hit sound plays only when the music preference is "1", which is also its
					// default.
					if (prefs.getString("music", "1").equals("1")) {
		        		shortSoundHit.start();
					}
				}
			} else {//自分側
				
				attackTextView.setText("　"+aroundVillageMap.get("myoji").toString()+" family attacks,\n　you have been dealt damage");
				
				enemyImageWrapAnimationCount = 0;
				
				double random = Math.random()*55.0;
				// The enemy's raw hit is 0 to 55dp in pixels. Defense removes its percent, while
				// the population bonus and the enemy's power add theirs. For attack 50, defense
				// 10, population bonus 20 and power 10: 50 - 5 + 10 + 5 = 60.
				int attack = (int)(random * scaledDensity);
				//アイテムによる補正、拠点による補正、相手地域の補正
				attack = attack - (int)((double)(attack) * itemEffectDefense /100) + populationRate*attack/100 + attack*Integer.parseInt(aroundVillageMap.get("power").toString())/100;
				// Capped the same way as the player's hit, so villageWidth ends at zero or more.
				if (attack > villageGaugeView.getWidth()) {
					attack = villageGaugeView.getWidth();
				}
				villageWidth = villageGaugeView.getWidth() - attack;
				
				FrameLayout.LayoutParams gaugeParams  = new FrameLayout.LayoutParams(villageWidth, (int)(20 * scaledDensity));

				gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
				gaugeParams.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);//左、上、右、下
				
				villageGaugeView.setLayoutParams(gaugeParams);
				villageGaugeView.invalidate();

				//音の処理(戦闘音だけSOUND_POOLではなくMEDIA_PLAYER)
				int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

				if (shortSoundHit != null) {
					if (prefs.getString("music", "1").equals("1")) {
						shortSoundHit.start();
			       	}
				}
			}

			// Advanced before the end checks, so a finished battle still leaves turn pointing at
			// the next side.
			turn++;
		
			// Both widths start at the current gauge sizes and only one changes per tick, so at
			// most one of the two end branches can apply.
			if (ownerWidth <= 0) {
				// Stopping the timer first keeps further ticks from changing gauges under the
				// result panel.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				
				//音の処理(戦闘音だけSOUND_POOLではなくMEDIA_PLAYER)
				int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
				
				if (shortSoundWin != null) {
					if (prefs.getString("music", "1").equals("1")) {
			        	shortSoundWin.start();
					}
				}
				
				// Result panel, 240x220dp, holding the victory text, three share buttons and OK,
				// added on top of the battle views.
				FrameLayout frame = new FrameLayout(AroundVillageBattleActivity.this);
				FrameLayout.LayoutParams tmpParam = new FrameLayout.LayoutParams(
						(int)(240 * scaledDensity), (int)(220 * scaledDensity));
				tmpParam.gravity = Gravity.TOP | Gravity.LEFT;
				tmpParam.setMargins((int)(40 * scaledDensity), (int)(100.0f * scaledDensity), 0, (int)(0.0f * scaledDensity));
				frame.setLayoutParams(tmpParam);
				frame.setBackgroundResource(R.drawable.attack_back);
				
				TextView victoryTextView = new TextView(AroundVillageBattleActivity.this);
				tmpParam = new FrameLayout.LayoutParams(
						(int)(240 * scaledDensity), (int)(220 * scaledDensity));
				tmpParam.gravity = Gravity.TOP | Gravity.LEFT;
				tmpParam.setMargins((int)(20 * scaledDensity), (int)(10.0f * scaledDensity), 0, (int)(0.0f * scaledDensity));
				victoryTextView.setLayoutParams(tmpParam);
				// The amount in this text matches the 20*1000 points added further down.
				victoryTextView.setText("Victory!! You got 20,000 Rice");
				frame.addView(victoryTextView);
				
				//Twitter
				ImageButton twitterButton = new ImageButton(AroundVillageBattleActivity.this);
				tmpParam = new FrameLayout.LayoutParams(
						(int)(40 * scaledDensity), (int)(40 * scaledDensity));
				tmpParam.gravity = Gravity.TOP | Gravity.LEFT;
				tmpParam.setMargins((int)(20 * scaledDensity), (int)(60.0f * scaledDensity), 0,  (int)(0.0f * scaledDensity));//左、上、右、下
				twitterButton.setLayoutParams(tmpParam);
				twitterButton.setPadding(0, 0, 0, 0);
				
				//枠線透明化
				twitterButton.setBackgroundResource(0);
				twitterButton.setImageResource(R.drawable.twitter);
				
				// Each share button gets a listener that builds its message from the conquered
				// family's myoji.
				twitterButton.setOnClickListener(tweetListener);
				
				frame.addView(twitterButton);
				
				//Facebook
				ImageButton facebookButton = new ImageButton(AroundVillageBattleActivity.this);
				tmpParam = new FrameLayout.LayoutParams(
						(int)(40 * scaledDensity), (int)(40 * scaledDensity));
				tmpParam.gravity = Gravity.TOP | Gravity.LEFT;
				tmpParam.setMargins((int)(100.0f * scaledDensity), (int)(60.0f * scaledDensity), 0,  (int)(0.0f * scaledDensity));//左、上、右、下
				facebookButton.setLayoutParams(tmpParam);
				facebookButton.setPadding(0, 0, 0, 0);
				
				//枠線透明化
				facebookButton.setBackgroundResource(0);
				facebookButton.setImageResource(R.drawable.facebook);
				
				facebookButton.setOnClickListener(facebookListener);
				
				frame.addView(facebookButton);
				
	            //line
	            ImageButton lineButton = new ImageButton(AroundVillageBattleActivity.this);
	            tmpParam = new FrameLayout.LayoutParams(
						(int)(40 * scaledDensity), (int)(40 * scaledDensity));
	            tmpParam.gravity = Gravity.TOP | Gravity.LEFT;
	            tmpParam.setMargins((int)(180.0f * scaledDensity), (int)(60.0f * scaledDensity), 0,  (int)(0.0f * scaledDensity));//左、上、右、下
	            lineButton.setLayoutParams(tmpParam);
	            lineButton.setPadding(0, 0, 0, 0);

	            //枠線透明化
	            lineButton.setBackgroundResource(0);
	            lineButton.setImageResource(R.drawable.line);

	            lineButton.setOnClickListener(lineListener);

	            frame.addView(lineButton);
				
				Button okButton = new Button(AroundVillageBattleActivity.this);
				tmpParam = new FrameLayout.LayoutParams(
						(int)(200 * scaledDensity), (int)(40 * scaledDensity));
				tmpParam.gravity = Gravity.TOP | Gravity.LEFT;
				tmpParam.setMargins((int)(20.0f * scaledDensity), (int)(160 * scaledDensity), 0, (int)(0.0f * scaledDensity));//左、上、右、下
				okButton.setLayoutParams(tmpParam);
				okButton.setText("OK");
				// OK leads to okListener, which may hand out a treasure item before leaving the
				// screen.
				okButton.setOnClickListener(okListener);
				frame.addView(okButton);
				
				((FrameLayout)findViewById(R.id.frameLayout)).addView(frame);
				
				//攻め取った場所の登録
				myojiSengokuUserData.insertAroundVillage(Integer.parseInt(aroundVillageMap.get("around_id").toString()), aroundVillageMap.get("myoji").toString(), "2");
				// The conquered village was just stored by around_id and myoji with status "2";
				// this adds a history line under code "21".
				myojiSengokuUserData.insertVillageHistory("You conquered "+aroundVillageMap.get("myoji").toString()+"!!","21");
				
				//ineに付与
				long ine = IneCrypt.getInePoints(AroundVillageBattleActivity.this);
			    // The balance is read and written through IneCrypt rather than a plain preference
			    // value; here 20,000 is added.
			    ine += 20*1000;
			    IneCrypt.setInePoints(AroundVillageBattleActivity.this, ine);
			    // Logs the grant with kind "6", the amount and the new balance.
			    myojiSengokuUserData.insertIneUseHistory("6", "conquered", "", "ine2.png", 1000*20, ine);
			}
			else if (villageWidth <=0) {
				// Defeat also stops the timer first, before any dialog appears.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				
				//人数
				int lostNumber = 0;
				
				//民を連れ去る
				// Takes away a resident family. 有名氏族なら連れさらない (null when no family can be
				// taken, and then nobody is taken).
				Map residentMap = myojiSengokuUserData.getTakeableResident(myojiSengokuData);
				// A null result means no resident can be taken, and lostNumber stays 0.
				if (residentMap != null) {
					//連れ去る人数
					if (Integer.parseInt(residentMap.get("population").toString()) > 20) {
						lostNumber = Integer.parseInt(residentMap.get("population").toString());
						// Families above 20 people lose a random 10 to 14: Math.random()*5
						// truncates to 0 through 4, and 10 is added. The value read on the line
						// above is replaced.
						lostNumber = (int)(Math.random()*5.0) + 10;
						myojiSengokuUserData.decreaseResident(residentMap.get("myoji").toString(), lostNumber);
					} else {
						// Families of 20 or fewer lose everyone, and their row is deleted instead
						// of reduced.
						lostNumber = Integer.parseInt(residentMap.get("population").toString());
						myojiSengokuUserData.deleteMyoji(residentMap.get("myoji").toString());
					}
				}
				
				// Final copies so the anonymous dialog listeners can read the taken family and
				// count.
				final Map awayResident = residentMap;
				final int tmpLostNumber = lostNumber;
				//敗北\nもっと強い武器を
				new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme)).
						setCancelable(false).
						setTitle("Defeat…").
						setMessage("Next time, bring stronger equipment!").
						setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// With nothing taken, the second dialog is skipped and the screen
								// goes straight back to AroundVillageActivity.
								if (awayResident == null) {
									Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
									startActivity(intent);
									finish();
									return;
								}
								new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme)).
										setCancelable(false).
										setTitle("").
										setMessage(tmpLostNumber+" people have been taken by the "+awayResident.get("myoji").toString()+" family").
										setNegativeButton("OK", new DialogInterface.OnClickListener() {
							                public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
							            }
								).show().setCanceledOnTouchOutside(false);
							}
						}
				).show().setCanceledOnTouchOutside(false);
				// Ends the tick with the dialog open; the activity is finished only from the
				// dialog buttons.
				return;
			}
	}
	
	OnClickListener okListener = new OnClickListener() {
        public void onClick(View v) {
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
        	//アイテム
			int treasureItemId = Integer.parseInt(aroundVillageMap.get("treasure_item_id").toString()); 
			// 0 means the village holds no treasure, and the code falls through to the completion
			// check below.
			if (treasureItemId != 0) {
				Map item = new HashMap<String, Object>();
				
				// Ids up to 173 come from the master data; ids 179 to 185 are built in place below
				// with fixed names, kinds and effects.
				if (treasureItemId<=173) {
					item = myojiSengokuData.getItem(treasureItemId);
				} else {//伝説アイテム
					if (treasureItemId == 179) {
						item.put("item_id", 179);
						item.put("item_name", "Nitta Tea Container");
						item.put("item_kind", "5");
						item.put("item_text", "A tea jar that belonged to Miyoshi Masanaga");
						item.put("item_image", "179.png");
						item.put("item_effect", "21");
						item.put("item_effect_time", 0);
						item.put("item_effect_percent", 100);
					} else if (treasureItemId == 180) {
						item.put("item_id", 180);
						item.put("item_name", "Hosokawa Well");
						item.put("item_kind", "5");
						item.put("item_text", "A tea cup that belonged to Hosokawa Tadaoki");
						item.put("item_image", "180.png");
						item.put("item_effect", "21");
						item.put("item_effect_time", 0);
						item.put("item_effect_percent", 100);
					} else if (treasureItemId == 181) {
						item.put("item_id", 181);
						item.put("item_name", "Tsutsui Tea Container");
						item.put("item_kind", "5");
						item.put("item_text", "A tea jar that belonged to Tsutsui Junkei");
						item.put("item_image", "181.png");
						item.put("item_effect", "21");
						item.put("item_effect_time", 0);
						item.put("item_effect_percent", 100);
					} else if (treasureItemId == 182) {
						item.put("item_id", 182);
						item.put("item_name", "Nikko Sukezane");
						item.put("item_kind", "2");
						item.put("item_text", "A katana that belonged to Tokugawa Ieyasu");
						item.put("item_image", "182.png");
						item.put("item_effect", "3");
						item.put("item_effect_time", 0);
						item.put("item_effect_percent", 8);
					} else if (treasureItemId == 183) {
						item.put("item_id", 183);
						item.put("item_name", "Kurokumo");
						item.put("item_kind", "2");
						item.put("item_text", "Takeda Shingen's favourite horse");
						item.put("item_image", "183.png");
						item.put("item_effect", "3");
						item.put("item_effect_time", 0);
						item.put("item_effect_percent", 9);
					} else if (treasureItemId == 184) {
						item.put("item_id", 184);
						item.put("item_name", "Sousan Samonji");
						item.put("item_kind", "2");
						item.put("item_text", "A katana that belonged to Imagawa Yoshimoto");
						item.put("item_image", "184.png");
						item.put("item_effect", "3");
						item.put("item_effect_time", 0);
						item.put("item_effect_percent", 7);
					} else if (treasureItemId == 185) {
						item.put("item_id", 185);
						item.put("item_name", "Yamana Tea Container");
						item.put("item_kind", "5");
						item.put("item_text", "A tea jar that belonged to the Yamana family");
						item.put("item_image", "185.png");
						item.put("item_effect", "21");
						item.put("item_effect_time", 0);
						item.put("item_effect_percent", 100);
					}
				}
				// The treasure is saved to the player's items before its dialog is shown.
				myojiSengokuUserData.insertItem(item);

        		{
					// Final copy for use while filling the dialog below.
					final Map tmpItem = item;
					Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					//アイテム作成の説明
					((TextView)dialog.findViewById(R.id.titleTextView)).setText("You get "+aroundVillageMap.get("myoji").toString()+"'s heirlooms "+tmpItem.get("item_name").toString()+"!");
					((TextView)dialog.findViewById(R.id.messageTextView)).setText("");
					
					// Same kind-to-folder mapping as in onCreate, but without kind 6; a failed
					// image load is ignored and the dialog shows no picture.
					String imageSubDir = "";
					try{
						if (tmpItem.get("item_kind").toString().equals("1")) {
							imageSubDir = "item/1/";
						} else if ( tmpItem.get("item_kind").toString().equals("2") || tmpItem.get("item_kind").toString().equals("3") ) {
							imageSubDir = "item/2/";
						} else if (tmpItem.get("item_kind").toString().equals("4")) {
							imageSubDir = "item/4/";
						} else if (tmpItem.get("item_kind").toString().equals("5")) {
							imageSubDir = "item/5/";
						}
						InputStream inS = getResources().getAssets().open(imageSubDir+tmpItem.get("item_image").toString());
				        Bitmap bitmap = BitmapFactory.decodeStream(inS);
				        SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
						((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(softReference.get());
						inS.close();
					} catch(Exception ex) {
					}

					// After the treasure dialog, resultDialogListener runs the same completion
					// check as the else-if below, so the bonus can follow a treasure too.
					dialog.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);
					dialog.show();
        		}
			} else if (myojiSengokuUserData.getUnderControllAroundVillage() + myojiSengokuUserData.getAllianceAroundVillage() == 22) {
				// Only an exact total of 22 controlled plus allied villages awards item 165 and
				// writes history code "23"; any other total just leaves.
				Map item = myojiSengokuData.getItem(165);
				myojiSengokuUserData.insertItem(item);
        		{
					Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					//アイテム作成の説明
					((TextView)dialog.findViewById(R.id.titleTextView)).setText("You conquered Chubu・Kinki");
					((TextView)dialog.findViewById(R.id.messageTextView)).setText("Congratulations. You get "+item.get("item_name").toString());

					// Adds the completion history line at the moment the completion dialog is
					// built.
					myojiSengokuUserData.insertVillageHistory("You conquered Chubu・Kinki","23");

					String imageSubDir = "";
					try{
						if (item.get("item_kind").toString().equals("1")) {
							imageSubDir = "item/1/";
						} else if ( item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3") ) {
							imageSubDir = "item/2/";
						} else if (item.get("item_kind").toString().equals("4")) {
							imageSubDir = "item/4/";
						} else if (item.get("item_kind").toString().equals("5")) {
							imageSubDir = "item/5/";
						}
						InputStream inS = getResources().getAssets().open(imageSubDir+item.get("item_image").toString());
				        Bitmap bitmap = BitmapFactory.decodeStream(inS);
				        SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
						((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(softReference.get());
						inS.close();
					} catch(Exception ex) {
					}

					// The completion dialog's OK returns to AroundVillageActivity and finishes
					// this one.
					dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
                            Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
                            startActivity(intent);
                            finish();
						}
					});
					dialog.show();
        		}
			} else {
				// No treasure and no completion: return straight to the village list.
				Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
	        	startActivity(intent);
	        	finish();
			}
        }
	};
	
	OnClickListener resultDialogListener = new OnClickListener() {
        public void onClick(View v) {
			// Same completion check and reward as in okListener, reached after the treasure dialog
			// is closed.
			if (myojiSengokuUserData.getUnderControllAroundVillage() + myojiSengokuUserData.getAllianceAroundVillage() == 22) {
				final Map item = myojiSengokuData.getItem(165);
				myojiSengokuUserData.insertItem(item);
        		{
					Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					//アイテム作成の説明
					((TextView)dialog.findViewById(R.id.titleTextView)).setText("You conquered Chubu・Kinki");
					((TextView)dialog.findViewById(R.id.messageTextView)).setText("Congratulations. You get "+item.get("item_name").toString());
					
					myojiSengokuUserData.insertVillageHistory("You conquered Chubu・Kinki","23");
					
					String imageSubDir = "";
					try{
						if (item.get("item_kind").toString().equals("1")) {
							imageSubDir = "item/1/";
						} else if ( item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3") ) {
							imageSubDir = "item/2/";
						} else if (item.get("item_kind").toString().equals("4")) {
							imageSubDir = "item/4/";
						} else if (item.get("item_kind").toString().equals("5")) {
							imageSubDir = "item/5/";
						}
						InputStream inS = getResources().getAssets().open(imageSubDir+item.get("item_image").toString());
				        Bitmap bitmap = BitmapFactory.decodeStream(inS);
				        SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
						((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(softReference.get());
						inS.close();
					} catch(Exception ex) {
					}

					dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
                            Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
                            startActivity(intent);
                            finish();
						}
					});
					dialog.show();
        		}
			} else {
				Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
	        	startActivity(intent);
	        	finish();
			}
        }
	};
	
	/**
	 * アイテムボタンを押したときの処理
	 */
	OnClickListener itemListener = new OnClickListener() {
		public void onClick(View v) {
			//アイテムの表示
			final List items = myojiSengokuUserData.getFitItems();
			// Reuses the ine-history dialog and row layouts to list the equipped items; the list
			// is read again on each click, so it reflects current equipment.
			final Dialog itemDialog = new Dialog(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));
			itemDialog.setContentView(R.layout.ine_history_dialog);
			itemDialog.setTitle("Equipped items");
			
			ListView listView = (ListView)itemDialog.findViewById(R.id.listView);
			final LayoutInflater inflater = (LayoutInflater)(getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			BaseAdapter adapter = new BaseAdapter() {
				
				public View getView(int position, View convertView, ViewGroup parent) {
					// Every row is inflated fresh, without reusing convertView, so scrolling
					// builds new views each time.
					View itemView = inflater.inflate(R.layout.ine_history_list, null);
					ImageView imageView = ((ImageView)itemView.findViewById(R.id.imageView));
					TextView nameTextView = ((TextView)itemView.findViewById(R.id.nameTextView));
					TextView contentTextView = ((TextView)itemView.findViewById(R.id.descriptionTextView));
					
					Map tmpMap = (Map)items.get(position);
					
					try{
						InputStream inS;
						String imageSubDir = "";
						if (tmpMap.get("item_kind").toString().equals("1")) {
							imageSubDir = "item/1/";
						} else if (tmpMap.get("item_kind").toString().equals("2") || tmpMap.get("item_kind").toString().equals("3") ) {
							imageSubDir = "item/2/";
						} else if (tmpMap.get("item_kind").toString().equals("4")) {
							imageSubDir = "item/4/";
						} else if (tmpMap.get("item_kind").toString().equals("5")) {
							imageSubDir = "item/5/";
						}
						inS = getResources().getAssets().open(imageSubDir + tmpMap.get("item_image").toString());
						Bitmap bitmap = BitmapFactory.decodeStream(inS);
						SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
						imageView.setImageBitmap(softReference.get());
						inS.close();
					} catch (Exception ex) {
					}
					// item_count is parsed as an int and formatted for the device locale; for
					// example, 1200 shows as "1,200" in an English locale.
					NumberFormat formatter = NumberFormat.getNumberInstance();
					nameTextView.setText(tmpMap.get("item_name").toString()+" x"+formatter.format(Integer.parseInt(tmpMap.get("item_count").toString())));
					contentTextView.setText(tmpMap.get("item_text").toString());
					
					return itemView;
				}
				public long getItemId(int position) {
					return position;
				}
				public Object getItem(int position) {
					return items.get(position);
				}
				public int getCount() {
					// The row count comes from the list read when the dialog opened; it does not
					// change while the dialog is shown.
					return items.size();
				}
			};
			listView.setAdapter(adapter);


			// OK only closes the dialog; the battle screen stays as it was.
			itemDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					itemDialog.dismiss();
				}
			});
			itemDialog.show();
		}
	};
	
}
