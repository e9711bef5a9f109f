/*
 * Gives the player fruit items as a two-tap scene. On the first tap it builds one fruit item
 * description and stores it once for each building with id 212 across both building sets. It then
 * shows a dialog with the item's asset image, plays a sound, reveals the share buttons and logs a
 * history entry. The second tap goes to VillageActivity and finishes. The share listeners build
 * prefilled posts for three services from the received item's name.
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
import android.media.AudioManager;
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

public class FruitsActivity extends TemplateGameMainActivity {
    /**
     * Jump sound. It is null when MediaPlayer.create fails, so playback checks it first, and
     * onDestroy releases it.
     */
    MediaPlayer shortSound2;

    int rank;

    /**
     * 1 before the first tap. Any later value sends the tap to VillageActivity. Because it is
     * reset in onCreate, a rebuilt activity starts over.
     */
    int scene;

    /**
     * Lord name from the "myoji" preference, or an empty string when it is unset. It is used only
     * in the greeting.
     */
    String myoji;
    /**
     * Built on the first tap. The share listeners read item_name from it, and they are only
     * attached after it is assigned.
     */
    Map treasureMap;


    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fruits);

        scene = 1;
        // 次へ（OK）ボタンのリスナー
        Button button;
        button = (Button) findViewById(R.id.nextButton);
        button.setOnClickListener(nextListener);

        myojiSengokuData = MyojiSengokuData.getInstance(FruitsActivity.this, getResources().getAssets());
        // The readable database handles from both helpers are kept in fields for the life of the
        // screen.
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(FruitsActivity.this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        // 効果音の準備
        shortSound2 = MediaPlayer.create(this, R.raw.jump09);

        // 苗字のロード
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        // 城主名
        myoji = prefs.getString("myoji", "");
        TextView tv;
        tv = (TextView) findViewById(R.id.commentsTextView);
        // Greeting shown until the first tap replaces the text.
        tv.setText(myoji + ". Thank you for governing the village. As a token of appreciation, I have brought some fruit from the village forest.");
    }

    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button;
            button = (Button) findViewById(R.id.nextButton);
            // First tap: build, store and announce the fruit.
            if(scene == 1) {
                // アイテムの生成
                treasureMap = new HashMap();
                // The same map object is passed to every insertItem call below, so each stored
                // item gets identical values.
                treasureMap.put("item_id", 421);
                treasureMap.put("item_name", "fruit");
                treasureMap.put("item_kind", "5");
                treasureMap.put("item_text", "from the village forest");
                treasureMap.put("item_image", "421.png");
                treasureMap.put("item_effect", "27");
                treasureMap.put("item_effect_time", 0);
                treasureMap.put("item_effect_percent", 5);
                // The bound adds building 212 from both sets and is re-read on each pass. With one
                // building in each set, two items are stored. With none, nothing is stored, though
                // the message below still reports fruit received.
                for(int i=0; i < (myojiSengokuUserData.getBuildingCount(212) + myojiSengokuUserData.getBuildingCount2(212)); i++) { // 建物212の数だけアイテムを生成
                    // 所持品の増加
                    myojiSengokuUserData.insertItem(treasureMap);
                }

                TextView tv = (TextView) findViewById(R.id.commentsTextView);
                tv.setText("You have received " + treasureMap.get("item_name") + " from the villager!");
                button.setText("OK");

                //tableLayoutを表示させる
                TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
                // The share buttons sit in this table, and their listeners are attached only now
                // that treasureMap exists.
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


                // itemゲット時のdialogを表示
                final Context context = new ContextThemeWrapper(FruitsActivity.this, R.style.MyDialogTheme);
                // The themed wrapper gives the dialog MyDialogTheme. A null title leaves only the
                // layout's own text.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);

                TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                titleTextView.setText("");

                TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                messageTextView.setText("You have received " + treasureMap.get("item_name") + " from the villager!");

                try {
                    String dir = "";
                    // This map's kind is "5", so the image is opened as item/5/421.png. Kinds 2
                    // and 3 share item/2/, and any other kind uses the asset root.
                    if (treasureMap.get("item_kind").toString().equals("1")) {
                        dir = "item/1/";
                    }
                    else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){
                        dir = "item/2/";
                    }
                    else if(treasureMap.get("item_kind").toString().equals("4")){
                        dir = "item/4/";
                    }
                    else if(treasureMap.get("item_kind").toString().equals("5")){
                        dir = "item/5/";
                    }


                    InputStream istr = getResources().getAssets().open(dir + treasureMap.get("item_image").toString());
                    Bitmap bitmap = BitmapFactory.decodeStream(istr);
                    // The bitmap is read back from the SoftReference at once, while the local
                    // variable still holds a strong reference to it.
                    SoftReference<Bitmap> sbitmap = new SoftReference<Bitmap>(bitmap);
                    ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                    imageView.setImageBitmap(sbitmap.get());
                    // If opening or decoding throws, the catch below skips the image, and the
                    // dialog still opens without a picture.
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

                // show() returns at once. The sound and the history entry below run while the
                // dialog is open.
                dialog.show();

                //マナーモードのチェック
                // ベースとなるプレファレンスを取得
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringermode = audioManager.getRingerMode();
                // Plays only when the "music" preference is "1", which is also the default when
                // the key is missing.
                if(shortSound2 != null && prefs.getString("music", "1").equals("1")){
                    shortSound2.start();
                    // The completion callback does nothing. The player is still released only in
                    // onDestroy.
                    shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) { }
                    });
                }

                // 村の履歴に追加
                myojiSengokuUserData.insertVillageHistory("You have received " + treasureMap.get("item_name") + " from the villager!", "31");

            }else {
                Intent intent;
                // Any tap after the first leaves for the village. finish() keeps this scene off
                // the back stack.
                intent = new Intent(FruitsActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // After the first tap scene is 2, so every later tap takes the else branch.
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

                String url = "";
                // The tweet text includes item_name from treasureMap. The whole text is
                // URL-encoded as UTF-8 before it is placed in the query.
                url = "\u3010Sengoku Village\u3011You have received " + treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
                uri = Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(url, "utf-8"));

                intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK together with MULTIPLE_TASK opens the target in its own task, separate
                // from the game.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                startActivity(intent);
            } catch (Exception e) {
                // Encoding or launch failures, such as no app for the URL, are only logged.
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
                // The description text ends with a space after the store link. It is encoded on
                // its own before being placed in the description parameter.
                String url = "\u3010Sengoku Village\u3011You have received " + treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                // The link value is encoded separately, and redirect_uri is appended as is.
                uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(url, "utf-8") + "&link=" + URLEncoder.encode("https://www.landing.example/landingpage/Sengoku1/", "utf-8") + "&redirect_uri=https://village-game.example");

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

                    String url = "";
                    url = "\u3010Sengoku Village\u3011You have received " + treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
                    uri = Uri.parse("line://msg/text/" + URLEncoder.encode(url, "utf-8"));
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    startActivity(intent);
                } else {
                    // Shown instead of launching when the app is missing. Touching outside does
                    // not dismiss it.
                    new AlertDialog.Builder(new ContextThemeWrapper(FruitsActivity.this, R.style.MyDialogTheme))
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
        if (shortSound2 != null) {
            // Frees the native player. Clearing the field means any later null check skips it.
            shortSound2.release();
            shortSound2 = null;
        }
        super.onDestroy();
    }
}
