/*
 * Runs a shop screen that shows a server-hosted page in a WebView and turns the page's link clicks
 * into native actions: in-app purchases through BillingManager, claim links, item-info dialogs and
 * a help dialog. A claim link and a completed purchase both reach lottery. lottery plays an
 * overlay animation and, when it ends, either grants a random unowned item or raises the stored
 * officeRank, then shows a result dialog. Claims are reported to the server and the page then
 * reloads; purchases are consumed and posted to the server with their order data. The officeRank
 * kept in settings decides which rank items may be bought or claimed.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.billing.BillingManager;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.widget.CustomAnimationDrawable;

/**
 * Uses settings, editor and the menu listeners from TemplateGameMainActivity; the WebView client,
 * lottery callbacks and billing listener all read and write the same officeRank preference.
 */
public class SpecialSellerActivity extends TemplateGameMainActivity {
    private BillingManager mBillingManager;
    /**
     * Set to true by UpdateListener once the billing client reports that setup has finished.
     */
    boolean isBillingManagerActive = false;
    private UpdateListener mUpdateListener;
    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
    static final int RC_REQUEST = 10001;
    MyojiSengokuData myojiSengokuData;
    MyojiSengokuUserData myojiSengokuUserData;
    /**
     * Played when the lottery animation starts. Its null check there lets playback be skipped once
     * onDestroy has released it.
     */
    MediaPlayer shortSound;
    /**
     * Played after the lottery result dialog is shown, under the same music setting and null check
     * as shortSound.
     */
    MediaPlayer shortSoundWin;

    private ProgressDialog progressDialog;

    /**
     * Frees the billing connection and both players. Nulling the players makes any later lottery
     * callback skip sound instead of touching a released MediaPlayer.
     */
    protected void onDestroy() {
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        if (shortSound != null) {
            shortSound.release();
            shortSound = null;
        }
        if (shortSoundWin != null) {
            shortSoundWin.release();
            shortSoundWin = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.special_seller);

        mUpdateListener = new UpdateListener();
        // The listener is created first because BillingManager reports setup and purchase results
        // back through it.
        mBillingManager = new BillingManager(this, mUpdateListener);

        myojiSengokuData = MyojiSengokuData.getInstance(SpecialSellerActivity.this, getResources().getAssets());
        myojiSengokuUserData = MyojiSengokuUserData.getInstance(SpecialSellerActivity.this, getResources().getAssets());

        shortSoundWin = MediaPlayer.create(this, R.raw.correct_answer2);
        shortSound = MediaPlayer.create(this, R.raw.special_seller);

        // URLを作成
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The device uuid is read from settings under the key held in R.string.uuid, defaulting to
        // empty, and is URL-encoded as UTF-8 into a query such as uuid=abc.
        nameValuePairs.add(new BasicNameValuePair("uuid", settings.getString(
                getText(R.string.uuid).toString(), "")));
        String query = URLEncodedUtils.format(nameValuePairs, "UTF-8");

        WebView view = (WebView) findViewById(R.id.webView);
        // The page URL is the scheme and server resources joined with the shop path and the uuid
        // query, so the server can render the page for this user.
        view.loadUrl(getText(R.string.https).toString()
                + getText(R.string.serverUrl).toString()
                + "/myojiSengokuEnWeb/specialSellerAndroid.htm?" + query);
        view.getSettings().setJavaScriptEnabled(true);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Every link the page opens is routed through this client, which decides natively what
        // each URL means.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A null URL is swallowed by returning true, so the WebView does not try to load
                // it.
                if (url == null)
                    return true;

                // officeRank is read fresh on every click, so rank gates reflect any rise granted
                // by an earlier lottery.
                int officeRank = settings.getInt("officeRank", 0);

                // The claim check must come before the product checks, because a claim URL such as
                // get27222.htm also contains 27222.htm and would otherwise start a purchase. A
                // claim for 27225 at rank 296 or more, or for 27226 at rank 295 or more, is
                // excluded here and falls through to the matching product branch, which then shows
                // the refusal dialog.
                if (url.contains("get") && !(url.contains("27225") && officeRank >= 296) && !(url.contains("27226") && officeRank >= 295)) {
                    // The id is the last path segment without its extension and with "get"
                    // removed, e.g. .../get27222.htm gives get27222, then 27222.
                    String itemId = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".")).replace("get", "");
                    lottery(itemId);
                    // The reward is granted locally by lottery at once, while applySpecialSeller
                    // reports the claim in the background and then reloads the page.
                    applySpecialSeller(itemId);
                }else if(url.contains("27220.htm")){                     //もののけ召喚状（上級）
                    // Only starts the purchase; the reward is granted later, when
                    // UpdateListener.onPurchasesUpdated receives the purchase for this id.
                    mBillingManager.initiatePurchaseFlow("27220", BillingClient.SkuType.INAPP);
                }else if(url.contains("27221.htm")){                     //レアもののけ召喚状（上級）
                    mBillingManager.initiatePurchaseFlow("27221", BillingClient.SkuType.INAPP);
                }else if(url.contains("27222.htm")){                     //もののけ召喚状（中級）
                    mBillingManager.initiatePurchaseFlow("27222", BillingClient.SkuType.INAPP);
                }else if(url.contains("27223.htm")){                     //レアもののけ召喚状（中級）
                    mBillingManager.initiatePurchaseFlow("27223", BillingClient.SkuType.INAPP);
                }else if(url.contains("27224.htm")){                     //もののけ召喚状（下級）
                    mBillingManager.initiatePurchaseFlow("27224", BillingClient.SkuType.INAPP);
                }else if(url.contains("27225.htm")){                     //公議入りの入宮状
                    // At officeRank 296 or more the purchase is refused with a dialog; below that
                    // the billing flow starts.
                    if(officeRank >= 296){
                        AlertDialog d = new AlertDialog.Builder(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme))
                                .setTitle("Information")
                                .setMessage("If you have Chief Advisor to the Emperor or grater, you can't buy it.")
                                .setNegativeButton("OK", null)
                                .show();
                        // Taps outside do not close the dialog, so it is dismissed only through
                        // its OK button or the back key.
                        d.setCanceledOnTouchOutside(false);
                    }else {
                        mBillingManager.initiatePurchaseFlow("27225", BillingClient.SkuType.INAPP);
                    }
                }else if(url.contains("27226.htm")){                     //宰相入りの入宮状
                        // Same gate as for 27225, one rank lower: at 295 or more the purchase is
                        // refused.
                        if(officeRank >= 295){
                            AlertDialog d = new AlertDialog.Builder(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme))
                                    .setTitle("Information")
                                    .setMessage("If you have Chancellor of the Realm or grater, you can't buy it.")
                                    .setNegativeButton("OK", null)
                                    .show();
                            d.setCanceledOnTouchOutside(false);
                        }else {
                            mBillingManager.initiatePurchaseFlow("27226", BillingClient.SkuType.INAPP);
                        }
                }else if(url.contains("description.htm")){
                    // Shows the bundled help page in a dialog that can only be closed with its OK
                    // button, because both cancel paths are turned off.
                    final Dialog dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.special_seller_description_dialog);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    WebView view = (WebView) dialog.findViewById(R.id.webView);
                    view.getSettings().setJavaScriptEnabled(true);
                    view.loadUrl("file:///android_asset/html/specialSeller/description.html");
                    dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else if(url.contains(".png")){
                    // The image file name must be a numeric item id, e.g. .../530.png gives 530,
                    // because it is parsed with Integer.parseInt to look up the item.
                    String itemId = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                    // アイテム情報取得
                    Map<String, Object> item = myojiSengokuData.getItem(Integer.parseInt(itemId));

                    final Dialog dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.result_dialog);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                    titleTextView.setText(item.get("item_name").toString());
                    TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                    messageTextView.setText(item.get("item_text").toString());
                    //image
                    try {
                        InputStream is = null;
                        String nextAssetPath = "";
                        // item_kind picks the asset folder: 1, 4 and 5 use their own folders,
                        // while 2 and 3 share item/2/. Any other kind leaves the prefix empty, so
                        // the image name is opened from the asset root.
                        if(item.get("item_kind").toString().equals("1")) {
                            nextAssetPath = "item/1/";
                        }else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            nextAssetPath = "item/2/";       //種別3も2の画像フォルダを使う
                        }else if(item.get("item_kind").toString().equals("4")) {
                            nextAssetPath = "item/4/";
                        }else if(item.get("item_kind").toString().equals("5")) {
                            nextAssetPath = "item/5/";
                        }
                        is = getResources().getAssets().open(nextAssetPath + item.get("item_image").toString());
                        // The decoded bitmap is set on the dialog's ImageView, and the stream is
                        // closed only after a successful decode.
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
                        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                        imageView.setImageBitmap(softRef.get());
                        is.close();
                    }
                    catch(Exception ee){
                    }

                    dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                // Returning true for every URL means the WebView never navigates by itself. Links
                // that match no branch do nothing.
                return true;
            }
        });

        // ボタンのリスナ設定
        findViewById(R.id.howToUseButton)
                .setOnClickListener(howToUseListener);
        ((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

        // The help dialog shows on each visit until its OK button is pressed. Only that click
        // clears firstTime, using commit so the flag is written before the dialog closes.
        if (settings.getBoolean("firstTime", true)) {
            final Dialog dialog = new Dialog(new ContextThemeWrapper(this, R.style.MyDialogTheme));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.special_seller_description_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            WebView descriptionView = (WebView) dialog.findViewById(R.id.webView);
            descriptionView.getSettings().setJavaScriptEnabled(true);
            descriptionView.loadUrl("file:///android_asset/html/specialSeller/description.html");
            dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("firstTime", false);
                    editor.commit();

                    dialog.dismiss();
                }
            });
            dialog.show();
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
     * 抽選
     */
    private void lottery(String productId) {
        // Only the seven product ids are handled; any other id, such as an unexpected claim URL,
        // leaves the screen unchanged.
        if(productId.equals("27220") || productId.equals("27221") || productId.equals("27222") || productId.equals("27223") || productId.equals("27224") || productId.equals("27225") || productId.equals("27226")) {
            final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.specialSellerFrameLayout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // The popup is inflated without a parent and then added over the shop frame as an
            // overlay for the length of the animation.
            final FrameLayout view = (FrameLayout) inflater.inflate(R.layout.special_seller_popup, null);
            // An empty click listener keeps taps from passing through the overlay to the page
            // underneath while the animation runs.
            view.setOnClickListener(new View.OnClickListener() {
                /* ダイアログクリック時のリスナ（なにもしないことで透過を防止） */
                public void onClick(View arg0) {

                }
            });
            frameLayout.addView(view);

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            AnimationDrawable anim = (AnimationDrawable) getResources()
                    .getDrawable(R.drawable.special_seller);
            // CustomAnimationDrawable calls onAnimationStart and onAnimationFinish around the
            // frame animation; all of the reward logic runs in the finish callback.
            CustomAnimationDrawable animation = new CustomAnimationDrawable(anim) {
                @Override
                public void onAnimationStart() {
                    // Sound plays only when the music preference is "1", which is also its
                    // default.
                    if (shortSound != null
                            && settings.getString("music", "1").equals("1")) {
                        shortSound.start();
                        shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                            }

                        });
                    }
                }

                @Override
                public void onAnimationFinish() {
                    // The overlay is removed first, so the page is usable again before the result
                    // dialog opens.
                    frameLayout.removeView(view);

                    // officeRank is read when the animation ends, not when the lottery starts, so
                    // it includes any change saved in the meantime.
                    int officeRank = settings.getInt("officeRank", 0);
                    Map<String, Object> item = new HashMap<String, Object>();
                    int fromItemId = 0;
                    int maxRange = 0;
                    int riseRank = 0;

                    /*
                    官入り(27225)は 553
                    官入り(27226)は 554
                    */
                    if(productId.equals("27220")){                  //もののけ召喚状（上級）
                          // Each summon id maps to a block of item ids: fromItemId is its first id
                          // and maxRange its size. For 27220 that is 491 to 505, for 27221 it is
                          // 555 to 572.
                          fromItemId = 491;
                          maxRange = 15;
                    }else if(productId.equals("27221")){            //レアもののけ召喚状（上級）
                          fromItemId = 555;
                          maxRange = 18;
                    }else if(productId.equals("27222")){            //もののけ召喚状（中級）
                          fromItemId = 506;
                          maxRange = 16;
                    }else if(productId.equals("27223")){            //レアもののけ召喚状（中級）
                          fromItemId = 522;
                          maxRange = 16;
                    }else if(productId.equals("27224")){            //もののけ召喚状（下級）
                          fromItemId = 538;
                          maxRange = 15;
                    }else if(productId.equals("27225")){            //公議入りの入宮状
                        fromItemId = 553;
                        maxRange = 1;
                    }else if(productId.equals("27226")){            //宰相入りの入宮状
                        fromItemId = 554;
                        maxRange = 1;
                    }

                    if(productId.equals("27220") || productId.equals("27221") || productId.equals("27222") || productId.equals("27223") || productId.equals("27224")){
                        int randomId = 0;
                        // 試行回数
                        int retryCount = 5;
                        // Up to five random picks in the block are tried, and the first one the
                        // user owns neither as a building nor as an item is kept. If all five are
                        // owned, the fifth pick is used anyway. For example, randomId 3 for 27222
                        // gives item 509.
                        for (int i = 0; i < retryCount; i++) {
                            // 乱数
                            randomId = (int) (Math.random() * maxRange);
                            // 未所持のアイテムなら決定
                            if (myojiSengokuUserData.isOwnedBuilding(fromItemId + randomId) == false
                                    && myojiSengokuUserData.isOwnedItem(fromItemId + randomId) == false) {
                                break;
                            }
                        }

                        // アイテム情報取得
                        item = myojiSengokuData.getItem(fromItemId + randomId);

                        // DB更新
                        myojiSengokuUserData.insertItem(item);
                    }else{
                        // アイテム情報取得
                        item = myojiSengokuData.getItem(fromItemId);

                        // A rank item raises officeRank by 2, or by 1 for 27225. Math.random()*5
                        // falls below 1 one time in five, which adds a further 1, so the rise is 1
                        // to 3.
                        riseRank = 2;
                        if(productId.equals("27225")){            //公議入りの入宮状
                            riseRank = 1;
                        }

                        // 乱数
                        double random = Math.random() * 5;
                        // 1/5の確率でさらに1上昇
                        if (random < (double) 1) {
                            riseRank += 1;
                        }

                        officeRank += riseRank;
                        // The rank is capped at 296 and the shown rise is reduced by one. For
                        // example, 294 + 3 = 297 becomes 296 with a reported rise of 2.
                        if(officeRank >= 297) {
                            officeRank = 296;
                            riseRank -= 1;
                        }

                        // 官位を保存
                        editor.putInt("officeRank", officeRank);
                        editor.commit();

                        String officeName = myojiSengokuData.getByRank(officeRank);
                        // The office name for the new rank is stored in the rank history together
                        // with the rank number.
                        myojiSengokuUserData.insertOfficeRankHistory(officeName, officeRank);
                    }

                    // Every reward, item or rank, adds a "You got" entry to the village history.
                    myojiSengokuUserData.insertVillageHistory("You got " + item.get("item_name").toString() , "50");

                    final Dialog dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.result_dialog);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    // A summon shows a "You got" title with no message, while a rank item shows
                    // its name and the rise with the new office name.
                    if(productId.equals("27220") || productId.equals("27221") || productId.equals("27222") || productId.equals("27223") || productId.equals("27224")){
                        TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                        titleTextView.setText("You got " + item.get("item_name").toString() + "！");
                        TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                        messageTextView.setText("");
                    }else{
                        // The name is looked up again from the capped officeRank, so it matches
                        // the value that was saved.
                        String officeName = myojiSengokuData.getByRank(officeRank);

                        TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
                        titleTextView.setText(item.get("item_name").toString());
                        TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                        messageTextView.setText( "Congratulations. Your Official Court Rank will increase by " + riseRank + ", you have been appointed to the Official Court Rank of " + officeName + "!");

                        myojiSengokuUserData.insertVillageHistory("you have been appointed to the Official Court Rank of " + officeName + "!" , "13");
                    }
                    //image
                    try {
                        InputStream is = null;
                        String nextAssetPath = "";
                        // Same item_kind to folder mapping as in the item-info dialog, so both
                        // show the same image for an item.
                        if(item.get("item_kind").toString().equals("1")) {
                            nextAssetPath = "item/1/";
                        }else if(item.get("item_kind").toString().equals("2") || item.get("item_kind").toString().equals("3")) {
                            nextAssetPath = "item/2/";       //種別3も2の画像フォルダを使う
                        }else if(item.get("item_kind").toString().equals("4")) {
                            nextAssetPath = "item/4/";
                        }else if(item.get("item_kind").toString().equals("5")) {
                            nextAssetPath = "item/5/";
                        }
                        is = getResources().getAssets().open(nextAssetPath + item.get("item_image").toString());
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
                        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                        imageView.setImageBitmap(softRef.get());
                        is.close();
                    }
                    catch(Exception ee){
                    }

                    dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    // The win sound follows the same music setting and null check as the start
                    // sound.
                    if (shortSoundWin != null
                            && settings.getString("music", "1").equals("1")) {
                        shortSoundWin.start();
                        shortSoundWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                            }

                        });
                    }
                }
            };
            // The drawable is set as the ImageView background and started here; from this point
            // the two callbacks above drive the rest of the lottery.
            imageView.setBackgroundDrawable(animation);
            animation.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        // Id 0 builds a spinner ProgressDialog and keeps it in progressDialog; any other id
        // returns what the superclass built.
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("Connecting");
                progressDialog.setMessage("Please wait...");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                return progressDialog;
            default:
                return dialog;
        }
    }

    /**
     * 課金
     * @return 結果
     */
    public String charge() {
        // result stays null if the request throws, so callers see null for a failure and the
        // server's text for a response.
        String result = null;
        String url = getText(R.string.https).toString()
                + getText(R.string.serverUrl).toString()
                + "/myojiSengokuEnWeb/chargeJSON.htm?";
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Reads the uuid from the preferences file named by R.string.prefs_name in private
            // mode.
            SharedPreferences settings = getSharedPreferences(getText(
                    R.string.prefs_name).toString(), 0);
            nameValuePairs.add(new BasicNameValuePair("uuid", settings.getString(
                    getText(R.string.uuid).toString(), "")));

            NetworkUtil network = new NetworkUtil();
            // The uuid is passed as a parameter to NetworkUtil.doGetHttp, and the body comes back
            // through getData.
            network.doGetHttp(url, nameValuePairs);
            result = network.getData();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 特別排出適用
     * @param itemId アイテムID
     */
    public void applySpecialSeller(final String itemId) {
        // Runs on the thread pool rather than the default serial executor, so this request does
        // not wait behind other AsyncTasks.
        new AsyncTask<Void, Void, Void>() {
            String result = "";

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String url = getText(R.string.https).toString()
                            + getText(R.string.serverUrl).toString()
                            + "/myojiSengokuEnWeb/applySpecialSeller.htm?";
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    SharedPreferences settings = getSharedPreferences(getText(
                            R.string.prefs_name).toString(), 0);
                    nameValuePairs.add(new BasicNameValuePair("uuid", settings.getString(
                            getText(R.string.uuid).toString(), "")));
                    // The claimed itemId is the one taken from the get URL, e.g. 27222.
                    nameValuePairs.add(new BasicNameValuePair("itemId", itemId));

                    NetworkUtil network = new NetworkUtil();
                    network.doGetHttp(url, nameValuePairs);
                    // Any network failure is ignored; the response text is stored but not read
                    // afterwards.
                    result = network.getData();
                } catch (Exception ex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // リロード
                WebView view = (WebView) findViewById(R.id.webView);
                // The page reloads whether or not the request succeeded, so the page shows
                // whatever state the server now holds.
                view.reload();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the help screen with name set to specialSeller, then finishes this activity, so the
     * back key from help does not return here.
     */
    View.OnClickListener howToUseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // インテントのインスタンス生成
            Intent intent = new Intent(SpecialSellerActivity.this, HowToUseActivity.class);
            intent.putExtra("name", "specialSeller");
            // 次画面のアクティビティ起動
            startActivity(intent);
            finish();
        }
    };

    /**
     * Receives billing results from BillingManager and turns a purchase of one of the seven
     * products into a lottery and a server report.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // The list is walked from last to first, so with several purchases the last matching
            // one in the list is the one handled.
            for ( int i = purchases.size() - 1; i >= 0; i-- ) {
                Purchase purchase = purchases.get(i);

                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                String orderId = purchase.getOrderId();
                String productId = purchase.getSku();
                long purchaseTime = purchase.getPurchaseTime();
                String signedData = purchase.getOriginalJson();
                String signature = purchase.getSignature();

                List<String> eventProducts = new ArrayList<String>();
                eventProducts.add("27220");                         //もののけ召喚状（上級）
                eventProducts.add("27221");                         //レアもののけ召喚状（上級）
                eventProducts.add("27222");                         //もののけ召喚状（中級）
                eventProducts.add("27223");                         //レアもののけ召喚状（中級）
                eventProducts.add("27224");                         //もののけ召喚状（下級）
                eventProducts.add("27225");                         //公議入りの入宮状
                eventProducts.add("27226");                         //宰相入りの入宮状

                // Purchases of other products are passed over; the first match ends the loop
                // through the break below.
                if (eventProducts.contains(productId) ) {
                    // Consumption is requested before the reward is granted, and lottery runs the
                    // same animation and reward path as a claim link.
                    mBillingManager.consumeAsync(purchase.getPurchaseToken());

                    //実際の処理
                    lottery(productId);

                    new AsyncTask<Void, Void, Void>() {
                        String result = "";

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... voids) {
                            try {
                                // The report goes as a form POST built from R.string.http and the
                                // server URL, not through NetworkUtil.
                                String url = getText(R.string.http).toString()
                                        + getText(R.string.serverUrl)
                                        + "/myojiSengokuEnWeb/purchaseGooglePlay.htm";
                                HttpClient httpClient = HttpClients.createDefault();
                                HttpPost httpPost = new HttpPost(url);

                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                nameValuePairs.add(new BasicNameValuePair("uuid", settings.getString(
                                        getText(R.string.uuid).toString(), "")));
                                // The order id, product id, purchase time, signed JSON and
                                // signature are sent as given by the Purchase, with applied set to
                                // 1.
                                nameValuePairs.add(new BasicNameValuePair("orderId", orderId));
                                nameValuePairs.add(new BasicNameValuePair("productId", productId));
                                nameValuePairs.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                                nameValuePairs.add(new BasicNameValuePair("signedData", signedData));
                                nameValuePairs.add(new BasicNameValuePair("signature", signature));
                                nameValuePairs.add(new BasicNameValuePair("applied", "1"));
                                try {
                                    // The form is encoded as UTF-8; an encoding error is only
                                    // printed, and the POST is still sent without a body.
                                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // The response body is read as UTF-8 into result; any exception
                                // leaves result empty.
                                HttpResponse response = httpClient.execute(httpPost);
                                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                            } catch (Exception ex) {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Empty and fail responses are told apart here, but neither branch
                            // changes the screen.
                            if (result == null || result.length() == 0) {
                            }else if(result.equals("{\"result\":\"fail\"}")){
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Only one matching purchase is handled per callback, because the loop stops
                    // after the first product found in the list.
                    break;
                }
            }
        }
    }

}
