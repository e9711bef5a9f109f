/*
 * Starts each test with a registered player holding 500 rice and items put straight into
 * MyojiSengokuUserData, opens the owned-items list from the main menu's first entry, and checks
 * what tapping a row leads to: equipping, switching the village into move, break or build mode,
 * gifting, or opening the family list for exile. Results are read back from the user data, the
 * preferences and the village history, whose newest line is at index 0.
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

/** The player's items (ItemOwnActivity) and banishing a family with one (ExpelResidentListActivity). */
public class MyItemsTest extends ItemsTestHost {

	private Activity myItems() {
		return choose(launch(), R.id.menuMainImageButton, 0);
	}

	@Test
	public void aWeaponIsEquippedAndUnequipped() {
		player(500);
		userData.insertItem(data.getItem(3));
		Activity items = myItems();
		tapRow(items, "Plain Katana");
		assertTrue(message().contains("Do you wish to equip the Item?"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The same dialog toggles: the first yes equips and sets the offense effect to 4, the
		// second unequips and returns it to 0.
		assertTrue(texts(items).contains("Offense +4%. (equipped)"));
		assertEquals(4, userData.getFitEffectOffense(), 0);
		tapRow(items, "Plain Katana");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(texts(items).contains("Offense +4%. (unequipped)"));
		assertEquals(0, userData.getFitEffectOffense(), 0);
	}

	@Test
	public void theCarpenterAndTheDemolitionCrewOpenTheVillagesMoveAndBreakModes() {
		player(500);
		userData.insertItem(data.getItem(186));
		userData.insertItem(data.getItem(187));
		Activity items = myItems();
		tapRow(items, "Carpenter");
		Activity village = follow(items);
		assertTrue(texts(village).contains("Tap a building you want to move"));
		items = choose(village, R.id.menuMainImageButton, 0);
		tapRow(items, "Demolition Crew");
		assertTrue(texts(follow(items)).contains("Tap a building to destroy!"));
	}

	@Test
	public void anOwnedBuildingIsBuiltWithoutRice() {
		player(500);
		userData.insertItem(data.getItem(294));
		Activity items = myItems();
		tapRow(items, "Rice Drying Rack");
		assertTrue(message().contains("Do you build it?"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Activity village = follow(items);
		assertTrue(texts(village).contains("Tap an empty area to select a place to build!"));
		// Building from an owned item spends no rice: the item leaves the owned list and becomes a
		// building, and the balance stays 500.
		buildOnTopTile(village);
		assertTrue(userData.isOwnedBuilding(294));
		assertFalse(userData.isOwnedItem(294));
		assertEquals(500, rice());
	}

	@Test
	public void giftsToTheCompanionRaiseSatisfactionAndEveryThirdLevelBringsAReward() {
		player(500);
		userData.insertItem(data.getItem(152), 3);
		Activity items = myItems();
		tapRow(items, "Ming Silk");
		assertTrue(message().contains("Do you give it to your companion?"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().contains("the villagers’ satisfaction level has increased!"));

		// Recording used silks directly raises the count of gifts without spending any of the
		// three owned ones, so each tap below still has a silk to give.
		for (int i = 0; i < 2; i++) {
			userData.insertUsedItem(data.getItem(152));
		}
		tapRow(items, "Ming Silk");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().contains("The villagers’ satisfaction level has increased to 1!"));
		assertEquals("The villagers’ satisfaction level has increased to 1!", ((Map) userData.getVillageHistory().get(0)).get("history"));

		for (int i = 0; i < 5; i++) {
			userData.insertUsedItem(data.getItem(152));
		}
		tapRow(items, "Ming Silk");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The reward's name is taken from the message itself, so the check holds whatever item is
		// given; this third tap gives the last owned silk away.
		String reward = message().replaceAll("(?s).*you have received (.*)!.*", "$1");
		assertTrue(message().contains("The villagers’ satisfaction level has increased to 3, and you have received " + reward + "!"));
		assertEquals("The villagers’ satisfaction level has increased to 3, and you have received " + reward + "!",
				((Map) userData.getVillageHistory().get(0)).get("history"));
		assertFalse(userData.isOwnedItem(152));
		assertEquals(3, prefs.getInt("satisfactionLevel", 0));
	}

	@Test
	public void aFamilyIsBanishedButNotOnesOwn() {
		player(500);
		userData.insertItem(data.getItem(153));
		userData.insertResident("Sato", 3, "0", "0");
		Activity items = myItems();
		tapRow(items, "Exile Order");
		Activity list = follow(items);
		// Population 5 is Sato's 3 plus the 2 of the registered family; the two kinds are those
		// two surnames.
		assertTrue(texts(list).contains("Population:5 Kinds:2"));
		((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		idle();
		// Row 0, tapped above, is the player's own family, which cannot be banished; row 1 is
		// Sato.
		assertTrue(message().contains("You can't banish own family"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(message().contains("Sato family has been banished."));
		// Only the registered family's row remains, and the Exile Order is used up.
		assertEquals(1, userData.getResident().size());
		assertFalse(userData.isOwnedItem(153));
		assertEquals("Sato family has been banished.", ((Map) userData.getVillageHistory().get(0)).get("history"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(VillageActivity.class, follow(list).getClass());
	}
}
