/*
 * Holds entries of the SQLite table ifigure, each with a name and memo in three languages, a
 * picture file name and an update time, and works out where that picture lives. listAll and
 * findById read rows into Ifigure values and close the cursor in a finally block. getDirectory
 * builds an ifigure folder under the storage directory from AppPreferences, creating it if absent.
 * getPicFile joins that folder with pic, and getPicUri joins a fixed web path with the same pic,
 * so one file name addresses both the local and the remote copy. getName picks the name field for
 * a locale by reflection.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class Ifigure {

    private final String tag = this.getClass().getSimpleName();
    private String id;
    private String comId;
    private String nameEn;
    /**
     * The name fields follow the "name" plus En, Tw or Cn pattern that getName depends on.
     * Renaming them breaks the reflective lookup without any compile error.
     */
    private String nameTw;
    private String nameCn;
    private String memoEn;
    private String memoTw;
    private String memoCn;
    private String pic;
    private String updateTime;

    public Ifigure(String id, String comId, String nameEn, String nameTw, String nameCn, String memoEn, String memoTw, String memoCn, String pic, String updateTime) {
        this.id = id;
        this.comId = comId;
        this.nameEn = nameEn;
        this.nameTw = nameTw;
        this.nameCn = nameCn;
        this.memoEn = memoEn;
        this.memoTw = memoTw;
        this.memoCn = memoCn;
        this.pic = pic;
        this.updateTime = updateTime;
    }

    /**
     * Reads the whole table with no filter or ordering. Returns an empty Vector when the table has
     * no rows.
     */
    public static Vector<Ifigure> listAll(MainActivity activity) {
        Vector<Ifigure> results = new Vector<Ifigure>();
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursorIfigureData = db.query("ifigure", null, null, null, null, null, null, null);
        try {
            while (cursorIfigureData.moveToNext()) {
                String id = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_id"));
                String comId = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("com_id"));
                String nameEn = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_name_en"));
                String nameTw = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_name_tw"));
                String nameCn = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_name_cn"));
                String memoEn = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_memo_en"));
                String memoTw = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_memo_tw"));
                String memoCn = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_memo_cn"));
                String pic = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_pic"));
                String updtime = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_updtime"));
                Ifigure item = new Ifigure(id, comId, nameEn, nameTw, nameCn, memoEn, memoTw, memoCn, pic, updtime);
                results.add(item);
            }
        } finally {
            if (null != cursorIfigureData && !cursorIfigureData.isClosed()) {
                cursorIfigureData.close();
            }
        }
        return results;
    }

    /**
     * If several rows share targetId, the loop leaves the last one in result. If none match, it
     * returns null.
     */
    public static Ifigure findById(MainActivity activity, String targetId) {
        Ifigure result = null;
        SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
        Cursor cursorIfigureData = db.query("ifigure", null,
                "ifigure_id=?", new String[]{targetId},
                null, null, null);
        Logger.logDebug("IfigureData", "cursorIfigureData.getCount()=" + cursorIfigureData.getCount());
        try {
            while (cursorIfigureData.moveToNext()) {
                String id = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_id"));
                String comId = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("com_id"));
                String nameEn = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_name_en"));
                String nameTw = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_name_tw"));
                String nameCn = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_name_cn"));
                String memoEn = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_memo_en"));
                String memoTw = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_memo_tw"));
                String memoCn = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_memo_cn"));
                String pic = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_pic"));
                String updtime = cursorIfigureData.getString(cursorIfigureData.getColumnIndex("ifigure_updtime"));
                result = new Ifigure(id, comId, nameEn, nameTw, nameCn, memoEn, memoTw, memoCn, pic, updtime);
            }
        } finally {
            if (null != cursorIfigureData && !cursorIfigureData.isClosed()) {
                cursorIfigureData.close();
            }
        }
        return result;
    }

    /**
     * mkdir creates only the last path element, so this relies on the storage directory already
     * existing. The File is returned whether or not the folder was created, and each call checks
     * the disk again.
     */
    public static File getDirectory() {
        File target = new File(AppPreferences.getStorageDir() + "/" + "ifigure");
        if (!target.exists()) {
            target.mkdir();
        }
        return target;
    }

    public String getId() {
        return id;
    }

    /**
     * Looks up an instance field by the name "name" plus the capitalized language code, so "tw"
     * reads nameTw. If no field has that name or it cannot be read, the exception is printed and
     * the English name is returned, so this never throws for an unknown locale.
     */
    public String getName(Locale l) {
        String langCode = ApiUrls.langCode(l);
        try {
            // Field.get can read the private name fields without setAccessible because the call is
            // made from within Ifigure itself.
            Field f = this.getClass().getDeclaredField("name" + langCode.substring(0, 1).toUpperCase() + langCode.substring(1));
            return (String) f.get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return nameEn;
    }

    public String getPic() {
        return pic;
    }

    /**
     * Builds the remote address by appending pic to a fixed path. For example, a pic of "a.jpg"
     * gives .../UserFiles/ifigure/a.jpg, the same name getPicFile uses locally.
     */
    public Uri getPicUri() {
        return Uri.parse("http://files.example/UserFiles/ifigure/" + pic);
    }

    /**
     * Calls getDirectory, so asking for the file path also creates the ifigure folder if it is
     * missing.
     */
    public File getPicFile() {
        return new File(getDirectory().getAbsolutePath() + "/" + pic);
    }

}
