/*
 * Holds one catalog kind row from the local ickind table, with a name per language, and finds
 * where its picture lives on disk. loadOnline reads every ickind row whose ickind_online is "1".
 * It then keeps only kinds that have at least one matching icatalog row, running one count query
 * per kind on the same database. getLocalizedName picks one stored name by language code.
 * getPictureFile builds a path under the upload directory from tabId and picName, creating folders
 * as needed.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;

/**
 * All fields are Strings stored exactly as read from the cursor; none is parsed or checked.
 */
public class Kind implements Serializable {

    private final String tag = getClass().getSimpleName();

    private String kindId;
    private String comId;
    private String sortNo;
    private String nameEn;
    private String nameTw;
    private String nameEs;
    private String nameAr;
    private String nameFr;
    private String nameJp;
    private String nameCn;
    private String nameRu;
    private String nameBr;
    private String nameDe;
    private String tabId;
    private String picName;
    private String online;

    /**
     * Stores each argument as given. The argument order follows the ickind columns read in
     * loadOnline, with upload_pic becoming picName and ickind_online becoming online.
     */
    public Kind(String kindId, String comId, String sortNo, String nameEn,
                String nameTw, String nameEs, String nameAr, String nameFr, String nameJp,
                String nameCn, String nameRu, String nameBr, String nameDe, String tabId, String picName, String online) {
        super();
        this.kindId = kindId;
        this.comId = comId;
        this.sortNo = sortNo;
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
        this.tabId = tabId;
        this.picName = picName;
        this.online = online;
    }

    public static Vector<Kind> loadOnline(MainActivity activity) {
        Vector<Kind> list = new Vector<Kind>();

        // The database handed out by the helper is not closed here; only the cursors opened below
        // are.
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();

        // A null column list selects every column, and the online flag is bound as the string "1".
        Cursor cu = db.query("ickind", null,
                "ickind_online=?", new String[]{"1"}, null, null, null);

        try {
            while (cu.moveToNext()) {
                // Columns are looked up by name, so the column order in the ickind CREATE
                // statement does not matter here.
                Kind kind = new Kind(
                        cu.getString(cu.getColumnIndex("ickind_id")),
                        cu.getString(cu.getColumnIndex("com_id")),
                        cu.getString(cu.getColumnIndex("ickind_sno")),
                        cu.getString(cu.getColumnIndex("ickind_name_en")),
                        cu.getString(cu.getColumnIndex("ickind_name_tw")),
                        cu.getString(cu.getColumnIndex("ickind_name_es")),
                        cu.getString(cu.getColumnIndex("ickind_name_ar")),
                        cu.getString(cu.getColumnIndex("ickind_name_fr")),
                        cu.getString(cu.getColumnIndex("ickind_name_jp")),
                        cu.getString(cu.getColumnIndex("ickind_name_cn")),
                        cu.getString(cu.getColumnIndex("ickind_name_ru")),
                        cu.getString(cu.getColumnIndex("ickind_name_br")),
                        cu.getString(cu.getColumnIndex("ickind_name_de")),
                        cu.getString(cu.getColumnIndex("tab_id")),
                        cu.getString(cu.getColumnIndex("upload_pic")),
                        cu.getString(cu.getColumnIndex("ickind_online")));

                list.add(kind);
            }
        } finally {
            // Closing in finally releases the cursor even if one of the getString calls throws.
            if (cu != null && !cu.isClosed())
                cu.close();
        }

        // Keep only kinds that have at least one visible catalog
        if (list.size() > 0) {
            // The kept kinds go into a new list that replaces list only after the loop, so list is
            // not changed while it is being walked.
            Vector<Kind> kindsWithCatalogs = new Vector<Kind>();
            for (int i = 0; i < list.size(); i++) {
                Kind item = list.get(i);
                int count = 0;

                Cursor catalogCursor;

                // In debug mode only catalogs with icatalog_limit "0" count. Otherwise SQL binds
                // AND tighter than OR, so the clause reads (kind, online "1", limit "0") OR (kind,
                // online "1", limit "1", limit_open "1"). The seven arguments fill the seven
                // placeholders in that order.
                if (AppPreferences.isDebugEnabled())
                    catalogCursor = db.query("icatalog", null,
                            "ickind_id=?" + " AND " + "icatalog_online=?" + " AND " + "icatalog_limit=?",
                            new String[]{item.getKindId(), "1", "0"},
                            null, null, null);
                else
                    catalogCursor = db.query("icatalog", null,
                            "ickind_id=?" + " AND " + "icatalog_online=?" + " AND " + "icatalog_limit=?" + " OR " +
                                    "ickind_id=?" + " AND " + "icatalog_online=?" + " AND " + "icatalog_limit=?" + " AND " + "icatalog_limit_open=?",
                            new String[]{item.getKindId(), "1", "0",
                                    item.getKindId(), "1", "1", "1"},
                            null, null, null);

                try {
                    // Rows are counted one by one only to learn whether any exists. Example: a
                    // kind with two online limit-0 catalogs gives count 2 and is kept; a kind with
                    // none gives 0 and is dropped.
                    while (catalogCursor.moveToNext()) {
                        count++;
                    }
                } finally {
                    if (catalogCursor != null && !catalogCursor.isClosed())
                        catalogCursor.close();
                }

                if (count > 0) {
                    kindsWithCatalogs.add(list.get(i));
                }
            }
            list = kindsWithCatalogs;
        }

        return list;
    }

    /**
     * File.mkdir creates only the last folder, so the storage directory must already exist. Its
     * boolean result is not checked, and the File is returned either way.
     */
    public static File getUploadDir() {
        File dir = new File(AppPreferences.getStorageDir() + "/upload");
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    public String getKindId() {
        return kindId;
    }

    /**
     * Only the codes "tw" and "cn" get their own names. Any other code, including those with
     * stored names such as es or de, falls back to nameEn.
     */
    public String getLocalizedName(Locale loc) {
        String lang = ApiUrls.langCode(loc);

        if (lang.equals("tw")) return nameTw;
        if (lang.equals("cn")) return nameCn;

        return nameEn;
    }

    public File getPictureFile() {
        File dir = getUploadDir();
        File tabDir = new File(dir.getAbsolutePath() + "/" + tabId);
        if (!tabDir.exists())
            tabDir.mkdir();
        // String.replace removes every "_thumb", so "shoe_thumb.jpg" becomes "shoe.jpg" and the
        // result is upload/<tabId>/shoe.jpg.
        String fileName = picName.replace("_thumb","");
        return new File(tabDir.getAbsolutePath() + "/" + fileName);
    }

}
