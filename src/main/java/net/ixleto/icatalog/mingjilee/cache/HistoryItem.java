/*
 * Reads scan history rows, each a raw text value and its date_time string, from the "history"
 * table through MainActivity's database helper. Both lookups copy every matching row into a
 * HistoryItem and close only the cursor.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;

public class HistoryItem implements Serializable {

    private String raw;
    private String dateTime;

    public HistoryItem(String raw, String dateTime) {
        this.raw = raw;
        this.dateTime = dateTime;
    }

    /**
     * Returns every row, sorted by date_time descending as SQLite compares the stored strings; an
     * empty table gives an empty Vector, never null.
     */
    public static Vector<HistoryItem> listHistory(MainActivity mainActivity) {

        Vector<HistoryItem> vectorHistoryItem = new Vector<HistoryItem>();
        SQLiteDatabase db = mainActivity.getDatabaseHelper().getWritableDatabase();
        Cursor cursor = db.query("history", null, null, null, null, null, "date_time DESC");

        try {
            while (cursor.moveToNext()) {
                HistoryItem historyItem = new HistoryItem(cursor.getString(cursor.getColumnIndex("raw")), cursor.getString(cursor.getColumnIndex("date_time")));
                vectorHistoryItem.add(historyItem);
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            // the database is shared and left open
        }

        return vectorHistoryItem;
    }

    /**
     * Matches raw exactly against qrcode. If several rows match, each one overwrites the previous,
     * so the row the cursor yields last is returned, and null means there was no match.
     */
    public static HistoryItem findHistory(MainActivity mainActivity, String qrcode) {

        HistoryItem historyItem = null;

        SQLiteDatabase db = mainActivity.getDatabaseHelper().getWritableDatabase();
        Cursor cursor = db.query("history", null, "raw=?", new String[]{qrcode}, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                historyItem = new HistoryItem(cursor.getString(cursor.getColumnIndex("raw")), cursor.getString(cursor.getColumnIndex("date_time")));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // the database is shared and left open
        }

        return historyItem;
    }

    public String getRaw() {
        return raw;
    }

    public String getDateTime() {
        return dateTime;
    }
}
