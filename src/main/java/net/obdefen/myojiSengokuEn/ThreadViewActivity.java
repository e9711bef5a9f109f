/*
 * Shows one forum thread and a paged, searchable list of its comments, both fetched from the game
 * server as JSON. getData starts two background requests that run at the same time. getThread
 * shows the progress dialog and fills in the thread title, the thread text and the viewer's
 * userId. getThreadComment closes that dialog, turns the comment array into maps and binds them to
 * the list. The fields page and shownPage hold the page being requested and the page last loaded;
 * the paging buttons and the search box change page and call getData again. Tapping a comment
 * offers to delete it when its author matches userId, or, for other authors except id 1, to open
 * that author's village detail.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the game's template activity, which supplies the menu image button listeners wired in
 * onCreate, since none of them is declared in this class.
 */
public class ThreadViewActivity extends TemplateGameMainActivity  {

	// DB
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	// 表示用リスト
	List itemList = new ArrayList();
	// 通信中のプログレスダイアログ
	private ProgressDialog progressDialog;
	// 現在のユーザID
	int userId;

	// スレッドID
	int threadId = 1;
	// ページ
	int page = 1;
	/**
	 * Page number of the comments now in the list. It is set only after a comment reply parses,
	 * while page is the number the next request asks for.
	 */
	int shownPage = 1;

    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.thread_view);

	    try {
	    // Loads the AsyncTask class on the UI thread before any task is created here; a missing
	    // class is silently ignored.
	    Class.forName("android.os.AsyncTask");
	    } catch(ClassNotFoundException ex) {
	    }

		// DB初期化
	    myojiSengokuData = MyojiSengokuData.getInstance(this, this.getResources().getAssets());
	    myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
	    myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, this.getResources().getAssets());
	    myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

	    Button faqButton = (Button) findViewById(R.id.faqButton);
	    faqButton.setOnClickListener(faqListener);

		Button breakButton = (Button) findViewById(R.id.breakButton);
		breakButton.setOnClickListener(breakListener);

		Button chargeButton = (Button) findViewById(R.id.chargeButton);
		chargeButton.setOnClickListener(chargeListener);

		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		Button previousButton = (Button) findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);

		Button createThreadCommentButton = (Button) findViewById(R.id.createThreadCommentButton);
		createThreadCommentButton.setOnClickListener(createThreadCommentListener);

	    // The six menu listeners below are fields inherited from TemplateGameMainActivity, not
	    // declared in this class.
	    ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
	    menuMainImageButton.setOnClickListener(menuMainListener);

	    ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
	    menuVillageImageButton.setOnClickListener(menuVillageListener);

	    ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
	    menuRankingImageButton.setOnClickListener(menuRankingListener);

	    ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
	    menuChargeImageButton.setOnClickListener(menuChargeListener);

	    ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
	    menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);

	    ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
	    menuBbsImageButton.setOnClickListener(menuBbsListener);

	    // データ取得
	    getData("");

	    // Wired after the first getData call, so the first load always uses an empty search word.
	    EditText searchWordEditText = (EditText) findViewById(R.id.searchWordEditText);
        searchWordEditText.setOnEditorActionListener( new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Some keyboards send a search action and others only an Enter key event; both
                // start a search, from its first page.
                if( actionId == EditorInfo.IME_ACTION_SEARCH ||
                		( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
                	// Two hide calls are made with different flags, so the keyboard closes whether
                	// it was shown implicitly or explicitly.
                	InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(ThreadViewActivity.this.INPUT_METHOD_SERVICE);
            		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                	inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    EditText searchWordEditText = (EditText) findViewById(R.id.searchWordEditText);
                    page = 1;
                    getData(searchWordEditText.getText().toString());
                }
                // Returns true for every editor action, including ones that start no search, so
                // the editor's default handling never runs.
                return true;
            }
        });
	  }

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 中断.
	 */
    @Override
	public void onStop() {
        super.onStop();
	}

    /**
     * ダイアログ生成(0:プログレスダイアログ)
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		// Ids other than 0 fall through to the superclass result. Managed dialogs are cached by
		// the activity, so this runs on the first showDialog(0) and progressDialog keeps pointing
		// at that one instance.
		Dialog dialog = super.onCreateDialog(id);
		switch(id) {
			case 0:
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
	 * サーバーからのデータ
	 * @param searchWord 検索ワード
	 */
	private void getData(final String searchWord) {
		// The two requests run in parallel on the thread pool, so their replies may arrive in
		// either order. The title first shows the requested page, and getThreadComment later
		// resets it to the loaded page. For example, pressing next on P.2 shows Forum(P.3) at
		// once; if the reply fails, the title returns to Forum(P.2).
		getThread();
		getThreadComment(searchWord);
        TextView titleTextView = (TextView)ThreadViewActivity.this.findViewById(R.id.titleTextView);
        titleTextView.setText("Forum(P." + page + ")");
	}

	/**
	 * スレッドデータ取得
	 */
	private void getThread() {
	    // onPreExecute runs on the UI thread inside executeOnExecutor, so the progress dialog
	    // exists and is showing before getThreadComment starts. That task later dismisses it
	    // through the progressDialog field.
	    new AsyncTask<Void, Void, Void>() {

	    	// Stays empty if the request throws; onPostExecute handles that the same way as a fail
	    	// reply and clears both text views.
	    	String result = "";

	    	@Override
			protected void onPreExecute() {
				ThreadViewActivity.this.showDialog(0);
	    	}

	        @Override
	        protected Void doInBackground(Void... params) {

	        	// The device uuid is read from private preferences and is sent as an empty string
	        	// when none is stored.
	        	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
	        	String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/threadJSON.htm?";
	            try {
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	                nameValuePairs.add(new BasicNameValuePair("threadId", Integer.toString(threadId)));
	                nameValuePairs.add(new BasicNameValuePair("uuid", prefs.getString(getText(R.string.uuid).toString(),"")));

	                NetworkUtil netutil = new NetworkUtil();
	                netutil.doGetHttp(url, nameValuePairs);
	                result = netutil.getData();

	            } catch(Exception e) {
	                e.printStackTrace();
	            }
	            return null;
	        }

            @Override
	        protected void onPostExecute(Void result) {
            	List itemList = new ArrayList();
            	try {
                    // Only a non-empty reply that is not the text fail is parsed, and it is parsed
                    // as a JSON object.
                    if (this.result != null && this.result.length() != 0 && !this.result.equals("fail")) {
    	                JSONObject jObject = new JSONObject(this.result);

                      TextView threadNameTextView = (TextView)ThreadViewActivity.this.findViewById(R.id.threadNameTextView);
                      threadNameTextView.setText(jObject.getString("threadTitle"));
                      TextView threadCommentTextView = (TextView)ThreadViewActivity.this.findViewById(R.id.threadCommentTextView);
                      threadCommentTextView.setText(jObject.getString("threadComments"));
                      // org.json's get throws JSONException for a missing key. A reply without
                      // userId therefore keeps the title and text already set but leaves userId at
                      // its previous value, which starts at 0. An empty value also leaves userId
                      // unchanged.
                      if (jObject.get("userId") != null && jObject.get("userId").toString().length() != 0) {
                        userId = jObject.getInt("userId");
                      }
                    }
                    else {
                       TextView threadNameTextView = (TextView)ThreadViewActivity.this.findViewById(R.id.threadNameTextView);
                       threadNameTextView.setText("");
                       TextView threadCommentTextView = (TextView)ThreadViewActivity.this.findViewById(R.id.threadCommentTextView);
                       threadCommentTextView.setText("");
                     }
            	  }
            	  catch (JSONException e) {
            		  e.printStackTrace();
            	  }
	    	}

	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * スレッドコメント取得
	 */
	private void getThreadComment(final String searchWord) {
	    // Has no progress step of its own; it closes the dialog that getThread opened.
	    new AsyncTask<Void, Void, Void>() {

	    	String result = "";

	    	@Override
			protected void onPreExecute() {
	    	}

	        @Override
	        protected Void doInBackground(Void... params) {

	        	String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/threadCommentJSON.htm?";
	            try {
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	                nameValuePairs.add(new BasicNameValuePair("threadId", Integer.toString(threadId)));
	                // page and searchWord are read when the background work runs, and searchWord
	                // is sent even when it is empty.
	                nameValuePairs.add(new BasicNameValuePair("page", Integer.toString(page)));
	                nameValuePairs.add(new BasicNameValuePair("searchWord", searchWord));

	                NetworkUtil netutil = new NetworkUtil();
	                netutil.doGetHttp(url, nameValuePairs);
	                result = netutil.getData();

	            } catch(Exception e) {
	                e.printStackTrace();
	            }
	            return null;
	        }

            @Override
	        protected void onPostExecute(Void result) {
            	// Dismisses the dialog whether or not the thread request has finished, so the
            	// spinner ends when the comments arrive.
            	progressDialog.dismiss();

            	List itemList = new ArrayList();
            	try {
                    if (this.result != null && this.result.length() != 0 && !this.result.equals("fail")) {

    	                // A parse error, or a missing key in any element, throws JSONException.
    	                // That skips the whole update and leaves the old list and the old
    	                // shownPage in place.
    	                JSONArray jArray = new JSONArray(this.result);

    	    			for(int count = 0; count < jArray.length(); count++)
    	    			{
    	    				// Every field is stored as a string. createdDate must hold epoch
    	    				// milliseconds and createdUserId a decimal integer, because the
    	    				// adapter and the click handler below parse them.
    	    				Map item = new HashMap();
    	    				item.put("createdDate", jArray.getJSONObject(count).getString("createdDate"));
    	    				item.put("nickname", jArray.getJSONObject(count).getString("nickname"));
    	    				item.put("createdUserId", jArray.getJSONObject(count).getString("createdUserId"));
    	    				item.put("threadComments", jArray.getJSONObject(count).getString("threadComments"));
    	    				item.put("commentId", jArray.getJSONObject(count).getString("commentId"));
    	    				item.put("model", jArray.getJSONObject(count).getString("model"));
    	    				itemList.add(item);
    	    			}

    	    			// Publishes the new list to the field, which the next button checks for a
    	    			// full page, and moves shownPage to the page just loaded. An empty array
    	    			// still counts as a successful load.
    	    			ThreadViewActivity.this.itemList = itemList;
    	    			shownPage = page;

    	    		   ListView listView = (ListView)ThreadViewActivity.this.findViewById(R.id.listView);
    	    		   // LayoutInflaterを作成
    	    		   final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    	    		   // アダプタを作成
    	    		   BaseAdapter adapter = new BaseAdapter() {

    	    		      @Override
    	    		      public View getView(int position, View convertView, ViewGroup parent) {
    	    		         // カスタムレイアウトを作成
    	    		         View customView = layoutInflater.inflate(R.layout.thread_view_list, null);
    	    		         TextView dateTextView = (TextView)customView.findViewById(R.id.dateTextView);
    	    		         TextView commentTextView = (TextView)customView.findViewById(R.id.commentTextView);
    	    		         // アイテムを取得
    	    		         Map item = (Map)itemList.get(position);
    	    		         // createdDate is read as milliseconds since 1970 and formatted in the
    	    		         // device's default time zone; for example, 0 shows as 01/01/1970
    	    		         // 00:00:00 on a UTC device.
    	    		         SimpleDateFormat sdf = new SimpleDateFormat ( "MM/dd/yyyy HH:mm:ss" ) ; // 日付フォーマット
    	    		         Date date = new Date(Long.parseLong(item.get("createdDate").toString()));
    	    		         dateTextView.setText("Nickname:" + item.get("nickname") + "(" + item.get("model") + ") Date:" + sdf.format(date));
    	    		         commentTextView.setText(item.get("threadComments").toString());
    	    		         return customView;
    	    		      }

    	    		      @Override
    	    		      public Object getItem(int position) {
    	    		         // アイテムを取得
    	    		         return itemList.get(position);
    	    		      }

    	    		      @Override
    	    		      public int getCount() {
    	    		         // アイテムの総数
    	    		         return itemList.size();
    	    		      }

    	    		      @Override
    	    		      public long getItemId(int position) {
    	    		         // positionを返す
    	    		         return position;
    	    		      }

    	    		   };
    	    		   // アダプタを設定
    	    		   listView.setAdapter(adapter);

    	    		   // ListViewのアイテムをクリックしたとき
    	    		   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    		      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	    		   // Reads the tapped row from the list captured by this adapter,
		    	    		   // which is the list the row was drawn from.
		    	    		   final HashMap m = (HashMap) itemList.get(position);
    	    			       final int createdUserId = Integer.parseInt(m.get("createdUserId").toString());

    	    			       // userId comes from the thread reply, so a comment counts as the
    	    			       // viewer's own only once getThread has set it.
    	    			       if (userId == createdUserId) {
    	    			    	   new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme))
    	    						.setTitle("")
    	    						.setMessage("Do you want to delete this comment?")
    	    						.setNegativeButton("Cancel", null)
    	    						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
    	    							public void onClick(DialogInterface dialog, int which) {
    	    								new AsyncTask<Void, Void, Void>() {

    		    	    			    	String result = "";

    		    	    			    	@Override
    		    	    					protected void onPreExecute() {
    		    	    				    	}

	    	    		                            @Override
	                    	    		            protected Void doInBackground(Void... params) {

	                        	    		           	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
	                        	    		        	String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiSengokuEnWeb/threadCommentDelete.htm?";
	                        	    		            try {
	                        	    		                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	                        	    		                nameValuePairs.add(new BasicNameValuePair("threadId", Integer.toString(threadId)));
	                        	    		                // The comment is identified by the commentId string
	                        	    		                // kept in its row map, sent together with the thread
	                        	    		                // id and the device uuid.
	                        	    		                nameValuePairs.add(new BasicNameValuePair("threadCommentId", m.get("commentId").toString()));
	                        	    		                nameValuePairs.add(new BasicNameValuePair("uuid", prefs.getString(getText(R.string.uuid).toString(),"")));

	                        	    		                NetworkUtil netutil = new NetworkUtil();
	                        	    		                netutil.doGetHttp(url, nameValuePairs);
	                        	    		                result = netutil.getData();

	                        	    		            } catch(Exception e) {
	                        	    		                // A thrown request leaves no server reply, so the
	                        	    		                // text fail is stored in its place.
	                        	    		                result = "fail";
	                        	    		                e.printStackTrace();
	                        	    		            }
	                        	    		            return null;
	                        	    		        }

	                                                @Override
	                        	    		        protected void onPostExecute(Void result) {
	                                                	try {
	                                                        // An empty reply is handled the same way as "success".
	                                                        // No reply (null, a failed request) or any other text,
	                                                        // including "fail", shows the retry message.
	                                                        if (this.result != null && (this.result.length() == 0 || this.result.equals("success"))) {
	                                                            new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme))
	                        	    	    						.setTitle("Information")
	                        	    	    						.setMessage("This comment was deleted.")
	                        	    	    						.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                    	    	    							public void onClick(DialogInterface dialog, int which) {
	                    	    	    								// 再表示
	                                            						  EditText searchWordEditText = (EditText) findViewById(R.id.searchWordEditText);
	                                                                      // Reloads with the current search word and the same
	                                                                      // page, so the list reflects the deletion.
	                                                                      getData(searchWordEditText.getText().toString());
	                    	    	    							}
	                                                                })
	                        	    	    						.show().setCanceledOnTouchOutside(false);
	                                                        }
	                                                        else {
	                                                            new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme))
		                            	    					.setTitle("Information")
		                            	    					.setMessage("Could not delete comment. Please retry later.")
		                            	    					.setNegativeButton("OK", null)
		                            	    					.show().setCanceledOnTouchOutside(false);
	                                                        }
	                                                    }
	                                                    catch (Exception e) {
	                                                    	e.printStackTrace();
	                                                	}
	                                                }
	    	    					    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	    			    		}
    	    			    	})
    	    					.show().setCanceledOnTouchOutside(false);
    	    			       }
    	    			       else if (createdUserId != 1) {
    	    					    // A comment whose createdUserId is 1 gets no dialog at all;
    	    					    // any other author's comment offers the village detail screen.
    	    					    new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme))
    		    						.setTitle("")
    		    						.setMessage("Do you want to check village detail?")
    		    						.setNegativeButton("Cancel", null)
    		    						.setPositiveButton("Check Detail", new DialogInterface.OnClickListener() {
    		    							public void onClick(DialogInterface dialog, int which) {
    				    			    			Intent intent = new Intent(ThreadViewActivity.this, ThreadViewDetailActivity.class);
    		    									// The author's id goes to ThreadViewDetailActivity
    		    									// as the int extra userId.
    		    									intent.putExtra("userId", createdUserId);
    		    									startActivity(intent);
    		    				    			}
    	    			    		  })
    		    					.show().setCanceledOnTouchOutside(false);
    	    			       }
    	    			   }
    	    		   });
                    }
            	  }
            	  catch (JSONException e) {
            		  e.printStackTrace();
            	  }
            	  // A failed load keeps the list shown, so the page goes back to the shown one.
            	  page = shownPage;
            	  ((TextView)findViewById(R.id.titleTextView)).setText("Forum(P." + page + ")");
	        }

		 }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the help screen and finishes this activity, so going back does not return to the
     * thread.
     */
    View.OnClickListener faqListener = new View.OnClickListener() {
      public void onClick(View v) {
	    	Intent intent = new Intent(ThreadViewActivity.this, HowToUseActivity.class);
			startActivity(intent);
			ThreadViewActivity.this.finish();
		}
    };

    /**
     * Explains where to report missing rice, buildings or items; Inquiry opens the inquiry form in
     * a browser.
     */
    View.OnClickListener breakListener = new View.OnClickListener() {
        public void onClick(View v) {
            new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme))
				.setTitle("Rice and the Village")
	    		.setMessage("For missing rice, buildings or items, or if device transfer has failed, please contact us through the ‘Inquiry’ form.")
	    		.setNegativeButton("Cancel", null)
	    		.setPositiveButton("Inquiry", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    			   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www2.inquiry-site.example/gameInquiryOtherEn/main.htm?app=myojiSengoku&os=Android"));
	    			   // NEW_TASK together with MULTIPLE_TASK starts the browser in a task of its
	    			   // own instead of on this activity's stack.
	    			   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    			   startActivity(intent);
                   }
                  })
				.show().setCanceledOnTouchOutside(false);
        }
    };

    /**
     * Same pattern as breakListener, but for charges that were not applied, using a separate
     * inquiry form.
     */
    View.OnClickListener chargeListener = new View.OnClickListener() {
        public void onClick(View v) {
            new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewActivity.this, R.style.MyDialogTheme))
				.setTitle("Charge")
	    		.setMessage("If the charge is not reflected, please contact us through the ‘Inquiry’ form.")
	    		.setNegativeButton("Cancel", null)
	    		.setPositiveButton("Inquiry", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    			   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://inquiry-site.example/gameInquiryEn/main.htm?app=myojiSengoku&os=Android"));
	    			   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    			   startActivity(intent);
                   }
                  })
				.show().setCanceledOnTouchOutside(false);
        }
    };

    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            // A page counts as full only with exactly 10 comments. A shorter page, including an
            // empty one, is taken to be the last, so next does nothing; for example, 7 comments on
            // P.3 leaves the view on P.3.
            if (itemList == null || itemList.size() != 10) {
            	return;
            }
        	// page is raised before the request is sent; if the request fails, getThreadComment
        	// sets it back to shownPage.
        	page++;
            Button previousButton = (Button) findViewById(R.id.previousButton);
            previousButton.setEnabled(true);
            EditText searchWordEditText = (EditText) findViewById(R.id.searchWordEditText);
            getData(searchWordEditText.getText().toString());
        }
    };

    View.OnClickListener previousListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Page 1 is the lower bound, so previous does nothing there.
        	if (page <= 1) {
        		return;
        	}
        	page--;
            Button nextButton = (Button) findViewById(R.id.nextButton);
            // Going back always re-enables next, since there is a later page to return to.
            nextButton.setEnabled(true);
            EditText searchWordEditText = (EditText) findViewById(R.id.searchWordEditText);
            getData(searchWordEditText.getText().toString());
        }
    };

    View.OnClickListener createThreadCommentListener = new View.OnClickListener() {
        public void onClick(View v) {
	    	// Opens the comment form and finishes this activity; the intent carries no thread id,
	    	// page or search word.
	    	Intent intent = new Intent(ThreadViewActivity.this, ThreadCommentCreateActivity.class);
			startActivity(intent);
			ThreadViewActivity.this.finish();
		}
    };

}
