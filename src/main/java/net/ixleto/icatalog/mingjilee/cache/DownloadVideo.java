/*
 * Reads the DownloadVideo table, whose rows pair an id with a language code. Rows are either
 * filtered by language or checked for a single id.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;

public class DownloadVideo implements Serializable {

	private final String tag = this.getClass().getSimpleName();

	private String id;
	private String lan;

	/**
	 * Matches downloaddata_lan by exact text, so the code passed in must be spelled as stored. No
	 * matching rows gives an empty Vector.
	 */
	public static Vector<DownloadVideo> loadByLanguage(MainActivity activity, String languageCode) {
		Vector<DownloadVideo> vector = new Vector<DownloadVideo>();

		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("DownloadVideo", null, "downloaddata_lan=?",
			new String[] { languageCode }, null, null, null);
		try {
			while (c.moveToNext()) {
				vector.add(new DownloadVideo(c.getString(c.getColumnIndex("downloaddata_id")), c
					.getString(c.getColumnIndex("downloaddata_lan"))));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return vector;
	}

	/**
	 * Checks only the id, across all languages: returns true if any row has it, whatever its
	 * downloaddata_lan.
	 */
	public static boolean exists(MainActivity activity, String id) {
		boolean exists = false;
		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("DownloadVideo", null, "downloaddata_id=?",
			new String[] { id }, null, null, null);
		try {
			while (c.moveToNext()) {
				exists = true;
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return exists;
	}

	/**
	 * Stores the id and language code exactly as read from the row.
	 */
	public DownloadVideo(String id, String languageCode) {
		super();
		this.id = id;
		this.lan = languageCode;
	}

	public String getId() {
		return id;
	}
}
