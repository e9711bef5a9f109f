/*
 * Shows a charge screen built around a server web page, turns taps on its product links into
 * Google Play in-app purchases, and credits the player's rice points when purchases arrive.
 * Purchases come back through UpdateListener.onPurchasesUpdated, which consumes a matching rice
 * product, adds its points through IneCrypt, records history, refreshes the title and posts the
 * purchase details to the server. The charge button works separately: it fetches charges the
 * server holds for this device's uuid as a JSON array, credits each with the same
 * product-to-points table, and then reports each paymentId back through applyCharge. The charge
 * button's task and onCreateDialog share the progressDialog field: showDialog(0) creates it and
 * onPostExecute dismisses it.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

import org.json.JSONArray;
import org.json.JSONException;

public class ChargeActivity extends TemplateGameMainActivity {

	/**
	 * Handed to BillingManager in onCreate, so every purchase and consume result for this screen
	 * arrives through this listener.
	 */
	private UpdateListener mUpdateListener;
	private BillingManager mBillingManager;
	/**
	 * Set to true by onBillingClientSetupFinished once the billing client connection is ready.
	 */
	boolean isBillingManagerActive = false;

	/**
	 * Singleton that stores the rice history rows written after each credit.
	 */
	MyojiSengokuUserData myojiSengokuUserData;

	static final int RC_REQUEST = 10001;

	private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.charge);

		mUpdateListener = new UpdateListener();
		// The listener must exist before the manager is built because the manager reports setup
		// and purchase results to it.
		mBillingManager = new BillingManager(this, mUpdateListener);


		myojiSengokuUserData = MyojiSengokuUserData.getInstance(ChargeActivity.this, getResources().getAssets());

		WebView webView = (WebView) findViewById(R.id.webView);
		// The page URL is the https prefix resource, then the server URL resource, then the charge
		// page path; links inside that page are intercepted by the client set below.
		webView.loadUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
				+"/myojiSengokuEnWeb/chargeAndroid.htm");
		// JavaScript is enabled so the charge page's own scripts can run inside the WebView.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient(){
		     @Override
		     public boolean shouldOverrideUrlLoading(WebView wv, String url) { // URLの入った文字列を受け取る。
				 // Every branch returns true, so the WebView never loads a tapped link itself;
				 // each link is treated as a command, and a null URL is ignored.
				 if(url == null)
			    	 return true;
			     // Stays empty unless a product page matched; the charm and seller branches return
			     // before the purchase call. Example: a URL containing "27214.htm" sets "27214"
			     // and falls through to initiatePurchaseFlow. The checks use contains, so the
			     // first pattern found anywhere in the URL wins.
			     String purchaseProductId = "";
			     if(url.contains("27210.htm")){
			    	 purchaseProductId = "27210";
			     }else if(url.contains("27211.htm")){
			    	 purchaseProductId = "27211";
			     }else if(url.contains("27212.htm")){
			    	 purchaseProductId = "27212";
			     }else if(url.contains("27213.htm")){
			    	 purchaseProductId = "27213";
			     }else if(url.contains("27214.htm")){
			    	 purchaseProductId = "27214";
				     }else if(url.contains("27215.htm")){
				    	 purchaseProductId = "27215";
					     }else if(url.contains("27216.htm")){
					    	 purchaseProductId = "27216";
						     }else if(url.contains("27217.htm")){
							    	 purchaseProductId = "27217";
								     }else if(url.contains("27218.htm")){
								    	 purchaseProductId = "27218";
									     }else if(url.contains("27219.htm")){
									    	 purchaseProductId = "27219";
				     }else if(url.contains("sengokuOmamori.htm")){
				    	 // Charm and seller links open native activities instead of pages, and
				    	 // this screen stays on the back stack.
				    	 Intent intent = new Intent(ChargeActivity.this, SengokuOmamoriActivity.class);
				    	 startActivity(intent);
				    	 return true; // falseを返すと、ページの読み込みを実行する。（ブラウザに遷移してくれる）
			     }else if(url.contains("myojiOmamori.htm")){
			    	 Intent intent = new Intent(ChargeActivity.this, MyojiOmamoriActivity.class);
			    	 startActivity(intent);
					return true; // falseを返すと、ページの読み込みを実行する。（ブラウザに遷移してくれる）
				     }else if(url.contains("kamonOmamori.htm")){
				    	 Intent intent = new Intent(ChargeActivity.this, KamonOmamoriActivity.class);
				    	 startActivity(intent);
						return true; // falseを返すと、ページの読み込みを実行する。（ブラウザに遷移してくれる）
				     }else if(url.contains("specialSeller.htm")){
				    	 Intent intent = new Intent(ChargeActivity.this, SpecialSellerActivity.class);
				    	 startActivity(intent);
				    	 return true;
			     }else{
			    	 // Any URL that matches none of the patterns is swallowed without navigation.
			    	 return true;
			     }
			     // Starts the Play purchase flow for a one-time ("inapp") product; the outcome is
			     // delivered later to UpdateListener.onPurchasesUpdated, not returned here.
			     mBillingManager.initiatePurchaseFlow(purchaseProductId, "inapp");
			     return true; // falseを返すと、ページの読み込みを実行する。（ブラウザに遷移してくれる）
		     }
		});



		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		// Shows the balance read at creation; both credit paths rewrite this title after adding
		// points.
		titleTextView.setText("Charge Rice　" + IneCrypt.getInePoints(this) + " Rice");


		Button chargeButton = (Button)findViewById(R.id.chargeButton);
		chargeButton.setOnClickListener(chargeListener);

		final ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		menuMainImageButton.setOnClickListener(menuMainListener);

		final ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);

		final ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);

		final ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);

		final ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);

		final ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);

	    //お守りの種類を選ぶメニューを表示
		final View omamoriButton = this.findViewById(R.id.omamoriButton);
		// Opens a list dialog of the three charm types, each item starting its own activity.
		omamoriButton.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		          // タイトル項目の生成
		          CharSequence[] title = { "Samurai Charm", "Name Charm", "Kamon Charm" };
				      AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ChargeActivity.this, R.style.MyDialogTheme));
		          alert.setTitle("Charm")
	          .setItems(title, new DialogInterface.OnClickListener() {
	            // リスト選択時の処理
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// The which index follows the order of the title array: 0 Samurai Charm, 1
	            	// Name Charm, 2 Kamon Charm.
	            	if(which == 0){
	       			Intent intent = new Intent(ChargeActivity.this, SengokuOmamoriActivity.class);
	       			startActivity(intent);
	            	}else if (which == 1){
	            		Intent intent = new Intent(ChargeActivity.this, MyojiOmamoriActivity.class);
	       				startActivity(intent);
	            	}else if (which == 2){
	            		Intent intent = new Intent(ChargeActivity.this, KamonOmamoriActivity.class);
	       				startActivity(intent);
	            	}
	            }
	          }).setCancelable(true);
	      AlertDialog dialog = alert.create();
	      dialog.show();
		      }});




	}


	/**
	 * Pulls charges the server holds for this device and credits them locally, one JSON entry at a
	 * time.
	 */
	View.OnClickListener chargeListener = new View.OnClickListener() {
		public void onClick(View view) {

			AsyncTask<Void, Void, Void> api = new AsyncTask<Void, Void, Void>() {

				String result = "";

				@Override
				protected void onPreExecute() {
					// With id 0, the first call runs onCreateDialog, which assigns progressDialog;
					// onPostExecute dismisses that same instance.
					showDialog(0);
				}

				@Override
				protected Void doInBackground(Void... params) {

					try{

						// charge() returns null if its request throws, which makes onPostExecute
						// return without crediting.
						result = charge();
					}catch(Exception e){
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					progressDialog.dismiss();

					if(this.result == null){
						return;
					}

					List<String> storeParamList = new ArrayList<String>();
					try {
						// Each array element is expected to be an object with string fields
						// itemNumber and paymentId.
						JSONArray jsonArray = new JSONArray(this.result);

						SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
						SharedPreferences.Editor editor = settings.edit();
						for(int i = 0; jsonArray.length() > i; i++){

							String itemNumber = jsonArray.getJSONObject(i).getString("itemNumber");

							//イネ追加
							long water = IneCrypt.getInePoints(ChargeActivity.this);
					    	int inePointsAdded = 0;
					    	// Points per product; example: itemNumber "27215" adds 30000, so a
					    	// balance of 1000 becomes 31000. An unknown item leaves inePointsAdded
					    	// at 0, so nothing is credited, yet applyCharge still runs for its
					    	// paymentId.
					    	if(itemNumber.equals("27210")){
					    		inePointsAdded = 2100;
					    	}else if(itemNumber.equals("27211")){
					    		inePointsAdded = 3600;
					    	}else if(itemNumber.equals("27212")){
					    		inePointsAdded = 6000;
						    	}else if(itemNumber.equals("27213")){
						    		inePointsAdded = 8000;
							    	}else if(itemNumber.equals("27214")){
							    		inePointsAdded = 18000;
								    	}else if(itemNumber.equals("27215")){
								    		inePointsAdded = 30000;
									    	}else if(itemNumber.equals("27216")){
									    		inePointsAdded = 55000;
										    	}else if(itemNumber.equals("27217")){
										    		inePointsAdded = 120000;
											    	}else if(itemNumber.equals("27218")){
											    		inePointsAdded = 400;
												    	}else if(itemNumber.equals("27219")){
												    		inePointsAdded = 830;
											    	}
					    	if(inePointsAdded != 0){
					    		water += inePointsAdded;
					    		IneCrypt.setInePoints(ChargeActivity.this, water);
					    		// The new total and the added amount are recorded with code "20",
					    		// and a history row of type "4" keeps the label, image name,
					    		// amount and resulting total.
					    		pointRecordsInsert(water, inePointsAdded, "20");

						    	myojiSengokuUserData.insertIneUseHistory("4", "Charge " + inePointsAdded + " Rice", "", "ine2.png", inePointsAdded, water);
					    	}
				        	editor.commit();

							// Tells the server this paymentId has been applied; called once per
							// entry, after the local credit for that entry.
							applyCharge(Integer.parseInt(jsonArray.getJSONObject(i).getString("paymentId")));
						}

						TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
						// Refreshed once after the loop, so it shows the total after every entry
						// was applied.
						titleTextView.setText("Charge Rice " + IneCrypt.getInePoints(ChargeActivity.this) + "Rice");

					} catch (JSONException e) {
					}
				}
			};

			// The thread pool executor lets this task run alongside the other AsyncTasks here
			// instead of queueing behind them.
			api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};




	@Override
    protected void onDestroy() {
        // Releases the billing client when the screen goes away; the null check covers a destroy
        // before onCreate finished building it.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }


	@Override
	public void onStart() {
	    super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}


	/**
	 * Assigned in onCreateDialog; managed dialogs are created once per id, so later showDialog(0)
	 * calls reuse this instance.
	 */
	private ProgressDialog progressDialog;


	@Override
	protected Dialog onCreateDialog(int id) {

		// Ids other than 0 fall back to whatever the superclass creates.
		Dialog dialog = super.onCreateDialog(id);

	    switch (id) {
	        case 0: // we set this to 0
	            progressDialog = new ProgressDialog(this);
	            progressDialog.setTitle("Connecting");
	            progressDialog.setMessage("Please wait...");
	            progressDialog.setIndeterminate(false);
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            dialog = progressDialog;
	            break;
	    }
	    return dialog;
	}





	/**
	 * Sends a GET to chargeJSON.htm with the stored uuid and returns the response body, or null on
	 * any exception. It does network I/O, so it must be called off the main thread, as
	 * doInBackground does.
	 */
	public String charge(){

		String urlString = getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
				+"/myojiSengokuEnWeb/chargeJSON.htm?";

		try {

			List<NameValuePair> list=new ArrayList<NameValuePair>();
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			// The uuid is read from preferences under the key named by R.string.uuid, defaulting
			// to an empty string when none is stored.
			list.add(new BasicNameValuePair("uuid", prefs.getString(getText(R.string.uuid).toString(), "")));

			NetworkUtil networkUtil = new NetworkUtil();
			networkUtil.doGetHttp(urlString, list);
			return networkUtil.getData();


		} catch (Exception e) {

			return null;

		}

	}

	/**
	 * Reports one applied payment to the server in the background; the response is stored in
	 * result but not inspected, so failures are not retried.
	 */
	public void applyCharge(final int paymentId){

		AsyncTask<Void, Void, Void> api = new AsyncTask<Void, Void, Void>() {

			String result = "";

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Void doInBackground(Void... params) {

				try{
					String urlString = getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
							+"/myojiSengokuEnWeb/applyCharge.htm?";

					List<NameValuePair> list=new ArrayList<NameValuePair>();
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					list.add(new BasicNameValuePair("uuid", prefs.getString(getText(R.string.uuid).toString(), "")));

					// The paymentId goes out as a decimal string, as parsed from the charge JSON.
					list.add(new BasicNameValuePair("paymentId", Integer.toString(paymentId)));
					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doGetHttp(urlString, list);


					result = networkUtil.getData();
				}catch(Exception e){
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			}
		};
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}


	/**
	 * Receives billing callbacks from BillingManager for this activity.
	 */
	private class UpdateListener implements BillingManager.BillingUpdatesListener {

		@Override
		public void onBillingClientSetupFinished() {
	        // Setup正常に動作しました。
	        isBillingManagerActive = true;
		}


		/**
		 * Scans purchases from the end of the list and handles only the first rice product found;
		 * other products are skipped, and the break ends the loop after one credit.
		 */
		@Override
		public void onPurchasesUpdated(List<Purchase> purchases) {

			// 末尾から対象商品の購入を探し、最初に見つかった1件だけを処理する
			for (int i = purchases.size() - 1; i >= 0; i--) {
				final Purchase purchase = purchases.get(i);

				SharedPreferences settings = ChargeActivity.this.getSharedPreferences(ChargeActivity.this.getText(R.string.prefs_name).toString(), MODE_PRIVATE );
				final String orderId = purchase.getOrderId();
				final String productId = purchase.getSku();
				final long purchaseTime = purchase.getPurchaseTime();
				final String signedData = purchase.getOriginalJson();
				final String signature = purchase.getSignature();

				// Rebuilt on each iteration; holds the same product IDs as the points table below.
				List<String> goldIneList = new ArrayList<String>();
				goldIneList.add("27210");
				goldIneList.add("27211");
				goldIneList.add("27212");
				goldIneList.add("27213");
				goldIneList.add("27214");
				goldIneList.add("27215");
				goldIneList.add("27216");
				goldIneList.add("27217");
				goldIneList.add("27218");
				goldIneList.add("27219");
				if(goldIneList.contains(productId)){
					// Consuming the purchase lets the same product be bought again; crediting
					// below proceeds without waiting for onConsumeFinished.
					mBillingManager.consumeAsync(purchase.getPurchaseToken());
				}else{
					// Non-rice purchases are skipped so the loop moves on to earlier entries.
					continue;
				}


				SharedPreferences.Editor editor = settings.edit();
				//イネ追加
				long water = IneCrypt.getInePoints(ChargeActivity.this);
				int inePointsAdded = 0;
				// Same table as the server charge path; example: "27218" adds 400, so a balance of
				// 100 becomes 500.
				if(productId.equals("27210")){
					inePointsAdded = 2100;
				}else if(productId.equals("27211")){
					inePointsAdded = 3600;
				}else if(productId.equals("27212")){
					inePointsAdded = 6000;
				}else if(productId.equals("27213")){
					inePointsAdded = 8000;
				}else if(productId.equals("27214")){
					inePointsAdded = 18000;
				}else if(productId.equals("27215")){
					inePointsAdded = 30000;
				}else if(productId.equals("27216")){
					inePointsAdded = 55000;
				}else if(productId.equals("27217")){
					inePointsAdded = 120000;
				}else if(productId.equals("27218")){
					inePointsAdded = 400;
				}else if(productId.equals("27219")){
					inePointsAdded = 830;
				}
				if(inePointsAdded != 0){
					water += inePointsAdded;
					IneCrypt.setInePoints(ChargeActivity.this, water);
					pointRecordsInsert(water, inePointsAdded, "20");

					myojiSengokuUserData.insertIneUseHistory("4", "Charge " + inePointsAdded + " Rice", "", "ine2.png", inePointsAdded, water);
				}
				editor.commit();


				// Title updated right away; onPurchasesUpdated writes to views directly, so it is
				// expected to run on the main thread.
				TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
				titleTextView.setText("Charge Rice " + IneCrypt.getInePoints(ChargeActivity.this) + "Rice");



				// Sends the order id, product id, purchase time, signed purchase JSON and
				// signature to the server in the background.
				AsyncTask<Void, Void, Void> api = new AsyncTask<Void, Void, Void>() {
					String result = "";
					@Override
					protected void onPreExecute() {

					}

					@Override
					protected Void doInBackground(Void... params) {

						try{
							// A POST with a form body carries the signed JSON and signature; the
							// other server calls here use GET with query parameters.
							String urlString = getText(R.string.https).toString() + getText(R.string.serverUrl).toString()  +"/myojiSengokuEnWeb/purchaseGooglePlay.htm";

							HttpClient httpClient = HttpClients.createDefault();
							HttpPost httpPost = new HttpPost(urlString);

							List<NameValuePair> list=new ArrayList<NameValuePair>();
							list.add(new BasicNameValuePair("uuid", settings.getString(ChargeActivity.this.getText(R.string.uuid).toString(), "")));

							list.add(new BasicNameValuePair("orderId", orderId));
							list.add(new BasicNameValuePair("productId", productId));

							list.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
							list.add(new BasicNameValuePair("signedData", signedData));
							list.add(new BasicNameValuePair("signature",  signature));

							list.add(new BasicNameValuePair("applied",  "1"));	//paymentと同時に来るものは、applied = 1 にする。


							try {
								// Form values are URL-encoded as UTF-8; if that encoding were
								// unsupported, the stack trace is printed and the request is sent
								// without a body.
								httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							//リクエスト
							HttpResponse httpResponse = httpClient.execute(httpPost);
							//レスポンス本文の取得
							HttpEntity entity = httpResponse.getEntity();
							// The response body is decoded as UTF-8 into result for onPostExecute.
							result = EntityUtils.toString(entity,"UTF-8");

						}catch(Exception e){
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result){
						if(this.result != null){
							if (this.result.length() != 0){
								if(this.result.equals("{\"result\":\"fail\"}")){
									return;
								}
							}
						}
					}
				};
				api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				// Stops after the first handled purchase, so at most one rice product is credited
				// per callback.
				break;
			}
		}

		/**
		 * Consume results are not acted on; the points were already added in onPurchasesUpdated.
		 */
		@Override
		public void onConsumeFinished(String purchaseToken, int result) {

		}
	}

}
