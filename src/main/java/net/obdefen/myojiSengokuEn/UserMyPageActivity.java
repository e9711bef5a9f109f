/*
 * Shows and edits the user's profile page. On a fresh start it shows a spinner and starts a worker
 * thread running run(). run() fetches the profile as JSON using the stored uuid, keeps the text in
 * str and posts a message so handler fills in the nickname and sex on the UI thread. The spouse
 * name, spouse kind and surname come straight from shared preferences. The update button checks
 * the form, sends it through doRegist() on an AsyncTask, saves the values locally on success and
 * finishes the activity once the confirmation is dismissed.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMyPageActivity extends TemplateActivity implements Runnable {

	/**
	 * One field holds both the loading spinner made in onCreate and the saving dialog made by
	 * onCreateDialog(0), whichever was created last.
	 */
	private ProgressDialog progressDialog;
	
	/** データ取得終了時に呼び出される。 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// str was written by the worker thread before the message was sent. A null result (any
			// network failure), an empty body or the literal "fail" leaves the form fields
			// untouched.
			if (str != null && str.length() != 0 && !str.equals("fail")) {
				Map<String,String> map = parseJSON(str);
				EditText nicknameText = (EditText)findViewById(R.id.nicknameText);
				nicknameText.setText(map.get("nickname"));
				
				// Only "0" checks radio0. Any other value, including a null from a map that
				// parseJSON left partly filled, checks radio1.
				if ("0".equals(map.get("sex"))) {
					RadioButton radio0 = (RadioButton) findViewById(R.id.radio0);
					radio0.setChecked(true);
				} else {
					RadioButton radio1 = (RadioButton) findViewById(R.id.radio1);
					radio1.setChecked(true);
				}
			}			

			// Dismissed on success and failure alike. This message is only sent after onCreate
			// created and showed this dialog.
			progressDialog.dismiss();
		}
	};
	/**
	 * Shared between run() on the worker thread and handleMessage on the UI thread, with the
	 * message send ordering the write before the read.
	 */
	String str;

	/**
	 * These three values are captured by updateListener on the UI thread, read by doRegist() in
	 * the background and written to preferences only after a successful save.
	 */
	String nickname="";
	String sex="";
	String spouseName="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_mypage);
		
		// onCreate() の引数が null または空の場合
		if (savedInstanceState == null || savedInstanceState.isEmpty() == true) {
			// プログレスダイアログを表示
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Connecting");
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();

			// 非同期にデータを取得
			Thread thread = new Thread(this);
			thread.start();
		} else {
			// On a restored instance no fetch is started, so handler never runs and the form keeps
			// the state the framework restored.
			str="";
		}
		
		//設定ファイル読込(配偶者の名前)
		SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		TextView spouseNameText = (TextView)findViewById(R.id.spouseNameText);
		spouseNameText.setText(sharedPref.getString("spouseName", ""));
		//設定ファイル読込(配偶者の種類)
		String spKind = "";
		// Stored kinds "1", "2" and "3" map to labels. A missing or unknown kind leaves the label
		// empty.
		if (sharedPref.getString("spouseKind", "").equals("1")) {
			spKind = "a hard-working companion";
		}else if (sharedPref.getString("spouseKind", "").equals("2")) {
			spKind = "a companion with many children";
		}else if (sharedPref.getString("spouseKind", "").equals("3")) {
			spKind = "an intellectual companion";
		}
		TextView spouseKindText = (TextView)findViewById(R.id.spouseKindText);
		spouseKindText.setText(spKind);
		//設定ファイル読込(苗字)
		String myoji = sharedPref.getString("myoji", "");
		TextView myojiText = (TextView)findViewById(R.id.myojiTextView);
		// An empty stored surname still shows " village".
		myojiText.setText(myoji+" village");
		
		//イベントリスナー
		Button updateButton = (Button)findViewById(R.id.updateButton);
		updateButton.setOnClickListener(updateListener);
		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(cancelListener);


	}

	@Override
	protected void onResume() {
		super.onResume();
		BgmManager.getInstance(this).playSound(R.raw.yurari_yurari);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause only flags the music to stop. onStop stops it only if the mode is still
		// STOP_REQUESTED then, so a mode change made between pause and stop keeps it playing.
		BgmManager.getInstance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(BgmManager.getInstance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.getInstance(this).playSound(-1);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		// Only id 0 builds the saving spinner, which showDialog(0) and dismissDialog(0) use from
		// the update task. Other ids return whatever the superclass produced.
		switch (id) {
		// プログレスダイアログの場合
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Connecting");
			progressDialog.setMessage("Saving・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog = progressDialog;
		}
		return dialog;
	}


	// 非同期にデータを取得する処理
	@Override
	public void run() {
		// HTTPリクエストを取得
		str = doGet();

		// HTTP要求処理終了後に呼び出し元スレッドで処理するようにメッセージ送信
		handler.sendEmptyMessage(0);
	}

	/** HTTP GET を行うメソッド。 */
	public String doGet() {
		HttpResponse response = null;
		HttpGet getRequest = null;
		CloseableHttpClient client = null;
		try {
			// The uuid query string is appended directly after the trailing "?".
			String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/userMyPageJSON.htm?";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			params.add(new BasicNameValuePair("uuid",sharedPref.getString(getText(R.string.uuid).toString(), "")));
			
			// Encodes the single pair, for example a uuid of "ab 1" becomes "uuid=ab+1".
			String param = URLEncodedUtils.format(params, "UTF-8");
			getRequest = new HttpGet(url + param);
			getRequest.setHeader("ClientName", "myojiAndroid");
			client = HttpClients.createDefault();
			response = client.execute(getRequest);
			int status = response.getStatusLine().getStatusCode();
			// A non-200 status is thrown so it joins every other failure in the catch and returns
			// null. The finally block still closes the client.
			if (status != HttpStatus.SC_OK) {
				throw new Exception("");
			} else {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Keys are copied in order. A missing key throws JSONException, which is swallowed, so earlier
	 * entries stay and later ones are absent. For example, JSON without SEX yields a map with only
	 * uuid, nickname and myojiKanji. Text that is not JSON yields an empty map.
	 */
	public Map<String,String> parseJSON(String str) {
		JSONObject jsonObject;
		Map<String,String> map = new HashMap<String,String>();
		try {
			jsonObject = new JSONObject(str);
			
			map.put("uuid", jsonObject.get("UUID").toString());
			map.put("nickname", jsonObject.get("NICKNAME").toString());
			map.put("myojiKanji", jsonObject.get("MYOJIKANJI").toString());
			map.put("sex", jsonObject.get("SEX").toString());
			map.put("userId", jsonObject.get("USERID").toString());
		} catch (JSONException e) {
		}
		
		return map;
	}
	
	
	/**
	 * Runs on a background thread and sends the nickname, sex, spouse name and stored uuid as GET
	 * parameters through NetworkUtil. It returns NetworkUtil's data text, or null if anything
	 * throws.
	 */
	public  String doRegist() {
		try {
			String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/userMyPage.htm?";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair( "nickname",  nickname ));
			params.add(new BasicNameValuePair( "sex", sex ));
			params.add(new BasicNameValuePair( "spouseName", spouseName ));
			SharedPreferences sharedPref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			params.add(new BasicNameValuePair("uuid",sharedPref.getString(getText(R.string.uuid).toString(), "")));

			NetworkUtil network = new NetworkUtil();
			network.doGetHttp(url, params);
			
			String str =  network.getData();
			return str;
		} catch (Exception e) {
			return null;
		}
	}

	
	/* Listener等　*/
	
	View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EditText nicknameText = (EditText)findViewById(R.id.nicknameText);
			nickname = nicknameText.getText().toString();
			RadioGroup sexGroup = (RadioGroup)findViewById(R.id.sexRadioGroup);
			// With no button checked this is -1, which like any id other than radio0 gives sex
			// "1".
			int sexGroupId = sexGroup.getCheckedRadioButtonId();
			if (sexGroupId == R.id.radio0) {
				sex = "0";
			}else{
				sex = "1";
			}
			EditText spouseNameText = (EditText)findViewById(R.id.spouseNameText);
			spouseName = spouseNameText.getText().toString();
			
			//必須判定
			if (nickname.length() == 0) {
				  new AlertDialog.Builder(new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme))
                    .setTitle("Information")
                    .setMessage("Nickname is required")
				    .setNeutralButton("OK", null)
				    .show()
				    .setCanceledOnTouchOutside(false);
					return;
			}
			
			
		    // Runs on the shared thread pool, so a second tap can start another save in parallel.
		    new AsyncTask<Void, Void,Void>(){
		        // Stays "" only if doRegist() throws past its own catch. That counts as failure
		        // below.
		        String result="";
		        @Override
		        protected void onPreExecute(){
		          showDialog(0);//show dialog
		        }
		        @Override
		        protected Void doInBackground(Void... arg0) {
		          try {
		            result = doRegist();
		          } catch (Exception e) {
		          }
		          return null;
		        }
		 
		        @Override
		        protected void onPostExecute(Void dummy) {
		          // Uses the same success test as the initial load: the result must be non-null,
		          // non-empty and not "fail".
		          if(result != null && result.length() != 0 && !result.equals("fail")) {
					  SharedPreferences sharedPref = getSharedPreferences(
								getText(R.string.prefs_name).toString(),Context.MODE_PRIVATE);
					  SharedPreferences.Editor editor = sharedPref.edit();
					  editor.putString("nickname", nickname);
					  editor.putString("sex", sex);
					  editor.putString("spouseName", spouseName);
					  // commit() writes synchronously, so the preferences are saved before the
					  // confirmation is shown.
					  editor.commit();
					  
					  // Tapping OK on the confirmation finishes the activity. The failure alert
					  // has no listener and keeps the page open for a retry.
					  CompletedListener listener = new CompletedListener();
						new AlertDialog.Builder(new ContextThemeWrapper(UserMyPageActivity.this,R.style.MyDialogTheme))
						.setTitle("Information")
						.setMessage( "User Information is updated")
						.setNeutralButton("OK", listener)
						.show()
						.setCanceledOnTouchOutside(false);
					  
				  }else{
						new AlertDialog.Builder(new ContextThemeWrapper(UserMyPageActivity.this,R.style.MyDialogTheme))
						.setTitle("Information")
						.setMessage( "Could not update. Please retry later.")
						.setNeutralButton("OK", null)
						.show()
						.setCanceledOnTouchOutside(false);
				  }
		          // dismissDialog throws if dialog 0 is not currently managed, for example after
		          // the activity was recreated, and that exception is ignored here.
		          try{
		            dismissDialog(0);//close dialog
		          }catch (Exception e) {
		          }
		        }
		      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	};
	
	
	public class CompletedListener implements DialogInterface.OnClickListener { 
		@Override 
			public void onClick(DialogInterface dialog, int which) {
				// Only the neutral button closes the page. Any other button id does nothing.
				switch (which) {
					case DialogInterface.BUTTON_NEUTRAL:
					finish();
				}
			}
	}
	
	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Leaves without sending or saving anything typed on the page.
			finish();
		}
	};

}
