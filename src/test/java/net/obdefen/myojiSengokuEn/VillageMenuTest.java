/*
 * Tests that each of the village's menu buttons opens the expected dialog or screen, and that
 * leaving a dialog puts the village back to its idle state. Every test registers one player before
 * launching, through village() or by calling register itself. After each dialog closes, the tests
 * check that isEvent is false and mTimer is set. The last test backdates evalDialogTime by a
 * month, closes three menus with back, and then expects the review request.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/** The village's menus: office ranks, residents, items, the merchant, the sister apps and the review request. */
public class VillageMenuTest extends GameTest {

	/**
	 * Registers the player as the Tanaka family with Taro and Hana, so the village starts with two
	 * residents of one family.
	 */
	private VillageActivity village() {
		register("Tanaka", "Taro", "Hana");
		return (VillageActivity) launch();
	}

	/**
	 * Asks the dialog's adapter for a fresh view of one row, with null as the view to reuse, and
	 * returns that row's texts.
	 */
	private static String row(Dialog dialog, int position) {
		ListView list = dialog.findViewById(R.id.listView);
		return texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void theRankBadgeShowsTheRankHistoryAndTheRankList() {
		MyojiSengokuData data = MyojiSengokuData.getInstance(app, app.getAssets());
		register("Tanaka", "Taro", "Hana");
		// Rank 297 is looked up by number, so the history row and the officeRank preference name
		// the same rank.
		String name = data.getByRank(297);
		MyojiSengokuUserData.getInstance(app, app.getAssets()).insertOfficeRankHistory(name, 297);
		prefs.edit().putInt("officeRank", 297).commit();
		VillageActivity village = (VillageActivity) launch();

		// Option 0 of the rank badge opens the history and option 1 opens the full rank list, as
		// the assertions for each show.
		choose(village, R.id.officeRankImageView, 0);
		Dialog history = dialog();
		assertTrue(row(history, 0).startsWith(name + "\nDate:"));
		history.findViewById(R.id.okButton).performClick();
		idle();
		// Closing the history must leave the village out of event mode with its timer running
		// again.
		assertFalse(village.isEvent);
		assertNotNull(village.mTimer);

		choose(village, R.id.officeRankImageView, 1);
		Dialog list = dialog();
		assertEquals(data.getAllOfficeRank().size(), ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount());
		// A rank-list row shows only the rank's name followed by a newline.
		assertEquals(((java.util.Map) data.getAllOfficeRank().get(0)).get("name") + "\n", row(list, 0));
	}

	@Test
	public void theVillagersButtonListsTheFamiliesAndTheFamousWarlords() {
		Activity screen = village();
		screen = choose(screen, R.id.residentButton, 0);
		assertEquals(ResidentListActivity.class, screen.getClass());
		// Taro and Hana make a population of 2 in one family, so Kinds is 1.
		assertTrue(texts(screen).contains("Population:2 Kinds:1"));
		ListView list = screen.findViewById(R.id.listView);
		assertEquals("Tanaka family\n2 people\n", texts(list.getAdapter().getView(0, null, list)));

		screen = tap(screen, R.id.menuMainImageButton);
		assertEquals(FamousResidentListActivity.class, choose(screen, R.id.residentButton, 1).getClass());
		// A new village has no famous warlords, so opening that list brings the notice that none
		// has arrived.
		waitForDialog("Not arrive famous warlord yet.");
	}

	@Test
	public void theItemsMenuAndTheMerchantOpenTheirScreens() {
		Class<?>[] screens = {ItemOwnActivity.class, ItemVillageActivity.class, SpecialSellerActivity.class,
				ItemChangeActivity.class, IneHistoryActivity.class};
		Activity screen = village();
		// Option i of the main menu must open screens[i]. The village is launched again each time
		// because choose returns the screen it opened.
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i], choose(screen, R.id.menuMainImageButton, i).getClass());
			screen = launch();
		}
		// With the seller flag set, the merchant's button opens the same screen as menu option 1.
		prefs.edit().putBoolean("seller", true).commit();
		screen = launch();
		assertEquals(ItemVillageActivity.class, tap(screen, R.id.sellerImageButton).getClass());
	}

	@Test
	public void theSisterAppsAreOfferedInTheStore() {
		VillageActivity village = village();
		tap(village, R.id.otherButton);
		Dialog apps = dialog();
		apps.findViewById(R.id.yayoiButton).performClick();
		Intent store = shadowOf(village).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=net.myojiyurai.myojiYayoi", store.getDataString());
		apps.findViewById(R.id.closeButton).performClick();
		assertFalse(apps.isShowing());
		assertFalse(village.isEvent);
	}

	@Test
	public void menusLeftWithBackLetTheMonthlyReviewRequestCome() {
		register("Tanaka", "Taro", "Hana");
		// 31 days in milliseconds is 2,678,400,000, so the review request is due when the village
		// opens.
		long month = 31L * 24 * 60 * 60 * 1000;
		prefs.edit().putLong("evalDialogTime", System.currentTimeMillis() - month).commit();
		VillageActivity village = (VillageActivity) launch();
		// Each of the three menus is cancelled as if with back, and each cancel must still end the
		// event and restart the timer.
		for (int button : new int[] {R.id.officeRankImageView, R.id.residentButton, R.id.menuMainImageButton}) {
			tap(village, button);
			dialog().cancel();
			idle();
			assertFalse(village.isEvent);
			assertNotNull(village.mTimer);
		}
		Dialog review = waitForDialog("Please rate the game");
		review.findViewById(R.id.reviewButton).performClick();
		assertEquals("market://details?id=net.obdefen.myojiSengokuEn", shadowOf(village).getNextStartedActivity().getDataString());
		review.findViewById(R.id.reviewCloseButton).performClick();
		assertFalse(village.isEvent);
		// Closing the request sets evalDialogTime to about now, which is later than half a month
		// ago.
		assertTrue(prefs.getLong("evalDialogTime", 0) > System.currentTimeMillis() - month / 2);
	}
}
