/*
 * Reads ids from DownloadTable, either all of them or the one matching a given id.
 * Catalog.loadByDownloads later looks these ids up as icatalog_id values.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;

public class Download implements Serializable {

	private final String tag = this.getClass().getSimpleName();

	private String id;

	public static Vector<Download> loadAll(MainActivity activity) {
		Vector<Download> vector = new Vector<Download>();

		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("DownloadTable", null, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				vector.add(new Download(c.getString(c.getColumnIndex("downloaddata_id"))));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return vector;
	}

	/**
	 * Returns null when no row has this id. If several rows do, the loop keeps the last one read.
	 * Only the cursor is closed; the activity's database stays open.
	 */
	public static Download findById(MainActivity activity, String catalogId) {
		Download download = null;

		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("DownloadTable", null, "downloaddata_id=?",
			new String[] { catalogId }, null, null, null);
		try {
			while (c.moveToNext()) {
				download = new Download(c.getString(c.getColumnIndex("downloaddata_id")));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return download;
	}

	public Download(String id) {
		super();
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
