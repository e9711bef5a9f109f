package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** The host's part for the tests of the village's events and their screens: the player's village as the game would have it. */
public abstract class EventHost extends GameTest {
	static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;

	MyojiSengokuUserData user() {
		return MyojiSengokuUserData.getInstance(app, app.getAssets());
	}

	MyojiSengokuData data() {
		return MyojiSengokuData.getInstance(app, app.getAssets());
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static int date(long offset) {
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date(now() + offset)));
	}

	/** A new player, the Tanaka family of 2 with 500 rice, and the house for 5 that the village first builds. */
	void player() {
		register("Tanaka", "Taro", "Hana");
		user().insertBuilding(data().getItem(88), 2, 2);
	}

	/** A new player whose village the caller then sets up, back in the village. */
	VillageActivity village(Runnable state) {
		player();
		state.run();
		return (VillageActivity) launch();
	}

	/** Answers the village's announcement with OK and returns the screen it opens. */
	Activity answer(Activity village, String announcement, Class<?> screen) {
		press(waitForDialog(announcement), AlertDialog.BUTTON_NEGATIVE);
		Activity next = follow(village);
		assertEquals(screen, next.getClass());
		return next;
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	boolean history(String text, String kind) {
		return user().isVillageHistoryExist(text, kind);
	}

	/** What the activity opened last: a screen of the game, or the action and address it asked another app for. */
	static String opened(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
	}

	/** Installs LINE, which the share buttons look for. */
	void installLine() {
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(app.getPackageManager()).installPackage(line);
	}

	/** Waits as long as a battle takes (its hits come every 1.5 s on a real timer). */
	static void await(BooleanSupplier condition) {
		for (int i = 0; ; i++) {
			try {
				waitFor(condition);
				return;
			} catch (AssertionError e) {
				if (i == 3) {
					throw e;
				}
			}
		}
	}
}
