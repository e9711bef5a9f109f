/*
 * Tests the screens opened from the village's bottom menu: village details with the music switch
 * and history, the profile form, the help and FAQ pages, and the ad banner for premium players.
 * Each test registers a player, launches the village and taps through, then checks prefs, WebView
 * URLs or the texts shown.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import net.obdefen.stub.server.GameServer;

import org.junit.Test;

/** The bottom menu's screens: the village's details with its music setting and history, the profile, the help and the FAQ; and the premium banner. */
public class BottomMenuTest extends GameTest {

	@Test
	public void theVillageDetailsShowTheStatusAndHistoryAndSwitchTheMusic() {
		register("Tanaka", "Taro", "Hana");
		Activity detail = tap(launch(), R.id.menuVillageImageButton);
		assertEquals(VillageDetailActivity.class, detail.getClass());
		String texts = texts(detail);
		assertTrue(texts.contains("Tanaka village\nPopulation: 2 people (1 families)"));
		assertTrue(texts.contains("Companion: Hana"));
		ListView history = detail.findViewById(R.id.listView);
		assertTrue(texts(history.getAdapter().getView(0, null, history)).endsWith("\nTanaka village was built.\n"));

		tap(detail, R.id.musicButton);
		// The default given is the opposite of the expected value, so an unwritten key fails the
		// check.
		assertEquals("0", prefs.getString("music", "1"));
		assertTrue(texts(detail).contains("Music: OFF"));
		tap(detail, R.id.musicButton);
		assertEquals("1", prefs.getString("music", "0"));
	}

	@Test
	public void thePlayerUpdatesTheProfileAndIsToldWhenTheServerRefuses() {
		register("Tanaka", "Taro", "Hana");
		Activity myPage = tap(tap(launch(), R.id.menuVillageImageButton), R.id.userMyPageButton);
		EditText nickname = myPage.findViewById(R.id.nicknameText);
		waitFor(() -> nickname.getText().toString().equals("Taro"));
		assertTrue(texts(myPage).contains("Tanaka village"));
		assertTrue(texts(myPage).contains("a hard-working companion"));

		// An empty nickname is refused before any request is sent.
		type(myPage, R.id.nicknameText, "");
		tap(myPage, R.id.updateButton);
		press(waitForDialog("Nickname is required"), AlertDialog.BUTTON_NEUTRAL);
		type(myPage, R.id.nicknameText, "Jiro");
		type(myPage, R.id.spouseNameText, "Kiku");
		// The first radio button sets sex to "1", as the assertion below shows.
		myPage.findViewById(R.id.radio1).performClick();
		tap(myPage, R.id.updateButton);
		press(waitForDialog("User Information is updated"), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(myPage.isFinishing());
		assertEquals("Jiro", prefs.getString("nickname", ""));
		assertEquals("1", prefs.getString("sex", ""));
		assertEquals("Kiku", prefs.getString("spouseName", ""));

		// A server that has lost the player answers "fail": nothing changes here.
		GameServer.stop();
		GameServer.start();
		myPage = start(UserMyPageActivity.class);
		type(myPage, R.id.nicknameText, "Saburo");
		tap(myPage, R.id.updateButton);
		press(waitForDialog("Could not update. Please retry later."), AlertDialog.BUTTON_NEUTRAL);
		// After a failed update the screen stays open and the saved nickname is kept.
		assertFalse(myPage.isFinishing());
		assertEquals("Jiro", prefs.getString("nickname", ""));
	}

	@Test
	public void theHelpLeadsToTheFaq() {
		register("Tanaka", "Taro", "Hana");
		Activity help = tap(launch(), R.id.menuHowToUseImageButton);
		assertEquals("file:///android_asset/html/howToUse.html",
				shadowOf((WebView) help.findViewById(R.id.howToUseWebView)).getLastLoadedUrl());
		Activity faq = tap(help, R.id.faqButton);
		assertEquals(FaqActivity.class, faq.getClass());
		assertEquals("https://village-game.example/sengokuEnWeb/faq.htm",
				shadowOf((WebView) faq.findViewById(R.id.howToUseWebView)).getLastLoadedUrl());

		// The "name" extra becomes the fragment of the loaded help page.
		help = start(new Intent(app, HowToUseActivity.class).putExtra("name", "specialSeller"));
		assertEquals("file:///android_asset/html/howToUse.html#specialSeller",
				shadowOf((WebView) help.findViewById(R.id.howToUseWebView)).getLastLoadedUrl());
	}

	@Test
	public void aPremiumPlayerFromTheNextProcessStartSeesNoBanner() {
		register("Tanaka", "Taro", "Hana");
		assertTrue(texts(launch()).contains("\nAd\n"));
		// The server marks this device's uuid as premium.
		GameServer.setPremium(prefs.getString(app.getString(R.string.uuid), ""), "1");
		((MyojiSengokuEnApplication) app).onCreate();
		Activity village = launch();
		assertEquals(View.GONE, village.findViewById(R.id.adView).getVisibility());
		assertFalse(texts(village).contains("\nAd\n"));
	}
}
