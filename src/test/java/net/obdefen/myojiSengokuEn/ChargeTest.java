/*
 * Tests rice charging through ChargeActivity: its WebView page, page links that open purchases or
 * other screens, and payments kept on the stub GameServer. rice(), lastLedger() and
 * reportedOrders() read the resulting balance, the ledger and the server's order log after each
 * step.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.obdefen.stub.server.GameServer;

import org.junit.Test;

/** Charging rice (ChargeActivity): the charge page and its links, purchases, and payments kept on the server. */
public class ChargeTest extends ItemsTestHost {

	@Test
	public void aRicePackIsBoughtOnlyWhenPaidAndReportedToTheServer() {
		player(500);
		Activity charge = tap(launch(), R.id.menuChargeImageButton);
		assertEquals("https://localhost/myojiSengokuEnWeb/chargeAndroid.htm",
				shadowOf((WebView) charge.findViewById(R.id.webView)).getLastLoadedUrl());
		// Without a completed payment, the link adds no rice and writes no ledger entry.
		link(charge, "27210.htm");
		assertEquals(500, rice());
		assertTrue(userData.getIneUseHistory().isEmpty());

		paid("GPA.1");
		link(charge, "27210.htm");
		// The pack adds 2100 rice: 500 + 2100 = 2600.
		assertEquals(2600, rice());
		assertEquals("Charge 2100 Rice 2100", lastLedger());
		assertTrue(texts(charge).contains("Charge Rice 2600Rice"));
		// The order is reported to the server in the background, so the test waits for it.
		waitFor(() -> reportedOrders().contains("GPA.1"));
	}

	@Test
	public void paymentsKeptOnTheServerAreAppliedOnce() throws Exception {
		player(500);
		GameServer.addPayment(uuid, "27218");
		GameServer.addPayment(uuid, "27219");
		Activity charge = tap(launch(), R.id.menuChargeImageButton);
		charge.findViewById(R.id.chargeButton).performClick();
		// Both stored payments are applied: 500 + 400 + 830 = 1730. The last one applied is the
		// 830 pack.
		waitFor(() -> rice() == 500 + 400 + 830);
		assertEquals("Charge 830 Rice 830", lastLedger());
		URL pending = new URL("https://localhost/myojiSengokuEnWeb/chargeJSON.htm?uuid=" + uuid);
		// The test polls the server's pending list until it is empty, to be sure both payments
		// were marked as used.
		waitFor(() -> {
			try {
				return new String(pending.openStream().readAllBytes(), StandardCharsets.UTF_8).equals("[]");
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		// A second check finds nothing pending, so the balance stays at 1730.
		charge.findViewById(R.id.chargeButton).performClick();
		waitFor(() -> dialog() == null);
		assertEquals(1730, rice());
	}

	@Test
	public void theChargePagesLinksOpenTheCharmsAndTheSpecialSeller() {
		player(500);
		Activity charge = tap(launch(), R.id.menuChargeImageButton);
		String[] pages = {"sengokuOmamori.htm", "myojiOmamori.htm", "kamonOmamori.htm", "specialSeller.htm"};
		Class<?>[] screens = {SengokuOmamoriActivity.class, MyojiOmamoriActivity.class, KamonOmamoriActivity.class,
				SpecialSellerActivity.class};
		for (int i = 0; i < pages.length; i++) {
			link(charge, pages[i]);
			// Each of the four pages starts its own screen, which the test reads without starting
			// it.
			assertEquals(screens[i].getName(), shadowOf(charge).getNextStartedActivity().getComponent().getClassName());
		}
		link(charge, "other.htm");
		// A page with no screen of its own starts nothing.
		assertNull(shadowOf(charge).getNextStartedActivity());
	}
}
