/*
 * Runs one automatic battle between the player's village and a neighbouring family, which arrives
 * as a map in the intent, and then applies the result to the user database. onCreate fills the
 * intro screen with both sides' equipped items and a combined power rate. The start button
 * replaces that screen with two shrinking gauges and starts a timer whose task posts battle() to
 * the main thread every 1.5 seconds. battle() switches attacker by turn parity, narrows a gauge by
 * random damage shaped by item effects, enemy power and population, and stops the timer once a
 * gauge reaches zero. Victory records the conquest and reward points, and its OK button hands out
 * the heirloom and any area reward; defeat may remove residents, and each ending's final OK
 * returns to AroundVillage4Activity.
 */
package net.obdefen.myojiSengokuEn;

import android.app.Activity;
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

/**
 * Battle state lives in the fields below and is only complete after startListener has created the
 * gauges and the attack label.
 */
public class AroundVillage4BattleActivity extends TemplateActivity {

    /**
     * Game data source that item rows by id and rank names are read from; set in onCreate.
     */
    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    /**
     * Player's own save data; the methods called on it read equipped items and record items,
     * history, resident changes and conquests.
     */
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;
    /**
     * Opponent row from the intent. The keys read are myoji, fit_item_id, around_id, power and
     * treasure_item_id, and numeric values go through toString and Integer.parseInt, so they must
     * hold integer text.
     */
    Map aroundVillageMap;
    TextView attackTextView;
    /**
     * Counts battle() ticks from 0; even values are the player's attacks and odd values the
     * enemy's, so the player strikes first.
     */
    int turn;
    View enemyGaugeView;
    View villageGaugeView;
    int enemyImageWrapAnimationCount;
    int attackLabelAnimationCount;
    /**
     * Flat pixel bonus added to every player hit; it starts at 0.
     */
    int rareBonus = 0;
    /**
     * Percent modifiers from equipped items, read once in onCreate: offense enlarges player hits
     * and defense shrinks enemy hits.
     */
    double itemEffectOffense;
    double itemEffectDefense;
    /**
     * Created on the start press and cancelled and nulled when the battle ends or the activity is
     * destroyed; the null checks keep a second cancel from running.
     */
    MyTimerTask timerTask = null;
    Timer mTimer = null;
    /**
     * Created with the activity on the main thread, so runnables posted from the timer thread run
     * battle() on the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * Short effects for each hit and for victory, gated by the music preference and released in
     * onDestroy.
     */
    MediaPlayer shortSoundHit;
    MediaPlayer shortSoundWin;
    /**
     * Display density used as the dp-to-pixel factor for sizes, margins and damage; at 2.0 a 200
     * dp gauge is 400 px wide.
     */
    float scaledDensity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_village4_battle);
        // The map is taken from the extras, also when the activity is recreated. An intent with extras but no
        // "aroundVillageMap" sends the player back to AroundVillage4Activity before any view reads
        // the map.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().get("aroundVillageMap") != null) {
                    aroundVillageMap = (Map) getIntent().getExtras().getSerializable("aroundVillageMap");
                } else {
                    Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                    startActivity(intent);
                    // Finishing alone would let onCreate go on; the return skips all view and
                    // database setup for this closing activity.
                    finish();
                    return;
                }
            }
        } else if (getIntent().getExtras() != null) {
            aroundVillageMap = (Map) getIntent().getExtras().getSerializable("aroundVillageMap");
        }

        /* DB管理オブジェクトを作成する。 */
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());

        /* DBオブジェクトを取得する。 */
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

        /* DB管理オブジェクトを作成する。 */
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());

        /* DBオブジェクトを取得する。 */
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        // Created once and reused for every hit; MediaPlayer.create returns null when a sound
        // can't be prepared, which the null checks in battle() allow for.
        shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

        // Preferences file named by a string resource; it holds the player's family name, the
        // music switch, the office rank and the battle time.
        SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        ((TextView) this.findViewById(R.id.titleTextView)).setText("Invade the " + aroundVillageMap.get("myoji").toString() + " family");
        // fit_item_id is a comma-separated list of item ids, and each piece must parse as an int.
        String[] fitItemIds = aroundVillageMap.get("fit_item_id").toString().split(",");
        String itemInfo = "none";
        if(fitItemIds.length != 0) {
            itemInfo = "";
            // Only the first four items are named; index 4 adds " etc." and later ids are skipped,
            // so six ids give four names followed by etc.
            for (int i = 0; i < fitItemIds.length; i++) {
                if (i < 4) {
                    // Each id is looked up in the game data, and the row's item_name is appended
                    // with a trailing space.
                    int fitItemId = Integer.parseInt(fitItemIds[i].toString());
                    Map item = this.myojiSengokuData.getItem(fitItemId);
                    itemInfo += item.get("item_name").toString() + " ";
                } else if (i == 4) {
                    itemInfo +=  " etc.";
                }
            }
        }
        ((FontFitTextView) this.findViewById(R.id.enemyTextView)).setText("Enemy information:" + itemInfo);


        // The player's equipped items appear as up to four icons, item at index i going to
        // itemImageView(i+1); the text label then carries only the family name.
        List items1 = this.myojiSengokuUserData.getFitItems();
        if(items1.size() != 0) {
            itemInfo = "";
            int wearCount = 0;
            for (int i = 0; i < items1.size(); i++) {
                if (i < 4) {
                    Map item = (Map) items1.get(i);
                    Bitmap largeIcon = null;
                    SoftReference<Bitmap> imageBitmap = null;
                    InputStream is = null;
                    try {
                        String subFolder = "";
                        // The asset subfolder is chosen by item_kind: kinds 2 and 3 share item/2/,
                        // and a kind with no branch opens the image name at the asset root.
                        if(item.get("item_kind").toString().equals("1")) {
                            subFolder = "item/1/";
                        } else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            subFolder = "item/2/";
                        } else if(item.get("item_kind").toString().equals("4")) {
                            subFolder = "item/4/";
                        } else if(item.get("item_kind").toString().equals("5")) {
                            subFolder = "item/5/";
                        } else if(item.get("item_kind").toString().equals("6")) {
                            subFolder = "item/6/";
                        }
                        is = getResources().getAssets().open(subFolder + item.get("item_image").toString());
                        // largeIcon still holds the decoded bitmap strongly, so the soft
                        // reference's get() below returns it and not null.
                        largeIcon = BitmapFactory.decodeStream(is);
                        imageBitmap = new SoftReference<Bitmap>(largeIcon);

                        FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(
                                (int) (30 * scaledDensity), (int) (30 * scaledDensity));
                        iconLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        iconLayoutParams.setMargins((int) ((125 + wearCount * 30) * scaledDensity), (int)(15 * scaledDensity), 0, 0);

                        is.close();
                        // Icon slot is picked by list index, so the first four rows fill the four
                        // image views in order.
                        if (i == 0) {
                            ((ImageView) this.findViewById(R.id.itemImageView1)).setImageBitmap(imageBitmap.get());
                        } else if (i == 1) {
                            ((ImageView) this.findViewById(R.id.itemImageView2)).setImageBitmap(imageBitmap.get());
                        } else if (i == 2) {
                            ((ImageView) this.findViewById(R.id.itemImageView3)).setImageBitmap(imageBitmap.get());
                        } else if (i == 3) {
                            ((ImageView) this.findViewById(R.id.itemImageView4)).setImageBitmap(imageBitmap.get());
                        }
                    } catch (Exception e) {
                        // A missing asset or bad row only skips that one icon; the loop goes on
                        // with the next item.
                        e.printStackTrace();
                    }
                    wearCount += 1;
                }
            }
        } else {
            itemInfo = "none";
        }
        ((TextView) findViewById(R.id.villageTextView)).setText(prefs.getString("myoji", "") + ":" + itemInfo);

        // Battle begins on the player's turn.
        turn = 0;
        InputStream is = null;
        // Enemy portrait file is chosen by around_id, so around_id 3 loads
        // commander4/aroundVillageEnemy4_3.png; on failure the layout's own image stays.
        try {
            ImageView enemyImageView = (ImageView) this.findViewById(R.id.enemyImageView);
            is = getResources().getAssets().open("commander4/aroundVillageEnemy4_"
                    + aroundVillageMap.get("around_id").toString() + ".png");
            Bitmap largeIcon = BitmapFactory.decodeStream(is);
            SoftReference<Bitmap> imageBitmap = new SoftReference<Bitmap>(largeIcon);
            enemyImageView.setImageBitmap(imageBitmap.get());
            // Stream is closed after decoding; an exception before this point goes to the catch,
            // which only logs it.
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read once, so nothing done on this screen changes them mid-battle. Their sum divided by
        // 5 and rounded up is shown as the power rate, e.g. 12 + 8 gives x 4 and 13 + 8 gives x 5.
        itemEffectOffense = this.myojiSengokuUserData.getFitEffectOffense();
        itemEffectDefense = this.myojiSengokuUserData.getFitEffectDefense();

        ImageView star1ImageView = (ImageView) this.findViewById(R.id.star1ImageView);

        ((FontFitTextView) this.findViewById(R.id.powerRateTextView)).setText("x " + Integer.toString(
                (int) Math.ceil((itemEffectOffense + itemEffectDefense) / 5)));

        scaledDensity = this.getResources().getDisplayMetrics().density;
        // Start button and village label are wired last; tapping the label opens the equipped-item
        // list.
        Button startButton = (Button) this.findViewById(R.id.startButton);
        startButton.setOnClickListener(startListener);
        ((TextView) findViewById(R.id.villageTextView)).setOnClickListener(itemListener);

    }

    @Override
    protected void onResume() {
        // Battle music starts or resumes each time the screen comes to the front.
        super.onResume();

        // BGM再生
        BgmManager bgmManager = BgmManager.getInstance(AroundVillage4BattleActivity.this);
        bgmManager.playSound(R.raw.samurai_sword);
    }

    @Override
    protected void onPause() {
        // Only flags a stop request here; the follow-up happens in onStop if the flag still
        // stands.
        super.onPause();

        //BGM一時停止
        BgmManager bgmManager = BgmManager.getInstance(this);
        bgmManager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no new task posts; removing handler callbacks then drops
        // any battle() already queued, before the sound players are released below.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        // Releasing and nulling makes the null checks in battle() skip playback from here on.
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

        BgmManager bgmManager = BgmManager.getInstance(AroundVillage4BattleActivity.this);
        // Acts only while the mode is still the STOP_REQUESTED set in onPause; -1 is then passed
        // to playSound.
        if(bgmManager.getMode() == BgmManager.BgmManagerState.STOP_REQUESTED)
            bgmManager.playSound(-1);
    }

    /**
     * Empty override disables the back key, so this screen is left only through the end-of-battle
     * dialogs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Runs on the timer's background thread, so it only posts battle() to mHandler; battle()
     * touches views and has to run on the main thread.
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
     * Switches from the intro screen to the battle screen. Hiding the start button keeps a second
     * press from starting a second timer, and the timer is started last so battle() finds the
     * gauges and the attack label already set.
     */
    OnClickListener startListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences prefs = AroundVillage4BattleActivity.this.getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            //ボタンを消して、代わりにgaugeを表示
            TextView titleTextview;
            TextView enemyTextview;
            FrameLayout.LayoutParams layoutParams;


            titleTextview = (TextView) findViewById(R.id.titleTextView);
            titleTextview.setVisibility(View.INVISIBLE);
            enemyTextview = (TextView) findViewById(R.id.enemyTextView);
            enemyTextview.setVisibility(View.INVISIBLE);
            ((FrameLayout) findViewById(R.id.villageFrameLayout)).setVisibility(View.INVISIBLE);
            ((Button)AroundVillage4BattleActivity.this.findViewById(R.id.startButton)).setVisibility(View.INVISIBLE);

            // Enemy gauge: a red bar 200 dp wide at (60, 60) dp whose width is the enemy's
            // remaining power; battle() replaces its layout params on every hit.
            enemyGaugeView = new View(AroundVillage4BattleActivity.this);
            enemyGaugeView.setBackgroundColor(Color.RED);

            // Full width is 200 dp, so the damage per hit in pixels is measured against 200 times
            // the density.
            layoutParams = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            enemyGaugeView.setLayoutParams(layoutParams);

            // Village gauge: a blue bar of the same size at (60, 400) dp, narrowed by enemy hits.
            villageGaugeView = new View(AroundVillage4BattleActivity.this);
            villageGaugeView.setBackgroundColor(Color.BLUE);

            // Same size as the enemy bar, so both sides start with equal power.
            layoutParams = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(layoutParams);

            FrameLayout frameLayout = (FrameLayout) AroundVillage4BattleActivity.this.findViewById(R.id.frameLayout);
            frameLayout.addView(enemyGaugeView);
            frameLayout.addView(villageGaugeView);

            // Static labels: family names, the power level captions and the 0% and 100% marks
            // beside each gauge.
            TextView enemyTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0);
            enemyTextView.setLayoutParams(layoutParams);
            enemyTextView.setText("Enemy:" + aroundVillageMap.get("myoji") + " family");

            frameLayout.addView(enemyTextView);

            TextView lbGaugeTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0);
            lbGaugeTextView.setLayoutParams(layoutParams);
            lbGaugeTextView.setText("Power level");
            frameLayout.addView(lbGaugeTextView);

            TextView gaugeZeroTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            gaugeZeroTextView.setLayoutParams(layoutParams);
            gaugeZeroTextView.setText("0%");
            frameLayout.addView(gaugeZeroTextView);

            TextView gaugeMaxTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            gaugeMaxTextView.setLayoutParams(layoutParams);
            gaugeMaxTextView.setText("100%");
            frameLayout.addView(gaugeMaxTextView);

            TextView villageTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0);
            villageTextView.setLayoutParams(layoutParams);
            villageTextView.setText(prefs.getString("myoji", "") + " family");

            frameLayout.addView(villageTextView);

            TextView vlGaugeTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0);
            vlGaugeTextView.setLayoutParams(layoutParams);
            vlGaugeTextView.setText("Power level");
            frameLayout.addView(vlGaugeTextView);

            TextView vGaugeZeroTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            vGaugeZeroTextView.setLayoutParams(layoutParams);
            vGaugeZeroTextView.setText("0%");
            frameLayout.addView(vGaugeZeroTextView);

            TextView vGaugeMaxTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            vGaugeMaxTextView.setLayoutParams(layoutParams);
            vGaugeMaxTextView.setText("100%");
            frameLayout.addView(vGaugeMaxTextView);

            // Attack message panel at (40, 280) dp; battle() rewrites its text on every tick.
            attackTextView = new TextView(AroundVillage4BattleActivity.this);

            layoutParams = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(60 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0);
            attackTextView.setLayoutParams(layoutParams);
            attackTextView.setBackgroundResource(R.drawable.attack_back);
            frameLayout.addView(attackTextView);

            // Daemon timer: first tick after 1000 ms, then every 1500 ms until it is cancelled.
            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            mTimer.schedule(timerTask, 1000, 1500);
        }
    };

    /**
     * One battle tick on the main thread: stores the tick time, applies one attack, advances turn
     * and checks for an end. Damage is in pixels because the gauge widths are pixel widths.
     * Victory is tested before defeat, and only the gauge hit this tick changes.
     */
    void battle() {
        SharedPreferences prefs = this.getSharedPreferences(
                getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // battleTime is overwritten on every tick, so it ends up holding the time of the last
        // tick.
        prefsEditor.putLong("battleTime", System.currentTimeMillis());
        prefsEditor.commit();

        FrameLayout.LayoutParams layoutParams;

        // Population raises enemy damage: above 100 people the bonus is population/20 percent, so
        // 400 people give 20, while 100 or fewer give 0.
        int population = this.myojiSengokuUserData.getPopulation();
        int populationUp = 0;
        if(population > 100) {
            populationUp = population / 20;
        }
        // Start from the current laid-out widths; only the side hit this tick gets a new value,
        // and the end checks read these locals rather than waiting for the next layout pass.
        int enemyGaugeViewWidth = enemyGaugeView.getWidth();
        int villageGaugeViewWidth = villageGaugeView.getWidth();

        // Even turns are the player's attacks on the enemy gauge.
        if(turn % 2 == 0) {
            attackTextView.setText("　" + prefs.getString("myoji", "") + " family attacks,\n　deals damage to the enemy");
            this.enemyImageWrapAnimationCount = 0;
            // Raw hit is 0 to 50 dp in pixels, and point = raw*offense/100 + raw - raw*power/100 +
            // rareBonus. With density 2 and a roll of 25, raw is 50; offense 20 adds 10 and power
            // 30 takes 15, so point is 45 px. Each part truncates under integer division.
            double d = Math.random() * 50;
            int i = (int)(scaledDensity * d);
            int point = (int)(i * itemEffectOffense / 100) + i - i *
                Integer.parseInt(aroundVillageMap.get("power").toString()) / 100 + rareBonus;
            // Clamped to the current width, so a hit at least as large as the bar leaves width 0
            // and ends the battle below.
            if(point > enemyGaugeView.getWidth()) {
                point = enemyGaugeView.getWidth();
            }
            enemyGaugeViewWidth = enemyGaugeView.getWidth() - point;

            // Width lives in the layout params, so new params are set; the margins are repeated to
            // keep the bar in place.
            layoutParams = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - point, (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            enemyGaugeView.setLayoutParams(layoutParams);

            enemyGaugeView.invalidate();
            AudioManager am = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
            am.getRingerMode();
            // The music preference counts as on ("1") when unset; any other stored value mutes the
            // hit.
            if(shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
                shortSoundHit.start();
            }

        } else {
            // Odd turns: the enemy attacks the village gauge.
            attackTextView.setText("　" + aroundVillageMap.get("myoji").toString() + " family attacks,\n　you have been dealt damage");
            this.enemyImageWrapAnimationCount = 0;
            // Raw hit is 0 to 60 dp in pixels, and point = raw - raw*defense/100 +
            // populationUp*raw/100 + raw*power/100. With raw 80, defense 25 takes 20, populationUp
            // 20 adds 16 and power 30 adds 24, so point is 100 px.
            double d = Math.random() * 60;
            int i = (int)(scaledDensity * d);
            int point = i - (int)(i * itemEffectDefense / 100) + populationUp * i / 100 +
                    i * Integer.parseInt(aroundVillageMap.get("power").toString()) / 100;

            // Same clamp as on the player side, keeping the village width at 0 or above.
            if(point > villageGaugeView.getWidth()) {
                point = villageGaugeView.getWidth();
            }
            // The new village width is what the defeat check below reads on this same tick.
            villageGaugeViewWidth = villageGaugeView.getWidth() - point;

            layoutParams = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - point, (int)(20 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(layoutParams);
            villageGaugeView.invalidate();
            AudioManager am = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
            am.getRingerMode();
            if(shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
                shortSoundHit.start();
            }
        }

        turn += 1;

        // Enemy gauge at zero: the timer stops first, so no further tick runs while the victory
        // panel is shown.
        if(enemyGaugeViewWidth <= 0) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            AudioManager am = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
            am.getRingerMode();
            if(shortSoundWin != null && prefs.getString("music", "1").equals("1")) {
                shortSoundWin.start();
            }

            // Victory panel 240 x 220 dp at (40, 100) dp, laid over the battle screen; the three
            // share buttons and OK are its children.
            FrameLayout frameLayout = new FrameLayout(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
            frameLayout.setLayoutParams(layoutParams);
            frameLayout.setBackgroundResource(R.drawable.attack_back);

            TextView victoryTextView = new TextView(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
            victoryTextView.setLayoutParams(layoutParams);

            victoryTextView.setText("Victory!!");
            frameLayout.addView(victoryTextView);

            // Share buttons open external pages or apps and leave this screen as it is; only OK
            // moves on.
            ImageButton twitter = new ImageButton(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(20 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            twitter.setLayoutParams(layoutParams);
            twitter.setPadding(0, 0, 0, 0);
            twitter.setBackgroundResource(0);
            twitter.setImageResource(R.drawable.twitter);
            twitter.setOnClickListener(tweetListener);
            frameLayout.addView(twitter);

            ImageButton facebook = new ImageButton(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(100 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            facebook.setLayoutParams(layoutParams);
            facebook.setPadding(0, 0, 0, 0);
            facebook.setBackgroundResource(0);
            facebook.setImageResource(R.drawable.facebook);
            facebook.setOnClickListener(facebookListener);
            frameLayout.addView(facebook);

            ImageButton line = new ImageButton(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(180 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            line.setLayoutParams(layoutParams);
            line.setPadding(0, 0, 0, 0);
            line.setBackgroundResource(0);
            line.setImageResource(R.drawable.line);
            line.setOnClickListener(lineListener);
            frameLayout.addView(line);

            // OK goes on to the heirloom or area reward handling in okListener.
            Button okButton = new Button(AroundVillage4BattleActivity.this);
            layoutParams = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins((int)(20 * scaledDensity), (int)(160 * scaledDensity), 0, 0);
            okButton.setLayoutParams(layoutParams);
            okButton.setText("OK");
            okButton.setOnClickListener(okListener);
            okButton.setBackgroundResource(R.drawable.button_white);
            frameLayout.addView(okButton);

            ((FrameLayout) findViewById(R.id.frameLayout)).addView(frameLayout);

            // The conquest is recorded at once, before OK is pressed, with around_id, family name
            // and status "2".
            this.myojiSengokuUserData.insertAroundVillage4(
                Integer.parseInt(aroundVillageMap.get("around_id").toString()),
                aroundVillageMap.get("myoji").toString(),
                "2"
            );

            // Conquest history entry with category "21".
            this.myojiSengokuUserData.insertVillageHistory(
                "You conquered " + aroundVillageMap.get("myoji").toString() + " family!!", "21");

            // Reward points are read, raised by 20000 and written back, then logged with the new
            // total; 5000 points become 25000.
            long points = IneCrypt.getInePoints(this);
            points += 20000;
            IneCrypt.setInePoints(this, points);

            this.myojiSengokuUserData.insertIneUseHistory("6", "conquered", "",
                "ine2.png", 20000, points);

        } else if(villageGaugeViewWidth <= 0) {
            // Village gauge at zero means defeat; the timer stops before the dialogs open.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            // 退却
            int loss = 0;
            // 有名な名字以外の住民 (null when no family can be taken, and then nobody is taken)
            Map resident = this.myojiSengokuUserData.getTakeableResident(myojiSengokuData);


            // A family of more than 20 loses 10 to 14 people (10 plus a random 0 to 4); one of 20
            // or fewer is deleted whole and the loss is its full size, so 15 people gives a loss
            // of 15.
            if(resident != null) {
            loss = Integer.parseInt(resident.get("population").toString());
            if(Integer.parseInt(resident.get("population").toString()) > 20) {
                loss = 10 + ((int) (Math.random() * 5));
                this.myojiSengokuUserData.decreaseResident(resident.get("myoji").toString(), loss);
            } else {
                this.myojiSengokuUserData.deleteMyoji(resident.get("myoji").toString());
            }
            }
            // Copied into finals so the dialog listeners below can read them.
            final int lostPopulation = loss;
            final Map awayResident = resident;
            // Non-cancelable first dialog: its OK returns at once when nobody was taken, or else
            // opens a second dialog naming the count and family before returning.
            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("Defeat…")
            .setMessage("Next time, bring stronger equipment!")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(awayResident == null) {
                        Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    AlertDialog resultDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme))
                    .setCancelable(false)
                    .setTitle("")
                    .setMessage(lostPopulation + " people have been taken by the " + awayResident.get("myoji").toString() + " family")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .show();
                    resultDialog.setCanceledOnTouchOutside(false);
                }
            })
            .show();

            // Set after show(), so taps outside the dialog are ignored as well.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Shares the conquest: the message is URL-encoded as UTF-8 and opened as a view intent in a
     * new task, and any failure is only logged.
     */
    OnClickListener tweetListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            /*intentでtweet投稿*/
            try {
                AroundVillage4BattleActivity.this.getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String targetMessage = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";


                String uriStr = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(targetMessage,"utf-8");
                Uri uri = Uri.parse(uriStr);
                Intent i=new Intent(Intent.ACTION_VIEW,uri);
                // NEW_TASK with MULTIPLE_TASK starts the target in a task of its own, apart from
                // this activity's.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                AroundVillage4BattleActivity.this.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same message without the hashtag, passed as the description parameter of a feed dialog URL.
     */
    OnClickListener facebookListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                AroundVillage4BattleActivity.this.getSharedPreferences(
                    getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                String targetMessage = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";

                String uriStr = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(targetMessage, "utf-8") + "&link=https%3A%2F%2Fwww.game-studio.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://www.studio-home.example";
                Uri uri = Uri.parse(uriStr);
                Intent i=new Intent(Intent.ACTION_VIEW,uri);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                AroundVillage4BattleActivity.this.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Checks that the messaging app is installed before building its text-share URI.
     */
    OnClickListener lineListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                PackageManager pm = AroundVillage4BattleActivity.this.getPackageManager();
                try {
                    // LINEがインストールされていなければ例外になる
                    pm.getApplicationInfo("jp.naver.line.android", 0);
                    AroundVillage4BattleActivity.this.getSharedPreferences(
                        getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String targetMessage = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";

                    // Text goes into the URI path after URL encoding, so spaces and symbols in the
                    // family name survive.
                    Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(targetMessage,"utf-8"));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    AroundVillage4BattleActivity.this.startActivity(i);

                } catch (PackageManager.NameNotFoundException e) {
                    // Missing app: a notice dialog appears instead of starting an intent.
                    new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme))
                    .setTitle("")
                    .setMessage("LINE app not found")
                    .setPositiveButton("OK", null)
                    .show()
                    .setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * OK on the victory panel. A nonzero treasure_item_id stores and shows the heirloom, and
     * resultDialogListener then runs the area check; with 0 the area check runs here directly.
     * Each path ends back in AroundVillage4Activity.
     */
    OnClickListener okListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences prefs = AroundVillage4BattleActivity.this.getSharedPreferences(
                getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // treasure_item_id 0 means this family has no heirloom.
            int treasureItemId = Integer.parseInt(aroundVillageMap.get("treasure_item_id").toString());
            if(treasureItemId != 0) {
                Map hashMap = new HashMap();
                // Only ids up to 173 are looked up in the game data; larger ones keep the empty
                // map.
                if(treasureItemId <= 173) {
                    hashMap = myojiSengokuData.getItem(treasureItemId);
                }
                // The item is stored before the dialog is built.
                myojiSengokuUserData.insertItem(hashMap);
                Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                ((TextView) dialog.findViewById(R.id.titleTextView)).setText(
                    "You get " + aroundVillageMap.get("myoji").toString() + "'s heirlooms " + hashMap.get("item_name").toString() + "!"
                );
                ((TextView) dialog.findViewById(R.id.messageTextView)).setText("");

                // Image failures are swallowed so the dialog still opens without a picture; kinds
                // with no branch load from the asset root.
                try {
                    String subFolder = "";
                    if(hashMap.get("item_kind").toString().equals("1")) {
                        subFolder = "item/1/";
                    } else if(hashMap.get("item_kind").toString().equals("2") || hashMap.get("item_kind").toString().equals("3")) {
                        subFolder = "item/2/";
                    } else if(hashMap.get("item_kind").toString().equals("4")) {
                        subFolder = "item/4/";
                    } else if(hashMap.get("item_kind").toString().equals("5")) {
                        subFolder = "item/5/";
                    }

                    InputStream is = null;
                    Bitmap largeIcon = null;
                    SoftReference<Bitmap> imageBitmap = null;

                    is = getResources().getAssets().open(subFolder + hashMap.get("item_image").toString());
                    largeIcon = BitmapFactory.decodeStream(is);
                    imageBitmap = new SoftReference<Bitmap>(largeIcon);
                    ((ImageView) dialog.findViewById(R.id.imageView)).setImageBitmap(imageBitmap.get());
                    is.close();
                } catch (Exception e) {
                }
                // The dialog's OK leads on to the area check in resultDialogListener.
                dialog.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);
                dialog.show();

            } else {
                // Area reward when controlled plus allied villages in this area add up to exactly
                // 1: item 160, a history entry and a raise to rank 258.
                if(myojiSengokuUserData.getUnderControllAroundVillage4() +
                    myojiSengokuUserData.getAllianceAroundVillage4() == 1) {
                    Map item = myojiSengokuData.getItem(160);
                    myojiSengokuUserData.insertItem(item);
                    myojiSengokuUserData.insertVillageHistory("You conquered Ryukyu", "23");
                    // rankStr starts as the current rank's name, so the message stays right when
                    // the rank is already 258 or higher.
                    int rank = prefs.getInt("officeRank", 0);
                    String rankStr = myojiSengokuData.getByRank(rank);

                    // The rank only rises here: below 258 it is set to 258 and committed, and the
                    // new rank and a history entry are recorded; at 258 or above nothing changes.
                    if (prefs.getInt("officeRank", 0) < 258) {
                        prefsEditor.putInt("officeRank", 258);
                        prefsEditor.commit();
                        rankStr = myojiSengokuData.getByRank(258);
                        myojiSengokuUserData.insertOfficeRankHistory(rankStr, 258);
                        myojiSengokuUserData.insertVillageHistory(
                            "You have been appointed to the Official Court Rank of " + rankStr + "!", "13");
                    }
                    Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme));
                    dialog.setContentView(R.layout.result_dialog);
                    dialog.setTitle(null);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    ((TextView) dialog.findViewById(R.id.titleTextView)).setText("You conquered Ryukyu");
                    ((TextView) dialog.findViewById(R.id.messageTextView)).setText(
                        "Congratulations. You get " + item.get("item_name").toString()
                            + ", and you have been appointed to the Official Court Rank of " + rankStr + "!"
                    );

                    try {
                        String subFolder = "";
                        if(item.get("item_kind").toString().equals("1")) {
                            subFolder = "item/1/";
                        } else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            subFolder = "item/2/";
                        } else if(item.get("item_kind").toString().equals("4")) {
                            subFolder = "item/4/";
                        } else if(item.get("item_kind").toString().equals("5")) {
                            subFolder = "item/5/";
                        }

                        InputStream is = null;
                        Bitmap largeIcon = null;
                        SoftReference<Bitmap> imageBitmap = null;

                        is = getResources().getAssets().open(subFolder + item.get("item_image").toString());
                        largeIcon = BitmapFactory.decodeStream(is);
                        imageBitmap = new SoftReference<Bitmap>(largeIcon);
                        ((ImageView) dialog.findViewById(R.id.imageView)).setImageBitmap(imageBitmap.get());
                        is.close();
                    } catch (Exception e) {
                    }

                    // The dialog's OK returns to the area screen.
                    dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                    dialog.show();

                } else {
                    // No area reward: straight back to the area screen.
                    Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    /**
     * Runs after the heirloom dialog with the same area check and reward as okListener's
     * no-heirloom branch, so each victory reaches the reward through only one of the two.
     */
    OnClickListener resultDialogListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences prefs = null;
            SharedPreferences.Editor prefsEditor = null;
            prefs = AroundVillage4BattleActivity.this.getSharedPreferences(
                getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            if (myojiSengokuUserData.getUnderControllAroundVillage4() +
                myojiSengokuUserData.getAllianceAroundVillage4() == 1) {
                // Item 160 is stored after the rank update here, while okListener stores it first;
                // both leave the same records.
                Map item = myojiSengokuData.getItem(160);
                myojiSengokuUserData.insertVillageHistory("You conquered Ryukyu", "23");
                int rank = prefs.getInt("officeRank", 0);
                String rankStr = myojiSengokuData.getByRank(rank);

                if (prefs.getInt("officeRank", 0) < 258) {
                    prefsEditor.putInt("officeRank", 258);
                    prefsEditor.commit();
                    rankStr = myojiSengokuData.getByRank(258);
                    myojiSengokuUserData.insertOfficeRankHistory(rankStr, 258);
                    myojiSengokuUserData.insertVillageHistory(
                        "You have been appointed to the Official Court Rank of " + rankStr + "!", "13");
                }

                myojiSengokuUserData.insertItem(item);
                Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                ((TextView) dialog.findViewById(R.id.titleTextView)).setText("You conquered Ryukyu");
                ((TextView) dialog.findViewById(R.id.messageTextView)).setText(
                    "Congratulations. You get " + item.get("item_name").toString()
                        + ", and you have been appointed to the Official Court Rank of " + rankStr + "!"
                );
                // As elsewhere, a failed image load leaves the dialog without a picture.
                try {
                    String subFolder = "";
                    if(item.get("item_kind").toString().equals("1")) {
                        subFolder = "item/1/";
                    } else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                        subFolder = "item/2/";
                    } else if(item.get("item_kind").toString().equals("4")) {
                        subFolder = "item/4/";
                    } else if(item.get("item_kind").toString().equals("5")) {
                        subFolder = "item/5/";
                    }
                    InputStream is = null;
                    Bitmap largeIcon = null;
                    SoftReference<Bitmap> imageBitmap = null;
                    is = getResources().getAssets().open(subFolder + item.get("item_image").toString());
                    largeIcon = BitmapFactory.decodeStream(is);
                    imageBitmap = new SoftReference<Bitmap>(largeIcon);
                    ((ImageView) dialog.findViewById(R.id.imageView)).setImageBitmap(imageBitmap.get());
                    is.close();

                } catch (Exception e) {
                }

                dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                dialog.show();

            } else {
                // No area reward: back to the area screen.
                Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Tapping the village label lists the player's equipped items in a dialog, read afresh at tap
     * time.
     */
    OnClickListener itemListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            List items = AroundVillage4BattleActivity.this.myojiSengokuUserData.getFitItems();

            Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme));
            dialog.setContentView(R.layout.ine_history_dialog);
            dialog.setTitle("Equipped items");
            ListView listView = ((ListView) dialog.findViewById(R.id.listView));
            final LayoutInflater layoutInflater = (LayoutInflater)AroundVillage4BattleActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Adapter over the list fetched above: getCount is its size and positions map straight
            // to list indexes.
            listView.setAdapter(new BaseAdapter() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // 1行分のレイアウトをlayoutInflaterを使ってine_history_listから作成.
                    View rowView = layoutInflater.inflate(R.layout.ine_history_list, null);

                    // Each call inflates a fresh row and ignores convertView, so rows are never
                    // reused.
                    ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView)rowView.findViewById(R.id.nameTextView);
                    TextView descriptionTextView = (TextView)rowView.findViewById(R.id.descriptionTextView);

                    Map item = (Map)items.get(position);

                    try {
                        String subFolder = "";
                        if(item.get("item_kind").toString().equals("1")) {
                            subFolder = "item/1/";
                        } else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            subFolder = "item/2/";
                        } else if(item.get("item_kind").toString().equals("4")) {
                            subFolder = "item/4/";
                        } else if(item.get("item_kind").toString().equals("5")) {
                            subFolder = "item/5/";
                        }

                        InputStream is = null;
                        Bitmap largeIcon = null;
                        SoftReference<Bitmap> imageBitmap = null;

                        is = getResources().getAssets().open(subFolder + item.get("item_image").toString());
                        largeIcon = BitmapFactory.decodeStream(is);
                        imageBitmap = new SoftReference<Bitmap>(largeIcon);
                        imageView.setImageBitmap(imageBitmap.get());
                        is.close();

                    } catch (Exception e) {
                    }
                    // The count is formatted with the default locale's grouping, so 1234 shows as
                    // x1,234 under an English locale.
                    NumberFormat nf=NumberFormat.getNumberInstance();

                    nameTextView.setText(item.get("item_name").toString() + " x" +
                        nf.format(Integer.parseInt(item.get("item_count").toString())));
                    descriptionTextView.setText(item.get("item_text").toString());
                    return rowView;
                }

                @Override
                public Object getItem(int position) {
                    return items.get(position);
                }

                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public long getItemId(int position) {
                    // Positions serve as ids because the rows have no key of their own.
                    return position;
                }

            });

            // OK only dismisses the dialog, and the battle screen stays as it was.
            dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        }
    };

}
