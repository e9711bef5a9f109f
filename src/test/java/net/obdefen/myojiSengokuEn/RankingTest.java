/*
 * Drives the ranking list opened from the village menu. ranking() registers a player, opens the
 * list and waits for its first adapter. load and reload swap the adapter by a button or any
 * action, then wait for the new one. row renders one row as text, and open taps a row and follows
 * the screen it started. Rows are read by position, and ad rows take positions of their own.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The ranking from the village's bottom menu: each kind and page, the sanctuary toggle, ad rows, a village's detail. */
public class RankingTest extends GameTest {

	/**
	 * Waits until the list has an adapter, so that row and getCount in the tests never read a list
	 * that is still empty.
	 */
	private Activity ranking() {
		register("Tanaka", "Taro", "Hana");
		Activity ranking = tap(launch(), R.id.menuRankingImageButton);
		assertEquals(RankingListActivity.class, ranking.getClass());
		waitFor(() -> list(ranking).getAdapter() != null);
		return ranking;
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	/** Taps a button and waits for the list it reloads. */
	static void load(Activity activity, int buttonId) {
		reload(activity, () -> activity.findViewById(buttonId).performClick());
	}

	/** Does what reloads the list and waits for the new one. */
	static void reload(Activity activity, Runnable action) {
		// The adapter is captured before the action runs, because the wait ends only when the list
		// holds a different adapter object. If it were captured afterwards, a swap that had
		// already happened would look like the old adapter and the wait would never see a change.
		ListAdapter old = list(activity).getAdapter();
		action.run();
		waitFor(() -> list(activity).getAdapter() != old);
	}

	/** The texts of one row of the list, as the list would draw it. */
	static String row(Activity activity, int position) {
		// Passing null as the view to reuse makes the adapter build a fresh row, so the texts come
		// from the row's data and not from a view on screen.
		return texts(list(activity).getAdapter().getView(position, null, list(activity)));
	}

	/** Taps a row of the list and opens what it started. */
	private Activity open(Activity activity, int position) {
		// The clicked view is null and the row id equals the position; follow then hands back
		// whatever screen the click started.
		list(activity).performItemClick(null, position, position);
		return follow(activity);
	}

	@Test
	public void theRankingByEachKindAndPage() {
		// Row 5 is an ad, so row 6 still carries rank 6, and the count of 103 includes ad rows as
		// well as villages.
		Activity ranking = ranking();
		assertEquals("1\nInoue village (Nana)\nPopulation 8989\n", row(ranking, 0));
		assertEquals("Ad\nAn advertisement\nOpen\n", row(ranking, 5));
		assertEquals("6\nNakayama village (Asuka)\nPopulation 8502\n", row(ranking, 6));
		assertEquals(103, list(ranking).getCount());
		Object[][] kinds = {
				{R.id.tabMyojiKindsButton, "Surname kinds", "Suzuki village (Kiku)\nSurname kinds 394"},
				{R.id.tabOfficialRankButton, "Official Court Rank", "Murakami village (Chika)\nOfficial Court Rank Ming Emperor"},
				{R.id.tabItemCountsButton, "Rare Items", "Ikeda village (Jun)\nRare Items 79"},
				{R.id.tabPointsButton, "Rice", "Sakamoto village (Yasu)\n2639812Rice"},
				{R.id.tabAroundVillagesButton, "Countries", "Inoue village (Nana)\n67 countries"},
				{R.id.tabSatisfactionButton, "Villager's satisfaction level", "Fujita village (Sho)\nVillager's satisfaction level 40 : 46%"},
				{R.id.tabPopulationButton, "Population", "Inoue village (Nana)\nPopulation 8989"}};
		// Each tab reloads the list. Its heading must read the kind's name followed by the
		// sanctuary toggle, and row 0 shows that kind's leader. Population comes last, so the
		// paging below runs on population.
		for (Object[] kind : kinds) {
			load(ranking, (Integer) kind[0]);
			assertTrue(texts(ranking).contains(kind[1] + "\nSanctuary"));
			assertEquals("1\n" + kind[2] + "\n", row(ranking, 0));
		}
		// Row 12 holds rank 112, not 113, so one row between it and row 0 is not a village; the
		// new player's village, at population 0, sits there.
		load(ranking, R.id.nextButton);
		assertEquals("101\nMizuno village (Kaede)\nPopulation 1340\n", row(ranking, 0));
		assertEquals("112\nTanaka village (Taro)\nPopulation 0\n", row(ranking, 12));
		assertTrue(ranking.findViewById(R.id.previousButton).isEnabled());
		load(ranking, R.id.previousButton);
		assertEquals("1\nInoue village (Nana)\nPopulation 8989\n", row(ranking, 0));
		assertFalse(ranking.findViewById(R.id.previousButton).isEnabled());
	}

	@Test
	public void theSanctuaryRanksOnlyItsVillagesAndItsCountriesOpenTheirDetail() {
		Activity ranking = ranking();
		// The sanctuary button narrows the list to 18 rows, and that scope survives a change of
		// kind. Pressing the button again brings back all villages, where a different village
		// leads by countries.
		load(ranking, R.id.sanctuaryAroundVillagesButton);
		assertEquals("1\nAbe village (Saki)\nPopulation 8691\n", row(ranking, 0));
		assertEquals(18, list(ranking).getCount());
		load(ranking, R.id.tabAroundVillagesButton);
		assertEquals("1\nHayashi village (Emi)\n63 countries\n", row(ranking, 0));
		Activity detail = open(ranking, 0);
		assertTrue(texts(detail).startsWith("Hayashi village\nPopulation 3,629\n"));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl()
				.contains("/userAroundVillageDetailAndroid.htm?userId=19&"));
		detail.findViewById(R.id.closeButton).performClick();
		assertTrue(detail.isFinishing());
		load(ranking, R.id.sanctuaryAroundVillagesButton);
		assertEquals("1\nInoue village (Nana)\n67 countries\n", row(ranking, 0));
	}

	@Test
	public void aVillagesDetail() {
		Activity ranking = ranking();
		// Tapping the ad row at position 5 leaves no game screen waiting to start.
		open(ranking, 5);
		assertNull(shadowOf(ranking).getNextStartedActivity());
		Activity detail = open(ranking, 0);
		assertEquals(RankingListDetailActivity.class, detail.getClass());
		// The detail groups digits (8,989) where the list row does not, and the rank name comes
		// from the game data for rank 274.
		String shown = "Inoue village\nPopulation 8,989\nOfficial Court Rank " + MyojiSengokuData.getInstance(app, app.getAssets()).getByRank(274)
				+ "\n21,065Rice\nSurname Kinds 254\nRare Items 31\nCountries 67\nVillager's satisfaction level 19 99%\n";
		assertTrue(texts(detail).startsWith(shown));
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl()
				.contains("/userMapsAndroid.htm?userId=17&"));
		// Android may recreate the screen (process restore): it shows the same village.
		ActivityController<RankingListDetailActivity> again = Robolectric.buildActivity(RankingListDetailActivity.class, detail.getIntent()).setup();
		again.recreate();
		assertTrue(texts(again.get()).startsWith(shown));
		again.pause().stop().destroy();
	}

	@Test
	public void aPremiumPlayerSeesNoAds() {
		((MyojiSengokuEnApplication) app).isPremium = "1";
		Activity ranking = ranking();
		assertEquals("", row(ranking, 5));
		assertEquals("6\nNakayama village (Asuka)\nPopulation 8502\n", row(ranking, 6));
	}
}
