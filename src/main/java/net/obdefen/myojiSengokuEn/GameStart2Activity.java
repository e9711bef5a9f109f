/*
 * Shows a bundled HTML welcome page in a WebView and decides, link by link, where navigation goes.
 * Web links open outside the app, and a link to the game start page shows a welcome dialog,
 * records a 500-rice gift and leads to VillageActivity once OK is pressed. Back is ignored on this
 * screen.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GameStart2Activity extends TemplateActivity {
	MyojiSengokuUserData myojiSengokuUserData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.game_start2);
		
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		
		final WebView webView = (WebView) this.findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/html/gameStart2.html");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(webView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if (url == null){
					return true;
				} else if (url.contains("http")){
				   	Intent intent = new Intent(
		               		       Intent.ACTION_VIEW,
		               		       Uri.parse(url)
		               		    );
		               	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		               	startActivity(intent);
					return true;
				} else if (url.contains("gameStart.html")){
					final Context context = new ContextThemeWrapper(GameStart2Activity.this, R.style.MyDialogTheme);
					AlertDialog alertDialog = new AlertDialog.Builder(context)
						.setTitle("Welcome to 'Sengoku village'")
						.setMessage("Here is a 500 Rice gift for downloading the game. Please enjoy the village building.")
						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(GameStart2Activity.this, net.obdefen.myojiSengokuEn.VillageActivity.class);
								startActivity(intent);
								finish();
							}
						})
						.show();

					// The dialog can be closed neither by outside touches nor by Back, so OK is
					// the only way forward.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);

					// The gift is recorded as soon as the dialog appears, before OK is tapped.
					myojiSengokuUserData.insertIneUseHistory("3", "Gift for downloading the game", "", "ine0.png", (long) 500, (long) 500);
					
					return true;
				} else {
					return false;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

    	BgmManager.getInstance(this).playSound(R.raw.yurari_yurari);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The -1 call is made only if the pause-time stop request is still in place when the
		// activity stops.
		if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this).playSound(-1);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Left empty, so the Back key does nothing here.
	 */
	@Override
	public void onBackPressed() {
	}
}
