/*
 * Runs one alliance negotiation with a neighbouring family and records what happens. onCreate
 * reads the family's row from the launching intent as a Map and wires the next button.
 * nextListener then steps through a roll, an outcome and a return, choosing its branch by the
 * button's current text and carrying the roll's result in the alliance field. A successful
 * alliance is written to the user database and enables three share buttons, which open tweet, feed
 * or LINE message intents. On the return step, if nine neighbouring areas are controlled or
 * allied, a reward dialog grants an item and lifts the stored office rank to at least 65 before
 * going back to AroundVillage2Activity.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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
import java.util.Map;

public class AroundVillage2AllianceActivity extends TemplateGameMainActivity {
	/**
	 * Row of the family under negotiation; the code reads its myoji, compatibility and around_id
	 * values through toString, so each must be present, and the last two must parse as integers.
	 */
	Map aroundVillageMap;
	// 同盟が成功したかどうか
	boolean alliance = false;
	MyojiSengokuData myojiSengokuData;
	SQLiteDatabase myojiSengokuDataDb;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Coin sound for a successful alliance; MediaPlayer.create returns null when it cannot prepare
	 * the resource, hence the null checks before start and release.
	 */
	MediaPlayer shortSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.around_village2_alliance);

		// The map is read from the extras whenever it is not yet set. Without it the screen hands back
		// to AroundVillage2Activity instead of negotiating.
		if (aroundVillageMap == null) {
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().get("aroundVillageMap") == null) {
					// The extras lack the map, so go back to the village screen and return at
					// once, so nothing below runs against a missing map.
					Intent intent = new Intent(this, AroundVillage2Activity.class);
					startActivity(intent);
					finish();
	    			return;
				} else {
					aroundVillageMap = (Map)getIntent().getExtras()
						.getSerializable("aroundVillageMap");
				}
			}
		}

		// Both helpers come from getInstance with the app's assets; the listeners call item, rank
		// and history methods on these helpers rather than on the raw database handles.
		myojiSengokuData = MyojiSengokuData.getInstance(this,getResources().getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();
		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this,getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		shortSound = MediaPlayer.create(this, R.raw.coin05);

		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name)
			.toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

	    TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
	    titleTextView.setText("A messenger was sent to the "+aroundVillageMap.get("myoji").toString()+" family"
	    				+" to negotiate an alliance");

	    ((Button) findViewById(R.id.nextButton)).setOnClickListener(nextListener);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Releasing frees the native player; nulling it makes the start check in the listener skip
		// playback afterwards.
		if (shortSound != null) {
			shortSound.release();
			shortSound = null;
		}
		super.onDestroy();
	}

	OnClickListener nextListener = new OnClickListener() {
		public void onClick(View v) {
			// The button text is the step marker: 次へ rolls the negotiation, OK shows and records
			// the outcome, and any other text returns, first checking for the full-conquest
			// reward.
			Button nextButton = (Button)findViewById(R.id.nextButton);

			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name)
						.toString(), MODE_PRIVATE);
		    TextView commentsTextView = (TextView) findViewById(R.id.commentsTextView);
			// 次へ
			if (nextButton.getText().equals("次へ")) {
				// 同盟できるかどうか
				Integer compatibility = Integer.parseInt(aroundVillageMap.get("compatibility").toString());
				// 等級
				Integer officeRank = 0;
				// Chance term in the range [0, 30).
				double random = 30*Math.random();
				// Succeeds when the sum exceeds 80, with officeRank fixed at 0. Compatibility 60
				// needs random above 20, about a one in three chance. Compatibility 50 or less can
				// never pass because random stays below 30, and anything above 80 always passes.
				if (compatibility+officeRank+random>80) {
					commentsTextView.setText(
						aroundVillageMap.get("myoji").toString()+" family:"
						+"Thank you for coming all this way."
						+" Our families should work together and overcome"
						+" these chaotic times."
					);
					alliance = true;
				} else {
					alliance = false;
					// A family under 20 gets the hostile reply; such a family can never have
					// passed the roll, so the arrest text in the OK step matches this reply.
					if (compatibility<20) {
						commentsTextView.setText(
							aroundVillageMap.get("myoji").toString()+" family:"
							+"Foolishness. Someone arrest him!"
						);
					} else {
						commentsTextView.setText(
							aroundVillageMap.get("myoji").toString()+" family:"
							+"We see no need for an alliance with "
							+prefs.getString("myoji", "")+". Please leave."
						);
					}
				}
				// Switching to OK makes the next click show the outcome instead of rolling again.
				nextButton.setText("OK");
			// OK
			} else if (nextButton.getText().equals("OK")) {
				// 同盟できた
				if (alliance) {
					// サウンドの準備＆再生
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int ringerMode = audioManager.getRingerMode();
					// Plays only when the music preference is 1, which is also the default when
					// unset; the completion listener does nothing.
					if(shortSound != null && prefs.getString("music", "1").equals("1")) {
						shortSound.start();
						shortSound.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}
					commentsTextView.setText(
						"An alliance has been formed with the "
						 +aroundVillageMap.get("myoji").toString()
						 +" family"
					);
					// Stores the family under its around_id with the literal status 3.
					myojiSengokuUserData.insertAroundVillage2(
						Integer.parseInt(aroundVillageMap.get("around_id").toString()),
						aroundVillageMap.get("myoji").toString(),
						"3"
					);
					// Share buttons are wired only here, so sharing is offered only after a
					// successful alliance.
					TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
					tableLayout.setVisibility(View.VISIBLE);
					((Button) findViewById(R.id.twitterButton))
						.setOnClickListener(tweetListener);
					((Button) findViewById(R.id.facebookButton))
						.setOnClickListener(facebookListener);
					((Button) findViewById(R.id.lineButton))
						.setOnClickListener(lineListener);

					// The history entry uses type 22; the conquest entry further down uses 23.
					myojiSengokuUserData.insertVillageHistory("An alliance has been formed with the "
						+aroundVillageMap.get("myoji").toString()+" family", "22");
				// 同盟破綻
				} else {
					// まず捕まってしまう場合
					if (Integer.parseInt(aroundVillageMap.get("compatibility").toString())<20) {
						commentsTextView.setText(
							prefs.getString("myoji", "")+" family has been arrested by "+aroundVillageMap.get("myoji").toString()+" family"
							+", and has lost 1 person"
						);
					} else {
						commentsTextView.setText(
							"An attempt at an alliance with the "+aroundVillageMap.get("myoji").toString()
							+" family has failed"
						);
					}
				}
				// Back sends the next click to the final two branches.
				nextButton.setText("Back");
			// 全てのエリアを支配下に
			} else if (myojiSengokuUserData.getUnderControllAroundVillage2()+myojiSengokuUserData.getAllianceAroundVillage2()==9){
				// 支配下にした
				SharedPreferences.Editor editor = prefs.edit();
				// 宝箱ゲット
				Map m = myojiSengokuData.getItem(163);
				myojiSengokuUserData.insertItem(m);
				// Starts from the stored rank, default 0. The rank is raised to 65 only when it is
				// below that, with commit saving it and a rank history entry added. A higher
				// stored rank is kept and used for the dialog text.
				Integer officeRank = prefs.getInt("officeRank",0);
				// 官位ランク
				if (prefs.getInt("officeRank",0)<65) {
					// 官位ランクアップ
					editor.putInt("officeRank", 65);
					editor.commit();
					officeRank = 65;
					myojiSengokuUserData.insertOfficeRankHistory(
						myojiSengokuData.getByRank(officeRank),
						officeRank
					);
				}
				// 官位から等級を取得
				String officeRankString = myojiSengokuData.getByRank(officeRank);
				// Not cancelable, so the dialog's own OK button is the only way on, and that
				// button returns to the village screen.
				final Dialog dialog = new Dialog(
					new ContextThemeWrapper(AroundVillage2AllianceActivity.this,
						R.style.MyDialogTheme)
				);
				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);
				dialog.setCancelable(false);
		    	((TextView) dialog.findViewById(R.id.titleTextView)).setText("You conquered Chugoku・Shikoku");
		    	((TextView) dialog.findViewById(R.id.messageTextView)).setText(
		    		"Congratulations. You get "
		    		+m.get("item_name").toString()+", and you have been appointed to the Official Court Rank of "
		    		+officeRankString+"!"
		    	);
		    	myojiSengokuUserData.insertVillageHistory("You conquered Chugoku・Shikoku", "23");
				// 武器画像取得
				try {
			    	String itemKind = "";
			    	// Asset folder by item kind: 1 uses item/1/, 2 and 3 share item/2/, and 4 and
			    	// 5 have their own. Any other kind leaves the prefix empty, so the image name
			    	// is opened from the asset root.
			    	if (m.get("item_kind").toString().equals("1")) {
			    		itemKind = "item/1/";
			    	} else if (
			    		m.get("item_kind").toString().equals("2")
			    		|| m.get("item_kind").toString().equals("3")
			    	) {
			    		itemKind = "item/2/";
			    	} else if (m.get("item_kind").toString().equals("4")) {
			    		itemKind = "item/4/";
			    	} else if (m.get("item_kind").toString().equals("5")) {
			    		itemKind = "item/5/";
			    	}
					// A failure to open or decode the image is swallowed below, leaving the dialog
					// without a picture; the stream is closed only on the success path.
					InputStream is = getResources().getAssets()
						.open(itemKind+m.get("item_image").toString());
			        Bitmap myBitmap = BitmapFactory.decodeStream(is);
			        // myBitmap still holds the bitmap strongly, so get() returns it straight away.
			        SoftReference<Bitmap>  softReference =
			        	new SoftReference<Bitmap>(myBitmap);
			        ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
					imageView.setImageBitmap(softReference.get());
					is.close();
				} catch (Exception e) {
					// 無視
				}
		    	dialog.findViewById(R.id.okButton).setOnClickListener(
		    		new View.OnClickListener() {
			    		public void onClick(View v) {
			    			Intent intent = new Intent(AroundVillage2AllianceActivity.this, AroundVillage2Activity.class);
			    			startActivity(intent);
				    		finish();
			    		}
		    		}
		    	);
				dialog.show();
			} else {
				// Plain return to the village screen when the conquest total is not 9.
				Intent intent = new Intent(AroundVillage2AllianceActivity.this, AroundVillage2Activity.class);
				startActivity(intent);
	    		finish();
			}
		}
	};

	OnClickListener tweetListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name)
					.toString(), MODE_PRIVATE);

				// The message ends with the store link and the hashtag. URLEncoder applies form
				// encoding, so spaces become plus signs in the tweet URL.
				String text = "【Sengoku Village】"
					+"An alliance has been formed with the "
					+aroundVillageMap.get("myoji").toString()
					+" family"
					+" https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn"
					+" #SengokuVillage";

				Uri uri = Uri.parse(
					"https://twitter.com/intent/tweet?text="
					+URLEncoder.encode(text, "utf-8")
				);

				Intent intent= new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK with MULTIPLE_TASK opens the viewer in a task separate from this game.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				// Encoding or launch failures are only logged, so the click shows nothing to the
				// player.
				e.printStackTrace();
			}
		}
	};

	OnClickListener facebookListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name)
					.toString(), MODE_PRIVATE);

				String text = "【Sengoku Village】"
					+"An alliance has been formed with the "
					+aroundVillageMap.get("myoji").toString()
					+" family"
					+" https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";

				// The encoded text goes into the description parameter; the link parameter is
				// already percent-encoded in the literal.
				Uri uri = Uri.parse(
					"https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
					+URLEncoder.encode(text, "utf-8")
					+"&link=https%3A%2F%2Fwww.studio-site.example%2Flandingpage%2FSengoku1%2F&redirect_uri=https://portal-site.example"
				);

				Intent intent= new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	OnClickListener lineListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				PackageManager pm = getPackageManager();
				try {
					// LINE起動確認
					ApplicationInfo info = pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name)
						.toString(), MODE_PRIVATE);

					String text = "【Sengoku Village】"
						+"An alliance has been formed with the "
						+aroundVillageMap.get("myoji").toString()
						+" family"
						+" https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ";

					Uri uri = Uri.parse(
						"line://msg/text/"
						+URLEncoder.encode(text.toString(), "utf-8")
					);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				// LINE未インストールの場合
				} catch (NameNotFoundException e) {
					// The alert has an empty title and an OK button that only closes it, and
					// touches outside it do not dismiss it.
					new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage2AllianceActivity.this,
							R.style.MyDialogTheme))
							.setTitle("").setMessage("LINE app not found")
							.setPositiveButton("OK", null).show()
							.setCanceledOnTouchOutside(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
