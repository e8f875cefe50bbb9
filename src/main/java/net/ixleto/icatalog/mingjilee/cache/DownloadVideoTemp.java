/*
 * Reads the DownloadVideoTemp table, whose rows mark videos with a download in progress.
 * listByLanguage lists the rows for one language as small id and language objects. existsById
 * checks whether one video has such a row. Each query closes its cursor. listByLanguage also opens
 * and closes its own database, while existsById uses the activity's helper and leaves that
 * database open.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;

/**
 * Serializable, so instances can be put into intents or bundles; the language is stored, but only
 * the id has a getter.
 */
public class DownloadVideoTemp implements Serializable {

    private String id;
    private String language;

    public DownloadVideoTemp(String id, String language) {
        this.id = id;
        this.language = language;
    }

    /**
     * Returns one entry per row whose downloadtemp_lan equals the argument, in the table's natural
     * order, and an empty vector when nothing matches.
     */
    public static Vector<DownloadVideoTemp> listByLanguage(Context ctx, String targetLanguage) {
        Vector<DownloadVideoTemp> results = new Vector<DownloadVideoTemp>();
        // This method builds its own helper from the Context instead of using the activity's, so
        // the database it opens belongs to this call and is closed in the finally block.
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        Cursor cursorDownloadVideoTempData = db.query("DownloadVideoTemp", null, "downloadtemp_lan=?", new String[]{
                targetLanguage
        }, null, null, null);
        try {
            while (cursorDownloadVideoTempData.moveToNext()) {
                // Columns are looked up by name, so the order of columns in the table does not
                // matter here.
                final String id = cursorDownloadVideoTempData.getString(cursorDownloadVideoTempData.getColumnIndex("downloadtemp_id"));
                final String language = cursorDownloadVideoTempData.getString(cursorDownloadVideoTempData.getColumnIndex("downloadtemp_lan"));
                DownloadVideoTemp item = new DownloadVideoTemp(id, language);
                results.add(item);
            }
        } finally {
            // The null and isClosed checks keep the finally block from throwing when the cursor is
            // already closed.
            if (null != cursorDownloadVideoTempData && !cursorDownloadVideoTempData.isClosed()) {
                cursorDownloadVideoTempData.close();
            }
            if (null != db && db.isOpen()) {
                db.close();
            }
        }
        return results;
    }

    /**
     * True when at least one DownloadVideoTemp row has the video's id; duplicate rows still give
     * true.
     */
    public static boolean existsById(MainActivity activity, VideoData videoData) {
        boolean result = false;
        // Opened from the activity's helper and not closed here, so the connection stays with that
        // helper.
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursorDownloadVideoTempData = db.query("DownloadVideoTemp", null, "downloadtemp_id=?",
                new String[]{
                        videoData.getVideoId()
                }, null, null, null);
        try {
            // Rows are only counted, not read; any row at all sets the result.
            while (cursorDownloadVideoTempData.moveToNext()) {
                result = true;
            }
        } finally {
            if (null != cursorDownloadVideoTempData && !cursorDownloadVideoTempData.isClosed()) {
                cursorDownloadVideoTempData.close();
            }
        }
        return result;
    }

    public String getId() {
        return id;
    }

}
