/*
 * Shows a two-step envoy scene. On creation it greets the player by the surname stored in shared
 * preferences. The first press of the next button grants a fixed item, records it, shows a result
 * dialog with the item's asset image, plays a short sound and reveals the share buttons. Any later
 * press returns to VillageActivity and finishes. The scene counter picks the branch, and
 * shortSound2 lives from onCreate to onDestroy.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ChinaEnvoyActivity extends TemplateGameMainActivity {

	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	/**
	 * Handles taken in onCreate from the singleton helpers; this activity reads and writes through
	 * helper methods rather than through these handles.
	 */
	SQLiteDatabase myojiSengokuDataDb;

	String myoji;
	int rank;
	Map treasureMap;
	/**
	 * Step counter: 1 before the first press and incremented after every press, so any value other
	 * than 1 sends the player back to the village.
	 */
	int scene;
	/**
	 * MediaPlayer.create returns null when the sound cannot be prepared, which is why both
	 * playback and release check for null.
	 */
	MediaPlayer shortSound2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.china_envoy);

		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources()
				.getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this,
				getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		scene = 1;

		((Button) this.findViewById(R.id.nextButton))
				.setOnClickListener(nextListener);

		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		// The surname saved in shared preferences is embedded in the greeting; an empty string is
		// used when none has been stored.
		SharedPreferences sharedPreferences = getSharedPreferences(getText(
				R.string.prefs_name).toString(), MODE_PRIVATE);

		((TextView) findViewById(R.id.commentsTextView))
				.setText("You’ve done well in thwarting our invasion. We shall recognise you, "
						+ sharedPreferences.getString("myoji", "")
						+ ", as the King of Japan. Next time, I’d like to see you invade us, the Ming Empire. Just don’t chicken out at the last minute.");
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@SuppressWarnings({ "deprecation", "unchecked" })
		@Override
		public void onClick(View v) {
			Button button = (Button) findViewById(R.id.nextButton);

			if (scene == 1) {
				// The item is described as a key/value map in the shape insertUsedItem consumes;
				// item_kind picks the asset folder below and item_image the file within it.
				treasureMap = new HashMap<String, Object>();
				treasureMap.put("item_id", 346);
				treasureMap.put("item_name", "Tread deal");
				treasureMap.put("item_kind", "1");
				treasureMap.put("item_text", "your rice will grow 100% faster");
				treasureMap.put("item_image", "346.png");
				treasureMap.put("item_effect", "2");
				treasureMap.put("item_effect_time", 9999999999L);
				treasureMap.put("item_effect_percent", 100);
				// The item is stored before any of the dialog is built, so the grant does not
				// depend on the image loading.
				myojiSengokuUserData.insertUsedItem(treasureMap);

				((TextView) ChinaEnvoyActivity.this
						.findViewById(R.id.commentsTextView))
						.setText("You have received "
								+ treasureMap.get("item_name")
								+ " from the Ming messenger.");
				// The button now reads OK, and because scene is incremented at the end of this
				// handler, the next press takes the else branch.
				button.setText("OK");
				((TableLayout) ChinaEnvoyActivity.this
						.findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);

				((Button) ChinaEnvoyActivity.this.findViewById(R.id.twitterButton))
						.setOnClickListener(tweetListener);

				((Button) ChinaEnvoyActivity.this.findViewById(R.id.facebookButton))
						.setOnClickListener(facebookListener);

				((Button) ChinaEnvoyActivity.this.findViewById(R.id.lineButton))
				.setOnClickListener(lineListener);

				// ダイアログ作成
				final ContextThemeWrapper themedContext = new ContextThemeWrapper(
						ChinaEnvoyActivity.this, R.style.MyDialogTheme);
				// A plain Dialog with a custom layout; its window title is cleared and the
				// layout's own title text is set to empty.
				final Dialog resultDialog = new Dialog(themedContext);

				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);
				((TextView) resultDialog.findViewById(R.id.titleTextView))
						.setText("");
				((TextView) resultDialog.findViewById(R.id.messageTextView))
						.setText("You have received "
								+ treasureMap.get("item_name")
								+ " from the Ming messenger. Your rice will grow faster.");

				// 写真セット
				try {
					String dir = "";
					// Kinds 2 and 3 share one folder, and a kind outside 1 to 5 leaves dir empty,
					// so the file is looked up at the asset root. Here item_kind is "1", giving
					// item/1/346.png.
					if (treasureMap.get("item_kind").toString().equals("1")) {
						dir = "item/1/";
					}
					else if (treasureMap.get("item_kind").toString()
							.equals("2")
							|| treasureMap.get("item_kind").toString()
									.equals("3")) {
						dir = "item/2/";
					}
					else if (treasureMap.get("item_kind").toString()
							.equals("4")) {
						dir = "item/4/";
					}
					else if (treasureMap.get("item_kind").toString()
							.equals("5")) {
						dir = "item/5/";
					}

					// Any exception from opening or decoding is caught and ignored, leaving the
					// dialog without a picture.
					InputStream inputStream = getResources().getAssets().open(
							dir
									+ treasureMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory
							.decodeStream(inputStream);
					// get() is called while the strong bitmap reference is still held, so it
					// returns the decoded bitmap.
					SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(
							bitmap);
					((ImageView) resultDialog.findViewById(R.id.imageView))
							.setImageBitmap(bitmapRef.get());

					inputStream.close();
				} catch (Exception e) {
				}

				// OKボタン
				resultDialog.findViewById(R.id.okButton).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Only closes the dialog; leaving the activity still takes a press
								// of the next button.
								resultDialog.dismiss();
							}
						});
				resultDialog.show();

				// ピコンッ
				SharedPreferences sharedPreferences = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioService.getRingerMode();
				// The sound plays only when the music preference is "1", which is also the default
				// when the key is absent.
				if (shortSound2 != null
						&& sharedPreferences.getString("music", "1")
								.equals("1")) {
					shortSound2.start();
					shortSound2
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
								}
							});
				}

				// The history entry is written after show() returns; showing the dialog does not
				// block this handler.
				myojiSengokuUserData
						.insertVillageHistory("You have received "
								+ treasureMap.get("item_name")
								+ " from the Ming messenger.", "32");
			} else {
				// Second and later presses return to the village and close this activity.
				Intent intent = new Intent(ChinaEnvoyActivity.this,
						VillageActivity.class);
				startActivity(intent);
				finish();
			}
			scene++;
		}
	};

	View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences sharedPreferences = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// The share text is URL-encoded as UTF-8 so the brackets, spaces and hash sign
				// survive in the query string.
				Intent i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/intent/tweet?text="
								+ URLEncoder
										.encode("【Sengoku Village】A messenger has arrived from the Ming Empire https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn #SengokuVillage",
												"utf-8")));
				// NEW_TASK with MULTIPLE_TASK starts the target in its own task instead of on this
				// activity's back stack.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
			} catch (final Exception e) {
				// Failures, such as no app able to handle the view intent, are only logged.
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				SharedPreferences sharedPreferences = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// Only the description is encoded at runtime; the link parameter is already
				// percent-encoded in the literal.
				Intent i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/dialog/feed"
								+ "?app_id=YOUR_FACEBOOK_APP_ID" + "&display=popup"
								+ "&description="
								+ URLEncoder
										.encode("【Sengoku Village】A messenger has arrived from the Ming Empire https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ",
												"utf-8")
								+ "&link=https%3A%2F%2Flanding.example%2Flandingpage%2FSengoku1%2F"
								+ "&redirect_uri=https://app-site.example"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				PackageManager pm = ChinaEnvoyActivity.this.getPackageManager();

				try {
					// Serves only as an installation check: NameNotFoundException skips the share
					// and shows the alert below.
					pm.getApplicationInfo("jp.naver.line.android", 0);

					SharedPreferences sharedPreferences = getSharedPreferences(
							getText(R.string.prefs_name).toString(),
							MODE_PRIVATE);

					Uri uri = Uri
							.parse("line://msg/text/"
									+ URLEncoder.encode(
											"【Sengoku Village】A messenger has arrived from the Ming Empire https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ",
											"utf-8"));
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(i);
				} catch (PackageManager.NameNotFoundException e) {
					final ContextThemeWrapper themedContext = new ContextThemeWrapper(
							ChinaEnvoyActivity.this, R.style.MyDialogTheme);
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							themedContext);

					// The alert cannot be dismissed by a touch outside it; only OK closes it.
					alertDialog.setTitle("")
							.setMessage("LINE app not found")
							.setPositiveButton("OK", null).show()
							.setCanceledOnTouchOutside(false);
				}

			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};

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
		// Releases the native player and clears the field so the null check above holds for any
		// later call.
		if (shortSound2 != null) {
			shortSound2.release();
			shortSound2 = null;
		}
		super.onDestroy();
	}
}
