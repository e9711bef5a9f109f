/*
 * Tests the rice field screen, its item shop and the owned-items screen reached from it. Each test
 * sets the player's rice, and some set stored prefs or items, so that the field computes a known
 * amount. Harvests are forced by moving the field's stored harvest time back by whole hours. Each
 * result is checked against rice, the last ledger line or a dialog message.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;

/** The rice field (HarvestActivity), its shop (ItemHarvestActivity) and the ledger reached from it. */
public class RiceFieldTest extends ItemsTestHost {

	/** The field's clock (prefs) as it would stand had the field last been counted the given hours ago. */
	private void countedHoursAgo(String field, double hours) {
		// The key is "harvestTime" plus the field's suffix: "" for the first field, "2" for the
		// second. Hours are converted before the cast, so 1 hour becomes 3,600,000 ms and
		// fractions of an hour still count.
		prefs.edit().putLong("harvestTime" + field, System.currentTimeMillis() - (long) (hours * 3600000)).commit();
	}

	@Test
	public void riceGrownInTheFieldIsHarvested() {
		player(500);
		Activity field = tap(launch(), R.id.harvestButton);
		assertTrue(texts(field).contains("Rice grows 150 Rice an hour. Storage: 1,000 Rice"));

		countedHoursAgo("", 1);
		field.findViewById(R.id.fieldButton).performClick();
		idle();
		// One hour at 150 an hour raises 500 to 650. A second tap at once finds nothing grown and
		// leaves rice at 650.
		assertEquals(650, rice());
		assertEquals("Harvest 150", lastLedger());
		field.findViewById(R.id.fieldButton).performClick();
		idle();
		assertTrue(message().contains("The rice is still growing."));
		assertEquals(650, rice());

		Activity ledger = tap(field, R.id.ineHistoryButton);
		assertTrue(texts(ledger).contains("Harvest(150Rice)"));
		// From the ledger, the main menu button goes back to the rice field screen.
		assertEquals(HarvestActivity.class, tap(ledger, R.id.menuMainImageButton).getClass());
	}

	@Test
	public void riceGrowsWithTheCompanionTheGrowthEffectsAndUpToTheStorehouses() {
		player(0);
		prefs.edit().putString("spouseKind", "3").commit();
		userData.insertUsedItem(data.getItem(490));
		userData.insertBuilding2(data.getItem(216), 0, 0);
		Activity field = tap(launch(), R.id.harvestButton);
		// The companion kind and the two items raise the rate to 115 and storage to 3,000. After
		// 40 hours, 115 × 40 = 4,600, so the harvest is capped at 3,000.
		assertTrue(texts(field).contains("Rice grows 115 Rice an hour (+15%). Storage: 3,000 Rice"));
		countedHoursAgo("", 40);
		field.findViewById(R.id.fieldButton).performClick();
		idle();
		assertEquals(3000, rice());
	}

	@Test
	public void riceFieldItemsAreBoughtByQuantityAndUsedToGrowRiceFaster() {
		player(1000);
		Activity shop = tap(tap(launch(), R.id.harvestButton), R.id.itemHarvestButton);
		tapRow(shop, "Straw Compost");
		// Non-numeric input is refused, 4 units cost more than the 1,000 rice held, and 2 units
		// take 600, which leaves 400.
		enter("x");
		assertTrue(message().contains("Please input more than 1."));
		tapRow(shop, "Straw Compost");
		enter("4");
		assertTrue(message().contains("You don’t have enough rice"));
		tapRow(shop, "Straw Compost");
		enter("2");
		assertEquals(400, rice());
		assertEquals("Straw Compost(2) -600", lastLedger());

		Activity items = tap(tap(shop, R.id.menuMainImageButton), R.id.itemOwnButton);
		assertTrue(texts(items).contains("Straw Compost x2"));
		tapRow(items, "Straw Compost");
		enter("a");
		assertTrue(message().contains("Please input number."));
		tapRow(items, "Straw Compost");
		enter("3");
		// Asking to use 3 when only 2 are owned is refused; using 1 leaves 1 owned.
		assertTrue(message().contains("over quote"));
		tapRow(items, "Straw Compost");
		enter("1");
		assertTrue(texts(items).contains("Straw Compost x1"));
		Activity field = tap(items, R.id.menuMainImageButton);
		// Using one compost raises the rate to 165, which is 150 plus 10%.
		assertTrue(texts(field).contains("Rice grows 165 Rice an hour (+10%)"));
	}

	@Test
	public void theSecondRiceFieldIsBoughtOnceAndHarvestedOnItsOwn() {
		player(40000);
		Activity field = tap(launch(), R.id.harvestButton);
		// The second field's tab stays hidden until that field is bought.
		assertEquals(View.GONE, field.findViewById(R.id.fieldTabButton).getVisibility());
		Activity shop = tap(field, R.id.itemHarvestButton);
		tapRow(shop, "Second Rice Field");
		assertTrue(message().contains("Purchase for 30,000 Rice each?"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().contains("you can change Rice Field2 screen."));
		// 40,000 rice minus the price of 30,000 leaves 10,000; a second purchase is refused.
		assertEquals(10000, rice());
		assertEquals("Second Rice Field -30000", lastLedger());
		tapRow(shop, "Second Rice Field");
		assertTrue(message().contains("You have already got this item"));

		field = tap(shop, R.id.menuMainImageButton);
		countedHoursAgo("2", 2);
		field.findViewById(R.id.fieldTabButton).performClick();
		field.findViewById(R.id.fieldButton).performClick();
		idle();
		// Two hours on the second field at 150 an hour give 300, so rice becomes 10,300. The
		// ledger names that field.
		assertEquals(10300, rice());
		assertEquals("Harvest(Rice Field2) 300", lastLedger());
		field.findViewById(R.id.fieldTabButton).performClick();
		// Switching back shows the first field empty, since only the second field was harvested.
		assertTrue(texts(field).contains("Rice Field\n0 / 1,000 Rice"));
	}

	@Test
	public void riceFieldItemsNeedTheMerchantOrTheirBuilding() {
		player(20000);
		Activity shop = tap(tap(launch(), R.id.harvestButton), R.id.itemHarvestButton);
		tapRow(shop, "Harvest Prayer");
		assertTrue(message().contains("A merchant is not in town"));
		tapRow(shop, "Seaweed Fertilizer");
		assertTrue(message().contains("You need Rice Drying Rack to get this item."));

		// The merchant flag and the drying-rack building unlock both items, and the shop is
		// reopened so that it reads the new state.
		prefs.edit().putBoolean("seller", true).commit();
		userData.insertBuilding(data.getItem(294), 0, 0);
		shop = tap(tap(shop, R.id.menuMainImageButton), R.id.itemHarvestButton);
		assertTrue(texts(shop).contains("Rice Field Item(a merchant is in town)"));
		tapRow(shop, "Harvest Prayer");
		enter("1");
		tapRow(shop, "Seaweed Fertilizer");
		enter("1");
		// 20,000 minus 12,000 and 2,500 leaves 5,500, and both items are then owned.
		assertEquals(20000 - 12000 - 2500, rice());
		assertTrue(userData.isOwnedItem(587) && userData.isOwnedItem(582));
	}
}
