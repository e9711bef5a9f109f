/*
 * Shows the details of one ranking entry. The launching intent passes a serialized map, whose
 * values fill a set of labelled text views, and a zoomable WebView loads a server page for that
 * entry's user. The optional kind extra only decides which of two pages is loaded. Both game
 * databases are fetched through getReadableDatabase on their singletons, and the data one turns an
 * official rank number into text. Background music starts on resume and is marked stop-requested
 * on pause; it is stopped on stop only if that mark is still set.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RankingListDetailActivity extends TemplateActivity {
	/**
	 * Starts as an empty map and is replaced by the intent's map. Values are read through
	 * toString, so each may be of any type whose text parses as an int.
	 */
	Map rankingMap = new HashMap();
	int kind = 0;
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb;
	SQLiteDatabase myojiSengokuUserDataDb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ranking_list_detail);
        
        if (getIntent().getExtras() != null) {
			// When a bundle is present but has no rankingMap, the screen closes at once. The
			// return keeps onCreate from reading a map the views depend on.
			if (getIntent().getExtras().get("rankingMap") == null) {
				finish();
				return;
			}

			rankingMap = (Map) getIntent().getExtras().getSerializable("rankingMap");

        	// kind keeps its default 0 when the extra is absent; only 6 and 16 change which page
        	// is loaded below.
        	if (getIntent().getExtras().get("kind") != null) {
        		kind = getIntent().getExtras().getInt("kind");
        	}
		}

        myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
        myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		// A missing officialRank or population falls back to 0. Rank 0 shows "None" instead of
		// calling getByRank.
		int officialRank = 0;
		if (rankingMap.get("officialRank") != null) {
			officialRank = Integer.parseInt(rankingMap.get("officialRank").toString());
		}

		int population = 0;

        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(rankingMap.get("myojiKanji").toString() + " village");
        TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
		if (rankingMap.get("population") != null) {
			population = Integer.parseInt(rankingMap.get("population").toString());
		}
		populationTextView.setText("Population " + NumberFormat.getNumberInstance().format(population));

		String officialRankText = (officialRank != 0 ? myojiSengokuData.getByRank(officialRank) : "None");
		TextView officialRankTextView = (TextView)findViewById(R.id.officialRankTextView);
		officialRankTextView.setText("Official Court Rank " + officialRankText);

		TextView pointsTextView = (TextView)findViewById(R.id.pointsTextView);
		// The points, myojiKinds, itemCounts, villages, satisfaction, myojiKanji and userId keys
		// are read without a null check. The map must hold each of them, the numeric ones as
		// integer text, or onCreate throws.
		pointsTextView.setText(NumberFormat.getNumberInstance().format(Integer.parseInt(rankingMap.get("points").toString())) + "Rice");
        
		int myojiKinds = Integer.parseInt(rankingMap.get("myojiKinds").toString());
		TextView myojiKindsTextView = (TextView)findViewById(R.id.myojiKindsTextView);
		myojiKindsTextView.setText("Surname Kinds " + NumberFormat.getNumberInstance().format(myojiKinds));

		int itemCounts = Integer.parseInt(rankingMap.get("itemCounts").toString());
		TextView itemCountsTextView = (TextView)findViewById(R.id.itemCountsTextView);
		itemCountsTextView.setText("Rare Items " + NumberFormat.getNumberInstance().format(itemCounts));

		int villages = Integer.parseInt(rankingMap.get("villages").toString());
		TextView villagesTextView = (TextView)findViewById(R.id.villagesTextView);
		villagesTextView.setText("Countries " + NumberFormat.getNumberInstance().format(villages));

		TextView satisfactionTextView = (TextView)findViewById(R.id.satisfactionTextView);
		int satisfaction = Integer.parseInt(rankingMap.get("satisfaction").toString());
		// Satisfaction is held scaled by 100. For example, 12345 prints as "123 45%", the quotient
		// followed by the remainder. The remainder is not padded, so 1205 prints as "12 5%".
		satisfactionTextView.setText("Villager's satisfaction level " + Integer.toString(satisfaction / 100) + " " + Integer.toString(satisfaction %100) + "%");
		
		// "q" changes once a minute so the page is not served from cache
		String accessUrl = "https://game-host.example/myojiSengokuEnWeb/userMapsAndroid.htm?userId=" + rankingMap.get("userId").toString() + "&q=" + Long.toString((new Date()).getTime() / (1000 * 60));
		// kind 6 (and 16, its sanctuary ranking) loads the surrounding-village detail page for the
		// same user instead of the user's maps.
		if (kind == 6 || kind == 16) {
		    accessUrl = "https://game-host.example/myojiSengokuEnWeb/userAroundVillageDetailAndroid.htm?userId=" + rankingMap.get("userId").toString() + "&q=" + Long.toString((new Date()).getTime() / (1000 * 60));
		}

		// A wide viewport with overview mode fits the whole server page to the screen width on
		// first load. Built-in zoom then lets the player enlarge parts of it.
		WebView webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
	    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.loadUrl(accessUrl);
        
		((Button)findViewById(R.id.closeButton)).setOnClickListener(closeListener);
		((Button)findViewById(R.id.myojiYuraiButton)).setOnClickListener(myojiYuraiListener);
		
		((Button)findViewById(R.id.myojiYuraiButton)).setText(rankingMap.get("myojiKanji").toString() + "家の詳細");
		((Button)findViewById(R.id.myojiYuraiButton)).setVisibility(View.GONE);
		
    }
	
	View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Hands the surname to a separate companion app. This only happens if the button is made
	 * visible, since onCreate hides it.
	 */
	View.OnClickListener myojiYuraiListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			String myojiKanji = rankingMap.get("myojiKanji").toString();
			
			PackageManager pm = getPackageManager();

		    Intent intent = null;

		    try {
		    	// getApplicationInfo throws NameNotFoundException when the package is not
		    	// installed. That sends control to the store prompt before any intent is started.
		    	pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);

			    intent = new Intent();
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// An empty surname replaces the intent built above with the package's plain launch
				// intent. Otherwise the intent targets the search result screen explicitly and
				// carries the surname with eval set to false.
				if(myojiKanji == null || myojiKanji.length() == 0) {
					intent = pm.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				} else {
				    intent.setClassName("net.obdefen.myojiAndroid", "net.obdefen.myojiAndroid.SearchResultActivity");
				    intent.putExtra("myojiKanji", myojiKanji);
				    intent.putExtra("eval", false);
				}

			    RankingListDetailActivity.this.startActivity(intent);
		    } catch (PackageManager.NameNotFoundException e) {
		    	confirmMarketMyojiAndroid();
			}
		}
	};
	
	@Override
    protected void onResume() {
        super.onResume();

        // Every return to this screen restarts this track through the shared BgmManager singleton.
        BgmManager.getInstance(this).playSound(R.raw.yurari_yurari);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only marks the music for stopping. If another screen resumes and changes the mode before
        // onStop runs, the music keeps playing across the switch.
        BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    	// Passes -1 to playSound only when the mode set in onPause is unchanged.
    	if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
    		BgmManager.getInstance(this).playSound(-1);
    	}
    }
	
    private void confirmMarketMyojiAndroid() {
    	// The dialog uses MyDialogTheme through a ContextThemeWrapper. Choosing yes opens the
    	// companion app's store listing through a market URI, and choosing no only dismisses the
    	// dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
    	builder.setTitle(R.string.myoji_android_not_installed);
    	builder.setMessage(R.string.myoji_android_confirm_goto_market);
    	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=net.obdefen.myojiAndroid");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
    	builder.setNegativeButton(R.string.no, null);
    	AlertDialog alertDialog = builder.create();
        alertDialog.show();
    };
}
