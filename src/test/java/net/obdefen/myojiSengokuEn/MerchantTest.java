/*
 * Drives the merchant, trade and financials screens through their list rows and quantity dialogs.
 * Each test starts from player(...) so the rice balance is known, then checks the balance, the
 * rice ledger and the owned items that MyojiSengokuUserData reports afterwards. Every screen is
 * reached through the main menu, whose entry 1 opens the merchant, 3 the trade list and 4 the
 * financials.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;

/** Buying from the merchant (ItemVillageActivity), trading (ItemChangeActivity) and the village financials. */
public class MerchantTest extends ItemsTestHost {

	@Test
	public void itemsAreBoughtByQuantityAndShownInTheFinancials() {
		player(5000);
		Activity shop = choose(launch(), R.id.menuMainImageButton, 1);
		tapRow(shop, "Plain Katana");
		// A non-numeric quantity is refused with the minimum-quantity message; the trade screen
		// below answers the same kind of input with a different message.
		enter("abc");
		assertTrue(message().contains("Please input more than 1."));
		tapRow(shop, "Plain Katana");
		// Four katanas would cost 5600 (1400 each, as the 2200 left after two shows), more than
		// the 5000 held.
		enter("4");
		assertTrue(message().contains("You don’t have enough rice"));
		tapRow(shop, "Plain Katana");
		enter("2");
		// 5000 - 2 x 1400 = 2200, and the financials below list the same 2800 spent.
		assertEquals(2200, rice());
		assertTrue(texts(shop).contains("2200Rice"));
		assertTrue(userData.isOwnedItem(3));

		Activity financials = choose(tap(shop, R.id.menuMainImageButton), R.id.menuMainImageButton, 4);
		assertTrue(texts(financials).contains("Plain Katana(2)(-2800Rice)"));
		assertTrue(texts(financials).contains(" 2200Rice"));
		assertEquals(VillageActivity.class, tap(financials, R.id.menuMainImageButton).getClass());
	}

	@Test
	public void oneCarpenterIsBoughtAndNoSecond() {
		player(6000);
		Activity shop = choose(launch(), R.id.menuMainImageButton, 1);
		// The Carpenter is sold singly, so a yes/no dialog replaces the quantity dialog; 6000 -
		// 5000 leaves 1000.
		tapRow(shop, "Carpenter");
		assertTrue(message().contains("Purchase for 5,000 Rice each?"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1000, rice());
		assertEquals("Carpenter -5000", lastLedger());
		tapRow(shop, "Carpenter");
		assertTrue(message().contains("You have already got this item"));
	}

	@Test
	public void aBoughtBuildingGoesToTheVillageAndIsPaidForWhenPlaced() {
		player(2000);
		Activity shop = choose(launch(), R.id.menuMainImageButton, 1);
		tapRow(shop, "Rice Drying Rack");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Activity village = follow(shop);
		assertTrue(texts(village).contains("Tap an empty area to select a place to build!"));
		// Buying a building only sends the player to place it; no rice is spent until
		// buildOnTopTile, which takes 1500 and leaves 500.
		assertEquals(2000, rice());

		buildOnTopTile(village);
		assertEquals(500, rice());
		assertTrue(userData.isOwnedBuilding(294));
		assertEquals("Rice Drying Rack -1500", lastLedger());
	}

	@Test
	public void theMerchantsChecksAndSections() {
		player(600000);
		Activity shop = choose(launch(), R.id.menuMainImageButton, 1);
		tapRow(shop, "Famed Katana");
		assertTrue(message().contains("A merchant is not in village"));
		tapRow(shop, "Noh Mask");
		assertTrue(message().contains("You need Noh Stage to get this item."));
		tapRow(shop, "Land Grant");
		assertTrue(message().contains("if you have been appointed as the Shogun."));

		// Rank 297 is the one MyojiSengokuDataTest reads as Shogun; with the seller flag set and
		// the building added on the second map, reopening the shop re-runs its checks.
		prefs.edit().putBoolean("seller", true).putInt("officeRank", 297).commit();
		userData.insertBuilding2(data.getItem(451), 0, 0);
		shop = choose(tap(shop, R.id.menuMainImageButton), R.id.menuMainImageButton, 1);
		assertTrue(texts(shop).contains("Village Item(a merchant is in village)"));
		tapRow(shop, "Great Castle Town");
		assertTrue(message().contains("if this village has over 500 people."));
		tapRow(shop, "Land Grant");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(userData.isOwnedItem(574));
		tapRow(shop, "Famed Katana");
		enter("1");
		// The Land Grant's 500000 and one Famed Katana's 20600 both come off the 600000.
		assertEquals(600000 - 500000 - 20600, rice());

		ListView list = shop.findViewById(R.id.listView);
		int[] sections = {R.id.armsButton, R.id.buildingButton, R.id.otherItemButton};
		String[] kinds = {"2", "4", "5"};
		// Each section button must scroll the list so that its first visible row is the first row
		// of that kind: the row above it, if any, is of another kind.
		for (int i = 0; i < sections.length; i++) {
			shop.findViewById(sections[i]).performClick();
			idle();
			assertEquals(kinds[i], ((Map) list.getAdapter().getItem(list.getFirstVisiblePosition())).get("item_kind"));
			int before = list.getFirstVisiblePosition() - 1;
			assertFalse(before >= 0 && kinds[i].equals(((Map) list.getAdapter().getItem(before)).get("item_kind")));
		}
	}

	@Test
	public void ownedItemsAreTradedForHalfTheirPrice() {
		// Trading pays 700 each, half the 1400 purchase price: two katanas take 500 to 1900, and
		// asking for four of the three owned is refused.
		player(500);
		userData.insertItem(data.getItem(3), 3);
		userData.insertItem(data.getItem(29));
		Activity trade = choose(launch(), R.id.menuMainImageButton, 3);
		assertTrue(texts(trade).contains("Plain Katana x3\nTrade for 700 Rice each"));
		tapRow(trade, "Plain Katana");
		enter("z");
		assertTrue(message().contains("Please input number."));
		tapRow(trade, "Plain Katana");
		enter("4");
		assertTrue(message().contains("over quote"));
		tapRow(trade, "Plain Katana");
		enter("2");
		assertEquals(1900, rice());
		assertEquals("Plain Katana(2) 1400", lastLedger());
		assertTrue(texts(trade).contains("Plain Katana x1"));
		tapRow(trade, "Golden Tea Room");
		assertTrue(message().contains("This item cannot be traded."));
	}
}
