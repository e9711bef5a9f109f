package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** The start: the launcher sends a new player to registration and a registered one to the village. */
public class LauncherTest extends GameTest {

	@Test
	public void aNewPlayerIsAskedToRegister() {
		Activity screen = launch();
		assertEquals(UserRegistActivity.class, screen.getClass());
		assertTrue(texts(screen).contains("Register"));
	}

	@Test
	public void aRegisteredPlayerComesBackToTheVillage() {
		register("Tanaka", "Taro", "Hana");
		Activity screen = launch();
		assertEquals(VillageActivity.class, screen.getClass());
		assertTrue(texts(screen).contains("Rice"));
	}
}
