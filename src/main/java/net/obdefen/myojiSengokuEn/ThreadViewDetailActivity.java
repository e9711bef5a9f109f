/*
 * Shows one user's village. On creation it reads a userId from the launching intent, opens the two
 * shared databases and starts a background request for that user's village data. While the request
 * runs, a spinner dialog is shown. When it ends, the JSON answer fills the text views, loads a map
 * page into the WebView and stores the surname in myoji, which the surname-details button later
 * hands to a separate app. An empty or "fail" answer instead shows a message whose OK closes the
 * screen.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadViewDetailActivity extends TemplateActivity {
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	int userId;
	
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	
	private ProgressDialog progressDialog;
	// The village request; onDestroy cancels it, so its answer never reaches a closed screen.
	@SuppressWarnings("rawtypes")
	private AsyncTask asyncTask;

	/**
	 * Picks the map page in onPostExecute: at its value of 1 the user maps page is loaded, and
	 * only 6 switches to the other page.
	 */
	int kind = 1;
	/**
	 * Surname taken from the server answer. While it is still empty, the details button launches
	 * the other app's start screen without a search.
	 */
	String myoji = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ranking_list_detail);

			// 選択された項目のIDを取得
			if (getIntent().getExtras() != null) {
				// With no extras at all, userId stays 0 and the request goes out with userId 0.
				if (getIntent().getExtras().get("userId") != null) {
					userId = getIntent().getExtras().getInt("userId");
				}
				else {
					this.finish();
				}
			}
		
		myojiSengokuData = MyojiSengokuData
				.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		
		myojiSengokuUserData = MyojiSengokuUserData
				.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		// The result arrives later on the UI thread, after onCreate has returned, so the views it
		// fills already exist by then.
		getVillageInfo();
		
		Button closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(closeListener);
		Button myojiYuraiButton = (Button) findViewById(R.id.myojiYuraiButton);
		myojiYuraiButton.setOnClickListener(myojiYuraiListener);
		// Hidden here. onPostExecute only changes its label.
		myojiYuraiButton.setVisibility(View.GONE);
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
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) does not interrupt a running request; it marks the task cancelled, so
		// AsyncTask calls onCancelled instead of onPostExecute.
		asyncTask.cancel(false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops only if the mode still equals the value onPause set. Any change made to the shared
		// BgmManager between onPause and onStop skips this.
		if (BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this).playSound(-1);
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
	
		Dialog dialog = super.onCreateDialog(id);

		// Id 0 is the one requested by showDialog(0) in onPreExecute. The dialog is kept in
		// progressDialog so onPostExecute can dismiss it, and other ids fall back to the
		// superclass result.
		if (id == 0) {
			// ProgressDialogの生成
			progressDialog = new ProgressDialog(this);

			progressDialog.setTitle("Connecting");
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
		}

		return dialog;
	}

	View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener myojiYuraiListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// myojiYuraiを呼び出す
			PackageManager pm = getPackageManager();

			try {
				// Throws NameNotFoundException when the package is not installed, which sends the
				// user to the store prompt instead.
				pm.getApplicationInfo(
						"net.obdefen.myojiAndroid", 0);
				// myojiYuraiが存在した場合
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// With a surname known, opens that app's search result screen for it; otherwise it
				// just launches the app's start screen.
				if (myoji != null && myoji.length() != 0) {
					intent.setClassName("net.obdefen.myojiAndroid",
							"net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myoji);
					intent.putExtra("eval", false);
				} else {
					// パッケージ名を指定して起動させる。
					intent = pm
							.getLaunchIntentForPackage("net.obdefen.myojiAndroid");
				}
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				// myojiYuraiが存在しなかった場合
				confirmMarketMyojiAndroid();
			}
		}
	};

	/**
	 * Asks whether to open the store page for the missing app. Yes starts a view intent on a
	 * market: URI, and No only closes the dialog.
	 */
	private void confirmMarketMyojiAndroid() {
		// ダイアログ生成
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(
				new ContextThemeWrapper(ThreadViewDetailActivity.this
						, R.style.MyDialogTheme));
		alertDlg.setTitle(R.string.myoji_android_not_installed);
		alertDlg.setMessage(R.string.myoji_android_confirm_goto_market);
		alertDlg.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// マーケット(Myoji Androidの画面)へ飛ばす処理
						Uri uri = Uri
								.parse("market://details?id=net.obdefen.myojiAndroid");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
		alertDlg.setNegativeButton(R.string.no, null);
		alertDlg.create().show();
	}


	private void getVillageInfo() {

		// Run on the thread pool executor rather than the default serial one, so it does not wait
		// behind other AsyncTasks in the app.
		asyncTask =
			new AsyncTask<Void, Void, Void>(){
				// Answer text passed from the background thread to onPostExecute. It stays empty
				// when the request throws, which onPostExecute treats like no data.
				String result = "";

				@Override
				protected void onPreExecute () {
					showDialog(0);
				}


				@Override
				protected Void doInBackground(Void... params) {

					String urlStr = getText(R.string.http).toString()
							+ getText(R.string.serverUrl).toString()
							+ "/myojiSengokuEnWeb/villageInfoJSON.htm?";

					try {
						List<NameValuePair> getList = new ArrayList<NameValuePair>();
						// Sends the userId read in onCreate as the single parameter.
						getList.add(new BasicNameValuePair("userId", Integer.toString(userId)));
						
						NetworkUtil netUtil = new NetworkUtil();
						netUtil.doGetHttp(urlStr, getList);
						result = netUtil.getData();
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}


				@Override
				protected void onPostExecute(Void result) {
					// Dismissed first, so the spinner disappears on both the failure path and the
					// success path.
					progressDialog.dismiss();

					List<List<String>> resultLists = new ArrayList<List<String>>();

					try {

						// Empty text (including a failed request) or the literal "fail" means no
						// village. OK on the dialog, which ignores outside touches, closes the
						// screen.
						if (this.result == null || this.result.length() == 0 || this.result.equals("fail")) {
							new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewDetailActivity.this
									, R.style.MyDialogTheme))
					        .setTitle("")
					        .setMessage("No village information yet.")
					        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            	ThreadViewDetailActivity.this.finish();
					            }
					        })
					        .show()
					        .setCanceledOnTouchOutside(false);
							return;
						}


						// A key read with get that is absent throws JSONException, which stops the
						// filling at that point and leaves the remaining views as laid out.
						JSONObject jsonObject = new JSONObject(this.result);

						// Kept in the field for the surname-details button.
						myoji = jsonObject.get("myojiKanji").toString();

						// officialRank
						int officialRank = 0;
						if (jsonObject.get("officialRank") != null) {
							officialRank = Integer.parseInt(jsonObject.get("officialRank").toString());
						}
						
						TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
						titleTextView.setText(jsonObject.get("myojiKanji").toString() + " village");


						// population
						TextView populationTextView = (TextView) findViewById(R.id.populationTextView);
						int population = 0;
						if (jsonObject.get("population") != null) {
							population = Integer.parseInt(jsonObject.get("population").toString());
						}
						populationTextView.setText("Population " + NumberFormat.getNumberInstance().format(population));
						
						// officialRank TextView
						String rankStr = "None";
						// Rank 0 means none and skips the lookup. Other values are turned into a
						// name by getByRank on the game data.
						if (officialRank != 0) {
							rankStr = myojiSengokuData.getByRank(officialRank);
						}
						TextView officialRankTextView = (TextView)findViewById(R.id.officialRankTextView);
						officialRankTextView.setText("Official Court Rank " + rankStr);


						// pointsTextView
						int points = Integer.parseInt(jsonObject.get("points").toString());
						TextView pointsTextView = (TextView)findViewById(R.id.pointsTextView);
						// Formatted with the default locale's grouping, so 12345 shows as
						// 12,345Rice under an English locale.
						pointsTextView.setText(NumberFormat.getNumberInstance().format(points) + "Rice");


						// myojiKinds
						int myojiKinds = Integer.parseInt(jsonObject.get("myojiKinds").toString());
						TextView myojiKindsTextView = (TextView)findViewById(R.id.myojiKindsTextView);
						myojiKindsTextView.setText("Surname kinds " + NumberFormat.getNumberInstance().format(myojiKinds));


						// itemCounts
						int itemCounts = Integer.parseInt(jsonObject.get("itemCounts").toString());
						TextView itemCountsTextView = (TextView)findViewById(R.id.itemCountsTextView);
						itemCountsTextView.setText("Rare items " + NumberFormat.getNumberInstance().format(itemCounts));


						// villages
						int villages = Integer.parseInt(jsonObject.get("villages").toString());
						TextView villagesTextView = (TextView)findViewById(R.id.villagesTextView);
						villagesTextView.setText("Countries " + NumberFormat.getNumberInstance().format(villages));


						// satisfaction
						TextView satisfactionTextView = (TextView)findViewById(R.id.satisfactionTextView);
						int satisfaction = Integer.parseInt(jsonObject.get("satisfaction").toString());
						// The integer is split by 100: for 1234 this shows "12 34%".
						satisfactionTextView.setText("Villager's satisfaction level " + Integer.toString(satisfaction / 100) + " " + Integer.toString(satisfaction % 100) + "%");


						String mapsUrl = "https://sengoku-village.example/myojiSengokuEnWeb/userMapsAndroid.htm?userId=";
						if (kind == 6) {
							mapsUrl = "https://sengoku-village.example/myojiSengokuEnWeb/userAroundVillageAndroid.htm?userId=";
						}

						// q is the count of whole minutes since the epoch, so the URL changes once
						// a minute, and a reload within the same minute asks for the same address.
						mapsUrl = mapsUrl + userId
								+ "&q=" + Long.toString(System.currentTimeMillis() / (1000 * 60));

						WebView mWebView = (WebView) findViewById(R.id.webView);
						// Zoom controls plus wide viewport and overview mode let the map page open
						// fitted to the view width and be zoomed by the user.
						mWebView.getSettings().setBuiltInZoomControls(true);
						mWebView.getSettings().setSupportZoom(true);
						mWebView.getSettings().setUseWideViewPort(true);
						mWebView.getSettings().setLoadWithOverviewMode(true);
						mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

						mWebView.loadUrl(mapsUrl);
						
						Button myojiYuraiButton = (Button) findViewById(R.id.myojiYuraiButton);
						// The label is the surname plus a Japanese suffix, while the button itself
						// stays hidden from onCreate.
						myojiYuraiButton.setText(jsonObject.get("myojiKanji").toString() + "家の詳細");

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}


			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

}
