/*
 * Tests invasions of the player's village, run on BattleActivity and on ChinaBattleActivity, the
 * Ming variant. Each test prepares the player's data, opens the battle, fights or flees, and then
 * checks the dialogs shown, the rice held through IneCrypt, the population and the village
 * history. All tests share state through user(), prefs and IneCrypt, so every check reads what the
 * steps before it wrote. The helpers carry that flow: equipEveryWeapon arms the player, fight
 * starts a battle and waits for its end text, panel reaches the victory panel's buttons, match
 * checks a dialog's whole message against a pattern, and lastRice reads the newest rice ledger
 * entry.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;

/** The invasions: the village's defence fights on a real 1.5-second timer until one side's gauge is empty. */
public class BattleTest extends EventHost {

	/** Equips every weapon of item.csv, as a player who bought them all. */
	void equipEveryWeapon() {
		// item.csv is tab-separated, with the item id in column 1. Only rows with "2" in column 4
		// and "3" in column 7 are taken, and each is both inserted and fitted with "1". A row with
		// fewer than eight fields throws, and the catch below turns that into a failure.
		try (BufferedReader csv = new BufferedReader(new InputStreamReader(app.getAssets().open("item.csv")))) {
			for (String line; (line = csv.readLine()) != null; ) {
				String[] field = line.split("\t");
				if (field[4].equals("2") && field[7].equals("3")) {
					user().insertItem(data().getItem(Integer.parseInt(field[1])));
					user().fitItem(Integer.parseInt(field[1]), "1");
				}
			}
		} catch (Exception e) {
			// Any failure here fails the test with the cause attached: a missing asset, a short
			// row or an id that is not a number.
			throw new AssertionError(e);
		}
	}

	/** Starts the fight and waits for its end: the words of the victory panel or of the defeat dialog. */
	static void fight(Activity battle, String end) {
		battle.findViewById(R.id.startButton).performClick();
		// && binds tighter than ||, so dialog() is null-checked before its window is read. The
		// victory text sits in the activity's own views, while the defeat text sits in a dialog's
		// decor view.
		await(() -> texts(battle).contains(end) || dialog() != null && texts(dialog().getWindow().getDecorView()).contains(end));
	}

	/** The victory panel's views: its text, the Twitter, Facebook and LINE buttons, and OK. */
	static View panel(Activity battle, int child) {
		ViewGroup frame = battle.findViewById(R.id.frameLayout);
		// The victory panel is taken to be the last child added to the frame layout. Its child
		// index picks the view: 0 is the text, 1 to 3 are the share buttons and 4 is OK.
		return ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(child);
	}

	/**
	 * matches() needs the whole message to fit the pattern, not just a part of it. A failing
	 * message is shown as the assertion text, and the matcher is returned so callers can read its
	 * groups.
	 */
	static Matcher match(String regex, Dialog dialog) {
		Matcher matcher = Pattern.compile(regex).matcher(message(dialog));
		assertTrue(message(dialog), matcher.matches());
		return matcher;
	}

	Map lastRice() {
		// The entry at index 0 is read as the one the step just before wrote.
		return (Map) user().getIneUseHistory().get(0);
	}

	@Test
	public void anInvasionIsBeatenWithEveryWeaponEquipped() throws Exception {
		Activity village = village(() -> {
			equipEveryWeapon();
			// Both values are set inside the village's setup, before it opens, so the village
			// opens with the invasion announcement that the next line waits for.
			prefs.edit().putLong("lastBootTime", now() - DAY).putLong("battleTime", now() - 16 * MINUTE).commit();
		});
		press(waitForDialog("The enemy have appeared at your village"), AlertDialog.BUTTON_POSITIVE);
		BattleActivity battle = (BattleActivity) follow(village);
		// Opening the battle resets battleTime to the present.
		assertTrue(prefs.getLong("battleTime", 0) > now() - MINUTE);
		assertTrue(texts(battle).contains("Enemy information:" + battle.enemyMyoji + " family, "));

		// the equipped items
		battle.findViewById(R.id.villageTextView).performClick();
		ListView items = dialog().findViewById(R.id.listView);
		// One entry per equipped item; the first is the plain tanto, which gives +2% offense.
		assertEquals(67, items.getAdapter().getCount());
		assertTrue(texts(items.getAdapter().getView(0, null, items)).startsWith("Plain Tanto x1\nA weapon. Offense +2%."));
		dialog().findViewById(R.id.okButton).performClick();

		fight(battle, "Victory!!");
		// The second argument is the history kind code that the entry must carry.
		assertTrue(history("You’ve defeated the " + battle.enemyMyoji + " family", "10"));
		String shared = "【Sengoku Village】You’ve defeated the " + battle.enemyMyoji + " family!! "
				+ "https://play.google.com/store/apps/details?id=net.obdefen.myojiSengokuEn";
		panel(battle, 1).performClick();
		// The shared text and the hashtag are URL-encoded as UTF-8. opened() joins the intent's
		// action and data with a space, as the expected strings show.
		assertEquals(Intent.ACTION_VIEW + " https://twitter.com/intent/tweet?text="
				+ java.net.URLEncoder.encode(shared + " #SengokuVillage", "utf-8"), opened(battle));
		panel(battle, 2).performClick();
		assertTrue(opened(battle).startsWith(Intent.ACTION_VIEW + " https://www.facebook.com/dialog/feed?"));
		panel(battle, 3).performClick();
		// Without the messaging app installed, the first tap shows a not-found notice. After
		// installLine, the same tap opens the app's intent.
		press(waitForDialog("LINE app not found"), AlertDialog.BUTTON_POSITIVE);
		installLine();
		panel(battle, 3).performClick();
		assertTrue(opened(battle).startsWith(Intent.ACTION_VIEW + " line://msg/text/"));

		panel(battle, 4).performClick();
		Dialog reward = dialog();
		// The reward is chosen at random, so both outcomes are accepted: rice left behind, or a
		// family asking to join.
		if (message(reward).contains(" have left ")) {
			long rice = Long.parseLong(match(".* people from the .* family have left (\\d+) Rice", reward).group(1));
			assertEquals("Victory", lastRice().get("item_name"));
			press(reward, AlertDialog.BUTTON_NEGATIVE);
			// The village starts with 500 rice, and the rice left is added only once the dialog is
			// closed. For example, 37 rice left gives 537.
			assertEquals(500 + rice, IneCrypt.getInePoints(app));
		} else {
			// a family of 1 to 3 asks to join, and the house for 5 has room
			press(reward, AlertDialog.BUTTON_POSITIVE);
			assertEquals("The " + battle.enemyMyoji + " family have joined your village!", message(dialog()));
			// The joining family adds enemyNum people to the two residents the village starts
			// with.
			assertEquals(2 + battle.enemyNum, user().getPopulation());
			assertTrue(history("The " + battle.enemyMyoji + " family have joined your village!", "18"));
			press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		}
		// Closing the join notice returns the player to the village.
		assertEquals(VillageActivity.class, follow(battle).getClass());
	}

	@Test
	public void aBeatenFamilyMayAskToJoinAFullVillage() {
		// every weapon, a full house and rice for another; the game opens the battle from the village's announcement
		player();
		equipEveryWeapon();
		// Three more residents fill the starting house, so a family that wants to join finds no
		// room.
		user().insertResident("Suzuki", 3, "1", "0");
		// 2500 rice covers the 2000 that the extra house placed below costs.
		IneCrypt.setInePoints(app, 2500);
		// Battles repeat until one ends in a join request instead of rice. The assertion stops the
		// loop after 40 wins.
		for (int i = 0; ; i++) {
			assertTrue("no beaten family asked to join in 40 wins", i < 40);
			BattleActivity battle = start(BattleActivity.class);
			fight(battle, "Victory!!");
			// The balance is read before the reward is taken, so each rice win can be added to the
			// running total.
			long rice = IneCrypt.getInePoints(app);
			panel(battle, 4).performClick();
			Dialog reward = dialog();
			if (message(reward).contains(" have left ")) {
				rice += Long.parseLong(match(".* have left (\\d+) Rice", reward).group(1));
				press(reward, AlertDialog.BUTTON_NEGATIVE);
				assertEquals(rice, IneCrypt.getInePoints(app));
				// Declining after a rice reward goes straight back to the village, and the loop
				// starts a new battle.
				assertEquals(VillageActivity.class.getName(), opened(battle));
				continue;
			}
			String enemy = battle.enemyMyoji;
			// The expected size of the enemy family after joining is its current count in the
			// village plus the number of newcomers.
			int people = user().getMyojiPopulation(enemy) + battle.enemyNum;
			match(battle.enemyNum + " people from the .*" + enemy + " family are wanting to move into your village\\. What will you do\\?", reward);
			press(reward, AlertDialog.BUTTON_POSITIVE);
			assertTrue(message(dialog()).startsWith("There’s not enough housing"));
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			VillageActivity village = (VillageActivity) follow(battle);
			// Tapping tile (0, 0) and Put builds the missing house, and the family then joins.
			tapTile(village, 0, 0);
			tap(village, R.id.putButton);
			assertEquals("The " + enemy + " family have joined your village!", message(dialog()));
			assertEquals(people, user().getMyojiPopulation(enemy));
			assertTrue(history("The " + enemy + " family have joined your village!", "16"));
			// The new house costs 2000 rice. For example, 2500 plus 300 rice from earlier wins
			// leaves 800.
			assertEquals(rice - 2000, IneCrypt.getInePoints(app));
			return;
		}
	}

	@Test
	public void anInvasionOfABigVillageIsLost() {
		player();
		// 19998 residents make the village too large to win, so the battle is lost.
		user().insertResident("Suzuki", 19998, "1", "0");
		BattleActivity battle = start(BattleActivity.class);
		fight(battle, "Defeat…");
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		Dialog loss = dialog();
		// A loss takes either rice or people; each branch checks its own message.
		if (message(loss).endsWith(" Rice")) {
			long rice = Long.parseLong(match(".* family have taken (\\d+) Rice", loss).group(1));
			assertEquals(500 - rice, IneCrypt.getInePoints(app));
			assertEquals("Defeat", lastRice().get("item_name"));
		} else {
			int people = Integer.parseInt(match("(\\d+) people have been taken by the Suzuki family", loss).group(1));
			// Between 10 and 14 people of that family are taken, and the family shrinks by the
			// same count.
			assertTrue(people >= 10 && people <= 14);
			assertEquals(19998 - people, user().getMyojiPopulation("Suzuki"));
		}
		press(loss, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(VillageActivity.class, follow(battle).getClass());
	}

	@Test
	public void runningAwayCostsRice() {
		player();
		BattleActivity battle = start(BattleActivity.class);
		battle.findViewById(R.id.escapeButton).performClick();
		long rice = Long.parseLong(match("\\d+ people from the " + battle.enemyMyoji + " family have taken (\\d+) Rice", dialog()).group(1));
		// Fleeing costs between 10 and 100 rice, taken from the starting 500.
		assertTrue(rice >= 10 && rice <= 100);
		assertEquals(500 - rice, IneCrypt.getInePoints(app));
		assertEquals("Run", lastRice().get("item_name"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(VillageActivity.class, follow(battle).getClass());
	}

	@Test
	public void theMingBeatenAThirdTimeSendAnEnvoy() {
		// a Shogun's village that took the cannon and the armour in two earlier wins, behind 125 castle keeps
		player();
		// The test sets the office rank and map size the Ming battle needs, and gives the two
		// items named in the comment above.
		prefs.edit().putInt("officeRank", 297).putInt("mapSize", 45).commit();
		user().insertItem(data().getItem(150));
		user().insertItem(data().getItem(151));
		for (int i = 0; i < 125; i++) {
			// 125 buildings fill 25 columns across rows 3 to 7. i = 124 gives x = 24 and y = 7.
			user().insertBuilding(data().getItem(468), i % 25, 3 + i / 25);
		}
		ChinaBattleActivity battle = start(ChinaBattleActivity.class);
		fight(battle, "Victory!!");
		assertTrue(history("Victory over Ming", "33"));
		panel(battle, 4).performClick();
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("You have received Ming Silk!"));
		assertTrue(user().isOwnedItem(152));
		dialog().findViewById(R.id.okButton).performClick();
		// The looper is idled so that the envoy's screen has started before follow reads it.
		idle();
		Activity envoy = follow(battle);
		assertTrue(texts(envoy).contains("We shall recognise you, Tanaka, as the King of Japan."));
		tap(envoy, R.id.nextButton);
		// The envoy's gift, item 346, is the first entry of the increase items.
		assertEquals("346", ((Map) user().getIncreaseItems().get(0)).get("item_id"));
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("You have received Tread deal from the Ming messenger."));
		dialog().findViewById(R.id.okButton).performClick();
		assertEquals(VillageActivity.class, tap(envoy, R.id.nextButton).getClass());
	}

	@Test
	public void theMingTakeAFamilyWhenTheVillageFleesOrLoses() {
		player();
		user().insertResident("Suzuki", 15, "1", "0");
		Activity battle = start(ChinaBattleActivity.class);
		battle.findViewById(R.id.escapeButton).performClick();
		int people = Integer.parseInt(match("(\\d+) people have been taken by the Suzuki family", dialog()).group(1));
		// From a family of 15, between 5 and 7 people are taken when the village flees.
		assertTrue(people >= 5 && people <= 7);
		assertEquals(15 - people, user().getMyojiPopulation("Suzuki"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(VillageActivity.class.getName(), opened(battle));

		// the own family has grown to 10000: the Ming army wins and takes the whole small Suzuki family
		user().insertResident("Tanaka", 9998, "1", "1");
		battle = start(ChinaBattleActivity.class);
		fight(battle, "Defeat…");
		assertFalse(texts(battle).contains("Pover"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		// The loss takes every remaining member of that family, 15 minus the number taken by
		// fleeing.
		match((15 - people) + " people have been taken by the Suzuki family", dialog());
		assertEquals(0, user().getMyojiPopulation("Suzuki"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(VillageActivity.class.getName(), opened(battle));

		// with only the own family left, nobody is taken
		battle = start(ChinaBattleActivity.class);
		fight(battle, "Defeat…");
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(VillageActivity.class.getName(), opened(battle));
		// Only the player's own family is left, so the last defeat takes nobody and the population
		// stays at 10000.
		assertEquals(10000, user().getPopulation());
	}
}
