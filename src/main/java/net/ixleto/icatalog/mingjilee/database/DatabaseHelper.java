/*
 * Creates and upgrades the app's SQLite file "iappdb.Db" at schema version 11 through
 * SQLiteOpenHelper. The helper calls onCreate when the file is new and onUpgrade when the stored
 * version is lower than 11. onCreate builds each table's statement in a StringBuffer and runs it
 * with execSQL, one table at a time, always with IF NOT EXISTS. onUpgrade first sets the first
 * flag in AppPreferences through the kept context, then switches on the old version and runs the
 * ALTER TABLE and CREATE TABLE statements listed for it. Readers such as Kind.loadOnline query
 * these tables by column name.
 */
package net.ixleto.icatalog.mingjilee.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Both constructors set this. onUpgrade reads it to reach AppPreferences.
     */
    private Context context;

    /**
     * Lets a caller choose the file name, cursor factory and version, while onCreate and onUpgrade
     * still write the same fixed schema whatever version is passed.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Gives the same result as the one-argument constructor: file "iappdb.Db", the default cursor
     * factory (null) and version 11. Raising 11 is what makes SQLiteOpenHelper call onUpgrade on
     * existing files.
     */
    public static DatabaseHelper create(Context context) {
        return new DatabaseHelper(context, "iappdb.Db", null, 11);
    }

    /**
     * Must keep the same name and version as create so that both open the same file at the same
     * schema version.
     */
    public DatabaseHelper(Context context) {
        super(context, "iappdb.Db", null, 11);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh StringBuffer is made for each table so no statement carries text over from the
        // one before.
        StringBuffer sb;

        // catalog kinds
        sb = new StringBuffer();
        // Columns declared without a type get BLOB affinity in SQLite, so values are stored as
        // inserted. ickind_id PRIMARY KEY without INTEGER is a unique key, not an alias of the
        // rowid.
        sb.append("CREATE TABLE IF NOT EXISTS ickind (");
        sb.append("ickind_id PRIMARY KEY,");
        // ickind_sno comes before com_id here while the other kind and catalog tables put com_id
        // first. Kind.loadOnline looks columns up by name, so this order does not affect it.
        sb.append("ickind_sno,");
        sb.append("com_id,");
        sb.append("ickind_name_en,");
        sb.append("ickind_name_tw,");
        sb.append("ickind_name_es,");
        sb.append("ickind_name_ar,");
        sb.append("ickind_name_fr,");
        sb.append("ickind_name_jp,");
        sb.append("ickind_name_cn,");
        sb.append("ickind_name_ru,");
        sb.append("ickind_name_br,");
        sb.append("ickind_name_de,");
        sb.append("tab_id,");
        // upload_pic becomes Kind.picName and tab_id becomes Kind.tabId, which together name the
        // picture file under the upload folder.
        sb.append("upload_pic,");
        // Kind.loadOnline selects only rows where this column equals "1".
        sb.append("ickind_online);");


        // execSQL runs one statement and throws on failure, so a failing statement stops onCreate
        // before the tables after it are made.
        db.execSQL(sb.toString());
        // video kinds
        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ivkind (");
        sb.append("ivkind_id PRIMARY KEY,");
        sb.append("com_id,");
        sb.append("ivkind_sno,");
        sb.append("ivkind_name_en,");
        sb.append("ivkind_name_tw,");
        sb.append("ivkind_name_es,");
        sb.append("ivkind_name_ar,");
        sb.append("ivkind_name_fr,");
        sb.append("ivkind_name_jp,");
        sb.append("ivkind_name_cn,");
        sb.append("ivkind_name_ru,");
        sb.append("ivkind_name_br,");
        sb.append("ivkind_name_de,");
        sb.append("ivideo_id,");
        sb.append("ivideo_pic,");
        sb.append("ivkind_online);");
        db.execSQL(sb.toString());
        // i_catalog
        sb = new StringBuffer();
        // Kind.loadOnline counts rows here by ickind_id, icatalog_online, icatalog_limit and
        // icatalog_limit_open to decide which kinds to return.
        sb.append("CREATE TABLE IF NOT EXISTS icatalog (");
        sb.append("icatalog_id PRIMARY KEY,");
        sb.append("com_id,");
        sb.append("ickind_id,");
        sb.append("icatalog_sno,");
        sb.append("icatalog_name_en,");
        sb.append("icatalog_name_tw,");
        sb.append("icatalog_name_es,");
        sb.append("icatalog_name_ar,");
        sb.append("icatalog_name_fr,");
        sb.append("icatalog_name_jp,");
        sb.append("icatalog_name_cn,");
        sb.append("icatalog_name_ru,");
        sb.append("icatalog_name_br,");
        sb.append("icatalog_name_de,");
        sb.append("icatalog_package,");
        sb.append("icatalog_limit,");
        sb.append("icatalog_limit_open,");
        sb.append("icatalog_online);");
        db.execSQL(sb.toString());
        // videos
        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ivideo (");
        sb.append("ivideo_id PRIMARY KEY,");
        sb.append("com_id,");
        sb.append("ivkind_id,");
        sb.append("ivideo_lang,");
        sb.append("ivideo_sno,");
        sb.append("ivideo_class,");
        sb.append("ivideo_sid,");
        sb.append("ivideo_pwd,");
        sb.append("ivideo_model,");
        sb.append("ivideo_limit,");
        sb.append("ivideo_limit_open,");
        sb.append("ivideo_hd,");
        sb.append("ivideo_name,");
        sb.append("ivideo_short,");
        sb.append("ivideo_str,");
        sb.append("ivideo_pic,");
        sb.append("ivideo_defkb,");
        sb.append("ivideo_compfile,");
        sb.append("ivideo_duration,");
        sb.append("ivideo_wsize,");
        sb.append("ivideo_batch,");
        sb.append("ivideo_down,");
        sb.append("ivideo_online,");
        sb.append("ivideo_updtime,");
        sb.append("isDownload,");
        sb.append("downloadDate,");
        sb.append("ivideo_cid,");
        sb.append("ivideo_size);");
        db.execSQL(sb.toString());
        // upload
        sb = new StringBuffer();
        // upload also has tab_id and upload_pic, the same column names that ickind uses for a
        // kind's picture.
        sb.append("CREATE TABLE IF NOT EXISTS upload (");
        sb.append("upload_id PRIMARY KEY,");
        sb.append("upload_sno,");
        sb.append("tab_id,");
        sb.append("tab_name,");
        sb.append("upload_kind,");
        sb.append("upload_name_en,");
        sb.append("upload_name_tw,");
        sb.append("upload_name_es,");
        sb.append("upload_name_ar,");
        sb.append("upload_name_jp,");
        sb.append("upload_name_fr,");
        sb.append("upload_name_de,");
        sb.append("upload_name_ru,");
        sb.append("upload_name_br,");
        sb.append("upload_name_cn,");
        sb.append("upload_spic,");
        sb.append("upload_pic,");
        sb.append("upload_hotspot,");
        sb.append("upload_updtime,");
        sb.append("upload_pic_size);");
        db.execSQL(sb.toString());
        // i_company
        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS i_company (");
        sb.append("com_id PRIMARY KEY,");
        sb.append("com_website,");
        sb.append("com_name_en,");
        sb.append("com_name_tw,");
        sb.append("com_name_cn,");
        sb.append("com_contact_en,");
        sb.append("com_contact_tw,");
        sb.append("com_contact_cn,");
        sb.append("com_desc_en,");
        sb.append("com_desc_tw,");
        sb.append("com_desc_cn,");
        sb.append("com_item_en,");
        sb.append("com_item_tw,");
        sb.append("com_item_cn,");
        sb.append("com_copyright_en,");
        sb.append("com_copyright_tw,");
        sb.append("com_copyright_cn,");
        sb.append("com_tel,");
        sb.append("com_fax,");
        sb.append("com_email,");
        sb.append("com_android,");
        sb.append("com_ios,");
        sb.append("com_ihdv,");
        sb.append("com_lang);");
        db.execSQL(sb.toString());
        // i_figure
        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ifigure (");
        sb.append("ifigure_id PRIMARY KEY,");
        sb.append("com_id,");
        sb.append("ifigure_name_en,");
        sb.append("ifigure_name_tw,");
        sb.append("ifigure_name_cn,");
        sb.append("ifigure_memo_en,");
        sb.append("ifigure_memo_tw,");
        sb.append("ifigure_memo_cn,");
        sb.append("ifigure_pic,");
        sb.append("ifigure_updtime);");
        db.execSQL(sb.toString());
        // i_push
        sb = new StringBuffer();
        // The push table is named NotificationHistory rather than after its ipush_ columns, so
        // queries must use this name.
        sb.append("CREATE TABLE IF NOT EXISTS NotificationHistory (");
        sb.append("ipush_id PRIMARY KEY,");
        sb.append("ipush_subject,");
        sb.append("ipush_memo,");
        sb.append("ipush_send,");
        sb.append("ipush_updtime);");
        db.execSQL(sb.toString());
        // favorite
        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS favorite (");
        // INTEGER PRIMARY KEY AUTOINCREMENT makes _id an alias of the rowid, which SQLite assigns
        // on insert and never reuses after a deletion. favorite and history are the only tables
        // here with a generated key.
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        // data_type is the only column here declared INTEGER apart from the _id keys, so text that
        // looks like a whole number is stored as an integer.
        sb.append("data_type INTEGER,");
        sb.append("category_id,");
        sb.append("data_id);");
        db.execSQL(sb.toString());
        // history
        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS history (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("raw,");
        sb.append("date_time);");
        db.execSQL(sb.toString());
        // i_upload_hotspot
        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS upload_hotspot (");
        sb.append("hotspot_id PRIMARY KEY,");
        sb.append("com_id,");
        sb.append("icatalog_id,");
        sb.append("upload_id,");
        sb.append("ivideo_id,");
        sb.append("hotspot_name,");
        sb.append("hotspot_left,");
        sb.append("hotspot_top);");
        db.execSQL(sb.toString());

        sb = new StringBuffer();
        // The four download tables hold either one key column or a key plus a _lan column.
        // onUpgrade creates the same tables with the same statement text for older files.
        sb.append("CREATE TABLE IF NOT EXISTS DownloadTable (");
        sb.append("downloaddata_id PRIMARY KEY );");
        db.execSQL(sb.toString());

        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS DownloadTemp (");
        sb.append("downloadtemp_id PRIMARY KEY );");
        db.execSQL(sb.toString());

        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS DownloadVideoTemp (");
        sb.append("downloadtemp_id PRIMARY KEY,");
        sb.append("downloadtemp_lan);");
        db.execSQL(sb.toString());

        sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS DownloadVideo (");
        sb.append("downloaddata_id PRIMARY KEY,");
        sb.append("downloaddata_lan);");
        db.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs both versions before any change, so the log shows which path ran even if a later
        // statement throws.
        Logger.logDebug("SQL", "onUpgrade start, newVersion=" + newVersion
                + ", oldVersion=" + oldVersion);
        // When SQLiteOpenHelper calls this method, oldVersion is lower than newVersion, so this
        // test passes; it only matters for a direct call with equal versions.
        if (newVersion != oldVersion) {
            // Set before the switch, so the flag is already true if any statement below throws.
            AppPreferences.getInstance(context).setFirst(true);

            // Each case brings a database of that version up to the current schema on its own.
            switch (oldVersion) {
                // Version 1 gets the longest list: everything case 2 runs, plus com_email.
                case 1:
                    // ADD COLUMN without a type adds an untyped column that holds NULL in existing
                    // rows, matching the untyped columns onCreate declares.
                    db.execSQL("ALTER TABLE i_company ADD COLUMN com_email");
                    db.execSQL("ALTER TABLE i_company ADD COLUMN com_ihdv");
                    db.execSQL("ALTER TABLE i_company ADD COLUMN com_lang");
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_down");
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_cid");
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_size");
                    db.execSQL("ALTER TABLE icatalog ADD COLUMN icatalog_package");
                    db.execSQL("ALTER TABLE upload ADD COLUMN upload_pic_size");
                    StringBuffer sb_1 = new StringBuffer();
                    sb_1.append("CREATE TABLE IF NOT EXISTS DownloadTable (");
                    sb_1.append("downloaddata_id PRIMARY KEY );");
                    db.execSQL(sb_1.toString());

                    sb_1 = new StringBuffer();
                    sb_1.append("CREATE TABLE IF NOT EXISTS DownloadTemp (");
                    sb_1.append("downloadtemp_id PRIMARY KEY );");
                    db.execSQL(sb_1.toString());

                    sb_1 = new StringBuffer();
                    sb_1.append("CREATE TABLE IF NOT EXISTS DownloadVideoTemp (");
                    sb_1.append("downloadtemp_id PRIMARY KEY,");
                    sb_1.append("downloadtemp_lan);");
                    db.execSQL(sb_1.toString());

                    sb_1 = new StringBuffer();
                    sb_1.append("CREATE TABLE IF NOT EXISTS DownloadVideo (");
                    sb_1.append("downloaddata_id PRIMARY KEY,");
                    sb_1.append("downloaddata_lan);");
                    db.execSQL(sb_1.toString());
                    break;
                // Same as case 1 except for com_email, so a version-2 file is taken to have that
                // column already.
                case 2:
                    db.execSQL("ALTER TABLE i_company ADD COLUMN com_ihdv");
                    db.execSQL("ALTER TABLE i_company ADD COLUMN com_lang");
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_down");
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_cid");
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_size");
                    db.execSQL("ALTER TABLE icatalog ADD COLUMN icatalog_package");
                    db.execSQL("ALTER TABLE upload ADD COLUMN upload_pic_size");
                    StringBuffer sb_2 = new StringBuffer();
                    sb_2.append("CREATE TABLE IF NOT EXISTS DownloadTable (");
                    sb_2.append("downloaddata_id PRIMARY KEY );");
                    db.execSQL(sb_2.toString());

                    sb_2 = new StringBuffer();
                    sb_2.append("CREATE TABLE IF NOT EXISTS DownloadTemp (");
                    sb_2.append("downloadtemp_id PRIMARY KEY );");
                    db.execSQL(sb_2.toString());

                    sb_2 = new StringBuffer();
                    sb_2.append("CREATE TABLE IF NOT EXISTS DownloadVideoTemp (");
                    sb_2.append("downloadtemp_id PRIMARY KEY,");
                    sb_2.append("downloadtemp_lan);");
                    db.execSQL(sb_2.toString());

                    sb_2 = new StringBuffer();
                    sb_2.append("CREATE TABLE IF NOT EXISTS DownloadVideo (");
                    sb_2.append("downloaddata_id PRIMARY KEY,");
                    sb_2.append("downloaddata_lan);");
                    db.execSQL(sb_2.toString());
                    break;
                // Compared with case 2, this list leaves out ivideo_down, icatalog_package and
                // DownloadTable. Example: oldVersion 3 runs five ALTER TABLE statements, creates
                // DownloadTemp, DownloadVideoTemp and DownloadVideo, then stops at break.
                case 3:
                    db.execSQL("ALTER TABLE i_company ADD COLUMN com_ihdv");
                    db.execSQL("ALTER TABLE i_company ADD COLUMN com_lang");
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_cid");
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_size");
                    db.execSQL("ALTER TABLE upload ADD COLUMN upload_pic_size");
                    StringBuffer sb_3 = new StringBuffer();
                    sb_3.append("CREATE TABLE IF NOT EXISTS DownloadTemp (");
                    sb_3.append("downloadtemp_id PRIMARY KEY );");
                    db.execSQL(sb_3.toString());

                    sb_3 = new StringBuffer();
                    sb_3.append("CREATE TABLE IF NOT EXISTS DownloadVideoTemp (");
                    sb_3.append("downloadtemp_id PRIMARY KEY,");
                    sb_3.append("downloadtemp_lan);");
                    db.execSQL(sb_3.toString());

                    sb_3 = new StringBuffer();
                    sb_3.append("CREATE TABLE IF NOT EXISTS DownloadVideo (");
                    sb_3.append("downloaddata_id PRIMARY KEY,");
                    sb_3.append("downloaddata_lan);");
                    db.execSQL(sb_3.toString());
                    break;
                // Only ivideo_size and upload_pic_size are added here, plus the same three tables
                // that case 3 creates.
                case 4:
                    db.execSQL("ALTER TABLE ivideo ADD COLUMN ivideo_size");
                    db.execSQL("ALTER TABLE upload ADD COLUMN upload_pic_size");

                    StringBuffer sb_4 = new StringBuffer();
                    sb_4.append("CREATE TABLE IF NOT EXISTS DownloadTemp (");
                    sb_4.append("downloadtemp_id PRIMARY KEY );");
                    db.execSQL(sb_4.toString());

                    sb_4 = new StringBuffer();
                    sb_4.append("CREATE TABLE IF NOT EXISTS DownloadVideoTemp (");
                    sb_4.append("downloadtemp_id PRIMARY KEY,");
                    sb_4.append("downloadtemp_lan);");
                    db.execSQL(sb_4.toString());

                    sb_4 = new StringBuffer();
                    sb_4.append("CREATE TABLE IF NOT EXISTS DownloadVideo (");
                    sb_4.append("downloaddata_id PRIMARY KEY,");
                    sb_4.append("downloaddata_lan);");
                    db.execSQL(sb_4.toString());
                    break;
                // Files of versions 5 to 10 lack the two video download tables.
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Both statements use IF NOT EXISTS, so they do nothing on a file that already
                    // has these tables. Cases 1 to 4 create the same two.
                    StringBuffer sb_10 = new StringBuffer();
                    sb_10.append("CREATE TABLE IF NOT EXISTS DownloadVideoTemp (");
                    sb_10.append("downloadtemp_id PRIMARY KEY,");
                    sb_10.append("downloadtemp_lan);");
                    db.execSQL(sb_10.toString());

                    sb_10 = new StringBuffer();
                    sb_10.append("CREATE TABLE IF NOT EXISTS DownloadVideo (");
                    sb_10.append("downloaddata_id PRIMARY KEY,");
                    sb_10.append("downloaddata_lan);");
                    db.execSQL(sb_10.toString());
                    break;
                // Any old version outside 1 to 10 changes no tables, though the first flag set
                // above stays true.
                default:
                    break;
            }
        }
    }

}
