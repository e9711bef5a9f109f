/*
 * At start-up, when a uuid is already stored in the app's preferences, asks a server whether that
 * user is premium and keeps the answer in isPremium. It then starts the mobile ads SDK and creates
 * the app-open ad manager. The premium check runs synchronously inside onCreate, before ads
 * initialization begins.
 */
package net.obdefen.myojiSengokuEn;

import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyojiSengokuEnApplication extends MultiDexApplication {

    /**
     * Holds the server's isPremium string. It stays "0" when no uuid is stored or when the
     * request, the read or the JSON parse fails.
     */
    public String isPremium = "0";
    static final String SKU_PREMIUM_MONTH = "27230";

    /**
     * Response data from getSkuDetails or getPurchases
     */
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    /**
     * Item types from getSkuDetails
     */
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    // A lifecycle observer for resuming and pausing app open ad on app foreground and
    // background.
    private static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        // Only query the premium status once a uuid has been stored
        if( pref.getString(getText(R.string.uuid).toString(), "").length() != 0) {
            getUserData();
        }

        // The completion callback is empty, so nothing here waits for ad initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Held in a static field, so the manager stays referenced for as long as the process
        // lives.
        appOpenManager = new AppOpenManager(this);
    }

    public void getUserData(){
        try {
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

            // The URL joins two string resources and a fixed path ending in ?, and the encoded
            // query is appended to it.
            String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/isPremiumJSON.htm?";
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("uuid", pref.getString(getText(R.string.uuid).toString(), "")));

            // Form-encodes the pair as uuid=value in UTF-8; for example, a uuid of ab 12 becomes
            // uuid=ab+12.
            String query = URLEncodedUtils.format(params,"UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
            // Adds a custom header naming the client; the request itself uses HttpURLConnection's
            // default method, GET.
            conn.setRequestProperty("ClientName","myojiAndroid");

            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int numRead = 0;

            // Reads the whole body in chunks of up to 1024 chars until read returns -1. The reader
            // decodes with the platform default charset.
            while((numRead = isr.read(buf)) >= 0){
                sb.append(buf, 0, numRead);
            }

            String result = sb.toString();

            // An empty body or the exact text fail leaves isPremium unchanged. Any other body must
            // be a JSON object with an isPremium key, or the parse or getString throws into the
            // catch.
            if(result != null && result.length() !=0 && !result.equals("fail")){
                JSONObject json = new JSONObject(result);
                isPremium = json.getString("isPremium");
            }

        }
        catch(Exception e){
        }
    }
}
