/*
 * Reads the stored notification history from the SQLite table NotificationHistory into
 * NotificationRecord values, highest id first. listAll copies each row's five ipush columns into a
 * record. Its finally block then closes both the cursor and the database it opened through the
 * activity's helper. The getters expose the subject, memo and update time.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;

public class NotificationRecord {

    private final String tag = this.getClass().getSimpleName();
    private String id;
    private String subject;
    private String memo;
    private String send;
    private String updateTime;

    public NotificationRecord(String id, String subject, String memo, String send, String updateTime) {
        this.id = id;
        this.subject = subject;
        this.memo = memo;
        this.send = send;
        this.updateTime = updateTime;
    }

    public static Vector<NotificationRecord> listAll(MainActivity activity) {
        Vector<NotificationRecord> results = new Vector<NotificationRecord>();
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        // Orders rows by ipush_id from highest to lowest. Returns an empty Vector when the table
        // is empty.
        Cursor cursorIpushRecordData = db.query("NotificationHistory", null, null, null, null, null, "ipush_id DESC");
        try {
            while (cursorIpushRecordData.moveToNext()) {
                final String id = cursorIpushRecordData.getString(cursorIpushRecordData.getColumnIndex("ipush_id"));
                final String subject = cursorIpushRecordData.getString(cursorIpushRecordData.getColumnIndex("ipush_subject"));
                final String memo = cursorIpushRecordData.getString(cursorIpushRecordData.getColumnIndex("ipush_memo"));
                final String send = cursorIpushRecordData.getString(cursorIpushRecordData.getColumnIndex("ipush_send"));
                final String updateTime = cursorIpushRecordData.getString(cursorIpushRecordData.getColumnIndex("ipush_updtime"));
                NotificationRecord item = new NotificationRecord(id, subject, memo, send, updateTime);
                results.add(item);
            }
        } finally {
            if (null != cursorIpushRecordData && !cursorIpushRecordData.isClosed()) {
                cursorIpushRecordData.close();
            }
            // Closing the database here means the next getWritableDatabase call on the helper has
            // to reopen it.
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return results;
    }

    public String getMemo() {
        return memo;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getSubject() {
        return subject;
    }
}
