/*
 * Loads every row of the i_company table into Company objects and serves their contact details and
 * localised texts. loadAll maps twenty-four columns by name onto the constructor in a fixed order,
 * then closes the cursor and leaves the activity's database open. Each localised getter picks the
 * tw, cn or en variant, using the code that ApiUrls.langCode gives for the locale.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class Company {

	private final String tag = this.getClass().getSimpleName();

	private String comId;
	private String website;
	private String nameEn, nameTw, nameCn;
	private String contactEn, contactTw, contactCn;
	private String descEn, descTw, descCn;
	private String itemEn, itemTw, itemCn;
	private String copyrightEn, copyrightTw, copyrightCn;
	private String tel;
	private String fax;
	private String email;
	private String android;
	private String ios;
	private String ihdv;
	private String lang;

	/**
	 * No selection or ordering is applied, so callers get every company row in SQLite's own order;
	 * an empty table yields an empty Vector.
	 */
	public static Vector<Company> loadAll(MainActivity activity) {
		Vector<Company> vector = new Vector<Company>();

		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("i_company", null, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				vector.add(new Company(c.getString(c.getColumnIndex("com_id")), c.getString(c
					.getColumnIndex("com_website")), c.getString(c
					.getColumnIndex("com_name_en")), c.getString(c
					.getColumnIndex("com_name_tw")), c.getString(c
					.getColumnIndex("com_name_cn")), c.getString(c
					.getColumnIndex("com_contact_en")), c.getString(c
					.getColumnIndex("com_contact_tw")), c.getString(c
					.getColumnIndex("com_contact_cn")), c.getString(c
					.getColumnIndex("com_desc_en")), c.getString(c
					.getColumnIndex("com_desc_tw")), c.getString(c
					.getColumnIndex("com_desc_cn")), c.getString(c
					.getColumnIndex("com_item_en")), c.getString(c
					.getColumnIndex("com_item_tw")), c.getString(c
					.getColumnIndex("com_item_cn")), c.getString(c
					.getColumnIndex("com_copyright_en")), c.getString(c
					.getColumnIndex("com_copyright_tw")), c.getString(c
					.getColumnIndex("com_copyright_cn")), c.getString(c
					.getColumnIndex("com_tel")), c.getString(c
					.getColumnIndex("com_fax")), c.getString(c
					.getColumnIndex("com_email")), c.getString(c
					.getColumnIndex("com_android")), c.getString(c
					.getColumnIndex("com_ios")), c.getString(c
					.getColumnIndex("com_ihdv")), c.getString(c
					.getColumnIndex("com_lang"))));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return vector;
	}

	/**
	 * Takes twenty-four positional strings whose order must match the column reads in loadAll.
	 * Each localised field arrives as an en, tw, cn triple.
	 */
	public Company(String comId, String website, String nameEn, String nameTw, String nameCn, String contactEn, String contactTw,
		String contactCn, String descEn, String descTw, String descCn, String itemEn, String itemTw, String itemCn,
		String copyrightEn, String copyrightTw, String copyrightCn, String tel, String fax, String email, String android,
		String ios, String ihdv, String lang) {
		super();
		this.comId = comId;
		this.website = website;

		// language
		this.nameEn = nameEn;
		this.nameTw = nameTw;
		this.nameCn = nameCn;

		this.contactEn = contactEn;
		this.contactTw = contactTw;
		this.contactCn = contactCn;

		this.descEn = descEn;
		this.descTw = descTw;
		this.descCn = descCn;

		this.itemEn = itemEn;
		this.itemTw = itemTw;
		this.itemCn = itemCn;

		this.copyrightEn = copyrightEn;
		this.copyrightTw = copyrightTw;
		this.copyrightCn = copyrightCn;

		this.tel = tel;
		this.fax = fax;
		this.email = email;
		this.android = android;
		this.ios = ios;
		this.ihdv = ihdv;
		this.lang = lang;
	}

	public String getWebsite() {
		return website;
	}

	/**
	 * Logs the incoming locale, then makes the same tw/cn/en choice as the other localised
	 * getters. Any code other than tw or cn returns nameEn.
	 */
	public String getName(Locale locale) {
		Logger.logDebug(tag, "locale=" + locale);
		String langCode = ApiUrls.langCode(locale);
		if (langCode.equals("tw")) {
			return nameTw;
		} else if (langCode.equals("cn")) {
			return nameCn;
		}
		return nameEn;
	}

	public String getTel() {
		return tel;
	}

	/**
	 * Unlike the other localised getters, this one logs nothing before choosing contactTw,
	 * contactCn or contactEn.
	 */
	public String getContact(Locale locale) {
		String langCode = ApiUrls.langCode(locale);
		if (langCode.equals("tw")) {
			return contactTw;
		} else if (langCode.equals("cn")) {
			return contactCn;
		}
		return contactEn;
	}

	public String getFax() {
		return fax;
	}

	public String getCopyright(Locale locale) {
		Logger.logDebug(tag, "getCopyright start");

		String langCode = ApiUrls.langCode(locale);
		if (langCode.equals("tw")) {
			return copyrightTw;
		} else if (langCode.equals("cn")) {
			return copyrightCn;
		}
		return copyrightEn;
	}

	public String getEmail() {
		return email;
	}

	public String getDesc(Locale locale) {
		Logger.logDebug(tag, "getdesc start");

		String langCode = ApiUrls.langCode(locale);
		if (langCode.equals("tw")) {
			return descTw;
		} else if (langCode.equals("cn")) {
			return descCn;
		}
		return descEn;
	}

	public String getAndroid() {
		return android;
	}

	/**
	 * The item text follows the same fallback: only the tw and cn codes get their own variant, and
	 * every other code gets itemEn.
	 */
	public String getItem(Locale locale) {
		Logger.logDebug(tag, "getitem start");

		String langCode = ApiUrls.langCode(locale);
		if (langCode.equals("tw")) {
			return itemTw;
		} else if (langCode.equals("cn")) {
			return itemCn;
		}
		return itemEn;
	}

	public String getIos() {
		return ios;
	}

}
