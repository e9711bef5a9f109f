/*
 * Calls MyojiSengokuUserData directly, with no screen, to check how families, owned and equipped
 * items, conquered villages, placed buildings and used items are stored and counted, and reads and
 * writes the rice balance through IneCrypt. setUp takes the shared data instances before each
 * test, and each test inserts its own rows before counting them.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obdefen.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The player's own data: families, items, buildings, conquest, and the rice balance (on a fresh database: GameTest drops the one an earlier test left). */
public class MyojiSengokuUserDataTest extends GameTest {
    private Context context;
    private MyojiSengokuUserData userData;
    private MyojiSengokuData data;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        userData = MyojiSengokuUserData.getInstance(context, context.getAssets());
        data = MyojiSengokuData.getInstance(context, context.getAssets());
    }

    @Test
    public void residentsJoinTheirFamilyAndOnlyOtherFamiliesAreTakenAway() {
        // Rows of one surname join a single family: Tanaka counts 2 + 1 = 3, the total is 3 + 3 =
        // 6, and every Tanaka row carries the own flag of the first insert, so only Kimura can
        // leave or revolt.
        userData.insertResident("Tanaka", 2, "0", "1");
        userData.insertResident("Tanaka", 1, "1", "0");
        userData.insertResident("Kimura", 3, "1", "0");
        assertEquals(3, userData.getMyojiPopulation("Tanaka"));
        assertEquals(6, userData.getPopulation());
        for (Object row : userData.getResident()) {
            Map resident = (Map) row;
            assertEquals(resident.get("myoji").equals("Tanaka") ? "1" : "0", resident.get("own_flg"));
        }
        assertEquals("Kimura", userData.getAwayResident().get("myoji"));
        assertEquals("Kimura", userData.getRevolutionResident());

        // Decreasing takes 2 of Kimura's 3; deleting the surname then leaves no other family, so
        // the away lookup is empty and the revolt lookup null.
        userData.decreaseResident("Kimura", 2);
        assertEquals(1, userData.getMyojiPopulation("Kimura"));
        userData.deleteMyoji("Kimura");
        assertTrue(userData.getAwayResident().isEmpty());
        assertNull(userData.getRevolutionResident());
    }

    @Test
    public void anItemIsUsedUpOnlyWhenOwnedAndItsRowGoesAtZero() {
        Map sword = data.getItem(1);
        // Using an item not owned adds no row and leaves it unowned.
        userData.useItem(sword);
        assertFalse(userData.isOwnedItem(1));

        // A map without item fields adds no row, and a second insert of the same item adds to its
        // count, 1 + 2 = 3, stored as a string without the catalogue's price.
        userData.insertItem(new HashMap());
        userData.insertItem(sword);
        userData.insertItem(sword, 2);
        List items = userData.getItems();
        assertEquals(1, items.size());
        assertEquals("3", ((Map) items.get(0)).get("item_count"));
        assertFalse(((Map) items.get(0)).containsKey("item_price"));

        // Equipping sets the offense effect to the item's own percentage; using two of the three
        // leaves the equipped row at 1, and the third use deletes the row.
        userData.fitItem(1, "1");
        assertEquals(Double.parseDouble(sword.get("item_effect_percent").toString()), userData.getFitEffectOffense(), 0);
        assertEquals(0, userData.getFitEffectDefense(), 0);
        userData.useItem(sword);
        userData.useItem(sword);
        assertEquals("1", ((Map) userData.getFitItems().get(0)).get("item_count"));
        userData.useItem(sword);
        assertFalse(userData.isOwnedItem(1));
        assertTrue(userData.getItems().isEmpty());
    }

    @Test
    public void conquestIsCountedPerRegionAndStatus() {
        // A later insert for the same region replaces its status, so region 2 ends as 3 and region
        // 3 stays 2. Since Saito's status 2 on the first map counts as one under control, status 2
        // means under control and 3 alliance, and each map counts only its own rows.
        userData.insertAroundVillage3(2, "Otomo", "2");
        userData.insertAroundVillage3(3, "Ryuzoji", "2");
        userData.insertAroundVillage3(2, "Otomo", "3");
        userData.insertAroundVillage(2, "Saito", "2");
        assertEquals(1, userData.getUnderControllAroundVillage3());
        assertEquals(1, userData.getAllianceAroundVillage3());
        assertEquals(1, userData.getUnderControllAroundVillage());
        assertEquals(0, userData.getAllianceAroundVillage());
        assertEquals(0, userData.getUnderControllAroundVillage8());
        assertEquals("3", userData.getAroundVillage3(2).get("around_kind"));
        assertTrue(userData.getAroundVillage3(9).isEmpty());
    }

    @Test
    public void buildingsGiveCapacitySatisfactionAndEffectsPerMap() {
        // Two of item 88 give a capacity of 10 on the first map, while item 134 on the second map
        // adds satisfaction 20 but no capacity there.
        userData.insertBuilding(data.getItem(88), 2, 2);
        userData.insertBuilding(data.getItem(88), 3, 2);
        userData.insertBuilding2(data.getItem(134), 0, 0);
        userData.insertBuilding(data.getItem(165), 4, 4);
        assertEquals(10, userData.getMaxPopulation());
        assertEquals(0, userData.getMaxPopulation2());
        assertEquals(20, userData.getSatisfactionBuildings2());
        assertEquals(30, userData.getBuildingDefense(), 0);
        assertEquals(2, userData.getBuildingCount(88));
        assertTrue(userData.isOwnedBuilding2(134));

        Map moved = (Map) userData.getBuilding().get(0);
        // Re-inserting a stored building row at (0, 4) and then deleting the building at (2, 2)
        // leaves the capacity at 10.
        userData.insertBuilding(moved, 0, 4);
        userData.deleteBuilding(2, 2);
        assertEquals(10, userData.getMaxPopulation());
        userData.insertBuilding(data.getItem(174), 1, 1);
        assertEquals(1, userData.getChurch().size());
        assertEquals(30, userData.getSatisfactionBuildings());

        Map gift = data.getItem(166);
        userData.insertUsedItem(gift);
        assertEquals(10, userData.getSatisfactionItem());
    }

    @Test
    public void riceGrowthLastsItsTimeAndTheBalanceIsKept() {
        Map dutchmen = new HashMap();
        dutchmen.put("item_id", 175);
        dutchmen.put("item_kind", "1");
        dutchmen.put("item_effect", "2");
        dutchmen.put("item_effect_time", 86400);
        dutchmen.put("item_effect_percent", 100);
        // An effect time of 86400 counts as a running rice increase; the copy with time -1 is not
        // listed, and item ids come back as strings.
        userData.insertUsedItem(dutchmen);
        Map expired = new HashMap(dutchmen);
        expired.put("item_id", 489);
        expired.put("item_effect_time", -1L);
        userData.insertUsedItem(expired);
        assertEquals(1, userData.getIncreaseItems().size());
        assertEquals("175", ((Map) userData.getIncreaseItems().get(0)).get("item_id"));
        assertTrue(userData.getSecondHarvest().isEmpty());

        assertEquals(0, IneCrypt.getInePoints(context));
        // 12345678901 is beyond int range; it must survive the round trip, read back through the
        // application context.
        IneCrypt.setInePoints(context, 12345678901L);
        assertEquals(12345678901L, IneCrypt.getInePoints(RuntimeEnvironment.getApplication()));
    }
}
