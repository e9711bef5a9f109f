/*
 * Tests the village map through the user and game data: the starting rice and house, placing
 * bought and owned buildings, satisfaction rewards, moving and destroying, the second map, and
 * what happens on launch. Each test first calls village(), which registers the player and fills
 * the userData and data fields that the test then reads. A test changes preferences or the tables,
 * launches or starts the village again, and then checks the dialogs, the stored rows and the rice
 * total. Some steps tap tiles by their x and y on the map.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdefen.stub.server.GameServer;
import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The village map: its rice total and first house, placing, moving and destroying buildings, map 2, and what comes on opening it. */
public class VillageTest extends GameTest {
	/**
	 * Both fields are null until village() runs, so every test must call it first.
	 */
	private MyojiSengokuUserData userData;
	private MyojiSengokuData data;

	/** A registered player's village, opened from the launcher. */
	private VillageActivity village() {
		register("Tanaka", "Taro", "Hana");
		userData = MyojiSengokuUserData.getInstance(app, app.getAssets());
		data = MyojiSengokuData.getInstance(app, app.getAssets());
		return (VillageActivity) launch();
	}

	/**
	 * Finds a building by its position with a linear scan, comparing as strings because a position
	 * value may be any object. Gives null for an empty tile.
	 */
	private Map building(List buildings, int x, int y) {
		for (Object row : buildings) {
			Map map = (Map) row;
			if (map.get("position_x").toString().equals("" + x) && map.get("position_y").toString().equals("" + y)) {
				return map;
			}
		}
		return null;
	}

	@Test
	public void theVillageShowsItsRiceItsFirstHouseAndGrowsWithItsPeople() {
		VillageActivity village = village();
		// A new player starts with 500 rice and a single house, item 88, in the middle tile (2,2)
		// of a 5 by 5 map.
		assertTrue(texts(village).contains("500\nRice"));
		assertEquals(1, userData.getBuilding().size());
		assertEquals("88", building(userData.getBuilding(), 2, 2).get("item_id").toString());
		assertEquals(5, village.mapSize);

		// With a resident family of 998 and office rank 5, the map grows to 17 tiles across and
		// shows the rank's name. No building is added.
		userData.insertResident("Suzuki", 998, "1", "0");
		prefs.edit().putInt("officeRank", 5).commit();
		village = (VillageActivity) launch();
		assertEquals(17, village.mapSize);
		assertTrue(texts(village).contains(data.getByRankInfo(5).get("name").toString()));
		assertEquals(1, userData.getBuilding().size());
	}

	@Test
	public void aBoughtBuildingGoesOnAnEmptyTileAndItsFamilyMovesIn() {
		village();
		IneCrypt.setInePoints(app, 3000);
		Intent intent = new Intent(app, VillageActivity.class).putExtra("purchaseBuilding", (java.io.Serializable) data.getItem(88))
				.putExtra("insertResidentMyoji", "Suzuki").putExtra("insertResidentKind", "1").putExtra("insertResidentNum", 3);
		VillageActivity village = (VillageActivity) start(intent);
		assertTrue(texts(village).contains("Tap an empty area to select a place to build!"));

		// Tile (2,2) already holds the house, so placing there adds nothing and the count stays 1.
		tapTile(village, 2, 2);
		tap(village, R.id.putButton);
		assertEquals(1, userData.getBuilding().size());

		tapTile(village, 0, 1);
		tap(village, R.id.putButton);
		press(waitForDialog("The Suzuki family have joined your village!"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("88", building(userData.getBuilding(), 0, 1).get("item_id").toString());
		// 3000 rice less the house's price gives 1000. The use history records the spend as -2000.
		assertEquals(1000L, IneCrypt.getInePoints(app));
		assertTrue(texts(village).contains("1000\nRice"));
		assertEquals("-2000", ((Map) userData.getIneUseHistory().get(0)).get("ine").toString());
		// The 2 Tanakas plus the 3 Suzukis who move in give 5. purchaseBuilding is then cleared,
		// so the next tap does not place the building again.
		assertEquals(5, userData.getPopulation());
		assertNull(village.purchaseBuilding);

		// An owned building is already paid for: it leaves the items and costs no rice.
		userData.insertItem(data.getItem(29));
		Map owned = (Map) userData.getItems().get(0);
		village = (VillageActivity) start(new Intent(app, VillageActivity.class).putExtra("purchaseBuilding", (java.io.Serializable) owned));
		tapTile(village, 1, 0);
		tap(village, R.id.putButton);
		assertEquals("29", building(userData.getBuilding(), 1, 0).get("item_id").toString());
		assertEquals(1000L, IneCrypt.getInePoints(app));
		assertTrue(userData.getItems().isEmpty());
	}

	@Test
	public void aRiseInSatisfactionIsToldAndEveryThirdLevelIsRewarded() {
		village();
		userData.insertBuilding(data.getItem(30), 4, 4);
		userData.insertBuilding(data.getItem(31), 4, 3);
		VillageActivity village = (VillageActivity) start(new Intent(app, VillageActivity.class)
				.putExtra("purchaseBuilding", (java.io.Serializable) data.getItem(29)));
		int before = userData.getSatisfactionBuildings();
		tapTile(village, 0, 0);
		tap(village, R.id.putButton);
		// The test assumes that item 29 adds 40 satisfaction. For example, a total of 170 would
		// become 210, raising the level from 1 to 2. A level that is not a multiple of 3 gives no
		// reward, so the items stay empty.
		int level = (before + 40) / 100;
		assertTrue(before / 100 < level && level % 3 != 0);
		press(waitForDialog("satisfaction level has increased to " + level + "!"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(level, prefs.getInt("satisfactionLevel", 0));
		assertTrue(userData.getItems().isEmpty());

		// Two more buildings push the next placement to level 3. That level is a multiple of 3, so
		// the player receives one item with an id from 29 to 36.
		userData.insertBuilding(data.getItem(32), 3, 0);
		userData.insertBuilding(data.getItem(36), 3, 1);
		village = (VillageActivity) start(new Intent(app, VillageActivity.class)
				.putExtra("purchaseBuilding", (java.io.Serializable) data.getItem(29)));
		tapTile(village, 0, 4);
		tap(village, R.id.putButton);
		waitForDialog("increased to 3, and you have received");
		assertEquals(3, prefs.getInt("satisfactionLevel", 0));
		int reward = Integer.parseInt(((Map) userData.getItems().get(0)).get("item_id").toString());
		assertTrue(reward >= 29 && reward <= 36);
	}

	@Test
	public void theCarpenterMovesAndTheDemolitionCrewDestroysOneBuilding() {
		village();
		// Items 186 and 187 give the player the carpenter and the demolition crew.
		userData.insertItem(data.getItem(186));
		userData.insertItem(data.getItem(187));
		VillageActivity village = (VillageActivity) launch();

		tap(village, R.id.carpenterImageButton);
		// An empty tile holds nothing to move, so no building is picked up.
		tapTile(village, 0, 0);
		assertNull(village.movingBuilding);
		// The first tap picks up the house and the second chooses its own tile as the target. That
		// tile is taken, so placing is refused.
		tapTile(village, 2, 2);
		tapTile(village, 2, 2);
		tap(village, R.id.putButton);
		press(waitForDialog("Please select empty area."), AlertDialog.BUTTON_NEGATIVE);
		tapTile(village, 1, 3);
		tap(village, R.id.putButton);
		assertNull(building(userData.getBuilding(), 2, 2));
		assertEquals("88", building(userData.getBuilding(), 1, 3).get("item_id").toString());
		assertFalse(village.moving);

		tap(village, R.id.breakImageButton);
		tapTile(village, 1, 3);
		// Confirming removes the only building and ends break mode.
		press(waitForDialog("Do you wish to destroy House?"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(userData.getBuilding().isEmpty());
		assertFalse(village.breaking);
	}

	@Test
	public void theLandGrantOpensASecondMap() {
		village();
		// Item 574, the land grant, makes the map switch button visible. The second map takes its
		// size from map2Size.
		userData.insertItem(data.getItem(574));
		VillageActivity village = (VillageActivity) start(new Intent(app, VillageActivity.class)
				.putExtra("purchaseBuilding", (java.io.Serializable) data.getItem(29)));
		assertEquals(View.VISIBLE, village.findViewById(R.id.villageButton).getVisibility());
		tap(village, R.id.villageButton);
		assertEquals(2, village.mapNo);
		assertEquals(prefs.getInt("map2Size", 0), village.mapSize);
		tapTile(village, 2, 2);
		tap(village, R.id.putButton);
		// A building placed on map 2 is stored in the second building table, and map 1 still has
		// only its house.
		assertEquals("29", building(userData.getBuilding2(), 2, 2).get("item_id").toString());
		assertEquals(1, userData.getBuilding().size());

		tap(village, R.id.villageButton);
		assertEquals(1, village.mapNo);
		// Switching back reloads map 1's buildings, so its house at (2,2) is shown again.
		assertEquals("88", building(village.buildings, 2, 2).get("item_id").toString());
	}

	@Test
	public void aPresentFromTheServerIsCreditedOnce() {
		village();
		GameServer.addPresent(prefs.getString(app.getString(R.string.uuid), ""), "the festival", 300);
		VillageActivity village = (VillageActivity) launch();
		press(waitForDialog("You get 300 Rice for the festival"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(village.isEvent);
		// 500 starting rice plus the 300 present gives 800. Use kind 13 marks the credit in the
		// history.
		assertEquals(800L, IneCrypt.getInePoints(app));
		assertEquals("13", ((Map) userData.getIneUseHistory().get(0)).get("use_kind").toString());

		// The second launch leaves the total at 800, because a present is credited only once.
		launch();
		assertEquals(800L, IneCrypt.getInePoints(app));

		// The server fails between listing a present and applying it: nothing is credited, and events go on.
		GameServer.addPresent(prefs.getString(app.getString(R.string.uuid), ""), "the harvest", 200);
		List<Runnable> waiting = new ArrayList<>();
		// Async tasks are queued instead of run, so the server can be stopped after the launch
		// lists the present and before the work that applies it.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		village = (VillageActivity) launch();
		GameServer.stop();
		waiting.forEach(Runnable::run);
		idle();
		assertEquals(800L, IneCrypt.getInePoints(app));
		assertFalse(village.isEvent);
	}

	@Test
	public void theFamilyGrowsAfterFiveDaysOrTwoWithAManyChildrenCompanion() {
		village();
		long day = 24 * 60 * 60 * 1000L;
		// Three days is under five, and without a companion who has many children no one is born.
		prefs.edit().putLong("lastBootTime", System.currentTimeMillis() - 3 * day).commit();
		launch();
		assertNull(dialog());
		assertEquals(2, userData.getPopulation());

		// Setting spouseKind to 2 lets the same three days bring a birth, raising the population
		// from 2 to 3 and adding a village history entry.
		prefs.edit().putString("spouseKind", "2").commit();
		launch();
		press(waitForDialog("A new member has joined Tanaka family!"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, userData.getPopulation());
		assertEquals("A new member has joined Tanaka family!", ((Map) userData.getVillageHistory().get(0)).get("history"));

		// Three Tanakas plus the two Suzukis give 5. Six days later nothing more happens, but
		// lastBootTime is moved to within the last day.
		userData.insertResident("Suzuki", 2, "1", "0");
		prefs.edit().putLong("lastBootTime", System.currentTimeMillis() - 6 * day).commit();
		launch();
		assertNull(dialog());
		assertEquals(5, userData.getPopulation());
		assertTrue(prefs.getLong("lastBootTime", 0) > System.currentTimeMillis() - day);
	}

	@Test
	public void theConquestStageIsAnnouncedOnce() {
		village();
		// Rank 3 with 698 more residents opens the Conquest stage. The aroundVillage flag is
		// stored, so the second launch shows no dialog.
		prefs.edit().putInt("officeRank", 3).commit();
		userData.insertResident("Suzuki", 698, "1", "0");
		launch();
		press(waitForDialog("Congratulation. You can go Conquest stage."), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(prefs.getBoolean("aroundVillage", false));
		launch();
		assertNull(dialog());
	}
}
