/*
 * Keeps four kinds of local data in one SQLite database through Android's SQLiteOpenHelper: branch
 * bookmarks, favourite foods with a synced flag, per-branch shopping-bag rows, and popup messages.
 * Each data method gets a database from getReadableDatabase or getWritableDatabase, runs one
 * statement or a loop of statements, and catches any exception. On failure, writers do nothing,
 * the boolean checks return false and the list readers return null. Callers therefore have to tell
 * null (failure) apart from an empty list (no rows). onCreate builds the schema at version 1, and
 * onUpgrade drops and rebuilds every table.
 */
package me.ralrarex.application;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import me.ralrarex.classes.Bag;
import me.ralrarex.classes.FavoriteFoods;
import me.ralrarex.classes.Popup;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "RALRAREX.DB";
    private static final String POPUP_TABLE_NAME = "popups";
    private static final String POPUP_COLUMN_ID = "id";
    private static final String POPUP_COLUMN_KEY = "notify_key";
    private static final String POPUP_COLUMN_TITLE = "title";
    private static final String POPUP_COLUMN_MSG = "msg";
    private static final String POPUP_COLUMN_URL = "url";
    private static final String POPUP_COLUMN_EXPIRE = "expire";

    private static final String FAV_TABLE_NAME = "favorites";
    private static final String FAV_FOOD_ID = "id";
    private static final String FAV_SYNCED = "synced";

    private static final String BAG_TABLE_NAME = "shopping_bag";
    private static final String BAG_COLUMN_BRANCH_ID = "bid";
    private static final String BAG_COLUMN_FOOD_ID = "fid";
    private static final String BAG_COLUMN_FOOD_COUNT = "fcount";

    /**
     * Passes schema version 1 and the default cursor factory. Raising the version makes onUpgrade
     * run on devices that already have an older database file.
     */
    public DatabaseHelper(Context context){
        super(context,DATABASE_NAME,null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table " + POPUP_TABLE_NAME +
                        " (id integer primary key, notify_key int,title text,msg text,url text,expire text)");
        db.execSQL(
                "create table " + FAV_TABLE_NAME +
                        " (id integer primary key, synced integer)");
        db.execSQL(
                "create table " + BAG_TABLE_NAME +
                        " (bid integer,fid integer,fcount integer,created_at datetime)");
        db.execSQL(
                "create table bookmark_branchs (id integer primary key)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade throws away all stored bookmarks, favourites, bag rows and popups before
        // onCreate rebuilds the tables empty. No table references another, so the drop order does
        // not matter.
        db.execSQL("DROP TABLE IF EXISTS " + POPUP_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FAV_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + BAG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS bookmark_branchs");
        onCreate(db);
    }


    /**
     * Returns the bookmarked branch ids in query order. An empty table gives an empty list,
     * because on a cursor with no rows isAfterLast is already true. try-with-resources closes the
     * cursor on both the normal and the exception path.
     */
    public List<Integer> getBranchBookmark(){
        try (Cursor res = this.getReadableDatabase().rawQuery("select * from bookmark_branchs", null)) {
            List<Integer> branchs = new ArrayList<>();
            res.moveToFirst();
            while (res.isAfterLast() == false) {
                branchs.add(res.getInt(res.getColumnIndex("id")));
                res.moveToNext();
            }
            return branchs;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * id is the primary key. Inserting an id that is already bookmarked fails inside
     * SQLiteDatabase.insert, which returns -1 instead of throwing, so the table keeps a single row
     * for that id.
     */
    public void addBranchBookmark(int id){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", id);
            db.insert("bookmark_branchs", null, contentValues);
        } catch (Exception e){
        }
    }

    public void deleteBranchBookmark(int id){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM bookmark_branchs WHERE id = " + id);
        } catch (Exception e){
        }
    }

    /**
     * Appends one row per Bag, stamped by SQLite datetime() as UTC text such as YYYY-MM-DD
     * HH:MM:SS. Existing rows for the branch are kept. To replace a branch's bag, call
     * deleteBranchBag first; otherwise a second call duplicates every food row.
     */
    public void setBags(int branchID,List<Bag> bags){
        try {
            for (int i = 0; i < bags.size(); i++){
                this.getWritableDatabase().execSQL("insert into " + BAG_TABLE_NAME + " (" +
                        BAG_COLUMN_BRANCH_ID + "," +
                        BAG_COLUMN_FOOD_ID + "," +
                        BAG_COLUMN_FOOD_COUNT + "," +
                        "created_at" + ")" +
                        " values (" + branchID + "," + bags.get(i).getID() + "," + bags.get(i).getCount() + "," + "datetime())");
            }

        } catch (Exception e){
        }
    }

    /**
     * Removes every bag row of the branch, whatever its food or age.
     */
    public void deleteBranchBag(int branchID){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + BAG_TABLE_NAME + " WHERE " + BAG_COLUMN_BRANCH_ID + " = " + branchID);
        } catch (Exception e){
        }
    }

    /**
     * True as soon as at least one row exists for the branch, whatever its fcount value.
     */
    public boolean branchHasShoppingBag(int branchID){
        try (Cursor cursor = this.getWritableDatabase().rawQuery("select * from " + BAG_TABLE_NAME + " where " + BAG_COLUMN_BRANCH_ID + "=" + branchID,null)) {
            if (cursor.getCount() > 0)
                return true;
            else
                return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Rebuilds Bag objects that carry only the food id and count. The branch id and created_at are
     * not copied into them. No rows gives an empty list; a failure gives null.
     */
    public List<Bag> getShoppingBag(int branchID){
        try {
            List<Bag> bags = new ArrayList<>();
            Cursor cursor = this.getWritableDatabase().rawQuery("select * from " + BAG_TABLE_NAME + " where " + BAG_COLUMN_BRANCH_ID + "=" + branchID,null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                Bag bag = new Bag();
                bag.setID(cursor.getInt(cursor.getColumnIndex(BAG_COLUMN_FOOD_ID)));
                bag.setCount(cursor.getInt(cursor.getColumnIndex(BAG_COLUMN_FOOD_COUNT)));
                bags.add(bag);
                cursor.moveToNext();
            }
            cursor.close();
            return bags;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Compares text: created_at holds a full UTC timestamp, while date('now','-1 day') is only a
     * UTC date. Worked case: if today's UTC date is D, the cutoff text is the date D-1 alone. A
     * row stamped at any time on D-1 has the same prefix plus a time part, so it sorts after the
     * cutoff and survives. Only rows from D-2 or earlier are deleted.
     */
    public void deleteYesterdayBag(){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("DELETE FROM " + BAG_TABLE_NAME + " WHERE " + "created_at <= date('now','-1 day')" );
        } catch (Exception e){
        }
    }


    /**
     * synced is stored exactly as passed. A second addFav for the same food hits the primary key,
     * the insert returns -1, and the existing row keeps its old synced value.
     */
    public void addFav(int foodId,int synced){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(FAV_FOOD_ID, foodId);
            contentValues.put(FAV_SYNCED, synced);
            db.insert(FAV_TABLE_NAME, null, contentValues);
        } catch (Exception e){
        }
    }

    public void removeFav(int foodId){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(FAV_TABLE_NAME,
                    FAV_FOOD_ID + " = ? ",
                    new String[]{Integer.toString(foodId)});
        } catch (Exception e){
        }
    }

    /**
     * True when a row exists for the food, whatever its synced value.
     */
    public boolean isFav(int foodId){
        try (Cursor res = this.getWritableDatabase().rawQuery("select * from " + FAV_TABLE_NAME + " where " + FAV_FOOD_ID + "=" + foodId, null)) {
            if (res.getCount() > 0)
                return true;
            else
                return false;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Sets synced to 1 on the row of each listed food, running one update per food. The string "1"
     * is stored as integer 1 through the column's integer affinity. A food with no row matches
     * nothing and is passed over without error.
     */
    public void setFavSynced(List<FavoriteFoods> foods){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            for (int i = 0; i < foods.size(); i++){
                ContentValues newValues = new ContentValues();
                newValues.put(FAV_SYNCED,"1");
                db.update(FAV_TABLE_NAME,
                        newValues,
                        FAV_FOOD_ID + " = ? ",
                        new String[]{Integer.toString(foods.get(i).getId())});
            }
        } catch (Exception e){
        }
    }

    /**
     * Returns every favourite with its synced flag. An empty table gives an empty list; a failure
     * gives null.
     */
    public List<FavoriteFoods> getFavList(){
        try (Cursor res = this.getReadableDatabase().rawQuery("select * from " + FAV_TABLE_NAME, null)) {
            List<FavoriteFoods> list = new ArrayList<>();
            res.moveToFirst();
            while (res.isAfterLast() == false) {
                FavoriteFoods item = new FavoriteFoods();
                item.setId(res.getInt(res.getColumnIndex(FAV_FOOD_ID)));
                item.setSynced(res.getInt(res.getColumnIndex(FAV_SYNCED)));
                list.add(item);
                res.moveToNext();
            }
            return list;
        } catch (Exception e){
            return null;
        }
    }


    /**
     * The id column is left out, so SQLite assigns the next rowid. deletePopup matches on that id,
     * not on notify_key. The expire text is stored unchanged.
     */
    public void insertPopup(int key,String subject,String msg,String url,String date_time) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(POPUP_COLUMN_KEY, key);
            contentValues.put(POPUP_COLUMN_TITLE, subject);
            contentValues.put(POPUP_COLUMN_MSG, msg);
            contentValues.put(POPUP_COLUMN_URL, url);
            contentValues.put(POPUP_COLUMN_EXPIRE, date_time);
            db.insert(POPUP_TABLE_NAME, null, contentValues);
        } catch (Exception e){
        }
    }

    /**
     * Returns every stored popup, expired or not; no filtering on expire happens here.
     */
    public List<Popup> getAllPopup() {
        try {
            List<Popup> popups = new ArrayList<>();
            Cursor res = this.getReadableDatabase().rawQuery("select * from " + POPUP_TABLE_NAME, null);
            res.moveToFirst();
            while (!res.isAfterLast()) {
                Popup popup = new Popup();
                popup.setId(res.getInt(res.getColumnIndex(POPUP_COLUMN_ID)));
                popup.setKey(res.getInt(res.getColumnIndex(POPUP_COLUMN_KEY)));
                popup.setTitle(res.getString(res.getColumnIndex(POPUP_COLUMN_TITLE)));
                popup.setMsg(res.getString(res.getColumnIndex(POPUP_COLUMN_MSG)));
                popup.setUrl(res.getString(res.getColumnIndex(POPUP_COLUMN_URL)));
                popup.setExpire(res.getString(res.getColumnIndex(POPUP_COLUMN_EXPIRE)));
                popups.add(popup);
                res.moveToNext();
            }
            res.close();
            return popups;
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Deletes by the rowid that insertPopup assigned; an unknown id removes nothing.
     */
    public void deletePopup(int id){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(POPUP_TABLE_NAME,
                    POPUP_COLUMN_ID + " = ? ",
                    new String[]{Integer.toString(id)});
        } catch (Exception e){
        }
    }
}
