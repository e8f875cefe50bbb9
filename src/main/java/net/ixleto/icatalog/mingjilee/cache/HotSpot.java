/*
 * Loads the hotspots attached to one upload from the SQLite table upload_hotspot into HotSpot
 * values. listByUploadId queries by upload id and logs the row count. It then copies each row's
 * eight columns into a new HotSpot and closes the cursor in a finally block. The getters expose
 * only the linked video id and the left and top positions. Those positions are kept as the strings
 * stored in the table, not parsed to numbers.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class HotSpot {

    private final String tag = this.getClass().getSimpleName();
    private String hotspotId;
    private String comId;
    private String icatalogId;
    private String uploadId;
    private String ivideoId;
    private String name;
    private String left;
    private String top;

    public HotSpot(String hotspotId, String comId, String icatalogId, String uploadId,
                   String ivideoId, String name, String left, String top) {
        this.hotspotId = hotspotId;
        this.comId = comId;
        this.icatalogId = icatalogId;
        this.uploadId = uploadId;
        this.ivideoId = ivideoId;
        this.name = name;
        this.left = left;
        this.top = top;
    }

    /**
     * Returns an empty Vector when no row has this upload id. Column positions are looked up by
     * name on each row, so the column order of the table does not matter here.
     */
    public static Vector<HotSpot> listByUploadId(MainActivity activity, String uploadId) {
        Vector<HotSpot> results = new Vector<HotSpot>();
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursorHotSpotData = db.query("upload_hotspot", null, "upload_id=?", new String[]{uploadId}, null, null, null);
        Logger.logDebug("HotSpotData", "cursorHotSpotData.getCount()=" + cursorHotSpotData.getCount());
        try {
            while (cursorHotSpotData.moveToNext()) {
                String hotSpotId = cursorHotSpotData.getString(cursorHotSpotData.getColumnIndex("hotspot_id"));
                String comId = cursorHotSpotData.getString(cursorHotSpotData.getColumnIndex("com_id"));
                String icatalogId = cursorHotSpotData.getString(cursorHotSpotData.getColumnIndex("icatalog_id"));
                String rowUploadId = cursorHotSpotData.getString(cursorHotSpotData.getColumnIndex("upload_id"));
                // The ivideo_id column fills the ivideoId field that getIvideoId returns.
                String linkedId = cursorHotSpotData.getString(cursorHotSpotData.getColumnIndex("ivideo_id"));
                String name = cursorHotSpotData.getString(cursorHotSpotData.getColumnIndex("hotspot_name"));
                // Left and top stay as text, so a caller must parse them before using them as
                // coordinates.
                String left = cursorHotSpotData.getString(cursorHotSpotData.getColumnIndex("hotspot_left"));
                String top = cursorHotSpotData.getString(cursorHotSpotData.getColumnIndex("hotspot_top"));
                HotSpot item = new HotSpot(hotSpotId, comId, icatalogId, rowUploadId, linkedId, name, left, top);
                results.add(item);
            }
        } finally {
            if (null != cursorHotSpotData && !cursorHotSpotData.isClosed()) {
                cursorHotSpotData.close();
            }
        }
        return results;
    }

    public String getIvideoId() {
        return ivideoId;
    }

    public String getLeft() {
        return left;
    }

    public String getTop() {
        return top;
    }

}
