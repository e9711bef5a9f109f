/*
 * Runs one alliance attempt with a neighbouring family, whose row arrives as a serialized map in
 * the launching intent. onCreate loads that map, opens the game and progress databases, and titles
 * the screen. One NEXT button then moves through three labels: the first press rolls the outcome,
 * the second applies it, and the third leaves. A successful alliance is written to the progress
 * data and shows share buttons. On leaving, if nine surrounding villages are controlled or allied,
 * an item and a court rank are awarded in a blocking dialog before returning to
 * AroundVillage6Activity.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AroundVillage6AllianceActivity extends TemplateGameMainActivity {
	// グローバル変数

	Map aroundVillageMap;
	/**
	 * Static game data, used here to turn a numeric office rank into its name.
	 */
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	MediaPlayer shortSound;
	/**
	 * Holds the rolled outcome between the first and second NEXT presses, so the second press
	 * applies exactly what the first one announced.
	 */
	boolean alliance = false;

	//---------------------------------------------------------------
	// onCreate
	//---------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or those views come back
		// null.
		super.onCreate(savedInstanceState);

		// レイアウトの設定
		setContentView(R.layout.around_village6_alliance);

		// 一旦スレッドが破棄されてからの復帰の場合は村データのみ取り直す
		if ((savedInstanceState == null || savedInstanceState.isEmpty()) == true) {

			// 他の画面から呼び出されている場合
			Bundle extras = this.getIntent().getExtras();
			// Extras that exist but carry no village map send the player back to the village list,
			// and the return stops the rest of setup.
			if (extras != null) {
				
				// 今いる周辺の村データ
				if (extras.get("aroundVillageMap") == null) {
					Intent intent = new Intent(this, AroundVillageActivity.class);
					this.startActivity(intent);
					this.finish();
					return;
				}

				if (extras.get("aroundVillageMap") != null) {
					aroundVillageMap = (Map) extras.getSerializable("aroundVillageMap");
				}
			}

		} else {
			// After the activity is recreated, the launching intent is delivered again, so the
			// same map is read back from it.
			aroundVillageMap = (Map) getIntent().getSerializableExtra("aroundVillageMap");
		}

		// ゲーム用データベースオブジェクトの取得
		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		// ゲームの進行状況を表すデータベースオブジェクトの取得
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this, getResources().getAssets());
		// This handle is kept, but all writes on this screen go through myojiSengokuUserData's own
		// insert and count methods.
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		// 短い効果音のプレイヤーの生成
		shortSound = MediaPlayer.create(this, R.raw.coin05);

		// SharedPreferences オブジェクトを取得
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		// タイトルの設定
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		String title = "A messenger was sent to the " + aroundVillageMap.get("myoji").toString()
				+ " family to negotiate an alliance";
		titleTextView.setText(title);

		// NEXTボタンにイベントを設定
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

	}

	//---------------------------------------------------------------
	// onStart
	//---------------------------------------------------------------
	public void onStart() {
		super.onStart();
	}

	//---------------------------------------------------------------
	// onStop
	//---------------------------------------------------------------
	public void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// Frees the native player; setting the field to null keeps later code from touching a
		// released instance.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}

	//---------------------------------------------------------------
	// リスナー
	//---------------------------------------------------------------
	// NEXTボタン押下
	OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			Button nextButton = (Button) findViewById(R.id.nextButton);
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
			
			if (nextButton.getText().equals("次へ")) {
				
				// 成功率
				int compatibility = Integer.parseInt(aroundVillageMap.get("compatibility").toString());
				int conquerInfluence = 0;
				// Math.random is in [0,1), so the roll is in [0.0, 30.0).
				double conquerRand = Math.random()*30;	// 0.0 - 30.0

				// The test passes when compatibility plus the roll exceeds 80. Compatibility 81 or
				// more always passes, and 50 or less never does, since 50+30 equals 80 and is not
				// greater. At 60 the roll must be above 20, which is about one chance in three.
				if (compatibility + conquerInfluence + conquerRand > 80) {
					commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Thank you for coming all this way. Our families should work together and overcome these chaotic times.");
					alliance = true;
				} else {
					alliance = false;
					// A failed attempt below compatibility 20 gets the arrest text instead of a
					// plain refusal. The same threshold is checked again on the next press so that
					// both messages agree.
					if (compatibility < 20) {
						commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:Foolishness. Someone arrest him!");
					} else {
						commentsTextView.setText(aroundVillageMap.get("myoji").toString() + " family:We see no need for an alliance with " + prefs.getString("myoji", "") + ". Please leave.");
					}
				}
				// Only the label moves forward here; the outcome is applied on the next press.
				nextButton.setText("OK");
				
			} else if (nextButton.getText().equals("OK")) {
				
				if (alliance) {
					// 効果音
	    			AudioManager audioManager =  (AudioManager)getSystemService(AUDIO_SERVICE);
	    			int ringerMode = audioManager.getRingerMode();
	    			if (shortSound != null) {
		    			// Sound is on by default: only a stored "music" value other than "1"
		    			// silences it.
		    			if (prefs.getString("music", "1").equals("1")) {
		    				shortSound.start();
		    				shortSound.setOnCompletionListener(new OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {

		    					}
		    				});
		    			}
	    			}
					commentsTextView.setText("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family");
					// Stores the village's around_id and family name with the literal status "3"
					// in the progress data.
					myojiSengokuUserData.insertAroundVillage6(
							Integer.parseInt(aroundVillageMap.get("around_id").toString()),
							aroundVillageMap.get("myoji").toString(),
							"3");
					
					// ツイートやLINEやfacebookなどに投稿するリンクを表示
					TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
					// The share row is shown only on success, and its listeners are attached only
					// at that point.
					tableLayout.setVisibility(View.VISIBLE);
					Button twitterButton = (Button) findViewById(R.id.twitterButton);
					twitterButton.setOnClickListener(tweetListener);
					Button facebookButton = (Button) findViewById(R.id.facebookButton);
					facebookButton.setOnClickListener(facebookListener);
					Button lineButton = (Button) findViewById(R.id.lineButton);
					lineButton.setOnClickListener(lineListener);

					// Records the alliance in the village history under code "22".
					myojiSengokuUserData.insertVillageHistory("An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family", "22");
				} else {
					// Failure only changes the displayed text; nothing is written to the progress
					// data in this branch.
					if (Integer.parseInt(aroundVillageMap.get("compatibility").toString()) < 20) {
						commentsTextView.setText(prefs.getString("myoji", "") + " family has been arrested by " + aroundVillageMap.get("myoji").toString() + " family, and has lost 1 person");
					} else {
						commentsTextView.setText("An attempt at an alliance with the " + aroundVillageMap.get("myoji").toString() + " family has failed");
					}
				}
				nextButton.setText("Back");
				
			} else {

				// Controlled and allied villages both count toward the total. The reward fires
				// only when the sum is exactly 9, so it runs once, on the press that reaches nine.
				int conqueredVillageCount = myojiSengokuUserData.getUnderControllAroundVillage6() + myojiSengokuUserData.getAllianceAroundVillage6();
				if (conqueredVillageCount == 9) {

					Editor editor = prefs.edit();

					// 結果ダイアログ表示
					Map itemMap = new HashMap();
					itemMap.put("item_id", 207);
					itemMap.put("item_name", "Luzon Pot");
					itemMap.put("item_kind", "5");
					itemMap.put("item_text", "A tea pot that was imported from Luzon Island");
					itemMap.put("item_image", "207.png");
					itemMap.put("item_effect", "21");
					itemMap.put("item_effect_time", 0);
					itemMap.put("item_effect_percent", 100);
					// The reward item is written before the dialog appears, so it is kept even if
					// the image fails to load.
					myojiSengokuUserData.insertItem(itemMap);
					
					int officeRank = prefs.getInt("officeRank", 0);
					// The rank is only ever raised to 294, never lowered. A stored rank of 100
					// becomes 294 and gets a history entry, while a rank of 300 stays 300 and no
					// entry is written.
					if (prefs.getInt("officeRank", 0) < 294) {
						officeRank = 294;
						editor.putInt("officeRank", officeRank);
						editor.commit();
						myojiSengokuUserData.insertOfficeRankHistory(myojiSengokuData.getByRank(officeRank), officeRank);
					}
					// Reads the rank name after any raise so the message shows the rank that was
					// actually stored.
					String officeRankName = myojiSengokuData.getByRank(officeRank);

					// ContextThemeWrapper applies the app's dialog style. setCancelable(false)
					// makes the OK button the only way to close the dialog.
					Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage6AllianceActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.result_dialog);
					dialog.setTitle(null);
					dialog.setCancelable(false);

					// タイトル
					TextView dialogTitleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
					dialogTitleTextView.setText("You conquered Tohoku");

					// メッセージ
					TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
					messageTextView.setText("Congratulations. You get " + itemMap.get("item_name").toString() + ", and you have been appointed to the Official Court Rank of " + officeRankName + "!"
					);

					myojiSengokuUserData.insertVillageHistory("You conquered Tohoku", "23");

					// 画像
					InputStream ims = null;
					String value = "";

					// Picks the asset folder from item_kind: kinds 2 and 3 share item/2/, and any
					// kind not listed leaves the prefix empty. Here the kind is "5", so the path
					// is item/5/207.png.
					if (itemMap.get("item_kind").toString().equals("1")) {
						value = "item/1/";
					} else {
						if (itemMap.get("item_kind").toString().equals("2") || itemMap.get("item_kind").toString().equals("3")) {
							value = "item/2/";
						} else {
							if (itemMap.get("item_kind").toString().equals("4")) {
								value = "item/4/";
							} else {
								if (itemMap.get("item_kind").toString().equals("5")) {
									value = "item/5/";
								}
							}
						}
					}

					// Any failure to open or decode the image is ignored, and the dialog is shown
					// without a picture.
					try {
						// assetsクラスを使って画像を読み込みます。
						ims = getResources().getAssets().open(value + itemMap.get("item_image").toString()); 
						Bitmap bitmap = BitmapFactory.decodeStream(ims);
						SoftReference softRef = new SoftReference(bitmap);

						// ImageView に貼り付け
						ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
						imageView.setImageBitmap((Bitmap) softRef.get());
						// The stream is closed only when the image was read without error.
						ims.close();
					} catch(Exception e) {}

					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Leaving through OK replaces this screen with the village screen, so
							// Back cannot return to a finished negotiation.
							Intent intent = new Intent(AroundVillage6AllianceActivity.this, AroundVillage6Activity.class);
							AroundVillage6AllianceActivity.this.startActivity(intent);
							AroundVillage6AllianceActivity.this.finish();
						}
					});
					dialog.show();
					
				} else {
					// When the total is not nine, the screen moves straight to the village screen
					// with no dialog.
					Intent intent = new Intent(AroundVillage6AllianceActivity.this, AroundVillage6Activity.class);
					AroundVillage6AllianceActivity.this.startActivity(intent);
					AroundVillage6AllianceActivity.this.finish();
				}
			}
		}
	};

	// ツイートリンク
	OnClickListener tweetListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				// The text contains a bracketed title, spaces and a hash tag, so it is URL-encoded
				// as UTF-8 before being added as the tweet query parameter.
				String message = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family"
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn"
						+ " #SengokuVillage";
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
						+ URLEncoder.encode(message, "utf-8")));
				// NEW_TASK together with CLEAR_TOP opens the browser or app outside this game's
				// task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Facebookリンク
	OnClickListener facebookListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				String message = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family"
						+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";

				// The share text is URL-encoded and passed as the description parameter of the
				// feed dialog URL; the remaining parameters are fixed.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed"
																	+ "?app_id=YOUR_FACEBOOK_APP_ID"
																	+ "&display=popup"
																	+ "&description=" + URLEncoder.encode(message, "utf-8")
																	+ "&link=https%3A%2F%2Flanding.example%2Fpage%2F"
																	+ "&redirect_uri=https://redirect.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// LINEリンク
	OnClickListener lineListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					pm.getApplicationInfo("jp.naver.line.android", 0);

					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

					String message = "【Sengoku Village】An alliance has been formed with the " + aroundVillageMap.get("myoji").toString() + " family"
							+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";
					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(message, "utf-8"));

					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

				} catch (NameNotFoundException e) {
					String str = "LINE app not found";
					AlertDialog.Builder builder = new AlertDialog.Builder(
							new ContextThemeWrapper(AroundVillage6AllianceActivity.this, R.style.MyDialogTheme));
					// The alert has no button listener, so OK just closes it, and touching outside
					// does not dismiss it.
					builder.setTitle("").setMessage(str).setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
				}
			} catch (Exception e) {
				// Errors such as encoding or a failed activity start are only logged, and the
				// screen stays as it was.
				e.printStackTrace();
			}
		}
	};
	
}
