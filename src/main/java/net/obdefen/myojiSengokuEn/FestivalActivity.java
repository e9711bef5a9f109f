/*
 * Runs a two-tap village festival scene. onCreate records the current satisfaction sum as a
 * baseline and stores a festival used item whose strength grows with certain building counts. The
 * first tap on the next button re-reads the sum, plays a sound, shows the share buttons and logs
 * history. When the hundreds level of the sum has changed, it also shows either a reward dialog
 * with a random item or a plain notice, and it saves the new level. The next tap opens
 * VillageActivity and finishes. The share buttons build prefilled posts for three services.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class FestivalActivity extends TemplateGameMainActivity {
    /**
     * Win sound. It is null if MediaPlayer.create fails, so the tap handler checks it before
     * playing, and onDestroy releases it.
     */
    MediaPlayer shortSoundWin;

    /**
     * Satisfaction sum taken in onCreate. The first tap compares its hundreds level with a freshly
     * computed sum.
     */
    int satisfaction;
    /**
     * Tap counter. 1 means the next tap shows the result screen, and any larger value sends the
     * next tap to VillageActivity. It is not saved, so a rebuilt activity starts again at 1.
     */
    int scene;  // 1:festival会話,1:clear画面表示, 2:village画面へ遷移

    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.festival);

        // 次へ（OK）ボタンのリスナー
        Button button;
        button = (Button) findViewById(R.id.nextButton);
        button.setOnClickListener(nextListener);

        scene = 1;
        // Both helpers come from getInstance, and their readable database handles are kept in
        // fields for the life of the screen.
        myojiSengokuData = MyojiSengokuData.getInstance(FestivalActivity.this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(FestivalActivity.this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        // 効果音の準備
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

        // 苗字のロード
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        String myoji = prefs.getString("myoji", "");
        TextView tv = (TextView) findViewById(R.id.commentsTextView);
        // The lord name comes from the "myoji" preference, or an empty string when it is unset.
        tv.setText(myoji + ", today is the village festival. The villagers look happy, too.");

        // satisfaction を算出
        satisfaction = 0;
        // Baseline is read before insertUsedItem below, so any rise the festival item causes shows
        // up only in the sum computed on the first tap.
        satisfaction += myojiSengokuUserData.getSatisfactionBuildings();
        satisfaction += myojiSengokuUserData.getSatisfactionBuildings2();
        satisfaction += myojiSengokuUserData.getSatisfactionItem();

        // festivalアイテムを所持品に
        Map map = new HashMap();
        map.put("item_id", 375);
        map.put("item_name", "festival");
        map.put("item_kind", "5");
        map.put("item_text","festival");
        map.put("item_image", "194.png");
        map.put("item_effect", "26");
        map.put("item_effect_time", 0);
        // 25 points per building with id 194 or 195, counted in both building sets. For example,
        // one 194 and two 195 give (1 + 2) * 25 = 75.
        map.put("item_effect_percent", (myojiSengokuUserData.getBuildingCount(194) + myojiSengokuUserData.getBuildingCount(195) + myojiSengokuUserData.getBuildingCount2(194) + myojiSengokuUserData.getBuildingCount2(195)) * 25);
        // Only on a fresh start. After recreation from saved state the item is not inserted again,
        // though the baseline above is still re-read.
        if (savedInstanceState == null) {
            myojiSengokuUserData.insertUsedItem(map);            // 所持品の増加(used_items)
        }
    }


    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button;
            button = (Button) findViewById(R.id.nextButton);
            // First tap: result screen, history entry and the level check.
            if(scene == 1) {    // clear画面
                // Plays only when the inherited settings value "music" is "1", which is also the
                // default when the key is missing.
                if(shortSoundWin != null && settings.getString("music", "1").equals("1")) shortSoundWin.start();

                TextView tv = (TextView) findViewById(R.id.commentsTextView);
                tv.setText("Due to the festival the villagers\u2019 satisfaction level has increased.");
                button.setText("OK");

                //tableLayoutを表示させる
                TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
                tl.setVisibility(TableLayout.VISIBLE);

                //twitter button のリスナー
                Button button10;
                button10 = (Button) findViewById(R.id.twitterButton);
                button10.setOnClickListener(tweetListener);

                //facebook button のリスナー
                Button button11;
                button11 = (Button) findViewById(R.id.facebookButton);
                button11.setOnClickListener(facebookListener);

                //line button のリスナー
                Button button12;
                button12 = (Button) findViewById(R.id.lineButton);
                button12.setOnClickListener(lineListener);

                // Logged on every first tap, whether or not the level changes.
                myojiSengokuUserData.insertVillageHistory("A festival is being held in your village", "27");

                // Recomputed now, after the festival item was stored in onCreate.
                int count = myojiSengokuUserData.getSatisfactionBuildings()
                        + myojiSengokuUserData.getSatisfactionBuildings2()
                        + myojiSengokuUserData.getSatisfactionItem();
                // Integer division compares whole hundreds. A baseline of 280 and a count of 330
                // give levels 2 and 3, so a change is reported. 310 and 390 both give 3, and
                // nothing more happens.
                if(satisfaction/100 != count/100) {
                    // SharedPreferences を取得
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    // SharedPreferences.Editor を取得
                    SharedPreferences.Editor editor = prefs.edit();

                    // The villagers' satisfaction level has increased とItemの抽選
                    if(((count/100) % 3 == 0 && (count/100) > prefs.getInt("satisfactionLevel", 0)) ||
                            satisfaction/100 <= (count/100) - 3) {

                        // Reached when the new level is a multiple of 3 above the saved
                        // satisfactionLevel (level 3 with 2 saved), or when it jumped 3 or more
                        // levels from the baseline (1 to 4). The id is 29 plus a random 0 to 7, so
                        // 29 to 36.
                        Map itemMap = myojiSengokuData.getItem((int)(29 + 8 * Math.random()));

                        // The reward is stored in possessions before the dialog opens, so closing
                        // the dialog does not affect it.
                        myojiSengokuUserData.insertItem(itemMap);

                        // The themed wrapper gives the dialog MyDialogTheme while it still belongs
                        // to this activity.
                        final Dialog dialog = new Dialog(new ContextThemeWrapper(FestivalActivity.this, R.style.MyDialogTheme));
                        dialog.setContentView(R.layout.result_dialog);
                        dialog.setTitle("Villagers' satisfaction");

                        TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                        titleTextView.setText("");

                        TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                        messageTextView.setText("The villagers\u2019 satisfaction level has increased to " + (count / 100) + ", and you have received " + itemMap.get("item_name") + "!");

                        try {
                            String dir = "";
                            // Picks the asset folder from item_kind. Kinds 2 and 3 share item/2/,
                            // and any other kind leaves dir empty, so the image name is opened
                            // from the asset root.
                            if (itemMap.get("item_kind").toString().equals("1")) {
                                dir = "item/1/";
                            } else if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
                                dir = "item/2/";
                            } else if (itemMap.get("item_kind").toString().equals("4")) {
                                dir = "item/4/";
                            } else if (itemMap.get("item_kind").toString().equals("5")) {
                                dir = "item/5/";
                            } else if (itemMap.get("item_kind").toString().equals("6")) {
                                dir = "item/6/";
                            }

                            InputStream istr = getResources().getAssets().open(dir + itemMap.get("item_image").toString());
                            Bitmap bitmap = BitmapFactory.decodeStream(istr);
                            // The bitmap is read back from the SoftReference at once, while the
                            // local variable still holds a strong reference to it.
                            SoftReference<Bitmap> sbitmap = new SoftReference<Bitmap>(bitmap);
                            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                            imageView.setImageBitmap(sbitmap.get());
                            // If opening or decoding throws, the catch below skips the rest of the
                            // image setup and the dialog opens without a picture.
                            istr.close();
                        } catch (Exception e) {
                        }

                        View okButton = dialog.findViewById(R.id.okButton);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // show() does not block. The level is saved and history is logged while
                        // the dialog is still on screen.
                        dialog.show();

                        // commit writes synchronously. The next multiple-of-3 test compares
                        // against this saved level.
                        editor.putInt("satisfactionLevel", count / 100);
                        editor.commit();

                        myojiSengokuUserData.insertVillageHistory("The villagers\u2019 satisfaction level has increased to " + (count / 100) + ", and you have received " + itemMap.get("item_name") + "!", "20");
                    } else {
                        // The level changed but the reward rule did not match, so only a notice is
                        // shown and no item is given. Touching outside does not dismiss it.
                        new AlertDialog.Builder(new ContextThemeWrapper(FestivalActivity.this, R.style.MyDialogTheme))
                                .setTitle("Villagers' satisfaction")
                                .setMessage("The villagers\u2019 satisfaction level has increased to " + (count/100) + "!")
                                .setNegativeButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);

                        // Saved the same way as in the reward branch, so both paths move the
                        // stored level forward.
                        editor.putInt("satisfactionLevel", count / 100);
                        editor.commit();

                        myojiSengokuUserData.insertVillageHistory("The villagers\u2019 satisfaction level has increased to " + (count/100) + "!", "20");
                    }
                }
            }else{    // village画面へ遷移
                // Any tap after the first ends the scene.
                Intent intent = new Intent(FestivalActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // After the first tap scene becomes 2, so every later tap takes the else branch.
            scene++;
        }
    };


    //twitterリスナー
    View.OnClickListener tweetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                Uri uri = null;
                Intent intent = null;

                // The post text is URL-encoded as UTF-8 and placed in the text query. The prefs
                // value read above is not used.
                String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode("\u3010Sengoku Village\u3011A festival is being held in your village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage", "utf-8");
                uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK together with MULTIPLE_TASK opens the target in its own task, separate
                // from the game's back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                startActivity(intent);
            } catch (Exception e) {
                // Encoding or launch failures, such as no app being able to handle the URL, are
                // only logged, and the screen stays as it is.
                e.printStackTrace();
            }

        }
    };



    //facebookリスナー
    View.OnClickListener facebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                Uri uri = null;
                Intent intent = null;

                // The description and link are encoded separately, while redirect_uri is appended
                // as is.
                String url = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode("\u3010Sengoku Village\u3011A festival is being held in your village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8") + "&link=" + URLEncoder.encode("https://www.landing.example/landingpage/Sengoku1/", "utf-8") + "&redirect_uri=https://village-game.example";
                uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };



    //lineリスナー
    View.OnClickListener lineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // インストール済みかを確認する
                PackageManager pm = getPackageManager();
                boolean isInstalled = true;
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is absent,
                    // and that is the only way isInstalled becomes false.
                    pm.getApplicationInfo("jp.naver.line.android", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    isInstalled = false;
                }

                if (isInstalled) {
                    Uri uri = null;
                    Intent intent = null;

                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                    String url = "line://msg/text/" + URLEncoder.encode("\u3010Sengoku Village\u3011A festival is being held in your village https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8");
                    uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    startActivity(intent);
                } else {
                    // Shown instead of launching when the app is missing. Touching outside does
                    // not dismiss it.
                    new AlertDialog.Builder(new ContextThemeWrapper(FestivalActivity.this, R.style.MyDialogTheme))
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


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Frees the native player. Clearing the field means any later null check skips it.
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }
}
