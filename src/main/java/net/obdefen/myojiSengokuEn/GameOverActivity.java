/*
 * Plays a short closing story in which the player is appointed Shogun. Each tap on the next button
 * runs the step named by the scene counter and then increments it: the first tap changes the
 * image, the second changes only the caption, the third reveals the share buttons and logs a
 * village history entry, and later taps open VillageActivity and close this screen. onCreate sets
 * the counter to 1, wires the button and raises a stored office rank below 297 to 297, recording
 * the change. Music follows the same resume, pause and stop handshake as the other story screens.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;

/**
 * The game's story image display Activity.
 */
public class GameOverActivity extends TemplateActivity {
    /**
     * The game data.
     */
    MyojiSengokuData myojiSengokuData;
    
    /**
     * The user data.
     */
    MyojiSengokuUserData myojiSengokuUserData;
    
    /**
     * The Sqlite DB instance.
     */
    SQLiteDatabase myojiSengokuDataDb;
    
    /**
     * The Sqlite DB instance.
     */
    SQLiteDatabase myojiSengokuUserDataDb;

    /**
     * Progress in the story.
     */
    int scene;
    
    /**
     * Following the story.
     * 
     */
    OnClickListener nextListener = new OnClickListener() {
        // scene is read before the increment at the end. Starting from 1, tap one shows the new
        // image and line, tap two the second line, tap three the final text and the share row, and
        // tap four or later leaves.
        @Override
        public void onClick(View v) {
            final Button nextButton = (Button) GameOverActivity.this.findViewById(R.id.nextButton);
            final TextView commentsTextView = (TextView) GameOverActivity.this.findViewById(R.id.commentsTextView);
            if (scene == 1) {
                final ImageView imageView = (ImageView) GameOverActivity.this.findViewById(R.id.imageView);
                // The image is set only here, so the second and third steps keep this picture and
                // change only the caption and button.
                imageView.setImageResource(R.drawable.game_over2);
                commentsTextView.setText("Everyone, listen. I have been appointed as the Shogun.");
            } else if (scene == 2) {
                commentsTextView.setText("Please support me in promoting peace not only to our village, but to all of Japan.");
            } else if (scene == 3) {
                nextButton.setText("OK");
                commentsTextView.setText("You have been appointed as the Shogun");
                
                // The share buttons get their click handlers only at this step, so they do nothing
                // before the third tap.
                final TableLayout tableLayout = (TableLayout) GameOverActivity.this.findViewById(R.id.tableLayout);
                tableLayout.setVisibility(View.VISIBLE);
                final Button twitterButton = (Button) GameOverActivity.this.findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);
                final Button facebookButton = (Button) GameOverActivity.this.findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                final Button lineButton = (Button) GameOverActivity.this.findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);
                
                // In one instance this runs once, because scene passes 3 right after. A recreated
                // activity starts at scene 1 again and would log another entry.
                myojiSengokuUserData.insertVillageHistory("You have been appointed as the Shogun", "25");
            } else {
                // Later taps open the village screen and finish this one, so Back does not reopen
                // the ending.
                Intent intent = new Intent(GameOverActivity.this, net.obdefen.myojiSengokuEn.VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs after every branch, so each tap moves one step forward.
            scene++;
        }
    };
    
    /**
     * Twitter tweet.
     */
    OnClickListener tweetListener = new OnClickListener() {
        // Opens a tweet-intent URL holding a fixed message in whichever app handles VIEW.
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                
                Intent intent;
               	intent = new Intent(
               		       Intent.ACTION_VIEW,
               		       Uri.parse("https://twitter.com/intent/tweet?text=" +
               		    		   URLEncoder.encode("【Sengoku Village】You have been appointed as the Shogun https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage", "utf-8")
               		       )
               		    );
               	// These flags start the target in a separate task instead of stacking it on this
               	// one.
               	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

               	startActivity(intent);
            } catch (Exception e) {
            	// Catches the checked encoding exception and startActivity failures, such as when
            	// no app can open the URL. The tap is then silently logged.
            	e.printStackTrace();
            }
        }
    };
    
    /**
     * Facebook post.
     */
    OnClickListener facebookListener = new OnClickListener() {
        // The encoded message becomes the description parameter. The link value is already
        // percent-encoded in the literal and is appended as is.
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                
               	Intent intent;
               	intent = new Intent(
               		       Intent.ACTION_VIEW,
               		       Uri.parse("https://www.facebook.com/dialog/feed?"
               		       		+ "app_id=YOUR_FACEBOOK_APP_ID"
               		       		+ "&display=popup"
               		       		+ "&description=" + URLEncoder.encode("【Sengoku Village】You have been appointed as the Shogun https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8")
               		       		+ "&link=https%3A%2F%2Fwww.studio.example%2Flandingpage%2FSengoku1%2F"
               		       		+ "&redirect_uri=https://portal.example"
               		    		   )
               		    );
               	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

               	startActivity(intent);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    };
    
    /**
     * LINE post.
     */
    OnClickListener lineListener = new OnClickListener() {
        // Shares only if the LINE package is installed. Otherwise getApplicationInfo throws
        // NameNotFoundException and a notice dialog replaces the share.
        public void onClick(View v) {
        	try {
                PackageManager pm = getPackageManager();
                
            	try {
                    // Only the absence or presence of the package matters; the result is not used.
                    pm.getApplicationInfo("jp.naver.line.android", 0);
               	    
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    
               	   Intent intent;
               	   intent = new Intent(
               		       Intent.ACTION_VIEW,
               		       Uri.parse("line://msg/text/" + URLEncoder.encode("【Sengoku Village】You have been appointed as the Shogun https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8")
               		    		   )
               		    );
                   
                   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                   startActivity(intent);
               	} catch (NameNotFoundException e) {
                    // Touches outside the notice are ignored; OK or the Back key closes it.
                    final Context context = new ContextThemeWrapper(GameOverActivity.this, R.style.MyDialogTheme);
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage("LINE app not found")
                    .setPositiveButton("OK", null)
                    .show();
                    
                    alertDialog.setCanceledOnTouchOutside(false);
               	}
           	} catch (Exception e) {
               	// Handles the encoding exception and a failed startActivity by logging only.
               	e.printStackTrace();
           	}
       }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_over);
    	// Set before any tap, so the first tap runs the scene 1 branch.
    	scene = 1;
    	
        final Button nextButton = (Button) this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        
        final SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // Both helpers are set before any listener can fire, because clicks arrive only after
        // onCreate returns.
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        
        Editor editor = prefs.edit();
        // Only raises the rank. A stored 100 becomes 297 with one history row. 297 or higher stays
        // unchanged and logs nothing. An absent key reads as 0 and is raised.
        if (prefs.getInt("officeRank", 0) < 297) {
        	editor.putInt("officeRank", 297);
    		// commit is synchronous, so the rank is saved before the history row is written.
    		editor.commit();
    		
    		// Records the game data's entry for rank 297 together with the number.
    		myojiSengokuUserData.insertOfficeRankHistory(myojiSengokuData.getByRank(297), 297);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Restarts this screen's track each time it comes to the foreground.
    	BgmManager.getInstance(this).playSound(R.raw.ending);
	}
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The next activity's onResume runs before this onStop. The -1 call happens only if the
        // mode set in onPause is still STOP_REQUESTED here.
        if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
        	BgmManager.getInstance(this).playSound(-1);
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

    	// Only marks the stop; onStop acts on it.
    	BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
