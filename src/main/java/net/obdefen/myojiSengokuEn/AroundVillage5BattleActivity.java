/*
 * Runs one invasion battle against a neighbouring family and applies the result to the user's
 * stored data. The enemy's data arrives as a serialized map in the launching intent. onCreate
 * loads that map, both data stores, the sounds and the intro screen. The start button then builds
 * two gauges in code and starts a timer whose task posts battle() to the main thread every 1.5
 * seconds. battle() alternates player and enemy hits, narrowing the red enemy gauge or the blue
 * player gauge, and stops the timer once either reaches zero width. Victory stores the conquest,
 * adds 20000 points and shows share buttons and an OK button that may grant items and a rank,
 * while defeat removes residents; each way out of a result starts AroundVillage5Activity and
 * finishes this activity.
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

/**
 * State is shared between onCreate, the start handler and battle(): views built by the start
 * handler are kept in fields so that battle() can resize and relabel them on each turn.
 */
public class AroundVillage5BattleActivity extends TemplateActivity {
    /**
     * The stores are obtained through getInstance in onCreate. The first supplies item and rank
     * lookups; the user store holds the player's items, villages, histories and population.
     */
    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;
    /**
     * The hit sound plays on every attack and the win sound on victory. onDestroy releases both
     * and sets them to null, which is why each use checks for null first.
     */
    MediaPlayer shortSoundHit, shortSoundWin;
    /**
     * The enemy village row passed in the intent. The keys read here are myoji, power,
     * fit_item_id, around_id and treasure_item_id.
     */
    Map aroundVillageMap;
    /**
     * Created by the start handler. The timer that calls battle() starts in the same handler, so
     * the gauges exist before any turn reads them.
     */
    View enemyGaugeView, villageGaugeView;
    TextView attackTextView;
    /**
     * turn decides who attacks: even turns belong to the player and odd turns to the enemy.
     */
    int enemyImageWrapAnimationCount, attackLabelAnimationCount, turn;
    /**
     * Holds DisplayMetrics.density, not the font scale. Every dp size is multiplied by it; for
     * example, 200 dp at density 2.0 gives a 400-pixel gauge.
     */
    float scaledDensity;
    /**
     * Percent bonuses from equipped items, read once in onCreate. Offense adds to player hits and
     * defense subtracts from enemy hits.
     */
    double itemEffectDefense, itemEffectOffense;

    /**
     * A flat pixel bonus added to every player hit; nothing in this class sets it to anything but
     * 0.
     */
    int rareBonus = 0;

    /**
     * Non-null only from the start click until the battle ends or the activity is destroyed; both
     * of those paths cancel it and set it to null.
     */
    MyTimerTask timerTask = null;
    Timer mTimer = null;
    /**
     * Built with the no-argument constructor on the thread that creates the activity, which is the
     * main thread, so a Runnable posted here may change views.
     */
    Handler mHandler = new Handler();

    /**
     * Start button handler: it hides the intro views, builds the battle screen in code and starts
     * the turn timer. It relies on onCreate having already set scaledDensity and aroundVillageMap.
     */
    OnClickListener startListener = new OnClickListener() {
        public void onClick(View v) {
            // pref is read only for the player's myoji caption further down.
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(),
                    MODE_PRIVATE);

            ((TextView)findViewById(R.id.titleTextView)).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.enemyTextView)).setVisibility(View.INVISIBLE);
            ((FrameLayout)findViewById(R.id.villageFrameLayout)).setVisibility(View.INVISIBLE);
            ((Button)findViewById(R.id.startButton)).setVisibility(View.INVISIBLE);
            // The red enemy gauge is 200 by 20 dp at (60, 60). Its width is the enemy's remaining
            // strength, and battle() replaces its params with the same margins on each player
            // turn.
            enemyGaugeView = new View(AroundVillage5BattleActivity.this);
            enemyGaugeView.setBackgroundColor(Color.RED);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int)(200 * scaledDensity),
                    (int)(20* scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(60 * scaledDensity),
                    (int)(60* scaledDensity),
                    0,
                    0
            );
            enemyGaugeView.setLayoutParams(lp);

            // The blue player gauge has the same size at (60, 400); battle() narrows it on enemy
            // turns.
            villageGaugeView = new View(AroundVillage5BattleActivity.this);
            villageGaugeView.setBackgroundColor(Color.BLUE);
            lp = new FrameLayout.LayoutParams(
                    (int)(200 * scaledDensity),
                    (int)(20* scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(60 * scaledDensity),
                    (int)(400* scaledDensity),
                    0,
                    0
            );
            villageGaugeView.setLayoutParams(lp);

            // All battle views go into the root FrameLayout and are positioned only by top-left
            // margins in dp.
            FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayout);
            layout.addView(enemyGaugeView);
            layout.addView(villageGaugeView);

            // The captions follow, enemy first and then player: the family name, "Power level",
            // and the 0% and 100% labels at each gauge's ends.
            TextView textView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(260 * scaledDensity),
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(30 * scaledDensity),
                    (int)(20 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            textView.setText("Enemy:" + aroundVillageMap.get("myoji") + " family");
            layout.addView(textView);

            textView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(80 * scaledDensity),
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(60 * scaledDensity),
                    (int)(40 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            textView.setText("Power level");
            layout.addView(textView);

            textView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(30 * scaledDensity),
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(30 * scaledDensity),
                    (int)(60 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            // The 0% label sits at x 30, just before the gauge starts at 60. The 100% label sits
            // at x 270, just past the gauge end at 60 + 200 = 260.
            textView.setText("0%");
            layout.addView(textView);

            textView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(50 * scaledDensity),
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(270 * scaledDensity),
                    (int)(60 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            textView.setText("100%");
            layout.addView(textView);

            textView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(260 * scaledDensity),
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(30 * scaledDensity),
                    (int)(360 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            // The player's name comes from preferences; this is the caption for the blue gauge
            // below it.
            textView.setText(pref.getString("myoji", "") + " family");
            layout.addView(textView);

            textView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(80 * scaledDensity),
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(60 * scaledDensity),
                    (int)(380 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            textView.setText("Power level");
            layout.addView(textView);

            textView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(30 * scaledDensity),
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(30 * scaledDensity),
                    (int)(400 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            textView.setText("0%");
            layout.addView(textView);

            textView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(50 * scaledDensity),
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(270 * scaledDensity),
                    (int)(400 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            textView.setText("100%");
            layout.addView(textView);


            // A banner whose text battle() replaces on each turn to say who attacked.
            attackTextView = new TextView(AroundVillage5BattleActivity.this);
            lp = new FrameLayout.LayoutParams(
                    (int)(240 * scaledDensity),
                    (int)(60 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(40 * scaledDensity),
                    (int)(280 * scaledDensity),
                    0,
                    0
            );
            attackTextView.setLayoutParams(lp);
            attackTextView.setBackgroundResource(R.drawable.attack_back);
            layout.addView(attackTextView);

            // The first turn runs after 1 second and the rest every 1.5 seconds. Timer(true) makes
            // a daemon thread, and the task itself only posts work to mHandler.
            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            mTimer.schedule(timerTask, 1000, 1500);
        }
    };

    /**
     * Victory share button: it builds a conquest message naming the enemy family, URL-encodes it
     * as UTF-8 and fires an ACTION_VIEW intent in a new task.
     */
    OnClickListener tweetListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any failure, such as no activity able to open the URL or an encoding error, is only
            // printed; the victory panel stays as it was.
            try {
                SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                String queryText = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
                // The encoded message becomes the text query parameter of the tweet-compose URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(queryText, "utf-8")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    OnClickListener facebookListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                String queryText = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                // The message goes into the description parameter of the feed dialog URL; the link
                // and redirect parameters are fixed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(queryText, "utf-8") + "&link=https%3A%2F%2Fwww.app-maker.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://www.app-maker.example"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    OnClickListener lineListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                PackageManager packageManager = getPackageManager();
                try {
                    // getApplicationInfo throws NameNotFoundException when the LINE package is not
                    // installed. That jumps to the dialog below instead of sending an intent.
                    packageManager.getApplicationInfo("jp.naver.line.android",0);
                    SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    String queryText = "【Sengoku Village】You conquered " + aroundVillageMap.get("myoji").toString() + " family!! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                    // The msg/text scheme carries the encoded message directly in the URI path.
                    Uri uri = Uri.parse( "line://msg/text/" + URLEncoder.encode(queryText, "utf-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    // Shown only when LINE is missing. Outside touches do not close it; only OK
                    // does.
                    Context context = new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme);
                    AlertDialog dlg = new AlertDialog.Builder(context)
                            .setTitle("")
                            .setMessage("LINE app not found")
                            .setPositiveButton("OK", null)
                            .show();
                    dlg.setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Victory OK handler. battle() has already stored this conquest, so the village counts checked
     * here are taken after it. There are three outcomes: a treasure dialog (with the completion
     * check moved to resultDialogListener), the completion reward directly, or a plain return to
     * AroundVillage5Activity.
     */
    OnClickListener okListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // A treasure_item_id of 0 means no treasure and sends control to the other two
            // branches.
            int treasureItemId = Integer.parseInt(aroundVillageMap.get("treasure_item_id").toString());
            if (treasureItemId != 0) {
                Map item = new HashMap();
                // Ids up to 173 come from the item table. Ids 203, 204 and 205 are built here with
                // the keys read below (item_name, item_kind, item_image).
                if(treasureItemId <= 173){
                    item = myojiSengokuData.getItem(treasureItemId);
                }
                else{
                    if(treasureItemId == 203){
                        item.put("item_id", 203);
                        item.put("item_name", "12-Muscles Helmet");
                        item.put("item_kind", "3");
                        item.put("item_text", "A helmet that belonged to Hojo Ujiyasu");
                        item.put("item_image", "203.png");
                        item.put("item_effect", "4");
                        item.put("item_effect_time", 0);
                        item.put("item_effect_percent", 8);
                    }
                    else if(treasureItemId == 204){
                        item.put("item_id", 204);
                        item.put("item_name", "Cross-shaped Spear");
                        item.put("item_kind", "2");
                        item.put("item_text", "A spear that belonged to Sanada Nobushige (Yukimura)");
                        item.put("item_image", "204.png");
                        item.put("item_effect", "3");
                        item.put("item_effect_time", 0);
                        item.put("item_effect_percent", 9);
                    }
                    else if(treasureItemId == 205){
                        item.put("item_id", 205);
                        item.put("item_name", "Himekazu Straight-Line");
                        item.put("item_kind", "2");
                        item.put("item_text", "A katana that belonged to Uesugi Kenshin");
                        item.put("item_image", "205.png");
                        item.put("item_effect", "3");
                        item.put("item_effect_time", 0);
                        item.put("item_effect_percent", 10);
                    }
                }
                // The item is stored before the dialog opens, so it is kept whether or not OK is
                // pressed.
                myojiSengokuUserData.insertItem(item);

                // The dialog cannot be cancelled or closed by an outside touch, so the only way on
                // is OK, which runs resultDialogListener.
                Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                ((TextView)dialog.findViewById(R.id.titleTextView)).setText("You get " + aroundVillageMap.get("myoji").toString() + "'s heirlooms " + item.get("item_name").toString() + "!");
                ((TextView)dialog.findViewById(R.id.messageTextView)).setText("");

                // Chooses the asset folder from item_kind: kinds 1, 4 and 5 have their own
                // folders, 2 and 3 share item/2/, and any other kind reads the image from the
                // asset root. A failed load is ignored and the dialog shows without a picture.
                try {
                    String imageFolder = "";
                    if (item.get("item_kind").toString().equals("1")) {
                        imageFolder = "item/1/";
                    } else if (
                            item.get("item_kind").toString().equals("2")
                                    ||  item.get("item_kind").toString().equals("3")
                            ) {
                        imageFolder = "item/2/";
                    } else if (item.get("item_kind").toString().equals("4")) {
                        imageFolder = "item/4/";
                    } else if (item.get("item_kind").toString().equals("5")) {
                        imageFolder = "item/5/";
                    }
                    InputStream istr = getResources().getAssets().open(imageFolder + item.get("item_image").toString());
                    Bitmap bitmap   = BitmapFactory.decodeStream(istr);
                    SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
                    ((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(bmpRef.get());
                    istr.close();
                } catch (Exception e) {

                }

                dialog.findViewById(R.id.okButton).setOnClickListener(resultDialogListener);

                dialog.show();

            }
            else if (myojiSengokuUserData.getUnderControllAroundVillage5()  + myojiSengokuUserData.getAllianceAroundVillage5() == 12) {
                // Reached only when there is no treasure. When the two village counts sum to
                // exactly 12, this grants the fixed item 208, logs the completion and raises the
                // office rank.
                Map item = new HashMap();
                item.put("item_id", 208);
                item.put("item_name", "Aizen-Styled Helmet");
                item.put("item_kind", "3");
                item.put("item_text", "A helmet that belonged to Naoe Kanetsugu");
                item.put("item_image", "208.png");
                item.put("item_effect", "4");
                item.put("item_effect_time", 0);
                item.put("item_effect_percent", 7);
                myojiSengokuUserData.insertItem(item);

                myojiSengokuUserData.insertVillageHistory("You conquered Kanto", "23");

                // title starts as the name of the current rank, so the message still reads
                // correctly when no raise happens.
                int officeRank = pref.getInt("officeRank", 0);
                String title = myojiSengokuData.getByRank(officeRank);

                // This can only raise the rank. A player at 284 or above keeps it and gets no rank
                // history rows. Example: rank 120 becomes 284 and writes two history rows, while
                // rank 300 is unchanged.
                if (pref.getInt("officeRank", 0) < 284) {
                    editor.putInt("officeRank", 284);
                    // commit writes synchronously, so the new rank is stored before the history
                    // rows are written and the dialog appears.
                    editor.commit();

                    title = myojiSengokuData.getByRank(284);

                    myojiSengokuUserData.insertOfficeRankHistory(title, 284);

                    myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + title + "!", "13");
                }
                Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                ((TextView)dialog.findViewById(R.id.titleTextView)).setText("You conquered Kanto");
                ((TextView)dialog.findViewById(R.id.messageTextView)).setText("Congratulations. You get " + item.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + title + "!");

                // Same kind-to-folder lookup as the treasure dialog; item 208 has kind 3, so this
                // loads item/2/208.png.
                try {
                    String imageFolder = "";
                    if (item.get("item_kind").toString().equals("1")) {
                        imageFolder = "item/1/";
                    } else if (
                            item.get("item_kind").toString().equals("2")
                                    ||  item.get("item_kind").toString().equals("3")
                            ) {
                        imageFolder = "item/2/";
                    } else if (item.get("item_kind").toString().equals("4")) {
                        imageFolder = "item/4/";
                    } else if (item.get("item_kind").toString().equals("5")) {
                        imageFolder = "item/5/";
                    }
                    InputStream istr = getResources().getAssets().open(imageFolder + item.get("item_image").toString());
                    Bitmap bitmap   = BitmapFactory.decodeStream(istr);
                    SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
                    ((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(bmpRef.get());
                    istr.close();
                } catch (Exception e) {

                }

                // This dialog's OK leaves for AroundVillage5Activity and finishes this activity.
                dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();

            }
            else {
                // No treasure and no completion, so control goes straight back.
                Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * OK handler of the treasure dialog. It repeats okListener's completion check, so a treasure
     * victory that also brings the count to 12 still gets item 208, the rank raise and a second
     * dialog.
     */
    OnClickListener resultDialogListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // okListener reaches this handler only through its treasure branch, which skips its
            // own completion branch, so item 208 is granted once per victory.
            if (myojiSengokuUserData.getUnderControllAroundVillage5()  + myojiSengokuUserData.getAllianceAroundVillage5() == 12) {
                SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                Map item = new HashMap();
                item.put("item_id", 208);
                item.put("item_name", "Aizen-Styled Helmet");
                item.put("item_kind", "3");
                item.put("item_text", "A helmet that belonged to Naoe Kanetsugu");
                item.put("item_image", "208.png");
                item.put("item_effect", "4");
                item.put("item_effect_time", 0);
                item.put("item_effect_percent", 7);
                myojiSengokuUserData.insertItem(item);

                myojiSengokuUserData.insertVillageHistory("You conquered Kanto", "23");

                int officeRank = pref.getInt("officeRank", 0);
                String title = myojiSengokuData.getByRank(officeRank);

                if (pref.getInt("officeRank", 0) < 284) {
                    editor.putInt("officeRank", 284);
                    editor.commit();

                    title = myojiSengokuData.getByRank(284);

                    myojiSengokuUserData.insertOfficeRankHistory(title, 284);

                    myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + title + "!", "13");
                }

                AroundVillage5BattleActivity activity = AroundVillage5BattleActivity.this;

                Context context = new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme);
                Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                ((TextView)dialog.findViewById(R.id.titleTextView)).setText("You conquered Kanto");
                ((TextView)dialog.findViewById(R.id.messageTextView)).setText("Congratulations. You get " + item.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + title + "!");

                // Same folder lookup as above; item/2/208.png again.
                try {
                    String imageFolder = "";
                    if (item.get("item_kind").toString().equals("1")) {
                        imageFolder = "item/1/";
                    } else if (
                            item.get("item_kind").toString().equals("2")
                                    ||  item.get("item_kind").toString().equals("3")
                            ) {
                        imageFolder = "item/2/";
                    } else if (item.get("item_kind").toString().equals("4")) {
                        imageFolder = "item/4/";
                    } else if (item.get("item_kind").toString().equals("5")) {
                        imageFolder = "item/5/";
                    }
                    InputStream istr = getResources().getAssets().open(imageFolder + item.get("item_image").toString());
                    Bitmap bitmap   = BitmapFactory.decodeStream(istr);
                    SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
                    ((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(bmpRef.get());
                    istr.close();
                } catch (Exception e) {

                }

                // As in okListener, the completion dialog's OK returns to AroundVillage5Activity.
                dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();

            }
            else {
                AroundVillage5BattleActivity activity = AroundVillage5BattleActivity.this;
                Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
                startActivity(intent);
                finish();
            }
        }

    };

    /**
     * Loads the enemy map, data stores and sounds, then fills the intro screen: title, enemy
     * items, the player's first four equipped items and the item power multiplier. It redirects
     * and returns early when no map is found, so nothing below runs without aroundVillageMap.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.around_village5_battle);

        // The village map is read from the intent, also when the activity is recreated.
        if(savedInstanceState == null || savedInstanceState.isEmpty()){
            // With no extras at all, the map stays null and the check after this block redirects.
            if(getIntent().getExtras() != null){
                if(getIntent().getExtras().get("aroundVillageMap") != null){
                    aroundVillageMap = (Map)getIntent().getExtras().getSerializable("aroundVillageMap");
                }
                else{
                    Intent intent = new Intent(this, AroundVillage5Activity.class);
                    startActivity(intent);
                    finish();
                    // finish() alone would not stop the code below, which would read the missing
                    // map; return ends onCreate here.
                    return;
                }
            }
        }
        else{
            aroundVillageMap = (Map)getIntent().getSerializableExtra("aroundVillageMap");
        }
        // Covers every path that left the map unset, including a recreated instance whose intent
        // lacks the extra.
        if(aroundVillageMap == null){
            Intent intent = new Intent(this, AroundVillage5Activity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Both stores are set up before any lookup below uses them.
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        // MediaPlayer.create returns null when the sound cannot be prepared, and the null checks
        // in battle() allow for that.
        shortSoundHit = MediaPlayer.create(
                this,
                R.raw.hit01);
        shortSoundWin = MediaPlayer.create(
                this,
                R.raw.kendo_girls05);

        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        ((TextView)findViewById(R.id.titleTextView)).setText("Invade the " + aroundVillageMap.get("myoji").toString() + " family");

        // fit_item_id is a comma-separated list of item ids. The first four are shown by name and
        // a fifth adds " etc.", so "3,7,9,12,15,20" shows four names followed by " etc.".
        String[] itemIds = aroundVillageMap.get("fit_item_id").toString().split(",");

        String itemNames = "";
        if (itemIds.length == 0) {
            itemNames = "none";
        } else {
            for (int i = 0; i < itemIds.length; i ++) {
                if (i < 4) {
                    itemNames += myojiSengokuData.getItem(Integer.parseInt(itemIds[i].toString())).get("item_name").toString() + " ";
                } else if (i == 4) {
                    itemNames += " etc.";
                }
            }
        }
        ((FontFitTextView)findViewById(R.id.enemyTextView)).setText("Enemy information:" + itemNames);

        // The player's equipped items. Only the first four are drawn, placed by position into
        // image views 1 to 4.
        List<Map<String, Object>> myojiList = myojiSengokuUserData.getFitItems();

        int villageImageCount = 0;
        String resultString = "";

        if (myojiList.size() == 0) {
            resultString = "none";
        } else {

            for(int i = 0; i < myojiList.size(); i ++){
                if(i < 4){
                    Map item = (Map) myojiList.get(i);
                    InputStream istr;
                    SoftReference<Bitmap> bmpRef;
                    try {
                        // Same kind-to-folder lookup as elsewhere, plus kind 6 with its own
                        // folder.
                        String imageFolder = "";
                        if(item.get("item_kind").toString().equals("1")){
                            imageFolder = "item/1/";
                        }
                        else if(
                                item.get("item_kind").toString().equals("2")
                                        || item.get("item_kind").toString().equals("3")
                                ){
                            imageFolder = "item/2/";
                        }
                        else if(item.get("item_kind").toString().equals("4")){
                            imageFolder = "item/4/";
                        }
                        else if(item.get("item_kind").toString().equals("5")){
                            imageFolder = "item/5/";
                        }
                        else if(item.get("item_kind").toString().equals("6")){
                            imageFolder = "item/6/";
                        }
                        istr = getResources().getAssets().open(imageFolder + item.get("item_image").toString());
                        Bitmap bitmap   = BitmapFactory.decodeStream(istr);
                        bmpRef = new SoftReference<Bitmap>(bitmap);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                (int)(30 * scaledDensity),
                                (int)(30 * scaledDensity)
                        );
                        lp.gravity = Gravity.LEFT | Gravity.TOP;
                        lp.setMargins(
                                (int)((125 + villageImageCount * 30) * scaledDensity),
                                (int)(15 * scaledDensity),
                                0,
                                0
                        );
                        istr.close();

                        // The index picks the slot. A failed load only prints and leaves that slot
                        // as the layout defined it.
                        if (i == 0) {
                            ((ImageView)findViewById(R.id.itemImageView1)).setImageBitmap(bmpRef.get());
                        } else if (i == 1) {
                            ((ImageView)findViewById(R.id.itemImageView2)).setImageBitmap(bmpRef.get());
                        } else if (i == 2) {
                            ((ImageView)findViewById(R.id.itemImageView3)).setImageBitmap(bmpRef.get());
                        } else if (i == 3) {
                            ((ImageView)findViewById(R.id.itemImageView4)).setImageBitmap(bmpRef.get());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    villageImageCount ++;
                }
            }
        }

        TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
        // Shows the player's family name and resultString. Tapping this view opens the
        // equipped-item list through itemListener.
        villageTextView.setText(pref.getString("myoji", "") + ":" + resultString);

        // The player attacks first, because battle() gives even turns to the player.
        turn = 0;
        try {
            ImageView enemyImageView = (ImageView)findViewById(R.id.enemyImageView);

            // The enemy portrait is chosen by around_id; for example, around_id 3 loads
            // commander5/aroundVillageEnemy5_3.png. A missing asset only prints the exception.
            InputStream istr = getResources().getAssets().open("commander5/aroundVillageEnemy5_" + aroundVillageMap.get("around_id").toString() + ".png");
            Bitmap bitmap   = BitmapFactory.decodeStream(istr);
            SoftReference<Bitmap> bmpRef = new SoftReference<Bitmap>(bitmap);
            enemyImageView.setImageBitmap(bmpRef.get());
            istr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read once here; battle() uses these same values on every turn.
        itemEffectOffense = myojiSengokuUserData.getFitEffectOffense();
        itemEffectDefense = myojiSengokuUserData.getFitEffectDefense();

        // The multiplier shown below is the combined bonus divided by 5 and rounded up. Offense 10
        // plus defense 7 gives 17 / 5 = 3.4, shown as "x 4".
        ImageView star1ImageView = (ImageView)findViewById(R.id.star1ImageView);

        ((FontFitTextView)findViewById(R.id.powerRateTextView)).setText("x " + Integer.toString((int)Math.ceil((itemEffectDefense + itemEffectOffense) / 5)));

        // Set last in onCreate. The start and battle code that multiply by it run only after a
        // click, so they always see this value.
        scaledDensity = getResources().getDisplayMetrics().density;

        ((Button)findViewById(R.id.startButton)).setOnClickListener(startListener);

        villageTextView.setOnClickListener(itemListener);
    }

    /**
     * Starts the battle music each time the activity comes back to the foreground.
     */
    protected void onResume() {  // 再開
        super.onResume();
        BgmManager.getInstance(this).playSound(R.raw.samurai_sword);
    }

    /**
     * Only requests a stop; onStop performs the actual stop.
     */
    protected void onPause() {  // 停止
        super.onPause();
        BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    /**
     * Cancels the timer and drops any queued battle() posts, so no turn runs against a destroyed
     * activity. It then releases both players; setting them to null keeps the null checks in
     * battle() meaningful.
     */
    public void onDestroy(){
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


    public void onStart(){
        super.onStart();
    }

    /**
     * Music stops only if the mode is still STOP_REQUESTED. If anything has changed the mode since
     * onPause, the music is left alone.
     */
    public void onStop(){
        super.onStop();

        if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
            BgmManager.getInstance(this).playSound(-1);
        }
    }

    /**
     * Opens a dialog listing every equipped item with its picture, name, count and text, built
     * from a fresh getFitItems query.
     */
    OnClickListener itemListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            List<Map<String, Object>> myItemList = myojiSengokuUserData.getFitItems();

            Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme));
            dialog.setContentView(R.layout.ine_history_dialog);
            dialog.setTitle("Equipped items");

            ListView historyListView = (ListView)dialog.findViewById(R.id.listView);
            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Adapter over the list fetched above; position serves as both id and index.
            historyListView.setAdapter( new BaseAdapter() {
                @Override
                public View getView( int position, View convertView, ViewGroup parent ) {

                    View view = layoutInflater.inflate( R.layout.ine_history_list, null );

                    ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                    TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);

                    Map item = (Map) myItemList.get(position);

                    InputStream istr;
                    SoftReference<Bitmap> bmpRef;
                    try {
                        // Same kind-to-folder lookup; a failed load leaves the row without a
                        // picture.
                        String imageFolder = "";
                        if(item.get("item_kind").toString().equals("1")){
                            imageFolder = "item/1/";
                        }
                        else if(
                                item.get("item_kind").toString().equals("2")
                                        ||  item.get("item_kind").toString().equals("3")
                                ){
                            imageFolder = "item/2/";
                        }
                        else if(item.get("item_kind").toString().equals("4")){
                            imageFolder = "item/4/";
                        }
                        else if(item.get("item_kind").toString().equals("5")){
                            imageFolder = "item/5/";
                        }
                        istr = getResources().getAssets().open(imageFolder + item.get("item_image").toString());
                        Bitmap bitmap   = BitmapFactory.decodeStream(istr);
                        bmpRef = new SoftReference<Bitmap>(bitmap);
                        imageView.setImageBitmap(bmpRef.get());
                        istr.close();
                    } catch (Exception e) {

                    }

                    NumberFormat nf = NumberFormat.getNumberInstance();//カンマあり
                    // item_count is formatted with the locale's grouping; for example, 1200 shows
                    // as "x1,200" in an English locale.
                    nameTextView.setText(item.get("item_name").toString() + " x" + nf.format(Integer.parseInt(item.get("item_count").toString())));
                    descriptionTextView.setText(item.get("item_text").toString());
                    return view;
                }
                @Override public long getItemId( int position )       { return position; }
                @Override public Object getItem( int position )       { return myItemList.get(position); }
                @Override public int getCount()                       { return myItemList.size(); }
            });

            // OK only dismisses the list; the battle screen stays as it is.
            dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View onClick) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };
    /**
     * Back is ignored, so the battle and its result can only be left through the dialogs and
     * buttons that start AroundVillage5Activity.
     */
    @Override public void onBackPressed() {
        // 何も行わない
    }

    /**
     * Runs one turn on the main thread. Even turns shrink the enemy gauge and odd turns the player
     * gauge, and a gauge reaching zero width ends the battle. Gauge width is the only record of
     * strength; no separate hit-point count is kept.
     */
    void battle() {
        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // 0: battle continues, 1: victory, 2: defeat
        int battleResult = 0;
        // Stamps the time on every turn and commits it before any damage is applied.
        editor.putLong("battleTime", System.currentTimeMillis());
        editor.commit();

        // Large populations make enemy hits stronger: above 100 people, one point per 20 people is
        // added as a percent. For example, 400 people give 20, and 100 or fewer give 0.
        int populationPlus = 0;
        int population = myojiSengokuUserData.getPopulation();
        if (population > 100) {
            populationPlus = population / 20;
        }

        double point;

        // These are pixel widths from the last layout pass. The gauge not hit this turn keeps the
        // value read here, and the result check below uses it.
        int villageGaugeWidth = villageGaugeView.getWidth();
        int enemyGaugeWidth = enemyGaugeView.getWidth();
        if (turn % 2 == 0) {
            attackTextView.setText("　" + pref.getString("myoji", "") + " family attacks,\n　deals damage to the enemy");

            enemyImageWrapAnimationCount = 0;

            // Player hit: a random base in [0, 50) dp scaled to pixels, plus the offense percent,
            // minus the enemy power percent, plus rareBonus. Example at density 2: base 30 gives
            // 60 px, offense 10 adds 6 and power 50 removes 30, so 36 px come off the enemy gauge.
            point = Math.random() * 50;

            int scaledPoint = (int)(point * scaledDensity);

            int itemPlusPoint = (int)(((double)scaledPoint * itemEffectOffense) / 100);
            int enemyPoint = scaledPoint * Integer.parseInt(aroundVillageMap.get("power").toString()) / 100;

            int villagePoint = scaledPoint;

            villagePoint = villagePoint + itemPlusPoint;

            villagePoint = villagePoint - enemyPoint;

            villagePoint = villagePoint + rareBonus;

            // Clamped to the current width, so the new width is never below zero and reaching
            // exactly zero means victory.
            if (villagePoint > enemyGaugeView.getWidth()) {
                villagePoint = enemyGaugeView.getWidth();
            }

            enemyGaugeWidth = enemyGaugeView.getWidth() - villagePoint;

            // The new params keep the original margins and change only the width; getWidth()
            // reports it after the next layout pass.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    enemyGaugeView.getWidth() - villagePoint,
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(60 * scaledDensity),
                    (int)(60 * scaledDensity),
                    0,
                    0
            );
            enemyGaugeView.setLayoutParams(lp);
            enemyGaugeView.invalidate();

            AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
            am.getRingerMode();
            if (shortSoundHit != null) {
                // The hit sound plays only when the music preference is "1", which is also the
                // default when it is unset.
                if (pref.getString("music", "1").equals("1")) {
                    shortSoundHit.start();
                }
            }

        } else {
            attackTextView.setText("　" + aroundVillageMap.get("myoji").toString() + " family attacks,\n　you have been dealt damage");

            enemyImageWrapAnimationCount = 0;

            // Enemy hit: a random base in [0, 55) dp, minus the defense percent, plus the
            // population and enemy power percents. Example at density 2: base 20 gives 40 px,
            // defense 10 removes 4, 400 people add 8 and power 50 adds 20, so 64 px come off the
            // player gauge.
            point = Math.random() * 55;

            int scaledPoint = (int)(point * scaledDensity);
            int itemPlusPoint = (int)(((double)scaledPoint * itemEffectDefense) / 100);

            // Multiplication happens before the division by 100, so 20 * 40 / 100 gives 8 instead
            // of losing the value to 20 / 100 being 0 first.
            int villagePoint = scaledPoint - itemPlusPoint + populationPlus * scaledPoint / 100 + scaledPoint * Integer.parseInt(aroundVillageMap.get("power").toString()) / 100;

            // Same clamp as in the player branch, so a width of zero means defeat.
            if (villagePoint > villageGaugeView.getWidth()) {
                villagePoint = villageGaugeView.getWidth();
            }

            villageGaugeWidth = villageGaugeView.getWidth() - villagePoint;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    villageGaugeView.getWidth() - villagePoint,
                    (int)(20 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int)(60 * scaledDensity),
                    (int)(400 * scaledDensity),
                    0,
                    0
            );
            villageGaugeView.setLayoutParams(lp);
            villageGaugeView.invalidate();

            AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
            am.getRingerMode();
            if (shortSoundHit != null) {
                if (pref.getString("music", "1").equals("1")) {
                    shortSoundHit.start();
                }
            }
        }
        // Counted after the hit so that the next call switches sides.
        turn ++;

        // Only one gauge changes per turn, so at most one of these becomes newly true; the enemy
        // gauge is checked first.
        if (enemyGaugeWidth <= 0) {
            battleResult = 1;
        } else if (villageGaugeWidth <= 0) {
            battleResult = 2;
        }

        // Cancelling the timer stops further turns, so the result handling below is reached only
        // once.
        if (battleResult != 0) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        if (battleResult == 1) {
            AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
            am.getRingerMode();
            if (shortSoundWin != null) {
                if (pref.getString("music", "1").equals("1")) {
                    shortSoundWin.start();
                }
            }

            // The victory panel is built in code over the battle screen: a message, three share
            // buttons in a row, and OK, which runs okListener.
            FrameLayout. LayoutParams lp;
            FrameLayout frameLayout = new FrameLayout(this);
            lp = new FrameLayout.LayoutParams(
                    (int) (240 * scaledDensity),
                    (int) (220 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int) (40 * scaledDensity),
                    (int) (100 * scaledDensity),
                    0,
                    0
            );
            frameLayout.setLayoutParams(lp);
            frameLayout.setBackgroundResource(R.drawable.attack_back);

            TextView textView = new TextView(this);
            lp = new FrameLayout.LayoutParams(
                    (int) (240 * scaledDensity),
                    (int) (220 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int) (20 * scaledDensity),
                    (int) (10 * scaledDensity),
                    0,
                    0
            );
            textView.setLayoutParams(lp);
            textView.setText("Victory!! You got 20,000 Rice");
            frameLayout.addView(textView);

            ImageButton imageButton = new ImageButton(this);
            lp = new FrameLayout.LayoutParams(
                    (int) (40 * scaledDensity),
                    (int) (40 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int) (20 * scaledDensity),
                    (int) (60 * scaledDensity),
                    0,
                    0
            );
            imageButton.setLayoutParams(lp);
            imageButton.setPadding(0, 0, 0, 0);
            // Resource 0 removes the button background so that only the icon shows.
            imageButton.setBackgroundResource(0);
            imageButton.setImageResource(R.drawable.twitter);
            imageButton.setOnClickListener(tweetListener);
            frameLayout.addView(imageButton);

            imageButton = new ImageButton(this);
            lp = new FrameLayout.LayoutParams(
                    (int) (40 * scaledDensity),
                    (int) (40 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int) (100 * scaledDensity),
                    (int) (60 * scaledDensity),
                    0,
                    0
            );
            imageButton.setLayoutParams(lp);
            imageButton.setPadding(0, 0, 0, 0);
            imageButton.setBackgroundResource(0);
            imageButton.setImageResource(R.drawable.facebook);
            imageButton.setOnClickListener(facebookListener);
            frameLayout.addView(imageButton);

            imageButton = new ImageButton(this);
            lp = new FrameLayout.LayoutParams(
                    (int) (40 * scaledDensity),
                    (int) (40 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int) (180 * scaledDensity),
                    (int) (60 * scaledDensity),
                    0,
                    0
            );
            imageButton.setLayoutParams(lp);
            imageButton.setPadding(0, 0, 0, 0);
            imageButton.setBackgroundResource(0);
            imageButton.setImageResource(R.drawable.line);
            imageButton.setOnClickListener(lineListener);
            frameLayout.addView(imageButton);

            Button okButton = new Button(this);
            lp = new FrameLayout.LayoutParams(
                    (int) (200 * scaledDensity),
                    (int) (40 * scaledDensity)
            );
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(
                    (int) (20 * scaledDensity),
                    (int) (160 * scaledDensity),
                    0,
                    0
            );
            okButton.setLayoutParams(lp);
            okButton.setText("OK");
            okButton.setOnClickListener(okListener);
            okButton.setBackgroundResource(R.drawable.button_white);
            frameLayout.addView(okButton);

            ((FrameLayout) findViewById(R.id.frameLayout)).addView(frameLayout);

            // The conquest is stored with status "2" before OK can be pressed, so the counts in
            // okListener are taken after this row exists.
            myojiSengokuUserData.insertAroundVillage5(Integer.parseInt(aroundVillageMap.get("around_id").toString()), aroundVillageMap.get("myoji").toString(), "2");
            myojiSengokuUserData.insertVillageHistory("You conquered " + aroundVillageMap.get("myoji").toString() + " family!!", "21");

            // Adds a fixed 20000 to the stored point total and logs the gain together with the new
            // total; for example, 5000 becomes 25000.
            long pointTotal = IneCrypt.getInePoints(this);
            long plusPoint = 20000;
            pointTotal = pointTotal + plusPoint;
            IneCrypt.setInePoints(this, pointTotal);

            myojiSengokuUserData.insertIneUseHistory("6", "conquered", "", "ine2.png", plusPoint, pointTotal);

        } else if (battleResult == 2) {
            // pick a resident whose myoji is not a famous family
            // Only such a resident can be taken away (null when no family can be taken, and then
            // nobody is taken).
            Map awayResidentMap = myojiSengokuUserData.getTakeableResident(myojiSengokuData);

            // Final copies let the dialog callbacks below use the resident and the count.
            final Map awayResident = awayResidentMap;

            int awayPopulation = 0;
            if (awayResidentMap != null) {
            // Families of more than 20 lose 10 to 14 people (10 plus 0 to 4 from random). Families
            // of 20 or fewer are deleted outright, so a family of 15 loses all 15.
            awayPopulation = Integer.parseInt(awayResidentMap.get("population").toString());
            if (Integer.parseInt(awayResidentMap.get("population").toString()) > 20) {
                awayPopulation = 10 + (int) (Math.random() * 5);
                myojiSengokuUserData.decreaseResident(awayResidentMap.get("myoji").toString(), awayPopulation);
            } else {
                myojiSengokuUserData.deleteMyoji(awayResidentMap.get("myoji").toString());
            }
            }

            final int awayCount = awayPopulation;
            // Two-step defeat report: this dialog first, then, if someone was taken, a second one
            // naming the family and the count. The last OK returns to AroundVillage5Activity.
            AlertDialog errDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme))
                    .setCancelable(false)
                    .setTitle("Defeat…")
                    .setMessage("Next time, bring stronger equipment!")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // No resident was taken, so the second dialog is skipped.
                            if (awayResident == null) {
                                Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
                                startActivity(intent);
                                finish();
                                return;
                            }
                            AlertDialog errDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme))
                                .setCancelable(false)
                                .setTitle("")
                                .setMessage(awayCount + " people have been taken by the " + awayResident.get("myoji").toString() + " family")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .show();
                            errDialog.setCanceledOnTouchOutside(false);
                        }
                    })
                    .show();
            errDialog.setCanceledOnTouchOutside(false);

        }
    }

    /**
     * run() executes on the timer's thread, so it only posts battle() to mHandler; the views
     * battle() changes must be touched on the main thread.
     */
    class MyTimerTask extends TimerTask {
        public void run() {
            mHandler.post( new Runnable() {
                public void run() {
                    battle();
                }
            });
        }
    }
}
