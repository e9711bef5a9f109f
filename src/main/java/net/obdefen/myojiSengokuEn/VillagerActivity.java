/*
 * Shows a villager's gift screen. On creation it greets the player by the stored name. The first
 * press of the next button draws one of 36 gift items at random, stores it through the user-data
 * helper and logs a village-history entry. That press also reveals the share buttons and pops a
 * result dialog with the item's asset image and an optional sound. The scene counter drives the
 * button: at 1 it awards the gift and moves to 2, and any later press opens the village screen and
 * closes this one. The chosen item lives in treasureMap, which the Twitter, Facebook and LINE
 * listeners read to build their share text, so those listeners are wired only after the map is
 * filled.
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

/**
 * Extends the game's template activity; each lifecycle override below passes through to the
 * template so its own handling still runs.
 */
public class VillagerActivity extends TemplateGameMainActivity {

	String myoji;

	/**
	 * Step counter for the next button: 1 means the gift has not yet been given. nextListener
	 * raises it after every press, so any value above 1 sends the player back to the village
	 * screen.
	 */
	int scene;

	int rank;

	/**
	 * Effect played when the gift is shown. MediaPlayer.create returns null if the resource cannot
	 * be prepared, which is why every use checks for null.
	 */
	MediaPlayer shortSound2;

	/**
	 * Game data helper and its read-only handle, both obtained once in onCreate.
	 */
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;

	/**
	 * User data helper; nextListener writes the gift and the history entry through it rather than
	 * through the handle below.
	 */
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	
	/**
	 * Raw map describing the gift just drawn, with keys item_id, item_name, item_kind, item_text,
	 * item_image, item_effect, item_effect_time and item_effect_percent. Its values mix Integer
	 * and String, so readers call toString before comparing. It is null until the first press of
	 * the next button.
	 */
	Map treasureMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Called first so the template's setup is done before this screen inflates its layout and
		// looks up views.
		super.onCreate(savedInstanceState);
		
		// Inflates the layout that holds the next button, the comment text, the share table and
		// the share buttons looked up later; findViewById finds none of them before this.
		setContentView(R.layout.villager);
		
		//ステージ関連
		scene = 1;
		
    	// Field initialisers run before onCreate, so nextListener is already a non-null object
    	// here.
    	Button myButton = (Button)findViewById(R.id.nextButton);
        myButton.setOnClickListener(nextListener);

        // データベースからデータを取得
        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

        // Obtained the same way as the game data helper; this is the helper that the draw writes
        // to.
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
        myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
        
        // 効果音
        shortSound2 = MediaPlayer.create(this, R.raw.jump09);
        
        // The preference file name comes from a string resource, and nextListener and the share
        // listeners use the same name, so all of them read one store.
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        
        TextView tw = (TextView) findViewById(R.id.commentsTextView);
		// Greets the player by the stored name. With no saved name the text starts with the
		// period, e.g. ". Thank you for governing the village...".
		tw.setText(prefs.getString("myoji", "") + ". Thank you for governing the village. As a token of appreciation, I have brought these.");

        Button button = (Button)findViewById(R.id.nextButton);
        button.setOnClickListener(nextListener);
	}
	
	/**
	 * Delegates to the template with no extra work.
	 */
	@Override
    public void onStart()
    {
		super.onStart();
    }
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Releases the player's native resources. Setting the field to null afterwards makes the
		// null check in nextListener skip playback instead of touching a released player.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		// The template's teardown runs after the sound player has been freed.
		super.onDestroy();
	}
	
	//　「次へ」ボタン
	View.OnClickListener nextListener = new View.OnClickListener()
    {
	    // Two-step handler driven by scene: the first press awards a gift and shows it, and the
	    // next press returns to the village screen. scene is raised at the end of every press.
	    public void onClick(View v)
	    {
	    	// Looked up here so the award branch can relabel the button to OK for the second
	    	// press.
	    	Button myButton = (Button)findViewById(R.id.nextButton);

        	if (scene == 1){
            	// A fresh map each time the award branch runs, so no keys from an earlier draw
            	// remain.
            	treasureMap = new HashMap();

        		// Math.random is in [0, 1), so multiplying by 36 and truncating gives an int from
        		// 0 to 35, each with chance 1/36. Values 0 to 34 pick the matching branch below,
        		// and 35 falls to the final else. For example, 0.30 gives 10.8, truncated to 10,
        		// which selects Pomegranate.
        		int randomValue = (int) (Math.random() * 36);

        		// Each branch fills the same eight keys. item_id is 219 plus randomValue, and
        		// item_image is that id with .png, e.g. randomValue 0 gives id 219 and image
        		// 219.png. All branches set item_kind "5", effect time 0 and effect percent 5;
        		// they differ in name, text and an item_effect of "27" or "26".
        		if(randomValue == 0){

        			// アイテムを獲得
                	treasureMap.put("item_id", 219);
                	treasureMap.put("item_name", "Mandarin");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fruit produced in the village");
        			treasureMap.put("item_image", "219.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 1){

        			// アイテムを獲得
                	treasureMap.put("item_id", 220);
                	treasureMap.put("item_name", "Persimmon");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fruit produced in the village");
        			treasureMap.put("item_image", "220.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 2){

        			// アイテムを獲得
                	treasureMap.put("item_id", 221);
                	treasureMap.put("item_name", "Pear");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fruit produced in the village");
        			treasureMap.put("item_image", "221.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 3){

        			// アイテムを獲得
                	treasureMap.put("item_id", 222);
                	treasureMap.put("item_name", "Peach");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fruit produced in the village");
        			treasureMap.put("item_image", "222.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 4){

        			// アイテムを獲得
                	treasureMap.put("item_id", 223);
                	treasureMap.put("item_name", "Grape");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fruit produced in the village");
        			treasureMap.put("item_image", "223.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 5){

        			// アイテムを獲得
                	treasureMap.put("item_id", 224);
                	treasureMap.put("item_name", "Mochi");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Food made by the villagers");
        			treasureMap.put("item_image", "224.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 6){

        			// アイテムを獲得
                	treasureMap.put("item_id", 225);
                	treasureMap.put("item_name", "Dango");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Food made by the villagers");
        			treasureMap.put("item_image", "225.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 7){

        			// アイテムを獲得
                	treasureMap.put("item_id", 226);
                	treasureMap.put("item_name", "Nuts");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Nuts produced in the village");
        			treasureMap.put("item_image", "226.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 8){

        			// アイテムを獲得
                	treasureMap.put("item_id", 227);
                	treasureMap.put("item_name", "Manju");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Food made by the villagers");
        			treasureMap.put("item_image", "227.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 9){

        			// アイテムを獲得
                	treasureMap.put("item_id", 228);
                	treasureMap.put("item_name", "Sweet Boiled Fish");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Food made by the villagers");
        			treasureMap.put("item_image", "228.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 10){

        			// アイテムを獲得
                	treasureMap.put("item_id", 229);
                	treasureMap.put("item_name", "Pomegranate");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fruit produced in the village");
        			treasureMap.put("item_image", "229.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 11){

        			// アイテムを獲得
                	treasureMap.put("item_id", 230);
                	treasureMap.put("item_name", "Chestnut");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Chestnuts produced in the village");
        			treasureMap.put("item_image", "230.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 12){

        			// アイテムを獲得
                	treasureMap.put("item_id", 231);
                	treasureMap.put("item_name", "Japanese horse-chestnut");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Nuts produced in the village");
        			treasureMap.put("item_image", "231.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 13){

        			// アイテムを獲得
                	treasureMap.put("item_id", 232);
                	treasureMap.put("item_name", "Sweetfish");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fish caught in the village");
        			treasureMap.put("item_image", "232.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 14){

        			// アイテムを獲得
                	treasureMap.put("item_id", 233);
                	treasureMap.put("item_name", "Ricefish");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fish caught in the village");
        			treasureMap.put("item_image", "233.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 15){

        			// アイテムを獲得
                	treasureMap.put("item_id", 234);
                	treasureMap.put("item_name", "Trout");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fish caught in the village");
        			treasureMap.put("item_image", "234.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 16){

        			// アイテムを獲得
                	treasureMap.put("item_id", 235);
                	treasureMap.put("item_name", "Salmon");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fish caught in the village");
        			treasureMap.put("item_image", "235.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 17){

        			// アイテムを獲得
                	treasureMap.put("item_id", 236);
                	treasureMap.put("item_name", "Pufferfish");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Fish caught from a nearby sea");
        			treasureMap.put("item_image", "236.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 18){

        			// アイテムを獲得
                	treasureMap.put("item_id", 237);
                	treasureMap.put("item_name", "Owl");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "A bird caught in the village");
        			treasureMap.put("item_image", "237.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 19){

        			// アイテムを獲得
                	treasureMap.put("item_id", 238);
                	treasureMap.put("item_name", "Cuckoo");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "A bird caught in the village");
        			treasureMap.put("item_image", "238.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 20){

        			// アイテムを獲得
                	treasureMap.put("item_id", 239);
                	treasureMap.put("item_name", "Bush Warbler");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "A bird caught in the village");
        			treasureMap.put("item_image", "239.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 21){

        			// アイテムを獲得
                	treasureMap.put("item_id", 240);
                	treasureMap.put("item_name", "Large Brown Cicada");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "An insect caught in the village");
        			treasureMap.put("item_image", "240.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 22){

        			// アイテムを獲得
                	treasureMap.put("item_id", 241);
                	treasureMap.put("item_name", "Firefly");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "An insect caught in the village");
        			treasureMap.put("item_image", "241.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 23){

        			// アイテムを獲得
                	treasureMap.put("item_id", 242);
                	treasureMap.put("item_name", "Boar");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "An animal caught in the village");
        			treasureMap.put("item_image", "242.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 24){

        			// アイテムを獲得
                	treasureMap.put("item_id", 243);
                	treasureMap.put("item_name", "Deer");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "An animal caught in the village");
        			treasureMap.put("item_image", "243.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 25){

        			// アイテムを獲得
                	treasureMap.put("item_id", 244);
                	treasureMap.put("item_name", "Fur from a deer");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "An animal caught in the village");
        			treasureMap.put("item_image", "244.png");
        			// Unlike the animals around it, this entry uses item_effect "26", as the
        			// kimono, futon and stove entries do.
        			treasureMap.put("item_effect", "26");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 26){

        			// アイテムを獲得
                	treasureMap.put("item_id", 245);
                	treasureMap.put("item_name", "Bear");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "An animal caught in the village");
        			treasureMap.put("item_image", "245.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 27){

        			// アイテムを獲得
                	treasureMap.put("item_id", 246);
                	treasureMap.put("item_name", "Pheasant");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "An animal caught in the village");
        			treasureMap.put("item_image", "246.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 28){

        			// アイテムを獲得
                	treasureMap.put("item_id", 247);
                	treasureMap.put("item_name", "Prawn");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Produce from the sea");
        			treasureMap.put("item_image", "247.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 29){

        			// アイテムを獲得
                	treasureMap.put("item_id", 248);
                	treasureMap.put("item_name", "Octopus");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Produce from the sea");
        			treasureMap.put("item_image", "248.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 30){

        			// アイテムを獲得
                	treasureMap.put("item_id", 249);
                	treasureMap.put("item_name", "Grasshopper");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "An insect caught in the village");
        			treasureMap.put("item_image", "249.png");
        			treasureMap.put("item_effect", "27");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 31){

        			// アイテムを獲得
                	treasureMap.put("item_id", 250);
                	treasureMap.put("item_name", "Silk Kimono");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Kimono");
        			treasureMap.put("item_image", "250.png");
        			treasureMap.put("item_effect", "26");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 32){

        			// アイテムを獲得
                	treasureMap.put("item_id", 251);
                	treasureMap.put("item_name", "Cotton Kimono");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Kimono");
        			treasureMap.put("item_image", "251.png");
        			treasureMap.put("item_effect", "26");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 33){

        			// アイテムを獲得
                	treasureMap.put("item_id", 252);
                	treasureMap.put("item_name", "Straw Futon");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Futon");
        			treasureMap.put("item_image", "252.png");
        			treasureMap.put("item_effect", "26");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else if(randomValue == 34){

        			// アイテムを獲得
                	treasureMap.put("item_id", 253);
                	treasureMap.put("item_name", "Soft Rush Futon");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "Futon");
        			treasureMap.put("item_image", "253.png");
        			treasureMap.put("item_effect", "26");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		} else {

        			// アイテムを獲得
                	treasureMap.put("item_id", 254);
                	treasureMap.put("item_name", "Stove");
                	treasureMap.put("item_kind", "5");
        			treasureMap.put("item_text", "A stove in the kitchen");
        			treasureMap.put("item_image", "254.png");
        			treasureMap.put("item_effect", "26");
        			treasureMap.put("item_effect_time", 0);
        			treasureMap.put("item_effect_percent", 5);
                	
        		}
            	
            	// Records the drawn gift before the dialog and sound are set up.
            	myojiSengokuUserData.insertItem(treasureMap);
            	
        		TextView tw = (TextView) findViewById(R.id.commentsTextView);
        		// The dialog and the history entry below use the same message, and all of them
        		// read item_name from treasureMap.
        		tw.setText("You have received " + treasureMap.get("item_name") + " from the villager!");
    	
    			// Relabels the next button; the following press takes the else branch because
    			// scene is raised at the end of this one.
    			myButton.setText("OK");
    			
    			((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
    			
    			// Twitterで呟くボタン
    			Button tweetButton = (Button)findViewById(R.id.twitterButton);
    			// The share buttons are wired only here, after treasureMap has been filled at the
    			// top of this branch, so their listeners always find a map to read.
    			tweetButton.setOnClickListener(tweetListener);
    			// Facebookへ転送ボタン
    			Button facebookButton = (Button)findViewById(R.id.facebookButton);
    			facebookButton.setOnClickListener(facebookListener);
    			// LINEへ転送ボタン
    			Button lineButton = (Button)findViewById(R.id.lineButton);
    			lineButton.setOnClickListener(lineListener);

    			// ダイアログを表示
    			final Dialog result_dialog = new Dialog(new ContextThemeWrapper(VillagerActivity.this, R.style.MyDialogTheme));

    			// ダイアログにレイアウトを設定
    			result_dialog.setContentView(R.layout.result_dialog);
    			
    			// ダイアログのタイトルを設定
    			result_dialog.setTitle(null);
        		
    			// The layout's title view is blanked, and the dialog's own title was set to null
    			// above, so only the message and the image carry content.
    			tw = (TextView) result_dialog.findViewById(R.id.titleTextView);
    			tw.setText("");
    			
        		tw = (TextView) result_dialog.findViewById(R.id.messageTextView);
    			tw.setText("You have received " + treasureMap.get("item_name") + " from the villager!");

    			try
    			{
    				String fileName = "";
    				
    				// Maps item_kind to an asset folder: "1" goes to item/1/, "2" and "3" share
    				// item/2/, "4" goes to item/4/ and "5" goes to item/5/. Any other kind leaves
    				// fileName empty, and the image is looked up at the assets root. Every gift
    				// drawn here has kind "5", so Pomegranate loads item/5/229.png.
    				if(treasureMap.get("item_kind").toString().equals("1")){
    					fileName =  "item/1/";
    				} else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){
    					fileName =  "item/2/";
    				} else if(treasureMap.get("item_kind").toString().equals("4")){
    					fileName =  "item/4/";
    				} else if(treasureMap.get("item_kind").toString().equals("5")){
    					fileName =  "item/5/";
    				}
    				
    				// open throws IOException if the asset is missing. The catch below swallows
    				// it, the image view keeps what the layout gives it, and the dialog is still
    				// shown.
    				InputStream is = getResources().getAssets().open(fileName + treasureMap.get("item_image").toString());
    				Bitmap bitmap = BitmapFactory.decodeStream( is );
    				// The local bitmap variable still holds a strong reference, so get returns the
    				// decoded bitmap on the next use.
    				SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);

    	    		ImageView imageView = (ImageView)result_dialog.findViewById(R.id.imageView);
                	imageView.setImageBitmap(softBitmap.get());

    				// Closed only after decoding, because decodeStream reads from the stream it is
    				// given.
    				is.close();
    			} catch( Exception e ) {}
    			
    			// The OK button only dismisses. result_dialog is final so this inner listener can
    			// reach it.
    			result_dialog.findViewById(R.id.okButton).setOnClickListener(new android.view.View.OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    				{
    					result_dialog.dismiss();
    				}
    			});
    			
    			// show does not block, so the sound and the history write below run while the
    			// dialog is on screen.
    			result_dialog.show();
    			
    			// Reads the music setting; a missing key defaults to "1", so sound plays unless
    			// the player has stored another value.
    			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    
    	        //マナーモードかどうかチェック
    	        AudioManager myAM = (AudioManager)getSystemService(AUDIO_SERVICE);
    	 
    	        myAM.getRingerMode();
    	 
    	        if(shortSound2 != null){
        			// サウンドファイルが正しく読み込まれていたら
        			if(prefs.getString("music","1").equals("1")){
        				
        				// This branch runs at most once per activity, because scene moves past 1
        				// after the award press.
        				shortSound2.start(); //　アイテム獲得効果音
        	 	                 
        		        //ファイルの再生終了後に行う処理を設定する
        	    		shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        	    			@Override
        	    			public void onCompletion(MediaPlayer mp) {
        	    	 	
        	   	 			}
        	   	 		});
        	        }
    			}
        		
	        	// Logs the same message to the village history, last in the award branch, after
	        	// the item insert at the top.
	        	myojiSengokuUserData.insertVillageHistory("You have received " + treasureMap.get("item_name") + " from the villager!", "15");

	        } else {
                // Any press after the first lands here. It opens the village screen, and finish
                // removes this one from the back stack, so Back does not return to the gift.
                Intent intent = new Intent( VillagerActivity.this, VillageActivity.class );
                startActivity(intent);

    			finish();
	        }

	        // Runs on both branches. After the award press scene becomes 2, and later values
	        // matter only in that they are not 1.
	        scene++;
	    }
    };
    
	// Twitterで呟くボタン
	View.OnClickListener tweetListener = new View.OnClickListener()
	{
		// Builds the share text from the current gift and opens the web tweet-intent page.
		// URLEncoder turns spaces into + and escapes the brackets, colons, slashes and # so the
		// whole message fits in one query parameter.
		public void onClick(View v)
		{
			// 呟く内容を設定
        	try {

				SharedPreferences prefs = VillagerActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        		String tweet = "\u3010Sengoku Village\u3011You have received " + treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage";
        		
                // "utf-8" is the charset name passed to encode. It throws
                // UnsupportedEncodingException for unknown names, which the catch handles along
                // with ActivityNotFoundException when no app can open the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweet, "utf-8")));
                // NEW_TASK together with MULTIPLE_TASK opens the target in its own task instead of
                // stacking it on this game's task.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );

    			startActivity(intent);

    		} catch (Exception e) {
    			// Failures are only logged, and the screen stays as it was.
    			e.printStackTrace();
    		}

		}
	};
    
	// Facebookへ転送ボタン
	View.OnClickListener facebookListener = new View.OnClickListener()
	{
		// Opens the web feed dialog with a prefilled description and link. The description and
		// link are URL-encoded, while app_id and redirect_uri are inserted as they are, so those
		// two must stay free of characters that need escaping.
		public void onClick(View v)
		{
        	try {

				SharedPreferences prefs = VillagerActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        		// Same message as the tweet text, but without the hashtag and ending with a space.
        		String description = "\u3010Sengoku Village\u3011You have received " + treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
        		String link = "https://www.studio.example/landingpage/Sengoku1/";
        		String application_id = "YOUR_FACEBOOK_APP_ID";
        		String redirect_id = "https://game.example";
        		
                // Parameters are joined with &, and display=popup asks for the compact form of the
                // dialog.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=" + application_id + "&display=popup&" + "description=" + URLEncoder.encode(description, "utf-8") + "&link=" + URLEncoder.encode(link, "utf-8") + "&redirect_uri=" + redirect_id));
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );

    			// Any exception from encoding or launching falls to the catch and is only logged.
    			startActivity(intent);

    		} catch (Exception e) {
    			e.printStackTrace();
    		}
		}
	};

	// LINEへ転送ボタン
	View.OnClickListener lineListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try {
	            // This package name is used only for the installed check; the launch itself goes
	            // through the URI scheme.
	            final String PACKAGE_NAME = "jp.naver.line.android";
	            
	            //LINE起動処理
	            PackageManager pm = getPackageManager();
	            
	            try{

	                // The returned info is ignored; the call matters only for whether it throws.
	                pm.getApplicationInfo(PACKAGE_NAME, 0);
	                
	        		SharedPreferences prefs = VillagerActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	        		
	        		// The whole message, link included, is URL-encoded into the path after
	        		// msg/text/.
	        		Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("\u3010Sengoku Village\u3011You have received " + treasureMap.get("item_name") + " from the villager! https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8"));

	            	Intent i = new Intent(Intent.ACTION_VIEW, uri);

	            	i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );

	                startActivity(i);
	                
	            } catch (PackageManager.NameNotFoundException e) {
	            	
	                // Themed the same way as the result dialog.
	                ContextThemeWrapper cw = new ContextThemeWrapper(VillagerActivity.this, R.style.MyDialogTheme);
	                AlertDialog dialog = new AlertDialog.Builder(cw)
	                .setTitle("")
			        .setMessage("LINE app not found")
			        .setPositiveButton(
			        		"OK",
			        		new DialogInterface.OnClickListener() {
				                // Empty handler, because an AlertDialog closes itself when one of
				                // its buttons is pressed.
				                public void onClick(DialogInterface dialog, int whichButton) {

			    	            }
			    	        }
			        )
			        .create();
	                dialog.show();
		    		// Set after show, it stops a tap outside from closing the notice; the OK
		    		// button or Back still close it.
		    		dialog.setCanceledOnTouchOutside(false);
	            }
                
            } catch (Exception e) {
            	// The outer catch logs anything else thrown while building or starting the intent,
            	// such as no activity handling the line scheme.
            	e.printStackTrace();
            }
		}
	};

}
