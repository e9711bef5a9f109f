/*
 * Tests the special seller screen, whose web page links are handled by the app. seller() opens the
 * screen and dismisses the first-visit description. lottery() lets the draw animation run out on
 * the main looper and returns the result message. The tests cover detail and help links, paid
 * orders and tickets waiting on the server, and court-rank letters limited by the player's current
 * rank.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import net.obdefen.stub.server.GameServer;

import org.junit.Test;

/** The special seller (SpecialSellerActivity): his page's links, tickets bought or waiting, and their lottery. */
public class SpecialSellerTest extends ItemsTestHost {

	/**
	 * Opens the third main-menu choice and closes the description dialog shown on the first visit.
	 */
	private Activity seller() {
		Activity seller = choose(launch(), R.id.menuMainImageButton, 2);
		dialog().findViewById(R.id.okButton).performClick();
		return seller;
	}

	/** The lottery's animation plays (1.2 s of the main looper's clock), then tells what came out. */
	private String lottery(Activity seller) {
		ViewGroup frame = seller.findViewById(R.id.specialSellerFrameLayout);
		assertEquals(2, frame.getChildCount());
		// While the animation runs, the frame holds an extra child. Advancing the looper by 1,200
		// ms removes it, and only then is the result dialog read and dismissed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(1, frame.getChildCount());
		String result = message();
		dialog().findViewById(R.id.okButton).performClick();
		return result;
	}

	private static void assertDescription() {
		assertEquals("file:///android_asset/html/specialSeller/description.html",
				shadowOf((WebView) dialog().findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void theFirstVisitDescribesTheSellerAndHisPageLinksShowDetailsAndHelp() {
		player(500);
		Activity seller = choose(launch(), R.id.menuMainImageButton, 2);
		// The page is requested with the player's uuid.
		assertTrue(shadowOf((WebView) seller.findViewById(R.id.webView)).getLastLoadedUrl()
				.endsWith("/myojiSengokuEnWeb/specialSellerAndroid.htm?uuid=" + uuid));
		assertDescription();
		dialog().findViewById(R.id.okButton).performClick();
		// Dismissing the description clears the first-visit flag, so seller() can dismiss it
		// unconditionally in the later tests.
		assertFalse(prefs.getBoolean("firstTime", true));

		link(seller, "491.png");
		assertTrue(message().startsWith("Kappa Pond\nA building of the mononoke"));
		dialog().findViewById(R.id.okButton).performClick();
		link(seller, "description.htm");
		assertDescription();
		dialog().findViewById(R.id.okButton).performClick();
		// With no purchase made, this ticket link shows no dialog and grants no item.
		link(seller, "27220.htm");
		assertNull(dialog());
		assertTrue(userData.getItems().isEmpty());

		Activity help = tap(seller, R.id.howToUseButton);
		assertEquals(HowToUseActivity.class, help.getClass());
		assertEquals("specialSeller", help.getIntent().getStringExtra("name"));
	}

	@Test
	public void aPaidSummonsDrawsAnItemOfItsPoolAndIsReported() {
		player(500);
		Activity seller = seller();
		paid("GPA.7");
		link(seller, "27224.htm");
		String result = lottery(seller);
		Map item = (Map) userData.getItems().get(0);
		int id = Integer.parseInt(item.get("item_id").toString());
		// A paid ticket draws one item from the 15 ids starting at 538.
		assertTrue(id >= 538 && id < 538 + 15);
		assertEquals("You got " + item.get("item_name") + "！\nOK\n", result);
		assertEquals("You got " + item.get("item_name"), ((Map) userData.getVillageHistory().get(0)).get("history"));
		// The order id must eventually reach the server as reported.
		waitFor(() -> reportedOrders().contains("GPA.7"));
	}

	@Test
	public void aWaitingSummonsIsClaimedFromItsLinkOnce() throws Exception {
		player(500);
		GameServer.addPendingSpecialItem(uuid, "27220");
		Activity seller = seller();
		link(seller, "get27220.htm");
		assertTrue(lottery(seller).startsWith("You got "));
		int id = Integer.parseInt(((Map) userData.getItems().get(0)).get("item_id").toString());
		// This waiting ticket draws from the 15 ids starting at 491.
		assertTrue(id >= 491 && id < 491 + 15);
		URL page = new URL("https://localhost/myojiSengokuEnWeb/specialSellerAndroid.htm?uuid=" + uuid);
		// The seller page is fetched again until it no longer offers the claim link, so the ticket
		// cannot be claimed twice. Read failures become AssertionError, which a lambda may throw
		// without declaring it.
		waitFor(() -> {
			try {
				return !new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8).contains("get27220");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void courtEntryLettersRaiseTheRankBelowTheirGatesOnly() {
		player(500);
		GameServer.addPendingSpecialItem(uuid, "27226");
		prefs.edit().putInt("officeRank", 296).commit();
		Activity seller = seller();
		link(seller, "27225.htm");
		// At rank 296 the first letter is refused, and at 298 the second is too. Both refusals
		// leave the rank unchanged.
		assertTrue(message().contains("If you have Chief Advisor to the Emperor or grater, you can't buy it."));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		prefs.edit().putInt("officeRank", 298).commit();
		link(seller, "get27226.htm");
		assertTrue(message().contains("If you have Chancellor of the Realm or grater, you can't buy it."));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(298, prefs.getInt("officeRank", 0));

		prefs.edit().putInt("officeRank", 10).commit();
		paid("GPA.8");
		link(seller, "27225.htm");
		String result = lottery(seller);
		int rank = prefs.getInt("officeRank", 0);
		// From rank 10 the letter adds 1 or 2. The message reports the difference, for example 12
		// − 10 = 2, together with the new rank's name.
		assertTrue(rank == 11 || rank == 12);
		String rankName = data.getByRank(rank);
		assertTrue(result.contains("Your Official Court Rank will increase by " + (rank - 10)
				+ ", you have been appointed to the Official Court Rank of " + rankName + "!"));
		assertEquals(rankName, ((Map) userData.getOfficeRankHistory().get(0)).get("office_rank_name"));
		assertEquals("you have been appointed to the Official Court Rank of " + rankName + "!",
				((Map) userData.getVillageHistory().get(0)).get("history"));
	}
}
