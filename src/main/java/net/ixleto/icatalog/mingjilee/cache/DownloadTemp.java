/*
 * Reads the DownloadTemp table, either listing all its ids or testing whether a given catalog's id
 * is present.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;

public class DownloadTemp implements Serializable {

	private String id;

	/**
	 * Opens its own DatabaseHelper from the Context, so it needs no MainActivity, and closes both
	 * the cursor and the database in finally. An empty table gives an empty Vector.
	 */
	public static Vector<DownloadTemp> loadAll(Context context) {
		Vector<DownloadTemp> vector = new Vector<DownloadTemp>();

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.query("DownloadTemp", null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				vector.add(new DownloadTemp(c.getString(c.getColumnIndex("downloadtemp_id"))));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			if (db.isOpen()) {
				db.close();
			}
		}
		return vector;
	}

	/**
	 * Looks up the catalog's icatalog id in downloadtemp_id. It returns true once any row is read
	 * and false when the cursor is empty. It uses the activity's shared helper and leaves that
	 * database open.
	 */
	public static boolean exists(MainActivity activity, Catalog catalog) {
		boolean exists = false;
		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("DownloadTemp", null, "downloadtemp_id=?",
			new String[] { catalog.getIcatalogId() }, null, null, null);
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

	public DownloadTemp(String id) {
		super();
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
