/*
 * Runs a timed, turn-based battle against one neighbouring family, which arrives in the launching
 * intent as a serializable map. onCreate fills the pre-battle screen from that map and from the
 * player's equipped items. The start button builds two gauge bars and starts a Timer whose task
 * posts battle() onto the main thread every 1.5 seconds. Each battle() call picks the attacker
 * from the parity of turn and shrinks one gauge by a random damage. When a gauge reaches zero it
 * cancels the timer and shows either a victory panel, whose OK leads through okListener and
 * resultDialogListener to the heirloom and ending dialogs, or a defeat dialog that may take
 * residents away.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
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

public class AroundVillage3BattleActivity extends TemplateActivity {

    /**
     * Red enemy gauge and blue village gauge. Both are created only in startListener, so they are
     * null until the start button is pressed; battle() treats their current pixel widths as each
     * side's remaining strength.
     */
    View enemyGaugeView;
    View villageGaugeView;
    /**
     * Shows the message for the latest attack; created in startListener and rewritten on every
     * battle() call.
     */
    TextView attackTextView;

    int attackLabelAnimationCount;
    /**
     * Reset to 0 at the start of every attack in battle().
     */
    int enemyImageWrapAnimationCount;

    /**
     * Holds DisplayMetrics.density, assigned near the end of onCreate. Every size and margin in
     * this class is a dp value times this factor, e.g. a 200 dp gauge at density 2.0 is 400 px
     * wide.
     */
    float scaledDensity;

	
	
	// ローカルのDB
	SQLiteDatabase myojiSengokuDataDb;
    /**
     * Both handles come from getReadableDatabase on the helper singletons in onCreate; queries and
     * inserts in this class go through the helper objects' methods.
     */
    SQLiteDatabase myojiSengokuUserDataDb;

    MyojiSengokuData myojiSengokuData;
    MyojiSengokuUserData myojiSengokuUserData;

    /**
     * Set to 0 in onCreate and incremented once per battle() call, so the player strikes first and
     * the two sides then alternate.
     */
    int turn;   // ターン数（偶数は自分の攻撃、奇数は敵の攻撃とする）

    /**
     * Percentages summed from the equipped items in onCreate; offense raises damage dealt and
     * defense lowers damage taken, e.g. offense 20 turns a base hit of 30 into 36.
     */
    double itemEffectOffense; // アイテム攻撃
    double itemEffectDefense; // アイテム防御

    /**
     * Both players are created in onCreate and released and nulled in onDestroy, which is why
     * battle() checks them for null before start().
     */
    MediaPlayer shortSoundHit;
    MediaPlayer shortSoundWin;

    /**
     * Row for the village being attacked; this class reads its "myoji", "fit_item_id",
     * "around_id", "power" and "treasure_item_id" values through toString().
     */
    Map aroundVillageMap;   // 対象の集落

    /**
     * Flat number of pixels added to every player hit; nothing in this class assigns it after the
     * initial 0.
     */
    int rareBonus=0;    // 特別ボーナス

    /**
     * Created in startListener; cancelled and set to null when either gauge empties in battle() or
     * in onDestroy, which is why both places check for null first.
     */
    MyTimerTask timerTask = null;
    Timer mTimer = null;
    /**
     * Created with the activity on the main thread, so runnables posted from the Timer's own
     * thread run battle() on the UI thread, where the views may be changed. onDestroy empties its
     * queue.
     */
    Handler mHandler = new Handler();


    @Override public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.around_village3_battle);



        // Extras are read from the launching intent, also when the activity is recreated. When the intent carries extras but no
        // "aroundVillageMap", the screen goes back to the village list and returns at once,
        // because everything below dereferences the map.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("aroundVillageMap") == null) {
                Intent intent = new Intent(this, AroundVillage3Activity.class);
                startActivity(intent);
                finish();
                return;
            }
            // The map is read once here; later values are taken with toString() and parsed with
            // Integer.parseInt where a number is needed.
            aroundVillageMap = (Map) getIntent().getExtras().getSerializable("aroundVillageMap");
        }


        // Both helpers are obtained through getInstance with this context and the app's assets and
        // are shared by every listener below.
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        // MediaPlayer.create returns a prepared player, so battle() can call start() directly;
        // they are played only when the "music" preference is "1".
        shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);



        // Preferences file named by the prefs_name string; its "myoji" key is the player's family
        // name and is read again in startListener and battle().
        SharedPreferences pref = getSharedPreferences( getText( R.string.prefs_name ).toString(), 0 );

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);

        titleTextView.setText("Invade the " + aroundVillageMap.get("myoji").toString() + " family");

        // fit_item_id is a comma-separated list of the enemy's item ids, e.g. "3,7,12".
        String[] item_id = aroundVillageMap.get("fit_item_id").toString().split(",");


        // 所有アイテム
        String ownedItem = "none";

        // Builds the enemy summary: the first four item names each followed by a space, then "
        // etc." once at index 4; later ids are skipped. Six ids give "A B C D  etc.".
        if(item_id.length != 0) {
            ownedItem = "";

            for (int i = 0; i < item_id.length; i++) {

                if (i < 4) {

                    // Each id is passed to Integer.parseInt; an id that is not an integer throws
                    // here and ends onCreate with an exception.
                    ownedItem = ownedItem + myojiSengokuData.getItem(Integer.parseInt(item_id[i].toString())).get("item_name").toString();

                    ownedItem = ownedItem + " ";
                } else if (i == 4) {
                    ownedItem = ownedItem + " etc.";
                }
            }
        }

        // Despite its variable name this is the enemy information label, which startListener later
        // hides.
        FontFitTextView itemTextView = (FontFitTextView) findViewById(R.id.enemyTextView);
        itemTextView.setText("Enemy information:" + ownedItem);


        // アイテム
        List<Map<String, Object>> itemList = myojiSengokuUserData.getFitItems();
        // Counts the icons placed so far; it advances only inside the first-four branch, so it
        // matches i there.
        int itemLocate=0;

        // ownedItem is reused here for the player's side: "none" when nothing is equipped;
        // otherwise it stays empty, because the loop only fills the icon slots.
        if(itemList.size() == 0){
            ownedItem="none";

        }

        else{
            ownedItem = "";

            for(int i=0; i<itemList.size(); i++){

                // The layout holds exactly four icon slots, itemImageView1 to itemImageView4, so
                // items after the fourth are not shown.
                if(i < 4) {
                    ImageView itemImageView;

                    Map item = itemList.get(i);


                    try {
                        String image_link = "";

                        // item_kind chooses the asset folder: kind 1 → item/1/, kinds 2 and 3
                        // share item/2/, and kinds 4, 5 and 6 have their own folders. Any other
                        // kind leaves the prefix empty, so the image name is looked up at the
                        // asset root.
                        if (item.get("item_kind").toString().equals("1")) {
                            image_link = "item/1/";
                        } else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            image_link = "item/2/";
                        } else if (item.get("item_kind").toString().equals("4")) {
                            image_link = "item/4/";
                        } else if (item.get("item_kind").toString().equals("5")) {
                            image_link = "item/5/";
                        }
                        else if (item.get("item_kind").toString().equals("6")) {
                            image_link = "item/6/";
                        }

                        InputStream is = getResources().getAssets().open(image_link + item.get("item_image").toString());
                        Bitmap img = BitmapFactory.decodeStream(is);
                        // soft.get() right after this cannot be null, because the local img still
                        // holds the bitmap; once set, the ImageView keeps its own reference.
                        SoftReference<Bitmap> soft = new SoftReference<Bitmap>(img);

                        FrameLayout.LayoutParams imageView_layoutParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (30 * scaledDensity));

                        imageView_layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                        imageView_layoutParams.setMargins((int) ((itemLocate * 30 + 125) * scaledDensity), (int) (15 * scaledDensity), 0, 0);

                        // The stream is closed only after decodeStream has read it in full.
                        is.close();

                        // Chooses the fixed layout slot for the item's position in the list.
                        if (i == 0) {

                            itemImageView = (ImageView) findViewById(R.id.itemImageView1);
                            itemImageView.setImageBitmap(soft.get());
                        } else if (i == 1) {

                            itemImageView = (ImageView) findViewById(R.id.itemImageView2);
                            itemImageView.setImageBitmap(soft.get());
                        } else if (i == 2) {

                            itemImageView = (ImageView) findViewById(R.id.itemImageView3);
                            itemImageView.setImageBitmap(soft.get());
                        } else if (i == 3) {

                            itemImageView = (ImageView) findViewById(R.id.itemImageView4);
                            itemImageView.setImageBitmap(soft.get());
                        }

                    } catch (Exception e) {

                        // A missing asset or a missing map value is printed and leaves only that
                        // slot empty; the loop goes on to the next item.
                        e.printStackTrace();
                    }

                    itemLocate++;
                }

            }

        }



        // 村の氏族
        TextView villageTextView = (TextView) findViewById(R.id.villageTextView);
        // Player label: the stored family name, a colon, then ownedItem as set above. Tapping it
        // opens itemListener's dialog.
        villageTextView.setText(pref.getString("myoji", "") + ":" + ownedItem);


        // 変数を初期化
        turn = 0;


        // 敵の氏族
        try {

            // The enemy portrait file name is built from around_id, e.g. around_id 5 gives
            // "commander3/aroundVillageEnemy3_5.png"; if it cannot be read, the error is printed
            // and the image view is left as laid out.
            ImageView enemyImageView = (ImageView) findViewById(R.id.enemyImageView);

            // 画像取得
            InputStream is = getResources().getAssets().open("commander3/aroundVillageEnemy3_" + aroundVillageMap.get("around_id").toString() + ".png");

            Bitmap img = BitmapFactory.decodeStream(is);
            SoftReference<Bitmap> soft = new SoftReference<Bitmap>(img);

            enemyImageView.setImageBitmap(soft.get());

            is.close();

        } catch (Exception e) {

            e.printStackTrace();
        }



        // アイテム効果
        itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
        // Read once per screen, so items changed during a fight do not alter the damage in
        // battle().
        itemEffectDefense = myojiSengokuUserData.getFitEffectDefense();




        // メダル效果
        ImageView star1ImageView=(ImageView)findViewById(R.id.star1ImageView);
        FontFitTextView powerRateTextView=(FontFitTextView)findViewById(R.id.powerRateTextView);

        // Shows the ceiling of the summed effects divided by 5, e.g. offense 12 and defense 9 give
        // 21 / 5 = 4.2, shown as "x 5".
        powerRateTextView.setText("x " + Integer.toString((int)Math.ceil((itemEffectOffense + itemEffectDefense)/5)));

        // Sizes built from here on use this factor, including everything in startListener and
        // battle().
        scaledDensity = getResources().getDisplayMetrics().density;


        Button startButton = (Button) findViewById(R.id.startButton);
        // Starting the fight is the only way the timer gets scheduled.
        startButton.setOnClickListener(startListener);

        // Opens the equipped-items list dialog.
        villageTextView.setOnClickListener(itemListener);

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Starts this screen's background track each time the activity comes to the foreground.
        BgmManager.getInstance(this).playSound(R.raw.samurai_sword);

    }

    @Override
    protected  void onPause() {

        super.onPause();

        // Asks the shared BGM manager to fade out rather than stop at once, so the next screen can
        // take over the music.
        BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED); // fade out

    }

    @Override
    public  void onDestroy() {

        // The timer is cancelled first so it posts no more work, and then the handler queue is
        // cleared, so a battle() runnable that was already posted never runs against a destroyed
        // activity. The media players are released after that.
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

        // Only if the fade-out requested in onPause is still pending does it call playSound(-1);
        // if something changed the mode in the meantime, that music is left playing.
        if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
            BgmManager.getInstance(this).playSound(-1);
        }
    }


    /**
     * The empty body consumes the back key, so a fight cannot be left midway; the screen is left
     * only through the result dialogs, which finish() it.
     */
    @Override
    public void onBackPressed() {

    }



    /**
     * Runs on the Timer's background thread; it does no work itself and only posts battle()
     * through mHandler, so views and dialogs are always touched on the main thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            mHandler.post( new Runnable() {

                public void run() {

                    // 一定時間毎に呼び出されたい処理

                    battle();
                }
            });
        }

    }

    /**
     * Turns the intro screen into the battle view: hides the title, enemy label, village panel and
     * this button, adds both gauges with their labels and the attack label, and then starts the
     * timer. Because the button hides itself, the fight is started only once.
     */
    View.OnClickListener startListener = new View.OnClickListener() {
        public void onClick(View v) {

            SharedPreferences pref = getSharedPreferences( getText( R.string.prefs_name ).toString(), 0 );

            // 最初の会話を消す
            TextView textView = (TextView)findViewById(R.id.titleTextView);
            textView.setVisibility(View.INVISIBLE);
            textView = (TextView)findViewById(R.id.enemyTextView);
            textView.setVisibility(View.INVISIBLE);


            FrameLayout villageFrameLayout = (FrameLayout) findViewById(R.id.villageFrameLayout);
            villageFrameLayout.setVisibility(View.INVISIBLE);


            // ボタンも消す
            Button startButton = (Button) findViewById(R.id.startButton);
            startButton.setVisibility(View.INVISIBLE);



            // 敵の拮抗バー
            enemyGaugeView = new View(AroundVillage3BattleActivity.this);
            enemyGaugeView.setBackgroundColor(Color.RED);

            // 200 dp is full strength for both gauges; battle() shrinks the width in pixels and a
            // width of 0 ends the fight.
            FrameLayout.LayoutParams attackParams = new FrameLayout.LayoutParams( (int)(200 * scaledDensity), (int)(20 * scaledDensity));
            attackParams.gravity = Gravity.TOP | Gravity.LEFT;
            // battle() rebuilds these params on every hit and must use the same 60/60 dp margins,
            // or the bar would jump.
            attackParams.setMargins( (int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0 );
            enemyGaugeView.setLayoutParams(attackParams);


            // 村の拮抗バー
            villageGaugeView = new View(AroundVillage3BattleActivity.this);
            villageGaugeView.setBackgroundColor(Color.BLUE);

            FrameLayout.LayoutParams villageParams = new FrameLayout.LayoutParams( (int)(200 * scaledDensity), (int)(20 * scaledDensity));
            villageParams.gravity = Gravity.TOP | Gravity.LEFT;
            // The village gauge sits 340 dp below the enemy gauge; battle() repeats these 60/400
            // dp margins too.
            villageParams.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(villageParams);





            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);

            frameLayout.addView(enemyGaugeView);
            frameLayout.addView(villageGaugeView);

            // 敵の拮抗バーのラベル
            TextView tempTextView = new TextView(AroundVillage3BattleActivity.this);

            // The enemy labels sit around the gauge: the name at 20 dp, "Power level" at 40 dp,
            // and "0%" and "100%" to the left and right of the bar on its 60 dp row.
            FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams( (int)(260 * scaledDensity), (int)(20 * scaledDensity));
            layout_params.gravity = Gravity.TOP | Gravity.LEFT;
            layout_params.setMargins( (int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0 );
            tempTextView.setLayoutParams(layout_params);

            tempTextView.setText("Enemy:" + aroundVillageMap.get("myoji") + " family");
            frameLayout.addView(tempTextView);


            tempTextView = new TextView(AroundVillage3BattleActivity.this);
            layout_params = new FrameLayout.LayoutParams( (int)(80 * scaledDensity), (int)(20 * scaledDensity));
            layout_params.gravity = Gravity.TOP | Gravity.LEFT;
            layout_params.setMargins( (int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0 );
            tempTextView.setLayoutParams(layout_params);

            tempTextView.setText("Power level");
            frameLayout.addView(tempTextView);



            tempTextView = new TextView(AroundVillage3BattleActivity.this);

            layout_params = new FrameLayout.LayoutParams( (int)(30 * scaledDensity), (int)(20 * scaledDensity));
            layout_params.gravity = Gravity.TOP | Gravity.LEFT;
            layout_params.setMargins( (int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0 );
            tempTextView.setLayoutParams(layout_params);

            tempTextView.setText("0%");
            frameLayout.addView(tempTextView);



            tempTextView = new TextView(AroundVillage3BattleActivity.this);

            layout_params = new FrameLayout.LayoutParams( (int)(50 * scaledDensity), (int)(20 * scaledDensity));
            layout_params.gravity = Gravity.TOP | Gravity.LEFT;
            layout_params.setMargins( (int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0 );
            tempTextView.setLayoutParams(layout_params);

            tempTextView.setText("100%");
            frameLayout.addView(tempTextView);



            // 村の拮抗バーのラベル
            tempTextView = new TextView(AroundVillage3BattleActivity.this);

            // The village labels repeat the enemy layout, shifted down by 340 dp so they sit
            // around the blue bar.
            layout_params = new FrameLayout.LayoutParams( (int)(260 * scaledDensity), (int)(20 * scaledDensity));
            layout_params.gravity = Gravity.TOP | Gravity.LEFT;
            layout_params.setMargins( (int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0 );
            tempTextView.setLayoutParams(layout_params);

            tempTextView.setText(pref.getString("myoji", "") + " family");
            frameLayout.addView(tempTextView);


            tempTextView = new TextView(AroundVillage3BattleActivity.this);
            layout_params = new FrameLayout.LayoutParams( (int)(80 * scaledDensity), (int)(20 * scaledDensity));
            layout_params.gravity = Gravity.TOP | Gravity.LEFT;
            layout_params.setMargins( (int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0 );
            tempTextView.setLayoutParams(layout_params);

            tempTextView.setText("Power level");
            frameLayout.addView(tempTextView);



            tempTextView = new TextView(AroundVillage3BattleActivity.this);

            layout_params = new FrameLayout.LayoutParams( (int)(30 * scaledDensity), (int)(20 * scaledDensity));
            layout_params.gravity = Gravity.TOP | Gravity.LEFT;
            layout_params.setMargins( (int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0 );
            tempTextView.setLayoutParams(layout_params);

            tempTextView.setText("0%");
            frameLayout.addView(tempTextView);



            tempTextView = new TextView(AroundVillage3BattleActivity.this);

            layout_params = new FrameLayout.LayoutParams( (int)(50 * scaledDensity), (int)(20 * scaledDensity));
            layout_params.gravity = Gravity.TOP | Gravity.LEFT;
            layout_params.setMargins( (int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0 );
            tempTextView.setLayoutParams(layout_params);

            tempTextView.setText("100%");
            frameLayout.addView(tempTextView);


            // 攻撃ラベルを表示
            attackTextView = new TextView(AroundVillage3BattleActivity.this);


            // The attack label is a 240 × 60 dp box between the two gauges, on the attack_back
            // drawable, rewritten each turn.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( (int)(240 * scaledDensity), (int)(60 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            layoutParams.setMargins( (int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0 );
            attackTextView.setLayoutParams(layoutParams);

            attackTextView.setBackgroundResource(R.drawable.attack_back);
            frameLayout.addView(attackTextView);



            // タイマーのインスタンスを生成
            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            // The first battle() runs 1 second after the tap and then every 1.5 seconds; the
            // daemon flag keeps the timer thread from holding the process open.
            mTimer.schedule(timerTask, 1000, 1500);



        }
    };


    // 戦い
    void battle(){

        // Saves the time of every turn, with commit(), which writes the preference synchronously
        // on the UI thread.
        SharedPreferences pref = getSharedPreferences( getText( R.string.prefs_name ).toString(), 0 );
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("battleTime", System.currentTimeMillis());
        editor.commit();

        // Residents above 100 give the enemy a percentage bonus of population / 20, e.g. 300
        // residents → 15; 100 or fewer → 0.
        int population = myojiSengokuUserData.getPopulation();

        // 人口に応じたダメージボーナス
        int damageBonus = (population > 100) ? population / 20 : 0;




        // 拮抗バーの長さ▶0になった方の負け
        int enemyGaugeWidth = enemyGaugeView.getWidth();
        // getWidth() is the width from the last layout pass, so each tick sees the size set on the
        // previous tick, which had 1.5 s to be laid out. The side that is not hit keeps this value
        // for the end-of-battle check.
        int villageGaugeWidth = villageGaugeView.getWidth();



        int damage;
        // On the player's turn the hit is a random 0–50 dp base, raised by offense percent,
        // lowered by the enemy's power percent of the base, plus rareBonus.
        int baseDamage;

        // オーディオマネージャーのインスタンス生成
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        double randomValue;


        // 自分の攻撃
        if(turn % 2 == 0){


            // On this side the label names the player's stored family.
            attackTextView.setText("　" + pref.getString("myoji", "") + " family attacks,\n　deals damage to the enemy");


            // 攻撃ラベルのアニメーション設定
            enemyImageWrapAnimationCount = 0;

            // ダメージ
            randomValue = Math.random() * 50;
            // Worked case at density 2.0: a random value of 30 gives base 60; offense 20 adds 12 →
            // 72; power 10 removes 6 → 66; rareBonus 0 → a 66 px hit. Each percentage term
            // truncates separately.
            baseDamage = (int)(randomValue * scaledDensity);

            // アイテム攻撃の分ダメージを増加
            damage = (int)(baseDamage * itemEffectOffense / 100) + baseDamage;

            // 敵の強さに応じて与ダメージを減額
            damage = damage - (baseDamage * Integer.parseInt(aroundVillageMap.get("power").toString()) / 100);

            // 特別ボーナス
            damage = damage + rareBonus;




            // 敵の拮抗バーの長さ▶0になったら負け
            // 長さを変更する
            if(damage > enemyGaugeView.getWidth()){

                // Clamping keeps the new width at exactly 0 instead of negative, which is the
                // value the win check below looks for.
                damage = enemyGaugeView.getWidth();
            }

            // This local drives the end-of-battle check; the new params below use the same
            // expression for the view's width.
            enemyGaugeWidth = enemyGaugeView.getWidth() - damage;

            // New params replace the old ones, so the gravity and margins from startListener must
            // be set again here.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    enemyGaugeView.getWidth() - damage,
                    (int)(20 * scaledDensity));


            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            enemyGaugeView.setLayoutParams(params);
            // setLayoutParams already asks for a new layout; the new width shows on the next pass.
            enemyGaugeView.invalidate();


            // The ringer mode is read but not stored; the sound below depends only on the "music"
            // preference, which defaults to "1".
            audioManager.getRingerMode();

            // サウンド再生
            if(shortSoundHit != null && pref.getString("music", "1").equals("1")) shortSoundHit.start();
        }
        // 敵の攻撃
        else{


            // On the enemy's turn the label names the attacking family from the map.
            attackTextView.setText("　" + aroundVillageMap.get("myoji").toString() + " family attacks,\n　you have been dealt damage");


            // 攻撃ラベルのアニメーション設定
            enemyImageWrapAnimationCount = 0;

            // ダメージ
            randomValue = Math.random() * 55;
            // Enemy base is a random 0–55 dp. Worked case at density 2.0: random 40 → base 80;
            // defense 25 removes 20 → 60; damageBonus 15 adds 15 × 80 / 100 = 12 → 72; power 10
            // adds 8 → an 80 px hit.
            baseDamage = (int)(randomValue * scaledDensity);

            // アイテム防御の分ダメージを減衰
            damage = baseDamage - (int)(baseDamage * itemEffectDefense / 100);

            // 人口ボーナス
            damage = damage + (damageBonus * baseDamage / 100);

            // 敵の強さに応じて与ダメージを増額
            damage = damage + (baseDamage * Integer.parseInt(aroundVillageMap.get("power").toString()) / 100);


            // 自分の拮抗バーの長さ▶0になったら負け
            // 長さを変更する
            if(damage > villageGaugeView.getWidth()){

                // Same clamp as the player's turn: the blue bar bottoms out at exactly 0 px.
                damage = villageGaugeView.getWidth();
            }

            villageGaugeWidth = villageGaugeView.getWidth() - damage;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    villageGaugeView.getWidth() - damage,
                    (int)(20 * scaledDensity));


            params.gravity = Gravity.TOP | Gravity.LEFT;
            // These must match the 60/400 dp margins set for the village gauge in startListener.
            params.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(params);
            villageGaugeView.invalidate();

            audioManager.getRingerMode();

            // サウンド再生
            if(shortSoundHit != null && pref.getString("music", "1").equals("1")) shortSoundHit.start();


        }


        // ターン数を加算
        turn++;



        // Only the gauge struck this turn can have reached 0, so at most one branch fires; the
        // fight otherwise goes on with the next tick.
        if (enemyGaugeWidth <= 0){

            // タイマーを破棄
            if (mTimer != null) {
                // Cancelling stops later ticks; the timer is nulled so onDestroy does not cancel
                // it twice.
                mTimer.cancel();
                mTimer = null;


            }



            audioManager.getRingerMode();

            // サウンド再生
            if(shortSoundWin != null && pref.getString("music", "1").equals("1")) shortSoundWin.start();

            // 結果表示
            FrameLayout tempLayout = new FrameLayout(this);

            // Victory panel: a 240 × 220 dp box at 40/100 dp holding the result text, three share
            // buttons in a row and an OK button.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( (int)(240 * scaledDensity), (int)(220 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins( (int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0 );
            tempLayout.setLayoutParams(layoutParams);

            tempLayout.setBackgroundResource(R.drawable.attack_back);


            TextView resultTextView = new TextView(this);

            layoutParams = new FrameLayout.LayoutParams( (int)(240 * scaledDensity), (int)(220 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins( (int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0 );
            resultTextView.setLayoutParams(layoutParams);
            // The text is fixed and matches the 20,000 added to the rice points below.
            resultTextView.setText("Victory!! " + "You got " + "20,000 " + "Rice");



            tempLayout.addView(resultTextView);

            ImageButton tweetImageButton = new ImageButton(this);
            layoutParams = new FrameLayout.LayoutParams( (int)(40 * scaledDensity), (int)(40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins( (int)(20 * scaledDensity), (int)(60 * scaledDensity), 0, 0 );
            tweetImageButton.setLayoutParams(layoutParams);

            tweetImageButton.setPadding(0, 0, 0, 0);          // 余白なし
            tweetImageButton.setBackgroundResource(0);  // 背景透過
            tweetImageButton.setImageResource(R.drawable.twitter); // 画像設定

            // The three share buttons only open external apps or pages and leave the battle screen
            // as it is.
            tweetImageButton.setOnClickListener(tweetListener);

            tempLayout.addView(tweetImageButton);

            ImageButton facebookImageButton = new ImageButton(this);
            layoutParams = new FrameLayout.LayoutParams( (int)(40 * scaledDensity), (int)(40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins( (int)(100 * scaledDensity), (int)(60 * scaledDensity), 0, 0 );
            facebookImageButton.setLayoutParams(layoutParams);

            facebookImageButton.setPadding(0, 0, 0, 0);          // 余白なし
            facebookImageButton.setBackgroundResource(0);  // 背景透過
            facebookImageButton.setImageResource(R.drawable.facebook); // 画像設定

            facebookImageButton.setOnClickListener(facebookListener);

            tempLayout.addView(facebookImageButton);

            ImageButton lineImageButton = new ImageButton(this);
            layoutParams = new FrameLayout.LayoutParams( (int)(40 * scaledDensity), (int)(40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins( (int)(180 * scaledDensity), (int)(60 * scaledDensity), 0, 0 );
            lineImageButton.setLayoutParams(layoutParams);

            lineImageButton.setPadding(0, 0, 0, 0);          // 余白なし
            lineImageButton.setBackgroundResource(0);  // 背景透過
            lineImageButton.setImageResource(R.drawable.line); // 画像設定

            lineImageButton.setOnClickListener(lineListener);

            tempLayout.addView(lineImageButton);


            // OK is the only way off the victory panel, and it leads to okListener.
            Button tempButton = new Button(this);

            layoutParams = new FrameLayout.LayoutParams( (int)(200 * scaledDensity), (int)(40 * scaledDensity));
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.setMargins( (int)(20 * scaledDensity), (int)(160 * scaledDensity), 0, 0 );
            tempButton.setLayoutParams(layoutParams);

            tempButton.setText("OK");
            tempButton.setOnClickListener(okListener);
            tempButton.setBackgroundResource(R.drawable.button_white);
            tempLayout.addView(tempButton);


            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);

            // Added to the root frame last, so the panel is drawn above the gauges and the labels.
            frameLayout.addView(tempLayout);



            // 征服済みにする
            myojiSengokuUserData.insertAroundVillage3(Integer.parseInt(aroundVillageMap.get("around_id").toString()),aroundVillageMap.get("myoji").toString(),"2");

            // 征服歴
            myojiSengokuUserData.insertVillageHistory("You conquered " + aroundVillageMap.get("myoji").toString() + " family!!", "21");


            // 20000イネ獲得
            long inePoints = IneCrypt.getInePoints(this) + 20000;
            // The new total is the old one plus 20,000, e.g. 5,000 becomes 25,000; the history row
            // below records both the gain and the total. All of these saves run in this same
            // UI-thread call, before the OK button can be tapped.
            IneCrypt.setInePoints(this, inePoints);

            myojiSengokuUserData.insertIneUseHistory("6", "conquered", "", "ine2.png", 20000L, inePoints);

        }
        else if (villageGaugeWidth <= 0){


            // タイマーを破棄
            if (mTimer != null) {
                // The timer stops the same way as after a victory before any dialog is shown.
                mTimer.cancel();
                mTimer = null;

            }


            // 有名な名字以外の住民を選ぶ, so a famous family is never the one that leaves (null when
            // no family can be taken, and then nobody is taken).
            Map leaveFamilyMap = myojiSengokuUserData.getTakeableResident(myojiSengokuData);

            // Stays 0 and familyName stays null when getTakeableResident returns null, which is
            // the case the first dialog's OK handler checks for.
            int people = 0;

            String familyName = null;

            if (leaveFamilyMap != null) {
            // If the family has more than 20 members, a random 10–14 are removed (Math.random() *
            // 5 truncates to 0–4, plus 10); with 20 or fewer, the whole family is deleted and
            // people stays at its full count, e.g. 18.
            people = Integer.parseInt(leaveFamilyMap.get("population").toString());

            // 強奪
            if(Integer.parseInt(leaveFamilyMap.get("population").toString()) > 20){
                people = (int)(Math.random() * 5) + 10;

                myojiSengokuUserData.decreaseResident(leaveFamilyMap.get("myoji").toString(), people);

            }
            // 滅亡
            else{

                myojiSengokuUserData.deleteMyoji(leaveFamilyMap.get("myoji").toString());

            }

            // Read only inside the null check; the final copy below is what the dialog handler
            // reads.
            familyName = leaveFamilyMap.get("myoji").toString();
            }
            // Anonymous listeners can only read final or effectively final locals, so both the
            // name and the count are copied before the dialog is built.
            final String familyNameF = familyName;

            // アラート
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));

            // Neither defeat dialog can be cancelled or dismissed from outside, so the only way
            // out is OK, which finishes this activity.
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Defeat…");
            alertDialog.setMessage("Next time, bring stronger equipment!");

            int finalPeople = people;
            alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // With nobody taken there is no second message, so this goes straight back to
                    // the village list.
                    if (familyNameF == null) {
                        Intent intent = new Intent(AroundVillage3BattleActivity.this, AroundVillage3Activity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
                    // オブジェクトを生成
                    AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));

                    alertDialog2.setCancelable(false);
                    alertDialog2.setTitle("");
                    // Worked case: 12 people taken from a family named X give "12 people have been
                    // taken by the X family".
                    alertDialog2.setMessage(finalPeople + " people have been taken by the " + familyNameF + " family");


                    alertDialog2.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // アクティビティ遷移
                            Intent intent = new Intent(AroundVillage3BattleActivity.this, AroundVillage3Activity.class);
                            startActivity(intent);
                            finish();

                        }
                    });

                    // show() returns the dialog, which is what allows setCanceledOnTouchOutside to
                    // be chained here.
                    alertDialog2.show().setCanceledOnTouchOutside(false);
                }
            }).show().setCanceledOnTouchOutside(false);


        }


    }




    /*
     * Onclickリスナ
     */
    View.OnClickListener resultDialogListener = new View.OnClickListener() {
        // Runs from the OK of the heirloom dialog. When the count of controlled plus allied
        // villages is exactly 8, it grants item 161, logs the result, raises the office rank to
        // 155 if it is lower, and shows an ending dialog; otherwise it returns to the village
        // list.
        public void onClick(View v) {

            // 全征服していたらエンディング
            if((myojiSengokuUserData.getUnderControllAroundVillage3() + myojiSengokuUserData.getAllianceAroundVillage3()) == 8){
                SharedPreferences pref = getSharedPreferences( getText( R.string.prefs_name ).toString(), 0 );
                SharedPreferences.Editor editor = pref.edit();


                // アイテム取得
                Map item = myojiSengokuData.getItem(161);
                myojiSengokuUserData.insertItem(item);

                // 征服歴
                myojiSengokuUserData.insertVillageHistory("You conquered Kyushu", "23");

                // 官位昇格
                int officeRank = pref.getInt("officeRank", 0);
                // If the stored rank is already 155 or more, the dialog below names the current
                // rank.
                String officeName = myojiSengokuData.getByRank(officeRank);


                // 一昇格
                if(pref.getInt("officeRank", 0) < 155) {

                    // The new rank is committed before its name is looked up, and the rank history
                    // and village history both record it.
                    editor.putInt("officeRank", 155);
                    editor.commit();
                    officeName = myojiSengokuData.getByRank(155);

                    // 官位昇格の歴に保存
                    myojiSengokuUserData.insertOfficeRankHistory(officeName, 155);

                    myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + officeName + "!", "13");

                }



                // アラートダイアログ表示
                Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));
                // The result_dialog layout provides the title, message, image and OK button used
                // below.
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // popup内にあるボタンの定義
                TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                titleTextView.setText("You conquered Kyushu");

                TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                // The message uses the item name from getItem(161) and the office name chosen
                // above.
                messageTextView.setText("Congratulations. You get " + item.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + officeName + "!");


                try{
                    ImageView imageView =(ImageView)dialog.findViewById(R.id.imageView);
                    String image_link="";

                    // Only kinds 1 to 5 get a folder here; other kinds get an empty prefix. Any
                    // failure is swallowed, and the dialog then shows without an image.
                    if(item.get("item_kind").toString().equals("1")){
                        image_link = "item/1/";
                    }
                    else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
                        image_link = "item/2/";
                    }
                    else if(item.get("item_kind").toString().equals("4")){
                        image_link = "item/4/";
                    }
                    else if(item.get("item_kind").toString().equals("5")){
                        image_link = "item/5/";
                    }



                    // ビットマップの生成
                    InputStream is = getResources().getAssets().open(image_link + item.get("item_image").toString());
                    Bitmap img = BitmapFactory.decodeStream(is);
                    SoftReference<Bitmap> soft = new SoftReference<Bitmap>(img);
                    imageView.setImageBitmap(soft.get());
                    is.close();

                }catch( Exception e ) {



                }

                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The ending dialog's OK leaves this screen for the village list.
                        Intent intent = new Intent(AroundVillage3BattleActivity.this, AroundVillage3Activity.class);
                        startActivity(intent);
                        finish();

                    }
                });

                dialog.show();
            }
            else {

                // Not everything is conquered yet, so this returns straight to the village list.
                Intent intent = new Intent(AroundVillage3BattleActivity.this, AroundVillage3Activity.class);
                startActivity(intent);
                finish();
            }

        }
    };



    // Tweetボタン
    View.OnClickListener tweetListener = new View.OnClickListener() {
        // Builds the share text with the defeated family's name, URL-encodes it as UTF-8, and
        // opens the Twitter intent page with an ACTION_VIEW intent. Any failure, such as no app to
        // handle it, is only printed.
        public void onClick(View v) {
            try {
                SharedPreferences pref = getSharedPreferences( getText( R.string.prefs_name ).toString(), 0 );

                StringBuilder str = new StringBuilder();
                str.append("【Sengoku Village】You conquered ");
                str.append(aroundVillageMap.get("myoji").toString());
                str.append(" family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn");

                str.append(" ");
                str.append("#SengokuVillage");

                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(str.toString(), "utf-8")));
                // NEW_TASK with MULTIPLE_TASK starts the viewer in its own task, apart from this
                // activity's task.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // FaceBookボタン
    View.OnClickListener facebookListener = new View.OnClickListener() {
        // Same share text as the tweet button without the hashtag, passed as the description of a
        // Facebook feed-dialog page opened with ACTION_VIEW; failures are printed.
        public void onClick(View v) {
            try {
                SharedPreferences pref = getSharedPreferences( getText( R.string.prefs_name ).toString(), 0 );

                StringBuilder str = new StringBuilder();
                str.append("【Sengoku Village】You conquered ");
                str.append(aroundVillageMap.get("myoji").toString());
                str.append(" family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn");

                str.append(" ");


                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(str.toString(), "utf-8") + "&link=https%3A%2F%2Fwww.studio-game.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://www.village-app.example"));
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    // LINEボタン
    View.OnClickListener lineListener = new View.OnClickListener() {
        // Looks up the LINE app with getApplicationInfo first; if it is installed, it opens the
        // app's message scheme with the encoded text. NameNotFoundException means it is missing
        // and shows a dialog instead.
        public void onClick(View v) {
            try {

                PackageManager pm = getPackageManager();

                try {

                    pm.getApplicationInfo("jp.naver.line.android", 0);

                    SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

                    StringBuilder str = new StringBuilder();
                    str.append("【Sengoku Village】You conquered ");
                    str.append(aroundVillageMap.get("myoji").toString());
                    str.append(" family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn");

                    str.append(" ");

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;

                    // The whole text is URL-encoded, so spaces and symbols reach the app's scheme
                    // as one path segment.
                    uri = Uri.parse("line://msg/text/" + URLEncoder.encode(str.toString(), "utf-8"));

                    intent.setData(uri);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    startActivity(intent);

                } catch (PackageManager.NameNotFoundException e) {

                    // アラート
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));

                    // Message
                    alertDialog.setTitle("");
                    alertDialog.setMessage("LINE app not found");
                    // A null listener means OK just closes the dialog.
                    alertDialog.setPositiveButton("OK", null);

                    alertDialog.show().setCanceledOnTouchOutside(false);

                }

            } catch (Exception e) {
                // The outer catch covers failures other than the missing package, such as no
                // activity for the intent.
                e.printStackTrace();
            }
        }
    };


    // 集落戦報告
    View.OnClickListener okListener = new View.OnClickListener() {
        // Handles OK on the victory panel. A non-zero treasure_item_id saves that heirloom and
        // shows it, and its dialog's OK then runs resultDialogListener. Without an heirloom, the
        // same ending check runs here directly, or the screen goes back to the list.
        public void onClick(View v) {

            // 初期化処理
            SharedPreferences pref = getSharedPreferences( getText( R.string.prefs_name ).toString(), 0 );
            SharedPreferences.Editor editor = pref.edit();



            // 家宝アイテム取得歴に書き込む
            // メッセージ
            int treasure_item_id=Integer.parseInt(aroundVillageMap.get("treasure_item_id").toString());

            if(treasure_item_id != 0) {

                Map item = new HashMap<>();

                // Ids up to 173 come from the item data; ids 200, 201 and 202 are built here with
                // the same keys that this class reads from getItem's rows. Any other id leaves the
                // map empty.
                if (treasure_item_id <= 173) {

                    // アイテムの詳細を取得
                    item = myojiSengokuData.getItem(treasure_item_id);

                }else if(treasure_item_id == 200){

                    // The effect values are kept as they are given, strings and ints mixed, and
                    // are passed to insertItem unchanged.
                    item.put("item_id", 200);
                    item.put("item_name", "Cross");
                    item.put("item_kind", "5");
                    item.put("item_text", "Christian Cross");
                    item.put("item_image", "200.png");
                    item.put("item_effect", "22");
                    item.put("item_effect_time", 0);
                    item.put("item_effect_percent", 100);



                }else if(treasure_item_id == 201){

                    item.put("item_id", 201);
                    item.put("item_name", "Ryuzoji's Gun");
                    item.put("item_kind", "2");
                    item.put("item_text", "Ryuzoji Family's Gun");
                    item.put("item_image", "201.png");
                    item.put("item_effect", "3");
                    item.put("item_effect_time", 0);
                    item.put("item_effect_percent", 6);


                }
                else if(treasure_item_id == 202){

                    item.put("item_id", 202);
                    item.put("item_name", "Ako-Serpent Helmet");
                    item.put("item_kind", "3");
                    item.put("item_text", "A helmet that belonged to Shimazu Yoshihiro");
                    item.put("item_image", "202.png");
                    item.put("item_effect", "4");
                    item.put("item_effect_time", 0);
                    item.put("item_effect_percent", 8);

                }


                // アイテム取得歴に書き込む
                myojiSengokuUserData.insertItem(item);

                // アラートダイアログ表示
                Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // popup内にあるボタンの定義
                TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                // The title names the defeated family and the heirloom, e.g. "You get X's
                // heirlooms Y!"; the message line is left empty.
                titleTextView.setText("You get " + aroundVillageMap.get("myoji").toString() + "'s heirlooms " + item.get("item_name").toString() + "!");

                TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                messageTextView.setText("");


                try{
                    ImageView imageView =(ImageView)dialog.findViewById(R.id.imageView);
                    String image_link="";

                    if(item.get("item_kind").toString().equals("1")){
                        image_link = "item/1/";
                    }
                    else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
                        image_link = "item/2/";
                    }
                    else if(item.get("item_kind").toString().equals("4")){
                        image_link = "item/4/";
                    }
                    else if(item.get("item_kind").toString().equals("5")){
                        image_link = "item/5/";
                    }



                    // ビットマップの生成
                    InputStream is = getResources().getAssets().open(image_link + item.get("item_image").toString());
                    Bitmap img = BitmapFactory.decodeStream(is);
                    SoftReference<Bitmap> soft = new SoftReference<Bitmap>(img);
                    imageView.setImageBitmap(soft.get());
                    is.close();

                }catch( Exception e ) {



                }

                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                // Chains to the ending check, so the player sees the heirloom before any Kyushu
                // ending.
                okButton.setOnClickListener(resultDialogListener);

                dialog.show();

            }
            // 全征服していたらエンディング
            else if((myojiSengokuUserData.getUnderControllAroundVillage3() + myojiSengokuUserData.getAllianceAroundVillage3()) == 8){


                // アイテム取得
                Map item = myojiSengokuData.getItem(161);
                // This branch repeats resultDialogListener's ending steps for a village without an
                // heirloom; a change to one should be made in both.
                myojiSengokuUserData.insertItem(item);

                // 征服歴
                myojiSengokuUserData.insertVillageHistory("You conquered Kyushu", "23");

                // 官位昇格
                int officeRank = pref.getInt("officeRank", 0);
                String officeName = myojiSengokuData.getByRank(officeRank);


                // 一昇格
                if(pref.getInt("officeRank", 0) < 155) {

                    editor.putInt("officeRank", 155);
                    editor.commit();
                    officeName = myojiSengokuData.getByRank(155);

                    // 官位昇格の歴に保存
                    myojiSengokuUserData.insertOfficeRankHistory(officeName, 155);

                    myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + officeName + "!", "13");

                }



                // アラートダイアログ表示
                Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // popup内にあるボタンの定義
                TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                titleTextView.setText("You conquered Kyushu");

                TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                messageTextView.setText("Congratulations. You get " + item.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + officeName + "!");


                try{
                    ImageView imageView =(ImageView)dialog.findViewById(R.id.imageView);
                    String image_link="";

                    if(item.get("item_kind").toString().equals("1")){
                        image_link = "item/1/";
                    }
                    else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
                        image_link = "item/2/";
                    }
                    else if(item.get("item_kind").toString().equals("4")){
                        image_link = "item/4/";
                    }
                    else if(item.get("item_kind").toString().equals("5")){
                        image_link = "item/5/";
                    }



                    // ビットマップの生成
                    InputStream is = getResources().getAssets().open(image_link + item.get("item_image").toString());
                    Bitmap img = BitmapFactory.decodeStream(is);
                    SoftReference<Bitmap> soft = new SoftReference<Bitmap>(img);
                    imageView.setImageBitmap(soft.get());
                    is.close();

                }catch( Exception e ) {



                }

                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Intent intent = new Intent(AroundVillage3BattleActivity.this, AroundVillage3Activity.class);
                        startActivity(intent);
                        finish();

                    }
                });

                dialog.show();
            }
            else {

                // アクティビティ遷移（戻る）
                Intent intent = new Intent(AroundVillage3BattleActivity.this, AroundVillage3Activity.class);
                // No heirloom and not every village taken: back to the village list.
                startActivity(intent);
                finish();
            }

        }
    };



    // アイテムボタン
    View.OnClickListener itemListener = new View.OnClickListener() {
        // Shows the equipped items from getFitItems in a list dialog, reusing the
        // ine_history_dialog layout and the ine_history_list row layout.
        public void onClick(View v) {

            Dialog dialog;

            // Read again on every tap, so the list shows the current equipment; the adapter below
            // captures it.
            List<Map<String, Object>> list = myojiSengokuUserData.getFitItems();

            dialog = new Dialog(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));
            dialog.setContentView(R.layout.ine_history_dialog);



            dialog.setTitle("Equipped items");


            ListView listView = (ListView)dialog.findViewById(R.id.listView);

            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

            listView.setAdapter(new BaseAdapter() {
                // Inflates a new row for every position and does not use convertView; each row
                // loads its image from assets as it is drawn.
                public View getView(int position, View convertView, ViewGroup parent) {

                    View view = layoutInflater.inflate(R.layout.ine_history_list, null);

                    ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                    TextView textView = (TextView)view.findViewById(R.id.descriptionTextView);


                    Map item = list.get(position);


                    try{
                        String item_link = "";


                        // Same kind-to-folder mapping as the ending dialogs; a failure leaves the
                        // row without an image.
                        if(item.get("item_kind").toString().equals("1")){

                            item_link = "item/1/";
                        }
                        else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")){
                            item_link = "item/2/";
                        }
                        else if(item.get("item_kind").toString().equals("4")){

                            item_link = "item/4/";
                        }
                        else if(item.get("item_kind").toString().equals("5")){

                            item_link = "item/5/";
                        }


                        // ビットマップの生成
                        InputStream is = getResources().getAssets().open(item_link + item.get("item_image").toString());
                        Bitmap img = BitmapFactory.decodeStream(is);
                        SoftReference<Bitmap> soft = new SoftReference<Bitmap>(img);
                        imageView.setImageBitmap(soft.get());
                        is.close();

                    }catch( Exception e ) {



                    }

                    NumberFormat nf = NumberFormat.getNumberInstance();


                    // item_count is formatted with the default locale's grouping, e.g. 1234 is
                    // shown as "x1,234" in an English locale.
                    nameTextView.setText(item.get("item_name").toString() + " x" + nf.format(Integer.parseInt(item.get("item_count").toString())));
                    textView.setText(item.get("item_text").toString());


                    return view;
                }

                public Object getItem(int position) {

                    return list.get(position);

                }

                public int getCount() {

                    return list.size();
                }

                // The position is used as the row id, since the rows are plain maps.
                public long getItemId(int position) {

                    return position;

                }


            });


            Button okButton = (Button) dialog.findViewById(R.id.okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Only closes the dialog; the battle screen behind it is left as it was.
                    dialog.dismiss();
                }
            });

            dialog.show();

        }
    };



}
