/*
 * Tests the village's timed events. Each test hands village() a setup that stores timers,
 * residents or items, so that a given event falls due at the village's check. It then answers the
 * event's dialogs or screens in order. Results are checked in prefs, rice, population and the
 * village history with its kind code. Some tests leave isEvent false at the end, showing that no
 * event is still running.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;

/**
 * The village's timed events: each comes when the village's 5-second check finds its stored time
 * passed, on the state the game would have by then.
 */
public class VillageEventTest extends EventHost {

	@Test
	public void aNewPlayerGetsNoBonusOnTheFirstDayAndMeetsTheMerchant() {
		VillageActivity village = village(() -> { });
		// A boot ten minutes old, with no stored bonus date, gives the merchant without a bonus.
		prefs.edit().putLong("bootTime", now() - 10 * MINUTE).commit();
		// the screen goes off and on again before the first check
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(village);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(village);
		// The merchant's button appears even though the screen was paused and resumed before the
		// first check.
		waitFor(() -> village.findViewById(R.id.sellerImageButton).getVisibility() == View.VISIBLE);
		assertTrue(prefs.getBoolean("seller", false));
		assertNull(dialog());
		// The bonus date is set to today, but rice stays at 500.
		assertEquals(date(0), prefs.getInt("loginBonusDate", 0));
		assertEquals(500, IneCrypt.getInePoints(app));
	}

	@Test
	public void theDailyLoginBonusComesToANewVillage() {
		VillageActivity village = village(() -> prefs.edit().putInt("loginBonusDate", date(-DAY)).commit());
		int day = Calendar.getInstance().get(Calendar.DATE);
		// The bonus is 3,000 on the 1st and 15th of the month and 500 on other days. The ledger
		// marks it as use kind "2".
		long bonus = day == 1 || day == 15 ? 3000 : 500;
		Dialog dialog = waitForDialog("You have received " + bonus + " Rice! (");
		assertEquals(500 + bonus, IneCrypt.getInePoints(app));
		assertEquals("2", ((Map) user().getIneUseHistory().get(0)).get("use_kind"));
		assertEquals(date(0), prefs.getInt("loginBonusDate", 0));
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		// a village of 2 gets no villager's visit
		assertNull(dialog());
		assertFalse(village.isEvent);
	}

	@Test
	public void aFamilyRevolts() {
		village(() -> user().insertResident("Suzuki", 4, "1", "0"));
		press(waitForDialog("The Suzuki family have revolted"), AlertDialog.BUTTON_NEGATIVE);
		Dialog loss = dialog();
		String[] words = message(loss).split(" ");
		// The loss message's fourth and ninth words hold the rice and the people lost. If the rice
		// word were 50, rice would end at 450.
		int rice = Integer.parseInt(words[3]), people = Integer.parseInt(words[8]);
		assertTrue(rice >= 10 && rice <= 99 && people >= 1 && people <= 4);
		assertTrue(history("The Suzuki family have revolted", "24"));
		assertEquals("Revolted", ((Map) user().getIneUseHistory().get(0)).get("item_name"));
		press(loss, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(500 - rice, IneCrypt.getInePoints(app));
		assertEquals(4 - people, user().getMyojiPopulation("Suzuki"));
		// The revolt moves the last rising time to within the last two days.
		assertTrue(prefs.getLong("lastCommingUpTime", 0) > now() - 2 * DAY);
	}

	@Test
	public void aVillageOfOneFamilyHasNoRevoltAndItsEventsComeOn() {
		// the own family grew to 6 (more than 5: a villager may visit after the bonus, every third day)
		VillageActivity village = village(() -> {
			user().insertResident("Tanaka", 4, "1", "1");
			prefs.edit().putInt("loginBonusDate", date(-DAY)).commit();
		});
		press(waitForDialog("Rice! (Login bonuses)"), AlertDialog.BUTTON_NEGATIVE);
		// With no revolt, the rising time is still stored, at about the current time.
		assertTrue(prefs.getLong("lastCommingUpTime", 0) > now() - MINUTE);
		if (date(0) % 3 == 0) {
			answer(village, "A villager has arrived", VillagerActivity.class);
		} else {
			assertNull(dialog());
		}
	}

	@Test
	public void aTravellingFamilySettles() {
		VillageActivity village = village(() -> prefs.edit().putLong("visitTime", now() - 21 * MINUTE).commit());
		Dialog visit = waitForDialog("has arrived from a neighbouring village");
		// Takes the surname from the message's second group.
		String myoji = message(visit).replaceAll("^The (prestigious|rare)? family of (.+) has arrived.*", "$2");
		press(visit, AlertDialog.BUTTON_POSITIVE);
		assertEquals("The " + myoji + " family have joined your village!", message(dialog()));
		assertEquals(1, user().getMyojiPopulation(myoji));
		// The family joins with one person, is logged with history kind 16, and the visit timer
		// restarts.
		assertTrue(history("The " + myoji + " family have joined your village!", "16"));
		assertTrue(prefs.getLong("visitTime", 0) > now() - MINUTE);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(village.isEvent);
	}

	@Test
	public void aTravellingFamilyFindsNoHouse() {
		// the house is full and 500 rice does not build another
		VillageActivity village = village(() -> {
			user().insertResident("Suzuki", 3, "1", "0");
			prefs.edit().putLong("visitTime", now() - 21 * MINUTE).commit();
		});
		press(waitForDialog("has arrived from a neighbouring village"), AlertDialog.BUTTON_POSITIVE);
		Dialog offer = dialog();
		// Accepting the offer to build fails for lack of rice, and the housing offer returns.
		// Declining it sends the family away, leaving population at 5 (2 plus 3) and rice at 500.
		assertTrue(message(offer).startsWith("There’s not enough housing"));
		press(offer, AlertDialog.BUTTON_POSITIVE);
		press(waitForDialog("You don’t have enough rice"), AlertDialog.BUTTON_NEGATIVE);
		press(waitForDialog("There’s not enough housing"), AlertDialog.BUTTON_NEGATIVE);
		press(waitForDialog("hobbled on back"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(5, user().getPopulation());
		assertEquals(500, IneCrypt.getInePoints(app));
		assertFalse(village.isEvent);
	}

	@Test
	public void visitorsComeInTurn() {
		// a village of 1200 at court rank 100 that has conquered a neighbour and had a revolt lately
		Activity village = village(() -> {
			// 1,198 settlers plus the starting 2 make 1,200. Each timer is set past its due time,
			// so the visitors come one after another, each from the previous screen's next button.
			user().insertResident("Suzuki", 1198, "1", "0");
			user().insertAroundVillage(2, "Saito", "2");
			prefs.edit().putInt("officeRank", 100).putLong("lastCommingUpTime", now())
					.putLong("imperialTime", now() - 15 * DAY).putLong("comeOverTime", now() - 15 * DAY)
					.putLong("southSeaTime", now() - 31 * DAY).putLong("missionaryTime", now() - 51 * DAY)
					.putLong("taxTime", now() - 31 * DAY).commit();
		});
		Activity screen = answer(village, "A messenger from the Imperial Court has arrived", ImperialActivity.class);
		int promotions = user().getOfficeRankHistory().size();
		// Recreating the court screen must not add a second promotion.
		screen = recreate(screen);
		assertEquals(promotions, user().getOfficeRankHistory().size());
		String rank = data().getByRank(101);
		assertEquals(101, prefs.getInt("officeRank", 0));
		assertEquals(rank, ((Map) user().getOfficeRankHistory().get(0)).get("office_rank_name"));
		tap(screen, R.id.nextButton);
		assertTrue(history("You have been appointed to the Official Court Rank of " + rank + "!", "13"));
		assertTrue(prefs.getLong("imperialTime", 0) > now() - MINUTE);

		screen = recreate(answer(tap(screen, R.id.nextButton), "Dutchmen have arrived", ComeOverActivity.class));
		// The Dutch visit adds a single increase item, id 175.
		assertEquals(1, user().getIncreaseItems().size());
		assertEquals("175", ((Map) user().getIncreaseItems().get(0)).get("item_id"));
		tap(screen, R.id.nextButton);
		assertTrue(history("Dutchmen have arrived", "14"));

		screen = answer(tap(screen, R.id.nextButton), "A European has arrived", SouthSeaActivity.class);
		tap(screen, R.id.nextButton);
		assertTrue(user().isOwnedItem(200));
		dialog().findViewById(R.id.okButton).performClick();

		screen = answer(tap(screen, R.id.nextButton), "A missionary has arrived", MissionaryActivity.class);
		tap(screen, R.id.nextButton);
		assertTrue(user().isOwnedItem(174));
		dialog().findViewById(R.id.okButton).performClick();

		screen = answer(tap(screen, R.id.nextButton), "A messenger has arrived from a conquered country", TaxActivity.class);
		tap(screen, R.id.nextButton);
		// The conquered country's tax raises 500 rice to 1,500, and the last next button returns
		// to the village.
		assertEquals(1500, IneCrypt.getInePoints(app));
		dialog().findViewById(R.id.okButton).performClick();
		assertEquals(VillageActivity.class, tap(screen, R.id.nextButton).getClass());
		assertTrue(prefs.getLong("taxTime", 0) > now() - MINUTE);
	}

	@Test
	public void aFestivalOnTheSecondMapCountsItsSatisfactionOnce() {
		// map 2 holds a festival shrine and a palace: satisfaction 110, level 1, before the festival
		VillageActivity village = village(() -> {
			user().insertBuilding2(data().getItem(194), 0, 0);
			user().insertBuilding2(data().getItem(160), 1, 0);
			prefs.edit().putInt("satisfactionLevel", 1).putLong("festivalTime", now() - 11 * DAY).commit();
		});
		Activity festival = answer(village, "A festival is being held in your village", FestivalActivity.class);
		tap(festival, R.id.nextButton);
		assertTrue(history("A festival is being held in your village", "27"));
		// 110 + 25 stays at level 1
		assertNull(dialog());
		// The festival changes no level and opens no dialog.
		assertEquals(1, prefs.getInt("satisfactionLevel", 0));
	}

	@Test
	public void aFamousVisitorSettlesInANewHouse() {
		// Sanada Yukimura joined before; the village is full and has rice for a house
		VillageActivity village = village(() -> {
			user().insertResident("Suzuki", 3, "1", "0");
			user().insertVillageHistory("Sanada Yukimura has joined your village!", "18");
			// 2,500 rice pays for a house and leaves 500, as checked below.
			IneCrypt.setInePoints(app, 2500);
			prefs.edit().putInt("comeFamousId", 1).putLong("comeFamousTime", now() - 15 * DAY)
					.putLong("lastCommingUpTime", now()).commit();
		});
		Activity famous = answer(village, "Honda Tadakatsu has arrived", ComeFamousActivity.class);
		assertTrue(texts(famous).contains("Honda Tadakatsu has arrived"));
		tap(famous, R.id.nextButton);
		assertTrue(message(dialog()).startsWith("There’s not enough housing"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		village = (VillageActivity) follow(famous);
		tapTile(village, 0, 0);
		// Placing the house at tile 0,0 lets the visitor settle.
		tap(village, R.id.putButton);
		assertEquals("The Honda family have joined your village!", message(dialog()));
		assertEquals(1, user().getMyojiPopulation("Honda"));
		assertEquals(500, IneCrypt.getInePoints(app));
		// The famous visitor id moves on to 2.
		assertEquals(2, prefs.getInt("comeFamousId", 0));
		List histories = user().getVillageHistory();
		int famousLines = 0;
		for (Object row : histories) {
			// Kind 18 rows are counted so that the seeded line plus the new one make exactly 2.
			famousLines += "18".equals(((Map) row).get("kind")) ? 1 : 0;
		}
		assertEquals(2, famousLines);
		assertTrue(history("Honda Tadakatsu has joined your village!", "18"));
	}
}
