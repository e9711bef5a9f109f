/*
 * Shows one page of a server-side player ranking in a list, with native ads placed at fixed rows.
 * The ranking category (kind) and the page number live in fields. The tab, sanctuary and paging
 * listeners change those fields and then call getData, which fetches JSON on a background thread
 * and rebuilds the list adapter on the UI thread. Each fetch increments requestCount, and a result
 * is applied only if no later fetch has started since. The three ad loaders run independently of
 * the fetch: each stores its finished view in a field and redraws the list, so an ad can appear
 * after the rows. Tapping a ranking row opens a detail screen with that row's map and the current
 * kind.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class RankingListActivity extends TemplateGameMainActivity {
	/**
	 * Obtained through getInstance in onCreate; myojiSengokuData is later used by the row adapter
	 * to turn a nonzero official rank number into its display text.
	 */
	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuDataDb;
	SQLiteDatabase myojiSengokuUserDataDb;
	
	/**
	 * Built by onCreateDialog(0) the first time showDialog(0) runs, and dismissed by the latest
	 * fetch's onPostExecute; it is null until the first fetch starts.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Ranking category sent to the server: 1 to 7 selects a tab, and 10 is added while sanctuary
	 * mode is on, so the value stays in 1..7 or 11..17. The row adapter formats n and n+10 the
	 * same way.
	 */
	int kind = 1;
	/**
	 * Page of 100 ranks, starting at 1. The next button stops at 27, and rank numbers are computed
	 * as (page - 1) * 100 + index + 1.
	 */
	int page = 1;
	/**
	 * Toggled by the sanctuary button; every tab listener reads it to decide whether to add 10 to
	 * kind.
	 */
	boolean sanctuary = false;
	/**
	 * Incremented by every getData call; each task remembers the value it was started with and
	 * drops its result if this field has moved on.
	 */
	int requestCount = 0;
	/**
	 * Rows of the last successful fetch, one HashMap of strings per player; replaced by an empty
	 * list when the server returns nothing or "fail".
	 */
	List itemList;
	
	/**
	 * Each native ad is paired with the inflated view that shows it. The ad object is kept so it
	 * can be destroyed when replaced or when the activity ends. The view is what the adapter
	 * returns at list rows 5, 31 and 52.
	 */
	NativeAd nativeAd1;
	View view1;
	NativeAd nativeAd2;
	View view2;
	NativeAd nativeAd3;
	View view3;
	
	/**
	 * Opens the data helpers, wires every button and starts the first fetch with kind 1 and page
	 * 1. For non-premium users it also requests three native ads, whose arrival does not depend on
	 * the fetch.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState); 
	    setContentView(R.layout.ranking_list);
	    
	    // Loading AsyncTask here, on the UI thread, runs its static setup before getData creates
	    // the first task; a missing class is ignored.
	    try {
	        Class.forName("android.os.AsyncTask");
	    } catch(ClassNotFoundException e) {}
	    
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();
		
		((Button)findViewById(R.id.tabPopulationButton)).setOnClickListener(tabPopulationListener);
		((Button)findViewById(R.id.tabMyojiKindsButton)).setOnClickListener(tabMyojiKindsListener);
		((Button)findViewById(R.id.tabOfficialRankButton)).setOnClickListener(tabOfficialRankListener);
		((Button)findViewById(R.id.tabItemCountsButton)).setOnClickListener(tabItemCountsListener);
		((Button)findViewById(R.id.tabPointsButton)).setOnClickListener(tabPointsListener);
		((Button)findViewById(R.id.tabAroundVillagesButton)).setOnClickListener(tabAroundVillagesListener);
		((Button)findViewById(R.id.tabSatisfactionButton)).setOnClickListener(tabSatisfactionListener);
		
		((Button)findViewById(R.id.sanctuaryAroundVillagesButton)).setOnClickListener(sanctuaryAroundVillagesListener);
		
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		((Button)findViewById(R.id.previousButton)).setOnClickListener(previousListener);
		
		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
		
		// The charm button opens a three-item chooser; each index starts a different charm
		// activity, and cancelling the dialog does nothing.
		findViewById(R.id.omamoriButton).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CharSequence[] items = { "Samurai Charm", "Name Charm", "Kamon Charm"};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(RankingListActivity.this, R.style.MyDialogTheme));
				builder.setTitle("Charm")
				   .setItems(items, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				           // The 'which' argument contains the index position
				           // of the selected item
				    	   if (which == 0) {
				    	       Intent sengokuOmamoriIntent = new Intent(RankingListActivity.this, SengokuOmamoriActivity.class);
				    	       startActivity(sengokuOmamoriIntent);
				    	   } else if (which == 1) {
				    	       Intent myojiOmamoriIntent = new Intent(RankingListActivity.this, MyojiOmamoriActivity.class);
				    	       startActivity(myojiOmamoriIntent);
				    	   } else if (which == 2) {
				    	       Intent kamonOmamoriIntent = new Intent(RankingListActivity.this, KamonOmamoriActivity.class);
				    	       startActivity(kamonOmamoriIntent);
				    	   }
				       }
				})
				.setCancelable(true);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		// The fetch starts before the ads are requested, so the list can be built while the ad
		// views are still null; those rows show empty placeholder views until a load callback
		// redraws the list.
		getData();
		
		// 広告
        LayoutInflater myInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // isPremium is compared as a string, and only the exact value "0" loads ads.
        if (((MyojiSengokuEnApplication)this.getApplication()).isPremium.equals("0")) {
        	// The three loaders share one pattern and differ only in the ad unit and in the fields
        	// they fill, so a change to one callback usually has to be repeated in the other two.
        	AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000001")
		        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
		            @Override
		            public void onNativeAdLoaded(NativeAd ad) {
		            	try {
		            		// A second load for the same slot destroys the earlier ad before
		            		// replacing it, so at most one ad per slot stays alive.
		            		if (nativeAd1 != null) {
		            			nativeAd1.destroy();
		                    }
		            		nativeAd1 = ad;
		                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
		                    displayNativeAd(ad, adView);
		                    view1 = adView;
		                    
	                    	if (findViewById(R.id.list) != null) {
		                    	// invalidateViews makes the list rebuild its visible rows, so
		                    	// getView returns view1 in place of the empty placeholder.
		                    	ListView listView = ((ListView)findViewById(R.id.listView));
		            	    	listView.invalidateViews();
		                    }
		                    
		            	} catch (Exception e) {
		                    e.printStackTrace();
		                }
		            }
		        })
		        .withAdListener(new AdListener() {
		        	// A failed load leaves view1 as it was (null on the first try), so row 5 keeps
		        	// its placeholder.
		        	@Override
		        	public void onAdFailedToLoad(LoadAdError error) {
		        	}
		        })
		        .withNativeAdOptions(new NativeAdOptions.Builder().build())
		        .build();
		    adLoader.loadAd(new AdRequest.Builder().build());
        	
        	// Fills nativeAd2 and view2, which are shown at row 31, in the same way as the first
        	// loader.
        	AdLoader adLoader2 = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000002")
		        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
		            @Override
		            public void onNativeAdLoaded(NativeAd ad) {
		            	try {
		            		if (nativeAd2 != null) {
		            			nativeAd2.destroy();
		                    }
		            		nativeAd2 = ad;
		                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
		                    displayNativeAd(ad, adView);
		                    view2 = adView;
		                    
	                    	if (findViewById(R.id.list) != null) {
		                    	ListView listView = ((ListView)findViewById(R.id.listView));
		            	    	listView.invalidateViews();
		                    }
		                    
		                    
		            	} catch (Exception e) {
		                    e.printStackTrace();
		                }
		            }
		        })
		        .withAdListener(new AdListener() {
		        	@Override
		        	public void onAdFailedToLoad(LoadAdError error) {
		        	}
		        })
		        .withNativeAdOptions(new NativeAdOptions.Builder().build())
		        .build();
		    adLoader2.loadAd(new AdRequest.Builder().build());
        	
        	// Fills nativeAd3 and view3, which are shown at row 52.
        	AdLoader adLoader3 = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000003")
		        .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
		            @Override
		            public void onNativeAdLoaded(NativeAd ad) {
		                try {
		            		if (nativeAd3 != null) {
		            			nativeAd3.destroy();
		                    }
		            		nativeAd3 = ad;
		                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                    NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
		                    displayNativeAd(ad, adView);
		                    view3 = adView;
		                    
	                    	if (findViewById(R.id.list) != null) {
		                    	ListView listView = ((ListView)findViewById(R.id.listView));
		            	    	listView.invalidateViews();
		                    }
		                    
		                    
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		            }
		        })
		        .withAdListener(new AdListener() {
		        	@Override
		        	public void onAdFailedToLoad(LoadAdError error) {
		        	}
		        })
		        .withNativeAdOptions(new NativeAdOptions.Builder().build())
		        .build();
		    adLoader3.loadAd(new AdRequest.Builder().build());
        }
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
	 * Releases whichever native ads have loaded; slots that never loaded are still null and are
	 * skipped.
	 */
	@Override
    public void onDestroy(){
		super.onDestroy();
		if (nativeAd1 != null) {
			nativeAd1.destroy();
        }
		if (nativeAd2 != null) {
			nativeAd2.destroy();
        }
		if (nativeAd3 != null) {
			nativeAd3.destroy();
        }
    }
	
	/**
	 * Only id 0 is handled: it builds a spinner progress dialog and keeps it in progressDialog so
	 * onPostExecute can dismiss it, while other ids fall back to the superclass result. The
	 * activity caches a managed dialog after creating it, so later showDialog(0) calls reuse the
	 * same instance.
	 */
	protected Dialog onCreateDialog(int id) { 
	    Dialog dialog = super.onCreateDialog(id);
	    switch (id) {
	        case 0:
	        	progressDialog = new ProgressDialog(this) ;
	        	progressDialog.setTitle("Connecting") ;
	        	progressDialog.setMessage("Please wait...") ;
	        	progressDialog.setIndeterminate(false) ;
	        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER) ;
	        	dialog = progressDialog ;
	        	break;
	        default:
	        	break;
	    }
	    return dialog;
	}
	
	/**
	 * Fetches the ranking for the current kind and page, then replaces the list adapter. Both
	 * fields are read inside doInBackground rather than copied at call time, so changing them
	 * before the task runs changes what is requested.
	 */
	private void getData() {
		// Example: two quick tab taps start tasks 1 and 2; when task 1 finishes, requestCount is
		// already 2, so it returns before touching the dialog or the list.
		final int request = ++requestCount;
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
			// Stays empty when the request throws or the status is not 200, and onPostExecute
			// treats that as no data.
			String result = "";
			
			protected void onPreExecute() {
				showDialog(0) ;
			}
			
            protected Void doInBackground(Void... unused) {
            	// The base URL is assembled from two string resources plus the servlet path, and
            	// the encoded query is appended after the trailing question mark.
            	String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/rankingListJSON.htm?";
				CloseableHttpClient client = HttpClients.createDefault();
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
				    params.add(new BasicNameValuePair("kind", Integer.toString(kind)));
				    params.add(new BasicNameValuePair("page", Integer.toString(page)));
					// For kind 11 and page 2 this gives kind=11&page=2.
					String paramString = URLEncodedUtils.format(params, "UTF-8");
					
					HttpGet get = new HttpGet(url + paramString);
					get.setHeader("ClientName", "myojiAndroid");
					
					// Both the connect timeout and the read timeout are 50 seconds, so an
					// unresponsive server can keep the spinner up for that long in each phase.
					BasicHttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					// The default value is zero, that means the timeout is not used.
					int timeoutConnection = 50000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 50000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					get.setParams(httpParameters);
					
					HttpResponse response = client.execute(get);
					int status = response.getStatusLine().getStatusCode();
					// Any other status is turned into an exception, so it takes the same catch
					// path as a network error and leaves result empty.
					if (status == 200 ) {
						result = EntityUtils.toString(response.getEntity(), "UTF-8");
					} else {
						throw new Exception("");
					}
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					// Closing in finally releases the client on both success and failure; an error
					// while closing is only logged.
					try {
						client.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;
            }
            
            // Runs on the UI thread. A stale task returns before dismissing the dialog and leaves
            // that to the latest task, so the spinner stays up until the newest result arrives.
            protected void onPostExecute(Void unused) {
            	if (request != requestCount) {
            		return;
            	}
            	progressDialog.dismiss();
            	// Rows are collected in a local list first, so a JSON error partway through leaves
            	// both the field and the current adapter unchanged.
            	List itemList = new ArrayList();
				try {
					// An empty body, which includes a failed request, or the literal "fail" shows
					// an empty list; the placeholder adapter reports a count of zero, so its
					// getView is not reached.
					if (result == null || result.length() == 0 || result.equals("fail")) {
						RankingListActivity.this.itemList = new ArrayList();
						ListView listView = ((ListView)findViewById(R.id.listView));
		            	final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                listView.setAdapter(new BaseAdapter() {
		                    public View getView(int position, View convertView, ViewGroup parent)
		                    {
		                    	View view = inflater.inflate(R.layout.ranking_list_list, null);
		                        return view;
		                    }

		                    public Object getItem(int position)
		                    {
		                        return RankingListActivity.this.itemList.get(position);
		                    }

		                    public int getCount()
		                    {
		                        return RankingListActivity.this.itemList.size();
		                    }

		                    public long getItemId(int position)
		                    {
		                        return position;
		                    }
		                });
		            	return;
					} else {
						// Each element must carry all ten keys; getString turns numbers into text,
						// and a missing key throws JSONException, which drops the whole page.
						JSONArray jsonArray = new JSONArray(result);
						for (int i = 0; i < jsonArray.length(); i++) {
							Map map = new HashMap();
							map.put("userId", jsonArray.getJSONObject(i).getString("userId"));
							map.put("myojiKanji", jsonArray.getJSONObject(i).getString("myojiKanji"));
							map.put("nickname", jsonArray.getJSONObject(i).getString("nickname"));
							map.put("population", jsonArray.getJSONObject(i).getString("population"));
							
							map.put("myojiKinds", jsonArray.getJSONObject(i).getString("myojiKinds"));
							map.put("officialRank", jsonArray.getJSONObject(i).getString("officialRank"));
							map.put("itemCounts", jsonArray.getJSONObject(i).getString("itemCounts"));
							map.put("points", jsonArray.getJSONObject(i).getString("points"));
							map.put("villages", jsonArray.getJSONObject(i).getString("villages"));
							map.put("satisfaction", jsonArray.getJSONObject(i).getString("satisfaction"));
							
							itemList.add(map);
						}
					}
				
					// The adapter below reads the local list captured here rather than the field,
					// so each fetch builds its own adapter over its own rows.
					RankingListActivity.this.itemList = itemList;
	            	ListView listView = ((ListView)findViewById(R.id.listView));
	            	final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                // Ads occupy rows 5, 31 and 52, so each data row index is reduced by the
	                // number of ad rows above it. Example: row 53 becomes 52, then 51, then 50,
	                // which is the 51st entry.
	                listView.setAdapter(new BaseAdapter() {
	                    public View getView(int position, View convertView, ViewGroup parent)
	                    {
	                    	// Until an ad has loaded, its row is an empty View with no content.
	                    	if (position == 5) {
	                    		if (view1 != null) {
	                                return view1;
	                            } else {
	                            	View view = new View(RankingListActivity.this);
	                                return view;
	                            }
	                    	} else if (position == 31) {
	                            if (view2 != null) {
	                                return view2;
	                            } else {
	                            	View view = new View(RankingListActivity.this);
	                                return view;
	                            }
	                    	} else if (position == 52) {
	                            if (view3 != null) {
	                                return view3;
	                            } else {
	                            	View view = new View(RankingListActivity.this);
	                                return view;
	                            }
	                    	} else {
	                    		// After the first shift, indices from 31 up lie past the second
	                    		// ad. The third test uses 51 because two rows have already been
	                    		// subtracted by then, which matches raw rows from 53 up.
	                    		if (position > 5) {
	                    			position -= 1;
	                            }
	                    		if (position >= 31) {
	                    			position -= 1;
	                            }
	                    		if (position >= 51) {
	                    			position -= 1;
	                            }
		                    	View view = inflater.inflate(R.layout.ranking_list_list, null);
		                    	TextView rankTextView = (TextView)view.findViewById(R.id.rankTextView);
		                    	TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
		                    	TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
		                    	ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		                    	
		                    	Map rankingMap = (Map)itemList.get(position);
		                    	// Assumes 100 entries per page: on page 3, the first entry shows
		                    	// rank 201.
		                    	rankTextView.setText("" + Integer.toString((page - 1) * 100 + position + 1));
		                    	nameTextView.setText(rankingMap.get("myojiKanji").toString() + " village (" + rankingMap.get("nickname").toString() + ")");
		                    	// Only the field that matches the current kind is shown, and a
		                    	// sanctuary kind formats like its base kind. A kind outside these
		                    	// pairs leaves the description text from the layout.
		                    	if (kind == 1 || kind == 11) {
		                    		descriptionTextView.setText("Population " + rankingMap.get("population").toString());
		                    	} else if (kind == 2 || kind == 12) {
		                    		descriptionTextView.setText("Surname kinds " + rankingMap.get("myojiKinds").toString());
		                    	} else if (kind == 3 || kind == 13) {
	                    			String officialRankString = "none";
	                    			// A rank of 0 means the player has none. parseInt needs a
	                    			// numeric string here, because the value comes straight from
	                    			// the JSON.
	                    			if (rankingMap.get("officialRank") != null && Integer.parseInt(rankingMap.get("officialRank").toString()) != 0) {
	                					officialRankString = myojiSengokuData.getByRank(Integer.parseInt(rankingMap.get("officialRank").toString()));
	                				}
		                    		descriptionTextView.setText("Official Court Rank " + officialRankString);
		                    	} else if (kind == 4 || kind == 14) {
	                    			descriptionTextView.setText("Rare Items " + rankingMap.get("itemCounts").toString());
		                    	} else if (kind == 5 || kind == 15) {
		                    		descriptionTextView.setText(rankingMap.get("points").toString() + "Rice");
		                    	} else if (kind == 6 || kind == 16) {
	                    			descriptionTextView.setText(rankingMap.get("villages").toString() + " countries");
		                    	} else if (kind == 7 || kind == 17) {
		                    		// The value packs two parts into one number: 345 shows as 3 :
		                    		// 45%.
		                    		int satisfaction = Integer.parseInt(rankingMap.get("satisfaction").toString());
	                    			descriptionTextView.setText("Villager's satisfaction level " + Integer.toString((satisfaction / 100)) + " : " + Integer.toString((satisfaction % 100)) + "%");
		                    	}
	                    		
		                    	// The q parameter changes the URL every minute for the countries
		                    	// map and every ten minutes for the other maps. Picasso caches by
		                    	// URL, so a fresh image loads at that interval.
		                    	String imageUrl = "";
		                    	if (kind == 6 || kind == 16) {
		                    		imageUrl = "https://game-server.example/myojiSengokuEnWeb/userAroundVillageList.htm?pageAction=onRenderImage&userId=" + rankingMap.get("userId").toString() + "&q=" + Long.toString(System.currentTimeMillis() / 1000 / 60);
		                    	} else {
		                    		imageUrl = "https://game-server.example/myojiSengokuEnWeb/images/userMaps/" + rankingMap.get("userId").toString() + ".jpg?q=" + Long.toString(System.currentTimeMillis() / 1000 / 600);
		                    	}
		                    	
								// Loads asynchronously into the new row's ImageView, scaled down
								// to fit within 80 by 80.
								Picasso.get().load(imageUrl).resize(80, 80).centerInside().into(imageView);
		                    	
		                        return view;
	                    	}
	                    }

	                    public Object getItem(int position)
	                    {
	                    	if (position == 5 || position == 31 || position == 52) {
	                            return view1;
	                    	} else {
	                    		// Non-ad rows use the same index shifts as getView.
	                    		if (position > 5) {
	                    			position -= 1;
	                            }
	                    		if (position >= 31) {
	                    			position -= 1;
	                            }
	                    		if (position >= 51) {
	                    			position -= 1;
	                            }
	                    		return itemList.get(position);
	                    	}
	                    }

	                    // Adds one row for each ad slot the data reaches: 5 or fewer entries get
	                    // none, 6 to 30 get one, 31 to 50 get two, and more than 50 get three.
	                    // Example: 31 entries give 33 rows, and the last row, 32, maps to entry
	                    // 30.
	                    public int getCount()
	                    {
	                    	if (itemList.size() <= 5) {
	                    		return itemList.size();
	                    	} else if (itemList.size() <= 30) {
	                    		return itemList.size() + 1;
	                    	} else if (itemList.size() <= 50) {
	                    		return itemList.size() + 2;
	                    	} else {
	                    		return itemList.size() + 3;
	                    	}
	                    }

	                    public long getItemId(int position)
	                    {
	                        return position;
	                    }
	                });
	                // Ad rows do nothing; other rows open the detail screen. The cast to HashMap
	                // holds because every row map is built as a HashMap, which is Serializable and
	                // so can travel in the intent.
	                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                		if (position == 5 || position == 31 || position == 52) {
	                    		
	                    	} else {
	                    		if (position > 5) {
	                    			position -= 1;
	                            }
	                    		if (position >= 31) {
	                    			position -= 1;
	                            }
	                    		if (position >= 51) {
	                    			position -= 1;
	                            }
	                    		HashMap keyValueMap = (HashMap)itemList.get(position);
	                    		Intent intent = new Intent(RankingListActivity.this, RankingListDetailActivity.class);
	                    		intent.putExtra("rankingMap", keyValueMap);
	                    		intent.putExtra("kind", kind);
	        				    startActivity(intent);
	                    	}
	                    }
	                });
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        };
        
        // Runs on the shared thread pool, so requests started in quick succession can finish in
        // any order; only the last one started replaces the adapter.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Walks the view tree depth first and gives every WebView a touch listener that returns false,
	 * so touches still go on to the WebView's own handling. A null root does nothing, and any
	 * error is only logged.
	 */
	void cancelWebViewScroll(View v)
	{
		if (v == null)
			return;
		try {
			if (v instanceof WebView){
			    v.setOnTouchListener(new OnTouchListener(){
			        public boolean onTouch(View webView, MotionEvent event) {
			            return false;
			        }
			    });
			}
			if(v instanceof ViewGroup) {
		        ViewGroup parent = (ViewGroup)v;
		        for(int i=0, count = parent.getChildCount(); i< count; ++i) {
		        	View child = parent.getChildAt(i);
		            cancelWebViewScroll(child);
		        }
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the headline, body and call-to-action text and registers each view with the ad view;
	 * setNativeAd comes last, so the ad is attached only after all of its asset views are
	 * registered.
	 */
	private void displayNativeAd(NativeAd ad, NativeAdView adView) {
		MediaView mediaView = adView.findViewById(R.id.mediaView);
		adView.setMediaView(mediaView);
		TextView headline = adView.findViewById(R.id.headlineTextView);
		headline.setText(ad.getHeadline());
		adView.setHeadlineView(headline);
		TextView body = adView.findViewById(R.id.bodyTextView);
		body.setText(ad.getBody());
		adView.setBodyView(body);
		Button callToActionButton = adView.findViewById(R.id.button);
		callToActionButton.setText(ad.getCallToAction());
		adView.setCallToActionView(callToActionButton);
		adView.setNativeAd(ad);
	}
	
	/**
	 * Each tab listener follows the same steps: set the title, choose its base kind and add 10 in
	 * sanctuary mode, return to page 1 with previous disabled and next enabled, then fetch.
	 */
	OnClickListener tabPopulationListener = new OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.titleTextView)).setText("Population");
			kind = 1;
			if (sanctuary) {
				kind += 10;
			}
			page = 1;
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			getData();
		}
	};
	
	OnClickListener tabMyojiKindsListener = new OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.titleTextView)).setText("Surname kinds");
			kind = 2;
			if (sanctuary) {
				kind += 10;
			}
			page = 1;
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			getData();
		}
	};
	
	OnClickListener tabOfficialRankListener = new OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.titleTextView)).setText("Official Court Rank");
			kind = 3;
			if (sanctuary) {
				kind += 10;
			}
			page = 1;
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			getData();
		}
	};
	
	OnClickListener tabItemCountsListener = new OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.titleTextView)).setText("Rare Items");
			kind = 4;
			if (sanctuary) {
				kind += 10;
			}
			page = 1;
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			getData();
		}
	};
	
	OnClickListener tabPointsListener = new OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.titleTextView)).setText("Rice");
			kind = 5;
			if (sanctuary) {
				kind += 10;
			}
			page = 1;
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			getData();
		}
	};
	
	OnClickListener tabAroundVillagesListener = new OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.titleTextView)).setText("Countries");
			kind = 6;
			if (sanctuary) {
				kind += 10;
			}
			page = 1;
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			getData();
		}
	};
	
	OnClickListener tabSatisfactionListener = new OnClickListener() {
		public void onClick(View v) {
			((TextView)findViewById(R.id.titleTextView)).setText("Villager's satisfaction level");
			kind = 7;
			if (sanctuary) {
				kind += 10;
			}
			page = 1;
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
			getData();
		}
	};
	
	/**
	 * Flips the mode and moves kind by 10 in the same direction, keeping the current tab and
	 * title. Example: on Rice, kind 5 becomes 15 when the mode is turned on and returns to 5 when
	 * it is turned off.
	 */
	OnClickListener sanctuaryAroundVillagesListener = new OnClickListener() {
		public void onClick(View v) {
			sanctuary = !sanctuary;
			page = 1;
			((Button)findViewById(R.id.previousButton)).setEnabled(false);
			((Button)findViewById(R.id.nextButton)).setEnabled(true);
			if (sanctuary) {
				((Button)findViewById(R.id.sanctuaryAroundVillagesButton)).setBackgroundResource(R.drawable.sanctuary_on);
				kind += 10;
			} else {
				((Button)findViewById(R.id.sanctuaryAroundVillagesButton)).setBackgroundResource(R.drawable.sanctuary);
				kind -= 10;
			}
			getData();
		}
	};
	
	OnClickListener nextListener = new OnClickListener() {
		public void onClick(View v) {
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			// There is no upper check here; the button itself is disabled once page 27 is reached,
			// so it cannot be pressed again.
			page++;
			if (page == 27) {
				nextButton.setEnabled(false);
			}
			previousButton.setEnabled(true);
			// getData is asynchronous, so the scroll below happens before the new rows arrive.
			getData();
			
			// 先頭にスクロール
			ListView listView = ((ListView)findViewById(R.id.listView));
    		listView.scrollTo(0,0);
		}
	};
	
	OnClickListener previousListener = new OnClickListener() {
		public void onClick(View v) {
			Button nextButton = ((Button)findViewById(R.id.nextButton));
			Button previousButton = ((Button)findViewById(R.id.previousButton));
			// This guard keeps page at 1 or above even if the button is pressed while still
			// enabled.
			if (page == 1) {
				return;
			}
			page--;
			if (page == 1) {
				previousButton.setEnabled(false);
			}
			nextButton.setEnabled(true);
			getData();
			
			// 先頭にスクロール
			ListView listView = ((ListView)findViewById(R.id.listView));
    		listView.scrollTo(0,0);
		}
	};
	
}
