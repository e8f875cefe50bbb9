/*
 * Reads and deletes rows of the SQLite table favorite, which keys each entry by a data type, a
 * category id and a data id. Each static method gets the database from the activity's helper and
 * runs one query or delete with bound arguments. For reads, every cursor row is copied into a
 * Favorite value, and the cursor is closed in a finally block. Instances carry only the three key
 * values, and no method here inserts rows.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;

public class Favorite {

    private final String tag = this.getClass().getSimpleName();
    private int dataType;
    private String categoryId;
    private String dataId;

    public Favorite(int dataType, String categoryId, String dataId) {
        this.dataType = dataType;
        this.categoryId = categoryId;
        this.dataId = dataId;
    }

    /**
     * Returns every favorite whose data_type equals type, in the order the query yields them. When
     * nothing matches, the result is an empty Vector, never null. The int is turned into a string
     * because query selection arguments are bound as text.
     */
    public static Vector<Favorite> listByType(MainActivity activity, int type) {
        Vector<Favorite> results = new Vector<Favorite>();
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursorFavoriteData = db.query("favorite", null, "data_type=?", new String[]{String.valueOf(type)}, null, null, null, null);
        try {
            while (cursorFavoriteData.moveToNext()) {
                int dataType = cursorFavoriteData.getInt(cursorFavoriteData.getColumnIndex("data_type"));
                String categoryId = cursorFavoriteData.getString(cursorFavoriteData.getColumnIndex("category_id"));
                String dataId = cursorFavoriteData.getString(cursorFavoriteData.getColumnIndex("data_id"));
                Favorite item = new Favorite(dataType, categoryId, dataId);
                results.add(item);
            }
        } finally {
            if (null != cursorFavoriteData && !cursorFavoriteData.isClosed()) {
                cursorFavoriteData.close();
            }
        }
        return results;
    }

    /**
     * Matches on all three key columns. The loop overwrites result for each row, so with duplicate
     * rows the last one read is returned. When no row matches, it returns null.
     */
    public static Favorite find(MainActivity activity, int type, String categoryId, String dataId) {
        Favorite result = null;
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursorFavoriteData = db.query("favorite", null,
                "data_type=? AND category_id=? AND data_id=?",
                new String[]{
                        String.valueOf(type),
                        categoryId,
                        dataId
                }, null, null, null, null);

        try {
            while (cursorFavoriteData.moveToNext()) {
                int dataType = cursorFavoriteData.getInt(cursorFavoriteData.getColumnIndex("data_type"));
                String categoryIdResult = cursorFavoriteData.getString(cursorFavoriteData.getColumnIndex("category_id"));
                String dataIdResult = cursorFavoriteData.getString(cursorFavoriteData.getColumnIndex("data_id"));
                result = new Favorite(dataType, categoryIdResult, dataIdResult);
            }
        } finally {
            if (null != cursorFavoriteData && !cursorFavoriteData.isClosed()) {
                cursorFavoriteData.close();
            }
        }
        return result;
    }

    /**
     * Returns the count of rows removed, which is 0 when no favorite matched the three key values.
     */
    public static int delete(MainActivity activity, int type, String categoryId, String dataId) {
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        int result = db.delete("favorite",
                "data_type=? AND category_id=? AND data_id=?", new String[]{
                        String.valueOf(type),
                        categoryId,
                        dataId
                });
        return result;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getDataId() {
        return dataId;
    }
}
