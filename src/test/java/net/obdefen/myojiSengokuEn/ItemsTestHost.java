package net.obdefen.myojiSengokuEn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;


import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdefen.stub.server.GameServer;
import net.obdefen.util.string.IneCrypt;


/**
 * What the tests of the rice field, the shops, the owned items and the paid purchases share: a registered
 * player, the list rows and the quantity dialog of the item screens, and the links of the web pages.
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
		tapTile((VillageActivity) village, 0, 0);
		village.findViewById(R.id.putButton).performClick();
		idle();
	}

	/** Follows a link of the screen's web page, as a tap on it does. */
	protected static void link(Activity screen, String page) {
		WebView webView = screen.findViewById(R.id.webView);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://localhost/myojiSengokuEnWeb/" + page);
		idle();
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
