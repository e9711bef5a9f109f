/*
 * Presents a visiting figure, whose surname, given name and id arrive as intent extras, and lets
 * the player accept them into the village. onCreate reads the extras, loads the visitor's image
 * from assets through the id's record in MyojiSengokuData, and wires the next and surname-info
 * buttons. The first next press inserts the resident directly when there is room. Otherwise it
 * offers a dialog chain: give up, go to ChargeActivity, or buy a house for 2000 rice, in which
 * case the building and resident details go as extras to VillageActivity. Two listeners and a
 * helper open a separate surname app or offer its store page.
 */
package net.obdefen.myojiSengokuEn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

public class ComeFamousActivity extends TemplateGameMainActivity {

	MyojiSengokuData myojiSengokuData;
	MyojiSengokuUserData myojiSengokuUserData;
	SQLiteDatabase myojiSengokuUserDataDb;
	SQLiteDatabase myojiSengokuDataDb;
	String myoji;
	String namae;
	/**
	 * Left at 0 when there are no extras; used to look up the visitor's record and saved to
	 * preferences once they join.
	 */
	int comeFamousId;
	/**
	 * 1 until the first press of the next button; only that press does any work.
	 */
	int scene;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.come_famous);

		// Extras are read on every creation, including when state is being restored. When there
		// are no extras, the fields keep null, null and 0. If any of the three keys is missing, the
		// player goes back to the village.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().get("myoji") == null
					|| getIntent().getExtras().get("namae") == null
					|| getIntent().getExtras().get("comeFamousId") == null) {
				Intent intent = new Intent(this, VillageActivity.class);
				startActivity(intent);
				this.finish();
				return;
			}
			myoji = getIntent().getExtras().getString("myoji");
			namae = getIntent().getExtras().getString("namae");
			comeFamousId = getIntent().getExtras().getInt("comeFamousId");
		}

		myojiSengokuData = MyojiSengokuData.getInstance(this, getResources()
				.getAssets());
		myojiSengokuDataDb = myojiSengokuData.getReadableDatabase();

		myojiSengokuUserData = MyojiSengokuUserData.getInstance(this,
				getResources().getAssets());
		myojiSengokuUserDataDb = myojiSengokuUserData.getReadableDatabase();

		scene = 1;

		((Button) this.findViewById(R.id.nextButton))
				.setOnClickListener(nextListener);
		((Button) this.findViewById(R.id.myojiYuraiButton))
				.setOnClickListener(myojiYuraiListener);

		SharedPreferences sharedPreferences = getSharedPreferences(getText(
				R.string.prefs_name).toString(), MODE_PRIVATE);
		((TextView) findViewById(R.id.titleTextView)).setText(myoji + " "
				+ namae + " has arrived");

		// The surname-info button gets a surname-based label but is then removed from the layout,
		// so its listener has no visible trigger here.
		Button button = (Button) findViewById(R.id.myojiYuraiButton);
		button.setText(myoji + "家 名字・家紋情報");
		button.setVisibility(View.GONE);

		((TextView) findViewById(R.id.commentsTextView))
				.setText("You must be the chief of the "
						+ sharedPreferences.getString("myoji", "")
						+ " village. It’s a good village. I’m liking it! Will you let me live here?");

		// The record's image entry names a file under the comeFamous asset folder. If the record
		// or that entry is missing, the exception falls into the catch below and is only logged.
		Map map = myojiSengokuData.getComeFamous(comeFamousId);
		ImageView imageView = ((ImageView) findViewById(R.id.imageView));

		// 画像セット
		try {
			InputStream inputStream = getResources().getAssets().open(
					"comeFamous/" + map.get("image").toString());
			Bitmap bitmap = BitmapFactory
					.decodeStream(inputStream);
			SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(
					bitmap);
			imageView.setImageBitmap(bitmapRef.get());

			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			@SuppressWarnings("unused")
			Button button = (Button) findViewById(R.id.nextButton);

			// There is no else branch, so later presses only increment scene.
			if (scene == 1) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// 最大居住者数
				int maxResidentNum = myojiSengokuUserData.getMaxPopulation()
						+ myojiSengokuUserData.getMaxPopulation2();

				// 居住者数 + 1 <= 最大居住者数の判定
				if (myojiSengokuUserData.getPopulation() + 1 <= maxResidentNum) {
					// Capacity is the sum of the two population limits. With limits 10 and 5 and
					// 14 residents, 15 <= 15 passes; with 15 residents, 16 > 15 leads to the
					// housing dialog.
					myojiSengokuUserData.insertResident(myoji, 1, "2", "0");

					// commit() writes the id synchronously before the dialog appears.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("comeFamousId", comeFamousId);
					editor.commit();

					((AlertDialog.Builder) new AlertDialog.Builder(
							new ContextThemeWrapper(ComeFamousActivity.this,
									R.style.MyDialogTheme))).setCancelable(
							false)
							.setTitle("")
							.setMessage(myoji + " has joined your village")
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													ComeFamousActivity.this,
													VillageActivity.class);
											startActivity(intent);
											finish();
										}
									}).show();

					// Runs right after show() returns, not when OK is pressed, because showing the
					// dialog does not block.
					myojiSengokuUserData.insertVillageHistory(myoji + " "
							+ namae + " has joined your village!", "18");
				} else {
					// Full village. The builder is kept in a final variable so the not-enough-rice
					// dialog can show this same choice again.
					final AlertDialog.Builder alertView = new AlertDialog.Builder(
							new ContextThemeWrapper(ComeFamousActivity.this,
									R.style.MyDialogTheme))
							.setCancelable(false)
							.setTitle("")
							.setMessage(
									"There’s not enough housing for any more villagers. There’s a merchant in town, would you like to build more housing?");

					// Giving up shows a farewell message whose OK returns to the village without
					// adding the resident.
					alertView.setNegativeButton("Give up",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									((AlertDialog.Builder) new AlertDialog.Builder(
											new ContextThemeWrapper(
													ComeFamousActivity.this,
													R.style.MyDialogTheme)))
											.setCancelable(false)
											.setTitle("")
											.setMessage(
													myoji
															+ " "
															+ namae
															+ " has hobbled on back to where they came from")
											.setNegativeButton(
													"OK",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent intent = new Intent(
																	ComeFamousActivity.this,
																	VillageActivity.class);
															startActivity(intent);
															finish();
														}
													}).show()
											.setCanceledOnTouchOutside(false);
								}
							});

					// Goes to ChargeActivity and finishes, so the visitor is not added.
					alertView.setNeutralButton("Charge Rice for next time",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(ComeFamousActivity.this,
											ChargeActivity.class);
									startActivity(intent);
									finish();
								}
							});

					alertView.setPositiveButton("Build a house (2000 Rice)",
							new DialogInterface.OnClickListener() {
								@SuppressWarnings("unchecked")
								public void onClick(DialogInterface dialog,
										int which) {
									// A balance below the 2000 price shows an error whose OK
									// re-shows the original three-way choice.
									if (IneCrypt.getInePoints(ComeFamousActivity.this) < 2000) {
										((AlertDialog.Builder) new AlertDialog.Builder(
												new ContextThemeWrapper(
														ComeFamousActivity.this,
														R.style.MyDialogTheme)))
												.setCancelable(false)
												.setTitle("")
												.setMessage(
														"You don’t have enough rice")
												.setNegativeButton(
														"OK",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																alertView
																		.show()
																		.setCanceledOnTouchOutside(
																				false);
															}
														}).show();
									} else {
										// Copied into a HashMap so it can travel as a Serializable
										// extra. Nothing is deducted or inserted here;
										// VillageActivity receives the building, the resident's
										// surname, count and kind, and the visitor id.
										HashMap<String, Object> building = new HashMap<String, Object>(
												myojiSengokuData.getItem(88));

										Intent intent = new Intent(
												ComeFamousActivity.this,
												VillageActivity.class);
										intent.putExtra("purchaseBuilding",
												building);
										intent.putExtra("insertResidentMyoji",
												myoji);
										intent.putExtra("insertResidentNum", 1);
										intent.putExtra("insertResidentKind",
												"2");
										intent.putExtra("comeFamousId",
												comeFamousId);
										startActivity(intent);
										finish();
									}
								}
							}).show().setCanceledOnTouchOutside(false);
				}
			}

			// Incremented on every press, so the insert or dialog chain above runs at most once
			// per activity instance.
			scene++;
		}
	};

	/**
	 * Opens the crest search of the separate surname app for the current surname, or the app's
	 * launch screen when the surname is empty.
	 */
	View.OnClickListener kamonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			PackageManager pm = ComeFamousActivity.this.getPackageManager();
			try {
				// Serves only as an installation check; NameNotFoundException leads to the
				// store-page offer.
				pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);

				String packageName = "net.obdefen.myojiAndroid";

				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				if (myoji == null || myoji.length() == 0) {
					intent = pm.getLaunchIntentForPackage(packageName);
				} else {
					intent.setClassName(packageName,
							"net.obdefen.myojiAndroid.KamonSearchResultActivity");
					intent.putExtra("keyword", myoji);
				}
				ComeFamousActivity.this.startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				confirmMarketMyojiAndroid();
			}
		}
	};

	/**
	 * 名字・家紋情報アプリを起動する。
	 */

	View.OnClickListener myojiYuraiListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			PackageManager pm = ComeFamousActivity.this.getPackageManager();
			try {
				// Same installation check as the crest listener; a missing app leads to
				// confirmMarketMyojiAndroid.
				pm.getApplicationInfo("net.obdefen.myojiAndroid", 0);

				String packageName = "net.obdefen.myojiAndroid";

				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				// 起動する苗字が存在しない場合
				if (myoji == null || myoji.length() == 0) {
					intent = pm.getLaunchIntentForPackage(packageName);

				} else {
					// Opens a named activity of the other app directly, passing the surname and an
					// eval flag of false.
					intent.setClassName(packageName,
							"net.obdefen.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myoji);
					intent.putExtra("eval", false);
				}

				ComeFamousActivity.this.startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				confirmMarketMyojiAndroid();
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

	/**
	 * Offers the store page for net.obdefen.myojiAndroid; "no" just closes the dialog.
	 */
	private void confirmMarketMyojiAndroid() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.MyDialogTheme));
		dialog.setTitle(R.string.myoji_android_not_installed);
		dialog.setMessage(R.string.myoji_android_confirm_goto_market);
		dialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Uses the market scheme, which the installed store app handles, rather
						// than a web address.
						Uri uri = Uri
								.parse("market://details?id=net.obdefen.myojiAndroid");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
		dialog.setNegativeButton(R.string.no, null);
		dialog.create().show();
	}
}
