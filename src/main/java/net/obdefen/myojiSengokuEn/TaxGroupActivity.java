/*
 * Shows a two-step screen that pays the player rice from the tribute class. onCreate loads the
 * game and user databases, prepares a short sound and greets the player by the surname stored in
 * preferences. The first tap on the next button works out a payout from building count and
 * population, adds it to the stored rice total, writes it to three histories, shows a result
 * dialog and reveals share buttons. The second tap opens the village screen and closes this one.
 * The scene counter, set in onCreate and advanced by the click listener, decides which step runs.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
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

import java.net.URLEncoder;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

/**
 * pointRecordsInsert is called without a qualifier and is not declared here, so it comes from the
 * superclass.
 */
public class TaxGroupActivity  extends TemplateGameMainActivity {


    String myoji;
    int rank;
    /**
     * Step counter: 1 means the payout has not been given yet, and any other value makes the next
     * tap go to the village screen.
     */
    int scene;
    Map treasureMap;
    MyojiSengokuData myojiSengokuData;

    MyojiSengokuUserData myojiSengokuUserData;

    SQLiteDatabase myojiSengokuDataDb;

    SQLiteDatabase myojiSengokuUserDataDb;
    /**
     * MediaPlayer.create returns null when the resource cannot be prepared, which is why playback
     * below checks for null first.
     */
    MediaPlayer shortSound2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tax_group);
        // Each new instance starts at the payout step.
        scene = 1;

        Button nextButton = (Button) this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

        //ユーザデータのSQLiteの設定
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

        shortSound2 = MediaPlayer.create(this, R.raw.jump09);

        // The preferences file is named by a string resource, and the surname stored under "myoji"
        // begins the greeting.
        SharedPreferences preferences = this.getSharedPreferences(
                getText(R.string.prefs_name).toString(),
                MODE_PRIVATE
        );

        TextView commentsTextView = (TextView) this.findViewById(R.id.commentsTextView);
        commentsTextView.setText(preferences.getString("myoji", "") + ". I’ve brought some rice from the tribute class.");

        Button nextButton2 = (Button) this.findViewById(R.id.nextButton);
        nextButton2.setOnClickListener(nextListener);

    }


    @Override
    public void onStart(){
        super.onStart();



    }

    @Override
    public void onStop(){
        super.onStop();


    }

    @Override
    public void onDestroy(){
        // Releasing frees the native player, and nulling the field makes any later click skip
        // playback.
        if(shortSound2 != null){
            shortSound2.release();
            shortSound2 = null;
        }
        super.onDestroy();
    }

    View.OnClickListener nextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            Button nextButton = (Button) TaxGroupActivity.this.findViewById(R.id.nextButton);



            if(scene == 1){

                // The current total is read before the new rice is added.
                long currentPoints = IneCrypt.getInePoints(TaxGroupActivity.this);

                //現在の建物の数
                int buildingNum = myojiSengokuUserData.getBuildingCount(573) + myojiSengokuUserData.getBuildingCount2(573);
                //現在の人口
                int currentPop = myojiSengokuUserData.getPopulation();

                int getPoint = 0;

                //人口に応じた建物1つあたりの獲得量
                if(currentPop < 1000){

                    int base = 4500;
                    // Math.random is in [0,1), so r runs from 0 to currentPop - 1, or is 0 when
                    // the population is 0.
                    int r = (int)(Math.random() * currentPop);
                    getPoint = base + r;

                }else if(currentPop < 5000){

                    int base = 5500;
                    int r = (int)(Math.random() * currentPop);
                    getPoint = base + r;

                }else if(currentPop >= 10000){

                    // From 10000 people, the random part is fixed-width and one point per 100
                    // people is added. For example, 20000 people gives 9000 + 200 + 0..6999, which
                    // is 9200 to 16199.
                    if(currentPop < 50000){
                        int base = 9000;
                        int r = (int)(Math.random() * 7000);
                        getPoint = base + (currentPop / 100) + r;

                    }else{
                        int base = 10000;
                        int r = (int)(Math.random() * 6000);
                        getPoint = base + (currentPop / 100) + r;

                    }

                }else{
                    // Only populations from 5000 to 9999 reach this branch, because 10000 and
                    // above is caught earlier.
                    int base = 6500;
                    int r = (int)(Math.random() * currentPop);
                    getPoint = base + r;

                }

                // Example: 3 buildings, 800 people and r = 200 give 3 × 4700 = 14100 rice. With no
                // buildings the payout is 0, but the histories below still record it.
                getPoint = buildingNum * getPoint;

                currentPoints += getPoint;

                // The new total is stored first, and the records below log this same currentPoints
                // value.
                IneCrypt.setInePoints(TaxGroupActivity.this, currentPoints);

                // Logs the new total and the amount gained under code "20".
                pointRecordsInsert(currentPoints, getPoint, "20");

                String mes = "";

                // Adds a rice-use history row with code "12", an empty message, an icon file name,
                // the amount and the new total.
                myojiSengokuUserData.insertIneUseHistory("12", "the tribute class", mes, "ine0.png", getPoint, currentPoints);

                TextView commentsTextView = (TextView) TaxGroupActivity.this.findViewById(R.id.commentsTextView);
                commentsTextView.setText("You’ve received " + getPoint + " Rice from the tribute class!");

                // scene becomes 2 at the end of this handler, so the relabelled button's next tap
                // leaves for the village.
                nextButton.setText("OK");

                // The share buttons become visible and get their listeners only after a payout.
                TableLayout tableLayout = (TableLayout) TaxGroupActivity.this.findViewById(R.id.tableLayout);
                tableLayout.setVisibility(View.VISIBLE);

                Button twitterButton = (Button) TaxGroupActivity.this.findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);

                Button facebookButton = (Button) TaxGroupActivity.this.findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);

                Button lineButton = (Button) TaxGroupActivity.this.findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);

                // Themed result dialog. Its OK button only dismisses it, and the screen itself
                // stays on the second step.
                final Dialog dialog = new Dialog(new android.view.ContextThemeWrapper(TaxGroupActivity.this, R.style.MyDialogTheme));
                dialog.setContentView(R.layout.result_dialog);

                dialog.setTitle(null);

                TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
                titleTextView.setText("");

                TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
                messageTextView.setText("You’ve received " + getPoint + " Rice from the tribute class!");

                ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.ine2);

                Button retry = (Button)dialog.findViewById(R.id.okButton);
                retry.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){
                        dialog.dismiss();
                    }
                });

                dialog.show();

                // The sound plays only when "music" is "1", and a missing value defaults to "1".
                SharedPreferences preferences = TaxGroupActivity.this.getSharedPreferences(
                        TaxGroupActivity.this.getText(R.string.prefs_name).toString(),
                        MODE_PRIVATE
                );

                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();


                if(shortSound2 != null){
                    if(preferences.getString("music", "1").equals("1")){

                        shortSound2.start();

                        shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer mp) {
                            }
                        });

                    }
                }


                // Adds a village history entry with code "15".
                myojiSengokuUserData.insertVillageHistory("You’ve received rice from the tribute class!", "15");



            }else{
                // Second step: open the village screen and finish this one so Back does not return
                // to it.
                Intent intent = new Intent(TaxGroupActivity.this, VillageActivity.class);
                startActivity(intent);
                TaxGroupActivity.this.finish();

            }

            // Runs after both branches, so the first tap moves scene from 1 to 2.
            scene++;

        }
    };



    View.OnClickListener tweetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                SharedPreferences preferences = TaxGroupActivity.this.getSharedPreferences(
                        TaxGroupActivity.this.getText(R.string.prefs_name).toString(),
                        MODE_PRIVATE
                );

                // The tweet text, store link and hashtag are UTF-8 encoded as one text parameter
                // and opened by whatever handles the URL. The catch covers both the checked
                // encoding exception and a missing handler.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode("【Sengoku Village】You’ve received rice from the tribute class! " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn" + " #SengokuVillage", "utf-8")));

                // The view opens in a new task, and MULTIPLE_TASK lets repeated shares each start
                // their own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };


    View.OnClickListener facebookListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                SharedPreferences preferences = TaxGroupActivity.this.getSharedPreferences(
                        TaxGroupActivity.this.getText(R.string.prefs_name).toString(),
                        MODE_PRIVATE
                );

                // Feed-dialog URL. The description and link values are each UTF-8 encoded, and
                // redirect_uri is appended as it is.
                String url = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode("【Sengoku Village】You’ve received rice from the tribute class! " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn" + " ", "utf-8") + "&link=" + URLEncoder.encode("https://www.sample-studio.example/landingpage/Sengoku1/", "utf-8") + "&redirect_uri=https://app-site.example";

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

            }catch(Exception e){
                e.printStackTrace();
            }


        }
    };


    View.OnClickListener lineListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                PackageManager pkgMgr = TaxGroupActivity.this.getPackageManager();
                try {
                    // Checks whether LINE is installed by its package name. NameNotFoundException
                    // means it is not.
                    pkgMgr.getApplicationInfo("jp.naver.line.android", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    //Lineインストールされてない
                    final AlertDialog.Builder AlertDialogBuilder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(TaxGroupActivity.this, R.style.MyDialogTheme));
                    // The alert cannot be closed by touching outside it, and the return skips
                    // sharing.
                    AlertDialogBuilder.setTitle("")
                            .setMessage("LINE app not found")
                            .setPositiveButton("OK", null)
                            .show()
                            .setCanceledOnTouchOutside(false);
                    return;
                }

                SharedPreferences preferences = TaxGroupActivity.this.getSharedPreferences(
                        TaxGroupActivity.this.getText(R.string.prefs_name).toString(),
                        MODE_PRIVATE
                );


                String url = "【Sengoku Village】You’ve received rice from the tribute class! " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn" + " ";

                // Builds a LINE message-scheme URI from the encoded text. URLEncoder turns spaces
                // into '+' rather than '%20'.
                String shareUrl = "line://msg/text/" + URLEncoder.encode(url, "utf-8");
                Uri uri = Uri.parse(shareUrl);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |  Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);


            }catch(Exception e){
                // Any failure, such as no app handling the URI, is only printed, and the screen
                // stays as it is.
                e.printStackTrace();
            }


        }
    };


}
