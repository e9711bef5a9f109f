/*
 * Lets the user search kamon by keyword and type, shows the results 50 at a time, and hands the
 * chosen one back to the calling activity. Each click listener sets the shared page, keyword and
 * genre fields, shows a progress dialog and starts a thread on this activity. That thread's run()
 * stores the doGet response in resultJson and posts an empty message. On the main thread, the
 * handler parses the response, rebuilds the result rows, sets the paging buttons and dismisses the
 * dialog. shownPage remembers the last page that actually loaded, so a failed request can put page
 * back.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 /**
  * The activity is its own Runnable, and every search or page change starts a new Thread on this
  * same instance, so all requests share the fields below.
  */
 public class OmamoriKamonSearchActivity extends TemplateOmamoriActivity implements Runnable{

  private AdView adView;
  ListView listView;
  private ProgressDialog progressDialog;

  /**
   * Written by the worker thread in run() and read by the handler after the message arrives; it is
   * null whenever doGet failed.
   */
  String resultJson;
  /**
   * The page number is kept as a decimal string because it is sent as-is in the query; the next
   * and previous listeners parse it and format it again.
   */
  String page = "1";
  String keyword = "";
  /**
   * The spinner position as a string, where "0" is the first entry, which the condition text shows
   * as All.
   */
  String genre = "0";
  /**
   * Holds the page of the last successful response. For example, with page 2 shown, tapping next
   * sets page to "3"; if that request fails, the handler restores page to "2".
   */
  private String shownPage = "1";

  /**
   * Spinner labels whose index becomes genre, so their order must match the genre-to-label mapping
   * in searchListener.
   */
  private String[] strings = new String[]{"Type", "Plants", "Animals", "Nature", "Buildings", "Furniture & Tools", "Letters", "Patterns"};

  /**
   * Created without a Looper argument while the activity is built, so handleMessage runs on the
   * main thread, where touching views is allowed.
   */
  private Handler handler = new Handler() {
   @Override
   public void handleMessage(Message msg) {
    try{
     // A null, empty or "fail" response counts as no result. Valid JSON with an empty list passes
     // this check and simply clears the rows.
     if(resultJson!=null&&resultJson.length()!=0&&!resultJson.equals("fail")){
      final List<Map<String,Object>> items = parseJSON(resultJson);
      // Recorded only after a usable response, so that shownPage always names a page that was
      // really displayed.
      shownPage = page;
      final LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
      // Old rows are removed so that a new page replaces the list instead of adding to it.
      linearLayout.removeAllViews();
      for(int i = 0 ; i<items.size() ; i++){
       final View v = inflater.inflate(R.layout.kamon_search_result_list, null);
       TextView nameTextView = (TextView)v.findViewById(R.id.nameTextView);
       final ImageView kamonImageView = (ImageView)v.findViewById(R.id.kamonImageView);
       final Map<String, Object> item = items.get(i);
       nameTextView.setText(item.get("kamonNameEng").toString());
       // Image load errors are ignored so that one bad entry does not stop the remaining rows from
       // being built.
       try {
        Picasso.get().load("https://"+getText(R.string.serverUrl)+"/images/kamon/"+item.get("kamonId").toString()+".png").fit().centerInside().into(kamonImageView);
       }catch(Exception e){

       }
       // The final copy of i lets the click listener look up its own row.
       final int position = i;
       v.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
         // The result bundle carries the image URL, built exactly as for loading the row image,
         // together with the kamonId. RESULT_OK is then returned and the activity closes.
         Map<String, Object> item = items.get(position);
         String kamonName = item.get("kamonName").toString();
         Drawable imgDrawable = kamonImageView.getDrawable();
         Intent intent=new Intent();
         Bundle bundle = new Bundle();
         bundle.putString("image", "https://"+getText(R.string.serverUrl)+"/images/kamon/"+item.get("kamonId").toString()+".png");
         bundle.putString("kamonId", item.get("kamonId").toString());
         intent.putExtras(bundle);
         setResult(RESULT_OK, intent);
         finish();
        }
       });
       linearLayout.addView(v);
      }
      // Each new page starts scrolled to the top.
      ScrollView sc = (ScrollView) findViewById(R.id.scrollView);
      sc.scrollTo(0, 0);
      Button prevButton = (Button)findViewById(R.id.previousButton);
      Button nextButton = (Button)findViewById(R.id.nextButton);
      // Previous is enabled on any page other than "1".
      if (!page.equals("1")){
       prevButton.setEnabled(true);
      }else{
       prevButton.setEnabled(false);
      }
      // Next is enabled only when a full page of exactly 50 items came back. If the last page
      // holds exactly 50 items, next stays enabled, and the following page comes back empty and
      // clears the list.
      if (items.size()==50) {
       nextButton.setEnabled(true);
      }else{
       nextButton.setEnabled(false);
      }
     }
     else{
      // Roll back the page that next or previous already changed, then report no result.
      page = shownPage;
      new AlertDialog.Builder(OmamoriKamonSearchActivity.this).
              setTitle("Search for kamon").
              setMessage("No result in this condition.").
              setNeutralButton("OK", null).
              show();
     }
     // The dialog is dismissed on both the success and no-result paths.
     if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
     }
    }catch(Exception e){
     e.printStackTrace();
    }

   }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);
   //レイアウトを設定
   setContentView(R.layout.omamori_kamon_search);
   if(savedInstanceState!=null){
    boolean isEmpty = savedInstanceState.isEmpty();
   }
   Spinner spinner = findViewById(R.id.spinner);

   // Arrayとアダプターを関連付け
   ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, strings);
   // アダプターをプルダウンメニューに設定
   // ドロップダウン時のレイアウト指定はこのようにする
   adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); spinner.setAdapter(adapter);

   EditText keywordEdit = (EditText)findViewById(R.id.keywordEditText);
   // On a fresh start keyword is "", so the field begins empty.
   if (keyword!=null) keywordEdit.setText(keyword);

   // Enter only hides the soft keyboard and consumes the key. It does not start a search; only the
   // search button does.
   keywordEdit.setOnKeyListener(new View.OnKeyListener() {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
     // キーイベントを判別します。
     if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER)){
      InputMethodManager inputMethodManager =
              (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
      return true;
     }
     return false;
    }
   });
   Button nextButton= (Button)findViewById(R.id.nextButton);
   nextButton.setOnClickListener(nextSearchListener);
   Button previousButton = (Button)findViewById(R.id.previousButton);
   previousButton.setOnClickListener(previousSearchListener);

   Button searchButton = (Button)findViewById(R.id.searchButton);
   searchButton.setOnClickListener(searchListener);

   //アドビュー
   adView =(AdView)findViewById(R.id.adView);
   // A default ad request, loaded once when the activity is created.
   AdRequest adRequest = new AdRequest.Builder().build();
   adView.loadAd(adRequest);
   getActionBar().setTitle("Kamon Search");
  }

  @Override
  protected void onPause() {
   // Ad lifecycle calls are forwarded in step with the activity: pause here, resume in onResume,
   // destroy in onDestroy.
   if (adView != null) adView.pause();
   super.onPause();
  }

  @Override
  protected void onDestroy() {
   if (adView != null) adView.destroy();
   super.onDestroy();
  }

  @Override
  public void onResume() {
   super.onResume();

   // 再開時に呼び出します。
   if (adView != null) adView.resume();
  }

  View.OnClickListener searchListener = new View.OnClickListener(){
   @Override
   public void onClick(View v) {
    // Reads the current keyword, type and page into the shared fields. These must be set before
    // the thread starts, because doGet reads them on that thread.
    EditText keywordEdit = (EditText)findViewById(R.id.keywordEditText);
    String tmpkeyword = StringUtil.trimUni(keywordEdit.getText().toString());
    Spinner spinner = findViewById(R.id.spinner);
    InputMethodManager inputMethodManager =
            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    keyword = tmpkeyword;
    // The genre sent to the server is the spinner index, for example "3" for Nature.
    genre = Integer.toString(spinner.getSelectedItemPosition());
    // A new search always restarts at page 1.
    page = "1";

    progressDialog = new ProgressDialog( OmamoriKamonSearchActivity.this );
    progressDialog.setTitle("Connecting");
    progressDialog.setMessage("Please wait...");
    progressDialog.setIndeterminate( false );
    // 円スタイル（くるくる回るタイプ）に設定
    progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
    // キャンセルOKに
    progressDialog.setCancelable( true );
    // The back key can cancel the dialog but a touch outside cannot. Cancelling only hides the
    // dialog, and the thread still finishes and the handler still updates the list.
    progressDialog.setCanceledOnTouchOutside(false);
    // プログレスダイアログ表示実行
    progressDialog.show();

    // The condition text below is built after the thread starts, but it only reads keyword and
    // genre, which are already assigned.
    Thread thread = new Thread( OmamoriKamonSearchActivity.this );
    thread.start();
    String messageString = "";
    // The condition line is built as HTML so that the values appear in red; an empty keyword is
    // shown as none.
    if (keyword.length()==0){
     messageString += "【Condition】Search term："+"<font color=#ff0000>none</font> ";
    }else{
     messageString += "【Condition】Search term：" + "<font color=#ff0000>" + keyword +"</font> ";
    }
    // Maps genre codes "0" to "7" to the same labels as the spinner, except that code 0 is shown
    // as All.
    if (genre.equals("0"))messageString += "Type:" + "<font color=#ff0000>All</font>";
    if (genre.equals("1"))messageString += "Type:" + "<font color=#ff0000>Plants</font>";
    if (genre.equals("2"))messageString += "Type:" + "<font color=#ff0000>Animals</font>";
    if (genre.equals("3"))messageString += "Type:" + "<font color=#ff0000>Nature</font>";
    if (genre.equals("4"))messageString += "Type:" + "<font color=#ff0000>Buildings</font>";
    if (genre.equals("5"))messageString += "Type:" + "<font color=#ff0000>Furniture & Tools</font>";
    if (genre.equals("6"))messageString += "Type:" + "<font color=#ff0000>Letters</font>";
    if (genre.equals("7"))messageString += "Type:" + "<font color=#ff0000>Patterns</font>";
    TextView resultText = (TextView)findViewById(R.id.searchConditionTextView);
    resultText.setText(Html.fromHtml(messageString));
   }
  };

  View.OnClickListener nextSearchListener = new View.OnClickListener() {
   @Override
   public void onClick(View arg0) {
    // Moves forward one page, for example "2" becomes "3", then runs the same request as a search
    // with the current keyword and genre.
    page = Integer.toString(Integer.parseInt(page)+1);
    progressDialog = new ProgressDialog( OmamoriKamonSearchActivity.this );
    progressDialog.setTitle("Connecting");
    progressDialog.setMessage("Please wait...");
    progressDialog.setIndeterminate( false );
    // 円スタイル（くるくる回るタイプ）に設定
    progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
    // キャンセルOKに
    progressDialog.setCancelable( true );
    progressDialog.setCanceledOnTouchOutside(false);
    // プログレスダイアログ表示実行
    progressDialog.show();

    Thread thread = new Thread( OmamoriKamonSearchActivity.this );
    thread.start();
   }
  };
  View.OnClickListener previousSearchListener = new View.OnClickListener() {
   @Override
   public void onClick(View arg0) {
    // Moves back one page. The previous button is disabled on page 1, so page does not drop below
    // 1 through the buttons.
    page = Integer.toString(Integer.parseInt(page)-1);
    progressDialog = new ProgressDialog( OmamoriKamonSearchActivity.this );
    progressDialog.setTitle("Connecting");
    progressDialog.setMessage("Please wait...");
    progressDialog.setIndeterminate( false );
    // 円スタイル（くるくる回るタイプ）に設定
    progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
    // キャンセルOKに
    progressDialog.setCancelable( true );
    progressDialog.setCanceledOnTouchOutside(false);
    // プログレスダイアログ表示実行
    progressDialog.show();

    Thread thread = new Thread( OmamoriKamonSearchActivity.this );
    thread.start();
   }
  };

  @Override
  public void run() {
   // Runs on the worker thread. The empty message only wakes the handler, and the response itself
   // travels through the resultJson field.
   resultJson = doGet();
   handler.sendEmptyMessage(0);
  }

  public String doGet(){
   // The encoded parameters are appended directly after the "?".
   String url = "https://"+getText(R.string.serverUrl)+"/mapp/kamonSearchResultEngJSON.htm?" ;
   try {
    List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
    pairList.add(new BasicNameValuePair("page",this.page));
    pairList.add(new BasicNameValuePair("keyword",this.keyword));
    pairList.add(new BasicNameValuePair("genre",this.genre));
    // Form-encodes the parameters as UTF-8, so for example a space in the keyword becomes "+".
    String param = URLEncodedUtils.format(pairList, "UTF-8");
    url += param;
    HttpGet httpGet = new HttpGet(url);
    httpGet.setHeader("ClientName", "myojiAndroid");
    HttpParams httpParams = new BasicHttpParams();
    // Allows 10 seconds to connect and 20 seconds for reading the response.
    HttpConnectionParams.setConnectionTimeout(httpParams,10000);	//10s
    HttpConnectionParams.setSoTimeout(httpParams, 20000);
    httpGet.setParams(httpParams);
    CloseableHttpClient httpclient = HttpClients.createDefault();
    try {
     HttpResponse response = httpclient.execute(httpGet);
     int status = response.getStatusLine().getStatusCode();
     // Any status other than 200 throws. The outer catch turns that into null, which the handler
     // reports as no result.
     if (status!=200) {
      throw new Exception("");
     }
     HttpEntity httpEntity = response.getEntity();
     String strResult = EntityUtils.toString(httpEntity,"UTF-8");
     return strResult;
    } finally {
     // The client is closed whether execute returns or throws.
     httpclient.close();
    }
   } catch(Exception e) {
    // Every failure, from the network, the status check or decoding, collapses into null.
    return null;
   }
  }

  /**
   * Expects an object whose "list" array holds objects with string fields KAMONID, KAMONNAME,
   * KAMONNAMEENG and FAMOUSENG. On a JSONException it returns the items parsed before the error,
   * which may be none.
   */
  public List<Map<String,Object>> parseJSON(String json){
   //ArrayList宣言
   List<Map<String,Object>> itemList = new ArrayList<>();
   try {  //JSONをパース
    JSONObject rootObject = new JSONObject(json);
    JSONArray list = rootObject.getJSONArray("list");	//タグ名
    for(int i = 0; i < list.length(); i++){		//要素数はlist.length()で取得できるよ
     //HashMapにJSONから取り出した値をセット
     Map<String, Object> item = new HashMap<>();
     item.put("kamonId",list.getJSONObject(i).getString("KAMONID"));		//image
     item.put("kamonName",list.getJSONObject(i).getString("KAMONNAME"));		//データ名をセット
     item.put("kamonNameEng",list.getJSONObject(i).getString("KAMONNAMEENG"));		//データ名をセット
     item.put("famousEng",list.getJSONObject(i).getString("FAMOUSENG"));		//データ名をセット
     //ArrayListに追加
     itemList.add(item);
    }
   } catch(JSONException e){
   }
   // The returned list is never null, so the handler can always read its size.
   return itemList;
  }


 }
