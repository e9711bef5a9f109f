/*
 * Runs the main village screen. It draws the player's buildings as an isometric grid, lets the
 * player place, move or destroy buildings, and fires timed village events. onCreate loads building
 * bitmaps and stored state from the two data helpers and SharedPreferences, seeds or restores the
 * event clocks, sizes the map from the population, and asks a server for rice presents. While the
 * activity is resumed, a Timer posts update() to the main thread every five seconds, and each tick
 * takes at most one branch of its event chain unless isEvent is set. Placement is split between
 * VillageView's touch handler, which marks a target cell in purchaseBuilding or movingBuilding,
 * and putListener, which writes that cell to the database and reloads the buildings list that
 * onDraw and getBuilding read.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;
import net.obdefen.util.widget.BothScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The isEvent flag works as the lock of this screen. Every dialog, menu or hand-off sets it, and
 * only the matching OK, close or cancel path clears it. While it is true, update() returns at
 * once, so timed events never stack on top of an open dialog.
 */
public class VillageActivity extends TemplateGameMainActivity {

    /**
     * Building rows of the map on screen, each a Map holding at least position_x, position_y,
     * item_id and item_image. After every database change the list is replaced wholesale with a
     * fresh query result. onDraw, getBuilding and the touch handler read it; they never edit it in
     * place, except for the extra keys the move flow adds to one row.
     */
    List<Map> buildings;
    /**
     * Side length of the square grid, so cells run from 0 to mapSize - 1 on each axis. onDraw,
     * onMeasure and the hit test all scale from it. A value of 0, which villageListener can read
     * when a size was never stored, draws no cells.
     */
    int mapSize;
    /**
     * Selects the map that reads and writes go to: 1 uses getBuilding, insertBuilding,
     * deleteBuilding and the "mapSize" pref; 2 uses the *2 variants and "map2Size".
     * villageListener toggles it between the two.
     */
    int mapNo = 1;

    /**
     * Master data (items, ranks, famous figures, surnames) and user data (buildings, residents,
     * histories) come from getInstance singletons. Both are opened before any other step of
     * onCreate, because the bitmap preload below already queries them.
     */
    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;

    /**
     * Set only from the launching intent. A non-zero value means the building being placed comes
     * with a famous recruit. putListener records values from 1 to 74 as a recruit, stores them
     * under "comeFamousId" and then resets this field to 0.
     */
    int comeFamousId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The helpers are opened and the bitmap cache is filled before super.onCreate runs.
        // buildingBitmapMap is a field initialiser, so it already exists at this point.
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        // Bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_4444 takes two bytes per pixel against four for the default ARGB_8888, so the
        // preloaded building images need half the memory. Images that onDraw decodes later, on a
        // cache miss, use the default config.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        Bitmap bitmap;
        List<Map> buildingList = myojiSengokuUserData.getBuilding();
        // getBuildingItem returns the item rows for the buildings already placed. The cache is
        // keyed by item_id, so several copies of one building share a single bitmap. A failed
        // decode only prints a stack trace and leaves the key absent, and onDraw then decodes that
        // image when it first needs it.
        List<Map> imageList = myojiSengokuData.getBuildingItem(buildingList);
        for (Map<String, Object> data : imageList) {
            try {
                InputStream is = getResources().getAssets().open("item/4/" + data.get("item_image").toString());
                bitmap = BitmapFactory.decodeStream(is, null, options);
                buildingBitmapMap.put(new Integer(data.get("item_id").toString()), bitmap);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The image under key 0 is the empty-cell tile. onDraw falls back to it for every cell
            // that has no building and no pending placement or move target.
            InputStream is = getResources().getAssets().open("item/4/0.png");
            bitmap = BitmapFactory.decodeStream(is, null, options);
            buildingBitmapMap.put(new Integer(0), bitmap);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.village);

        // Extras are applied only when there is no saved state or it is empty. On a recreation
        // with saved state, a pending purchase, move mode or resident data from the launching
        // intent is not picked up again.
        if ((savedInstanceState == null || savedInstanceState.isEmpty()) && getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("purchaseBuilding") != null) {
                // A building handed over for placement puts the screen into purchase mode. Its
                // image is decoded now, because it may not be on the map yet and so may not be in
                // the preload list.
                purchaseBuilding = (Map) getIntent().getExtras().getSerializable("purchaseBuilding");
                try {
                    InputStream is = getResources().getAssets().open("item/4/" + purchaseBuilding.get("item_image").toString());
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    buildingBitmapMap.put(new Integer(purchaseBuilding.get("item_id").toString()), bitmap);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // The three insertResident values stay pending until putListener places the building.
            // Only then does it add that many residents of this surname and kind, and only if the
            // population limit allows it.
            if (getIntent().getExtras().get("insertResidentMyoji") != null) {
                insertResidentMyoji = getIntent().getExtras().getString("insertResidentMyoji");
            }
            if (getIntent().getExtras().get("insertResidentKind") != null) {
                insertResidentKind = getIntent().getExtras().getString("insertResidentKind");
            }
            if (getIntent().getExtras().get("insertResidentNum") != null) {
                insertResidentNum = getIntent().getExtras().getInt("insertResidentNum");
            }
            // moving and breaking choose how VillageView reacts to taps. The carpenter and break
            // listeners can also switch them later while the screen is open.
            if (getIntent().getExtras().get("moving") != null) {
                moving = getIntent().getExtras().getBoolean("moving");
            }
            if (getIntent().getExtras().get("breaking") != null) {
                breaking = getIntent().getExtras().getBoolean("breaking");
            }
            if (getIntent().getExtras().get("comeFamousId") != null) {
                comeFamousId = getIntent().getExtras().getInt("comeFamousId");
            }
        }
        setTheme(R.style.Theme_BothScrollView);

        // 効果音
        try {
            // MediaPlayer.create returns null when a player cannot be created. Every later start()
            // first checks the field for null, so a missing sound only stays silent.
            shortSound = MediaPlayer.create(this, R.raw.knocking_wood_door2);
            shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
            shortSoundEvent = MediaPlayer.create(this, R.raw.poka03);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // 経過時間によるイベント表示
        if (settings.getLong("lastBootTime", 0) != 0) {
            // New-family check. The interval is 5 days, 432,000,000 ms, which still fits an int. A
            // spouseKind of "2" takes off 3 days (259,200,000 ms), so the interval becomes 2 days.
            // lastBootTime is reset whenever the interval has passed, even when the village is
            // full, so a full village loses that round instead of getting the family later.
            long lastBootTime = settings.getLong("lastBootTime", 0);
            int populationLimit = myojiSengokuUserData.getMaxPopulation() + myojiSengokuUserData.getMaxPopulation2();
            double bugai3Population = 0.0;
            if (settings.getString("spouseKind", "").equals("2")) {
                bugai3Population = 3 * 24 * 60 * 60 * 1000;
            }

            if (lastBootTime + 5 * 24 * 60 * 60 * 1000 - bugai3Population < java.lang.System.currentTimeMillis()) {
                if (myojiSengokuUserData.getPopulation() < populationLimit) {
                    // 5日経ってたら新しい家族が加わる
                    isEvent = true;
                    /** 対象家名を選ぶ */
                    List<Map> ResidentList = myojiSengokuUserData.getResident();
                    String myoji = "";

                    // About half the time the player's own family is chosen. If several rows have
                    // own_flg "1", the last one in the list wins; if none has it, myoji stays an
                    // empty string. Otherwise a random resident row supplies the surname.
                    if ((Math.random() * 10) < 5) {
                        for (Map<String, Object> resident : ResidentList) {
                            if (resident.get("own_flg").equals("1")) {
                                myoji = resident.get("myoji").toString();
                            }
                        }
                    } else {
                        myoji = ResidentList.get((int) (Math.random() * ResidentList.size())).get("myoji").toString();
                    }
                    // Adds one resident of the chosen surname with kind "1", and writes a
                    // village-history entry of type "17" with the same text as the dialog.
                    myojiSengokuUserData.insertResident(myoji, 1, "1", "0");
                    myojiSengokuUserData.insertVillageHistory("A new member has joined " + myoji + " family!", "17");
                    // isEvent stays true until OK is pressed, which holds off both update() and
                    // the present dialogs further down in onCreate.
                    new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
                            .setCancelable(false)
                            .setTitle("")
                            .setMessage("A new member has joined " + myoji + " family!")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    isEvent = false;
                                }
                            }).show().setCanceledOnTouchOutside(false);
                }
                editor.putLong("lastBootTime", java.lang.System.currentTimeMillis());
                editor.commit();
            }
        } else {
            // 初回起動時
            editor.putLong("lastBootTime", java.lang.System.currentTimeMillis());
            editor.commit();
        }


        // 村の大きさ設定
        int mapSizeTemp = 5;
        // The stored size is read only when "mapSize" is non-zero. On a first run mapSizeTemp
        // keeps its start value of 5, and the population ladder below may then raise it.
        if (settings.getInt("mapSize", 0) != 0) {
            if (mapNo == 1) {
                mapSizeTemp = settings.getInt("mapSize", 5);
            } else {
                if (settings.getInt("map2Size", 0) != 0) {
                    mapSizeTemp = settings.getInt("map2Size", 5);
                }
            }
        }
        // Population drives both map-size ladders below and the conquest checks further on.
        int population = myojiSengokuUserData.getPopulation();

        // 拡張マップではない場合のマップ拡張
        int officeRank = 0;
        if (settings.getInt("officeRank", 0) != 0) {
            officeRank = settings.getInt("officeRank", 0);
        }
        // The ladder takes the first row where the population reaches the threshold and the
        // current size is at or below that row's limit. It can jump several sizes at once but
        // never shrinks the map. Example: population 1000 with size 5 reaches the row "1000 and at
        // most 16" and becomes 17. Population 1000 with size 20 matches no row and stays 20.
        if (mapNo == 1) {
            if (population >= 130000 && mapSizeTemp <= 44) {
                mapSizeTemp = 45;
            } else if (population >= 100000 && mapSizeTemp <= 43) {
                mapSizeTemp = 44;
            } else if (population >= 80000 && mapSizeTemp <= 42) {
                mapSizeTemp = 43;
            } else if (population >= 60000 && mapSizeTemp <= 41) {
                mapSizeTemp = 42;
            } else if (population >= 50000 && mapSizeTemp <= 40) {
                mapSizeTemp = 41;
            } else if (population >= 40000 && mapSizeTemp <= 39) {
                mapSizeTemp = 40;
            } else if (population >= 35000 && mapSizeTemp <= 38) {
                mapSizeTemp = 39;
            } else if (population >= 30000 && mapSizeTemp <= 37) {
                mapSizeTemp = 38;
            } else if (population >= 25000 && mapSizeTemp <= 36) {
                mapSizeTemp = 37;
            } else if (population >= 20000 && mapSizeTemp <= 35) {
                mapSizeTemp = 36;
            } else if (population >= 15000 && mapSizeTemp <= 34) {
                mapSizeTemp = 35;
            } else if (population >= 10000 && mapSizeTemp <= 33) {
                mapSizeTemp = 34;
            } else if (population >= 8500 && mapSizeTemp <= 32) {
                mapSizeTemp = 33;
            } else if (population >= 7500 && mapSizeTemp <= 31) {
                mapSizeTemp = 32;
            } else if (population >= 6500 && mapSizeTemp <= 30) {
                mapSizeTemp = 31;
            } else if (population >= 5500 && mapSizeTemp <= 29) {
                mapSizeTemp = 30;
            } else if (population >= 5000 && mapSizeTemp <= 28) {
                mapSizeTemp = 29;
            } else if (population >= 4500 && mapSizeTemp <= 27) {
                mapSizeTemp = 28;
            } else if (population >= 4000 && mapSizeTemp <= 26) {
                mapSizeTemp = 27;
            } else if (population >= 3600 && mapSizeTemp <= 25) {
                mapSizeTemp = 26;
            } else if (population >= 3200 && mapSizeTemp <= 24) {
                mapSizeTemp = 25;
            } else if (population >= 2800 && mapSizeTemp <= 23) {
                mapSizeTemp = 24;
            } else if (population >= 2500 && mapSizeTemp <= 22) {
                mapSizeTemp = 23;
            } else if (population >= 2200 && mapSizeTemp <= 21) {
                mapSizeTemp = 22;
            } else if (population >= 1900 && mapSizeTemp <= 20) {
                mapSizeTemp = 21;
            } else if (population >= 1600 && mapSizeTemp <= 19) {
                mapSizeTemp = 20;
            } else if (population >= 1400 && mapSizeTemp <= 18) {
                mapSizeTemp = 19;
            } else if (population >= 1200 && mapSizeTemp <= 17) {
                mapSizeTemp = 18;
            } else if (population >= 1000 && mapSizeTemp <= 16) {
                mapSizeTemp = 17;
            } else if (population >= 800 && mapSizeTemp <= 15) {
                mapSizeTemp = 16;
            } else if (population >= 700 && mapSizeTemp <= 14) {
                mapSizeTemp = 15;
            } else if (population >= 600 && mapSizeTemp <= 13) {
                mapSizeTemp = 14;
            } else if (population >= 500 && mapSizeTemp <= 12) {
                mapSizeTemp = 13;
            } else if (population >= 400 && mapSizeTemp <= 11) {
                mapSizeTemp = 12;
            } else if (population >= 325 && mapSizeTemp <= 10) {
                mapSizeTemp = 11;
            } else if (population >= 250 && mapSizeTemp <= 9) {
                mapSizeTemp = 10;
            } else if (population >= 200 && mapSizeTemp <= 8) {
                mapSizeTemp = 9;
            } else if (population >= 150 && mapSizeTemp <= 7) {
                mapSizeTemp = 8;
            } else if (population >= 100 && mapSizeTemp <= 6) {
                mapSizeTemp = 7;
            } else if (population >= 50 && mapSizeTemp <= 5) {
                mapSizeTemp = 6;
            }
            // The result is written back on every onCreate, so a size reached once survives even
            // if the population later drops.
            editor.putInt("mapSize", mapSizeTemp);
            editor.commit();
        }

        // 拡張マップがついている場合のマップ拡張
        if (myojiSengokuUserData.isOwnedItem(574)) {
            int map2SizeTemp = 42;
            if (population >= 180000 ) {
                map2SizeTemp = 45;
            } else if (population >= 160000) {
                map2SizeTemp = 44;
            } else if (population >= 140000) {
                map2SizeTemp = 43;
            } else if (population >= 120000) {
                map2SizeTemp = 42;
            } else if (population >= 100000) {
                map2SizeTemp = 41;
            } else if (population >= 90000) {
                map2SizeTemp = 40;
            } else if (population >= 80000) {
                map2SizeTemp = 39;
            } else if (population >= 75000) {
                map2SizeTemp = 38;
            } else if (population >= 70000) {
                map2SizeTemp = 37;
            } else if (population >= 65000) {
                map2SizeTemp = 36;
            } else if (population >= 60000) {
                map2SizeTemp = 35;
            } else if (population >= 59000) {
                map2SizeTemp = 34;
            } else if (population >= 58000) {
                map2SizeTemp = 33;
            } else if (population >= 57000) {
                map2SizeTemp = 32;
            } else if (population >= 56000) {
                map2SizeTemp = 31;
            } else if (population >= 50000) {
                map2SizeTemp = 30;
            } else if (population >= 40000) {
                map2SizeTemp = 29;
            } else if (population >= 35000) {
                map2SizeTemp = 28;
            } else if (population >= 30000) {
                map2SizeTemp = 27;
            } else if (population >= 25000) {
                map2SizeTemp = 26;
            } else if (population >= 20000) {
                map2SizeTemp = 25;
            } else if (population >= 15000) {
                map2SizeTemp = 24;
            } else if (population >= 10000) {
                map2SizeTemp = 23;
            } else if (population >= 8500) {
                map2SizeTemp = 22;
            } else if (population >= 7500) {
                map2SizeTemp = 21;
            } else if (population >= 6500) {
                map2SizeTemp = 20;
            } else if (population >= 5500) {
                map2SizeTemp = 19;
            } else if (population >= 5000) {
                map2SizeTemp = 18;
            } else if (population >= 4500) {
                map2SizeTemp = 17;
            } else if (population >= 4000) {
                map2SizeTemp = 16;
            } else if (population >= 3600) {
                map2SizeTemp = 15;
            } else if (population >= 3200) {
                map2SizeTemp = 14;
            } else if (population >= 2800) {
                map2SizeTemp = 13;
            } else if (population >= 2500) {
                map2SizeTemp = 12;
            } else if (population >= 2200) {
                map2SizeTemp = 11;
            } else if (population >= 1900) {
                map2SizeTemp = 10;
            } else if (population >= 1600) {
                map2SizeTemp = 9;
            } else if (population >= 1400) {
                map2SizeTemp = 8;
            } else if (population >= 1200) {
                map2SizeTemp = 7;
            } else if (population >= 1000) {
                map2SizeTemp = 6;
            } else {
                map2SizeTemp = 5;
            }
            editor.putInt("map2Size", map2SizeTemp);
            editor.commit();
        }

        // 村の建物取得
        List<Map> buildingTemp;

        // The first time the main map is empty, item 88 is placed at cell (2,2) and the list is
        // read again, so the grid never starts without a building.
        if (mapNo == 1) {
            buildingTemp = myojiSengokuUserData.getBuilding();

            if (buildingTemp.size() == 0) {
                Map initBuilding = myojiSengokuData.getItem(88);
                myojiSengokuUserData.insertBuilding(initBuilding, 2, 2);
                buildingTemp = myojiSengokuUserData.getBuilding();
            }
        } else {
            buildingTemp = myojiSengokuUserData.getBuilding2();
        }

        // The view is created before buildings and mapSize are assigned. It is not measured or
        // drawn until onCreate has returned, and by then both fields are set.
        villageView = new VillageView(this);

        buildings = buildingTemp;
        mapSize = mapSizeTemp;

        if (purchaseBuilding != null) {
            this.purchaseBuilding = purchaseBuilding;
        }
        
        ((LinearLayout) findViewById(R.id.linearLayout)).addView(villageView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        int sdk = Build.VERSION.SDK_INT;
        // Rank 0 means no rank stored, so the badge stays hidden. Otherwise the rank row from
        // master data gives a hex colour, without its leading '#', and a display name.
        if (officeRank != 0) {
            Map rankData = myojiSengokuData.getByRankInfo(officeRank);
            String color = rankData.get("color").toString();
            ImageView imageView = (ImageView) findViewById(R.id.officeRankImageView);
            imageView.setBackgroundColor(Color.parseColor("#" + color));
            imageView.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.officeRankTextView)).setText(rankData.get("name").toString());
            // Ranks from 258 to 283, 284 to 293 and 294 to 296 share one badge image per band,
            // while 297, 298 and 299 each have their own. Ranks below 258 show only the background
            // colour.
            if (officeRank >= 258 && officeRank < 284) {
                // 参議
                imageView.setImageResource(R.drawable.office_rank293);
            } else if (officeRank >= 284 && officeRank < 294) {
                // 納言
                imageView.setImageResource(R.drawable.office_rank295);
            } else if (officeRank >= 294 && officeRank < 297) {
                // 卿
                imageView.setImageResource(R.drawable.office_rank296);
            } else if (officeRank == 297) {
                // 左大臣
                imageView.setImageResource(R.drawable.office_rank297);
            } else if (officeRank == 298) {
                // 右大臣
                imageView.setImageResource(R.drawable.office_rank298);
            } else if (officeRank == 299) {
                // 太政大臣
                imageView.setImageResource(R.drawable.office_rank299);
            } 
        }

        villageView.refreshDrawableState();
        villageView.invalidate();

        long currentTime = java.lang.System.currentTimeMillis();
        // The invasion clock. A stored value more than 15 minutes (900,000 ms) older than
        // lastBootTime is moved up to lastBootTime. lastBootTime here may be the value just
        // written by the new-family check, so a long absence does not trigger a battle on the
        // first tick back.
        if (settings.getLong("battleTime",0) == 0) {
            // 侵略時間
            battleTime = currentTime;
            editor.putLong("battleTime", currentTime);
            editor.commit();
        } else if (settings.getLong("battleTime",0) + 15 * 60 * 1000 < settings.getLong("lastBootTime",0)) {
            battleTime = settings.getLong("lastBootTime",0);
            editor.putLong("battleTime", battleTime);
            editor.commit();
        } else {
            battleTime = settings.getLong("battleTime",0);
        }

        // The clocks below follow one pattern. A zero pref means a first run: the clock is seeded
        // and persisted. Otherwise the stored value is loaded into the field, where update() adds
        // the event's interval to it and compares the sum with the current time.
        if (settings.getLong("visitTime",0) == 0) {
            // 旅の人来る時間
            visitTime = currentTime;
            editor.putLong("visitTime", currentTime);
            editor.commit();
        } else {
            visitTime = settings.getLong("visitTime",0);
        }  
        if (settings.getLong("imperialTime",0) == 0) {
            // 朝廷時間
            imperialTime = currentTime;
            editor.putLong("imperialTime", currentTime);
            editor.commit();
        } else {
            imperialTime = settings.getLong("imperialTime",0);
        }

        // Seeded three hours back (10,800,000 ms) instead of at the current time.
        if (settings.getLong("godTime",0) == 0) {
            // まじない時間
            godTime = currentTime - 3 * 60 * 60 * 1000;
            editor.putLong("godTime", godTime);
            editor.commit();
        } else {
            godTime = settings.getLong("godTime",0);
        }

        if (settings.getLong("comeOverTime",0) == 0) {
            // 南蛮人来る
            comeOverTime = currentTime;
            editor.putLong("comeOverTime", currentTime);
            editor.commit();
        } else {
            comeOverTime = settings.getLong("comeOverTime",0);
        }

        if (settings.getLong("southSeaTime",0) == 0) {
            // 南海人
            southSeaTime = currentTime;
            editor.putLong("southSeaTime", currentTime);
            editor.commit();
        } else {
            southSeaTime = settings.getLong("southSeaTime",0);
        }

        if (settings.getLong("missionaryTime",0) == 0) {
            // 宣教師来る
            missionaryTime = currentTime;
            editor.putLong("missionaryTime", currentTime);
            editor.commit();
        } else {
            missionaryTime = settings.getLong("missionaryTime",0);
        }

        if (settings.getLong("comeFamousTime",0) == 0) {
            // 有名人来る
            comeFamousTime = currentTime;
            editor.putLong("comeFamousTime", currentTime);
            editor.commit();
        } else {
            comeFamousTime = settings.getLong("comeFamousTime",0);
        }

        if (settings.getLong("noTime",0) == 0) {
            // 能時間
            noTime = currentTime;
            editor.putLong("noTime", currentTime);
            editor.commit();
        } else {
            noTime = settings.getLong("noTime",0);
        }

        if (settings.getLong("teaTime",0) == 0) {
            // 茶会時間
            teaTime = currentTime;
            editor.putLong("teaTime", currentTime);
            editor.commit();
        } else {
            teaTime = settings.getLong("teaTime",0);
        }

        if (settings.getLong("festivalTime",0) == 0) {
            // 祭り時間
            festivalTime = currentTime;
            editor.putLong("festivalTime", currentTime);
            editor.commit();
        } else {
            festivalTime = settings.getLong("festivalTime",0);
        }
	
        // The produce clocks are seeded 6 days back, 518,400,000 ms, which equals their interval
        // in update(). These events are therefore due on the first tick, subject only to their
        // date remainder and building checks.
        if (settings.getLong("dangoTime", 0) == 0) {
            // だんご
            dangoTime = currentTime - 6 * 24 * 60 * 60 * 1000;
            editor.putLong("dangoTime", dangoTime);
            editor.commit();
        } else {
            dangoTime = settings.getLong("dangoTime", 0);
        }

        if (settings.getLong("wellTime", 0) == 0) {
            // 井戸
            wellTime = currentTime - 6 * 24 * 60 * 60 * 1000;
            editor.putLong("wellTime", wellTime);
            editor.commit();
        } else {
            wellTime = settings.getLong("wellTime", 0);
        }

        if (settings.getLong("fruitsTime", 0) == 0) {
            // 果物
            fruitsTime = currentTime - 6 * 24 * 60 * 60 * 1000;
            editor.putLong("fruitsTime", fruitsTime);
            editor.commit();
        } else {
            fruitsTime = settings.getLong("fruitsTime", 0);
        }

        if (settings.getLong("vegetableTime", 0) == 0) {
            // 野菜
            vegetableTime = currentTime - 6 * 24 * 60 * 60 * 1000;
            editor.putLong("vegetableTime", vegetableTime);
            editor.commit();
        } else {
            vegetableTime = settings.getLong("vegetableTime", 0);
        }

        // 29 days is 2,505,600,000 ms, above the int maximum of 2,147,483,647, so the 29L literal
        // keeps the product in long arithmetic. Against update()'s 30-day interval, the first
        // tribute arrives after one day. A stored time in the future, for example after the clock
        // was set back, is reset the same way.
        if (settings.getLong("taxTime", 0) == 0) {
            // 貢納
            taxTime = currentTime - 29L * 24 * 60 * 60 * 1000;
            editor.putLong("taxTime", taxTime);
            editor.commit();
        } else if (settings.getLong("taxTime", 0) > currentTime) {
            taxTime = currentTime - 29L * 24 * 60 * 60 * 1000;
            editor.putLong("taxTime", taxTime);
            editor.commit();
        } else {
            taxTime = settings.getLong("taxTime", 0);
        }

        // Seeded 10 days back against a 14-day interval (1,209,600,000 ms), so the first group
        // tribute comes 4 days later.
        if (settings.getLong("taxGroupTime", 0) == 0) {
            // 集団貢納
            taxGroupTime = currentTime - 10 * 24 * 60 * 60 * 1000;
            editor.putLong("taxGroupTime", taxGroupTime);
            editor.commit();
        } else {
            taxGroupTime = settings.getLong("taxGroupTime", 0);
        }

        // Seeded 6 days back against a 7-day interval (604,800,000 ms), so the first orange event
        // is due one day later.
        if (settings.getLong("orangeTime", 0) == 0) {
            // みかん
            orangeTime = currentTime - 6 * 24 * 60 * 60 * 1000;
            editor.putLong("orangeTime", orangeTime);
            editor.commit();
        } else {
            orangeTime = settings.getLong("orangeTime", 0);
        }

        
        // Same seeding as the orange clock: 6 days back against a 7-day interval, so it is first
        // due after one day.
        if (settings.getLong("peachTime", 0) == 0) {
            // 桃
            peachTime = currentTime - 6 * 24 * 60 * 60 * 1000;
            editor.putLong("peachTime", peachTime);
            editor.commit();
        } else {
            peachTime = settings.getLong("peachTime", 0);
        }
        

        // IneCrypt holds the rice balance. Every path that changes rice also rewrites this label
        // with the new total.
        long ineTemp = IneCrypt.getInePoints(this);
        ((TextView)findViewById(R.id.ineTextView)).setText(ineTemp + "\nRice");

        // The hint follows the touch mode. Purchase mode wins over breaking, and breaking wins
        // over moving, matching the order in which VillageView.onTouchEvent checks them.
        TextView textView = (TextView)findViewById(R.id.putTextView);
        if (purchaseBuilding != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText("\u203BTap an empty area to select a place to build!");
            ((Button)findViewById(R.id.putButton)).setVisibility(View.VISIBLE);
        } else if (breaking) {
            textView.setVisibility(View.VISIBLE);
            textView.setText("\u203BTap a building to destroy!");
        } else if (moving) {
            textView.setVisibility(View.VISIBLE);
            textView.setText("Tap a building you want to move");
        }

        // The "seller" pref is set the first time update() wakes the travelling seller, so the
        // button stays visible on later launches.
        if (settings.getBoolean("seller", false)) {
            ((ImageButton)findViewById(R.id.sellerImageButton)).setVisibility(View.VISIBLE);
        }

        if (settings.getInt("officeRank", 0) != 0) {
            officeRank = settings.getInt("officeRank", 0);
        }

        // Owning item 186 shows the move button and owning item 187 shows the destroy button.
        // Without them, moving and breaking can only come in through intent extras.
        if (myojiSengokuUserData.isOwnedItem(186)) {
            // 大工がいる
            ((ImageButton)findViewById(R.id.carpenterImageButton)).setVisibility(View.VISIBLE);
        }

        if (myojiSengokuUserData.isOwnedItem(187)) {
            // 解体屋がいる
            ((ImageButton)findViewById(R.id.breakImageButton)).setVisibility(View.VISIBLE);
        }

        // 近隣の村ボタン
        ((Button)findViewById(R.id.aroundVillageButton)).setVisibility(View.VISIBLE);
        
        ((Button)findViewById(R.id.aroundVillageButton)).setOnClickListener(aroundVillageListener);
        
        // Below rank 3 or population 700, the button only looks disabled. Its listener is still
        // attached and shows an explanation, because these are the same thresholds as the last
        // branch of aroundVillageListener. The congratulation appears only while no other event is
        // showing, the "aroundVillage" pref is unset, and no first-stage village is controlled or
        // allied.
        if (officeRank < 3 || population < 700) {
            ((Button)findViewById(R.id.aroundVillageButton)).setBackgroundResource(R.drawable.tab_around_village_disable);
        } else if (!isEvent && !settings.getBoolean("aroundVillage", false) &&
                myojiSengokuUserData.getUnderControllAroundVillage() + myojiSengokuUserData.getAllianceAroundVillage() < 1) {
            isEvent = true;
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("Conquest")
            .setMessage("Congratulation. You can go Conquest stage.")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog, int which) {
                    isEvent = false;
                    // The pref is written only on OK, so a congratulation that never got confirmed
                    // comes back on the next launch.
                    editor.putBoolean("aroundVillage", true);
                    editor.commit();
                }
            }).show().setCanceledOnTouchOutside(false);
        }

        // 村ボタン
        if (myojiSengokuUserData.isOwnedItem(574)) {
            ((Button)findViewById(R.id.villageButton)).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.villageButton)).setOnClickListener(villageListener);
        }
        // The toggle button exists only with item 574. A rank of 297 or more sets its map-1
        // background here, whether or not the button is visible.
        if (officeRank >= 297) {
            ((Button)findViewById(R.id.villageButton)).setBackgroundResource(R.drawable.tab_village1);
        }

        ((Button)findViewById(R.id.harvestButton)).setOnClickListener(harvestListener);

        ((ImageButton)findViewById(R.id.sellerImageButton)).setOnClickListener(sellerListener);

        ((ImageButton)findViewById(R.id.carpenterImageButton)).setOnClickListener(carpenterListener);

        ((ImageButton)findViewById(R.id.breakImageButton)).setOnClickListener(breakListener);

        ((Button)findViewById(R.id.putButton)).setOnClickListener(putListener);

        ((Button)findViewById(R.id.backButton)).setOnClickListener(backListener);

        ((Button)findViewById(R.id.residentButton)).setOnClickListener(residentListener);

        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

        ((ImageView)findViewById(R.id.officeRankImageView)).setOnClickListener(officeRankListener);
      
        // 他アプリボタン
        ((Button)findViewById(R.id.otherButton)).setOnClickListener(new Button.OnClickListener() {
            // Opens a dialog of links to other apps. isEvent stays true for as long as it is open,
            // and only the close button clears it again.
            public void onClick(View v) {
                isEvent = true;
                final Dialog dialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.other_app_dialog);
                dialog.setTitle("もっと稲刈りやイベントを楽しもう！");

                // 弥生ボタン
                dialog.findViewById(R.id.yayoiButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Logs a SELECT_CONTENT event to Firebase Analytics, with the target as
                        // ITEM_ID and "VillageOtherApp" as category, before the launch is tried.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiYayoi");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.myojiyurai.myojiYayoi", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.myojiyurai.myojiYayoi");
                            // NEW_TASK together with MULTIPLE_TASK starts the other app in a task
                            // of its own, apart from this game's back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException exception) {
                            // アプリがなかった場合はMarketを開く
                            String url = "market://details?id=net.myojiyurai.myojiYayoi";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });

                // 幕末ボタン
                dialog.findViewById(R.id.bakumatsuButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiBakumatsu");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiBakumatsu", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiBakumatsu");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException exception) {
                            // アプリがなかった場合はMarketを開く
                            String url = "market://details?id=net.obdefen.myojiBakumatsu";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });

                // 世界ボタン
                dialog.findViewById(R.id.worldButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiWorld");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiWorld", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiWorld");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException exception) {
                            // アプリがなかった場合はMarketを開く
                            String url = "market://details?id=net.obdefen.myojiWorld";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });

                // 侍診断ボタン
                dialog.findViewById(R.id.samuraiDiagnosticButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiSamuraiDiagnostic", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiSamuraiDiagnostic");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException exception) {
                            // アプリがなかった場合はMarketを開く
                            String url = "market://details?id=net.obdefen.myojiSamuraiDiagnostic";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });

                // ChemistryGameボタン
                dialog.findViewById(R.id.chemistryButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // These last two app buttons skip the analytics call. Otherwise they
                        // follow the same install check and fallback as the ones above.
                        PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiChemistry", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiChemistry");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException exception) {
                            // アプリがなかった場合はMarketを開く
                            String url = "market://details?id=net.obdefen.myojiChemistry";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });

                // 戦国2ボタン
                dialog.findViewById(R.id.sengoku2Button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        PackageManager pm = VillageActivity.this.getPackageManager();
                        try {
                            pm.getApplicationInfo("net.obdefen.myojiSengoku2", 0);
                            Intent intent = pm.getLaunchIntentForPackage("net.obdefen.myojiSengoku2");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException exception) {
                            // アプリがなかった場合はMarketを開く
                            String url = "market://details?id=net.obdefen.myojiSengoku2";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                });

                dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Dismissing the dialog this way and clearing isEvent lets timed events
                        // resume on the next tick.
                        dialog.dismiss();
                        isEvent = false;
                    }
                });
                dialog.show();
            }
        });


        // プレゼントチェック
        try {
            // The present check runs synchronously inside onCreate: one GET carrying the stored
            // uuid. An empty reply or the text "fail" skips it, and so does any dialog already
            // raised in onCreate.
            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/presentJSON.htm?";
            ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
            paramList.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(url, paramList);
            String text = networkUtil.getData();
            if (text != null && text.length() != 0 && !text.equals("fail")
                    && !isEvent) {
                List<Map<String, Object>> presentList = new ArrayList<Map<String, Object>>();
                JSONArray jsonArray = new JSONArray(text);
                int presentPoints = 0;
                String message = "";
                // Each element supplies presentId, message and points. Every element also starts
                // its own applyPresent, so rice is credited only after the server accepts that
                // particular id.
                for (int i = 0; i < jsonArray.length(); i++) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("presentId", jsonArray.getJSONObject(i).getInt("presentId"));
                    item.put("message", jsonArray.getJSONObject(i).getString("message"));
                    item.put("points", jsonArray.getJSONObject(i).getInt("points"));
                    message += jsonArray.getJSONObject(i).getString("message") + " ";
                    presentPoints += jsonArray.getJSONObject(i).getInt("points");
                    presentList.add(item);
                    // applyPresent's onPostExecute runs on the main thread, so it cannot run
                    // before onCreate returns. isEvent is therefore already set when the first
                    // present dialog appears.
                    applyPresent(jsonArray.getJSONObject(i));
                }
                // Holds off timed events while present dialogs may appear; each dialog's OK clears
                // the flag, as does a present the server did not apply.
                if (!presentList.isEmpty() && presentPoints != 0) {
                    // A list whose points add up to zero leaves the flag unset.
                    isEvent = true;
                }
            }

        } catch (Exception e) {
            // Any network or JSON failure lands here, and the screen opens without presents.
            e.printStackTrace();
        }
    }

    /**
     * onPause stops the timer, and this restarts it, so update() runs only while the screen is in
     * front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Started here so that the ticks come back after every pause.
        startTimer();
    }

    /**
     * The null check keeps a second Timer from starting when onResume and menuCancelListener both
     * call this method. Timer(true) runs on a daemon thread, so it does not keep the process
     * alive.
     */
    void startTimer() {
        if (mTimer == null) {
            timerTask = new MyTimerTask();
            mTimer = new Timer(true);
            // 5秒毎に実行
            mTimer.schedule(timerTask, 5000, 5000);
        }
    }

    /**
     * Both references are cleared here so that the next startTimer call builds a fresh Timer; a
     * cancelled Timer cannot be scheduled again.
     */
    @Override
    protected void onPause() {
        if (timerTask != null && mTimer != null) {
            timerTask.cancel();
            mTimer.cancel();
            timerTask = null;
            mTimer = null;
        }
        super.onPause();
    }

    /**
     * The timer is stopped first, so no queued tick reaches update() after the players are
     * released. The cached bitmaps are recycled only after super.onDestroy, once the views that
     * drew them have been cleaned up.
     */
    @Override
    public void onDestroy() {
        if (timerTask != null && mTimer != null) {
            timerTask.cancel();
            mTimer.cancel();
            timerTask = null;
            mTimer = null;
        }
        if (shortSound != null) {
            shortSound.release();
            shortSound = null;
        }
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        if (shortSoundEvent != null) {
            shortSoundEvent.release();
            shortSoundEvent = null;
        }
        cleanupView(findViewById(R.id.parentLinearLayout));
        super.onDestroy();

        if (buildingBitmapMap != null) {
            Iterator it = buildingBitmapMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Bitmap bitmap = (Bitmap) entry.getValue();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        // Dropping the list and asking for a collection frees the building rows. System.gc is only
        // a hint to the runtime.
        buildings = null;
        System.gc();
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Confirms one present with the server and credits it. The request runs on the thread pool, so
     * several presents from one check are confirmed in parallel instead of queueing on AsyncTask's
     * serial default executor.
     */
    public void applyPresent(final JSONObject jsonObject) {
        new AsyncTask<Void, Void, Void>() {
            String result = "";
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... arg0) {
                // Any exception is swallowed and result keeps its empty start value. onPostExecute
                // then takes the branch that clears isEvent.
                try {
                    String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/applyPresent.htm?";
                    ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
                    SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    paramList.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
                    paramList.add(new BasicNameValuePair("presentId", Integer.toString(jsonObject.getInt("presentId"))));
                    NetworkUtil networkUtil = new NetworkUtil();
                    networkUtil.doGetHttp(url, paramList);
                    result = networkUtil.getData();
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result1) {
                try {
                    // Only the exact reply "success" credits rice. The balance, the history row of
                    // type "13" and the label all use the same ineTemp + points figure, computed
                    // from the balance read at that moment.
                    if (result != null && result.equals("success")) {

                        // プレゼント反映
                        long ineTemp = IneCrypt.getInePoints(VillageActivity.this);
                        IneCrypt.setInePoints(VillageActivity.this, (ineTemp + jsonObject.getInt("points")));

                        myojiSengokuUserData.insertIneUseHistory("13", jsonObject.getString("message"), "", "ine0.png",
                                jsonObject.getInt("points"), (ineTemp + jsonObject.getInt("points")));

                        ((TextView)findViewById(R.id.ineTextView)).setText((ineTemp + jsonObject.getInt("points")) + "\nRice");

                        new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                        .setCancelable(false)
                        .setTitle("Rice Present")
                        .setMessage("You get " + jsonObject.getInt("points") + " Rice for " + jsonObject.getString("message"))
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                isEvent = false;
                            }
                        }).show().setCanceledOnTouchOutside(false);
                    } else {
                        // A present not applied shows no dialog to clear the flag.
                        isEvent = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * run() fires on the Timer's background thread. It only posts update() to mHandler, because
     * update() touches views and opens dialogs, and those must run on the main thread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post( new Runnable() {
                public void run() {
                    update();
                }
            });
        }
    }

    Timer mTimer = null;
    /**
     * The Handler is created while the activity is being constructed, on the main thread, so it
     * posts to the main looper.
     */
    Handler mHandler = new Handler();
    MyTimerTask timerTask = null;
    MediaPlayer shortSound;
    MediaPlayer shortSoundWin;
    MediaPlayer shortSoundEvent;
    /**
     * The single grid view, added to the layout in onCreate. Listeners call invalidate() on it
     * after every change to buildings or the placement state.
     */
    VillageView villageView;

    // 侵略時間
    long battleTime;
    // 旅の人来る時間
    long visitTime;
    // 朝廷時間
    long imperialTime;
    // まじない時間
    long godTime;
    // 南蛮人来る時間
    long comeOverTime;
    // 南海人来る時間
    long southSeaTime;
    // 宣教師来る時間
    long missionaryTime;
    // 有名人来る時間
    long comeFamousTime;
    // 能時間
    long noTime;
    // 茶会時間
    long teaTime;
    // 祭り時間
    long festivalTime;
    // 団子時間
    long dangoTime;
    // 果物来る時間
    long fruitsTime;
    // 井戸時間
    long wellTime;
    // 野菜来る時間
    long vegetableTime;
    // 貢納
    long taxTime;
    // 集団貢納
    long taxGroupTime;
    // みかん
    long orangeTime;
    // 桃
    long peachTime;
    // 村人反乱来る時間
    long revoltTime;

    /**
     * Item row of the building waiting to be placed. Taps add buildingX and buildingY to it, and
     * putListener builds there and later sets it back to null. While it is non-null, update()
     * starts no event and does not wake the seller.
     */
    public Map purchaseBuilding = null;
    // 家移動
    public Map movingBuilding = null;
    // 家移動中
    boolean moving = false;
    // 家解体
    boolean breaking = false;

    // 購入用データ
    String insertResidentMyoji;
    /**
     * The fields are cleared only after a successful resident insert. If the limit blocks it, they
     * stay set for the next placement.
     */
    String insertResidentKind;
    int insertResidentNum;

    // ぬるぬる描画用Bitmapマップ
    public Map<Integer, Bitmap> buildingBitmapMap = new HashMap<Integer, Bitmap>();


    /**
     * BUTTON1 is the deprecated alias of DialogInterface.BUTTON_POSITIVE, so only the positive
     * button opens the store page.
     */
    public class EvalListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON1) {
                String url = "market://details?id=net.obdefen.myojiSengokuEn";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    /**
     * アップデート
     */
    void update() {
        // While any dialog or hand-off is pending, the whole tick is skipped: no event, no seller
        // check, no login bonus.
        if (isEvent) {
            return;
        }
        long currentTime = java.lang.System.currentTimeMillis();

        myojiSengokuUserData.getMaxIne();
        myojiSengokuUserData.getMaxIne2();
        // Each reduction is a percentage summed over both maps and capped at 90. The imperial
        // reduction is first multiplied by 1.5, so a raw 40 becomes 60. At the cap, an interval
        // shrinks to a tenth of its base length.
        int bugai = (int) (myojiSengokuUserData.getDecreaseVisit() + myojiSengokuUserData.getDecreaseVisit2());
        int yamato = (int) ((myojiSengokuUserData.getDecreaseYamato() + myojiSengokuUserData.getDecreaseYamato2()) * 1.5);
        myojiSengokuUserData.getDecreaseGod();
        myojiSengokuUserData.getDecreaseGod2();
        int battle = (int) (myojiSengokuUserData.getDecreaseBattle() + myojiSengokuUserData.getDecreaseBattle2());
        if (bugai >= 90) {
            bugai = 90;
        }
        if (yamato >= 90) {
            yamato = 90;
        }
        if (battle >= 90) {
            battle = 90;
        }

        // The population gates several event branches below and is captured by the login-bonus
        // dialog.
        int population = myojiSengokuUserData.getPopulation();

        // With no stored lastCommingUpTime this stays 0, which makes the revolt branch eligible, from a
        // population of 5, whenever none of the branches above it is taken.
        long aroundEvent = 0;
        if (settings.getLong("lastCommingUpTime", 0) != 0) {
            aroundEvent = settings.getLong("lastCommingUpTime", 0);
        }

        // ログインボーナス
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The date becomes an integer in yyyyMMdd form, so a later day always gives a larger
        // number. The login-bonus comparison and the remainder tests below rely on that.
        int currentDate = Integer.parseInt(sdf.format(new Date()));
        // The first tick ever only stores today, so the login bonus starts from the next calendar
        // day.
        if (settings.getInt("loginBonusDate", 0) == 0) {
            // 初回はボーナスなし
            editor.putInt("loginBonusDate", currentDate);
            editor.commit();
        }

        // The missionary comes only if neither map has a church: the second map's church list is
        // checked only when the first is empty.
        List<Map> church = myojiSengokuUserData.getChurch();
        if (church == null || church.size() == 0) {
            church = myojiSengokuUserData.getChurch2();
        }

        int officeRank = 0;
        if (settings.getInt("officeRank", 0) != 0) {
            officeRank = settings.getInt("officeRank", 0);
        }

        // The seller wakes once, at least two minutes after bootTime. The random 2-to-9-minute
        // delay is drawn again on every tick. A missing bootTime reads as 0, which makes the
        // seller wake on the first tick.
        if (!settings.getBoolean("seller", false) && (
                (settings.getLong("bootTime", 0)
                        + ((int) (2 + (Math.random() * 8)) * 60 * 1000)
                        < currentTime && purchaseBuilding == null))) {
            // 行商目覚め(初回は2-10分)
            ((ImageButton) findViewById(R.id.sellerImageButton)).setVisibility(View.VISIBLE);
            editor.putBoolean("seller", true);
            editor.commit();
        }


        // Tribute from conquered villages needs at least one village under control, summed over
        // all six stages.
        int underControllAroundVillageCount =
                myojiSengokuUserData.getUnderControllAroundVillage() + myojiSengokuUserData.getUnderControllAroundVillage2() +
                        myojiSengokuUserData.getUnderControllAroundVillage3() + myojiSengokuUserData.getUnderControllAroundVillage4() +
                        myojiSengokuUserData.getUnderControllAroundVillage5() + myojiSengokuUserData.getUnderControllAroundVillage6();


        // The review clock is seeded at the first tick. 30L keeps the 30-day gap of 2,592,000,000
        // ms, above the int maximum, in long arithmetic.
        if (settings.getLong("evalDialogTime",0) == 0) {
            editor.putLong("evalDialogTime", currentTime);
            editor.commit();
        }
        long evalDialogTime = settings.getLong("evalDialogTime",0);

        // 茶会場
        int teaHallCount = myojiSengokuUserData.getBuildingCount(573) + myojiSengokuUserData.getBuildingCount2(573);

        // 評価ダイアログ
        if (evalDialogTime + 30L * 24 * 60 * 60 * 1000 < currentTime && purchaseBuilding == null
                && !moving && !breaking) {
            // The chain below is ordered by priority. Every branch also requires no pending
            // purchase, move or break, so at most one event starts per tick.
            isEvent = true;

            final Dialog dialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.review_dialog);

            // Both store buttons leave the dialog open, and isEvent stays set until the close
            // button is pressed.
            dialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = "market://details?id=net.obdefen.myojiSengokuEn";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });

            dialog.findViewById(R.id.reviewButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String url = "market://details?id=net.obdefen.myojiSengokuEn";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });

            // 閉じるボタン
            dialog.findViewById(R.id.reviewCloseButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    isEvent = false;
                }
            });
            dialog.show();

            // The review clock is reset as soon as the dialog is shown, not when it is closed.
            editor.putLong("evalDialogTime", currentTime);
            editor.commit();


        // 侵略
        } else if (battleTime + 900000 - (battle * 900000 / 100) < currentTime && purchaseBuilding == null
                && !moving && !breaking) {

            // Invasion base is 15 minutes (900,000 ms), shortened by the battle percentage.
            // Example: battle 30 gives 900,000 - 270,000 = 630,000 ms. At the cap of 90 it is
            // 90,000 ms. The product stays below 81,000,000, so int arithmetic is enough.
            isEvent = true;
            if (shortSoundEvent != null && settings.getString("music", "1").equals("1")) {
                try {
                    shortSoundEvent.start();
                    shortSoundEvent.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            List<Map> list = myojiSengokuUserData.getIncreaseItems();
            boolean bonChu = false;
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (Integer.parseInt(list.get(i).get("item_id").toString()) == 346) {
                        bonChu = true;
                    }
                }
            }

            // An invasion by the other army happens only at rank exactly 297, when item 346 is not
            // among the increase items, and with a one-in-ten draw. Otherwise the regular
            // BattleActivity opens.
            if (officeRank == 297 && bonChu == false &&
                    ((Math.random() * 10) < 1)) {

                // 明軍
                new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                .setCancelable(false)
                .setTitle("")
                .setMessage("Ming enemy have appeared at your village")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // battleTime is stored only on OK. finish() follows, so the next onCreate
                        // reads the new value from prefs.
                        editor.putLong("battleTime", java.lang.System.currentTimeMillis());
                        editor.commit();
                        // 侵略画面
                        Intent intent = new Intent(VillageActivity.this, ChinaBattleActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).show().setCanceledOnTouchOutside(false);
            } else {

                new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                .setCancelable(false)
                .setTitle("")
                .setMessage("The enemy have appeared at your village")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putLong("battleTime", java.lang.System.currentTimeMillis());
                        editor.commit();
                        // 侵略画面
                        Intent intent = new Intent(VillageActivity.this, BattleActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).show().setCanceledOnTouchOutside(false);
            }

        } else if (visitTime + 1200000 - (bugai * 1200000 / 100) < currentTime && purchaseBuilding == null
                && !moving && !breaking) {

            // 旅の人
            isEvent = true;
            // Traveller base is 20 minutes (1,200,000 ms), shortened by the visit percentage: 50
            // gives 600,000 ms. Unlike the other events, the clock is reset at once, in both the
            // field and prefs, not on OK.
            this.visitEvent();
            visitTime = currentTime;
            editor.putLong("visitTime", currentTime);
            editor.commit();

        } else if (aroundEvent + 172800000 < currentTime && purchaseBuilding == null
                && !moving && !breaking && population >= 5) {

            // 暴徒化
            // The revolt branch is taken 172,800,000 ms (2 days) after lastCommingUpTime, from a
            // population of 5.
            isEvent = true;
            // revoltEvent itself writes lastCommingUpTime, and with it the gap before the next
            // revolt. The field set next is not what this branch checks.
            revoltEvent();
            revoltTime = currentTime;

        } else if (population > 100 && officeRank < 296
                && imperialTime + 1209600000 - ((yamato * 1209600000L) / 100L) < currentTime
                && purchaseBuilding == null && !moving && !breaking) {

            // The imperial messenger needs a population above 100 and a rank below 296. Its 14-day
            // base is shortened by yamato. Example: 60 gives 1,209,600,000 - 725,760,000 =
            // 483,840,000 ms, 5.6 days. The long multiplication matters here, since 90 ×
            // 1,209,600,000 overflows an int.
            isEvent = true;

            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A messenger from the Imperial Court has arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("imperialTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 勅使画面
                    Intent intent = new Intent(VillageActivity.this, ImperialActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);

        } else if (comeOverTime + 1209600000 < currentTime && purchaseBuilding == null
                && !moving && !breaking) {
            // Comes every 14 days (1,209,600,000 ms) with no population or building requirement.
            isEvent = true;

            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("Dutchmen have arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("comeOverTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 南蛮人画面
                    Intent intent = new Intent(VillageActivity.this, ComeOverActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (population > 600 && southSeaTime + 2592000000L < currentTime && purchaseBuilding == null
                && !moving && !breaking) {
            // Needs a population above 600. The 30-day interval, 2,592,000,000 ms, needs the L
            // suffix to stay a long.
            isEvent = true;

            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A European has arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("southSeaTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 南海人画面
                    Intent intent = new Intent(VillageActivity.this, SouthSeaActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (population > 1100 && missionaryTime + 4320000000L < currentTime && purchaseBuilding == null
                && !moving && !breaking && (church == null || church.size() == 0)) {
            // Needs a population above 1100 and no church on either map. The interval is 50 days,
            // 4,320,000,000 ms.
            isEvent = true;

            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A missionary has arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("missionaryTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 宣教師画面
                    Intent intent = new Intent(VillageActivity.this, MissionaryActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (noTime + 1296000000L < currentTime && purchaseBuilding == null
                && !moving && !breaking && myojiSengokuUserData.isOwnedItem(154) &&
                (myojiSengokuUserData.isOwnedBuilding(149) || myojiSengokuUserData.isOwnedBuilding2(149))) {
            // 勧進能
            isEvent = true;
            // Comes every 15 days (1,296,000,000 ms). It needs item 154 owned and building 149 on
            // either map.
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A Noh performance will be held at your village")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("noTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 能画面
                    Intent intent = new Intent(VillageActivity.this, NoActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (teaTime + 1728000000L < currentTime && purchaseBuilding == null
                && !moving && !breaking && (myojiSengokuUserData.isOwnedBuilding(134)
                || myojiSengokuUserData.isOwnedBuilding(135) || myojiSengokuUserData.isOwnedBuilding(136)
                || myojiSengokuUserData.isOwnedBuilding(137) || myojiSengokuUserData.isOwnedBuilding(390)
                || myojiSengokuUserData.isOwnedBuilding(391) || myojiSengokuUserData.isOwnedBuilding(392)
                || myojiSengokuUserData.isOwnedBuilding(393) || myojiSengokuUserData.isOwnedBuilding(549)
                || myojiSengokuUserData.isOwnedBuilding(550) || myojiSengokuUserData.isOwnedBuilding(551)
                || myojiSengokuUserData.isOwnedBuilding(552)
                || myojiSengokuUserData.isOwnedBuilding2(134)
                || myojiSengokuUserData.isOwnedBuilding2(135) || myojiSengokuUserData.isOwnedBuilding2(136)
                || myojiSengokuUserData.isOwnedBuilding2(137) || myojiSengokuUserData.isOwnedBuilding2(390)
                || myojiSengokuUserData.isOwnedBuilding2(391) || myojiSengokuUserData.isOwnedBuilding2(392)
                || myojiSengokuUserData.isOwnedBuilding2(393) || myojiSengokuUserData.isOwnedBuilding2(549)
                || myojiSengokuUserData.isOwnedBuilding2(550) || myojiSengokuUserData.isOwnedBuilding2(551)
                || myojiSengokuUserData.isOwnedBuilding2(552))) {
            // Comes every 20 days (1,728,000,000 ms). Any one of the twelve listed building ids on
            // either map is enough.
            isEvent = true;
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A tea party will be held at your village")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("teaTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 茶会画面
                    Intent intent = new Intent(VillageActivity.this, TeaActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);

        } else if (festivalTime + 864000000 < currentTime && purchaseBuilding == null
                && !moving && !breaking && (myojiSengokuUserData.isOwnedBuilding(194)
                || myojiSengokuUserData.isOwnedBuilding(195) || myojiSengokuUserData.isOwnedBuilding2(194)
                || myojiSengokuUserData.isOwnedBuilding2(195))) {
            // Comes every 10 days, 864,000,000 ms, which still fits an int literal. It needs
            // building 194 or 195 on either map.
            isEvent = true;
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A festival is being held in your village")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("festivalTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 祭り画面
                    Intent intent = new Intent(VillageActivity.this, FestivalActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);


        } else if (dangoTime + 518400000 < currentTime && purchaseBuilding == null && !moving
                && !breaking && currentDate % 7 == 1 && (myojiSengokuUserData.isOwnedBuilding(260)
                || myojiSengokuUserData.isOwnedBuilding2(260))) {
            // だんご
            isEvent = true;
            // The four produce events need remainders 1, 2, 3 and 5 of the yyyyMMdd number divided
            // by 7, so at most one of them is eligible on a given day. When a month ends, the
            // number jumps by more than one, so the remainders do not cycle evenly across months.
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A dango seller has arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("dangoTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // だんご画面
                    Intent intent = new Intent(VillageActivity.this, DangoActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (fruitsTime + 518400000 < currentTime && purchaseBuilding == null && !moving
                && !breaking && currentDate % 7 == 2 && (myojiSengokuUserData.isOwnedBuilding(212) ||
                        myojiSengokuUserData.isOwnedBuilding2(212))) {
            // 果物
            isEvent = true;
            // Fruit visitor: remainder 2, building 212 on either map, and at least 6 days since
            // the fruit clock.
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A villager has arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("fruitsTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 果物画面
                    Intent intent = new Intent(VillageActivity.this, FruitsActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (wellTime + 518400000 < currentTime && purchaseBuilding == null && !moving
                && !breaking && currentDate % 7 == 3 && (myojiSengokuUserData.isOwnedBuilding(324) ||
                        myojiSengokuUserData.isOwnedBuilding2(324))) {
            // 井戸
            isEvent = true;
            // Well visitor: remainder 3, building 324 on either map, and at least 6 days since the
            // well clock.
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A villager has arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("wellTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 水画面
                    Intent intent = new Intent(VillageActivity.this, WellActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (vegetableTime + 518400000 < currentTime && purchaseBuilding == null && !moving
                && !breaking && currentDate % 7 == 5 && (myojiSengokuUserData.isOwnedBuilding(325) ||
                        myojiSengokuUserData.isOwnedBuilding2(325))) {
            // 野菜
            isEvent = true;
            // Vegetable visitor: remainder 5, building 325 on either map, and at least 6 days
            // since the vegetable clock.
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A villager has arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("vegetableTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 野菜画面
                    Intent intent = new Intent(VillageActivity.this, VegetableActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (taxTime + 2592000000L < currentTime && purchaseBuilding == null &&
                !moving && !breaking && underControllAroundVillageCount > 0) {
            // Tribute comes every 30 days once at least one village is under control. The seeding
            // in onCreate makes the first one due a day after first launch.
            isEvent = true;
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A messenger has arrived from a conquered country")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("taxTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 貢納画面
                    Intent intent = new Intent(VillageActivity.this, TaxActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (teaHallCount != 0 && taxGroupTime + 1209600000L < currentTime && purchaseBuilding == null &&
                !moving && !breaking) {
            // Group tribute comes every 14 days while building 573 stands on either map.
            isEvent = true;
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("The tribute class have arrived")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("taxGroupTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 集団貢納画面
                    Intent intent = new Intent(VillageActivity.this, TaxGroupActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (orangeTime + 604800000L < currentTime && purchaseBuilding == null &&
                !moving && !breaking && (myojiSengokuUserData.isOwnedBuilding(576) ||
                        myojiSengokuUserData.isOwnedBuilding2(576))) {
            // The orange messenger comes every 7 days (604,800,000 ms) while building 576 stands
            // on either map.
            isEvent = true;
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A messenger has arrived from a conquered country")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("orangeTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // みかんの画面
                    Intent intent = new Intent(VillageActivity.this, OrangeActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (peachTime + 604800000L < currentTime && purchaseBuilding == null &&
                !moving && !breaking && (myojiSengokuUserData.isOwnedBuilding(577) ||
                        myojiSengokuUserData.isOwnedBuilding2(577))) {
            // The peach messenger comes every 7 days while building 577 stands on either map.
            isEvent = true;
            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle("")
            .setMessage("A messenger has arrived from a conquered country")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    editor.putLong("peachTime", java.lang.System.currentTimeMillis());
                    editor.commit();
                    // 桃の画面
                    Intent intent = new Intent(VillageActivity.this, PeachActivity.class);
                    startActivity(intent);
                    finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        } else if (currentDate > settings.getInt("loginBonusDate", 0) &&
                purchaseBuilding == null && !moving && !breaking) {

            // ボーナス還元
            isEvent = true;
            // The login bonus sits near the end of the chain, so any due event ahead of it
            // postpones the bonus to a later tick of the same day. It pays 500 rice, or 3000 on
            // the 1st or the 15th of the month.
            long loginBonus = 500;
            String via = "Login bonuses";
            final Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.DATE) == 1 || calendar.get(Calendar.DATE) == 15) {
                via = "Special login bonuses";
                loginBonus = 3000;
            }

            long ineTemp = IneCrypt.getInePoints(this);
            IneCrypt.setInePoints(this, (ineTemp + loginBonus));
            editor.commit();

            myojiSengokuUserData.insertIneUseHistory("2", via, "", "ine0.png",
                    loginBonus, (ineTemp + loginBonus));

            ((TextView)findViewById(R.id.ineTextView)).setText((ineTemp + loginBonus) + "\nRice");

            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
            .setCancelable(false)
            .setTitle(via)
            .setMessage("You have received " + loginBonus + " Rice! (" + via + ")")
            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                // After the bonus, a villager visits if the population is above 5 and the date
                // number is divisible by 3. Otherwise isEvent is cleared here, since no further
                // dialog will do it.
                public void onClick(DialogInterface dialog, int which) {
                    // 村人訪問
                    if (population > 5 && currentDate % 3 == 0) {
                        new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                        .setCancelable(false)
                        .setTitle("")
                        .setMessage("A villager has arrived")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 村人画面
                                Intent intent = new Intent(VillageActivity.this, VillagerActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

                    } else {
                        isEvent = false;
                    }
                }
            }).show().setCanceledOnTouchOutside(false);

            // The bonus date is stored as soon as the dialog is shown, so later ticks that day
            // fail the date comparison.
            editor.putInt("loginBonusDate", Integer.parseInt(sdf.format(new Date())));
            editor.commit();

        } else if (comeFamousTime + 1209600000 < currentTime && purchaseBuilding == null &&
                !moving && !breaking) {
            // 有名人訪問
            isEvent = true;
            // comeFamousId holds the last famous figure recruited, so the next visitor is id + 1.
            // With no more figures in master data, the flag is cleared and the clock stays as it
            // was, so this branch is tried again on every tick that reaches it.
            int famousId = settings.getInt("comeFamousId", 0);

            final Map famous = myojiSengokuData.getComeFamous(famousId + 1);
            if (famous == null || famous.size() == 0) {
                isEvent = false;
            } else {
                new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                .setCancelable(false)
                .setTitle("")
                .setMessage(famous.get("myoji") + " " + famous.get("namae") + " has arrived")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The clock is stored only on OK. The next figure's id goes to
                        // ComeFamousActivity as an extra.
                        editor.putLong("comeFamousTime", java.lang.System.currentTimeMillis());
                        editor.commit();
                        // 有名人画面
                        Intent intent = new Intent(VillageActivity.this, ComeFamousActivity.class);
                        intent.putExtra("myoji", famous.get("myoji").toString());
                        intent.putExtra("namae", famous.get("namae").toString());
                        intent.putExtra("comeFamousId", (famousId + 1));
                        startActivity(intent);
                        finish();
                    }
                }).show().setCanceledOnTouchOutside(false);
                // 家臣登用
                for (int i = 1; i <= famousId; i++) {
                    // Adds a type "18" history entry for every figure already recruited that lacks
                    // one. The existence check keeps repeated visits from writing duplicates.
                    Map joinedFamous = myojiSengokuData.getComeFamous(i);
                    if (!myojiSengokuUserData.isVillageHistoryExist(
                            joinedFamous.get("myoji").toString() + " "
                                    + joinedFamous.get("namae").toString() + " has joined your village!", "18")) {
                        myojiSengokuUserData.insertVillageHistory(
                                joinedFamous.get("myoji").toString() + " "
                                        + joinedFamous.get("namae").toString() + " has joined your village!", "18", 0);
                    }
                }

            }
        }
    }

    /**
     * Offers a random family as new villagers. Refusing only closes the dialogs. Accepting adds
     * one resident when there is room; when the village is full, it offers to buy a house, which
     * hands over to purchase mode.
     */
    void visitEvent() {

        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        if (shortSoundEvent != null && settings.getString("music","1").equals("1")) {
            try {
                shortSoundEvent.start();
                shortSoundEvent.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 対象家名を選ぶ
        int randomNameId = (int) (Math.random() * 9999) + 1;
        // The random id runs from 1 to 9999. It selects a surname by rank and also picks the
        // adjective in the message.
        final String myoji = myojiSengokuData.getMyojiByRank(randomNameId);

        String string = "";

        // Below 1000 the family is called prestigious and above 5000 rare. For 1000 to 5000 the
        // word is empty.
        if (randomNameId < 1000) {
            string = "prestigious";
        } else if (randomNameId > 5000) {
            string = "rare";
        }
        new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
        .setCancelable(false)
        .setTitle("")
        .setMessage("The " + string + " family of " + myoji + " has arrived from a neighbouring village. They wish to live here, what will you do?")
        .setNegativeButton("Reject them", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new AlertDialog.Builder(
                        new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                .setCancelable(false)
                .setTitle("")
                .setMessage("The " + myoji + " family have hobbled on back to where they came from")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isEvent = false;
                    }
                }).show().setCanceledOnTouchOutside(false);
            }
        })
        .setPositiveButton("Accept them as your villagers", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The capacity is read again when the player accepts, not when the family arrives.
                int populationLimit = myojiSengokuUserData.getMaxPopulation() + myojiSengokuUserData.getMaxPopulation2();

                if (myojiSengokuUserData.getPopulation() < populationLimit) {

                    myojiSengokuUserData.insertResident(myoji, 1, "1", "0");
                    new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                    .setCancelable(false)
                    .setTitle("")
                    .setMessage("The " + myoji + " family have joined your village!")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isEvent = false;
                        }
                    }).show().setCanceledOnTouchOutside(false);
                    myojiSengokuUserData.insertVillageHistory("The " + myoji + " family have joined your village!", "16");
                } else {
                    // 人口上限
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
                    // The builder is kept in a final variable so that the "not enough rice" OK can
                    // call show() on it again. Each call builds a new dialog with the same three
                    // choices.
                    final AlertDialog.Builder alertView = builder
                            .setCancelable(false)
                            .setTitle("")
                            .setMessage("There’s not enough housing for any more villagers. There’s a merchant in town, would you like to build more housing?");
                    alertView.setNegativeButton("Give up", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new AlertDialog.Builder(
                                    new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                            .setCancelable(false)
                            .setTitle("")
                            .setMessage("The " + myoji + " family have hobbled on back to where they came from")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    isEvent = false;
                                }
                            }).show().setCanceledOnTouchOutside(false);
                        }
                    }).setNeutralButton("Charge Rice for next time", new DialogInterface.OnClickListener() {
                        // Leaves for the charge screen. The family is not kept for later.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(VillageActivity.this, ChargeActivity.class);
                            startActivity(intent);
                            finish();
                            isEvent = false;
                        }
                    }).setPositiveButton("Build a house (2000 Rice)", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only checks for 2000 rice; nothing is deducted here. The house
                            // becomes purchaseBuilding, so putListener charges its item_price when
                            // it is placed. The resident fields make that same placement add the
                            // family as one resident of kind "1".
                            if (IneCrypt.getInePoints(VillageActivity.this) < 2000) {
                                new AlertDialog.Builder(
                                        new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                                .setCancelable(false)
                                .setTitle("")
                                .setMessage("You don’t have enough rice")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertView.show();
                                    }
                                }).show().setCanceledOnTouchOutside(false);
                            } else {
                                // 家の配置
                                purchaseBuilding = myojiSengokuData.getItem(88);
                                ((TextView)findViewById(R.id.putTextView)).setVisibility(View.VISIBLE);
                                ((Button)findViewById(R.id.putButton)).setVisibility(View.VISIBLE);
                                insertResidentMyoji = myoji;
                                insertResidentNum = 1;
                                insertResidentKind = "1";
                                
                                isEvent = false;
                            }
                        }
                    }).show().setCanceledOnTouchOutside(false);
                }
            }
        }).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Makes a random family revolt, costing rice and residents. It sets lastCommingUpTime, the
     * clock that update() compares against a 2-day gap (172,800,000 ms).
     */
    void revoltEvent() {
        SharedPreferences.Editor editor = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).edit();

        final String myoji = myojiSengokuUserData.getRevolutionResident();
        if (myoji == null || myoji.length() == 0) {
            // 存在しない場合
            isEvent = false;
            // No family to revolt: the clock is set to the current time, so the next try comes two
            // full days later.
            editor.putLong("lastCommingUpTime", java.lang.System.currentTimeMillis());
            editor.commit();
            return;
        }

        new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
        .setCancelable(false)
        .setTitle("")
        .setMessage("The " + myoji + " family have revolted")
        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
            // Besides writing the losses, this OK sets lastCommingUpTime to now minus 155,520,000
            // ms (18 × 24 × 60 × 60 × 100). Against update()'s 172,800,000 ms gap, the next revolt
            // can come 17,280,000 ms, 4.8 hours, later.
            public void onClick(DialogInterface dialog, int which) {
                // 村の履歴に記録
                myojiSengokuUserData.insertVillageHistory("The " + myoji + " family have revolted", "24");
                // 可能な範囲で米とか死人とか消滅
                long decreaseIP = (int) (Math.random() * 90) + 10;
                long ineTemp = IneCrypt.getInePoints(VillageActivity.this);
                if (decreaseIP > ineTemp) {
                    decreaseIP = ineTemp;
                }
                // Loses 1 to 4 residents, capped at the family's size. A family of 2 never loses
                // 3.
                int decreasePopulation = (int) (Math.random() * 4) + 1;
                int maxDecrease = myojiSengokuUserData.getMyojiPopulation(myoji);
                if (decreasePopulation > maxDecrease) {
                    decreasePopulation = maxDecrease;
                }
                // The history row is written now, but the rice and residents change only on the
                // second dialog's OK.
                myojiSengokuUserData.insertIneUseHistory("6", "Revolted", "", "ine0.png", -decreaseIP, (ineTemp - decreaseIP));

                final int decreasePopulationF = decreasePopulation;
                final long decreaseIPfinal = decreaseIP;

                new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                .setCancelable(false)
                .setTitle("")
                .setMessage("You have lost " + decreaseIP + " Rice and have lost " + decreasePopulation + " person")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isEvent = false;
                        // When the loss equals the whole family, the surname is deleted instead of
                        // decremented.
                        if (decreasePopulationF == maxDecrease) {
                            myojiSengokuUserData.deleteMyoji(myoji);
                        } else {
                            myojiSengokuUserData.decreaseResident(myoji, decreasePopulationF);
                        }
                        IneCrypt.setInePoints(VillageActivity.this, (ineTemp - decreaseIPfinal));
                        editor.commit();
                        ((TextView)findViewById(R.id.ineTextView)).setText((ineTemp - decreaseIPfinal) + "\nRice");
                    }
                }).show().setCanceledOnTouchOutside(false);
                // 攻撃後はクールタイム
                editor.putLong("lastCommingUpTime", java.lang.System.currentTimeMillis() - 18 * 24 * 60 * 60 * 100);
                editor.commit();
            }
        }).show().setCanceledOnTouchOutside(false);
    }

    /**
     * The isometric village grid. It sits inside a BothScrollView that scrolls both ways, draws
     * each cell back to front, and maps taps back to cells for the purchase, destroy and move
     * modes.
     */
    public class VillageView extends View {
        private SurfaceHolder holder = null;
        private int width;
        private int height;
        private int adHeight;
        private float scaledDensity;

        Paint paint;
        private Context context;

        /**
         * Keeps the display density to convert between dp and pixels. onDraw reads it again and
         * onTouchEvent divides by it.
         */
        public VillageView(Context context) {
            super(context);
            this.context = context;
            this.setFocusable(true);
            this.requestFocus();
            this.setDrawingCacheEnabled(false);
            paint = new Paint();
            paint.setAntiAlias(true);

            // ディスプレイの密度を取得
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            scaledDensity = metrics.density;

        }

        /**
         * Draws the whole grid on every call. Any exception stops that pass and prints a stack
         * trace, so the rest of the grid is not drawn until the next invalidate.
         */
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);

                // A density of 0 keeps the previous value, so later scaling never multiplies by
                // zero.
                if (metrics.density != 0) {
                    scaledDensity = metrics.density;
                }

                // 奥から(0,0),(1,0),(0,1);
                int originX = (int) (((mapSize - 1) * 32) * scaledDensity);
                int placeX = originX;
                int placeY = 0;
                int belowPix = 0;

                // Each bitmap is drawn at half its pixel size times the density, so the image size
                // sets the cell footprint. Neighbouring cells are 32 dp apart across and 16 dp
                // apart down.
                Map building;
                Bitmap bitmap;
                InputStream is;

                // Rows are drawn from back to front and cells left to right, so nearer cells are
                // painted over farther ones.
                for (int yLoop = 0; yLoop < mapSize; yLoop++) {
                    for (int xLoop = 0; xLoop < mapSize; xLoop++) {

                        // A building takes the cell. Failing that, a pending purchase or move
                        // target marked on this cell is drawn, and otherwise the empty tile. While
                        // a move is pending, the building also still shows at its old cell,
                        // because buildings changes only when it is put down.
                        building = getBuilding(xLoop, yLoop);
                        if (building == null) {

                            if (purchaseBuilding != null && purchaseBuilding.get("buildingX") != null
                                    && purchaseBuilding.get("buildingY") != null &&
                                    Integer.parseInt(purchaseBuilding.get("buildingX").toString()) == xLoop
                                    && Integer.parseInt(purchaseBuilding.get("buildingY").toString()) == yLoop) {

                                // On a cache miss the image is decoded in the default config and
                                // cached, so each item is decoded once per activity.
                                if (buildingBitmapMap.get(new Integer(purchaseBuilding.get("item_id").toString())) != null) {
                                    bitmap = buildingBitmapMap.get(new Integer(purchaseBuilding.get("item_id").toString()));
                                } else {
                                    is = getResources().getAssets().open("item/4/" + purchaseBuilding.get("item_image").toString());
                                    bitmap = BitmapFactory.decodeStream(is);
                                    buildingBitmapMap.put(new Integer(purchaseBuilding.get("item_id").toString()), bitmap);
                                    is.close();
                                }
                            } else if (movingBuilding != null && movingBuilding.get("buildingX") != null
                                    && movingBuilding.get("buildingY") != null &&
                                    Integer.parseInt(movingBuilding.get("buildingX").toString()) == xLoop
                                    && Integer.parseInt(movingBuilding.get("buildingY").toString()) == yLoop) {

                                if (buildingBitmapMap.get(new Integer(movingBuilding.get("item_id").toString())) != null) {
                                    bitmap = buildingBitmapMap.get(new Integer(movingBuilding.get("item_id").toString()));
                                } else {
                                    is = getResources().getAssets().open("item/4/" + movingBuilding.get("item_image").toString());
                                    bitmap = BitmapFactory.decodeStream(is);
                                    buildingBitmapMap.put(new Integer(movingBuilding.get("item_id").toString()), bitmap);
                                    is.close();
                                }
                            } else {
                                bitmap = buildingBitmapMap.get(0);
                            }

                        } else {

                            if (buildingBitmapMap.get(new Integer(building.get("item_id").toString())) != null) {
                                bitmap = buildingBitmapMap.get(new Integer(building.get("item_id").toString()));
                            } else {
                                is = getResources().getAssets().open("item/4/" + building.get("item_image").toString());
                                bitmap = BitmapFactory.decodeStream(is);
                                buildingBitmapMap.put(new Integer(building.get("item_id").toString()), bitmap);
                                is.close();
                            }
                        }

                        // 画面の奥から手前に重ねていく
                        canvas.drawBitmap(bitmap,
                                new Rect(0, 0, bitmap.getWidth()-1, bitmap.getHeight()-1),
                                new RectF(placeX, placeY, placeX + bitmap.getWidth() * scaledDensity/2, placeY + bitmap.getHeight() * scaledDensity/2),
                                paint);

                        // 次
                        if ((xLoop + 1) % mapSize == 0) {
                            // 右から左に
                            placeX = originX - (int) (32 * (mapSize * yLoop + xLoop + 1) / mapSize * scaledDensity);
                            // At the end of a row, xLoop is mapSize - 1, so (mapSize × yLoop +
                            // xLoop + 1) / mapSize equals yLoop + 1. The next row therefore starts
                            // 32 × (yLoop + 1) dp left of the origin and 16 × (yLoop + 1) dp down.
                            // Example: mapSize 5, density 2 puts row 1 at x = 256 - 64 = 192 and y
                            // = 32.
                            int x0 = 16 * (mapSize * yLoop + xLoop + 1) / mapSize;
                            placeY = belowPix + (int) (x0 * scaledDensity);
                        } else {
                            // 右へ右へ
                            placeX = placeX + (int) (32 * scaledDensity);
                            // Within a row, each cell steps right and down, which gives the
                            // diagonal layout.
                            placeY = placeY + (int) (16 * scaledDensity);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Hardware acceleration starts with API 11. A software layer keeps this view's drawing
            // on the software path there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        /**
         * Forces an exact size of mapSize × 64 dp by (mapSize + 1) × 32 dp, grown to the current
         * size when that is larger. Example: mapSize 5 at density 2 gives 640 by 384 px.
         */
        protected void onMeasure(int widthSpec, int heightSpec) {
            int sizeX = (int) (mapSize * 64 * scaledDensity);
            int sizeY = (int) ((mapSize + 1) * 32 * scaledDensity);
            if (sizeX < getWidth()) {
                 sizeX = getWidth();
            }
            if (sizeY < getHeight()) {
                sizeY = getHeight();
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(sizeX, MeasureSpec.EXACTLY)
                    , MeasureSpec.makeMeasureSpec(sizeY, MeasureSpec.EXACTLY));
            // After measuring, the scroll view is moved so the middle of the grid sits in the
            // middle of the screen.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;

            // 表示中央に持っていく
            ((BothScrollView) VillageActivity.this.findViewById(R.id.scrollView)).scrollTo((villageView.getWidth() / 2) - (screenWidth / 2), 0);
        }

        /**
         * Touch position in dp. Dividing by density lets the hit test use the same dp constants as
         * the drawing.
         */
        private float pointx;
        private float pointy;

        private static final int INVALID_POINTER = -1;

        private float mLastMotionY;

        private float mLastMotionX;
        private boolean mIsBeingDragged = false;
        private int mActivePointerId = INVALID_POINTER;

        /**
         * Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
         * coming to this view, so the ACTION_UP handled here arrives.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                pointx = ev.getX() / scaledDensity;
                pointy = ev.getY() / scaledDensity;

                // 選択モード中か
                if (purchaseBuilding != null && purchaseBuilding.size() != 0) {
                    // The cell is found by two diagonal bands, each 32 dp wide. The first band
                    // fixes the x cell and the second the y cell. Example: mapSize 5 and a tap at
                    // (160, 112) dp give 96 < 112 < 128 in both bands, so cell (2,2).
                    for (int outerXloop = 0; outerXloop < mapSize; outerXloop++) {
                        for (int innerYloop = 0; innerYloop < mapSize; innerYloop++) {

                            if (pointy > (-0.5f * pointx + 16 * mapSize + 32 + outerXloop * 32)
                                    && pointy < (-0.5f * pointx + 16 * mapSize + 32 + 32 + outerXloop * 32)) {
                                if (pointy > (0.5f * pointx + 32 - 16 * mapSize + innerYloop * 32)
                                        && pointy < (0.5f * pointx + 32 - 16 * mapSize + 32 + innerYloop * 32)) {

                                    Map building = getBuilding(outerXloop, innerYloop);
                                    // A tap on an occupied cell is consumed without moving the
                                    // marker, and the search stops at the first matching cell.
                                    if (building == null) {
                                        purchaseBuilding.put("buildingX", outerXloop);
                                        purchaseBuilding.put("buildingY", innerYloop);
                                        invalidate();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                } else if (breaking) {
                    // 解体モード
                    for (int outerXloop = 0; outerXloop < mapSize; outerXloop++) {
                        for (int innerYloop = 0; innerYloop < mapSize; innerYloop++) {

                            if (pointy > (-0.5f * pointx + 16 * mapSize + 32 + outerXloop * 32)
                                    && pointy < (-0.5f * pointx + 16 * mapSize + 32 + 32 + outerXloop * 32)) {
                                if (pointy > (0.5f * pointx + 32 - 16 * mapSize + innerYloop * 32)
                                        && pointy < (0.5f * pointx + 32 - 16 * mapSize + 32 + innerYloop * 32)) {

                                    // Destroy mode asks for confirmation first. Cancel leaves
                                    // breaking on, so another building can be tapped.
                                    final Map building = getBuilding(outerXloop, innerYloop);
                                    if (building != null) {

                                        final int positionX = outerXloop;
                                        final int positionY = innerYloop;

                                        new AlertDialog.Builder(
                                                new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                                        .setCancelable(false)
                                        .setTitle(building.get("item_name").toString())
                                        .setMessage("Do you wish to destroy " + building.get("item_name").toString() + "?")
                                        .setNegativeButton("Cancel", null)
                                        .setPositiveButton(
                                                "Destroy",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog, int which) {
                                                        // Deletes by position on the current map. The sound,
                                                        // the list reload and the mode exit follow in the
                                                        // same click.
                                                        if (mapNo == 1) {
                                                            myojiSengokuUserData
                                                            .deleteBuilding(positionX, positionY);
                                                        } else {
                                                            myojiSengokuUserData
                                                            .deleteBuilding2(positionX, positionY);
                                                        }
                                                        SharedPreferences settings = getSharedPreferences(getText(
                                                                R.string.prefs_name).toString(), MODE_PRIVATE);

                                                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                                        int rm = audioManager.getRingerMode();
                                                        // 音OK
                                                        if (shortSound != null && settings.getString("music","1").equals("1")) {
                                                            try {
                                                                shortSound.start();
                                                                shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                                    public void onCompletion(MediaPlayer mp) {
                                                                    }
                                                                });
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        if (mapNo == 1) {
                                                            buildings = myojiSengokuUserData.getBuilding();
                                                        } else {
                                                            buildings = myojiSengokuUserData.getBuilding2();
                                                        }
                                                        // One destroy ends destroy mode. The break button
                                                        // has to be pressed again for the next.
                                                        breaking = false;
                                                        ((TextView)VillageActivity.this.findViewById(R.id.putTextView)).setVisibility(View.INVISIBLE);
                                                        villageView.invalidate();

                                                    }
                                                }).show().setCanceledOnTouchOutside(false);
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                } else if (moving) {
                    // 移動
                    for (int outerXloop = 0; outerXloop < mapSize; outerXloop++) {
                        for (int innerYloop = 0; innerYloop < mapSize; innerYloop++) {

                            if (pointy > (-0.5f * pointx + 16 * mapSize + 32 + outerXloop * 32)
                                    && pointy < (-0.5f * pointx + 16 * mapSize + 32 + 32 + outerXloop * 32)) {
                                if (pointy > (0.5f * pointx + 32 - 16 * mapSize + innerYloop * 32)
                                        && pointy < (0.5f * pointx + 32 - 16 * mapSize + 32 + innerYloop * 32)) {

                                    // The first tap on a building picks it. movingBuilding is the
                                    // same Map object as the row in buildings, so the mapNo and
                                    // target keys are written onto that row. getBuilding reads
                                    // only position_x and position_y and is unaffected.
                                    Map building = getBuilding(outerXloop, innerYloop);
                                    if (building == null || movingBuilding != null) {

                                    } else {
                                        movingBuilding = building;
                                        movingBuilding.put("mapNo", mapNo);

                                        TextView textView = (TextView)VillageActivity.this.findViewById(R.id.putTextView);
                                        textView.setText("\u203BTap an empty area to select a place to build!");
                                        textView.setVisibility(View.VISIBLE);
                                        ((Button)VillageActivity.this.findViewById(R.id.putButton)).setVisibility(View.VISIBLE);
                                        ((Button)VillageActivity.this.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
                                        return true;
                                    }
                                    // Once a building is picked, any tapped cell becomes the
                                    // target, empty or not. putListener refuses occupied targets.
                                    if (movingBuilding != null) {
                                        movingBuilding.put("buildingX", outerXloop);
                                        movingBuilding.put("buildingY", innerYloop);
                                        invalidate();
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return true;

        }
    }

    /**
     * Linear scan for the row at a cell, returning the first match or null. onDraw calls it for
     * every cell, so one draw costs mapSize² times the number of buildings.
     */
    Map getBuilding(int placeX, int placeY) {

        for (Map<String, Object> data: buildings) {

            if (Integer.parseInt(data.get("position_x").toString()) == placeX
                    && Integer.parseInt(data.get("position_y").toString()) == placeY) {
                return data;
            }
        }
        return null;
    }

    /**
     * A menu left with Back, or a rank list closed, lets the timed events go on again.
     */
    DialogInterface.OnCancelListener menuCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            isEvent = false;
            startTimer();
        }
    };

    /**
     * Opens the rank menu. The timer is stopped first and isEvent set, and menuCancelListener
     * later clears the flag and restarts the timer when a list or the menu is cancelled.
     */
    View.OnClickListener officeRankListener = new View.OnClickListener() {
        public void onClick(View v) {
            isEvent = true;
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;

            CharSequence[] items = { "Your Official Court Rank",  "Official Court Rank list"};
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
            builder.setTitle("Official Court Rank")
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }

                    // 官位一覧履歴
                    if (which == 0) {
                        // Shows the player's rank history in the layout shared with the rice
                        // history dialog. The list is read once when the dialog opens.
                        final List<Map> list = myojiSengokuUserData.getOfficeRankHistory();
                        final Dialog dialog2 = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
                        dialog2.setContentView(R.layout.ine_history_dialog);
                        dialog2.setTitle("Official Court Rank history");
                        ListView listView = (ListView)dialog2.findViewById(R.id.listView);

                        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // 名前とメッセージを表示
                        listView.setAdapter(new BaseAdapter() {
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                // Each row is inflated fresh and gets the same badge bands and
                                // colour lookup as the badge built in onCreate.
                                View convertView2 = mInflater.inflate(R.layout.office_rank_history_list, null);
                                ImageView rankImageView = (ImageView)convertView2.findViewById(R.id.imageView);
                                TextView nameTextView = (TextView)convertView2.findViewById(R.id.nameTextView);
                                TextView descriptionTextView = (TextView)convertView2.findViewById(R.id.descriptionTextView);
                                Map item = list.get(position);

                                int officeRank = Integer.parseInt(item.get("office_rank").toString());
                                if (officeRank >= 258 && officeRank < 284) {
                                    // 参議
                                    rankImageView.setImageResource(R.drawable.office_rank293);
                                } else if (officeRank >= 284 && officeRank < 294) {
                                    // 納言
                                    rankImageView.setImageResource(R.drawable.office_rank295);
                                } else if (officeRank >= 294 && officeRank < 297) {
                                    // 卿
                                    rankImageView.setImageResource(R.drawable.office_rank296);
                                } else if (officeRank == 297) {
                                    // 左大臣
                                    rankImageView.setImageResource(R.drawable.office_rank297);
                                } else if (officeRank == 298) {
                                    // 右大臣
                                    rankImageView.setImageResource(R.drawable.office_rank298);
                                } else if (officeRank == 299) {
                                    // 太政大臣
                                    rankImageView.setImageResource(R.drawable.office_rank299);
                                }
                                
                                Map rankInfo = myojiSengokuData.getByRankInfo(officeRank);
                                String rankColor = rankInfo.get("color").toString();
                                rankImageView.setBackgroundColor(Color.parseColor("#" + rankColor));
                                nameTextView.setText(item.get("office_rank_name").toString());
                                // office_rank_date holds epoch milliseconds as text. It is parsed
                                // as a double, cast to long and shown as MM/dd/yyyy HH:mm in the
                                // device's time zone.
                                double date = Double.parseDouble(item.get("office_rank_date").toString());
                                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                descriptionTextView.setText("Date:" + sdf.format(new Date((long) date)));

                                return convertView2;
                            }

                            public long getItemId(int position) {
                                return position;
                            }

                            public Object getItem(int position) {
                                return list.get(position);
                            }

                            public int getCount() {
                                return list.size();
                            }
                        });

                        dialog2.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog2.cancel();
                            }
                        });
                        // The OK button calls cancel(), not dismiss(), so this listener runs and
                        // the timer comes back.
                        dialog2.setOnCancelListener(menuCancelListener);

                        dialog2.show();
                        
                    // 官位一覧
                    } else if (which == 1) {
                        // Lists every rank from master data, reading each row's "rank" and "name"
                        // keys.
                        final List<Map> list = myojiSengokuData.getAllOfficeRank();
                        final Dialog dialog2 = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
                        dialog2.setContentView(R.layout.ine_history_dialog);
                        dialog2.setTitle("Official Court Rank list");
                        ListView listView = (ListView)dialog2.findViewById(R.id.listView);

                        LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // 名前とメッセージを表示
                        listView.setAdapter(new BaseAdapter() {
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                View convertView2 = mInflater.inflate(R.layout.office_rank_list, null);
                                ImageView rankImageView = (ImageView)convertView2.findViewById(R.id.imageView);
                                TextView nameTextView = (TextView)convertView2.findViewById(R.id.nameTextView);
                                Map item = list.get(position);

                                int officeRank = Integer.parseInt(item.get("rank").toString());
                                if (officeRank >= 258 && officeRank < 284) {
                                    // 参議
                                    rankImageView.setImageResource(R.drawable.office_rank293);
                                } else if (officeRank >= 284 && officeRank < 294) {
                                    // 納言
                                    rankImageView.setImageResource(R.drawable.office_rank295);
                                } else if (officeRank >= 294 && officeRank < 297) {
                                    // 卿
                                    rankImageView.setImageResource(R.drawable.office_rank296);
                                } else if (officeRank == 297) {
                                    // 左大臣
                                    rankImageView.setImageResource(R.drawable.office_rank297);
                                } else if (officeRank == 298) {
                                    // 右大臣
                                    rankImageView.setImageResource(R.drawable.office_rank298);
                                } else if (officeRank == 299) {
                                    // 太政大臣
                                    rankImageView.setImageResource(R.drawable.office_rank299);
                                }

                                Map rankInfo = myojiSengokuData.getByRankInfo(officeRank);
                                String rankColor = rankInfo.get("color").toString();
                                rankImageView.setBackgroundColor(Color.parseColor("#" + rankColor));
                                nameTextView.setText(item.get("name").toString());

                                return convertView2;
                            }

                            public long getItemId(int position) {
                                return position;
                            }

                            public Object getItem(int position) {
                                return list.get(position);
                            }

                            public int getCount() {
                                return list.size();
                            }
                        });

                        dialog2.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog2.cancel();
                            }
                        });
                        dialog2.setOnCancelListener(menuCancelListener);

                        dialog2.show();
                    }
                }
            }).setCancelable(true).setOnCancelListener(menuCancelListener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Harvest leaves this screen. The timer is stopped before finish() so no tick runs during the
     * hand-off.
     */
    View.OnClickListener harvestListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;
            Intent intent = new Intent(VillageActivity.this, HarvestActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Picks the conquest screen. Counts of controlled plus allied villages for each stage are read
     * first, as a condition for the next stage.
     */
    View.OnClickListener aroundVillageListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;

            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            int officeRank = 0;
            if (settings.getInt("officeRank", 0) != 0) {
                officeRank = settings.getInt("officeRank", 0);
            }
            int uca6 = myojiSengokuUserData.getUnderControllAroundVillage6();
            int ac6 = myojiSengokuUserData.getAllianceAroundVillage6();
            int uca5 = myojiSengokuUserData.getUnderControllAroundVillage5();
            int ac5 = myojiSengokuUserData.getAllianceAroundVillage5();
            int uca4 = myojiSengokuUserData.getUnderControllAroundVillage4();
            int ac4 = myojiSengokuUserData.getAllianceAroundVillage4();
            int uca3 = myojiSengokuUserData.getUnderControllAroundVillage3();
            int ac3 = myojiSengokuUserData.getAllianceAroundVillage3();
            int uca2 = myojiSengokuUserData.getUnderControllAroundVillage2();
            int ac2 = myojiSengokuUserData.getAllianceAroundVillage2();
            int uca = myojiSengokuUserData.getUnderControllAroundVillage();
            int ac = myojiSengokuUserData.getAllianceAroundVillage();

            List<Map> list = myojiSengokuUserData.getIncreaseItems();
            boolean bonChu = false;
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (Integer.parseInt(list.get(i).get("item_id").toString()) == 346) {
                        bonChu = true;
                    }
                }
            }

            int population = myojiSengokuUserData.getPopulation();
            
            // Checked from the highest stage down, and the first match wins. A stage opens only at
            // its rank floor and when the previous stage's count is exactly the listed number.
            // Example: rank 70 with a stage-2 total of exactly 9 opens AroundVillage3Activity.
            if (officeRank >= 297 && bonChu) {
                Intent intent = new Intent(VillageActivity.this, AroundVillage8Activity.class);
                startActivity(intent);
                finish();
            } else if (officeRank >= 294 && uca6 + ac6 == 9) {
                Intent intent = new Intent(VillageActivity.this, AroundVillage7Activity.class);
                startActivity(intent);
                finish();
            } else if (officeRank >= 286 && uca5 + ac5 == 12) {
                Intent intent = new Intent(VillageActivity.this, AroundVillage6Activity.class);
                startActivity(intent);
                finish();
            } else if (officeRank >= 260 && uca4 + ac4 == 1) {
                Intent intent = new Intent(VillageActivity.this, AroundVillage5Activity.class);
                startActivity(intent);
                finish();
            } else if (officeRank >= 157 && uca3 + ac3 == 8) {
                Intent intent = new Intent(VillageActivity.this, AroundVillage4Activity.class);
                startActivity(intent);
                finish();
            } else if (officeRank >= 67 && uca2 + ac2 == 9) {
                Intent intent = new Intent(VillageActivity.this, AroundVillage3Activity.class);
                startActivity(intent);
                finish();
            } else if (officeRank >= 5 && uca + ac == 22) {
                Intent intent = new Intent(VillageActivity.this, AroundVillage2Activity.class);
                startActivity(intent);
                finish();
            } else if (officeRank >= 3 && population >= 700) {
                Intent intent = new Intent(VillageActivity.this, AroundVillageActivity.class);
                startActivity(intent);
                finish();
            } else {
                // No stage reached: isEvent stays true, since this dialog has no listener that
                // clears it.
                new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                .setTitle("Conquest ")
                .setMessage("Once certain criteria are met, you’ll start to get an understanding of your surrounds and you’ll be able to invade or send messengers.")
                .setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
            }
        }
    };

    /**
     * Switches between the two maps without leaving the screen. Buildings and size are reloaded
     * from the other set of tables and prefs, and the view is redrawn and scrolled to its top-left
     * corner.
     */
    View.OnClickListener villageListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mapNo == 1) {
                mapNo = 2;
            } else {
                mapNo = 1;
            }

            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

            if (mapNo == 1) {
                buildings = myojiSengokuUserData.getBuilding();
                // A size never stored reads as 0, and onDraw then paints nothing.
                mapSize = settings.getInt("mapSize", 0);
                ((Button)findViewById(R.id.villageButton)).setBackgroundResource(R.drawable.tab_village1);

            } else {
                buildings = myojiSengokuUserData.getBuilding2();
                mapSize = settings.getInt("map2Size", 0);
                ((Button)findViewById(R.id.villageButton)).setBackgroundResource(R.drawable.tab_village2);
            }
            villageView.refreshDrawableState();
            villageView.invalidate();

            // スクロールの初期位置を手動で設定
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            ((BothScrollView) findViewById(R.id.scrollView)).scrollTo(0, 0);
        }
    };

    /**
     * Opens the travelling seller, the same screen as "Purchase from Merchant" in the items menu.
     */
    View.OnClickListener sellerListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;

            // 行商画面
            Intent intent = new Intent(VillageActivity.this, ItemVillageActivity.class);
            startActivity(intent);
            finish();
        }
    };


    /**
     * Enters move mode and leaves destroy mode. Any building already picked stays picked.
     */
    View.OnClickListener carpenterListener = new View.OnClickListener() {
        public void onClick(View v) {
            moving = true;
            TextView textView = (TextView)findViewById(R.id.putTextView);
            textView.setVisibility(View.VISIBLE);
            textView.setText("\u203BTap a building you want to move!");
            breaking = false;
        }
    };

    /**
     * Enters destroy mode and cancels any move in progress, including a picked building and its
     * buttons.
     */
    View.OnClickListener breakListener = new View.OnClickListener() {
        public void onClick(View v) {
            breaking = true;
            TextView textView = (TextView)findViewById(R.id.putTextView);
            textView.setVisibility(View.VISIBLE);
            textView.setText("\u203BTap a building to destroy!");
            ((Button)findViewById(R.id.putButton)).setVisibility(View.INVISIBLE);
            ((Button)findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
            movingBuilding = null;
            moving = false;
            villageView.invalidate();
        }
    };

    /**
     * Confirms placement. A purchase is handled first. Only when no purchase target is marked is a
     * move target checked.
     */
    View.OnClickListener putListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (purchaseBuilding != null &&
                    purchaseBuilding.get("buildingX") != null && purchaseBuilding.get("buildingY") != null) {

                int positionX = Integer.parseInt(purchaseBuilding.get("buildingX").toString());
                int positionY = Integer.parseInt(purchaseBuilding.get("buildingY").toString());

                // The cell is checked again when put is pressed. The building list may have
                // changed since the tap.
                Map building = getBuilding(positionX, positionY);
                if (building != null && building.size() != 0) {

                    // 空きにしか置けない
                    new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                    .setCancelable(false)
                    .setTitle(purchaseBuilding.get("item_name").toString())
                    .setMessage("Please select empty area.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);

                } else {
                    // 購入可能
                    int satisfactionLevel = 0;
                    // Satisfaction is summed from both maps' buildings and from items before the
                    // build. It is compared with the same sum afterwards to detect a new level.
                    satisfactionLevel += myojiSengokuUserData.getSatisfactionBuildings()
                            + myojiSengokuUserData.getSatisfactionBuildings2()
                            + myojiSengokuUserData.getSatisfactionItem();

                    // マップ違う場合
                    if (mapNo == 1) {
                        myojiSengokuUserData.insertBuilding(purchaseBuilding, positionX, positionY);
                    } else {
                        myojiSengokuUserData.insertBuilding2(purchaseBuilding, positionX, positionY);
                    }
                    SharedPreferences settings = getSharedPreferences(getText(
                            R.string.prefs_name).toString(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // 米減らす
                    long ine = IneCrypt.getInePoints(VillageActivity.this);
                    // A null item_price charges nothing. A price of 0 is subtracted but leaves the
                    // label, the point record and the history unchanged.
                    if (purchaseBuilding.get("item_price") != null) {
                        IneCrypt.setInePoints(VillageActivity.this, (ine - Integer
                                .parseInt(purchaseBuilding.get("item_price")
                                        .toString())));
                    }

                    // アイテムリストから消す
                    myojiSengokuUserData.useItem(purchaseBuilding);

                    // The label shows the balance before the build minus the price.
                    if (purchaseBuilding.get("item_price") != null && Integer
                            .parseInt(purchaseBuilding.get("item_price").toString()) != 0) {
                        ((TextView) findViewById(R.id.ineTextView))
                                .setText((ine - Integer.parseInt(purchaseBuilding.get("item_price").toString())) + "\nRice");
                    }

                    // 音OK
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    int rm = audioManager.getRingerMode();
                    if (shortSound != null && settings.getString("music","1").equals("1")) {
                        try {
                            shortSound.start();
                            shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (insertResidentMyoji != null && insertResidentMyoji.length() != 0) {
                        // 建築後村人追加
                        int populationLimit = myojiSengokuUserData.getMaxPopulation() + myojiSengokuUserData.getMaxPopulation2();
                        final int population = myojiSengokuUserData.getPopulation();

                        // The residents are added only if the whole group fits. Example: limit
                        // 100, population 98 and 3 residents to add means none are added.
                        if (population + insertResidentNum <= populationLimit) {

                            myojiSengokuUserData.insertResident(insertResidentMyoji, insertResidentNum, insertResidentKind, "0");
                            // A famous recruit gets its own type "18" history entry below instead
                            // of this family entry.
                            if (comeFamousId == 0) {
                                myojiSengokuUserData.insertVillageHistory("The " + insertResidentMyoji + " family have joined your village!", "16");
                            }
                            isEvent = true;
                            new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                            .setCancelable(false)
                            .setTitle("")
                            .setMessage("The " + insertResidentMyoji + " family have joined your village!")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    isEvent = false;
                                }
                            }).show().setCanceledOnTouchOutside(false);

                            insertResidentMyoji = null;
                            insertResidentNum = 0;
                            insertResidentKind = null;
                        }
                    }

                    // Records the recruit whose building was just placed. Ids up to 74 are
                    // accepted.
                    if (comeFamousId != 0 && comeFamousId <= 74) {
                        // 有名人登用
                        int famousId = comeFamousId;
                        final Map famous = myojiSengokuData.getComeFamous(famousId);
                        myojiSengokuUserData.insertVillageHistory(
                                famous.get("myoji").toString() + " " + famous.get("namae").toString() + " has joined your village!", "18");
                        editor.putInt("comeFamousId", famousId);
                        editor.commit();
                        comeFamousId = 0;
                    }

                    // 有名人訪問は除く
                    if (purchaseBuilding.get("item_price") != null && Integer
                            .parseInt(purchaseBuilding.get("item_price").toString()) != 0) {
                        // Records the spend with pointRecordsInsert, code "03", and adds a rice
                        // history row of type "1", both with the new balance and the negative
                        // price.
                        pointRecordsInsert((ine - Integer.parseInt(purchaseBuilding.get("item_price").toString())),
                                -Integer.parseInt(purchaseBuilding.get("item_price").toString()), "03");
                        myojiSengokuUserData.insertIneUseHistory("1", purchaseBuilding.get("item_name").toString(),
                                purchaseBuilding.get("item_kind").toString(), purchaseBuilding.get("item_image").toString(),
                                -Integer.parseInt(purchaseBuilding.get("item_price").toString()),
                                (ine - Integer.parseInt(purchaseBuilding.get("item_price").toString())));
                    }

                    // Placing building 174 also writes a type "33" village history entry.
                    if (Integer.parseInt(purchaseBuilding.get("item_id").toString()) == 174) {
                        myojiSengokuUserData.insertVillageHistory("build a European temple", "33");
                    }

                    if (mapNo == 1) {
                        buildings = myojiSengokuUserData.getBuilding();
                    } else {
                        buildings = myojiSengokuUserData.getBuilding2();
                    }
                    ((Button)findViewById(R.id.putButton)).setVisibility(View.INVISIBLE);
                    ((TextView)findViewById(R.id.putTextView)).setVisibility(View.INVISIBLE);

                    int satisfactionLevel2 = 0;
                    satisfactionLevel2 += myojiSengokuUserData.getSatisfactionBuildings()
                            + myojiSengokuUserData.getSatisfactionBuildings2()
                            + myojiSengokuUserData.getSatisfactionItem();

                    // Levels are hundreds of satisfaction. An unchanged level ends purchase mode
                    // here. An item is given when the new level is a multiple of 3 above the
                    // stored best, or when it rose by 3 or more. Example: 290 to 310 is level 2 to
                    // 3, which gives an item if the stored best is below 3. 310 to 420 only shows
                    // a message.
                    if ((satisfactionLevel / 100) == (satisfactionLevel2 / 100)) {
                        // 満足度の段階は変わらず
                        purchaseBuilding = null;
                    } else if ((satisfactionLevel2 / 100 % 3 == 0
                            && (satisfactionLevel2 / 100 > settings.getInt("satisfactionLevel", 0) )
                            ) || (satisfactionLevel/100 <= satisfactionLevel2/100 - 3)
                            ) {
                        // アイテム渡す
                        // 日本系アイテム満遍なく
                        Map item = myojiSengokuData.getItem((int)(Math.random() * 8) + 29);

                        // getItem receives (int)(random × 8) + 29, an id from 29 to 36, each about
                        // one time in eight.
                        myojiSengokuUserData.insertItem(item);
                        final Dialog resultDialog = new Dialog(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
                        resultDialog.setContentView(R.layout.result_dialog);
                        resultDialog.setTitle(null);
                        resultDialog.setCancelable(false);
                        ((TextView)resultDialog.findViewById(R.id.titleTextView)).setText("");
                        ((TextView)resultDialog.findViewById(R.id.messageTextView))
                                .setText("The villagers’ satisfaction level has increased to " + satisfactionLevel2 / 100 + ", and you have received " + item.get("item_name") + "!");
                        try {
                            // アイテム画像
                            String str = "";
                            // The item kind picks the asset folder. Kinds 2 and 3 share item/2/.
                            // An unlisted kind leaves the prefix empty, the open fails and the
                            // dialog shows no image.
                            if (item.get("item_kind").toString().equals("1")) {
                                str = "item/1/";
                            } else if (item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                                str = "item/2/";
                            } else if (item.get("item_kind").toString().equals("4")) {
                                str = "item/4/";
                            } else if (item.get("item_kind").toString().equals("5")) {
                                str = "item/5/";
                            } else if (item.get("item_kind").toString().equals("6")) {
                                str = "item/6/";
                            }

                            InputStream istr = getResources().getAssets().open(str + item.get("item_image").toString());
                            Bitmap bmp = BitmapFactory.decodeStream(istr);
                            SoftReference softRef = new SoftReference<Bitmap>(bmp);
                            ((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap((Bitmap)softRef.get());
                            istr.close();
                        } catch (Exception e) {
                        }

                        // Purchase mode ends only when OK is pressed. Until then, update() keeps
                        // skipping events because purchaseBuilding is non-null.
                        resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                resultDialog.dismiss();
                                purchaseBuilding = null;
                            }
                        });
                        resultDialog.show();
                        // Stores the new level so that a later multiple of 3 pays out only above
                        // it.
                        editor.putInt("satisfactionLevel", satisfactionLevel2 / 100);
                        editor.commit();
                        myojiSengokuUserData.insertVillageHistory("The villagers’ satisfaction level has increased to " + satisfactionLevel2 / 100 +  ", and you have received " + item.get("item_name") + "!", "20");

                    } else {

                        // 満足度増える
                        new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                        .setCancelable(false)
                        .setTitle("The villagers’ satisfaction")
                        .setMessage("The villagers’ satisfaction level has increased to " + satisfactionLevel2 / 100 + "!")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                purchaseBuilding = null;
                            }
                        }).show().setCanceledOnTouchOutside(false);

                        editor.putInt("satisfactionLevel", satisfactionLevel2 / 100);
                        editor.commit();
                        myojiSengokuUserData.insertVillageHistory("The villagers’ satisfaction level has increased to " + satisfactionLevel2 / 100 + "!", "20");
                    }

                }
            } else if (movingBuilding != null &&
                    movingBuilding.get("buildingX") != null && movingBuilding.get("buildingY") != null) {

                // The move target was marked by tapping. position_x and position_y on the same row
                // still hold the old cell.
                int positionX = Integer.parseInt(movingBuilding.get("buildingX").toString());
                int positionY = Integer.parseInt(movingBuilding.get("buildingY").toString());

                Map building = getBuilding(positionX, positionY);
                if (building != null && building.size() != 0) {

                    // 空きにしか置けない
                    new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
                    .setCancelable(false)
                    .setTitle(movingBuilding.get("item_name").toString())
                    .setMessage("Please select empty area.")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);

                } else {
                    // 移動可能

                    if (mapNo == 1) {
                        // マップ1へ移動

                        myojiSengokuUserData.insertBuilding(movingBuilding, positionX, positionY);
                        // The new row is inserted before the old one is deleted. The old cell is
                        // removed from the map the building was picked on, which lets a building
                        // move between maps after villageListener has switched the current one.
                        int prevPositionX = Integer.parseInt(movingBuilding.get("position_x").toString());
                        int prevPositionY = Integer.parseInt(movingBuilding.get("position_y").toString());
                        if (movingBuilding.get("mapNo").toString().equals("1")) {
                            myojiSengokuUserData.deleteBuilding(prevPositionX, prevPositionY);
                        } else {
                            myojiSengokuUserData.deleteBuilding2(prevPositionX, prevPositionY);
                        }

                    } else if (mapNo == 2) {
                        // マップ2へ移動

                        myojiSengokuUserData.insertBuilding2(movingBuilding, positionX, positionY);
                        int prevPositionX = Integer.parseInt(movingBuilding.get("position_x").toString());
                        int prevPositionY = Integer.parseInt(movingBuilding.get("position_y").toString());
                        if (movingBuilding.get("mapNo").toString().equals("1")) {
                            myojiSengokuUserData.deleteBuilding(prevPositionX, prevPositionY);
                        } else {
                            myojiSengokuUserData.deleteBuilding2(prevPositionX, prevPositionY);
                        }
                    }
                    // 音OK
                    SharedPreferences settings = getSharedPreferences(getText(
                            R.string.prefs_name).toString(), MODE_PRIVATE);
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    int rm = audioManager.getRingerMode();
                    if (shortSound != null && settings.getString("music","1").equals("1")) {
                        try {
                            shortSound.start();
                            shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer mp) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Clearing the picked building, reloading the list and setting moving to false
                    // end move mode after a single move.
                    movingBuilding = null;

                    if (mapNo == 1) {
                        buildings = myojiSengokuUserData.getBuilding();
                    } else if (mapNo == 2) {
                        buildings = myojiSengokuUserData.getBuilding2();
                    }
                    ((Button)findViewById(R.id.putButton)).setVisibility(View.INVISIBLE);
                    ((Button)findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
                    ((TextView)findViewById(R.id.putTextView)).setVisibility(View.INVISIBLE);
                    moving = false;
                    villageView.invalidate();
                }
            }
        }
    };

    /**
     * Drops the picked building but stays in move mode, so another building can be tapped.
     */
    View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            movingBuilding = null;
            TextView textView = (TextView)findViewById(R.id.putTextView);
            textView.setText("\u203BTap a building you want to move!");
            ((Button)findViewById(R.id.putButton)).setVisibility(View.INVISIBLE);
            ((Button)findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
            villageView.invalidate();
        }
    };

    /**
     * Opens the villager menu. The timer is stopped and isEvent set until an entry is chosen or
     * the menu is cancelled.
     */
    View.OnClickListener residentListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;

            CharSequence[] items = { "Villager list", "Famous warlord"};
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
            builder.setTitle("Villager list")
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    if (which == 0) {
                        // 全部
                        Intent intent = new Intent(VillageActivity.this, ResidentListActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (which == 1) {
                        // 戦国関係のみ
                        Intent intent = new Intent(VillageActivity.this, FamousResidentListActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }).setCancelable(true).setOnCancelListener(menuCancelListener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Opens the items menu. Each entry leaves for another screen with finish(), and cancelling
     * runs menuCancelListener.
     */
    View.OnClickListener menuMainListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;

            CharSequence[] items = { "My Items", "Purchase from Merchant", "Purchase from Chaya Shirojiro", "Trade", "Village Financials" };
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
            builder.setTitle("Items")
            .setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    if (which == 0) {
                        // 所有アイテム画面
                        Intent intent = new Intent(VillageActivity.this, ItemOwnActivity.class);
                        startActivity(intent);
                        finish();

                    } else if (which == 1) {
                        // 行商画面
                        Intent intent = new Intent(VillageActivity.this, ItemVillageActivity.class);
                        startActivity(intent);
                        finish();

                    } else if (which == 2) {
                        // 特別行商
                        Intent intent = new Intent(VillageActivity.this, SpecialSellerActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (which == 3) {
                        // 交易
                        Intent intent = new Intent(VillageActivity.this, ItemChangeActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (which == 4) {
                        // 米画面
                        Intent intent = new Intent(VillageActivity.this, IneHistoryActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }).setCancelable(true).setOnCancelListener(menuCancelListener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    /**
     * Opens the village details screen after stopping the timer, so no event fires during the
     * hand-off.
     */
    View.OnClickListener menuVillageListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;
            Intent intent = new Intent(VillageActivity.this, VillageDetailActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Opens the ranking screen after stopping the timer and setting isEvent.
     */
    View.OnClickListener menuRankingListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;
            Intent intent = new Intent(VillageActivity.this, RankingListActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Opens the charge screen after stopping the timer and setting isEvent.
     */
    View.OnClickListener menuChargeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;
            Intent intent = new Intent(VillageActivity.this, ChargeActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Opens the how-to-use screen after stopping the timer and setting isEvent.
     */
    View.OnClickListener menuHowToUseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;
            Intent intent = new Intent(VillageActivity.this, HowToUseActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Opens the bulletin-board screen after stopping the timer and setting isEvent.
     */
    View.OnClickListener menuBbsListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (timerTask != null && mTimer != null) {
                timerTask.cancel();
                mTimer.cancel();
                timerTask = null;
                mTimer = null;
            }
            isEvent = true;
            Intent intent = new Intent(VillageActivity.this, ThreadViewActivity.class);
            startActivity(intent);
            finish();
        }
    };

}
