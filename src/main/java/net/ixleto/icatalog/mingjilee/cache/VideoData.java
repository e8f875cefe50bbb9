/*
 * Maps rows of the local SQLite "ivideo" table to VideoData objects and derives each video's local
 * picture and mp4 paths and its remote picture, page and stream URIs. Every static loader queries
 * "ivideo" with bound selection arguments and copies each cursor row into the 28-argument
 * constructor in one fixed column order. Each loader closes its cursor in a finally block, but
 * only findOnlineById also closes the database. The URI builders check cid first: when it is
 * non-empty, the online row whose ivideo_id equals cid supplies the values instead of this object.
 * Local files live under AppPreferences.getStorageDir() plus "/ivideo", and that folder is created
 * on demand.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Html;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

/**
 * One row of the ivideo table, kept as strings exactly as the cursor returned them, plus a
 * selection flag that exists only in memory. It implements Serializable, so every field, including
 * checked, travels with a serialized copy.
 */
public class VideoData implements Serializable {

	/**
	 * Each column field holds the raw string from its ivideo column, as the loaders map it: sid
	 * from ivideo_sid, password from ivideo_pwd, picName from ivideo_pic, defaultKb from
	 * ivideo_defkb, cid from ivideo_cid, and so on. No value is parsed or validated here.
	 */
	private String videoId;
	private String comId;
	private String kindId;
	private String lang;
	private String sno;
	private String videoClass;
	private String sid;
	private String password;
	private String model;
	private String limit;
	private String limitOpen;
	private String hd;
	private String name;
	private String shortName;
	private String str;
	private String picName;
	private String defaultKb;
	private String compFile;
	private String duration;
	private String wsize;
	private String batch;
	private String down;
	/**
	 * The loaders that filter on this column match the string "1", so only rows with that value
	 * count as online for them.
	 */
	private String online;
	private String updateTime;
	private String isDownload;
	private String downloadDate;
	/**
	 * When non-empty, this is read as the ivideo_id of another online row, and getIndexUri,
	 * getPlayUri and getMp4Uri take their sid, lang, shortName and defaultKb from that row.
	 */
	private String cid;
	private String size;

	/**
	 * The parameter order must match the order in which every loader reads the columns. All
	 * parameters are String, so swapping two of them compiles but silently stores values in the
	 * wrong fields.
	 */
	public VideoData(String videoId, String comId, String kindId, String lang,
			String sno, String videoClass, String sid, String password,
			String model, String limit, String limitOpen, String hd,
			String name, String shortName, String str, String picName,
			String defaultKb, String compFile, String duration, String wsize,
			String batch, String down, String online, String updateTime,
			String isDownload, String downloadDate, String cid, String size) {
		super();
		this.videoId = videoId;
		this.comId = comId;
		this.kindId = kindId;
		this.lang = lang;
		this.sno = sno;
		this.videoClass = videoClass;
		this.sid = sid;
		this.password = password;
		this.model = model;
		this.limit = limit;
		this.limitOpen = limitOpen;
		this.hd = hd;
		this.name = name;
		this.shortName = shortName;
		this.str = str;
		this.picName = picName;
		this.defaultKb = defaultKb;
		this.compFile = compFile;
		this.duration = duration;
		this.wsize = wsize;
		this.batch = batch;
		this.down = down;
		this.online = online;
		this.updateTime = updateTime;
		this.isDownload = isDownload;
		this.downloadDate = downloadDate;
		this.cid = cid;
		this.size = size;
	}

	/**
	 * Field initialisers run before the constructor body, so tag is already set for logging. It
	 * uses the runtime class name.
	 */
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Starts false for every loaded row. It is never read from or written to the database, so it
	 * resets whenever rows are reloaded.
	 */
	private boolean checked = false;
	
	public String getVideoId() {
		return videoId;
	}
	
	public String getKindId() {
		return kindId;
	}
	
	public String getLang() {
		return lang;
	}
	
	public String getSid() {
		return sid;
	}
	
	public String getModel() {
		return model;
	}
	
	public String getLimit() {
		return limit;
	}
	
	public String getLimitOpen() {
		return limitOpen;
	}
	
	/**
	 * Html.fromHtml removes markup and decodes entities, so a stored name such as "A &amp; B"
	 * comes back as "A & B".
	 */
	public String getPlainName() {
		return Html.fromHtml(this.name).toString();
	}
	
	public String getShortName() {
		return this.shortName;
	}
	
	public String getPicName() {
		return this.picName;
	}
	
	public String getDefaultKb() {
		return this.defaultKb;
	}
	
	public String getDuration() {
		return this.duration;
	}
	
	public String getDown() {
		return this.down;
	}
	
	public String getIsDownload() {
		return this.isDownload;
	}
	
	public String getCid() {
		return this.cid;
	}
	
	public String getSize() {
		return this.size;
	}
	
	public File getPicFile() {

		// The pictures of each video get their own folder named after videoId, inside the shared
		// picture directory from getPicDir.
		File picFile = new File(getPicDir().getAbsolutePath() + "/" + this.videoId);
		if (!picFile.exists()) {
			// mkdir is used and its result is ignored. The parent from getPicDir must already
			// exist, and if creation fails the returned File still points inside a folder that is
			// not there.
			picFile.mkdir();
		}
		Logger.logDebug(tag, "getPicFile = " + picFile.getAbsolutePath() + "/" + this.picName);
		// Returns only a path; the picture file itself is not created or checked. For example, a
		// storage dir "/s", videoId "12" and picName "a.jpg" give "/s/ivideo/12/a.jpg".
		picFile = new File(picFile.getAbsolutePath() + "/" + this.picName);

		return picFile;
	}
	
	public File getPicDir() {

		// mkdir creates only the last path segment, so the directory returned by
		// AppPreferences.getStorageDir() must already exist for "ivideo" to be created.
		File picDir = new File(AppPreferences.getStorageDir() + "/ivideo");
		if (!picDir.exists()) {
			picDir.mkdir();
		}
		Logger.logDebug(tag, "getPicDir = " + AppPreferences.getStorageDir()
				+ "/ivideo");
		return picDir;
	}
	
	public File getMp4File(Context applicationContext) {
		Logger.logDebug(tag, "getMp4File start");
		
		// The file name comes from the api_video_mp4_device_format resource, filled with
		// company_name first and videoId second. The file sits directly in the ivideo directory,
		// not in the per-video folder that getPicFile uses. Calling getPicDir here also creates
		// that directory as a side effect.
		File mp4File = new File(getPicDir().getAbsolutePath() + "/" + String.format(applicationContext.getString(R.string.api_video_mp4_device_format), applicationContext.getString(R.string.company_name), this.getVideoId()));
		
		Logger.logDebug(tag, "mp4File.getPath()=" + mp4File.getPath());
		return mp4File;
	}

	/**
	 * Reports the in-memory flag set through setChecked, not the stored isDownload column.
	 */
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Uses the same videoId/picName suffix as getPicFile, so the remote picture and its local copy
	 * share one relative layout. With base resource B, videoId "12" and picName "a.jpg", the
	 * result is B + "12/a.jpg". B must end with its own separator, because none is added.
	 */
	public Uri getPicUrl(Context context) {

		Logger.logDebug(tag,
				"getPicUrl = " + context.getString(R.string.api_video_pic_url)
						+ this.videoId + "/" + this.picName);

		return Uri.parse(context.getString(R.string.api_video_pic_url)
				+ this.videoId + "/" + this.picName);

	}

	public Uri getIndexUri(Context context) {

		// The cast requires the caller to pass a MainActivity; any other Context throws
		// ClassCastException. The database comes from the activity's helper and is left open here,
		// unlike in getPlayUri.
		SQLiteDatabase db = ((MainActivity) context).getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("i_company", null, null, null, null, null, null,
				null);

		String ihdv = "";
		try {
			while (c.moveToNext()) {
				ihdv = c.getString(c.getColumnIndex("com_ihdv"));

			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		String url;
		
		String cid = getCid();
		// cid must name an online row whenever it is non-empty, because the lookup result is
		// dereferenced without a check. The sid of that row then replaces this object's own sid.
		if (cid.length() > 0) {
			VideoData videoData = VideoData.findOnlineByIdInDb(db, cid); 
			url = "http://" + ihdv + "index_i.php?ivideo_sid=" + videoData.getSid() + "&status=Y";			
		} else {
			url = "http://" + ihdv + "index_i.php?ivideo_sid=" + this.sid + "&status=Y";
		}		

		Logger.logDebug("TESTTEST", url);
		return Uri.parse(url);
	}

	public Uri getPlayUri(Context context) {
		Logger.logDebug(tag, "getPlayUri start");
		
		// This database handle is closed again at the end of the method, after findOnlineByIdInDb
		// has finished with it.
		SQLiteDatabase db = DatabaseHelper.create(context).getWritableDatabase();
		
		String cid = getCid();
		String url;
		// With a non-empty cid, the referenced row supplies lang, shortName and defaultKb
		// together, and this object's own values are ignored. The format arguments are always
		// company_name, lang, shortName and defaultKb, in that order, and the
		// api_video_mp4_url_format resource must expect them in that order.
		if (cid.length() > 0) {
			VideoData videoData = VideoData.findOnlineByIdInDb(db, cid);
			url = String.format(context.getString(R.string.api_video_mp4_url_format),
					context.getString(R.string.company_name), videoData.getLang(),
							videoData.getShortName(), videoData.getDefaultKb());
		} else {
			url = String.format(context.getString(R.string.api_video_mp4_url_format),
					context.getString(R.string.company_name), this.getLang(), this.getShortName(),
					 this.getDefaultKb());
		}

		// Closed only after the cursor inside findOnlineByIdInDb has been closed and every value
		// has been copied into the url string.
		db.close();

		Logger.logDebug(tag, "url=" + url);
		
		return Uri.parse(url);
	}

	/**
	 * Builds the URL exactly the way getPlayUri does: the same resource, the same cid rule and the
	 * same argument order.
	 */
	public Uri getMp4Uri(Context context, ConnectivityManager connMgr) {

		Logger.logDebug(tag, "getMp4Uri start");
		
		SQLiteDatabase db = DatabaseHelper.create(context).getWritableDatabase();
		
		String cid = getCid();
		String url;
		if (cid.length() > 0) {
			VideoData videoData = VideoData.findOnlineByIdInDb(db, cid);
			url = String.format(context.getString(R.string.api_video_mp4_url_format),
					context.getString(R.string.company_name), videoData.getLang(),
							videoData.getShortName(), videoData.getDefaultKb());
		} else {
			url = String.format(context.getString(R.string.api_video_mp4_url_format),
					context.getString(R.string.company_name), this.getLang(), this.getShortName(),
					 this.getDefaultKb());
		}

		// Closed once the url string is built. The VideoData read from the row is a plain copy and
		// does not need the open database.
		db.close();

		Logger.logDebug("TEST123456", "url=" + url);
		
		return Uri.parse(url);

	}

	/**
	 * Returns every ivideo row without filtering on online status or language. No ORDER BY is
	 * given, so the order is whatever SQLite returns, and an empty table gives an empty Vector.
	 */
	public static Vector<VideoData> loadAll(MainActivity instance) {
		Vector<VideoData> videoDataVector = new Vector<VideoData>();

		SQLiteDatabase db = instance.getDatabaseHelper().getWritableDatabase();
		// Passing null for the column list selects every column, which each getColumnIndex lookup
		// below relies on.
		Cursor c = db.query("ivideo", null, null, null, null, null, null, null);

		try {
			while (c.moveToNext()) {

				// getColumnIndex is called for every column of every row. The argument order must
				// mirror the constructor exactly.
				VideoData videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), c
								.getString(c.getColumnIndex("ivkind_id")), c
								.getString(c.getColumnIndex("ivideo_lang")), c
								.getString(c.getColumnIndex("ivideo_sno")), c
								.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));

				videoDataVector.add(videoData);
			}
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return videoDataVector;
	}

	/**
	 * Returns the online rows of one kind in the language that ApiUrls.langCode derives from the
	 * locale. Rows in other languages or with ivideo_online other than "1" are left out.
	 */
	public static Vector<VideoData> loadByCategory(MainActivity instance,
			VideoKind videoKind, Locale currentLocale) {
		Vector<VideoData> videoDataVector = new Vector<VideoData>();

		SQLiteDatabase db = instance.getDatabaseHelper().getWritableDatabase();

		String language = ApiUrls.langCode(currentLocale);
		Logger.logDebug("VideoData", "loadByCategory, lang=" + language);
		Logger.logDebug("VideoData",
				"videoKind.getKindId()="
						+ videoKind.getKindId());
		
		// The selection arguments are bound by position to the three "?" marks: kind id, then "1",
		// then the language code.
		Cursor c = db.query("ivideo", null, "ivkind_id=? AND ivideo_online=? AND ivideo_lang=?",
				new String[] { videoKind.getKindId(),"1",language}, null,
				null, null, null);
		Logger.logDebug("VideoData",
				"cursor.getCount=" + c.getCount());

		try {
			while (c.moveToNext()) {

				VideoData videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), 
						c.getString(c.getColumnIndex("ivkind_id")), 
						c.getString(c.getColumnIndex("ivideo_lang")), 
						c.getString(c.getColumnIndex("ivideo_sno")), 
						c.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));

				videoDataVector.add(videoData);
			}
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return videoDataVector;
	}

	/**
	 * Filters on kind, video id and online status but not on language. One video id stored in
	 * several languages can therefore yield several entries.
	 */
	public static Vector<VideoData> loadOnlineByKindAndId(MainActivity context,
			String kindId, String videoId, Locale currentLocale) {
		Vector<VideoData> videoDataVector = new Vector<VideoData>();
		
		SQLiteDatabase db = context.getDatabaseHelper().getWritableDatabase();
		// This query call has no limit argument, which is why it ends one null earlier than the
		// calls in loadAll and loadByCategory.
		Cursor c = db.query("ivideo", null, "ivkind_id=? AND ivideo_id=? AND ivideo_online=? ",
		new String[]{kindId,videoId,"1"}, null,
				null, null);

		try {
			while (c.moveToNext()) {

				VideoData videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), c
								.getString(c.getColumnIndex("ivkind_id")), c
								.getString(c.getColumnIndex("ivideo_lang")), c
								.getString(c.getColumnIndex("ivideo_sno")), c
								.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));

				videoDataVector.add(videoData);
			}
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return videoDataVector;
	}
	
	/**
	 * Matches ivideo_short exactly and does not check ivideo_online, so offline rows are returned
	 * too.
	 */
	public static Vector<VideoData> loadByShortName(MainActivity instance, String shortName) {
		Vector<VideoData> videoDataVector = new Vector<VideoData>();

		SQLiteDatabase db = instance.getDatabaseHelper().getWritableDatabase();
		
		Cursor c = db.query("ivideo", null, "ivideo_short=?", new String[]{shortName}, null,
				null, null, null);
		Logger.logDebug("VideoData", "cursor.getCount=" + c.getCount());
		
		try {
			while (c.moveToNext()) {

				VideoData videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), 
						c.getString(c.getColumnIndex("ivkind_id")), 
						c.getString(c.getColumnIndex("ivideo_lang")), 
						c.getString(c.getColumnIndex("ivideo_sno")), 
						c.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));

				videoDataVector.add(videoData);
			}
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return videoDataVector;
	}
	
	/**
	 * The version argument picks the filter: 0 adds the language code derived from the locale, and
	 * any other value matches the online row by id alone. For example, version 1 ignores the
	 * locale completely.
	 */
	public static VideoData findByIdAndLang(MainActivity instance,
			String videoId, Locale language,int version) {


		SQLiteDatabase db = instance.getDatabaseHelper().getWritableDatabase();
		Cursor c =null;
		String lang = ApiUrls.langCode(language);
		// Since language is converted before the branch, langCode is called even when the result
		// is not used.
		if(version == 0){
			c = db.query("ivideo", null, "ivideo_id=? AND ivideo_online=? AND ivideo_lang=?",
					new String[] { videoId,"1",lang }, null, null, null);
		}else{
			c = db.query("ivideo", null, "ivideo_id=? AND ivideo_online=?",
					new String[] { videoId,"1" }, null, null, null);
		}
		
		VideoData videoData = null;
		try {
			// Each row replaces the previous result, so with several matches the last row the
			// cursor returns is kept. With no match the method returns null.
			while (c.moveToNext()) {

				videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), c
								.getString(c.getColumnIndex("ivkind_id")), c
								.getString(c.getColumnIndex("ivideo_lang")), c
								.getString(c.getColumnIndex("ivideo_sno")), c
								.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));
			}
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return videoData;
	}

	/**
	 * Looks up an online row by its sid. With several matches the last one is kept, and with none
	 * the result is null.
	 */
	public static VideoData findBySid(MainActivity instance, String sid) {

		SQLiteDatabase db = instance.getDatabaseHelper().getWritableDatabase();
		
		Cursor c = db.query("ivideo", null, "ivideo_sid=? AND ivideo_online=?", new String[] { sid, "1" },
				null, null, null, null);
		VideoData videoData = null;
		try {
			while (c.moveToNext()) {

				videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), c
								.getString(c.getColumnIndex("ivkind_id")), c
								.getString(c.getColumnIndex("ivideo_lang")), c
								.getString(c.getColumnIndex("ivideo_sno")), c
								.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));
			}
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return videoData;
	}

	/**
	 * Runs on a database the caller already holds and closes only the cursor, so getPlayUri,
	 * getMp4Uri and getIndexUri can keep using or closing their own handle. It returns null when
	 * no online row has this id.
	 */
	public static VideoData findOnlineByIdInDb(SQLiteDatabase db, String videoId) {
		
		Cursor c = db.query("ivideo", null, "ivideo_id=? AND ivideo_online=?", new String[] { videoId, "1" },
				null, null, null);

		VideoData videoData = null;
		try {
			while (c.moveToNext()) {

				videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), 
						c.getString(c.getColumnIndex("ivkind_id")), 
						c.getString(c.getColumnIndex("ivideo_lang")), 
						c.getString(c.getColumnIndex("ivideo_sno")), 
						c.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return videoData;
	}
	
	/**
	 * Needs only a Context, not a MainActivity. It builds its own DatabaseHelper and closes the
	 * database before returning.
	 */
	public static VideoData findOnlineById(Context applicationContext,
			String videoId) {
		
		SQLiteDatabase db = new DatabaseHelper(applicationContext).getWritableDatabase();
		
		Cursor c = db.query("ivideo", null, "ivideo_id=? AND ivideo_online=?", new String[] { videoId, "1" },
				null, null, null, null);

		VideoData videoData = null;
		try {
			while (c.moveToNext()) {

				videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), 
						c.getString(c.getColumnIndex("ivkind_id")), 
						c.getString(c.getColumnIndex("ivideo_lang")), 
						c.getString(c.getColumnIndex("ivideo_sno")), 
						c.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			// The cursor is closed first because it belongs to this database. Closing the database
			// ends this helper's connection, and the returned object is a detached copy.
			if (db.isOpen()) {
				db.close();
			}
		}

		return videoData;
	}

	/**
	 * Runs the same query as findOnlineById but through the activity's helper, and leaves the
	 * database open for the activity's later queries.
	 */
	public static VideoData findOnlineByIdFromActivity(MainActivity activity,
			String videoId) {
		
		SQLiteDatabase db = activity.getDatabaseHelper().getWritableDatabase();
		Cursor c = db.query("ivideo", null, "ivideo_id=? AND ivideo_online=?", new String[] { videoId, "1" },
				null, null, null);

		VideoData videoData = null;
		try {
			while (c.moveToNext()) {

				videoData = new VideoData(
						c.getString(c.getColumnIndex("ivideo_id")),
						c.getString(c.getColumnIndex("com_id")), 
						c.getString(c.getColumnIndex("ivkind_id")), 
						c.getString(c.getColumnIndex("ivideo_lang")), 
						c.getString(c.getColumnIndex("ivideo_sno")), 
						c.getString(c.getColumnIndex("ivideo_class")),
						c.getString(c.getColumnIndex("ivideo_sid")),
						c.getString(c.getColumnIndex("ivideo_pwd")),
						c.getString(c.getColumnIndex("ivideo_model")),
						c.getString(c.getColumnIndex("ivideo_limit")),
						c.getString(c.getColumnIndex("ivideo_limit_open")),
						c.getString(c.getColumnIndex("ivideo_hd")),
						c.getString(c.getColumnIndex("ivideo_name")),
						c.getString(c.getColumnIndex("ivideo_short")),
						c.getString(c.getColumnIndex("ivideo_str")),
						c.getString(c.getColumnIndex("ivideo_pic")),
						c.getString(c.getColumnIndex("ivideo_defkb")),
						c.getString(c.getColumnIndex("ivideo_compfile")),
						c.getString(c.getColumnIndex("ivideo_duration")),
						c.getString(c.getColumnIndex("ivideo_wsize")),
						c.getString(c.getColumnIndex("ivideo_batch")),
						c.getString(c.getColumnIndex("ivideo_down")),
						c.getString(c.getColumnIndex("ivideo_online")),
						c.getString(c.getColumnIndex("ivideo_updtime")),
						c.getString(c.getColumnIndex("isDownload")),
						c.getString(c.getColumnIndex("downloadDate")),
						c.getString(c.getColumnIndex("ivideo_cid")),
						c.getString(c.getColumnIndex("ivideo_size")));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return videoData;
	}

}
