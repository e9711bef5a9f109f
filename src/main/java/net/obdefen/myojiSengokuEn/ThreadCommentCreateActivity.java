/*
 * Posts one comment to a forum thread as an HTTP GET, and on a "success" answer opens the thread
 * screen again and closes itself. The write button checks the text first. An AsyncTask then shows
 * a spinner, sends the thread id, uuid, comment, nickname and device model in the background, and
 * picks a dialog from the answer on the main thread. The task is kept in a field so onDestroy can
 * cancel it. The cancel button goes back to the thread without sending anything.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.StringUtil;

/**
 * Writes a comment to the forum thread that ThreadViewActivity shows, with the player's nickname
 * and the device model, then goes back to the thread.
 */
public class ThreadCommentCreateActivity extends TemplateGameMainActivity {

	// スレッドID(ThreadViewActivityと同じ)
	int threadId = 1;
	// 通信中のプログレスダイアログ
	private ProgressDialog progressDialog;
	// The comment request; onDestroy cancels it, so its answer never reaches a closed screen.
	private AsyncTask<Void, Void, Void> createTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thread_comment_create);

		((TextView)findViewById(R.id.nicknameTextView)).setText("Nickname:" + settings.getString("nickname", ""));

		((Button)findViewById(R.id.createButton)).setOnClickListener(createListener);
		((Button)findViewById(R.id.cancelButton)).setOnClickListener(cancelListener);

		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) does not interrupt the background thread, so the GET still runs to its
		// end. AsyncTask then calls onCancelled instead of onPostExecute, so no result dialog is
		// built on the destroyed screen.
		if (createTask != null) {
			createTask.cancel(false);
		}
	}

	// 書き込みボタンのリスナー
	View.OnClickListener createListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The text is sent as typed, and trimming is used only for the empty check, so "  hi "
			// goes out with its spaces.
			final String threadComments = ((EditText)findViewById(R.id.threadCommentEditText)).getText().toString();
			//必須判定
			if (StringUtil.trimUni(threadComments).length() == 0) {
				// A comment made only of spaces, full-width ones included, trims to length 0 and
				// stops here before any request.
				new AlertDialog.Builder(new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
					.setTitle("Information")
					.setMessage("Please input a comment.")
					.setNeutralButton("OK", null)
					.show()
					.setCanceledOnTouchOutside(false);
				return;
			}
			// The path ends in "?" because NetworkUtil appends the encoded parameters straight
			// after the url.
			final String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/threadCommentCreate.htm?";
			final String uuid = settings.getString(getText(R.string.uuid).toString(), "");
			final String nickname = settings.getString("nickname", "");

			// Each tap builds a new task, and the field keeps only the latest one. The thread pool
			// runs it beside other AsyncTasks instead of queueing it behind them on the serial
			// default.
			createTask = new AsyncTask<Void, Void, Void>() {
				// Stays "" if the request throws. NetworkUtil's getData() gives null after a
				// failed or non-200 request. Either way the failure dialog is shown.
				String result = "";

				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(ThreadCommentCreateActivity.this);
					progressDialog.setTitle("Connecting");
					progressDialog.setMessage("Please wait...");
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						// URLEncodedUtils writes the pairs in this order, UTF-8 percent-encoded,
						// e.g. threadId=1&uuid=...&threadComments=....
						nameValuePairs.add(new BasicNameValuePair("threadId", Integer.toString(threadId)));
						nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
						nameValuePairs.add(new BasicNameValuePair("threadComments", threadComments));
						nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
						nameValuePairs.add(new BasicNameValuePair("model", Build.MODEL));

						NetworkUtil netutil = new NetworkUtil();
						netutil.doGetHttp(url, nameValuePairs);
						result = netutil.getData();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					progressDialog.dismiss();
					// Only a body exactly equal to "success" counts. "success\n" or an empty body
					// shows the failure dialog, and the typed text stays for a retry.
					if (result != null && result.equals("success")) {
						// setCancelable(false) leaves OK as the only way out, so the move back to
						// the thread always happens.
						new AlertDialog.Builder(new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
							.setTitle("Information")
							.setMessage("Your comment was written.")
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// スレッド画面へ戻る
									Intent intent = new Intent(ThreadCommentCreateActivity.this, ThreadViewActivity.class);
									startActivity(intent);
									finish();
								}
							})
							.setCancelable(false)
							.show();
					} else {
						new AlertDialog.Builder(new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
							.setTitle("Information")
							.setMessage("Could not write comment. Please retry later.")
							.setNeutralButton("OK", null)
							.show()
							.setCanceledOnTouchOutside(false);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	// キャンセルボタンのリスナー
	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Leaves the same way as a sent comment, but without any request.
			Intent intent = new Intent(ThreadCommentCreateActivity.this, ThreadViewActivity.class);
			startActivity(intent);
			finish();
		}
	};
}
