/*
 * Drives the charm screens as a user would. Web links are followed through each WebView's client,
 * pictures are chosen by index from the design and warlord strips, and the last fragment tells
 * whether a preview or a made charm is on screen. Purchases go through buy(...) and complete only
 * after paid(...); only then is a row written to the charm history held by SqliteUserData and the
 * image saved in the app's files. The kamon search is started for a result whose answer is fed
 * back, and the history list saves an image to the media store once external storage is mounted.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The charms: a name or samurai charm previewed, bought and made, a kamon looked up for the kamon
 * charm, and the charms made so far listed and saved to the photo album.
 */
public class OmamoriTest extends GameTest {

	/** Taps a link of the page a WebView shows, and opens what it started. */
	private Activity link(Activity activity, int webViewId, String url) {
		// Calling the client's shouldOverrideUrlLoading is what a tap on the link does; follow
		// then returns the activity it started.
		WebView webView = activity.findViewById(webViewId);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
		idle();
		return follow(activity);
	}

	/** Taps the index-th picture of a strip (designs, warlords, search results). */
	private static void choosePicture(Activity activity, int stripId, int index) {
		((ViewGroup) activity.findViewById(stripId)).getChildAt(index).performClick();
		idle();
	}

	/** The fragment a charm screen shows. */
	private static Fragment shown(Activity activity) {
		// The last fragment in the manager's list is taken as the one on screen, so a preview
		// replaced by a made charm reads as the made charm.
		List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
		return fragments.get(fragments.size() - 1);
	}

	/** Taps the preview's create button and confirms the price; the billing stand-in answers. */
	private static void buy(Activity charm) {
		charm.findViewById(R.id.omamoriImageButton).performClick();
		idle();
		// waitForDialog is given the confirmation's text including the price, so a change to that
		// string affects every purchase test.
		press(waitForDialog("Create a charm(2.99 USD)"), AlertDialog.BUTTON_POSITIVE);
	}

	private List<Map<String, Object>> history() {
		return SqliteUserData.getInstance(app, app.getAssets()).getOmamoriHistory();
	}

	/** The made charm of the newest history row is a picture in the app's files, of the design's size. */
	private void assertMadeOn(String design) throws Exception {
		// Only the height is compared: the made charm must have the design preview's height, read
		// from the asset, and its file name comes from the history's imageName column.
		Bitmap made = BitmapFactory.decodeFile(new File(app.getFilesDir(), history().get(0).get("imageName").toString()).getPath());
		try (InputStream stream = app.getAssets().open(design)) {
			assertEquals(BitmapFactory.decodeStream(stream).getHeight(), made.getHeight());
		}
	}

	@Test
	public void aNameCharmIsPreviewedBoughtAndMade() throws Exception {
		register("Tanaka", "Taro", "Hana");
		Activity charm = link(start(ChargeActivity.class), R.id.webView, "https://localhost/myojiSengokuEnWeb/myojiOmamori.htm");
		type(charm, R.id.myojiKanjiEditText, "Suzuki");
		// Index 2 is the third design, which is why assertMadeOn checks myoji_img_03_preview.png.
		choosePicture(charm, R.id.linearLayout1, 2);
		assertTrue(shown(charm) instanceof MyojiOmamoriPreviewFragment);
		assertTrue(texts(charm).contains("Suzuki\nCreate charm"));

		buy(charm);
		// Without a recorded payment the flow leaves the preview on screen and writes no history
		// row.
		assertTrue("unpaid: nothing is made", shown(charm) instanceof MyojiOmamoriPreviewFragment);
		assertTrue(history().isEmpty());

		// With a purchase recorded under this order id, the same flow ends in the finished dialog
		// and the made-charm fragment.
		paid("GPA.charm");
		buy(charm);
		press(waitForDialog("Purchase process is finished."), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(shown(charm) instanceof MyojiOmamoriCreatedFragment);
		assertEquals(1, history().size());
		assertEquals("Suzuki", history().get(0).get("namae"));
		assertMadeOn("myoji_omamori/myoji_img_03_preview.png");
		assertNotNull(((ImageView) charm.findViewById(R.id.omamoriImageView)).getDrawable());
	}

	@Test
	public void aSamuraiCharmIsMadeForAFamousVisitor() throws Exception {
		register("Tanaka", "Taro", "Hana");
		// The preference holds 3 while the made charm below reports comeFamousId 2; the test pins
		// both values.
		prefs.edit().putInt("comeFamousId", 3).commit();
		Activity list = start(FamousResidentListActivity.class);
		ListView listView = list.findViewById(R.id.listView);
		listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
		idle();
		dialog().findViewById(R.id.omamoriSengokuButton).performClick();
		Activity charm = follow(list);
		assertTrue(texts(charm).contains("About Samurai Charm"));

		charm = link(charm, R.id.howToUseWebView, "file:///android_asset/html/omamori.html");
		// For a visitor the warlord is fixed, so the warlord strip stays hidden and the visitor's
		// surname is shown.
		assertEquals(View.GONE, charm.findViewById(R.id.linearLayout2).getVisibility());
		assertTrue(texts(charm).contains("Surname\nHonda\n"));
		// Index 4 is the fifth design, matching sengoku_img_05_preview.png.
		choosePicture(charm, R.id.linearLayout1, 4);
		paid("GPA.charm");
		buy(charm);
		press(waitForDialog("Purchase process is finished."), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(2, ((SengokuOmamoriCreatedFragment) shown(charm)).comeFamousId);
		assertEquals("Honda", history().get(0).get("namae"));
		assertMadeOn("sengoku_omamori/sengoku_img_05_preview.png");
	}

	@Test
	public void aWarlordIsChosenForTheSamuraiCharm() {
		Activity charge = start(ChargeActivity.class);
		charge.findViewById(R.id.omamoriButton).performClick();
		idle();
		// Choosing item 0 of the charge screen's charm list opens the samurai charm, here without
		// any registration.
		shadowOf((AlertDialog) dialog()).clickOnItem(0);
		Activity charm = link(follow(charge), R.id.howToUseWebView, "file:///android_asset/html/omamori.html");
		assertTrue(texts(charm).contains("Now Selecting：Oda Nobunaga"));
		choosePicture(charm, R.id.linearLayout2, 4);
		assertTrue(texts(charm).contains("Now Selecting：Toyotomi Hideyoshi"));
		choosePicture(charm, R.id.linearLayout1, 0);
		assertTrue(shown(charm) instanceof SengokuOmamoriPreviewFragment);
		// Strip positions are zero-based and ids one-based: warlord 4 gives bushoId 5 and design 0
		// gives omamoriId 1.
		assertEquals(5, shown(charm).requireArguments().getInt("bushoId"));
		assertEquals(1, shown(charm).requireArguments().getInt("omamoriId"));
	}

	@Test
	public void aKamonIsSearchedByKeywordAndTypeAndPicked() {
		Activity charm = link(start(ChargeActivity.class), R.id.webView, "https://localhost/myojiSengokuEnWeb/kamonOmamori.htm");
		charm = link(charm, R.id.howToUseWebView, "file:///android_asset/html/omamori.html");
		charm.findViewById(R.id.kamonSearchButton).performClick();
		idle();
		// The search is started for a result, so the test starts that intent itself and later
		// hands the result back with receiveResult.
		IntentForResult searchIntent = shadowOf(charm).getNextStartedActivityForResult();
		Activity search = start(searchIntent.intent);
		ViewGroup rows = search.findViewById(R.id.linearLayout);

		type(search, R.id.keywordEditText, "zzz");
		search.findViewById(R.id.searchButton).performClick();
		// A keyword with no match answers with a dialog and leaves the result rows empty.
		press(waitForDialog("No result in this condition."), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, rows.getChildCount());

		// The stand-in holds 60 plants: a full page of 50, then 10.
		type(search, R.id.keywordEditText, " ");
		((Spinner) search.findViewById(R.id.spinner)).setSelection(1);
		search.findViewById(R.id.searchButton).performClick();
		// Results arrive asynchronously, so waitFor polls until the row count is reached instead
		// of relying on a single idle.
		waitFor(() -> rows.getChildCount() == 50);
		assertTrue(texts(search).contains("Search term：none Type:Plants"));
		// The first page has a next page and no previous one; the second page, with 10 rows, has
		// the reverse.
		assertTrue(search.findViewById(R.id.nextButton).isEnabled());
		assertFalse(search.findViewById(R.id.previousButton).isEnabled());
		search.findViewById(R.id.nextButton).performClick();
		waitFor(() -> rows.getChildCount() == 10);
		assertFalse(search.findViewById(R.id.nextButton).isEnabled());
		assertTrue(search.findViewById(R.id.previousButton).isEnabled());
		search.findViewById(R.id.previousButton).performClick();
		waitFor(() -> rows.getChildCount() == 50);
		// Going back shows the first page again, whose first row is Paulownia.
		assertTrue(texts(rows).startsWith("Paulownia\n"));

		type(search, R.id.keywordEditText, "ivy");
		search.findViewById(R.id.searchButton).performClick();
		waitFor(() -> rows.getChildCount() == 3);
		rows.getChildAt(1).performClick();
		// Picking row 1 of the three ivy results ends the search with RESULT_OK and returns the
		// kamon id and its image URL as string extras.
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		Intent picked = shadowOf(search).getResultIntent();
		assertEquals("1058", picked.getStringExtra("kamonId"));
		assertEquals("https://localhost/images/kamon/1058.png", picked.getStringExtra("image"));

		shadowOf(charm).receiveResult(searchIntent.intent, Activity.RESULT_OK, picked);
		ImageView kamon = charm.findViewById(R.id.kamonImageView);
		// The charm screen loads the returned image in the background, so the test waits until the
		// image view has a drawable.
		waitFor(() -> kamon.getDrawable() != null);
	}

	@Test
	public void theCharmsMadeAreListedAndOneIsSavedToThePhotoAlbum() throws Exception {
		try (InputStream design = app.getAssets().open("myoji_omamori/myoji_img_01_preview.png");
				FileOutputStream file = app.openFileOutput("1.png", 0)) {
			// The history image must already exist in the app's files under the name the history
			// row gives.
			design.transferTo(file);
		}
		SqliteUserData.getInstance(app, app.getAssets()).insertOmamoriHistory(1700000000L, "Sato", "1.png");
		Activity charm = start(MyojiOmamoriActivity.class);
		Menu menu = new RoboMenu(charm);
		charm.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// A fresh RoboMenu is built each time and passed to onCreatePanelMenu, so its visibility
		// reflects the screen shown at that moment.
		assertTrue(menu.findItem(R.id.menu_close).isVisible());

		charm.findViewById(R.id.historyButton).performClick();
		idle();
		ListView list = charm.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		// The history stores seconds; the expected text formats the same instant, 1700000000000
		// ms, with the default time zone and the list's pattern.
		String date = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm").format(new java.util.Date(1700000000000L));
		assertEquals("Date：" + date + "\nName：Sato\n", texts(row));
		assertNotNull(((ImageView) row.findViewById(R.id.imageView)).getDrawable());
		menu = new RoboMenu(charm);
		charm.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertFalse("the history hides Close", menu.findItem(R.id.menu_close).isVisible());

		list.performItemClick(row, 0, 0);
		press(waitForDialog("Copy image"), AlertDialog.BUTTON_POSITIVE);
		// Before external storage is marked mounted, saving fails with this dialog; after it, the
		// same save succeeds.
		press(waitForDialog("Could not save charm image."), AlertDialog.BUTTON_POSITIVE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		list.performItemClick(row, 0, 0);
		press(waitForDialog("Copy image"), AlertDialog.BUTTON_POSITIVE);
		waitForDialog("A charm image saved to Photo Album.");
		ShadowContentResolver album = shadowOf(app.getContentResolver());
		// The image is inserted as a JPEG row and then updated with IS_PENDING 0, the media
		// store's step that makes a pending item visible once its bytes are written.
		assertEquals("image/jpeg", album.getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(0, album.getUpdateStatements().get(0).getContentValues().get(MediaStore.Images.Media.IS_PENDING));

		((FragmentActivity) charm).getSupportFragmentManager().popBackStackImmediate();
		// Popping the history fragment first returns to the screen where Close is visible, and
		// choosing it finishes the activity.
		charm.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_close));
		assertTrue(charm.isFinishing());
	}
}
