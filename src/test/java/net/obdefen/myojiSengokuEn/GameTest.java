package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.obdefen.stub.server.GameServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part for the game's tests: the game's server stand-in running, Picasso's provider set up as
 * Android would from the manifest, screens started and stopped as Android does when one opens another,
 * and the process-wide singletons dropped between tests, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected Application app;
	protected SharedPreferences prefs;
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Before
	public void startHost() throws Exception {
		for (Class<?> type : new Class<?>[] {MyojiSengokuData.class, MyojiSengokuUserData.class,
				SqliteUserData.class, BgmManager.class}) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					if (field.get(null) instanceof SQLiteOpenHelper) {
						((SQLiteOpenHelper) field.get(null)).close();
					}
					field.set(null, null);
				}
			}
		}
		GameServer.start();
		Robolectric.setupContentProvider(PicassoProvider.class, "net.obdefen.myojiSengokuEn.com.squareup.picasso");
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE);
	}

	@After
	public void stopHost() {
		BillingClient.store = null;
		for (ActivityController<? extends Activity> controller : controllers.values()) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		GameServer.stop();
	}

	/** Starts the launcher the manifest names, as Android does, then each screen it opens in turn. */
	protected Activity launch() {
		return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
	}

	protected <T extends Activity> T start(Class<T> type) {
		return type.cast(start(new Intent(app, type)));
	}

	protected Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Recreates the screen as Android does after a rotation or a process restore; returns the new one. */
	protected Activity recreate(Activity activity) {
		ActivityController<? extends Activity> controller = controllers.remove(activity).recreate();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/**
	 * Opens the screens the given one started, one after another as Android would: each one left behind is
	 * paused and stopped, and destroyed when it finished itself. Returns the screen on top.
	 */
	protected Activity follow(Activity activity) {
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			ActivityController<? extends Activity> previous = controllers.get(activity);
			activity = start(next);
			if (previous != null) {
				previous.pause().stop();
				if (previous.get().isFinishing()) {
					previous.destroy();
				}
			}
		}
		return activity;
	}

	/** Picks an entry of the menu a view opens, and opens the screen it starts. */
	protected Activity choose(Activity screen, int viewId, int which) {
		screen.findViewById(viewId).performClick();
		idle();
		shadowOf((AlertDialog) dialog()).clickOnItem(which);
		idle();
		return follow(screen);
	}

	/** Taps the middle of the village map's tile (x, y) where the map draws it: the ground's diamond fills the lowest 32 dp of its picture. */
	protected static void tapTile(VillageActivity village, int x, int y) {
		float density = village.getResources().getDisplayMetrics().density;
		int size = village.mapSize;
		int high = village.buildingBitmapMap.get(0).getHeight() / 2;
		village.villageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				(32 * size + 32 * x - 32 * y) * density, (16 * x + 16 * y + high - 16) * density, 0));
		idle();
	}

	/** Test-only: the billing stand-in's store answers every purchase as paid, under the order id given, until the test ends. */
	protected static void paid(String orderId) {
		BillingClient.store = skuDetails -> {
			try {
				return new Purchase("{\"productId\":\"" + skuDetails.getSku() + "\",\"orderId\":\"" + orderId
						+ "\",\"purchaseToken\":\"token-" + orderId + "\",\"purchaseTime\":1}", "signature");
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		};
	}

	/** Taps a view and opens what it started. */
	protected Activity tap(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		idle();
		return follow(activity);
	}

	protected static void type(Activity activity, int viewId, String text) {
		((EditText) activity.findViewById(viewId)).setText(text);
	}

	/** Runs what the main thread has queued, now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets worker threads answer (the server stand-in is reached over real sockets) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
		while (System.nanoTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out");
	}

	/** The dialog shown last, if it is still showing. */
	protected static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Waits for a dialog whose texts hold the given words and returns it. */
	protected static Dialog waitForDialog(String words) {
		waitFor(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains(words));
		return dialog();
	}

	/** Presses one of an alert's buttons (AlertDialog.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL). */
	protected static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	/** The texts a view shows, one a line, in screen order. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	protected static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/**
	 * Registers a new player from the launcher through the registration screen, as a player does, and
	 * returns the screen that comes after it (the companion's).
	 */
	protected Activity register(String myoji, String nickname, String spouseName) {
		Activity regist = launch();
		type(regist, R.id.myojiText, myoji);
		type(regist, R.id.nicknameText, nickname);
		type(regist, R.id.spouseNameText, spouseName);
		regist.findViewById(R.id.registButton).performClick();
		press(waitForDialog("Registration is finished."), AlertDialog.BUTTON_NEUTRAL);
		return follow(regist);
	}
}
