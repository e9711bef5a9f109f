package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;

/**
 * Conquest, regions 1 to 8, from the village's conquest button: the region maps, attacks and their battles lost and
 * won, alliance messengers refused and welcomed, the region rewards, the area menu, and the story and endings after
 * Tohoku, Korea and Taiwan・Ming. The battles won run on their own Timer, a hit every 1.5 s; the test strikes in its
 * place on Robolectric's clock where it needs many battles or many hits.
 */
public class ConquestTest extends GameTest {
	/** The least office rank at which each region opens from the village. */
	private static final int[] RANK = {3, 5, 67, 157, 260, 286, 294, 297};
	private static final String[] AREA = {"Chubu・Kinki", "Chugoku・Shikoku", "Kyushu", "Ryukyu", "Kanto", "Tohoku",
			"Korea", "Taiwan・Ming"};
	private static final Class<?>[] MAP = {AroundVillageActivity.class, AroundVillage2Activity.class,
			AroundVillage3Activity.class, AroundVillage4Activity.class, AroundVillage5Activity.class,
			AroundVillage6Activity.class, AroundVillage7Activity.class, AroundVillage8Activity.class};
	private static final long RICE = 100000;

	private MyojiSengokuUserData user;
	private MyojiSengokuData data;

	/** A registered player of the given rank with 100000 rice and a Sato family of the given size beside his own. */
	private void player(int rank, int people) {
		register("Tanaka", "Taro", "Hana");
		user = MyojiSengokuUserData.getInstance(app, app.getAssets());
		data = MyojiSengokuData.getInstance(app, app.getAssets());
		prefs.edit().putInt("officeRank", rank).commit();
		user.insertResident("Sato", people, "2", "0");
		IneCrypt.setInePoints(app, RICE);
	}

	/** The regions before the given one conquered; before Taiwan・Ming, the Ming messenger's trade deal. */
	private void reach(int region) throws Exception {
		for (int r = 1; r < region; r++) {
			conquerAllBut(r);
		}
		if (region == 8) {
			Map deal = new HashMap();
			deal.put("item_id", 346);
			deal.put("item_kind", "1");
			deal.put("item_effect", "2");
			user.insertUsedItem(deal);
		}
	}

	private void conquerAllBut(int region, int... free) throws Exception {
		next: for (Map v : villages(region)) {
			int id = Integer.parseInt(v.get("around_id").toString());
			for (int f : free) {
				if (f == id) {
					continue next;
				}
			}
			if (v.get("around_kind").equals("0")) {
				conquer(region, id);
			}
		}
	}

	private List<Map> villages(int region) throws Exception {
		return (List<Map>) MyojiSengokuData.class.getMethod("getAroundVillage" + (region == 1 ? "" : region)).invoke(data);
	}

	private void conquer(int region, int id) throws Exception {
		MyojiSengokuUserData.class.getMethod("insertAroundVillage" + (region == 1 ? "" : region), int.class,
				String.class, String.class).invoke(user, id, "Enemy", "2");
	}

	/** The village's conquest button. */
	private Activity map() {
		return tap(launch(), R.id.aroundVillageButton);
	}

	/** Taps inside a village's quadrilateral on the map (its corners are in dp). */
	private void select(Activity map, int region, int id) throws Exception {
		Map v = villages(region).get(id - 1);
		float x = 0, y = 0;
		for (String corner : new String[] {"top_left", "top_right", "bottom_left", "bottom_right"}) {
			x += Float.parseFloat(v.get(corner + "_x").toString()) / 4;
			y += Float.parseFloat(v.get(corner + "_y").toString()) / 4;
		}
		float density = map.getResources().getDisplayMetrics().density;
		((ViewGroup) map.findViewById(R.id.linearLayout)).getChildAt(0)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * density, y * density, 0));
		idle();
	}

	/** Selects a village, taps Attack or Alliance and confirms; returns the screen that opens. */
	private Activity send(Activity map, int region, int id, int button) throws Exception {
		select(map, region, id);
		tap(map, button);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		return follow(map);
	}

	/**
	 * Taps Start; after a layout pass the battle's own Timer strikes every 1.5 s, or, by hand, the test cancels it and
	 * strikes in its place on Robolectric's clock. True when won.
	 */
	private boolean fight(Activity battle, boolean byHand) throws Exception {
		tap(battle, R.id.startButton);
		if (byHand) {
			Field timer = battle.getClass().getDeclaredField("mTimer");
			((Timer) timer.get(battle)).cancel();
			timer.set(battle, null);
			Method strike = battle.getClass().getDeclaredMethod("battle");
			while (!texts(battle).contains("Victory") && dialog() == null) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
				strike.invoke(battle);
			}
		}
		waitFor(() -> texts(battle).contains("Victory") || dialog() != null);
		return dialog() == null;
	}

	/** The two defeat dialogs, 10 to 14 of the Sato family taken; returns the screen that opens. */
	private Activity defeat(Activity battle, int satoBefore) {
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("Defeat…"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		int taken = satoBefore - user.getMyojiPopulation("Sato");
		assertTrue(taken >= 10 && taken <= 14);
		assertTrue(texts(dialog().getWindow().getDecorView()).contains(taken + " people have been taken by the Sato family"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		return follow(battle);
	}

	/** OK on the victory panel. */
	private static void victory(Activity battle) {
		for (View view : battle.getWindow().getDecorView().getTouchables()) {
			if (view instanceof Button && ((Button) view).getText().toString().equals("OK")) {
				view.performClick();
			}
		}
		idle();
	}

	/** Each result dialog's OK in turn; returns the texts they showed. */
	private static String results() {
		StringBuilder shown = new StringBuilder();
		for (Dialog last = null; dialog() != null && dialog() != last; idle()) {
			last = dialog();
			shown.append(texts(last.getWindow().getDecorView()));
			last.findViewById(R.id.okButton).performClick();
		}
		return shown.toString();
	}

	/** Equips every weapon and armour the merchant sells. */
	private void arm() {
		for (Map item : (List<Map>) data.getVillageItem()) {
			if (item.get("item_kind").equals("2") || item.get("item_kind").equals("3")) {
				user.insertItem(item);
				user.fitItem((Integer) item.get("item_id"), "1");
			}
		}
	}

	/**
	 * A region's last free village, once lost to unarmed against a large village (people taken, back on the map),
	 * then won armed: the rice, its heirloom, the region's reward and rank. Returns the screen that follows.
	 */
	private Activity conquerLast(int region, int id, long prize, int heirloom, int reward, int rank) throws Exception {
		player(RANK[region - 1], 12000);
		reach(region);
		conquerAllBut(region, id);
		Activity map = map();
		assertEquals(MAP[region - 1], map.getClass());
		Activity battle = send(map, region, id, R.id.attackButton);
		assertEquals(RICE - 8000, IneCrypt.getInePoints(app));
		assertEquals("9", ((Map) user.getIneUseHistory().get(0)).get("use_kind"));
		battle.onBackPressed();
		assertFalse(battle.isFinishing());
		assertFalse(fight(battle, true));
		map = defeat(battle, 12000);
		assertEquals(MAP[region - 1], map.getClass());

		arm();
		battle = send(map, region, id, R.id.attackButton);
		assertTrue(fight(battle, false));
		assertTrue(region == 4 || texts(battle).contains(String.format(Locale.US, "Victory!! You%s got %,d Rice",
				region < 7 ? "" : "'ve", prize)));
		assertEquals(RICE - 16000 + prize, IneCrypt.getInePoints(app));
		victory(battle);
		String shown = results();
		assertTrue(shown, shown.contains("heirlooms") && shown.contains("Congratulations"));
		assertTrue(user.isOwnedItem(heirloom) && user.isOwnedItem(reward));
		assertEquals(rank, prefs.getInt("officeRank", 0));
		return follow(battle);
	}

	@Test
	public void chubuKinkiIsConqueredByArms() throws Exception {
		Activity map = conquerLast(1, 2, 20000, 183, 165, 3);
		assertEquals(AroundVillageActivity.class, map.getClass());
		assertTrue(texts(map).contains("Tanaka conquered:22"));
	}

	@Test
	public void chugokuShikokuIsConqueredByArms() throws Exception {
		assertEquals(AroundVillage2Activity.class, conquerLast(2, 2, 20000, 198, 163, 65).getClass());
	}

	@Test
	public void kyushuIsConqueredByArms() throws Exception {
		assertEquals(AroundVillage3Activity.class, conquerLast(3, 2, 20000, 200, 161, 155).getClass());
	}

	@Test
	public void ryukyuIsConqueredByArms() throws Exception {
		assertEquals(AroundVillage4Activity.class, conquerLast(4, 2, 20000, 156, 160, 258).getClass());
	}

	@Test
	public void kantoIsConqueredByArms() throws Exception {
		assertEquals(AroundVillage5Activity.class, conquerLast(5, 2, 20000, 203, 208, 284).getClass());
	}

	/** Tohoku conquered by arms opens the story of the Korean revolt, then the village, whose button opens Korea. */
	@Test
	public void tohokuIsConqueredByArmsAndKoreaCalls() throws Exception {
		Activity story = conquerLast(6, 2, 20000, 206, 207, 294);
		assertEquals(UnityActivity.class, story.getClass());
		for (int scene = 1; scene <= 4; scene++) {
			tap(story, R.id.nextButton);
		}
		assertTrue(texts(story).contains("An imperial command has been given to dispatch troops to Korea."));
		assertEquals(AroundVillage7Activity.class, tap(tap(story, R.id.nextButton), R.id.aroundVillageButton).getClass());
	}

	/** Korea conquered opens the Shogun's ending, then the village. */
	@Test
	public void koreaIsConqueredAndTheShogunAppointed() throws Exception {
		Activity ending = conquerLast(7, 2, 40000, 200, 169, 294);
		assertEquals(GameOverActivity.class, ending.getClass());
		assertEquals(297, prefs.getInt("officeRank", 0));
		for (int scene = 1; scene <= 3; scene++) {
			tap(ending, R.id.nextButton);
		}
		assertTrue(texts(ending).contains("You have been appointed as the Shogun"));
		assertEquals(VillageActivity.class, tap(ending, R.id.nextButton).getClass());
	}

	/**
	 * Taiwan・Ming, where arms count a hundredth as much: lost to, then, with the large family gone and 98 people of
	 * another in (a village of 100 strikes no harder), fought again until won (one battle in four), the lost people
	 * coming back between battles. Zheng's heirloom raises the rank to 298, the region opens the Ming Emperor's ending.
	 */
	@Test
	public void taiwanMingIsConqueredAndTheMingEmperorAppointed() throws Exception {
		player(297, 20000);
		reach(8);
		conquerAllBut(8, 2);
		Activity map = map();
		assertEquals(AroundVillage8Activity.class, map.getClass());
		Activity battle = send(map, 8, 2, R.id.attackButton);
		assertFalse(fight(battle, false));
		map = defeat(battle, 20000);

		user.deleteMyoji("Sato");
		user.insertResident("Suzuki", 98, "2", "0");
		arm();
		IneCrypt.setInePoints(app, 1000000);
		long rice = IneCrypt.getInePoints(app);
		while (!fight(battle = send(map, 8, 2, R.id.attackButton), true)) {
			press(dialog(), AlertDialog.BUTTON_NEGATIVE);
			press(dialog(), AlertDialog.BUTTON_NEGATIVE);
			map = follow(battle);
			user.insertResident("Suzuki", 98 - user.getMyojiPopulation("Suzuki"), "2", "0");
			rice -= 8000;
		}
		assertTrue(texts(battle).contains("Victory!! You've got 2,000,000 Rice"));
		assertEquals(rice - 8000 + 2000000, IneCrypt.getInePoints(app));
		victory(battle);
		String shown = results();
		assertTrue(shown, shown.contains("heirlooms") && shown.contains("Congratulations"));
		assertTrue(user.isOwnedItem(347) && user.isOwnedItem(348));
		assertEquals(298, prefs.getInt("officeRank", 0));
		Activity ending = follow(battle);
		assertEquals(GameOver2Activity.class, ending.getClass());
		for (int scene = 1; scene <= 3; scene++) {
			tap(ending, R.id.nextButton);
		}
		assertTrue(texts(ending).contains("Due to the work of Tanaka, East Asia will see a period of peace"));
		assertEquals(299, prefs.getInt("officeRank", 0));
		assertEquals(VillageActivity.class, tap(ending, R.id.nextButton).getClass());
	}

	/**
	 * A region's messengers at the next region's rank: one refused by a village of low compatibility (back on the map),
	 * one welcomed by the region's last free village, whose alliance completes the region (the reward, a dialog that
	 * Back does not close); the area menu then opens the next region.
	 */
	private void ally(int region, int refusing, String refusal, int welcoming, int reward) throws Exception {
		player(RANK[region], 700);
		reach(region);
		conquerAllBut(region, refusing, welcoming);
		Activity map = map();
		if (refusing != 0) {
			Activity talks = send(map, region, refusing, R.id.allianceButton);
			assertEquals(RICE - 5000, IneCrypt.getInePoints(app));
			assertEquals("10", ((Map) user.getIneUseHistory().get(0)).get("use_kind"));
			tap(talks, R.id.nextButton);
			assertTrue(texts(talks), texts(talks).contains(refusal));
			tap(talks, R.id.nextButton);
			map = tap(talks, R.id.nextButton);
			assertEquals(MAP[region - 1], map.getClass());
			conquer(region, refusing); // then taken by arms, as the battles above show
		}
		Activity talks = send(map, region, welcoming, R.id.allianceButton);
		tap(talks, R.id.nextButton);
		assertTrue(texts(talks).contains(villages(region).get(welcoming - 1).get("myoji") + " family:Thank you for coming"));
		tap(talks, R.id.nextButton);
		assertTrue(texts(talks).contains("An alliance has been formed with the"));
		assertEquals("22", ((Map) user.getVillageHistory().get(0)).get("kind"));
		tap(talks, R.id.nextButton);
		dialog().onBackPressed();
		String shown = results();
		assertTrue(shown, shown.contains("You conquered " + AREA[region - 1]));
		if (region > 1) {
			assertTrue(shown, shown.contains("Official Court Rank of " + data.getByRank(RANK[region]) + "!"));
		}
		assertTrue(user.isOwnedItem(reward));
		assertEquals(RANK[region], prefs.getInt("officeRank", 0));
		map = follow(talks);
		assertEquals(MAP[region - 1], map.getClass());
		tap(map, R.id.areaButton);
		AlertDialog areas = (AlertDialog) dialog();
		assertEquals(AREA[region], areas.getListView().getAdapter().getItem(region));
		areas.getListView().performItemClick(null, region, region);
		assertEquals(MAP[region], follow(map).getClass());
	}

	@Test
	public void chubuKinkiIsConqueredByAlliance() throws Exception {
		ally(1, 14, "Hosokawa family:We see no need for an alliance with Tanaka. Please leave.", 13, 165);
	}

	@Test
	public void chugokuShikokuIsConqueredByAlliance() throws Exception {
		ally(2, 2, "Mori family:We see no need for an alliance with Tanaka. Please leave.", 6, 163);
	}

	@Test
	public void kyushuIsConqueredByAlliance() throws Exception {
		ally(3, 6, "Sagara family:We see no need for an alliance with Tanaka. Please leave.", 5, 161);
	}

	@Test
	public void ryukyuIsConqueredByAlliance() throws Exception {
		ally(4, 0, null, 2, 160);
	}

	@Test
	public void kantoIsConqueredByAlliance() throws Exception {
		ally(5, 2, "Hojo family:We see no need for an alliance with Tanaka. Please leave.", 9, 208);
	}

	@Test
	public void tohokuIsConqueredByAlliance() throws Exception {
		ally(6, 3, "Nanbu family:Foolishness. Someone arrest him!", 2, 207);
	}

	/**
	 * The conquest button opens nothing before rank 3 and 700 people, then the furthest region reached as the ranks
	 * and conquests come; with all eight reached, the area menu lists them and each of its entries opens its region.
	 */
	@Test
	public void eachRegionOpensInTurnAndTheAreaMenuOpensEach() throws Exception {
		player(2, 700);
		Activity village = tap(launch(), R.id.aroundVillageButton);
		assertEquals(VillageActivity.class, village.getClass());
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("Once certain criteria are met"));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Activity map = null;
		for (int region = 1; region <= 8; region++) {
			prefs.edit().putInt("officeRank", RANK[region - 1]).commit();
			reach(region);
			map = map();
			assertEquals(MAP[region - 1], map.getClass());
			assertTrue(texts(map).contains("Tanaka conquered:0"));
		}
		for (int k = 0; k < 8; k++) {
			tap(map, R.id.areaButton);
			AlertDialog areas = (AlertDialog) dialog();
			assertEquals(8, areas.getListView().getCount());
			areas.getListView().performItemClick(null, k, k);
			map = follow(map);
			assertEquals(MAP[k], map.getClass());
		}
	}

	/** The talks and attack screens keep their village when Android recreates them (a rotation, a process restore). */
	@Test
	public void recreatedTalksAndBattleKeepTheirVillage() throws Exception {
		player(RANK[0], 700);
		conquerAllBut(1, 2);
		String family = villages(1).get(1).get("myoji") + " family";
		assertTrue(texts(recreate(send(map(), 1, 2, R.id.allianceButton))).contains("A messenger was sent to the " + family));
		assertTrue(texts(recreate(send(map(), 1, 2, R.id.attackButton))).contains("Invade the " + family));
	}

	/** Lost by a player with no family but his own: nobody is taken, and the defeat notice leads back to the map. */
	@Test
	public void aDefeatWithNoFamilyToTakeTakesNobody() throws Exception {
		player(RANK[0], 700);
		conquerAllBut(1, 2);
		Activity battle = send(map(), 1, 2, R.id.attackButton);
		user.deleteMyoji("Sato");
		// A large village makes the enemy's hits heavy, so the battle is lost.
		user.insertResident("Tanaka", 12000, "2", "1");
		assertFalse(fight(battle, true));
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("Defeat…"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(AroundVillageActivity.class, follow(battle).getClass());
	}

	/**
	 * On Chubu・Kinki's map: a tapped village shows its family; the player's own village and villages next to no owned
	 * one can be neither attacked nor sent a messenger; too little rice for either costs nothing and offers a charge.
	 */
	@Test
	public void onlyNeighboursCanBeAttackedAndOnlyWithEnoughRice() throws Exception {
		player(3, 700);
		Activity map = map();
		select(map, 1, 1);
		assertTrue(texts(map).contains("Tanaka family (Owari)"));
		assertFalse(map.findViewById(R.id.attackButton).isEnabled());
		select(map, 1, 2);
		assertTrue(texts(map).contains("Saito family (Mino)"));
		assertFalse(map.findViewById(R.id.attackButton).isEnabled() || map.findViewById(R.id.allianceButton).isEnabled());
		select(map, 1, 9);
		assertTrue(map.findViewById(R.id.attackButton).isEnabled() && map.findViewById(R.id.allianceButton).isEnabled());

		IneCrypt.setInePoints(app, 7999);
		tap(map, R.id.attackButton);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("You don’t have enough rice"));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		IneCrypt.setInePoints(app, 4999);
		tap(map, R.id.allianceButton);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(4999, IneCrypt.getInePoints(app));
		assertEquals(ChargeActivity.class, follow(map).getClass());
	}
}
