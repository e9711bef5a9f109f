package net.obdefen.myojiSengokuEn;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's own database, myojiSengokuUser.db: the families living in the village, the items
 * owned, the items used and the effects they started, the buildings of map 1 and map 2, the
 * conquest state of regions 1 to 8, and the histories of the village, of the rice and of the
 * office ranks. Rows come back as HashMaps of Strings. The database stays open for the life of
 * the process.
 *
 * What an item does is set by its item_effect in item.csv, with item_effect_percent as its amount:
 * <ul>
 * <li>"1" housing: a building that houses item_effect_percent people (getMaxPopulation); "35"
 * the same for the large towns that need a village of 500 people;</li>
 * <li>"2" rice growth: a used kind-1 item that makes rice grow item_effect_percent % faster for
 * item_effect_time seconds (0 = for good), getIncreaseItems;</li>
 * <li>"3" offense and "4" defense: equipped weapons and armour add their percent in battle;
 * "4" on a building adds its percent to the village's defense (getBuildingDefense);</li>
 * <li>"5", "6", "7", "8": buildings that shorten, by their percent, the time between travellers,
 * imperial messengers, invasions, and the gods' favour (getDecreaseVisit, getDecreaseYamato,
 * getDecreaseBattle, getDecreaseGod);</li>
 * <li>"9": a storehouse that holds item_effect_percent rice (getMaxIne);</li>
 * <li>"22" church: a building of the European faith (getChurch); its percent also counts as
 * satisfaction;</li>
 * <li>"26" satisfaction from a building or an event, "27" a gift that gives its percent as
 * satisfaction once given to the companion (getSatisfactionBuildings, getSatisfactionItem);</li>
 * <li>"19" banish, "24" carpenter (for kind 1: the second rice field, getSecondHarvest), "25"
 * demolition, "36" second map, "21" heirloom and "33" insignia (no effect), "0" none.</li>
 * </ul>
 */
public class MyojiSengokuUserData extends SQLiteOpenHelper {
    private static MyojiSengokuUserData instance;

    private static final String ITEM_COLUMNS = "item_id INTEGER, item_name TEXT, item_kind TEXT, item_text TEXT, "
            + "item_image TEXT, item_effect TEXT, item_effect_time INTEGER, item_effect_percent REAL";
    private static final String[] AROUND_TABLES = {"aroundVillage", "aroundVillage2", "aroundVillage3",
            "aroundVillage4", "aroundVillage5", "aroundVillage6", "aroundVillage7", "aroundVillage8"};

    private MyojiSengokuUserData(Context context) {
        super(context, "myojiSengokuUser.db", null, 1);
    }

    public static synchronized MyojiSengokuUserData getInstance(Context context, AssetManager assetManager) {
        if (instance == null) {
            instance = new MyojiSengokuUserData(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resident (myoji TEXT PRIMARY KEY, population INTEGER, kind TEXT, own_flg TEXT)");
        db.execSQL("CREATE TABLE item (" + ITEM_COLUMNS.replace("item_id INTEGER", "item_id INTEGER PRIMARY KEY")
                + ", item_count INTEGER, item_fit TEXT DEFAULT '0')");
        db.execSQL("CREATE TABLE used_item (id INTEGER PRIMARY KEY AUTOINCREMENT, " + ITEM_COLUMNS + ", used_date INTEGER)");
        for (String table : new String[] {"building", "building2"}) {
            db.execSQL("CREATE TABLE " + table + " (position_x INTEGER, position_y INTEGER, " + ITEM_COLUMNS
                    + ", PRIMARY KEY (position_x, position_y))");
        }
        for (String table : AROUND_TABLES) {
            db.execSQL("CREATE TABLE " + table + " (around_id INTEGER PRIMARY KEY, myoji TEXT, around_kind TEXT)");
        }
        db.execSQL("CREATE TABLE villageHistory (id INTEGER PRIMARY KEY AUTOINCREMENT, history TEXT, kind TEXT, "
                + "flag INTEGER, created INTEGER)");
        db.execSQL("CREATE TABLE ineUseHistory (id INTEGER PRIMARY KEY AUTOINCREMENT, use_kind TEXT, item_name TEXT, "
                + "item_kind TEXT, item_image TEXT, ine INTEGER, current_ine INTEGER, ine_use_date INTEGER)");
        db.execSQL("CREATE TABLE officeRankHistory (id INTEGER PRIMARY KEY AUTOINCREMENT, office_rank INTEGER, "
                + "office_rank_name TEXT, office_rank_date INTEGER)");
        db.execSQL("CREATE TABLE buttonLinkAccessTemp (button_name TEXT, year INTEGER, month INTEGER, day INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- residents -------------------------------------------------------------------------

    /** Adds num people to the family, creating it when absent; an existing family keeps its kind and own_flg. */
    public void insertResident(String myoji, int num, String kind, String ownFlg) {
        SQLiteDatabase db = getWritableDatabase();
        if (count("SELECT COUNT(*) FROM resident WHERE myoji = ?", myoji) > 0) {
            db.execSQL("UPDATE resident SET population = population + ? WHERE myoji = ?", new Object[] {num, myoji});
        } else {
            ContentValues values = new ContentValues();
            values.put("myoji", myoji);
            values.put("population", num);
            values.put("kind", kind);
            values.put("own_flg", ownFlg);
            db.insert("resident", null, values);
        }
    }

    public List getResident() {
        return rows("SELECT myoji, population, kind, own_flg FROM resident ORDER BY own_flg DESC, rowid");
    }

    /** A random family other than the player's own, a different one from call to call; {} when there is none. */
    public Map getAwayResident() {
        List list = rows("SELECT myoji, population, kind, own_flg FROM resident WHERE own_flg <> ? ORDER BY RANDOM() LIMIT 1", "1");
        return list.isEmpty() ? new HashMap() : (Map) list.get(0);
    }

    /**
     * A family a lost battle can take: a random one other than the player's own whose surname is not famous, drawn at
     * most 20 times; null when none comes up, and then nobody is taken.
     */
    public Map getTakeableResident(MyojiSengokuData data) {
        for (int tries = 0; tries < 20; tries++) {
            Map resident = getAwayResident();
            if (!resident.isEmpty() && !data.getMyojiFamous(resident.get("myoji").toString())) {
                return resident;
            }
        }
        return null;
    }

    /** The surname of a random family other than the player's own, or null when there is none. */
    public String getRevolutionResident() {
        Map resident = getAwayResident();
        return resident.isEmpty() ? null : resident.get("myoji").toString();
    }

    public int getMyojiPopulation(String myoji) {
        return count("SELECT COALESCE(SUM(population), 0) FROM resident WHERE myoji = ?", myoji);
    }

    public int getPopulation() {
        return count("SELECT COALESCE(SUM(population), 0) FROM resident");
    }

    public void decreaseResident(String myoji, int n) {
        getWritableDatabase().execSQL("UPDATE resident SET population = population - ? WHERE myoji = ?", new Object[] {n, myoji});
    }

    public void deleteMyoji(String myoji) {
        getWritableDatabase().delete("resident", "myoji = ?", new String[] {myoji});
    }

    // ---- owned items -----------------------------------------------------------------------

    /** Adds one unit of the item; an empty map (a look-up that found nothing) is ignored. */
    public void insertItem(Map item) {
        insertItem(item, 1);
    }

    public void insertItem(Map item, int count) {
        if (item == null || item.get("item_id") == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        String itemId = item.get("item_id").toString();
        if (count("SELECT COUNT(*) FROM item WHERE item_id = ?", itemId) > 0) {
            db.execSQL("UPDATE item SET item_count = item_count + ? WHERE item_id = ?", new Object[] {count, itemId});
        } else {
            ContentValues values = itemValues(item);
            values.put("item_count", count);
            values.put("item_fit", "0");
            db.insert("item", null, values);
        }
    }

    /** Uses up one unit of an owned item, removing the row at 0; an item not owned is left alone. */
    public void useItem(Map item) {
        useItem(item, 1);
    }

    public void useItem(Map item, int count) {
        if (item == null || item.get("item_id") == null) {
            return;
        }
        String itemId = item.get("item_id").toString();
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE item SET item_count = MAX(item_count - ?, 0) WHERE item_id = ?", new Object[] {count, itemId});
        db.delete("item", "item_id = ? AND item_count <= 0", new String[] {itemId});
    }

    public void fitItem(int itemId, String fit) {
        ContentValues values = new ContentValues();
        values.put("item_fit", fit);
        getWritableDatabase().update("item", values, "item_id = ?", new String[] {Integer.toString(itemId)});
    }

    /** The owned items, without a price: an owned building is already paid for. */
    public List getItems() {
        return rows("SELECT * FROM item ORDER BY item_kind, item_id");
    }

    public List getFitItems() {
        return rows("SELECT * FROM item WHERE item_fit = ? ORDER BY item_kind, item_id", "1");
    }

    public boolean isOwnedItem(int itemId) {
        return count("SELECT COUNT(*) FROM item WHERE item_id = ? AND item_count > 0", Integer.toString(itemId)) > 0;
    }

    public double getFitEffectOffense() {
        return sum("SELECT SUM(item_effect_percent) FROM item WHERE item_fit = ? AND item_effect = ?", "1", "3");
    }

    public double getFitEffectDefense() {
        return sum("SELECT SUM(item_effect_percent) FROM item WHERE item_fit = ? AND item_effect = ?", "1", "4");
    }

    // ---- used items and their effects ------------------------------------------------------

    /** Records an effect started now; item_effect_time is in seconds, 0 for one that never ends. */
    public void insertUsedItem(Map item) {
        ContentValues values = itemValues(item);
        values.put("used_date", System.currentTimeMillis());
        getWritableDatabase().insert("used_item", null, values);
    }

    /** The rice-growth effects still running. */
    public List getIncreaseItems() {
        return rows("SELECT * FROM used_item WHERE item_effect = ? AND (item_effect_time = 0 "
                + "OR used_date + item_effect_time * 1000 > CAST(? AS INTEGER)) ORDER BY id", "2", Long.toString(System.currentTimeMillis()));
    }

    /** The second rice field, once bought. */
    public List getSecondHarvest() {
        return rows("SELECT * FROM used_item WHERE item_kind = ? AND item_effect = ?", "1", "24");
    }

    public int getSatisfactionItem() {
        return (int) sum("SELECT SUM(item_effect_percent) FROM used_item WHERE item_effect IN (?, ?) "
                + "AND (item_effect_time = 0 OR used_date + item_effect_time * 1000 > CAST(? AS INTEGER))", "26", "27", Long.toString(System.currentTimeMillis()));
    }

    // ---- buildings of map 1 ("building") and map 2 ("building2") ---------------------------

    public List getBuilding() {
        return rows("SELECT * FROM building ORDER BY position_y, position_x");
    }

    public List getBuilding2() {
        return rows("SELECT * FROM building2 ORDER BY position_y, position_x");
    }

    public void insertBuilding(Map item, int x, int y) {
        insertBuilding("building", item, x, y);
    }

    public void insertBuilding2(Map item, int x, int y) {
        insertBuilding("building2", item, x, y);
    }

    public void deleteBuilding(int x, int y) {
        getWritableDatabase().delete("building", "position_x = ? AND position_y = ?", new String[] {Integer.toString(x), Integer.toString(y)});
    }

    public void deleteBuilding2(int x, int y) {
        getWritableDatabase().delete("building2", "position_x = ? AND position_y = ?", new String[] {Integer.toString(x), Integer.toString(y)});
    }

    public int getBuildingCount(int itemId) {
        return count("SELECT COUNT(*) FROM building WHERE item_id = ?", Integer.toString(itemId));
    }

    public int getBuildingCount2(int itemId) {
        return count("SELECT COUNT(*) FROM building2 WHERE item_id = ?", Integer.toString(itemId));
    }

    public boolean isOwnedBuilding(int itemId) {
        return getBuildingCount(itemId) > 0;
    }

    public boolean isOwnedBuilding2(int itemId) {
        return getBuildingCount2(itemId) > 0;
    }

    public int getSatisfactionBuildings() {
        return (int) effectSum("building", "26", "22");
    }

    public int getSatisfactionBuildings2() {
        return (int) effectSum("building2", "26", "22");
    }

    public List getChurch() {
        return rows("SELECT * FROM building WHERE item_effect = ?", "22");
    }

    public List getChurch2() {
        return rows("SELECT * FROM building2 WHERE item_effect = ?", "22");
    }

    public double getBuildingDefense() {
        return effectSum("building", "4");
    }

    public double getBuildingDefense2() {
        return effectSum("building2", "4");
    }

    public double getDecreaseVisit() {
        return effectSum("building", "5");
    }

    public double getDecreaseVisit2() {
        return effectSum("building2", "5");
    }

    public double getDecreaseYamato() {
        return effectSum("building", "6");
    }

    public double getDecreaseYamato2() {
        return effectSum("building2", "6");
    }

    public double getDecreaseBattle() {
        return effectSum("building", "7");
    }

    public double getDecreaseBattle2() {
        return effectSum("building2", "7");
    }

    public double getDecreaseGod() {
        return effectSum("building", "8");
    }

    public double getDecreaseGod2() {
        return effectSum("building2", "8");
    }

    /** The rice the storehouses of map 1 hold (0 without one); the base store is the rice field's own. */
    public long getMaxIne() {
        return (long) effectSum("building", "9");
    }

    /** The rice the storehouses of map 2 hold. */
    public long getMaxIne2() {
        return (long) effectSum("building2", "9");
    }

    /** The people the houses of map 1 hold. */
    public int getMaxPopulation() {
        return (int) effectSum("building", "1", "35");
    }

    public int getMaxPopulation2() {
        return (int) effectSum("building2", "1", "35");
    }

    // ---- conquest of regions 1 to 8: around_kind "2" conquered, "3" allied -----------------

    public Map getAroundVillage(int aroundId) {
        return aroundVillage(1, aroundId);
    }

    public Map getAroundVillage2(int aroundId) {
        return aroundVillage(2, aroundId);
    }

    public Map getAroundVillage3(int aroundId) {
        return aroundVillage(3, aroundId);
    }

    public Map getAroundVillage4(int aroundId) {
        return aroundVillage(4, aroundId);
    }

    public Map getAroundVillage5(int aroundId) {
        return aroundVillage(5, aroundId);
    }

    public Map getAroundVillage6(int aroundId) {
        return aroundVillage(6, aroundId);
    }

    public Map getAroundVillage7(int aroundId) {
        return aroundVillage(7, aroundId);
    }

    public Map getAroundVillage8(int aroundId) {
        return aroundVillage(8, aroundId);
    }

    public void insertAroundVillage(int aroundId, String myoji, String kind) {
        insertAroundVillage(1, aroundId, myoji, kind);
    }

    public void insertAroundVillage2(int aroundId, String myoji, String kind) {
        insertAroundVillage(2, aroundId, myoji, kind);
    }

    public void insertAroundVillage3(int aroundId, String myoji, String kind) {
        insertAroundVillage(3, aroundId, myoji, kind);
    }

    public void insertAroundVillage4(int aroundId, String myoji, String kind) {
        insertAroundVillage(4, aroundId, myoji, kind);
    }

    public void insertAroundVillage5(int aroundId, String myoji, String kind) {
        insertAroundVillage(5, aroundId, myoji, kind);
    }

    public void insertAroundVillage6(int aroundId, String myoji, String kind) {
        insertAroundVillage(6, aroundId, myoji, kind);
    }

    public void insertAroundVillage7(int aroundId, String myoji, String kind) {
        insertAroundVillage(7, aroundId, myoji, kind);
    }

    public void insertAroundVillage8(int aroundId, String myoji, String kind) {
        insertAroundVillage(8, aroundId, myoji, kind);
    }

    public int getUnderControllAroundVillage() {
        return aroundVillageCount(1, "2");
    }

    public int getUnderControllAroundVillage2() {
        return aroundVillageCount(2, "2");
    }

    public int getUnderControllAroundVillage3() {
        return aroundVillageCount(3, "2");
    }

    public int getUnderControllAroundVillage4() {
        return aroundVillageCount(4, "2");
    }

    public int getUnderControllAroundVillage5() {
        return aroundVillageCount(5, "2");
    }

    public int getUnderControllAroundVillage6() {
        return aroundVillageCount(6, "2");
    }

    public int getUnderControllAroundVillage7() {
        return aroundVillageCount(7, "2");
    }

    public int getUnderControllAroundVillage8() {
        return aroundVillageCount(8, "2");
    }

    public int getAllianceAroundVillage() {
        return aroundVillageCount(1, "3");
    }

    public int getAllianceAroundVillage2() {
        return aroundVillageCount(2, "3");
    }

    public int getAllianceAroundVillage3() {
        return aroundVillageCount(3, "3");
    }

    public int getAllianceAroundVillage4() {
        return aroundVillageCount(4, "3");
    }

    public int getAllianceAroundVillage5() {
        return aroundVillageCount(5, "3");
    }

    public int getAllianceAroundVillage6() {
        return aroundVillageCount(6, "3");
    }

    public int getAllianceAroundVillage7() {
        return aroundVillageCount(7, "3");
    }

    public int getAllianceAroundVillage8() {
        return aroundVillageCount(8, "3");
    }

    // ---- histories (newest first) ----------------------------------------------------------

    public void insertVillageHistory(String text, String kind) {
        insertVillageHistory(text, kind, 1);
    }

    /** flag 0 marks an entry written afterwards for an earlier event. */
    public void insertVillageHistory(String text, String kind, int flag) {
        ContentValues values = new ContentValues();
        values.put("history", text);
        values.put("kind", kind);
        values.put("flag", flag);
        values.put("created", System.currentTimeMillis());
        getWritableDatabase().insert("villageHistory", null, values);
    }

    public boolean isVillageHistoryExist(String text, String kind) {
        return count("SELECT COUNT(*) FROM villageHistory WHERE history = ? AND kind = ?", text, kind) > 0;
    }

    /** Keys history, kind, flag and created (epoch ms). */
    public List getVillageHistory() {
        return rows("SELECT * FROM villageHistory ORDER BY id DESC");
    }

    public void insertIneUseHistory(String useKind, String itemName, String itemKind, String itemImage, long ine, long currentIne) {
        ContentValues values = new ContentValues();
        values.put("use_kind", useKind == null ? "" : useKind);
        values.put("item_name", itemName == null ? "" : itemName);
        values.put("item_kind", itemKind == null ? "" : itemKind);
        values.put("item_image", itemImage == null ? "" : itemImage);
        values.put("ine", ine);
        values.put("current_ine", currentIne);
        values.put("ine_use_date", System.currentTimeMillis());
        getWritableDatabase().insert("ineUseHistory", null, values);
    }

    public List getIneUseHistory() {
        return rows("SELECT * FROM ineUseHistory ORDER BY id DESC");
    }

    public void insertOfficeRankHistory(String officeRankName, int officeRank) {
        ContentValues values = new ContentValues();
        values.put("office_rank", officeRank);
        values.put("office_rank_name", officeRankName == null ? "" : officeRankName);
        values.put("office_rank_date", System.currentTimeMillis());
        getWritableDatabase().insert("officeRankHistory", null, values);
    }

    public List getOfficeRankHistory() {
        return rows("SELECT * FROM officeRankHistory ORDER BY id DESC");
    }

    /** A tap on a link button kept while offline. */
    public void insertButtonLinkAccessTemp(String buttonName, int year, int month, int day) {
        ContentValues values = new ContentValues();
        values.put("button_name", buttonName);
        values.put("year", year);
        values.put("month", month);
        values.put("day", day);
        getWritableDatabase().insert("buttonLinkAccessTemp", null, values);
    }

    // ---- helpers ---------------------------------------------------------------------------

    private Map aroundVillage(int region, int aroundId) {
        List list = rows("SELECT * FROM " + AROUND_TABLES[region - 1] + " WHERE around_id = ?", Integer.toString(aroundId));
        return list.isEmpty() ? new HashMap() : (Map) list.get(0);
    }

    private void insertAroundVillage(int region, int aroundId, String myoji, String kind) {
        ContentValues values = new ContentValues();
        values.put("around_id", aroundId);
        values.put("myoji", myoji);
        values.put("around_kind", kind);
        getWritableDatabase().insertWithOnConflict(AROUND_TABLES[region - 1], null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private int aroundVillageCount(int region, String kind) {
        return count("SELECT COUNT(*) FROM " + AROUND_TABLES[region - 1] + " WHERE around_kind = ?", kind);
    }

    private void insertBuilding(String table, Map item, int x, int y) {
        ContentValues values = itemValues(item);
        values.put("position_x", x);
        values.put("position_y", y);
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The item columns of a row from item.csv, a shop, the owned items or a building; other keys are ignored. */
    private static ContentValues itemValues(Map item) {
        ContentValues values = new ContentValues();
        for (String key : new String[] {"item_id", "item_name", "item_kind", "item_text", "item_image", "item_effect"}) {
            values.put(key, item.get(key) == null ? "" : item.get(key).toString());
        }
        values.put("item_effect_time", (long) number(item.get("item_effect_time")));
        values.put("item_effect_percent", number(item.get("item_effect_percent")));
        return values;
    }

    private static double number(Object value) {
        return value == null || value.toString().length() == 0 ? 0 : Double.parseDouble(value.toString());
    }

    private double effectSum(String table, String... effects) {
        return sum("SELECT SUM(item_effect_percent) FROM " + table + " WHERE item_effect IN ("
                + String.join(", ", Collections.nCopies(effects.length, "?")) + ")", effects);
    }

    private List rows(String sql, String... args) {
        List list = new ArrayList();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                }
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private int count(String sql, String... args) {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), sql, args);
    }

    private double sum(String sql, String... args) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToNext() ? cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
