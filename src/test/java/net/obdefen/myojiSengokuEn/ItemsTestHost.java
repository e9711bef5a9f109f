package net.obdefen.myojiSengokuEn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdefen.stub.server.GameServer;
import net.obdefen.util.string.IneCrypt;

import org.json.JSONException;
import org.junit.After;

/**
 * What the tests of the rice field, the shops, the owned items and the paid purchases share: a registered
 * player, the list rows and the quantity dialog of the item screens, menus, the links of the web pages, and
 * a paid store (test-only).
 */
public abstract class ItemsTestHost extends GameTest {
	protected MyojiSengokuData data;
	protected MyojiSengokuUserData userData;
	protected String uuid;

	/** Registers Tanaka (a hard-working companion: rice grows 150 an hour) and gives him the rice; then launch() opens the village. */
	protected void player(long rice) {
		register("Tanaka", "Taro", "Hana");
		IneCrypt.setInePoints(app, rice);
		uuid = prefs.getString(app.getString(R.string.uuid), "");
		data = MyojiSengokuData.getInstance(app, app.getAssets());
		userData = MyojiSengokuUserData.getInstance(app, app.getAssets());
	}

	protected long rice() {
		return IneCrypt.getInePoints(app);
	}

	/** The newest line of the rice ledger: its name and the rice. */
	protected String lastLedger() {
		Map row = (Map) userData.getIneUseHistory().get(0);
		return row.get("item_name") + " " + row.get("ine");
	}

	/** Picks an entry of the menu a button opens and opens the screen it starts. */
	protected Activity choose(Activity screen, int button, int which) {
		screen.findViewById(button).performClick();
		idle();
		shadowOf((AlertDialog) dialog()).clickOnItem(which);
		idle();
		return follow(screen);
	}

	/** Taps the list row of the named item. */
	protected static void tapRow(Activity screen, String itemName) {
		ListView list = screen.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Map) list.getAdapter().getItem(i)).get("item_name").equals(itemName)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + itemName);
	}

	/** Types the quantity into the quantity dialog and presses OK. */
	protected static void enter(String quantity) {
		Dialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.numText)).setText(quantity);
		dialog.findViewById(R.id.okButton).performClick();
		idle();
	}

	/** The texts of the dialog shown last. */
	protected static String message() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** Chooses the map's top tile (0, 0) for the building being placed, and builds it there. */
	protected static void buildOnTopTile(Activity village) {
		((VillageActivity) village).villageView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 48, 0));
		village.findViewById(R.id.putButton).performClick();
		idle();
	}

	/** Follows a link of the screen's web page, as a tap on it does. */
	protected static void link(Activity screen, String page) {
		WebView webView = screen.findViewById(R.id.webView);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost/myojiSengokuEnWeb/" + page);
		idle();
	}

	/** The store answers each purchase as paid, under the order id given (test-only). */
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

	/** Leaves the store unpaid, and no database open for a test that does not start from GameTest. */
	@After
	public void unpaid() throws ReflectiveOperationException {
		BillingClient.store = null;
		for (Class<?> type : new Class<?>[] {MyojiSengokuData.class, MyojiSengokuUserData.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			if (instance.get(null) != null) {
				((SQLiteOpenHelper) instance.get(null)).close();
				instance.set(null, null);
			}
		}
	}

	/** The order ids of the purchases reported to the server (the stand-in lists them through no call). */
	protected static List<String> reportedOrders() {
		try {
			Field payments = GameServer.class.getDeclaredField("payments");
			payments.setAccessible(true);
			List<String> orders = new ArrayList<>();
			for (Object payment : (List<?>) payments.get(null)) {
				Field orderId = payment.getClass().getDeclaredField("orderId");
				orderId.setAccessible(true);
				orders.add((String) orderId.get(payment));
			}
			return orders;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
