/*
 * Shows a court-rank appointment. It reads the stored rank from shared preferences and looks up
 * its display name through MyojiSengokuData.getByRank. The name is shown with the surname stored
 * under "myoji". On a fresh creation the incremented rank is saved and a history row is written,
 * which a recreation skips. The first Next click switches to the appointment text and reveals
 * three share buttons. That click also logs a village-history entry and may play a sound. The next
 * click opens VillageActivity and finishes. Each share button builds the same message around
 * officeRankName and opens it as a URL with ACTION_VIEW.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

/**
 * Court-rank promotion screen. Each fresh onCreate raises the stored "officeRank" by one and records it.
 * Two clicks on Next then step through the scenes held in scene.
 */
public class ImperialActivity extends TemplateGameMainActivity{
    MyojiSengokuData myojiSengokuData;
    SQLiteDatabase myojiSengokuDataDb;
    MyojiSengokuUserData myojiSengokuUserData;
    SQLiteDatabase myojiSengokuUserDataDb;
    /**
     * MediaPlayer.create returns null when it cannot prepare the sound, so every use checks for
     * null. onDestroy releases it and sets it to null.
     */
    MediaPlayer shortSoundWin;

    /**
     * Set to 1 in onCreate and not saved, so a recreated screen starts again at the first scene.
     */
    int scene;
    /**
     * Filled in onCreate and read by the Next handler and all three share listeners.
     */
    String officeRankName = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imperial);
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        shortSoundWin = MediaPlayer.create(this, R.raw.correct_answer2);

        scene = 1;

        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

        final SharedPreferences prefs = getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        int officeRank = 0;
        
        // Missing or zero stored rank leaves officeRank at 0. For example, a first visit goes 0 →
        // 1 below, and a stored 3 becomes 4.
        if(prefs.getInt("officeRank",0)!=0)officeRank=prefs.getInt("officeRank",0);
        
        // Each fresh creation of this activity advances the rank by exactly one. A recreation
        // keeps the stored rank.
        if(savedInstanceState == null){
            officeRank = officeRank + 1;

            editor.putInt("officeRank", officeRank);

            // commit writes synchronously, so the new rank is already stored when the history row
            // below is inserted.
            editor.commit();
        }

        // Looked up on both paths, so a recreated screen shows the same rank name as before
        // without advancing it.
        officeRankName = myojiSengokuData.getByRank(officeRank);

        // Guarded like the increment, so a rotation or other recreation does not add a duplicate
        // history row.
        if(savedInstanceState == null)myojiSengokuUserData.insertOfficeRankHistory(officeRankName,officeRank);

        TextView comments = (TextView)findViewById(R.id.commentsTextView);
        // An unset "myoji" preference yields "" in the sentence.
        comments.setText("I see your village has grown quite large.\nAs the " + prefs.getString("myoji","") + " village chief, I will bestow you with the Official Court Rank of " + officeRankName + ".");
    }
    
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button nextButton = (Button)findViewById(R.id.nextButton);

            // scene is 1 only on the first click after onCreate. Every later click takes the else
            // branch.
            if(scene==1){
                TextView comments = (TextView)findViewById(R.id.commentsTextView);
                comments.setText("You have been appointed to the Official Court Rank of " + officeRankName + "!");
                // Changing the label signals that the next click leaves this screen.
                nextButton.setText("OK");
                TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
                tableLayout.setVisibility(View.VISIBLE);

                Button twitterButton = (Button)findViewById(R.id.twitterButton);
                // The share listeners are attached only now, as the table holding their buttons
                // becomes visible.
                twitterButton.setOnClickListener(tweetListener);
                Button facebookButton = (Button)findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                Button lineButton = (Button)findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);


                // Runs once per visit, because this branch runs only while scene is 1.
                myojiSengokuUserData.insertVillageHistory("You have been appointed to the Official Court Rank of " + officeRankName + "!", "13");
                AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                audioManager.getRingerMode();
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                // The "music" preference defaults to "1", so the sound plays unless it was
                // explicitly set to another value.
                if (shortSoundWin != null && prefs.getString("music", "1").equals("1")) {
                    shortSoundWin.start();
                    shortSoundWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                        }
                    });
                }

            }else{
                Intent intent;
                // finish() removes this screen, so Back from the village does not return to the
                // appointment.
                intent = new Intent(ImperialActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }

            // Runs after both branches and moves the scene from 1 to 2 on the first click.
            scene++;
        }
    };

    View.OnClickListener tweetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                // The message holds the tag, the appointment sentence with the rank name, the
                // store link and a hashtag. It is URL-encoded as UTF-8 below so the brackets and
                // spaces survive inside the query string.
                String tweetUrl = "【Sengoku Village】" + "You have been appointed to the Official Court Rank of " + officeRankName + " " + "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
                Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + java.net.URLEncoder.encode(tweetUrl, "utf-8"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK with MULTIPLE_TASK opens the handling app or browser in a separate task
                // from the game.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener facebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                // Same sentence as the tweet, without the hashtag. It is encoded into the
                // description parameter, while the link and redirect parameters are fixed.
                String tweetUrl = "【Sengoku Village】" + "You have been appointed to the Official Court Rank of " + officeRankName + " " +
                        "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn" + " ";
                Uri uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+java.net.URLEncoder.encode(tweetUrl, "utf-8")+"&link=https%3A%2F%2Fwww.studio.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://village.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener lineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                android.content.pm.PackageManager pm = ImperialActivity.this.getPackageManager();

                try {
                    // getApplicationInfo throws NameNotFoundException when the package is not
                    // installed. The catch below uses that as the not-installed check.
                    pm.getApplicationInfo("jp.naver.line.android", 0);

                    SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    String tweetUrl = "【Sengoku Village】" + "You have been appointed to the Official Court Rank of " + officeRankName + " " +
                            "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn " ;
                    Uri uri = Uri.parse("line://msg/text/" + java.net.URLEncoder.encode(tweetUrl, "utf-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ImperialActivity.this, R.style.MyDialogTheme))
                            .setTitle("")
                            .setMessage("LINE app not found")
                            .setPositiveButton("OK", null)
                            .show();
                    // Touching outside does not dismiss the dialog; only the OK button closes it.
                    dialog.setCanceledOnTouchOutside(false);
                }

            }catch(Exception e){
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
        // Releases the player's native resources before the activity goes, and nulls the field so
        // no later code calls a released player.
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }
}
