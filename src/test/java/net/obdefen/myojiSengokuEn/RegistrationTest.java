/*
 * Covers registration from the first launch. A nickname left out is refused and stores nothing; a
 * full form stores the player, starts them with rice and a village, and leads to the companion
 * screen. It also checks that cancelling returns to the launcher, which then closes. Finally the
 * intro page's link hands out the rice gift and opens the village.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Registration, its notices and its way back, the companion screen and the intro page with its gift. */
public class RegistrationTest extends GameTest {

	@Test
	public void aNewPlayerRegistersAfterFillingEveryField() {
		Activity regist = launch();
		assertTrue(texts(waitForDialog("About this game").getWindow().getDecorView()).contains("Warring-States"));
		type(regist, R.id.myojiText, "Tanaka");
		type(regist, R.id.spouseNameText, "Hana");
		tap(regist, R.id.registButton);
		press(waitForDialog("Nickname is required"), AlertDialog.BUTTON_NEUTRAL);
		// No uuid is stored yet, so the failed attempt registered nothing.
		assertEquals("", prefs.getString(app.getString(R.string.uuid), ""));

		type(regist, R.id.nicknameText, "Taro");
		tap(regist, R.id.registButton);
		press(waitForDialog("Registration is finished."), AlertDialog.BUTTON_NEUTRAL);
		Activity companion = follow(regist);
		assertEquals(GameStartActivity.class, companion.getClass());
		assertFalse(prefs.getString(app.getString(R.string.uuid), "").isEmpty());
		assertEquals("Tanaka", prefs.getString("myoji", ""));
		assertEquals("Hana", prefs.getString("spouseName", ""));
		// 500 rice and a population of 2 are the new village's starting state.
		assertEquals(500L, IneCrypt.getInePoints(app));
		MyojiSengokuUserData userData = MyojiSengokuUserData.getInstance(app, app.getAssets());
		assertEquals(2, userData.getPopulation());
		assertEquals("Tanaka village was built.", ((Map) userData.getVillageHistory().get(0)).get("history"));
	}

	@Test
	public void theRulesAndCancelLeadBackToTheLauncherWhichCloses() {
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
		// The registration screen is the one the launcher asked to start; the launcher is paused
		// and stopped as if that screen covered it.
		Activity regist = start(shadowOf(launcher.get()).getNextStartedActivity());
		launcher.pause().stop();

		tap(regist, R.id.privacyButton);
		press(waitForDialog("Privacy policy"), AlertDialog.BUTTON_NEUTRAL);
		tap(regist, R.id.termsButton);
		press(waitForDialog("Term of use"), AlertDialog.BUTTON_NEUTRAL);
		// Back does not leave registration, so only the cancel button below finishes it.
		regist.onBackPressed();
		assertFalse(regist.isFinishing());

		tap(regist, R.id.cancelButton);
		assertTrue(regist.isFinishing());
		// Once the launcher comes back to the front, it finishes itself instead of staying open.
		launcher.restart().resume();
		assertTrue(launcher.get().isFinishing());
	}

	@Test
	public void theCompanionAndTheIntroPageLeadToTheVillageWithTheGift() {
		Activity companion = register("Tanaka", "Hanako", "Taro");
		// A surname among the first thousand of myoji.csv gives the hard-working companion; a man (radio0) meets a woman.
		assertTrue(texts(companion).contains("You have gained a hard-working companion"));
		assertEquals(R.drawable.woman100, shadowOf(((android.widget.ImageView) companion.findViewById(R.id.imageView))
				.getDrawable()).getCreatedFromResId());

		Activity intro = tap(companion, R.id.nextButton);
		assertEquals(GameStart2Activity.class, intro.getClass());
		WebView webView = intro.findViewById(R.id.webView);
		assertEquals("file:///android_asset/html/gameStart2.html", shadowOf(webView).getLastLoadedUrl());
		// Calls the page's web view client as if the page had navigated to the other asset page;
		// that navigation brings up the gift dialog.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/html/gameStart.html");
		press(waitForDialog("500 Rice gift"), AlertDialog.BUTTON_NEGATIVE);
		// The ledger's first entry is the download gift, and the negative button then leads on to
		// the village.
		List<Map> ledger = MyojiSengokuUserData.getInstance(app, app.getAssets()).getIneUseHistory();
		assertEquals("Gift for downloading the game", ledger.get(0).get("item_name"));
		assertEquals(VillageActivity.class, follow(intro).getClass());
	}
}
