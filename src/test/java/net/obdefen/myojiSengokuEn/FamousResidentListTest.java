/*
 * Opens the famous-resident list from the village menu and checks both its states. With no visitor
 * recorded it shows the empty-list message. Once comeFamousId is stored as 2, reopening it lists
 * two warlords in order. Choosing a row opens a dialog with three charm buttons, and each button
 * must start its charm screen with that warlord's family name.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/** The famous warlords who joined the village (FamousResidentListActivity) and their charm links. */
public class FamousResidentListTest extends ItemsTestHost {

	@Test
	public void theWarlordsWhoCameAreListedWithLinksToTheirCharms() {
		player(500);
		Activity list = choose(launch(), R.id.residentButton, 1);
		assertTrue(message().contains("Not arrive famous warlord yet."));

		// commit() saves the visitor id before the list is reopened, so the list is rebuilt from
		// it.
		prefs.edit().putInt("comeFamousId", 2).commit();
		list = choose(tap(list, R.id.menuMainImageButton), R.id.residentButton, 1);
		assertTrue(texts(list).contains("Sanada Yukimura\nHonda Tadakatsu"));
		((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 1);
		idle();
		Dialog warlord = dialog();
		assertTrue(message().startsWith("Honda Tadakatsu"));

		int[] buttons = {R.id.omamoriSengokuButton, R.id.omamoriMyojiButton, R.id.omamoriKamonButton};
		Class<?>[] charms = {SengokuOmamoriActivity.class, MyojiOmamoriActivity.class, KamonOmamoriActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			warlord.findViewById(buttons[i]).performClick();
			Intent charm = shadowOf(list).getNextStartedActivity();
			assertEquals(charms[i].getName(), charm.getComponent().getClassName());
			assertEquals("Honda", charm.getStringExtra("myojiKanji"));
			// Only the Sengoku charm is sent the visitor id (2); the other two charms receive no
			// id, so the default -1 comes back.
			assertEquals(i == 0 ? 2 : -1, charm.getIntExtra("comeFamousId", -1));
		}
	}
}
