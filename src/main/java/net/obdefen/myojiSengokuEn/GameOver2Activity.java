/*
 * Plays a short closing story in which the player is appointed Ming Emperor. Each tap on the next
 * button shows the step named by the scene counter and then raises it: the third tap reveals the
 * share buttons and logs a village history entry, and a fourth or later tap opens VillageActivity
 * and closes this screen. onCreate sets the counter to 1, wires the next button and, if the stored
 * office rank is below 299, raises it and records the rank change. Background music starts on
 * resume, and onStop stops it only if the stop request made in onPause still stands.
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
public class GameOver2Activity extends TemplateActivity {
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
        // The branch is chosen by scene before it is incremented. onCreate sets 1, so the first
        // tap shows image 2, the second shows image 3, the third shows image 4 with the share row,
        // and every later tap leaves for the village.
        @Override
        public void onClick(View v) {
            // Views are looked up again on each tap from the layout set in onCreate, not kept in
            // fields.
            final Button nextButton = (Button) GameOver2Activity.this.findViewById(R.id.nextButton);
            final TextView commentsTextView = (TextView) GameOver2Activity.this.findViewById(R.id.commentsTextView);
            if (scene == 1) {
                final ImageView imageView = (ImageView) GameOver2Activity.this.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.game_over2_2);
                commentsTextView.setText("Everyone, listen. I have been appointed as the Ming Emperor.");
            } else if (scene == 2) {
                final ImageView imageView = (ImageView) GameOver2Activity.this.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.game_over2_3);
                commentsTextView.setText("Please support me in promoting prosperity not only to Japan, but to all the citizens of the Ming Empire.");
            } else if (scene == 3) {
                final ImageView imageView = (ImageView) GameOver2Activity.this.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.game_over2_4);
                nextButton.setText("OK");
                // The player's name is read from the shared preferences key "myoji". If nothing is
                // stored, the empty default leaves a gap: "Due to the work of , East Asia will
                // see…".
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                commentsTextView.setText("Due to the work of " + prefs.getString("myoji", "") + ", East Asia will see a period of peace for the next 250 years\u2026");
                
                // The share row and its click handlers are set up only at this step, so the share
                // buttons have no handlers before the third tap.
                final TableLayout tableLayout = (TableLayout) GameOver2Activity.this.findViewById(R.id.tableLayout);
                tableLayout.setVisibility(View.VISIBLE);
                final Button twitterButton = (Button) GameOver2Activity.this.findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);
                final Button facebookButton = (Button) GameOver2Activity.this.findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                final Button lineButton = (Button) GameOver2Activity.this.findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);
                
                // Within one instance this runs once, because scene moves past 3 right after. A
                // new instance starts again at scene 1 and would add another row.
                myojiSengokuUserData.insertVillageHistory("You have been appointed as the Ming Emperor", "34");
            } else {
                // Any tap after the third opens the village screen and finishes this one, so Back
                // does not return to the ending.
                Intent intent = new Intent(GameOver2Activity.this, net.obdefen.myojiSengokuEn.VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs after every branch, so the next tap moves on to the following step.
            scene++;
        }
    };
    
    /**
     * Twitter tweet.
     */
    OnClickListener tweetListener = new OnClickListener() {
        // Builds a tweet-intent URL that carries a fixed message, then opens it with whichever app
        // handles the VIEW action.
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                
                Intent intent;
               	// The message is URL-encoded as UTF-8, so its spaces, the full-width brackets and
               	// the hashtag's '#' become percent escapes. An unescaped '#' would end the text
               	// parameter and start a URL fragment.
               	intent = new Intent(
               		       Intent.ACTION_VIEW,
               		       Uri.parse("https://twitter.com/intent/tweet?text=" +
               		    		   URLEncoder.encode("【Sengoku Village】You have been appointed as the Ming Emperor https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage", "utf-8")
               		       )
               		    );
               	// NEW_TASK together with MULTIPLE_TASK starts the viewer in a task of its own, not
               	// on top of this activity's task.
               	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

               	startActivity(intent);
            } catch (Exception e) {
            	// This catch covers the checked encoding exception and a failed startActivity,
            	// such as when no app can open the URL. The tap then only logs the stack trace.
            	e.printStackTrace();
            }
        }
    };
    
    /**
     * Facebook post.
     */
    OnClickListener facebookListener = new OnClickListener() {
        // The message goes in the description parameter, encoded the same way as the tweet. The
        // link parameter is already percent-encoded in the literal, so it is appended without
        // another encode.
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                
               	Intent intent;
               	intent = new Intent(
               		       Intent.ACTION_VIEW,
               		       Uri.parse("https://www.facebook.com/dialog/feed?"
               		       		+ "app_id=YOUR_FACEBOOK_APP_ID"
               		       		+ "&display=popup"
               		       		+ "&description=" + URLEncoder.encode("【Sengoku Village】You have been appointed as the Ming Emperor https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8")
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
        public void onClick(View v) {
        	try {
                PackageManager pm = getPackageManager();
                
            	try {
                    // Used only as an installation check; the returned info is discarded.
                    pm.getApplicationInfo("jp.naver.line.android", 0);
               	    
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    
               	   Intent intent;
               	   intent = new Intent(
               		       Intent.ACTION_VIEW,
               		       Uri.parse("line://msg/text/" + URLEncoder.encode("【Sengoku Village】You have been appointed as the Ming Emperor https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8")
               		    		   )
               		    );
                   
                   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                   startActivity(intent);
               	} catch (NameNotFoundException e) {
                    // The notice ignores touches outside it. It closes through OK or the Back key.
                    final Context context = new ContextThemeWrapper(GameOver2Activity.this, R.style.MyDialogTheme);
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage("LINE app not found")
                    .setPositiveButton("OK", null)
                    .show();
                    
                    alertDialog.setCanceledOnTouchOutside(false);
               	}
           	} catch (Exception e) {
               	// This outer catch handles the checked encoding exception and a failed
               	// startActivity by logging them.
               	e.printStackTrace();
           	}
       }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_over2);
    	// Set before any tap, so the first tap runs the scene 1 branch.
    	scene = 1;
    	
        final Button nextButton = (Button) this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        
        final SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        // The next listener and the rank update below call into both helpers. Listeners fire only
        // after onCreate returns, so the helpers are set by then.
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        
        Editor editor = prefs.edit();
        // The rank only ever goes up. A stored 150 becomes 299 and adds one history row. A stored
        // 299 or more is left alone and adds no row. A missing key reads as 0 and is raised.
        if (prefs.getInt("officeRank", 0) < 299) {
        	editor.putInt("officeRank", 299);
    		// commit writes synchronously, so the new rank is stored before the history row is
    		// added.
    		editor.commit();
    		
    		// The history entry pairs the game data's record for rank 299 with the rank number
    		// itself.
    		myojiSengokuUserData.insertOfficeRankHistory(myojiSengokuData.getByRank(299), 299);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Starts this screen's track every time the activity returns to the foreground.
    	BgmManager.getInstance(this).playSound(R.raw.hakusai);
	}
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Android runs the next activity's onResume before this onStop. The -1 call is made only
        // if the mode set in onPause is still STOP_REQUESTED at this point.
        if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
        	BgmManager.getInstance(this).playSound(-1);
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

    	// Marks a stop instead of stopping at once; onStop decides whether to act on it.
    	BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
