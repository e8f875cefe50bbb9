/*
 * Maps rows of the SQLite "upload" table into UploadItem objects, each holding twenty text columns
 * with no setters, and resolves where each picture lives on the server and on local storage. Each
 * static finder runs one query, walks its Cursor, copies every column by name through the
 * constructor, and closes the cursor in a finally block. Five of the seven finders borrow the
 * database from MainActivity's helper and leave it open. listByTab and findFirstByTab instead
 * build their own DatabaseHelper and close the database when done. The instance methods combine
 * tabId and pic into a server Uri or a local File under the upload directory.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class UploadItem {

    private final String tag = getClass().getSimpleName();

    private String uploadId;
    private String sno;
    private String tabId;
    private String tabName;
    private String kind;
    private String nameEn;
    private String nameTw;
    private String nameEs;
    private String nameAr;
    private String nameJp;
    private String nameFr;
    private String nameDe;
    private String nameRu;
    private String nameBr;
    private String nameCn;
    private String smallPic;
    private String pic;
    private String hotspot;
    private String updateTime;
    /**
     * Kept as the column's text; getPicSize parses it again on every call.
     */
    private String picSize;

    /**
     * Parameter order matches the column order every finder reads, from upload_id to
     * upload_pic_size. All parameters are Strings, so swapping two name arguments compiles and
     * silently mislabels a language.
     */
    public UploadItem(
            String uploadId
            , String sno
            , String tabId
            , String tabName
            , String kind
            , String nameEn
            , String nameTw
            , String nameEs
            , String nameAr
            , String nameJp
            , String nameFr
            , String nameDe
            , String nameRu
            , String nameBr
            , String nameCn
            , String smallPic
            , String pic
            , String hotspot
            , String updateTime
            , String picSize
                ) {

        this.uploadId = uploadId;
        this.sno = sno;
        this.tabId = tabId;
        this.tabName = tabName;
        this.kind = kind;
        this.nameEn = nameEn;
        this.nameTw = nameTw;
        this.nameEs = nameEs;
        this.nameAr = nameAr;
        this.nameJp = nameJp;
        this.nameFr = nameFr;
        this.nameDe = nameDe;
        this.nameRu = nameRu;
        this.nameBr = nameBr;
        this.nameCn = nameCn;
        this.smallPic = smallPic;
        this.pic = pic;
        this.hotspot = hotspot;
        this.updateTime = updateTime;
        this.picSize = picSize;
    }

    /**
     * Static synchronized on the UploadItem class, like listByTabFromActivity and findFirstByTab,
     * so these three never run at the same time. It uses a DatabaseHelper created for this call
     * rather than the activity's, which lets it take only a Context, and it therefore closes that
     * database itself. It returns rows whose tab_id equals the catalog's icatalog id, in the order
     * SQLite yields them, or an empty Vector when none match.
     */
    public static synchronized Vector<UploadItem> listByTab(Context context, Catalog catalog) {

        Vector<UploadItem> vectorUploadItem = new Vector<UploadItem>();
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // The catalog id is bound as a selection argument rather than spliced into the SQL text.
        Cursor cursor = db.query("upload", null, "tab_id=?", new String[]{catalog.getIcatalogId()}, null, null, null);

        try {
            // Each pass builds one UploadItem from the current row. A NULL column comes back from
            // getString as null and is stored as is.
            while (cursor.moveToNext()) {
                UploadItem uploadItem =
                        new UploadItem(cursor.getString(cursor.getColumnIndex("upload_id"))
                                , cursor.getString(cursor.getColumnIndex("upload_sno"))
                                , cursor.getString(cursor.getColumnIndex("tab_id"))
                                , cursor.getString(cursor.getColumnIndex("tab_name"))
                                , cursor.getString(cursor.getColumnIndex("upload_kind"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_en"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_tw"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_es"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ar"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_jp"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_fr"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_de"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ru"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_br"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_cn"))
                                , cursor.getString(cursor.getColumnIndex("upload_spic"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic"))
                                , cursor.getString(cursor.getColumnIndex("upload_hotspot"))
                                , cursor.getString(cursor.getColumnIndex("upload_updtime"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic_size"))
                        );

                vectorUploadItem.add(uploadItem);
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            // Closing belongs here because this helper instance was made by this method alone; the
            // isOpen check skips the call when the database is already closed.
            if (db.isOpen()) {
                db.close();
            }
        }

        return vectorUploadItem;
    }

    /**
     * Returns every upload row with no filter and no ORDER BY, read through the activity's shared
     * helper. An empty table gives an empty Vector.
     */
    public static Vector<UploadItem> listAll(MainActivity activity) {

        Vector<UploadItem> vectorUploadItem = new Vector<UploadItem>();

        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursor = db.query("upload", null, null, null, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                UploadItem uploadItem =
                        new UploadItem(cursor.getString(cursor.getColumnIndex("upload_id"))
                                , cursor.getString(cursor.getColumnIndex("upload_sno"))
                                , cursor.getString(cursor.getColumnIndex("tab_id"))
                                , cursor.getString(cursor.getColumnIndex("tab_name"))
                                , cursor.getString(cursor.getColumnIndex("upload_kind"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_en"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_tw"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_es"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ar"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_jp"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_fr"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_de"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ru"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_br"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_cn"))
                                , cursor.getString(cursor.getColumnIndex("upload_spic"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic"))
                                , cursor.getString(cursor.getColumnIndex("upload_hotspot"))
                                , cursor.getString(cursor.getColumnIndex("upload_updtime"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic_size"))
                        );

                vectorUploadItem.add(uploadItem);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // the database is shared and left open
        }

        return vectorUploadItem;
    }

    /**
     * Same filter and result as listByTab, but it reads through the activity's shared helper, so
     * the database stays open for later callers.
     */
    public static synchronized Vector<UploadItem> listByTabFromActivity(MainActivity activity, Catalog catalog) {

        Vector<UploadItem> vectorUploadItem = new Vector<UploadItem>();

        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursor = db.query("upload", null, "tab_id=?", new String[]{catalog.getIcatalogId()}, null, null, null);

        try {
            while (cursor.moveToNext()) {
                UploadItem uploadItem =
                        new UploadItem(cursor.getString(cursor.getColumnIndex("upload_id"))
                                , cursor.getString(cursor.getColumnIndex("upload_sno"))
                                , cursor.getString(cursor.getColumnIndex("tab_id"))
                                , cursor.getString(cursor.getColumnIndex("tab_name"))
                                , cursor.getString(cursor.getColumnIndex("upload_kind"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_en"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_tw"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_es"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ar"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_jp"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_fr"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_de"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ru"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_br"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_cn"))
                                , cursor.getString(cursor.getColumnIndex("upload_spic"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic"))
                                , cursor.getString(cursor.getColumnIndex("upload_hotspot"))
                                , cursor.getString(cursor.getColumnIndex("upload_updtime"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic_size"))
                        );

                vectorUploadItem.add(uploadItem);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // the database is shared and left open
        }

        return vectorUploadItem;
    }

    /**
     * Returns only the row with the smallest upload_sno for the given tab_id, or null when that
     * tab has none. Like listByTab, it opens a private helper and closes both the cursor and the
     * database. The sort follows how SQLite compares the stored upload_sno values.
     */
    public static synchronized UploadItem findFirstByTab(Context context, String catalogId) {

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        UploadItem uploadItem = null;

        Logger.logDebug("PicData", "catalogId=" + catalogId);

        Cursor cursorPicData = db.query("upload",
                null,
                "tab_id=?",
                new String[]{catalogId},
                null,
                null,
                "upload_sno");

        // The logged count is the number of matching rows, although only the first is used below.
        Logger.logDebug("PicData", "cursorPicData.getCount()=" + cursorPicData.getCount());

        try {
            // moveToFirst reads just the first row of the sorted cursor, so no loop is needed for
            // a single result.
            if (cursorPicData.moveToFirst()) {
                uploadItem =
                        new UploadItem(cursorPicData.getString(cursorPicData.getColumnIndex("upload_id"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_sno"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("tab_id"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("tab_name"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_kind"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_en"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_tw"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_es"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_ar"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_jp"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_fr"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_de"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_ru"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_br"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_name_cn"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_spic"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_pic"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_hotspot"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_updtime"))
                                , cursorPicData.getString(cursorPicData.getColumnIndex("upload_pic_size"))
                        );
            }
        } finally {
            // These calls have no null or isOpen checks, since this method alone opened both the
            // cursor and the database.
            cursorPicData.close();
            db.close();
        }

        return uploadItem;
    }

    /**
     * Looks up by upload_id. If more than one row matched, each one overwrites the previous, so
     * the final cursor row is returned; null means no row has that id.
     */
    public static UploadItem findById(MainActivity activity, String uploadId) {

        UploadItem uploadItem = null;

        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursor = db.query("upload", null, "upload_id=?", new String[]{uploadId}, null, null, null);

        try {
            while (cursor.moveToNext()) {
                uploadItem =
                        new UploadItem(cursor.getString(cursor.getColumnIndex("upload_id"))
                                , cursor.getString(cursor.getColumnIndex("upload_sno"))
                                , cursor.getString(cursor.getColumnIndex("tab_id"))
                                , cursor.getString(cursor.getColumnIndex("tab_name"))
                                , cursor.getString(cursor.getColumnIndex("upload_kind"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_en"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_tw"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_es"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ar"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_jp"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_fr"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_de"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ru"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_br"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_cn"))
                                , cursor.getString(cursor.getColumnIndex("upload_spic"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic"))
                                , cursor.getString(cursor.getColumnIndex("upload_hotspot"))
                                , cursor.getString(cursor.getColumnIndex("upload_updtime"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic_size"))
                        );
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // the database is shared and left open
        }

        return uploadItem;
    }

    /**
     * Joins each upload row to its icatalog row by tab_id and keeps only catalogs whose com_id
     * equals the company_id string resource. A row is kept when its catalog has icatalog_package
     * '1', when the catalog id is listed in DownloadTable's downloaddata_id, or when it is the
     * upload_sno '1' row of a package '0' catalog of the same company. For example, a package '0'
     * catalog with uploads numbered 1, 2 and 3 yields only upload 1 until its id appears in
     * DownloadTable, and then all three. Results are ordered by tab_id, then upload_sno.
     */
    public static Vector<UploadItem> listDownloadable(MainActivity activity) {

        Vector<UploadItem> vectorUploadItem = new Vector<UploadItem>();

        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();

        // The company id is inserted twice, once for the outer join and once inside the subquery,
        // so both branches of the condition are limited to the same company.
        Cursor cursor = db.rawQuery("select * from icatalog a1,upload b1 where a1.icatalog_id = b1.tab_id and a1.com_id = '"
                + activity.getResources().getString(R.string.company_id)
                + "' and (a1.icatalog_package = '1' or a1.icatalog_id in (select downloaddata_id from DownloadTable)"
                + " or b1.upload_id in (select b2.upload_id from icatalog a2,upload b2 where a2.icatalog_id = b2.tab_id and a2.com_id = '"
                + activity.getResources().getString(R.string.company_id)
                + "' and a2.icatalog_package = '0' and b2.upload_sno = '1' order by b2.tab_id , b2.upload_sno)) order by b1.tab_id , b1.upload_sno", null);

        try {
            while (cursor.moveToNext()) {
                UploadItem uploadItem =
                        new UploadItem(cursor.getString(cursor.getColumnIndex("upload_id"))
                                , cursor.getString(cursor.getColumnIndex("upload_sno"))
                                , cursor.getString(cursor.getColumnIndex("tab_id"))
                                , cursor.getString(cursor.getColumnIndex("tab_name"))
                                , cursor.getString(cursor.getColumnIndex("upload_kind"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_en"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_tw"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_es"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ar"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_jp"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_fr"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_de"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ru"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_br"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_cn"))
                                , cursor.getString(cursor.getColumnIndex("upload_spic"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic"))
                                , cursor.getString(cursor.getColumnIndex("upload_hotspot"))
                                , cursor.getString(cursor.getColumnIndex("upload_updtime"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic_size"))
                        );

                vectorUploadItem.add(uploadItem);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // the database is shared and left open
        }

        return vectorUploadItem;
    }

    /**
     * Uses the same join and ordering as listDownloadable, but without the company filter or the
     * DownloadTable rule. It keeps every upload of catalogs with icatalog_package '1', plus only
     * the upload_sno '1' row of each package '0' catalog. With the earlier example of uploads 1, 2
     * and 3 in a package '0' catalog, only upload 1 is returned here, whatever has been
     * downloaded.
     */
    public static Vector<UploadItem> listPackaged(MainActivity activity) {

        Vector<UploadItem> vectorUploadItem = new Vector<UploadItem>();

        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();

        Cursor cursor = db.rawQuery("select * from icatalog a1,upload b1 where a1.icatalog_id = b1.tab_id and (a1.icatalog_package = '1'"
                + " or b1.upload_id in (select b2.upload_id from icatalog a2,upload b2 where a2.icatalog_id = b2.tab_id and a2.icatalog_package = '0' and b2.upload_sno = '1' order by b2.tab_id , b2.upload_sno)) order by b1.tab_id , b1.upload_sno", null);

        try {
            while (cursor.moveToNext()) {
                UploadItem uploadItem =
                        new UploadItem(cursor.getString(cursor.getColumnIndex("upload_id"))
                                , cursor.getString(cursor.getColumnIndex("upload_sno"))
                                , cursor.getString(cursor.getColumnIndex("tab_id"))
                                , cursor.getString(cursor.getColumnIndex("tab_name"))
                                , cursor.getString(cursor.getColumnIndex("upload_kind"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_en"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_tw"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_es"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ar"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_jp"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_fr"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_de"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_ru"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_br"))
                                , cursor.getString(cursor.getColumnIndex("upload_name_cn"))
                                , cursor.getString(cursor.getColumnIndex("upload_spic"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic"))
                                , cursor.getString(cursor.getColumnIndex("upload_hotspot"))
                                , cursor.getString(cursor.getColumnIndex("upload_updtime"))
                                , cursor.getString(cursor.getColumnIndex("upload_pic_size"))
                        );

                vectorUploadItem.add(uploadItem);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // the database is shared and left open
        }

        return vectorUploadItem;
    }

    /**
     * Builds the path by appending "/upload" to the storage directory from AppPreferences. mkdir
     * creates only that last path segment, so the storage directory must already exist for it to
     * succeed. Its boolean result is not checked, and the File is returned either way.
     */
    public static File getUploadDir() {
        File dir = new File(AppPreferences.getStorageDir() + "/upload");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Concatenates the api_catalog_pic_url resource, tabId, a slash and pic with no separator
     * after the resource text, so that resource supplies any slash it needs. For example, tabId
     * "7" and pic "a.jpg" give the resource value followed by "7/a.jpg". A null tabId or pic
     * becomes the text "null" in the Uri.
     */
    public Uri buildPicUri(Context context) {
        return Uri.parse(context.getString(R.string.api_catalog_pic_url) + tabId + "/" + pic);
    }

    public String getUploadId() {
        return uploadId;
    }

    /**
     * Maps the locale to a short code through ApiUrls and returns the Taiwan or Chinese name only
     * for the exact codes "tw" and "cn".
     */
    public String getName(Locale locale) {
        String languageTag = ApiUrls.langCode(locale);
        if (languageTag.equals("tw")) {
            return nameTw;
        } else if (languageTag.equals("cn")) {
            return nameCn;
        } else {
            return nameEn;
        }
    }

    public String getTabId() {
        return tabId;
    }

    public String getPic() {
        return pic;
    }

    public String getHotspot() {
        return hotspot;
    }

    /**
     * Parses the stored text on each call, so "2048" gives 2048. A null, empty or non-numeric
     * value, or one outside the int range, throws NumberFormatException.
     */
    public int getPicSize() {
        return Integer.parseInt(picSize);
    }

    /**
     * Builds upload dir/tabId/pic; for example, tabId "7" and pic "a.jpg" give a path ending in
     * upload/7/a.jpg. Only the tab subdirectory is created, through getUploadDir and one more
     * mkdir. The returned File itself is not created, so it may not exist yet.
     */
    public File getLocalFile() {
        File dir = new File(getUploadDir().getAbsolutePath() + "/" + tabId);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return new File(dir.getAbsolutePath() + "/" + pic);
    }
}
