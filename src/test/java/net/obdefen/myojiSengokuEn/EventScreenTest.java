/*
 * Checks what each event screen writes into the player's saved state when it is started directly.
 * Each test makes a new player with player(), then adds the buildings or items that event needs.
 * Tapping Next once runs the event, and the test then reads item counts, the satisfactionLevel
 * preference, rice points, the rice ledger and village history. owned and result read state the
 * event has just written. Where a test checks the way back, it closes the dialog and then expects
 * the village screen to be the next one started.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;

/**
 * The event screens the village opens once its check has announced them (VillageEventTest runs that
 * path), started here as the village starts them: the first Next gives, the second goes back to the village.
 */
public class EventScreenTest extends EventHost {

	/**
	 * Scans the user's item rows and matches item_id against the id's decimal string, returning
	 * that row's item_count; an item never stored counts as 0.
	 */
	int owned(int itemId) {
		for (Object row : user().getItems()) {
			if (((Map) row).get("item_id").equals(Integer.toString(itemId))) {
				return Integer.parseInt(((Map) row).get("item_count").toString());
			}
		}
		return 0;
	}

	/**
	 * Needs a dialog on screen, because dialog() returns null otherwise and this call then fails.
	 */
	String result() {
		return texts(dialog().getWindow().getDecorView());
	}

	@Test
	public void villagersBringAGiftForEachOfTheirBuildings() {
		player();
		// Each row holds the screen, the building id placed, the gift item id expected and the
		// line of text expected.
		Object[][] gifts = {
				{DangoActivity.class, 260, 317, "You have received some deluxe dango!"},
				{FruitsActivity.class, 212, 421, "You have received fruit from the villager!"},
				{WellActivity.class, 324, 318, "You have received well water from the villager!"},
				{VegetableActivity.class, 325, 319, "You have received vegetable from village field from the villager!"},
				{OrangeActivity.class, 576, 578, "You have received mandarin oranges from the villager!"},
				{PeachActivity.class, 577, 579, "You have received peaches from the villager!"}};
		for (int i = 0; i < gifts.length; i++) {
			// one building on each map
			user().insertBuilding(data().getItem((Integer) gifts[i][1]), i, 0);
			// The same building goes on both maps, so each event should hand over two gifts.
			user().insertBuilding2(data().getItem((Integer) gifts[i][1]), i, 0);
			Activity screen = start((Class<? extends Activity>) gifts[i][0]);
			tap(screen, R.id.nextButton);
			// texts() ends every line with a newline, so the appended "\n" makes the expected text
			// the end of a line.
			assertTrue(texts(screen).contains(gifts[i][3] + "\n"));
			assertTrue(result().contains(gifts[i][3] + "\n"));
			int itemId = (Integer) gifts[i][2];
			// The vegetable gift is counted across ids 319 to 322, so one 319 and one 321 still
			// make the expected 2.
			int count = itemId == 319 ? owned(319) + owned(320) + owned(321) + owned(322) : owned(itemId);
			assertEquals(gifts[i][0].toString(), 2, count);
			// The gift dialog has to be closed before the second Next, which must start the
			// village screen.
			dialog().findViewById(R.id.okButton).performClick();
			screen.findViewById(R.id.nextButton).performClick();
			assertEquals(VillageActivity.class.getName(), opened(screen));
		}
	}

	@Test
	public void theTeaPartyAndTheNohPlayRaiseSatisfaction() {
		// a tea house and a European temple: satisfaction 50
		player();
		user().insertBuilding(data().getItem(134), 0, 0);
		user().insertBuilding(data().getItem(174), 1, 0);
		Activity tea = start(TeaActivity.class);
		assertTrue(texts(tea).contains("My name is Furuta Oribe."));
		tap(tea, R.id.nextButton);
		assertTrue(history("Furuta Oribe held tea party.", "29"));
		assertEquals("The villagers’ satisfaction level has increased to 1!", message(dialog()));
		assertEquals(1, prefs.getInt("satisfactionLevel", 0));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// The second Next returns the village because tap() follows whatever screen the tea screen
		// starts.
		assertEquals(VillageActivity.class, tap(tea, R.id.nextButton).getClass());

		// a Noh stage with its mask, a palace and a bamboo grove: 295, then 345 after the play
		user().insertBuilding(data().getItem(149), 2, 0);
		user().insertBuilding(data().getItem(160), 3, 0);
		user().insertBuilding(data().getItem(36), 4, 0);
		user().insertItem(data().getItem(154));
		Activity noh = start(NoActivity.class);
		tap(noh, R.id.nextButton);
		assertTrue(history("A Noh performance will be held at your village", "27"));
		assertTrue(result().contains("The villagers’ satisfaction level has increased to 3, and you have received "));
		assertEquals(3, prefs.getInt("satisfactionLevel", 0));
		// The play's reward may be any one of items 29 to 36, so the test sums them and expects
		// exactly one.
		int rewards = 0;
		for (int id = 29; id <= 36; id++) {
			rewards += owned(id);
		}
		assertEquals(1, rewards);
	}

	@Test
	public void theTributeClassBringsRiceForEachHall() {
		player();
		user().insertBuilding(data().getItem(573), 0, 0);
		user().insertBuilding2(data().getItem(573), 0, 0);
		Activity screen = start(TaxGroupActivity.class);
		tap(screen, R.id.nextButton);
		// 4500 and a part of the population (2) for each hall
		long rice = IneCrypt.getInePoints(app) - 500;
		assertTrue(rice >= 9000 && rice <= 9002);
		assertTrue(texts(screen).contains("You’ve received " + rice + " Rice from the tribute class!"));
		// The test expects this payout to be the ledger's first row, with the amount stored as a
		// string.
		Map ledger = (Map) user().getIneUseHistory().get(0);
		assertEquals("the tribute class", ledger.get("item_name"));
		assertEquals(Long.toString(rice), ledger.get("ine"));
		assertTrue(history("You’ve received rice from the tribute class!", "15"));
	}

	@Test
	public void aVillagersGiftIsSharedOnLine() throws Exception {
		player();
		installLine();
		Activity screen = start(VillagerActivity.class);
		tap(screen, R.id.nextButton);
		// The first item row is read as the villager's gift, and any id from 219 to 254 is
		// accepted.
		Map gift = (Map) user().getItems().get(0);
		int id = Integer.parseInt(gift.get("item_id").toString());
		assertTrue(id >= 219 && id <= 254);
		String text = "You have received " + gift.get("item_name") + " from the villager!";
		assertTrue(history(text, "15"));
		dialog().findViewById(R.id.okButton).performClick();
		screen.findViewById(R.id.lineButton).performClick();
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shared.getAction());
		assertEquals("line://msg/text/" + java.net.URLEncoder.encode("【Sengoku Village】" + text
				+ " https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn ", "utf-8"), shared.getData().toString());
	}

	@Test
	public void aFamousVisitorSettlesWhereThereIsRoom() {
		player();
		// The visitor's family name, given name and id reach the screen only through these extras.
		Activity screen = start(new Intent(app, ComeFamousActivity.class).putExtra("myoji", "Honda")
				.putExtra("namae", "Tadakatsu").putExtra("comeFamousId", 2));
		tap(screen, R.id.nextButton);
		assertEquals("Honda has joined your village", message(dialog()));
		// One new member of the Honda family, and the visitor's id saved to preferences.
		assertEquals(1, user().getMyojiPopulation("Honda"));
		assertEquals(2, prefs.getInt("comeFamousId", 0));
		// the text the village looks for when it back-fills the recruits' history
		assertTrue(history("Honda Tadakatsu has joined your village!", "18"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(VillageActivity.class, follow(screen).getClass());
	}
}
