/*
 * Creates a bundled SQLite database from text assets and answers read-only queries against it. The
 * data covers a rank-keyed myoji table, officeRank names and colors, message lines with a rare
 * flag, items, eight aroundVillage tables of map records, and comeFamous records. On first open,
 * onCreate creates each table and fills it row by row from its asset, splitting each line on tabs
 * or commas depending on the file; onUpgrade clears and reloads the item, officeRank and message
 * tables from the same assets. Callers get the one shared helper through getInstance and then call
 * query methods. Each query opens the database, copies matching rows into plain values, Maps or
 * Lists, closes the cursor and the database, and returns the copy.
 */
package net.obdefen.myojiSengokuEn;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SQLiteOpenHelper subclass, so the platform decides when onCreate or onUpgrade runs, based on
 * whether the database file exists and which version it stores. The constructor is private and a
 * static field holds the single instance, so getInstance is the only way to obtain the helper and
 * every caller shares one database connection object.
 */
public class MyojiSengokuData extends SQLiteOpenHelper {
    /** アセットマネージャ */
    AssetManager as;
    /** このクラスのインスタンス */
    private static MyojiSengokuData instance;

    /**
     * コンストラクタ
     * @param context
     * @param assetManager
     */
    private MyojiSengokuData(Context context, AssetManager assetManager) {
        // Names the database file and fixes the schema version at 1. The platform calls onCreate
        // when this file does not yet exist on the device, and onUpgrade when an existing file
        // stores a lower version than this number. Passing null for the cursor factory selects the
        // default cursors used by all the query methods below.
        super(context, "myojiSengoku.db", null, 1);
        // Kept because the tables are not filled here: onCreate and onUpgrade run later, inside
        // the first getReadableDatabase call, and they need this asset manager to open the bundled
        // data files.
        this.as = assetManager;
    }


    /* (非 Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //役職ランク情報 officeRank
        //重複なし必須
        db.execSQL("CREATE TABLE "
                + "officeRank ("
                + "color text , "                         //表示カラー
                + "name text , "                          //表示名
                + "rank integer PRIMARY KEY "             //ランク
                + "); ");
        // The reader and stream are declared outside the try so that the finally block can see
        // whether the asset was opened. The same two variables are reset and reused for every
        // table below, so each block must reset them before opening its own file.
        BufferedReader br = null;
        InputStream in = null;

        // Opening the asset or building the reader can throw. In that case the catch swallows the
        // error, br stays null, the finally block does nothing, and officeRank is left created but
        // empty while the following tables still load.
        try {
            in = as.open("officeRank.csv");
            // InputStreamReader is given no charset, so the platform default is used; on Android
            // that default is UTF-8, and the asset text is decoded as UTF-8.
            br = new BufferedReader(
                    new InputStreamReader(in));

            // All inserts for this file share one transaction instead of a commit per row.
            // SQLiteOpenHelper already runs onCreate inside its own transaction, so this begin and
            // end nest within it, and nothing reaches the file until onCreate returns normally.
            db.beginTransaction();
            String str;
            // readLine strips the line ending and returns null at end of file, which ends the
            // loop. A blank line returns an empty string, which splits into a single field, so
            // data[1] throws and the loop ends in the catch.
            while ((str = br.readLine()) != null) {
                // Fields are tab separated, in the order color, name, rank. String.split drops
                // trailing empty strings, so a line such as "a\tb\t" yields only two fields;
                // data[2] then throws and the loop stops in the catch.
                String[] data = str.split("\t");
                // A new ContentValues per line ensures that no value from the previous row can
                // leak into this insert.
                ContentValues values = new ContentValues();
                values.put("color", data[0]);
                values.put("name", data[1]);
                // The rank arrives as a String. Because the column is INTEGER PRIMARY KEY, SQLite
                // converts text such as "3" into the integer 3 on insert. That conversion is what
                // lets getByRank and getAllOfficeRank compare and sort ranks as numbers.
                values.put("rank", data[2]);

                // insert signals failure by returning -1 instead of throwing. A second line that
                // reuses a rank is therefore rejected by the primary key, and the loop moves on to
                // the next line with the first row kept.
                db.insert("officeRank", null, values);
            }

        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // The transaction begins only after the reader exists, so a non-null br is used as the
            // sign that beginTransaction ran. If the asset could not be opened, no transaction was
            // started and none is ended. When br is set, the transaction is marked successful
            // whether the loop reached end of file or stopped in the catch, so rows inserted
            // before an exception stay in the table.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                // Ends the transaction opened for this file, so the next table's block can begin
                // its own.
                db.endTransaction();
                try {
                    // Both the stream and the reader wrapping it are closed. An IOException here
                    // is ignored, because the rows have already been inserted and the transaction
                    // has already ended.
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }

        //つぶやき情報 message
        db.execSQL("CREATE TABLE "
                + "message ("
                + "id integer PRIMARY KEY , "             //ID
                + "message text , "                       //表示文言
                + "rare text "                      //レアフラグ（0:通常 1:レア）
                + "); ");
        // Resets the shared variables so that the finally below tests this file's reader and not
        // the officeRank reader left over from the block above.
        br = null;
        in = null;
        try {
            in = as.open("message.csv");
            br = new BufferedReader(
                    new InputStreamReader(in));

            db.beginTransaction();
            String str;
            while ((str = br.readLine()) != null) {
                // message.csv is comma separated as id, text, rare flag, so the text itself must
                // contain no comma. For example, "5,Hello, world,0" splits into "5", "Hello", "
                // world", "0": the stored message is "Hello" and the flag is " world".
                String[] data = str.split(",");
                ContentValues values = new ContentValues();
                values.put("id", data[0]);
                values.put("message", data[1]);
                // The flag is stored as the text "0" or "1". getMessageNormal and getMessageRare
                // select on exactly these strings, so a row with any other value is returned by
                // neither.
                values.put("rare", data[2]);
                db.insert("message", null, values);
            }

        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }

        //姓について myoji
        //重複なし必須
        db.execSQL("CREATE TABLE "
                + "myoji ("
                + "famous text , "                        //有名かどうか（1だと有名）
                + "count numeric , "                      //数
                + "myoji_kanji text , "                   //漢字
                + "rank integer PRIMARY KEY "             //ランク
                + "); ");
        //データ読込み
        br = null;
        in = null;
        // Each table's load has its own try, so a failure reading one asset leaves only that table
        // short. The later CREATE TABLE statements and loads still run.
        try {
            in = as.open("myoji.csv");
            // The reader and stream are reassigned here and checked again in this block's finally,
            // the same pattern as for officeRank and message.
            br = new BufferedReader(
                    new InputStreamReader(in));

            db.beginTransaction();
            String str;
            while ((str = br.readLine()) != null) {
                // Fields are comma separated in the order famous flag, count, myoji_kanji, rank.
                // rank is the primary key, so duplicate ranks are rejected. myoji_kanji has no
                // uniqueness, so two lines with the same kanji both load, and getMyojiByKanji
                // reads whichever matching row the query yields first.
                String[] data = str.split(",");
                ContentValues values = new ContentValues();
                values.put("famous", data[0]);
                // count goes into a NUMERIC column, so text like "1500" is stored as the integer
                // 1500, which getMyoji later reads with getInt.
                values.put("count", data[1]);
                values.put("myoji_kanji", data[2]);
                values.put("rank", data[3]);

                db.insert("myoji", null, values);
            }

        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }

        //アイテム item
        //sort_order idでsort
        db.execSQL("CREATE TABLE "
                + "item ("
                + "sort_order numeric , "                   //ソート順
                + "item_id integer PRIMARY KEY, "           //ID
                + "item_name text , "                       //アイテム表示名
                + "item_price numeric , "                   //価格
                + "item_kind text , "                       //種類
                + "item_text text , "                       //説明文
                + "item_image text , "                  //画像
                + "item_effect text , "                        //効果
                + "item_effect_time numeric , "             //効果時間
                + "item_effect_percent numeric , "          //効果割合
                + "item_seller text , "                     //販売フラグ（9は一覧から除外）
                + "item_grade text , "                      //グレード
                + "item_need numeric  "                     //前提
                + "); ");

        // item.csv must have thirteen tab separated fields per line, indexes 0 to 12, in the
        // column order of the table above. onUpgrade repeats this exact mapping, so a change to
        // the file layout has to be made in both places.
        br = null;
        in = null;
        try {
            in = as.open("item.csv");
            br = new BufferedReader(
                    new InputStreamReader(in));

            db.beginTransaction();
            String str;
            while ((str = br.readLine()) != null) {
                // Splitting on tabs lets item names and texts contain commas. Because split drops
                // trailing empty strings, a line whose last field, item_need, is empty yields only
                // twelve fields; data[12] then throws and loading stops in the catch.
                String[] data = str.split("\t");
                ContentValues values = new ContentValues();
                values.put("sort_order", data[0]);
                // item_id is the INTEGER PRIMARY KEY, so a repeated id is rejected by insert
                // returning -1. As a result, getItem finds at most one row per id.
                values.put("item_id", data[1]);
                values.put("item_name", data[2]);
                values.put("item_price", data[3]);
                values.put("item_kind", data[4]);
                values.put("item_text", data[5]);
                values.put("item_image", data[6]);
                // item_effect is stored as TEXT, while the effect time and percent go to NUMERIC
                // columns. A percent such as "0.25" keeps its fraction as a real value, which the
                // query methods read back with getDouble.
                values.put("item_effect", data[7]);
                values.put("item_effect_time", data[8]);
                values.put("item_effect_percent", data[9]);
                // item_seller is stored as text. The village and harvest list queries exclude rows
                // whose value is the string "9"; getBuildingItem does not filter on it.
                values.put("item_seller", data[10]);
                values.put("item_grade", data[11]);
                // item_need goes into a NUMERIC column and is read back with getInt in every item
                // query.
                values.put("item_need", data[12]);
                db.insert("item", null, values);
            }

        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }
        //周辺集落 aroundVillage
        db.execSQL("CREATE TABLE "
                + "aroundVillage ("
                + "around_id integer PRIMARY KEY, "            //ID
                + "myoji text , "                              //姓
                + "attack_around_id text , "                   //攻め込んでいい集落
                + "compatibility numeric , "                   //相性
                + "treasure_item_id numeric , "                //宝物ID
                + "power numeric , "                           //兵力
                + "top_left_x numeric , "                      //左上
                + "top_left_y numeric , "
                + "top_right_x numeric , "                     //右上
                + "top_right_y numeric , "
                + "bottom_left_x numeric , "                   //左下
                + "bottom_left_y numeric , "
                + "bottom_right_x numeric , "                  //右下
                + "bottom_right_y numeric , "
                + "fit_item_id text , "                        //相性アイテムID
                + "flag_x numeric , "                          //旗のX
                + "flag_y numeric , "                          //旗のY
                + "around_kind text , "                        //どの属性か
                + "country_name text  "
                + "); ");

        // Each aroundVillage file needs nineteen tab separated fields, indexes 0 to 18, in the
        // column order of the table. The order is: around_id, myoji, attack_around_id,
        // compatibility, treasure_item_id, power, four corner points as x and y pairs,
        // fit_item_id, the flag position, around_kind and country_name.
        br = null;
        in = null;
        try {
            in = as.open("aroundVillage.csv");
            br = new BufferedReader(
                    new InputStreamReader(in));
            db.beginTransaction();
            String str;
            while ((str = br.readLine()) != null) {
                String[] data = str.split("\t");
                ContentValues values = new ContentValues();
                // around_id is the primary key and the sort key of getAroundVillage, so the list
                // comes back in id order whatever order the lines have in the file.
                values.put("around_id", data[0]);
                values.put("myoji", data[1]);
                // attack_around_id and fit_item_id are TEXT columns read back with getString.
                // Their values are kept exactly as written, with no numeric conversion applied.
                values.put("attack_around_id", data[2]);
                values.put("compatibility", data[3]);
                values.put("treasure_item_id", data[4]);
                values.put("power", data[5]);
                // The eight corner coordinates go into NUMERIC columns, and the query methods read
                // them back with getInt, in top-left, top-right, bottom-left, bottom-right order.
                values.put("top_left_x", data[6]);
                values.put("top_left_y", data[7]);
                values.put("top_right_x", data[8]);
                values.put("top_right_y", data[9]);
                values.put("bottom_left_x", data[10]);
                values.put("bottom_left_y", data[11]);
                values.put("bottom_right_x", data[12]);
                values.put("bottom_right_y", data[13]);
                values.put("fit_item_id", data[14]);
                values.put("flag_x", data[15]);
                values.put("flag_y", data[16]);
                values.put("around_kind", data[17]);
                values.put("country_name", data[18]);
                // A duplicate around_id makes insert return -1 without throwing, so the loop
                // continues and the first row with that id is kept.
                db.insert("aroundVillage", null, values);
            }

        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }
        //周辺集落 aroundVillage2
        db.execSQL("CREATE TABLE "
                + "aroundVillage2 ("
                + "around_id integer PRIMARY KEY, "            //ID
                + "myoji text , "                              //姓
                + "attack_around_id text , "                   //攻め込んでいい集落
                + "compatibility numeric , "                   //相性
                + "treasure_item_id numeric , "                //宝物ID
                + "power numeric , "                           //兵力
                + "top_left_x numeric , "                      //左上
                + "top_left_y numeric , "
                + "top_right_x numeric , "                     //右上
                + "top_right_y numeric , "
                + "bottom_left_x numeric , "                   //左下
                + "bottom_left_y numeric , "
                + "bottom_right_x numeric , "                  //右下
                + "bottom_right_y numeric , "
                + "fit_item_id text , "                        //相性アイテムID
                + "flag_x numeric , "                          //旗のX
                + "flag_y numeric , "                          //旗のY
                + "around_kind text , "                        //どの属性か
                + "country_name text  "
                + "); ");

        // Resets the shared variables before loading aroundVillage2, whose schema and field layout
        // are the same as aroundVillage.
        br = null;
        in = null;
        try {
            in = as.open("aroundVillage2.csv");

            // Only a failure to open the asset or build the reader reaches the outer catch from
            // this point on; the read loop below catches its own errors.
            br = new BufferedReader(
                    new InputStreamReader(in));
            // The transaction starts before the inner try, so the finally below can end it
            // whatever happens inside the loop.
            db.beginTransaction();
            String str;
            // Unlike the earlier blocks, the read loop has its own try. An exception from a short
            // line or a read error is caught here, and control then falls through to the finally,
            // which commits the rows inserted so far.
            try{
                while ((str = br.readLine()) != null) {
                    // Same nineteen-field tab layout as aroundVillage; a line with fewer fields
                    // stops this table's load at that line.
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("around_id", data[0]);
                    values.put("myoji", data[1]);
                    values.put("attack_around_id", data[2]);
                    values.put("compatibility", data[3]);
                    values.put("treasure_item_id", data[4]);
                    values.put("power", data[5]);
                    values.put("top_left_x", data[6]);
                    values.put("top_left_y", data[7]);
                    values.put("top_right_x", data[8]);
                    values.put("top_right_y", data[9]);
                    values.put("bottom_left_x", data[10]);
                    values.put("bottom_left_y", data[11]);
                    values.put("bottom_right_x", data[12]);
                    values.put("bottom_right_y", data[13]);
                    values.put("fit_item_id", data[14]);
                    values.put("flag_x", data[15]);
                    values.put("flag_y", data[16]);
                    values.put("around_kind", data[17]);
                    values.put("country_name", data[18]);
                    db.insert("aroundVillage2", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            }

        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // The same non-null reader test as above pairs this endTransaction with the
            // beginTransaction of this block.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }

        //周辺集落 aroundVillage3
        db.execSQL("CREATE TABLE "
                + "aroundVillage3 ("
                + "around_id integer PRIMARY KEY, "            //ID
                + "myoji text , "                              //姓
                + "attack_around_id text , "                   //攻め込んでいい集落
                + "compatibility numeric , "                   //相性
                + "treasure_item_id numeric , "                //宝物ID
                + "power numeric , "                           //兵力
                + "top_left_x numeric , "                      //左上
                + "top_left_y numeric , "
                + "top_right_x numeric , "                     //右上
                + "top_right_y numeric , "
                + "bottom_left_x numeric , "                   //左下
                + "bottom_left_y numeric , "
                + "bottom_right_x numeric , "                  //右下
                + "bottom_right_y numeric , "
                + "fit_item_id text , "                        //相性アイテムID
                + "flag_x numeric , "                          //旗のX
                + "flag_y numeric , "                          //旗のY
                + "around_kind text , "                        //どの属性か
                + "country_name text  "
                + "); ");

        // Resets the shared variables for aroundVillage3, loaded with the same nineteen-field
        // mapping and the same inner try as aroundVillage2; only the table and asset names differ.
        br = null;
        in = null;
        try {
            in = as.open("aroundVillage3.csv");

            br = new BufferedReader(
                    new InputStreamReader(in));
            db.beginTransaction();
            String str;
            // Read errors for this file are caught by the inner try, so the finally below still
            // commits the rows read before the error.
            try{
                while ((str = br.readLine()) != null) {
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("around_id", data[0]);
                    values.put("myoji", data[1]);
                    values.put("attack_around_id", data[2]);
                    values.put("compatibility", data[3]);
                    values.put("treasure_item_id", data[4]);
                    values.put("power", data[5]);
                    values.put("top_left_x", data[6]);
                    values.put("top_left_y", data[7]);
                    values.put("top_right_x", data[8]);
                    values.put("top_right_y", data[9]);
                    values.put("bottom_left_x", data[10]);
                    values.put("bottom_left_y", data[11]);
                    values.put("bottom_right_x", data[12]);
                    values.put("bottom_right_y", data[13]);
                    values.put("fit_item_id", data[14]);
                    values.put("flag_x", data[15]);
                    values.put("flag_y", data[16]);
                    values.put("around_kind", data[17]);
                    values.put("country_name", data[18]);
                    db.insert("aroundVillage3", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            }


        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // Commits and ends the aroundVillage3 transaction only when its reader was created.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }


        //周辺集落 aroundVillage4
        db.execSQL("CREATE TABLE "
                + "aroundVillage4 ("
                + "around_id integer PRIMARY KEY, "            //ID
                + "myoji text , "                              //姓
                + "attack_around_id text , "                   //攻め込んでいい集落
                + "compatibility numeric , "                   //相性
                + "treasure_item_id numeric , "                //宝物ID
                + "power numeric , "                           //兵力
                + "top_left_x numeric , "                      //左上
                + "top_left_y numeric , "
                + "top_right_x numeric , "                     //右上
                + "top_right_y numeric , "
                + "bottom_left_x numeric , "                   //左下
                + "bottom_left_y numeric , "
                + "bottom_right_x numeric , "                  //右下
                + "bottom_right_y numeric , "
                + "fit_item_id text , "                        //相性アイテムID
                + "flag_x numeric , "                          //旗のX
                + "flag_y numeric , "                          //旗のY
                + "around_kind text , "                        //どの属性か
                + "country_name text  "
                + "); ");

        // Resets the shared variables for aroundVillage4, which follows the aroundVillage2 loading
        // code except for the table and asset names.
        br = null;
        in = null;
        try {
            in = as.open("aroundVillage4.csv");

            br = new BufferedReader(
                    new InputStreamReader(in));
            db.beginTransaction();
            String str;
            // The inner try keeps a bad line in this file from reaching the outer catch; the rows
            // before it stay committed.
            try{
                while ((str = br.readLine()) != null) {
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("around_id", data[0]);
                    values.put("myoji", data[1]);
                    values.put("attack_around_id", data[2]);
                    values.put("compatibility", data[3]);
                    values.put("treasure_item_id", data[4]);
                    values.put("power", data[5]);
                    values.put("top_left_x", data[6]);
                    values.put("top_left_y", data[7]);
                    values.put("top_right_x", data[8]);
                    values.put("top_right_y", data[9]);
                    values.put("bottom_left_x", data[10]);
                    values.put("bottom_left_y", data[11]);
                    values.put("bottom_right_x", data[12]);
                    values.put("bottom_right_y", data[13]);
                    values.put("fit_item_id", data[14]);
                    values.put("flag_x", data[15]);
                    values.put("flag_y", data[16]);
                    values.put("around_kind", data[17]);
                    values.put("country_name", data[18]);
                    db.insert("aroundVillage4", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            }


        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // Pairs with this block's beginTransaction through the non-null reader check.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }

        //周辺集落 aroundVillage5
        db.execSQL("CREATE TABLE "
                + "aroundVillage5 ("
                + "around_id integer PRIMARY KEY, "            //ID
                + "myoji text , "                              //姓
                + "attack_around_id text , "                   //攻め込んでいい集落
                + "compatibility numeric , "                   //相性
                + "treasure_item_id numeric , "                //宝物ID
                + "power numeric , "                           //兵力
                + "top_left_x numeric , "                      //左上
                + "top_left_y numeric , "
                + "top_right_x numeric , "                     //右上
                + "top_right_y numeric , "
                + "bottom_left_x numeric , "                   //左下
                + "bottom_left_y numeric , "
                + "bottom_right_x numeric , "                  //右下
                + "bottom_right_y numeric , "
                + "fit_item_id text , "                        //相性アイテムID
                + "flag_x numeric , "                          //旗のX
                + "flag_y numeric , "                          //旗のY
                + "around_kind text , "                        //どの属性か
                + "country_name text  "
                + "); ");

        // Resets the shared variables for aroundVillage5, loaded with the same inner-try pattern
        // and nineteen-column mapping.
        br = null;
        in = null;
        try {
            in = as.open("aroundVillage5.csv");

            br = new BufferedReader(
                    new InputStreamReader(in));
            db.beginTransaction();
            String str;
            try{
                while ((str = br.readLine()) != null) {
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("around_id", data[0]);
                    values.put("myoji", data[1]);
                    values.put("attack_around_id", data[2]);
                    values.put("compatibility", data[3]);
                    values.put("treasure_item_id", data[4]);
                    values.put("power", data[5]);
                    values.put("top_left_x", data[6]);
                    values.put("top_left_y", data[7]);
                    values.put("top_right_x", data[8]);
                    values.put("top_right_y", data[9]);
                    values.put("bottom_left_x", data[10]);
                    values.put("bottom_left_y", data[11]);
                    values.put("bottom_right_x", data[12]);
                    values.put("bottom_right_y", data[13]);
                    values.put("fit_item_id", data[14]);
                    values.put("flag_x", data[15]);
                    values.put("flag_y", data[16]);
                    values.put("around_kind", data[17]);
                    values.put("country_name", data[18]);
                    // Inserts into aroundVillage5; the field-to-column mapping must stay identical
                    // to the getAroundVillage5 readers, which rely on the same column names.
                    db.insert("aroundVillage5", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            }


        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // Commits the aroundVillage5 rows and releases the file handles when the reader
            // exists.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }

        //周辺集落 aroundVillage6
        db.execSQL("CREATE TABLE "
                + "aroundVillage6 ("
                + "around_id integer PRIMARY KEY, "            //ID
                + "myoji text , "                              //姓
                + "attack_around_id text , "                   //攻め込んでいい集落
                + "compatibility numeric , "                   //相性
                + "treasure_item_id numeric , "                //宝物ID
                + "power numeric , "                           //兵力
                + "top_left_x numeric , "                      //左上
                + "top_left_y numeric , "
                + "top_right_x numeric , "                     //右上
                + "top_right_y numeric , "
                + "bottom_left_x numeric , "                   //左下
                + "bottom_left_y numeric , "
                + "bottom_right_x numeric , "                  //右下
                + "bottom_right_y numeric , "
                + "fit_item_id text , "                        //相性アイテムID
                + "flag_x numeric , "                          //旗のX
                + "flag_y numeric , "                          //旗のY
                + "around_kind text , "                        //どの属性か
                + "country_name text  "
                + "); ");

        // Resets the shared variables for aroundVillage6, loaded the same way as the other
        // numbered village tables.
        br = null;
        in = null;
        try {
            in = as.open("aroundVillage6.csv");

            br = new BufferedReader(
                    new InputStreamReader(in));
            db.beginTransaction();
            String str;
            try{
                while ((str = br.readLine()) != null) {
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("around_id", data[0]);
                    values.put("myoji", data[1]);
                    values.put("attack_around_id", data[2]);
                    values.put("compatibility", data[3]);
                    values.put("treasure_item_id", data[4]);
                    values.put("power", data[5]);
                    values.put("top_left_x", data[6]);
                    values.put("top_left_y", data[7]);
                    values.put("top_right_x", data[8]);
                    values.put("top_right_y", data[9]);
                    values.put("bottom_left_x", data[10]);
                    values.put("bottom_left_y", data[11]);
                    values.put("bottom_right_x", data[12]);
                    values.put("bottom_right_y", data[13]);
                    values.put("fit_item_id", data[14]);
                    values.put("flag_x", data[15]);
                    values.put("flag_y", data[16]);
                    values.put("around_kind", data[17]);
                    values.put("country_name", data[18]);
                    // Inserts into aroundVillage6; a repeated around_id is rejected by the primary
                    // key without stopping the loop.
                    db.insert("aroundVillage6", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            }


        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // Commits and ends this block's transaction when the reader was created.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }

        //周辺集落 aroundVillage7
        db.execSQL("CREATE TABLE "
                + "aroundVillage7 ("
                + "around_id integer PRIMARY KEY, "            //ID
                + "myoji text , "                              //姓
                + "attack_around_id text , "                   //攻め込んでいい集落
                + "compatibility numeric , "                   //相性
                + "treasure_item_id numeric , "                //宝物ID
                + "power numeric , "                           //兵力
                + "top_left_x numeric , "                      //左上
                + "top_left_y numeric , "
                + "top_right_x numeric , "                     //右上
                + "top_right_y numeric , "
                + "bottom_left_x numeric , "                   //左下
                + "bottom_left_y numeric , "
                + "bottom_right_x numeric , "                  //右下
                + "bottom_right_y numeric , "
                + "fit_item_id text , "                        //相性アイテムID
                + "flag_x numeric , "                          //旗のX
                + "flag_y numeric , "                          //旗のY
                + "around_kind text , "                        //どの属性か
                + "country_name text  "
                + "); ");

        // Resets the shared variables for aroundVillage7, which uses the same schema, asset layout
        // and loading pattern as aroundVillage2.
        br = null;
        in = null;
        try {
            in = as.open("aroundVillage7.csv");

            br = new BufferedReader(
                    new InputStreamReader(in));
            db.beginTransaction();
            String str;
            try{
                while ((str = br.readLine()) != null) {
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("around_id", data[0]);
                    values.put("myoji", data[1]);
                    values.put("attack_around_id", data[2]);
                    values.put("compatibility", data[3]);
                    values.put("treasure_item_id", data[4]);
                    values.put("power", data[5]);
                    values.put("top_left_x", data[6]);
                    values.put("top_left_y", data[7]);
                    values.put("top_right_x", data[8]);
                    values.put("top_right_y", data[9]);
                    values.put("bottom_left_x", data[10]);
                    values.put("bottom_left_y", data[11]);
                    values.put("bottom_right_x", data[12]);
                    values.put("bottom_right_y", data[13]);
                    values.put("fit_item_id", data[14]);
                    values.put("flag_x", data[15]);
                    values.put("flag_y", data[16]);
                    values.put("around_kind", data[17]);
                    values.put("country_name", data[18]);
                    // Inserts into aroundVillage7, read back by getAroundVillage7 in around_id
                    // order.
                    db.insert("aroundVillage7", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            }


        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // Ends the aroundVillage7 transaction and closes its stream and reader.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }

        //周辺集落 aroundVillage8
        db.execSQL("CREATE TABLE "
                + "aroundVillage8 ("
                + "around_id integer PRIMARY KEY, "            //ID
                + "myoji text , "                              //姓
                + "attack_around_id text , "                   //攻め込んでいい集落
                + "compatibility numeric , "                   //相性
                + "treasure_item_id numeric , "                //宝物ID
                + "power numeric , "                           //兵力
                + "top_left_x numeric , "                      //左上
                + "top_left_y numeric , "
                + "top_right_x numeric , "                     //右上
                + "top_right_y numeric , "
                + "bottom_left_x numeric , "                   //左下
                + "bottom_left_y numeric , "
                + "bottom_right_x numeric , "                  //右下
                + "bottom_right_y numeric , "
                + "fit_item_id text , "                        //相性アイテムID
                + "flag_x numeric , "                          //旗のX
                + "flag_y numeric , "                          //旗のY
                + "around_kind text , "                        //どの属性か
                + "country_name text  "
                + "); ");

        // Resets the shared variables for aroundVillage8, the last of the eight village tables,
        // loaded with the same pattern.
        br = null;
        in = null;
        try {
            in = as.open("aroundVillage8.csv");

            br = new BufferedReader(
                    new InputStreamReader(in));
            db.beginTransaction();
            String str;
            try{
                while ((str = br.readLine()) != null) {
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("around_id", data[0]);
                    values.put("myoji", data[1]);
                    values.put("attack_around_id", data[2]);
                    values.put("compatibility", data[3]);
                    values.put("treasure_item_id", data[4]);
                    values.put("power", data[5]);
                    values.put("top_left_x", data[6]);
                    values.put("top_left_y", data[7]);
                    values.put("top_right_x", data[8]);
                    values.put("top_right_y", data[9]);
                    values.put("bottom_left_x", data[10]);
                    values.put("bottom_left_y", data[11]);
                    values.put("bottom_right_x", data[12]);
                    values.put("bottom_right_y", data[13]);
                    values.put("fit_item_id", data[14]);
                    values.put("flag_x", data[15]);
                    values.put("flag_y", data[16]);
                    values.put("around_kind", data[17]);
                    values.put("country_name", data[18]);
                    // Inserts into aroundVillage8, read back by the getAroundVillage8 methods.
                    db.insert("aroundVillage8", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            }


        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // Commits the aroundVillage8 rows when the reader exists, before the comeFamous table
            // is created.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }
        //有名人 comeFamous
        db.execSQL("CREATE TABLE "
                + "comeFamous ("
                + "id integer PRIMARY KEY, "            //ID
                + "myoji text , "                           //姓
                + "namae text, "                       //名
                + "image text "                    //画像
                + "); ");
        // comeFamous.csv is comma separated as id, myoji, namae, image, so none of these fields
        // may contain a comma without shifting the later fields.
        br = null;
        in = null;
        try {
            in = as.open("comeFamous.csv");
            br = new BufferedReader(
                    new InputStreamReader(in));

            db.beginTransaction();
            String str;
            while ((str = br.readLine()) != null) {
                // Splitting on commas, with data[3] as the last field read; a line with an empty
                // image field loses it to split's trailing-empty rule, and data[3] throws.
                String[] data = str.split(",");
                ContentValues values = new ContentValues();
                values.put("id", data[0]);
                values.put("myoji", data[1]);
                values.put("namae", data[2]);
                values.put("image", data[3]);
                // id is the INTEGER PRIMARY KEY, which is what lets getComeFamousExist compare ids
                // numerically.
                db.insert("comeFamous", null, values);
            }

        } catch (Exception e) {
            //CSV取得に失敗
        } finally {
            // Last load in onCreate. After this block's transaction ends, onCreate returns and the
            // surrounding helper transaction commits all tables together.
            if(br!=null){
                // トランザクションの成功をマークする
                db.setTransactionSuccessful();
                db.endTransaction();
                try {
                    in.close();
                    br.close();
                } catch (IOException e) {
                    //close失敗
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // br is declared at method scope but used only by the message reload. The item and
        // officeRank blocks use their own br2, br3 and stream variables, so each finally checks
        // the reader that belongs to its own block.
        BufferedReader br = null;
        // Any stored version of 1 or lower runs the full reload of the three tables below. A
        // higher oldVersion skips the branch, and the method then changes nothing.
        if(oldVersion<=1)
        {
            // データ読込み
            db.execSQL("DELETE FROM item ");
            // The DELETE above runs before the asset is opened. If item.csv cannot be opened, item
            // is left empty rather than keeping its previous rows.
            InputStream in = null;
            BufferedReader br2 = null;
            try {
                in = as.open("item.csv");
                br2 = new BufferedReader(
                        new InputStreamReader(in));
                // Same thirteen-field tab mapping as in onCreate. The table is not dropped or
                // recreated, so the existing columns must match the names put here.
                db.beginTransaction();
                String str;
                while ((str = br2.readLine()) != null) {
                    // Tab split as in onCreate, including the loss of trailing empty fields.
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("sort_order", data[0]);
                    values.put("item_id", data[1]);
                    values.put("item_name", data[2]);
                    values.put("item_price", data[3]);
                    values.put("item_kind", data[4]);
                    values.put("item_text", data[5]);
                    values.put("item_image", data[6]);
                    values.put("item_effect", data[7]);
                    values.put("item_effect_time", data[8]);
                    values.put("item_effect_percent", data[9]);
                    values.put("item_seller", data[10]);
                    values.put("item_grade", data[11]);
                    values.put("item_need", data[12]);
                    db.insert("item", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            } finally {
                // As in onCreate, a non-null reader means the transaction was begun; it is
                // committed here even when the loop stopped partway through the file.
                if (br2 != null) {
                    // トランザクションの成功をマークする
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    try {
                        in.close();
                        br2.close();
                    } catch (IOException e) {
                        //close失敗
                    }
                }
            }
            // データ読込み
            db.execSQL("DELETE FROM officeRank ");
            // officeRank was just cleared and is refilled from its tab separated asset with
            // separate stream and reader variables, so the item block's handles are not reused.
            InputStream in2 = null;
            BufferedReader br3 = null;
            try {
                in2 = as.open("officeRank.csv");
                br3 = new BufferedReader(
                        new InputStreamReader(in2));
                db.beginTransaction();
                String str;
                // Ranks are re-inserted into an emptied table, so the primary key only rejects
                // duplicates that occur within the file itself.
                while ((str = br3.readLine()) != null) {
                    String[] data = str.split("\t");
                    ContentValues values = new ContentValues();
                    values.put("color", data[0]);
                    values.put("name", data[1]);
                    values.put("rank", data[2]);
                    db.insert("officeRank", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            } finally {
                // Commits the officeRank reload only if its reader was created.
                if (br3 != null) {
                    // トランザクションの成功をマークする
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    try {
                        in2.close();
                        br3.close();
                    } catch (IOException e) {
                        //close失敗
                    }
                }
            }
            // データ読込み
            db.execSQL("DELETE FROM message ");
            // message is cleared and reloaded last, using the method-level br and the same comma
            // split as onCreate, with id, text and rare flag.
            InputStream in3 = null;
            try {
                in3 = as.open("message.csv");
                br = new BufferedReader(
                        new InputStreamReader(in3));

                db.beginTransaction();
                String str;
                while ((str = br.readLine()) != null) {
                    String[] data = str.split(",");
                    ContentValues values = new ContentValues();
                    values.put("id", data[0]);
                    values.put("message", data[1]);
                    values.put("rare", data[2]);
                    db.insert("message", null, values);
                }

            } catch (Exception e) {
                //CSV取得に失敗
            } finally {
                // Ends the message transaction when br was set; br is assigned only in this block,
                // so the check reflects this file alone.
                if (br != null) {
                    // トランザクションの成功をマークする
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    try {
                        in3.close();
                        br.close();
                    } catch (IOException e) {
                        //close失敗
                    }
                }
            }
        }
    }

    /**
     * このクラスのインスタンスを取得する
     * @param context
     * @param as
     * @return
     */
    public synchronized static MyojiSengokuData getInstance(Context context, AssetManager as){
        // synchronized makes the null check and the creation atomic, so threads racing on first
        // use receive the same helper. Only the first call's context and asset manager are kept;
        // later calls get the existing instance, and their arguments are ignored.
        if(instance==null){
            instance = new MyojiSengokuData(context, as);
        }
        return instance;
    }



    /**
     * 漢字から名字の順位取得
     * @param myojiKanji
     * @return
     */
    public int getMyojiByKanji(String myojiKanji){
        // getReadableDatabase opens the file and, if it does not exist yet, first runs onCreate.
        // The first query on a device therefore pays for loading every asset.
        SQLiteDatabase db = getReadableDatabase();
        // 0 is the result when no row has this myoji_kanji value.
        int res = 0;
        Cursor cursor = db.rawQuery("SELECT rank FROM myoji WHERE myoji_kanji=?"
                , new String[] {myojiKanji}
                );
        // if rather than while: only the first matching row is read, which matters only when the
        // file held the same kanji more than once.
        if (cursor.moveToNext()) {
            res =cursor.getInt(0);
        }
        // The rank has already been copied into res, so closing the cursor and the database
        // afterwards does not affect the returned value.
        if(cursor != null) cursor.close();
        // close() shuts the helper's database after every query, and the next method call reopens
        // it through getReadableDatabase. Every query method below follows this same open, read
        // and close order, so no cursor outlives its call.
        close();
        return res;
    }

    /**
     * 順位から名字取得
     * @param rank
     * @return
     */
    public String getMyojiByRank(int rank){
        SQLiteDatabase db = getReadableDatabase();
        // The empty string is the result when no row has this rank. The while loop keeps the last
        // row seen, but rank is the primary key, so at most one row can match.
        String res = "";
        Cursor cursor = db.rawQuery("SELECT myoji_kanji FROM myoji WHERE rank=?"
                , new String[] { Integer.toString(rank)}
                );
        while (cursor.moveToNext()) {
            res =cursor.getString(0);
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * 名字データ取得
     * @param rank
     * @return
     */
    public Map getMyoji(int rank){
        SQLiteDatabase db = getReadableDatabase();
        // The map stays empty when the rank is absent, so callers must check for missing keys.
        // When found, count and rank come back as Integer, and myoji_kanji and famous as String.
        Map res = new HashMap();
        Cursor cursor = db.rawQuery("SELECT count,myoji_kanji,famous,rank FROM myoji WHERE rank=?"
                , new String[] { Integer.toString(rank)}
                );
        while (cursor.moveToNext()) {
            res.put("count", cursor.getInt(0));
            res.put("myoji_kanji", cursor.getString(1));
            res.put("famous", cursor.getString(2));
            res.put("rank", cursor.getInt(3));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * 漢字から有名かどうかを取ってくる（該当なしはtrue）
     * @param myojiKanji
     * @return
     */
    public boolean getMyojiFamous(String myojiKanji){
        SQLiteDatabase db = getReadableDatabase();
        // The famous value must be exactly "1" for true; "0", or "1" with a surrounding space,
        // gives false.
        boolean res = true;
        Cursor cursor = db.rawQuery("SELECT famous FROM myoji WHERE myoji_kanji=?"
                , new String[] {myojiKanji}
                );
        if (cursor.moveToNext()) {
            res =cursor.getString(0).equals("1");
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }
    /**
     * アイテムデータ取得
     * @param itemId
     * @return
     */
    public Map getItem(int itemId){
        SQLiteDatabase db = getReadableDatabase();
        // An empty map means no item has this id. item_effect_percent is read with getDouble to
        // keep fractions, while item_price, item_effect_time and item_need are read as ints;
        // sort_order is not selected.
        Map res = new HashMap();
        Cursor cursor = db.rawQuery("SELECT item_id,item_name,item_price,item_kind," +
                "item_text,item_image,item_effect,item_effect_time,item_effect_percent" +
                ",item_seller,item_grade,item_need FROM item WHERE item_id=?"
                , new String[] { Integer.toString(itemId)}
                );
        // item_id is the primary key, so this loop runs at most once and fills the map a single
        // time.
        while (cursor.moveToNext()) {
            res.put("item_id",          cursor.getInt(0));
            res.put("item_name",        cursor.getString(1));
            res.put("item_price",       cursor.getInt(2));
            res.put("item_kind",        cursor.getString(3));
            res.put("item_text",        cursor.getString(4));
            res.put("item_image",       cursor.getString(5));
            res.put("item_effect",      cursor.getString(6));
            res.put("item_effect_time", cursor.getInt(7));
            res.put("item_effect_percent", cursor.getDouble(8));
            res.put("item_seller",      cursor.getString(9));
            res.put("item_grade",       cursor.getString(10));
            res.put("item_need",        cursor.getInt(11));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }
    /**
     * 村のアイテム一覧取得（種類2～5、販売対象のみ）
     * @return
     */
    public List getVillageItem(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        // item_kind is a TEXT column filled with strings, so the four kinds are bound as the
        // strings "2" to "5". Rows whose item_seller is "9" are left out. Results sort by
        // sort_order, and item_kind only breaks ties between equal sort_order values.
        Cursor cursor = db.rawQuery("SELECT item_id,item_name,item_price,item_kind," +
                        "item_text,item_image,item_effect,item_effect_time,item_effect_percent" +
                        ",item_seller,item_grade,item_need FROM item WHERE item_kind" +
                        " in (?,?,?,?) and item_seller <> '9' ORDER BY sort_order,item_kind"
                , new String[] { "2","3","4","5"}
                );
        while (cursor.moveToNext()) {
            // Each row gets a fresh map with the same twelve keys as getItem, so callers can
            // handle list entries and getItem results the same way.
            Map res = new HashMap();
            res.put("item_id",          cursor.getInt(0));
            res.put("item_name",        cursor.getString(1));
            res.put("item_price",       cursor.getInt(2));
            res.put("item_kind",        cursor.getString(3));
            res.put("item_text",        cursor.getString(4));
            res.put("item_image",       cursor.getString(5));
            res.put("item_effect",      cursor.getString(6));
            res.put("item_effect_time", cursor.getInt(7));
            res.put("item_effect_percent", cursor.getDouble(8));
            res.put("item_seller",      cursor.getString(9));
            res.put("item_grade",       cursor.getString(10));
            res.put("item_need",        cursor.getInt(11));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 収穫アイテム一覧取得（種類1、販売対象のみ）
     *
     * @return
     */
    public List getHarvestItem(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        // Same row shape, seller filter and ordering as getVillageItem, restricted to item_kind
        // "1".
        Cursor cursor = db.rawQuery("SELECT item_id,item_name,item_price,item_kind," +
                        "item_text,item_image,item_effect,item_effect_time,item_effect_percent" +
                        ",item_seller,item_grade,item_need FROM item WHERE item_kind" +
                        " =? and item_seller <> '9' ORDER BY sort_order,item_kind "
                , new String[] { "1"}
                );
        // Each matching row becomes its own map in the list; an empty list means no sellable kind
        // "1" items.
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("item_id",          cursor.getInt(0));
            res.put("item_name",        cursor.getString(1));
            res.put("item_price",       cursor.getInt(2));
            res.put("item_kind",        cursor.getString(3));
            res.put("item_text",        cursor.getString(4));
            res.put("item_image",       cursor.getString(5));
            res.put("item_effect",      cursor.getString(6));
            res.put("item_effect_time", cursor.getInt(7));
            res.put("item_effect_percent", cursor.getDouble(8));
            res.put("item_seller",      cursor.getString(9));
            res.put("item_grade",       cursor.getString(10));
            res.put("item_need",        cursor.getInt(11));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 建物アイテム一覧取得（種類4）
     * @return
     */
    public List getBuildingItem(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        // Kind "4" only, without the item_seller filter used by the village and harvest lists, so
        // rows marked "9" are included here.
        Cursor cursor = db.rawQuery("SELECT item_id,item_name,item_price,item_kind," +
                        "item_text,item_image,item_effect,item_effect_time,item_effect_percent" +
                        ",item_seller,item_grade,item_need FROM item WHERE item_kind" +
                        " = ? ORDER BY sort_order,item_kind"
                , new String[] { "4"});
        // Rows are added in sort_order order, each as a new twelve-key map.
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("item_id",          cursor.getInt(0));
            res.put("item_name",        cursor.getString(1));
            res.put("item_price",       cursor.getInt(2));
            res.put("item_kind",        cursor.getString(3));
            res.put("item_text",        cursor.getString(4));
            res.put("item_image",       cursor.getString(5));
            res.put("item_effect",      cursor.getString(6));
            res.put("item_effect_time", cursor.getInt(7));
            res.put("item_effect_percent", cursor.getDouble(8));
            res.put("item_seller",      cursor.getString(9));
            res.put("item_grade",       cursor.getString(10));
            res.put("item_need",        cursor.getInt(11));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 指定したitem_idに絞った建物アイテム一覧取得（種類4）
     * @param list
     * @return
     */
    public List getBuildingItem(List<Map> list){
        // Builds an IN clause with one placeholder per entry, so the ids are bound as arguments
        // rather than pasted into the SQL. For example, entries with item_id 12 and 30 give the
        // clause " and item_id in ( ?,?) " and the arguments "4", "12", "30".
        List items = new ArrayList();
        StringBuilder condition = new StringBuilder();
        List<String> args = new ArrayList<>();
        // The kind argument goes first because its placeholder comes before the IN list in the
        // final SQL, and bound arguments must follow placeholder order.
        args.add("4");
        // With an empty list no condition is added, and the query returns every kind "4" item, the
        // same as getBuildingItem().
        if(list!=null && !list.isEmpty()){
            condition.append(" and ");
            condition.append("item_id in ( ");
        }
        for(Map map:list) {
            condition.append("?");
            condition.append(",");
            // String.valueOf turns an Integer id into its digits, and a missing item_id key into
            // the text "null", which matches no row.
            args.add(String.valueOf(map.get("item_id")));
        }
        if(list!=null && !list.isEmpty()) {
            // Removes the comma after the last placeholder, turning "( ?,?," into "( ?,?" before
            // the closing parenthesis is added.
            condition.deleteCharAt(condition.lastIndexOf(","));
            condition.append(") ");
        }
        SQLiteDatabase  db = getReadableDatabase();
        // Repeated ids in the list only repeat a placeholder; IN still returns each matching item
        // once, in sort_order order.
        Cursor cursor = db.rawQuery("SELECT item_id,item_name,item_price,item_kind," +
                        "item_text,item_image,item_effect,item_effect_time,item_effect_percent" +
                        ",item_seller,item_grade,item_need FROM item WHERE item_kind" +
                        " = ? "+condition.toString()+" ORDER BY sort_order,item_kind"
                , args.toArray(new String[0])
                );
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("item_id",          cursor.getInt(0));
            res.put("item_name",        cursor.getString(1));
            res.put("item_price",       cursor.getInt(2));
            res.put("item_kind",        cursor.getString(3));
            res.put("item_text",        cursor.getString(4));
            res.put("item_image",       cursor.getString(5));
            res.put("item_effect",      cursor.getString(6));
            res.put("item_effect_time", cursor.getInt(7));
            res.put("item_effect_percent", cursor.getDouble(8));
            res.put("item_seller",      cursor.getString(9));
            res.put("item_grade",       cursor.getString(10));
            res.put("item_need",        cursor.getInt(11));
            items.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return items;
    }
    /**
     * 通常のつぶやきをランダムに1件取得
     * @return
     */
    public String getMessageNormal(){
        SQLiteDatabase db = getReadableDatabase();
        // The rare column holds the text "0" or "1", bound here as a string. ORDER BY RANDOM()
        // LIMIT 1 shuffles the matching rows and keeps one, so successive calls can return
        // different messages. With no matching rows, the empty string is returned.
        String message = "";
        Cursor cursor = db.rawQuery("SELECT message FROM message " +
                        "where rare=? ORDER BY RANDOM() LIMIT 1"
                , new String[] {"0"}
                );
        while (cursor.moveToNext()) {
            message = cursor.getString(0);
        }
        if(cursor != null) cursor.close();
        close();
        return message;
    }

    /**
     * レアなつぶやきをランダムに1件取得
     * @return
     */
    public String getMessageRare(){
        SQLiteDatabase db = getReadableDatabase();
        // Same random single pick as getMessageNormal, restricted to rows whose rare value is "1";
        // the empty string when there are none.
        String message = "";
        Cursor cursor = db.rawQuery("SELECT message FROM message" +
                        " where rare=? ORDER BY RANDOM() LIMIT 1"
                , new String[] {"1"}
                );
        while (cursor.moveToNext()) {
            message = cursor.getString(0);
        }
        if(cursor != null) cursor.close();
        close();
        return message;
    }

    /**
     * ランクから役職名取得
     * @param rank
     * @return
     */
    public String getByRank(int rank){
        SQLiteDatabase db = getReadableDatabase();
        // Returns only the name; getByRankInfo returns name and color together. The empty string
        // is the result when the rank is not in the table.
        String name = "";
        Cursor cursor = db.rawQuery("SELECT name FROM officeRank WHERE rank=?"
                , new String[] {Integer.toString(rank)}
                );
        while (cursor.moveToNext()) {
            name = cursor.getString(0);
        }
        if(cursor != null) cursor.close();
        close();
        return name;
    }

    /**
     * 全役職ランク取得
     *
     * @return
     */
    public List getAllOfficeRank(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        // Sorting is by the integer rank, so rank 10 follows 9; as text, "10" would come before
        // "2".
        Cursor cursor = db.rawQuery("SELECT rank,name,color FROM officeRank ORDER BY rank"
                , new String[] {}
        );
        // Each entry holds rank as Integer, and name and color as String; an empty officeRank
        // table gives an empty list.
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("rank",         cursor.getInt(0));
            res.put("name",       cursor.getString(1));
            res.put("color",      cursor.getString(2));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }



    /**
     * ランクから役職の表示名とカラー取得
     * @param rank
     * @return
     */
    public Map getByRankInfo(int rank){
        // Empty map when the rank is absent. rank is the primary key, so at most one row fills
        // name and color.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT name,color FROM officeRank WHERE rank=? "
                , new String[] { Integer.toString(rank)}
        );
        while (cursor.moveToNext()) {
            res.put("name",       cursor.getString(0));
            res.put("color",      cursor.getString(1));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }


    /**
     * Lists every aroundVillage row sorted by around_id, one nineteen-key map per row. The
     * numbered list methods below run the same query on aroundVillage2 to aroundVillage8.
     */
    public List getAroundVillage(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                "flag_x,flag_y,around_kind,country_name FROM aroundVillage ORDER BY around_id "
                , new String[] {}
                );
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            // compatibility, treasure_item_id, power, the eight coordinates and the flag position
            // come back as Integer. myoji, attack_around_id, fit_item_id, around_kind and
            // country_name come back as String, matching their TEXT columns.
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
            // Each row is added as a separate map; an empty table gives an empty list.
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 周辺集落データ取得
     * @param aroundId
     * @return
     */
    public Map getAroundVillage(int aroundId){
        // Single-row lookup by the primary key. The map is empty when the id is absent; otherwise
        // it holds the same nineteen keys as the list entries.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage WHERE around_id=? "
                , new String[] { Integer.toString(aroundId)}
        );
        // around_id is unique, so this loop fills the map at most once.
        while (cursor.moveToNext()) {
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * All rows of aroundVillage2 in around_id order, each as a nineteen-key map with the same key
     * names and value types as getAroundVillage.
     */
    public List getAroundVillage2(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage2 ORDER BY around_id "
                , new String[] {}
        );
        // Each row gets a fresh map; an empty aroundVillage2 table gives an empty list.
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 周辺集落データ取得
     * @param aroundId
     * @return
     */
    public Map getAroundVillage2(int aroundId){
        // Looks up one aroundVillage2 row by around_id; the map is empty when no row has that id.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage2 WHERE around_id=? "
                , new String[] { Integer.toString(aroundId)}
        );
        while (cursor.moveToNext()) {
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * All rows of aroundVillage3 in around_id order, shaped like the getAroundVillage entries.
     */
    public List getAroundVillage3(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage3 ORDER BY around_id "
                , new String[] {}
        );
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 周辺集落データ取得
     * @param aroundId
     * @return
     */
    public Map getAroundVillage3(int aroundId){
        // One aroundVillage3 row by around_id, or an empty map when absent.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage3 WHERE around_id=? "
                , new String[] { Integer.toString(aroundId)}
        );
        while (cursor.moveToNext()) {
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * All rows of aroundVillage4 sorted by around_id, one nineteen-key map each.
     */
    public List getAroundVillage4(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage4 ORDER BY around_id "
                , new String[] {}
        );
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 周辺集落データ取得
     * @param aroundId
     * @return
     */
    public Map getAroundVillage4(int aroundId){
        // One aroundVillage4 row by around_id; an empty map means the id is not present.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage4 WHERE around_id=? "
                , new String[] { Integer.toString(aroundId)}
        );
        while (cursor.moveToNext()) {
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * All rows of aroundVillage5 in around_id order, with the same keys as the other village
     * lists.
     */
    public List getAroundVillage5(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage5 ORDER BY around_id "
                , new String[] {}
        );
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 周辺集落データ取得
     * @param aroundId
     * @return
     */
    public Map getAroundVillage5(int aroundId){
        // One aroundVillage5 row by around_id, or an empty map when it is absent.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage5 WHERE around_id=? "
                , new String[] { Integer.toString(aroundId)}
        );
        while (cursor.moveToNext()) {
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * All rows of aroundVillage6 sorted by around_id, one map per row.
     */
    public List getAroundVillage6(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage6 ORDER BY around_id "
                , new String[] {}
        );
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 周辺集落データ取得
     * @param aroundId
     * @return
     */
    public Map getAroundVillage6(int aroundId){
        // One aroundVillage6 row by around_id; the primary key guarantees at most one match.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage6 WHERE around_id=? "
                , new String[] { Integer.toString(aroundId)}
        );
        while (cursor.moveToNext()) {
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * All rows of aroundVillage7 in around_id order, with values typed as in getAroundVillage.
     */
    public List getAroundVillage7(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage7 ORDER BY around_id "
                , new String[] {}
        );
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 周辺集落データ取得
     * @param aroundId
     * @return
     */
    public Map getAroundVillage7(int aroundId){
        // One aroundVillage7 row by around_id, or an empty map when absent.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage7 WHERE around_id=? "
                , new String[] { Integer.toString(aroundId)}
        );
        while (cursor.moveToNext()) {
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * All rows of aroundVillage8 sorted by around_id, one nineteen-key map each.
     */
    public List getAroundVillage8(){
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage8 ORDER BY around_id "
                , new String[] {}
        );
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
    /**
     * 周辺集落データ取得
     * @param aroundId
     * @return
     */
    public Map getAroundVillage8(int aroundId){
        // One aroundVillage8 row by around_id; the map is empty when no row has that id.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT around_id,myoji,attack_around_id,compatibility," +
                        "treasure_item_id,power,top_left_x,top_left_y,top_right_x,top_right_y," +
                        "bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y,fit_item_id," +
                        "flag_x,flag_y,around_kind,country_name FROM aroundVillage8 WHERE around_id=? "
                , new String[] { Integer.toString(aroundId)}
        );
        while (cursor.moveToNext()) {
            res.put("around_id",            cursor.getInt(0));
            res.put("myoji",                cursor.getString(1));
            res.put("attack_around_id",     cursor.getString(2));
            res.put("compatibility",        cursor.getInt(3));
            res.put("treasure_item_id",     cursor.getInt(4));
            res.put("power",                cursor.getInt(5));
            res.put("top_left_x",           cursor.getInt(6));
            res.put("top_left_y",           cursor.getInt(7));
            res.put("top_right_x",          cursor.getInt(8));
            res.put("top_right_y",          cursor.getInt(9));
            res.put("bottom_left_x",        cursor.getInt(10));
            res.put("bottom_left_y",        cursor.getInt(11));
            res.put("bottom_right_x",       cursor.getInt(12));
            res.put("bottom_right_y",       cursor.getInt(13));
            res.put("fit_item_id",          cursor.getString(14));
            res.put("flag_x",               cursor.getInt(15));
            res.put("flag_y",               cursor.getInt(16));
            res.put("around_kind",          cursor.getString(17));
            res.put("country_name",         cursor.getString(18));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }
    /**
     * 有名人データ取得
     * @param id
     * @return
     */
    public Map getComeFamous(int id){
        // An empty map when the id is absent. Otherwise the keys are id as Integer, and myoji,
        // namae and image as String; id is the primary key, so at most one row matches.
        Map res = new HashMap();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id,myoji,namae,image FROM comeFamous" +
                        " WHERE id=?  "
                , new String[] { Integer.toString(id)}
        );
        while (cursor.moveToNext()) {
            res.put("id",         cursor.getInt(0));
            res.put("myoji",      cursor.getString(1));
            res.put("namae",      cursor.getString(2));
            res.put("image",      cursor.getString(3));
        }
        if(cursor != null) cursor.close();
        close();
        return res;
    }

    /**
     * 指定ID以下の有名人一覧取得
     * @param id
     * @return
     */
    public List getComeFamousExist(int id){
        // id<=? is compared numerically because of the column's integer affinity: with 10, ids 2
        // and 10 both match, even though the text "10" sorts before "2". No ORDER BY is given, so
        // the list order is whatever SQLite yields.
        List list = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id,myoji,namae,image FROM comeFamous " +
                        "WHERE id<=? "
                , new String[] {Integer.toString(id)}
        );
        // Each matching row becomes a four-key map; an empty list means no id is at or below the
        // argument.
        while (cursor.moveToNext()) {
            Map res = new HashMap();
            res.put("id",         cursor.getInt(0));
            res.put("myoji",      cursor.getString(1));
            res.put("namae",      cursor.getString(2));
            res.put("image",      cursor.getString(3));
            list.add(res);
        }
        if(cursor != null) cursor.close();
        close();
        return list;
    }
}
