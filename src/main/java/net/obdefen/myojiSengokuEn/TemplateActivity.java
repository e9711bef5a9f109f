/*
 * Base activity that the game's screens build on. In onCreate it removes the title bar, goes
 * fullscreen, routes volume keys to the music stream and opens the shared preferences and an
 * editor for subclasses. In onStart it either replaces the layout's banner with one sized to the
 * screen width or hides it, and the ad view is then paused, resumed and destroyed along with the
 * activity. It also reports button-link taps to a server in the background, storing a tap in a
 * local temporary table when the device is offline or the report fails. A static helper
 * recursively clears drawables from a view tree.
 */
package net.obdefen.myojiSengokuEn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TemplateActivity extends Activity {
	AdView adView;
	/**
	 * Preferences opened once in onCreate; subclasses read settings and write through the editor,
	 * which needs a commit or apply to persist.
	 */
	public SharedPreferences settings;
	public SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// タイトルバーを非表示に
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		editor = settings.edit();

		// 全画面化
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//ボリュームをSTREAM_MUSIC に指定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id yields the same empty themed dialog.
		return new Dialog(this, R.style.MyDialogTheme);
	}
	
	/*
	 * onStart()
	 */
	@Override
    protected void onStart() {
		super.onStart();

		adView = (AdView) findViewById(R.id.adView);
		// "0" means the non-premium build. The ad view from the layout is removed and destroyed,
		// then replaced by a new one with the same id and parent, so later findViewById calls and
		// the lifecycle methods below act on the replacement.
		if(((MyojiSengokuEnApplication)getApplication()).isPremium.equals("0")){		// 通常版 広告挿入
			// 広告が表示されている場合一旦消去
			if( adView != null ) {
				AdRequest adRequest = new AdRequest.Builder().build();
				//adViewをいったんremoveしてからgetしたスクリーンに合ったサイズで再生成する
				ViewGroup viewGroup = (ViewGroup) adView.getParent();
				viewGroup.removeView(adView);
				adView.destroy();
				adView = new AdView(this); 
				adView.setId(R.id.adView);
		        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		    	AdSize adSize = getAdSize();
		        adView.setAdSize(adSize);
		        viewGroup.addView(adView);
		        adView.loadAd(adRequest);
			}
		}else{
			if( adView != null ) {
				// Premium users see no banner; the view is hidden and takes no space.
				findViewById(R.id.adView).setVisibility(View.GONE);
			}
		}
	}

	/*
	 * onPause()
	 */
	@Override
    protected void onPause() {
		if( adView != null ) {
			adView.pause();
		}
		super.onPause();
	}

	/*
	 * onResume()
	 */
	@Override
    protected void onResume() {
		super.onResume();
		if( adView != null ) {
			adView.resume();
		}
	}

	/*
	 * onDestroy()
	 */
	@Override
    protected void onDestroy() {
		if( adView != null ) {
			adView.destroy();
		}
		super.onDestroy();
	}


	/*
	 * buttonLinkClick()
	 */
	public boolean buttonLinkClick(final String buttonName) {
		// Runs on the thread pool so it does not queue behind other AsyncTasks. The method returns
		// false at once, before the report finishes.
		new AsyncTask<Void, Void, Void>() {
			String result = "";
			Calendar cal = Calendar.getInstance();
			boolean savedToTemp = false;

			// 非同期処理を開始する前にメインスレッドで実行される
			protected void onPreExecute() {
			}

			// 非同期処理をする
			protected Void doInBackground(Void... v) {
				//ネットワークチェック
				ConnectivityManager manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
					// Calendar.MONTH is zero-based, hence the +1. Months and days are not
					// zero-padded in the date string.
					result = buttonLinkAccessUpdate(buttonName, cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) );
				}else{
					MyojiSengokuUserData myojiSengokuUserData = MyojiSengokuUserData.getInstance(TemplateActivity.this, getResources().getAssets());
					myojiSengokuUserData.insertButtonLinkAccessTemp(buttonName, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));	// 一時表に追加
					savedToTemp = true;
				}
				return null;
			}

			// 非同期処理が終わった後に呼ばれる
			protected void onPostExecute(Void v) {
				// A server reply other than "success", including the null returned on any error,
				// falls back to the temporary table. savedToTemp stops the offline case from being
				// stored twice.
				if (!savedToTemp && (result == null || !result.equals("success"))) {
					MyojiSengokuUserData myojiSengokuUserData = MyojiSengokuUserData.getInstance(TemplateActivity.this, getResources().getAssets());
					myojiSengokuUserData.insertButtonLinkAccessTemp(buttonName, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)); // 一時表に追加
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return false;
	}

	/*
	 * buttonLinkAccessUpdate()
	 */
	public String buttonLinkAccessUpdate( String buttonName, String accessDate) {

		// パラメータ設定
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/buttonLinkAccessUpdate.htm?";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appName", "namaeLabor"));
			params.add(new BasicNameValuePair("buttonName", buttonName));
			params.add(new BasicNameValuePair("accessDate", accessDate));
			String urlParameter = URLEncodedUtils.format(params, "UTF-8");

			CloseableHttpResponse httpResponse = null;
			HttpGet httpGet = new HttpGet(url + urlParameter);
			httpGet.setHeader("ClientName", "myojiAndroid");
			CloseableHttpClient httpClient = HttpClients.createDefault();
			try {
				httpResponse = httpClient.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// ステータスコードが200の時
					return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				}else{
					throw new Exception("");
				}
			} finally {
				if (httpResponse != null) {
					httpResponse.close();
				}
				httpClient.close();
			}
		} catch (Exception exception) {
			// failure is reported to the caller as null
		}

		return null; 
	}

	/*
	 * Clear View to save memory
	 */
	public final static void cleanupView(View view) {
		// ImageButton is tested before ImageView because it is a subclass of ImageView. Every view
		// has its background cleared, and a ViewGroup then recurses into each child. An exception
		// is printed and stops cleanup below that view.
		if (view == null) {
			return;
		}
		try {
			if (view instanceof ImageButton) {
				((ImageButton)view).setImageDrawable(null);
			}
			else if (view instanceof ImageView) {
				((ImageView)view).setImageDrawable(null);
			}
			else if (view instanceof SeekBar) {
				((SeekBar)view).setProgressDrawable(null);
				((SeekBar)view).setThumb(null);
			}
			view.setBackgroundDrawable(null);
			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)view;
				for (int i=0,max=viewGroup.getChildCount(); i<max; i++) {
					cleanupView(viewGroup.getChildAt(i));
				}
			}
		} catch (Exception exception) {
			// Exception
			exception.printStackTrace();
		}
	}

	/*
	 * get ad banner size
	 */
	private AdSize getAdSize()  {
		Display display = getWindowManager().getDefaultDisplay();  
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		// Converts the width from pixels to dp, the unit the adaptive banner size expects. For
		// example, 1080 px at density 3.0 gives 360 dp.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) (outMetrics.widthPixels / outMetrics.density));
	}
}
