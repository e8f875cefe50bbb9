/*
 * Reads rows of the icatalog SQLite table into in-memory Catalog objects and exposes their ids,
 * limits and a locale-chosen name. Every static loader runs one parameterised query, walks the
 * cursor and passes the same eighteen columns, in the same order, to the constructor, then closes
 * the cursor in a finally block. Most loaders borrow the database from the activity's shared
 * helper and leave it open. findOnlineById instead builds its own helper from a Context and closes
 * that database too. The checked flag is not read from any column; it is selection state that
 * callers set after loading.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;

public class Catalog implements Serializable {

	private final String tag = this.getClass().getSimpleName();

	private String icatalogId;
	private String comId;
	private String ickindId;
	private String sno;
	/**
	 * One name per language column of the row; getName returns only nameTw, nameCn or nameEn, and
	 * the other seven have no getter in this class.
	 */
	private String nameEn, nameTw, nameEs, nameAr, nameFr, nameJp, nameCn, nameRu, nameBr, nameDe;
	/**
	 * Filled from the icatalog_package column, the same column loadAll filters on.
	 */
	private String packageId;
	private String limit;
	private String limitOpen;
	/**
	 * Kept as the raw column text; the online loaders compare it with the string "1", not with a
	 * number.
	 */
	private String online;

	/**
	 * Never loaded from the table, so every freshly built Catalog starts unchecked, whatever was
	 * selected on an earlier instance.
	 */
	private boolean checked = false;

	/**
	 * Keeps only rows whose icatalog_package text is "1", in whatever order SQLite yields them,
	 * since no ORDER BY is passed. An empty match gives an empty Vector, never null.
	 */
	public static Vector<Catalog> loadAll(MainActivity activity) {
		Vector<Catalog> vector = new Vector<Catalog>();

		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("icatalog", null, "icatalog_package=?", new String[] { "1" },
			null, null, null);
		try {
			while (c.moveToNext()) {
				// Each column is looked up by name on every row, and getColumnIndex gives -1 for a
				// name the table lacks. A renamed column must therefore be changed in all six
				// copies of this mapping.
				vector.add(new Catalog(c.getString(c.getColumnIndex("icatalog_id")), c.getString(c
					.getColumnIndex("com_id")), c.getString(c
					.getColumnIndex("ickind_id")), c.getString(c
					.getColumnIndex("icatalog_sno")), c.getString(c
					.getColumnIndex("icatalog_name_en")), c.getString(c
					.getColumnIndex("icatalog_name_tw")), c.getString(c
					.getColumnIndex("icatalog_name_es")), c.getString(c
					.getColumnIndex("icatalog_name_ar")), c.getString(c
					.getColumnIndex("icatalog_name_fr")), c.getString(c
					.getColumnIndex("icatalog_name_jp")), c.getString(c
					.getColumnIndex("icatalog_name_cn")), c.getString(c
					.getColumnIndex("icatalog_name_ru")), c.getString(c
					.getColumnIndex("icatalog_name_br")), c.getString(c
					.getColumnIndex("icatalog_name_de")), c.getString(c
					.getColumnIndex("icatalog_package")), c.getString(c
					.getColumnIndex("icatalog_limit")), c.getString(c
					.getColumnIndex("icatalog_limit_open")), c.getString(c
					.getColumnIndex("icatalog_online"))));
			}
		} finally {
			// Closing in finally releases the cursor even when a lookup throws partway through the
			// loop. The database itself stays open on the activity's helper.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return vector;
	}

	/**
	 * Returns every row matching both the kind id and the catalog id, wrapped in a Vector even
	 * when that is a single row.
	 */
	public static Vector<Catalog> loadByKindAndId(MainActivity activity, String ickindId, String icatalogId, Locale locale) {
		Vector<Catalog> vector = new Vector<Catalog>();

		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("icatalog", null, "ickind_id=? AND "
			+ "icatalog_id=?", new String[] { ickindId, icatalogId }, null, null, null);
		try {
			while (c.moveToNext()) {
				vector.add(new Catalog(c.getString(c.getColumnIndex("icatalog_id")), c.getString(c
					.getColumnIndex("com_id")), c.getString(c
					.getColumnIndex("ickind_id")), c.getString(c
					.getColumnIndex("icatalog_sno")), c.getString(c
					.getColumnIndex("icatalog_name_en")), c.getString(c
					.getColumnIndex("icatalog_name_tw")), c.getString(c
					.getColumnIndex("icatalog_name_es")), c.getString(c
					.getColumnIndex("icatalog_name_ar")), c.getString(c
					.getColumnIndex("icatalog_name_fr")), c.getString(c
					.getColumnIndex("icatalog_name_jp")), c.getString(c
					.getColumnIndex("icatalog_name_cn")), c.getString(c
					.getColumnIndex("icatalog_name_ru")), c.getString(c
					.getColumnIndex("icatalog_name_br")), c.getString(c
					.getColumnIndex("icatalog_name_de")), c.getString(c
					.getColumnIndex("icatalog_package")), c.getString(c
					.getColumnIndex("icatalog_limit")), c.getString(c
					.getColumnIndex("icatalog_limit_open")), c.getString(c
					.getColumnIndex("icatalog_online"))));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return vector;
	}

	/**
	 * Runs a separate query for each Download, so the result follows the order of downloads. An id
	 * with no icatalog row adds nothing, and a repeated id adds its catalog again. Example: ids A,
	 * B, A with B absent give catalogs A, A.
	 */
	public static Vector<Catalog> loadByDownloads(MainActivity activity, Vector<Download> downloads) {
		Vector<Catalog> vector = new Vector<Catalog>();

		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		for (Download downloadData : downloads) {
			// The download id is matched against icatalog_id, so the two tables share that key.
			Cursor c = db.query("icatalog", null, "icatalog_id=?",
				new String[] { downloadData.getId() }, null, null, null, null);
			try {
				while (c.moveToNext()) {
					vector.add(new Catalog(c.getString(c.getColumnIndex("icatalog_id")), c.getString(c
						.getColumnIndex("com_id")), c.getString(c
						.getColumnIndex("ickind_id")), c.getString(c
						.getColumnIndex("icatalog_sno")), c.getString(c
						.getColumnIndex("icatalog_name_en")), c.getString(c
						.getColumnIndex("icatalog_name_tw")), c.getString(c
						.getColumnIndex("icatalog_name_es")), c.getString(c
						.getColumnIndex("icatalog_name_ar")), c.getString(c
						.getColumnIndex("icatalog_name_fr")), c.getString(c
						.getColumnIndex("icatalog_name_jp")), c.getString(c
						.getColumnIndex("icatalog_name_cn")), c.getString(c
						.getColumnIndex("icatalog_name_ru")), c.getString(c
						.getColumnIndex("icatalog_name_br")), c.getString(c
						.getColumnIndex("icatalog_name_de")), c.getString(c
						.getColumnIndex("icatalog_package")), c.getString(c
						.getColumnIndex("icatalog_limit")), c.getString(c
						.getColumnIndex("icatalog_limit_open")), c.getString(c
						.getColumnIndex("icatalog_online"))));
				}
			} finally {
				// Each cursor is closed before the next iteration opens another, so only one is
				// live at a time.
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
		}

		return vector;
	}

	/**
	 * Filters on the kind's id and on icatalog_online equal to "1"; a row whose online column
	 * holds any other text, or NULL, is left out.
	 */
	public static Vector<Catalog> loadOnlineByKind(MainActivity activity, Kind kindData) {
		Vector<Catalog> vector = new Vector<Catalog>();

		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("icatalog", null, "ickind_id=? AND "
			+ "icatalog_online=?", new String[] { kindData.getKindId(), "1" }, null, null, null);
		try {
			while (c.moveToNext()) {
				vector.add(new Catalog(c.getString(c.getColumnIndex("icatalog_id")), c.getString(c
					.getColumnIndex("com_id")), c.getString(c
					.getColumnIndex("ickind_id")), c.getString(c
					.getColumnIndex("icatalog_sno")), c.getString(c
					.getColumnIndex("icatalog_name_en")), c.getString(c
					.getColumnIndex("icatalog_name_tw")), c.getString(c
					.getColumnIndex("icatalog_name_es")), c.getString(c
					.getColumnIndex("icatalog_name_ar")), c.getString(c
					.getColumnIndex("icatalog_name_fr")), c.getString(c
					.getColumnIndex("icatalog_name_jp")), c.getString(c
					.getColumnIndex("icatalog_name_cn")), c.getString(c
					.getColumnIndex("icatalog_name_ru")), c.getString(c
					.getColumnIndex("icatalog_name_br")), c.getString(c
					.getColumnIndex("icatalog_name_de")), c.getString(c
					.getColumnIndex("icatalog_package")), c.getString(c
					.getColumnIndex("icatalog_limit")), c.getString(c
					.getColumnIndex("icatalog_limit_open")), c.getString(c
					.getColumnIndex("icatalog_online"))));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return vector;
	}

	/**
	 * Builds a private DatabaseHelper from a plain Context, so it works where no MainActivity is
	 * at hand. If several rows match, the loop overwrites catalog and the last one read wins; if
	 * none match, null is returned.
	 */
	public static Catalog findOnlineById(Context context, String catalogId) {
		Catalog catalog = null;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = db.query("icatalog", null, "icatalog_id=? AND "
			+ "icatalog_online=?", new String[] { catalogId, "1" }, null, null, null);
		try {
			while (c.moveToNext()) {
				catalog = new Catalog(c.getString(c.getColumnIndex("icatalog_id")), c.getString(c
					.getColumnIndex("com_id")), c.getString(c
					.getColumnIndex("ickind_id")), c.getString(c
					.getColumnIndex("icatalog_sno")), c.getString(c
					.getColumnIndex("icatalog_name_en")), c.getString(c
					.getColumnIndex("icatalog_name_tw")), c.getString(c
					.getColumnIndex("icatalog_name_es")), c.getString(c
					.getColumnIndex("icatalog_name_ar")), c.getString(c
					.getColumnIndex("icatalog_name_fr")), c.getString(c
					.getColumnIndex("icatalog_name_jp")), c.getString(c
					.getColumnIndex("icatalog_name_cn")), c.getString(c
					.getColumnIndex("icatalog_name_ru")), c.getString(c
					.getColumnIndex("icatalog_name_br")), c.getString(c
					.getColumnIndex("icatalog_name_de")), c.getString(c
					.getColumnIndex("icatalog_package")), c.getString(c
					.getColumnIndex("icatalog_limit")), c.getString(c
					.getColumnIndex("icatalog_limit_open")), c.getString(c
					.getColumnIndex("icatalog_online")));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			// Closes the database opened through the private helper created above, after the
			// cursor has been closed.
			if (db.isOpen()) {
				db.close();
			}
		}
		return catalog;
	}

	/**
	 * Same query and last-row-wins rule as findOnlineById, but it goes through the activity's
	 * helper and leaves that database open.
	 */
	public static Catalog findOnlineByIdFromActivity(MainActivity activity, String catalogId) {
		Catalog catalog = null;
		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("icatalog", null, "icatalog_id=? AND "
			+ "icatalog_online=?", new String[] { catalogId, "1" }, null, null, null);
		try {
			while (c.moveToNext()) {
				catalog = new Catalog(c.getString(c.getColumnIndex("icatalog_id")), c.getString(c
					.getColumnIndex("com_id")), c.getString(c
					.getColumnIndex("ickind_id")), c.getString(c
					.getColumnIndex("icatalog_sno")), c.getString(c
					.getColumnIndex("icatalog_name_en")), c.getString(c
					.getColumnIndex("icatalog_name_tw")), c.getString(c
					.getColumnIndex("icatalog_name_es")), c.getString(c
					.getColumnIndex("icatalog_name_ar")), c.getString(c
					.getColumnIndex("icatalog_name_fr")), c.getString(c
					.getColumnIndex("icatalog_name_jp")), c.getString(c
					.getColumnIndex("icatalog_name_cn")), c.getString(c
					.getColumnIndex("icatalog_name_ru")), c.getString(c
					.getColumnIndex("icatalog_name_br")), c.getString(c
					.getColumnIndex("icatalog_name_de")), c.getString(c
					.getColumnIndex("icatalog_package")), c.getString(c
					.getColumnIndex("icatalog_limit")), c.getString(c
					.getColumnIndex("icatalog_limit_open")), c.getString(c
					.getColumnIndex("icatalog_online")));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return catalog;
	}

	/**
	 * All eighteen arguments are positional strings in the order the loaders read their columns:
	 * ids and serial number, ten language names, then package, limit, limit-open and online.
	 * Swapping two gives no compile error, only wrong fields.
	 */
	public Catalog(String icatalogId, String comId, String ickindId, String sno,

	String nameEn, String nameTw, String nameEs, String nameAr, String nameFr, String nameJp, String nameCn, String nameRu,
		String nameBr, String nameDe,

		String packageId, String limit, String limitOpen, String online) {
		super();
		this.icatalogId = icatalogId;
		this.comId = comId;
		this.ickindId = ickindId;
		this.sno = sno;

		// language
		this.nameEn = nameEn;
		this.nameTw = nameTw;
		this.nameEs = nameEs;
		this.nameAr = nameAr;
		this.nameFr = nameFr;
		this.nameJp = nameJp;
		this.nameCn = nameCn;
		this.nameRu = nameRu;
		this.nameBr = nameBr;
		this.nameDe = nameDe;

		this.packageId = packageId;
		this.limit = limit;
		this.limitOpen = limitOpen;
		this.online = online;
	}

	public String getIcatalogId() {
		return icatalogId;
	}

	/**
	 * ApiUrls.langCode turns the locale into a short code. "tw" picks nameTw, "cn" picks nameCn,
	 * and any other code falls back to nameEn. Example: a locale coded "es" still returns nameEn,
	 * not nameEs.
	 */
	public String getName(Locale locale) {
		String langCode = ApiUrls.langCode(locale);
		if (langCode.equals("tw")) {
			return nameTw;
		} else if (langCode.equals("cn")) {
			return nameCn;
		}
		return nameEn;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getIckindId() {
		return ickindId;
	}

	public String getLimit() {
		return limit;
	}

	public String getLimitOpen() {
		return limitOpen;
	}

	public boolean isChecked() {
		return checked;
	}

}
