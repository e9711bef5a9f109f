/*
 * Runs one automatic battle against a neighbouring family whose data arrives in the launching
 * intent, then records the result. onCreate fills the pre-battle screen and waits for the start
 * button. startListener adds the two strength gauges and starts a Timer, and each tick is posted
 * through mHandler to battle() on the main thread. battle() alternates player and enemy attacks,
 * shrinking one gauge per tick. A win stores the conquest and 20,000 Rice and leads through
 * okListener and resultDialogListener to treasure and region rewards. A loss takes residents away.
 * Each outcome returns to AroundVillage2Activity and finishes this screen.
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

/**
 * Activity for the battle screen; the fields below are shared by onCreate, the start listener, the
 * timer-driven battle() and the result listeners, all of which run on the main thread.
 */
public class AroundVillage2BattleActivity extends TemplateActivity{
    /**
     * Singleton helpers for the static game data and the player's save data, obtained in onCreate;
     * the Db fields hold their readable databases.
     */
    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;
    /**
     * Opponent description from the intent; the code reads the keys myoji, fit_item_id, around_id,
     * power and treasure_item_id, converting each with toString and, for numeric keys,
     * Integer.parseInt.
     */
    Map aroundVillageMap;
    /**
     * Banner created in startListener that battle() rewrites every tick to say who attacked; it is
     * null until the start button is pressed, so battle() must never run before that.
     */
    TextView attackTextView;
    /**
     * Red enemy gauge and blue player gauge, both created 200 dp wide in startListener; their
     * current pixel width is the remaining strength, and a width of zero ends the battle.
     */
    View enemyGaugeView;
    View villageGaugeView;
    /**
     * Tick counter: even values are player attacks and odd values enemy attacks; battle() adds one
     * after each attack.
     */
    int turn;
    /**
     * Display density used to turn the dp sizes in this class into pixels, for example 200 dp
     * becomes 400 px at density 2.0; battle() also scales damage by it.
     */
    float scaledDensity;
    /**
     * Hit and victory sounds; each is played only when the "music" preference is "1", and both are
     * released and set to null in onDestroy, which is why every use checks for null.
     */
    MediaPlayer shortSoundHit;
    MediaPlayer shortSoundWin;
    int enemyImageWrapAnimationCount;
    int attackLabelAnimationCount;
    /**
     * Percentage bonuses from equipped items, read once in onCreate: offense raises the player's
     * damage, defense lowers the damage the player takes.
     */
    double itemEffectOffense;
    double itemEffectDefense;
    /**
     * Flat pixel amount added to every player hit in battle(); it starts at 0.
     */
    int rareBonus = 0;

    /**
     * Builds only the pre-battle screen: enemy equipment, the player's item icons and a power
     * multiplier. The fight starts in startListener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_village2_battle);
        //インテントから周辺の村の情報を受け取る。
        // The intent is kept when the activity is recreated, so the map is read from it every
        // time. If the extras are missing or lack the map, the player is sent back to the village
        // list, and the return skips the rest of the setup, which needs the map.
        if(getIntent().getExtras() == null || getIntent().getExtras().get("aroundVillageMap") == null){
            Intent intent = new Intent(this,AroundVillage2Activity.class);
            startActivity(intent);
            finish();
            return;
        }
        // The extra is cast straight to Map, so a value of another type under this key would throw
        // ClassCastException here.
        aroundVillageMap = (Map) getIntent().getSerializableExtra("aroundVillageMap");

        // Both helpers are opened before any lookup below, because getItem, getFitItems and the
        // effect totals all go through them.
        myojiSengokuData = MyojiSengokuData.getInstance(this, this.getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, this.getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        //音声ファイル読み込み
        shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
        // MediaPlayer.create returns null when a player can't be prepared, so later code checks
        // both players for null before starting them.
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

        //プレファレンスを取得
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        // The title uses the enemy family name from the intent map.
        titleTextView.setText("Invade the " + aroundVillageMap.get("myoji").toString() + " family");

        //敵の装備情報を整形する。
        String fitItemId = aroundVillageMap.get("fit_item_id").toString();
        // The enemy's equipment arrives as one comma-separated string of item IDs, each of which
        // is looked up by number in the item table.
        String fitItemIdList[] = fitItemId.split(",");
        String fitItems = "";
        if(fitItemIdList.length == 0){
            fitItems = "none";
        }else {
            // At most four names are listed; the loop goes on past them only to add " etc." once,
            // at index 4. Example: six IDs give four names followed by " etc.", while exactly four
            // IDs give no suffix.
            for (int i = 0; i < fitItemIdList.length; i++) {
                if (i >= 4) {
                    if (i == 4) {
                        fitItems += " etc.";
                    }
                } else {
                    // Integer.parseInt throws NumberFormatException on a non-numeric ID, and
                    // nothing here catches it.
                    fitItems += myojiSengokuData.getItem(Integer.parseInt(fitItemIdList[i].toString())).get("item_name").toString();
                    fitItems += " ";
                }
            }
        }
        FontFitTextView enemyTextView = (FontFitTextView) findViewById(R.id.enemyTextView);
        enemyTextView.setText("Enemy information:" + fitItems);

        //装備品リスト
        List list = myojiSengokuUserData.getFitItems();
        fitItems = "";
        int itemDisplayIndex = 0;
        if(list.size() == 0){
            fitItems = "none";
        }else {
            // Only the first four equipped items get an icon, one per fixed ImageView; later
            // entries are skipped with continue.
            for (int i = 0; i<list.size(); i++) {
                if (i >= 4) {
                    continue;
                }
                // Each icon is loaded inside its own try, so a missing asset or a bad entry leaves
                // only that slot empty and the loop carries on.
                try {
                    Map map = (Map) list.get(i);
                    //アイテム画像を取得
                    String itemPath = "";
                    // item_kind selects the asset folder. Kinds 2 and 3 share item/2/, and any
                    // other kind leaves the prefix empty, so the image name is opened from the
                    // asset root.
                    if (map.get("item_kind").toString().equals("1")) {
                        itemPath = "item/1/";
                    } else if (map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")) {
                        itemPath = "item/2/";
                    } else if (map.get("item_kind").toString().equals("4")) {
                        itemPath = "item/4/";
                    } else if (map.get("item_kind").toString().equals("5")) {
                        itemPath = "item/5/";
                    } else if (map.get("item_kind").toString().equals("6")) {
                        itemPath = "item/6/";
                    }
                    InputStream itemIs = this.getResources().getAssets().open(itemPath + map.get("item_image").toString());
                    //ソフト参照としてビットマップを作成
                    Bitmap itemBitmap = BitmapFactory.decodeStream(itemIs);
                    // The bitmap is wrapped in a SoftReference and read back at once; after
                    // setImageBitmap, the ImageView keeps its own reference to the bitmap.
                    SoftReference<Bitmap> srBitmap = new SoftReference<Bitmap>(itemBitmap);
                    //アイコンを表示
                    FrameLayout.LayoutParams imageBackParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (30 * scaledDensity));
                    imageBackParams.gravity = Gravity.TOP | Gravity.LEFT;
                    imageBackParams.setMargins((int) (125 * scaledDensity + (itemDisplayIndex * 30 * scaledDensity)), (int) (15 * scaledDensity), 0, 0);
                    itemIs.close();
                    if(i == 0){
                        ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView1);
                        itemImageView.setImageBitmap(srBitmap.get());
                    } else if(i == 1){
                        ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView2);
                        itemImageView.setImageBitmap(srBitmap.get());
                    } else if(i == 2){
                        ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView3);
                        itemImageView.setImageBitmap(srBitmap.get());
                    } else if(i == 3){
                        ImageView itemImageView = (ImageView) findViewById(R.id.itemImageView4);
                        itemImageView.setImageBitmap(srBitmap.get());
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // itemDisplayIndex also counts entries whose image failed to load, so for the four
                // shown items it stays equal to i.
                itemDisplayIndex++;
            }
        }
        TextView villageTextView = (TextView) findViewById(R.id.villageTextView);
        // Shows the player's family name from preferences, or an empty name if none is saved.
        villageTextView.setText(prefs.getString("myoji","") + ":" + fitItems);

        //バトルの初期化処理
        turn = 0;
        // The portrait asset name is built from around_id, for example around_id 3 gives
        // commander2/aroundVillageEnemy2_3.png; if loading fails, the trace is printed and the
        // view stays empty.
        try{
            ImageView enemyImageView = (ImageView) findViewById(R.id.enemyImageView);
            //敵武将画像を読み込み
            InputStream aroundVillageImageIs = this.getResources().getAssets().open("commander2/aroundVillageEnemy2_" + aroundVillageMap.get("around_id").toString() + ".png");
            Bitmap aroundVillageBitmap = BitmapFactory.decodeStream(aroundVillageImageIs);
            SoftReference<Bitmap> srBitmap = new SoftReference<Bitmap>(aroundVillageBitmap);
            enemyImageView.setImageBitmap(srBitmap.get());
            aroundVillageImageIs.close();

        } catch (Exception ex){
            ex.printStackTrace();
        }

        //攻撃バフの集計
        itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
        //防御バフの集計
        itemEffectDefense = myojiSengokuUserData.getFitEffectDefense();

        ImageView star1ImageView = (ImageView) findViewById(R.id.star1ImageView);
        FontFitTextView powerRateTextView = (FontFitTextView) findViewById(R.id.powerRateTextView);
        // Shows the combined item bonus divided by five and rounded up: offense 20 plus defense 15
        // gives ceil(35 / 5) = "x 7", and a total of 36 would show "x 8".
        powerRateTextView.setText("x " + Integer.toString((int)Math.ceil((itemEffectDefense + itemEffectOffense) / 5)));

        // From here on startListener and battle() use this density to size the gauges, labels and
        // damage.
        scaledDensity = this.getResources().getDisplayMetrics().density;

        Button startButton = (Button) findViewById(R.id.startButton);
        startButton.setOnClickListener(startListener);

        // Tapping the player's line opens the full list of equipped items through itemListener.
        villageTextView.setOnClickListener(itemListener);
    }

    @Override
    protected void onResume() {
        // Background music starts again each time the screen returns to the foreground.
        super.onResume();
        BgmManager.getInstance(this).playSound(R.raw.samurai_sword);
    }

    @Override
    protected void onPause(){

        super.onPause();
        // Only marks the music for stopping; onStop checks this mode before it stops the sound.
        BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    @Override
    public void onDestroy(){
        // The timer is cancelled and pending posts are cleared before the players are released, so
        // no battle() tick can touch views or released sound players afterwards.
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
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Calls playSound with -1 only if the mode is still STOP_REQUESTED, as onPause set it.
        if(BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED){
            BgmManager.getInstance(this).playSound(-1);
        }
    }

    /**
     * Consumes the back key without calling super, so the screen is left only through the result
     * buttons, which start AroundVillage2Activity and finish this one.
     */
    @Override
    public void onBackPressed(){
        //戻るボタンを無効にする。
    }

    /**
     * Hides the pre-battle views, adds the gauges, labels and banner in code, and starts the
     * timer. A hidden button receives no clicks, so a second battle can't be started.
     */
    View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //データを受け取る
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);
            TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            titleTextView.setVisibility(View.INVISIBLE);
            TextView enemyTextView = (TextView) findViewById(R.id.enemyTextView);
            enemyTextView.setVisibility(View.INVISIBLE);
            FrameLayout villageFrameLayout = (FrameLayout) findViewById(R.id.villageFrameLayout);
            villageFrameLayout.setVisibility(View.INVISIBLE);
            Button startButton = (Button) findViewById(R.id.startButton);
            startButton.setVisibility(View.INVISIBLE);
            // Both gauges start 200 dp wide. battle() shrinks them by replacing their
            // LayoutParams, so the margins here must match the ones battle() reapplies: 60,60 for
            // the enemy and 60,400 for the player.
            enemyGaugeView = new View(AroundVillage2BattleActivity.this);
            enemyGaugeView.setBackgroundColor(Color.RED);
            FrameLayout.LayoutParams enemyGaugeParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity), (int) (20 * scaledDensity));
            enemyGaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
            enemyGaugeParams.setMargins((int) (60 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            enemyGaugeView.setLayoutParams(enemyGaugeParams);

            villageGaugeView = new View(AroundVillage2BattleActivity.this);
            villageGaugeView.setBackgroundColor(Color.BLUE);
            FrameLayout.LayoutParams villageGaugeParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity), (int) (20 * scaledDensity));
            villageGaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
            villageGaugeParams.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(villageGaugeParams);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            frameLayout.addView(enemyGaugeView);
            frameLayout.addView(villageGaugeView);

            // Fixed labels around the gauges: the family names, a caption and 0% and 100% marks at
            // the gauge ends. battle() never updates them.
            TextView enemyNameTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams enemyNameParams = new FrameLayout.LayoutParams((int) (260 * scaledDensity), (int) (20 * scaledDensity));
            enemyNameParams.gravity = Gravity.TOP | Gravity.LEFT;
            enemyNameParams.setMargins((int) (30 * scaledDensity), (int) (20 * scaledDensity), 0, 0);
            enemyNameTextView.setLayoutParams(enemyNameParams);
            enemyNameTextView.setText("Enemy:" + aroundVillageMap.get("myoji") + " family");
            frameLayout.addView(enemyNameTextView);

            TextView enemyFloorTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams enemyFloorParams = new FrameLayout.LayoutParams((int) (80 * scaledDensity), (int) (20 * scaledDensity));
            enemyFloorParams.gravity = Gravity.TOP | Gravity.LEFT;
            enemyFloorParams.setMargins((int) (60 * scaledDensity), (int) (40 * scaledDensity), 0, 0);
            enemyFloorTextView.setLayoutParams(enemyFloorParams);
            enemyFloorTextView.setText("Power level");
            frameLayout.addView(enemyFloorTextView);

            TextView enemyMinTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams enemyMinParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (20 * scaledDensity));
            enemyMinParams.gravity = Gravity.TOP | Gravity.LEFT;
            enemyMinParams.setMargins((int) (30 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            enemyMinTextView.setLayoutParams(enemyMinParams);
            enemyMinTextView.setText("0%");
            frameLayout.addView(enemyMinTextView);

            TextView enemyMaxTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams enemyMaxParams = new FrameLayout.LayoutParams((int) (50 * scaledDensity), (int) (20 * scaledDensity));
            enemyMaxParams.gravity = Gravity.TOP | Gravity.LEFT;
            enemyMaxParams.setMargins((int) (270 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            enemyMaxTextView.setLayoutParams(enemyMaxParams);
            enemyMaxTextView.setText("100%");
            frameLayout.addView(enemyMaxTextView);

            TextView myojiTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams villageNameParams = new FrameLayout.LayoutParams((int) (260 * scaledDensity), (int) (20 * scaledDensity));
            villageNameParams.gravity = Gravity.TOP | Gravity.LEFT;
            villageNameParams.setMargins((int) (30 * scaledDensity), (int) (360 * scaledDensity), 0, 0);
            myojiTextView.setLayoutParams(villageNameParams);
            myojiTextView.setText(prefs.getString("myoji","") + " family");
            frameLayout.addView(myojiTextView);

            TextView villageFloorTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams villageFloorParams = new FrameLayout.LayoutParams((int) (80 * scaledDensity), (int) (20 * scaledDensity));
            villageFloorParams.gravity = Gravity.TOP | Gravity.LEFT;
            villageFloorParams.setMargins((int) (60 * scaledDensity), (int) (380 * scaledDensity), 0, 0);
            villageFloorTextView.setLayoutParams(villageFloorParams);
            villageFloorTextView.setText("Power level");
            frameLayout.addView(villageFloorTextView);

            TextView villageMinTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams villageMinParams = new FrameLayout.LayoutParams((int) (30 * scaledDensity), (int) (20 * scaledDensity));
            villageMinParams.gravity = Gravity.TOP | Gravity.LEFT;
            villageMinParams.setMargins((int) (30 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
            villageMinTextView.setLayoutParams(villageMinParams);
            villageMinTextView.setText("0%");
            frameLayout.addView(villageMinTextView);

            TextView villageMaxTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams villageMaxParams = new FrameLayout.LayoutParams((int) (50 * scaledDensity), (int) (20 * scaledDensity));
            villageMaxParams.gravity = Gravity.TOP | Gravity.LEFT;
            villageMaxParams.setMargins((int) (270 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
            villageMaxTextView.setLayoutParams(villageMaxParams);
            villageMaxTextView.setText("100%");
            frameLayout.addView(villageMaxTextView);

            // The banner must exist before the timer starts, because battle() writes to it on the
            // first tick.
            attackTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams attackParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity), (int) (60 * scaledDensity));
            attackParams.gravity = Gravity.TOP | Gravity.LEFT;
            attackParams.setMargins((int) (40 * scaledDensity), (int) (280 * scaledDensity), 0, 0);
            attackTextView.setLayoutParams(attackParams);
            attackTextView.setBackgroundResource(R.drawable.attack_back);
            frameLayout.addView(attackTextView);

            // Timer(true) runs on a daemon thread. The first tick comes after 1000 ms and then one
            // every 1500 ms; MyTimerTask only posts to mHandler, so battle() runs on the main
            // thread.
            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            mTimer.schedule(timerTask, 1000, 1500);

        }
    };

    //ツイッターでシェア
    View.OnClickListener tweetListener = new View.OnClickListener() {
        // Builds the share text with the enemy family name, URL-encodes it as UTF-8 and opens the
        // Twitter tweet page with ACTION_VIEW. Any failure, such as no app to handle the intent,
        // is only logged.
        @Override
        public void onClick(View v) {
            try {

                //データを受け取る
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);

                String sendMessage = "\u3010Sengoku Village\u3011You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?" + "text=" + URLEncoder.encode(sendMessage, "utf-8")));

                //Task関連のフラグを設定
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // NEW_TASK together with MULTIPLE_TASK opens the target in a task of its own
                // rather than on top of this battle screen.
                startActivity(intent);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Sends the same message, without the hashtag, as the description parameter of a Facebook
     * feed-dialog URL opened with ACTION_VIEW; exceptions are only logged.
     */
    View.OnClickListener facebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                //データを受け取る
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);
                String sendMessage = "\u3010Sengoku Village\u3011You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(sendMessage, "utf-8") + "&link=https%3A%2F%2Fwww.studio.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://www.vendor.example"));

                //Task関連のフラグを設定
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Shares only when the LINE package is installed. getApplicationInfo throws
     * NameNotFoundException when it is missing, and a notice dialog is shown instead.
     */
    View.OnClickListener lineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // アプリのパッケージマネージャを取得
                PackageManager packageManager = getPackageManager();

                //アプリのパッケージ名からApplicationInfoを取得し、インストール済みか確認
                try {
                    packageManager.getApplicationInfo("jp.naver.line.android", 0);

                    //データを受け取る
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);

                    String sendMessage = "\u3010Sengoku Village\u3011You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                    Uri uri = Uri.parse("line://msg/text/" +  URLEncoder.encode(sendMessage, "utf-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    //Task関連のフラグを設定
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);

                } catch (PackageManager.NameNotFoundException e) {
                    // The notice can be dismissed only with its OK button, because outside taps
                    // are turned off.
                    AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage2BattleActivity.this, R.style.MyDialogTheme))
                            .setTitle("")
                            .setMessage("LINE app not found")
                            .setPositiveButton("OK", null)
                            .show();
                    alertDialog.setCanceledOnTouchOutside(false);
                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    //勝利画面のOKボタン
    View.OnClickListener okListener = new View.OnClickListener() {
        // Runs after a win. A nonzero treasure_item_id grants that item and shows a dialog whose
        // OK leads to resultDialogListener; otherwise the region-completion check happens here.
        // Every branch ends by returning to AroundVillage2Activity.
        @Override
        public void onClick(View v) {

            //データを受け取る
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            //宝アイテムを入手できたかどうかによって、ダイアログの表示処理を変える。
            int treasureItemId = Integer.parseInt(aroundVillageMap.get("treasure_item_id").toString());
            if(treasureItemId != 0){
                //宝
                Map itemMap = new HashMap();
                // IDs up to 173 are read from the item table, while 198 and 199 are built below
                // from literal fields.
                if(treasureItemId <= 173){
                    itemMap = myojiSengokuData.getItem(treasureItemId);
                }else if(treasureItemId == 198){
                    // The literal map uses the same keys as a row from the item table, so the
                    // dialog code below can read item_name, item_kind and item_image from it in
                    // the same way.
                    itemMap.put("item_id",198);
                    itemMap.put("item_name","The Three Arrows");
                    itemMap.put("item_kind","3");
                    itemMap.put("item_text","The teaching of Mori Motonari's \"Three Arrows\"");
                    itemMap.put("item_image","198.png");
                    itemMap.put("item_effect","4");
                    itemMap.put("item_effect_time",0);
                    itemMap.put("item_effect_percent",8);
                }else if(treasureItemId == 199){
                    itemMap.put("item_id",199);
                    itemMap.put("item_name","Chosokabe Kunichika's Navy");
                    itemMap.put("item_kind","2");
                    itemMap.put("item_text","Chosokabe Family's proud Navy");
                    itemMap.put("item_image","199.png");
                    itemMap.put("item_effect","3");
                    itemMap.put("item_effect_time",0);
                    itemMap.put("item_effect_percent",15);
                }
                //アイテムを入手
                myojiSengokuUserData.insertItem(itemMap);

                //ダイアログ画面に表示する。
                Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage2BattleActivity.this,R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                titleTextView.setText("You get " + aroundVillageMap.get("myoji").toString() + "'s heirlooms " + itemMap.get("item_name").toString() +"!");
                TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                messageTextView.setText("");
                //表示内容
                try {
                    // Kinds 2 and 3 share a folder, so item 198 with kind "3" is read from
                    // item/2/198.png. Any failure while loading the picture is swallowed and the
                    // dialog shows without one.
                    String itemPath = "";
                    if (itemMap.get("item_kind").toString().equals("1")) {
                        itemPath = "item/1/";
                    } else if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
                        itemPath = "item/2/";
                    } else if (itemMap.get("item_kind").toString().equals("4")) {
                        itemPath = "item/4/";
                    } else if (itemMap.get("item_kind").toString().equals("5")) {
                        itemPath = "item/5/";
                    }
                    InputStream itemIs = AroundVillage2BattleActivity.this.getResources().getAssets().open(itemPath + itemMap.get("item_image").toString());
                    //ソフト参照としてビットマップを作成
                    Bitmap itemBitmap = BitmapFactory.decodeStream(itemIs);
                    SoftReference<Bitmap> srBitmap = new SoftReference<Bitmap>(itemBitmap);
                    //終了
                    ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                    imageView.setImageBitmap(srBitmap.get());
                    itemIs.close();
                }catch (Exception ex){

                }
                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                // OK hands over to resultDialogListener, which runs the same region-completion
                // check as the else branch below.
                okButton.setOnClickListener(resultDialogListener);
                dialog.show();
            }else{
                // The region counts as complete when controlled plus allied neighbours total
                // exactly 9. battle() has already called insertAroundVillage2 for this village
                // before this button could appear. On completion, item 163 is granted and a
                // history entry is added.
                if(myojiSengokuUserData.getUnderControllAroundVillage2() + myojiSengokuUserData.getAllianceAroundVillage2() == 9){
                    //アイテムを受け取る。
                    Map<String,String> itemMap = myojiSengokuData.getItem(163);
                    myojiSengokuUserData.insertItem(itemMap);

                    //村の履歴を追加し、プレファレンスの官位を変更する。
                    myojiSengokuUserData.insertVillageHistory("You conquered Chugoku"+"\u30FB"+"Shikoku","23");

                    // officeRankString starts as the current rank's name, so a player already at
                    // 65 or above sees that rank in the message. Only a lower rank is raised to 65
                    // and logged in both histories; for example 40 becomes 65, while 70 stays 70.
                    int officeRank = prefs.getInt("officeRank",0);
                    String officeRankString = myojiSengokuData.getByRank(officeRank);
                    if(prefs.getInt("officeRank",0)<65){
                        editor.putInt("officeRank",65);
                        // commit writes the rank synchronously, before the dialog is shown.
                        editor.commit();
                        officeRankString = myojiSengokuData.getByRank(65);
                        myojiSengokuUserData.insertOfficeRankHistory(officeRankString,65);
                        myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + officeRankString + "!","13");
                    }

                    Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage2BattleActivity.this,R.style.MyDialogTheme));
                    dialog.setContentView(R.layout.result_dialog);
                    dialog.setTitle(null);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                    titleTextView.setText("You conquered Chugoku"+"\u30FB"+"Shikoku");
                    TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                    messageTextView.setText("Congratulations. You get " + itemMap.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + officeRankString + "!");
                    //表示内容
                    try {
                        String itemPath = "";
                        if (itemMap.get("item_kind").toString().equals("1")) {
                            itemPath = "item/1/";
                        } else if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
                            itemPath = "item/2/";
                        } else if (itemMap.get("item_kind").toString().equals("4")) {
                            itemPath = "item/4/";
                        } else if (itemMap.get("item_kind").toString().equals("5")) {
                            itemPath = "item/5/";
                        }
                        InputStream itemIs = AroundVillage2BattleActivity.this.getResources().getAssets().open(itemPath + itemMap.get("item_image").toString());
                        //ソフト参照としてビットマップを作成
                        Bitmap itemBitmap = BitmapFactory.decodeStream(itemIs);
                        SoftReference<Bitmap> srBitmap = new SoftReference<Bitmap>(itemBitmap);
                        //終了
                        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                        imageView.setImageBitmap(srBitmap.get());
                        itemIs.close();
                    }catch (Exception ex){

                    }
                    Button okButton = (Button) dialog.findViewById(R.id.okButton);
                    // After the completion dialog, OK returns to the village list and finishes
                    // this screen.
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.show();
                }else{
                    // When no region reward is due, OK goes straight back to the village list.
                    Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
                    startActivity(intent);
                    finish();
                }

            }

        }
    };

    /**
     * Reached from the treasure dialog's OK. It repeats the completion check and rewards of
     * okListener's no-treasure branch, so any change to those rewards must be made in both places.
     */
    View.OnClickListener resultDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same total-of-9 check as in okListener; this village was already recorded by
            // battle().
            if(myojiSengokuUserData.getUnderControllAroundVillage2() + myojiSengokuUserData.getAllianceAroundVillage2() == 9){
                //データを受け取る
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                //アイテムを受け取る。
                Map<String,String> itemMap = myojiSengokuData.getItem(163);
                myojiSengokuUserData.insertItem(itemMap);

                //村の履歴を追加し、プレファレンスの官位を変更する。
                myojiSengokuUserData.insertVillageHistory("You conquered Chugoku"+"\u30FB"+"Shikoku","23");

                // As in okListener, only a rank below 65 is raised; otherwise the current rank's
                // name is shown.
                int officeRank = prefs.getInt("officeRank",0);
                String officeRankString = myojiSengokuData.getByRank(officeRank);
                if(prefs.getInt("officeRank",0)<65){
                    editor.putInt("officeRank",65);
                    editor.commit();
                    officeRankString = myojiSengokuData.getByRank(65);
                    myojiSengokuUserData.insertOfficeRankHistory(officeRankString,65);
                    myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + officeRankString + "!","13");
                }

                // The dialog uses the themed context and can't be cancelled, so only its OK button
                // leaves it.
                Context context = new ContextThemeWrapper(AroundVillage2BattleActivity.this,R.style.MyDialogTheme);
                Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                titleTextView.setText("You conquered Chugoku"+"\u30FB"+"Shikoku");
                TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                messageTextView.setText("Congratulations. You get " + itemMap.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + officeRankString + "!");
                //表示内容
                try {
                    String itemPath = "";
                    if (itemMap.get("item_kind").toString().equals("1")) {
                        itemPath = "item/1/";
                    } else if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
                        itemPath = "item/2/";
                    } else if (itemMap.get("item_kind").toString().equals("4")) {
                        itemPath = "item/4/";
                    } else if (itemMap.get("item_kind").toString().equals("5")) {
                        itemPath = "item/5/";
                    }
                    InputStream itemIs = AroundVillage2BattleActivity.this.getResources().getAssets().open(itemPath + itemMap.get("item_image").toString());
                    //ソフト参照としてビットマップを作成
                    Bitmap itemBitmap = BitmapFactory.decodeStream(itemIs);
                    SoftReference<Bitmap> srBitmap = new SoftReference<Bitmap>(itemBitmap);
                    //終了
                    ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                    imageView.setImageBitmap(srBitmap.get());
                    itemIs.close();
                }catch (Exception ex){

                }
                Button okButton = (Button) dialog.findViewById(R.id.okButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();
            }else{
                // Without region completion the player goes straight back to the village list.
                Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Loads the equipped list again on every tap and shows it in a dialog ListView. The anonymous
     * adapter serves that list directly, so its count and rows match the list fetched at tap time.
     */
    View.OnClickListener itemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final List list = myojiSengokuUserData.getFitItems();
            final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage2BattleActivity.this,R.style.MyDialogTheme));
            dialog.setContentView(R.layout.ine_history_dialog);
            dialog.setTitle("Equipped items");
            ListView listView = (ListView) dialog.findViewById(R.id.listView);
            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listView.setAdapter(new BaseAdapter() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Inflates a fresh row on every call and ignores the recycled convertView.
                    convertView = layoutInflater.inflate(R.layout.ine_history_list,null);
                    ImageView iineHistoryImageView = (ImageView) convertView.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                    TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
                    // Each row is one item map; its item_kind chooses the image folder in the same
                    // way as onCreate, with kinds 2 and 3 sharing item/2/.
                    Map<String,String> map = (Map<String,String>) list.get(position);
                    try{
                        //アイテム画像を取得
                        String itemPath = "";
                        if(map.get("item_kind").toString().equals("1")){
                            itemPath = "item/1/";
                        }else if(map.get("item_kind").toString().equals("2") || map.get("item_kind").toString().equals("3")){
                            itemPath = "item/2/";
                        }else if(map.get("item_kind").toString().equals("4")){
                            itemPath = "item/4/";
                        }else if(map.get("item_kind").toString().equals("5")){
                            itemPath = "item/5/";
                        }
                        // If the image fails to load, the empty catch leaves the row without a
                        // picture and still fills the text.
                        InputStream itemIs = getResources().getAssets().open(itemPath + map.get("item_image").toString());
                        //ソフト参照としてビットマップを作成
                        Bitmap itemBitmap = BitmapFactory.decodeStream(itemIs);
                        SoftReference<Bitmap> srBitmap = new SoftReference<Bitmap>(itemBitmap);
                        //アイテム画像を表示
                        iineHistoryImageView.setImageBitmap(srBitmap.get());
                        itemIs.close();
                    }catch (Exception ex){
                    }
                    // Formats item_count with the default locale's grouping, so a count of 1234
                    // shows as "x1,234" in an English locale.
                    NumberFormat numberFormat = NumberFormat.getNumberInstance();

                    nameTextView.setText(map.get("item_name").toString() + " x" + numberFormat.format(Integer.parseInt(map.get("item_count").toString())));
                    descriptionTextView.setText(map.get("item_text").toString());
                    return convertView;
                }
                @Override
                public Object getItem(int position){
                    return list.get(position);
                }

                @Override
                public int getCount(){
                    return list.size();
                }

                @Override
                public long getItemId(int position){
                    return position;
                }
            });
            // OK only dismisses the dialog; the battle screen stays as it was.
            Button okButton = (Button) dialog.findViewById(R.id.okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };

    /**
     * Set in startListener, then cancelled and set to null on a win, a loss or in onDestroy; the
     * null checks let those paths run in any order.
     */
    Timer mTimer = null;
    MyTimerTask timerTask = null;
    /**
     * The Handler is created on the main thread while the activity is constructed, so runnables
     * posted from the timer thread run on the UI thread, where views may be changed.
     */
    Handler mHandler = new Handler();

    /**
     * One tick: stores battleTime, applies one attack to one gauge, then checks for a win before a
     * loss. Damage starts as a random 0 to 55 dp in pixels and is then adjusted by percentages.
     */
    void battle(){
        //データを受け取る
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // battleTime is saved in epoch milliseconds on every tick, so after the battle it holds
        // the time of the last tick.
        editor.putLong("battleTime",System.currentTimeMillis());
        editor.commit();

        //人口による被ダメージ増加
        int populationDamageBonus = 0;
        // Above 100 residents, every 20 residents add one percent to enemy damage. For example,
        // 500 residents give 25, and 100 or fewer give 0.
        int populationPower = myojiSengokuUserData.getPopulation();
        if(populationPower > 100){
            populationDamageBonus = (populationPower) / 20;
        }else{
            populationDamageBonus = 0;
        }

        // Both widths start at the current gauge widths, so only the attacked side's value changes
        // this tick. getWidth reports the laid-out size, which picks up the previous tick's
        // LayoutParams after a layout pass in the gap between ticks.
        int enemyWidth = enemyGaugeView.getWidth();
        int villageWidth = villageGaugeView.getWidth();

        // Even turns are the player's attack on the enemy gauge, odd turns the enemy's attack on
        // the player's gauge.
        if(turn%2 == 0){
            attackTextView.setText("\u3000" + prefs.getString("myoji","") + " family attacks,\n\u3000deals damage to the enemy");
            enemyImageWrapAnimationCount = 0;
            //兵士の攻め
            double randomDouble = Math.random() * 55;
            // basePower is a random 0 to 55 dp turned into pixels and truncated; for example, 30
            // at density 2 gives 60.
            int basePower = (int) (scaledDensity * randomDouble);
            //装備効果でアップ、敵武将パワーでダウン
            int randomPower = basePower + (int) (basePower * itemEffectOffense / 100) - Integer.parseInt(aroundVillageMap.get("power").toString()) * basePower / 100 + rareBonus;

            // Damage is capped at the remaining width so the new width never drops below zero. A
            // hit of 66 against 40 remaining leaves 0 and ends the battle below.
            if(randomPower > enemyGaugeView.getWidth()){
                randomPower = enemyGaugeView.getWidth();
            }
            enemyWidth = enemyGaugeView.getWidth()-randomPower;
            // The new LayoutParams keep the margins from startListener, so the gauge stays
            // anchored on the left and shrinks from the right.
            FrameLayout.LayoutParams enemyGaugeParams = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - randomPower, (int) (20 * scaledDensity));
            enemyGaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
            enemyGaugeParams.setMargins((int) (60 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            enemyGaugeView.setLayoutParams(enemyGaugeParams);
            enemyGaugeView.invalidate();

            //SE再生
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int audioMode = audioManager.getRingerMode();
            // The hit sound plays only while the music preference is at its default "1".
            if (shortSoundHit != null) {
                if (prefs.getString("music", "1").equals("1")) {
                    shortSoundHit.start();
                }
            }

        } else {
            // The banner names the enemy family as the attacker on odd turns.
            attackTextView.setText("\u3000" + aroundVillageMap.get("myoji").toString() + " family attacks,\n\u3000you have been dealt damage");
            enemyImageWrapAnimationCount = 0;
            //敵の攻め
            double randomDouble = Math.random() * 55;
            int basePower = (int) (scaledDensity * randomDouble);
            //装備効果でダウン、人口と敵武将パワーでアップ
            int randomPower = basePower - (int) (basePower * itemEffectDefense / 100) + populationDamageBonus * basePower / 100 + basePower * Integer.parseInt(aroundVillageMap.get("power").toString()) / 100;

            // Capped at the remaining width, as on the player's turn, so the player's gauge also
            // stops at zero.
            if(randomPower > villageGaugeView.getWidth()){
                randomPower = villageGaugeView.getWidth();
            }
            villageWidth = villageGaugeView.getWidth()-randomPower;

            FrameLayout.LayoutParams villageGaugeParams = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - randomPower, (int) (20 * scaledDensity));
            villageGaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
            villageGaugeParams.setMargins((int) (60 * scaledDensity), (int) (400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(villageGaugeParams);
            villageGaugeView.invalidate();

            //SE再生
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int audioMode = audioManager.getRingerMode();
            if (shortSoundHit != null) {
                if (prefs.getString("music", "1").equals("1")) {
                    shortSoundHit.start();
                }
            }

        }
        // turn goes up after the attack, so the next tick switches the attacker.
        turn = turn + 1;

        //勝敗判定
        if(enemyWidth <= 0) {
            // Cancelling the timer stops further ticks, so the result panel below is built once.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            int audioMode = audioManager.getRingerMode();
            if (shortSoundWin != null) {
                if (prefs.getString("music", "1").equals("1")) {
                    shortSoundWin.start();
                }
            }

            //勝った場合分岐で画面表示
            FrameLayout victoryLabelLayout = new FrameLayout(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams victoryLabelParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity), (int) (220 * scaledDensity));
            victoryLabelParams.gravity = Gravity.TOP | Gravity.LEFT;
            victoryLabelParams.setMargins((int) (40 * scaledDensity), (int) (100 * scaledDensity), 0, 0);
            victoryLabelLayout.setLayoutParams(victoryLabelParams);
            victoryLabelLayout.setBackgroundResource(R.drawable.attack_back);
            //報酬金額表示テキスト
            TextView rewardTextView = new TextView(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams rewardParams = new FrameLayout.LayoutParams((int) (240 * scaledDensity), (int) (220 * scaledDensity));
            rewardParams.gravity = Gravity.TOP | Gravity.LEFT;
            rewardParams.setMargins((int) (20 * scaledDensity), (int) (10 * scaledDensity), 0, 0);
            rewardTextView.setLayoutParams(rewardParams);
            rewardTextView.setText("Victory!! You got 20,000 Rice");
            victoryLabelLayout.addView(rewardTextView);
            //Tweet画像ボタン
            ImageButton tweetBitmapButton = new ImageButton(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams tweetBitmapParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
            tweetBitmapParams.gravity = Gravity.TOP | Gravity.LEFT;
            tweetBitmapParams.setMargins((int) (20 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            tweetBitmapButton.setLayoutParams(tweetBitmapParams);
            tweetBitmapButton.setPadding(0, 0, 0, 0);
            tweetBitmapButton.setBackgroundResource(0);
            tweetBitmapButton.setImageResource(R.drawable.twitter);
            // The share buttons reuse the listeners defined above; each reads the enemy family
            // name from aroundVillageMap.
            tweetBitmapButton.setOnClickListener(tweetListener);
            victoryLabelLayout.addView(tweetBitmapButton);
            //facebook画像ボタン
            ImageButton facebookBitmapButton = new ImageButton(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams facebookBitmapParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
            facebookBitmapParams.gravity = Gravity.TOP | Gravity.LEFT;
            facebookBitmapParams.setMargins((int) (100 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            facebookBitmapButton.setLayoutParams(facebookBitmapParams);
            facebookBitmapButton.setPadding(0, 0, 0, 0);
            facebookBitmapButton.setBackgroundResource(0);
            facebookBitmapButton.setImageResource(R.drawable.facebook);
            facebookBitmapButton.setOnClickListener(facebookListener);
            victoryLabelLayout.addView(facebookBitmapButton);
            //Line画像ボタン
            ImageButton lineBitmapButton = new ImageButton(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams lineBitmapParams = new FrameLayout.LayoutParams((int) (40 * scaledDensity), (int) (40 * scaledDensity));
            lineBitmapParams.gravity = Gravity.TOP | Gravity.LEFT;
            lineBitmapParams.setMargins((int) (180 * scaledDensity), (int) (60 * scaledDensity), 0, 0);
            lineBitmapButton.setLayoutParams(lineBitmapParams);
            lineBitmapButton.setPadding(0, 0, 0, 0);
            lineBitmapButton.setBackgroundResource(0);
            lineBitmapButton.setImageResource(R.drawable.line);
            lineBitmapButton.setOnClickListener(lineListener);
            victoryLabelLayout.addView(lineBitmapButton);
            //okボタン
            Button okButton = new Button(AroundVillage2BattleActivity.this);
            FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams((int) (200 * scaledDensity), (int) (40 * scaledDensity));
            okParams.gravity = Gravity.TOP | Gravity.LEFT;
            okParams.setMargins((int) (20 * scaledDensity), (int) (160 * scaledDensity), 0, 0);
            okButton.setLayoutParams(okParams);
            okButton.setText("OK");
            // OK leads to okListener, which handles the treasure and region-completion rewards.
            okButton.setOnClickListener(okListener);
            okButton.setBackgroundResource(R.drawable.button_white);
            victoryLabelLayout.addView(okButton);
            //画面表示
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            frameLayout.addView(victoryLabelLayout);

            // Records this neighbour with status "2" and adds a conquest history entry while the
            // panel is first shown, so both are stored before okListener's count check can run.
            myojiSengokuUserData.insertAroundVillage2(Integer.parseInt(aroundVillageMap.get("around_id").toString()),aroundVillageMap.get("myoji").toString(), "2");
            myojiSengokuUserData.insertVillageHistory("You conquered " + aroundVillageMap.get("myoji").toString() + " family!!","21");

            //報酬20,000
            long prevIneAmount = IneCrypt.getInePoints(this);
            IneCrypt.setInePoints(this, prevIneAmount + 20000);

            //履歴を追加
            myojiSengokuUserData.insertIneUseHistory("6", "conquered", "", "ine2.png",20000, prevIneAmount + 20000);

        } else if(villageWidth <=0 ){
            // Stops the ticks before the defeat dialogs are shown.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            // Get one away resident.
            //有名な苗字の住民は除外 (null when no family can be taken, and then nobody is taken)
            Map awayResidentMap = myojiSengokuUserData.getTakeableResident(myojiSengokuData);
            int loosePopulation = 1;
            if (awayResidentMap != null) {
            // loosePopulation starts at the family's whole population, which is the number
            // reported when the family is removed entirely.
            loosePopulation = Integer.parseInt(awayResidentMap.get("population").toString());

            //人口処理
            if(Integer.parseInt(awayResidentMap.get("population").toString()) > 20) {
                loosePopulation = (int) (Math.random() * 5) + 10;
                myojiSengokuUserData.decreaseResident(awayResidentMap.get("myoji").toString(), loosePopulation);
            }else{
                myojiSengokuUserData.deleteMyoji(awayResidentMap.get("myoji").toString());
            }
            }

            //敗北ダイアログを表示
            final int loosePopulationFinal = loosePopulation;
            final Map awayResidentFinal = awayResidentMap;
            AlertDialog gaveUp =new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
                    .setCancelable(false)
                    .setTitle("Defeat…")
                    .setMessage("Next time, bring stronger equipment!")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            // With no family taken, the loss message is skipped and the player
                            // goes straight back to the village list.
                            if (awayResidentFinal == null) {
                                Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
                                startActivity(intent);
                                finish();
                                return;
                            }
                            // The second dialog reports how many people were lost and from which
                            // family; its OK is the only way back to the village list.
                            AlertDialog alertDialog2 = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage2BattleActivity.this, R.style.MyDialogTheme))
                                    .setCancelable(false)
                                    .setTitle("")
                                    .setMessage(loosePopulationFinal + " people have been taken by the " + awayResidentFinal.get("myoji").toString() + " family")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .show();
                            alertDialog2.setCanceledOnTouchOutside(false);
                        }
                    })
                    .show();
            // setCancelable(false) blocks the back key and setCanceledOnTouchOutside(false) blocks
            // outside taps, so the OK button is the only way out.
            gaveUp.setCanceledOnTouchOutside(false);

        }
    }

    //定期的に実行してアップデートをかける。
    class MyTimerTask extends TimerTask {

        /**
         * Runs on the Timer's background thread, so it only posts battle() to mHandler and never
         * touches views itself.
         */
        public void run() {
            mHandler.post( new Runnable() {
                public void run() {
                    battle();
                }
            });
        }

    }

}
