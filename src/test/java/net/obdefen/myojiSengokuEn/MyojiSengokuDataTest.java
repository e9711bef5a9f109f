/*
 * Loads MyojiSengokuData from the packaged assets under Robolectric and spot-checks its lookups:
 * ranks, surnames, items, the merchant list and the eight surrounding-village lists. The expected
 * values are those of the shipped asset files, so changing an asset can break these checks.
 */
package net.obdefen.myojiSengokuEn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's data, read by MyojiSengokuData from the real asset files. */
@RunWith(RobolectricTestRunner.class)
public class MyojiSengokuDataTest {

    @Test
    public void readsRanksSurnamesItemsAndRegionsFromTheAssets() {
        Context context = RuntimeEnvironment.getApplication();
        MyojiSengokuData data = MyojiSengokuData.getInstance(context, context.getAssets());

        assertEquals("Shogun", data.getByRank(297));
        assertEquals(6, data.getByRankInfo(299).get("color").toString().length());
        // Looking up the surname of rank 1 by its kanji must lead back to rank 1.
        assertEquals(1, data.getMyojiByKanji(data.getMyojiByRank(1)));
        assertFalse(data.getMyoji(9999).get("myoji_kanji").toString().isEmpty());
        assertTrue(data.getMyojiFamous("Oda"));

        Map house = data.getItem(88);
        assertEquals("4", house.get("item_kind"));
        assertEquals(2000, house.get("item_price"));
        List<Map> shop = data.getVillageItem();
        // Rows 131/132 and 376/377 are where the merchant list changes kind, so the shop's
        // sections are contiguous runs of one kind.
        assertEquals("3", shop.get(131).get("item_kind"));
        assertEquals("4", shop.get(132).get("item_kind"));
        assertEquals("4", shop.get(376).get("item_kind"));
        assertEquals("5", shop.get(377).get("item_kind"));

        int[] totals = {data.getAroundVillage().size(), data.getAroundVillage2().size(), data.getAroundVillage3().size(),
                data.getAroundVillage4().size(), data.getAroundVillage5().size(), data.getAroundVillage6().size(),
                data.getAroundVillage7().size(), data.getAroundVillage8().size()};
        // Row counts of the eight lists, in order from getAroundVillage to getAroundVillage8.
        assertEquals("[23, 10, 9, 2, 13, 10, 9, 5]", java.util.Arrays.toString(totals));
        assertEquals("1", data.getAroundVillage8(1).get("around_kind"));
        assertEquals(347, data.getAroundVillage8(2).get("treasure_item_id"));
        assertFalse(data.getComeFamous(1).isEmpty());
    }
}
