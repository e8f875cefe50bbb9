/*
 * Holds one video category row, with names in ten languages, and builds the list of categories to
 * show. loadVideoKinds reads the online rows of the ivkind table into instances. It then queries
 * the ivideo table once per category and keeps only the categories that have at least one matching
 * video, so the returned order follows the ivkind query. Callers then use getLocalizedName and
 * getPicFile on each item, and getPicFile creates the folders it points into as a side effect.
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
import net.ixleto.icatalog.mingjilee.util.Logger;

public class VideoKind implements Serializable {
	
	private String kindId;
	private String companyId;
	private String serialNo;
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
	private String videoId;
	private String picName;
	/**
	 * Stored as the raw ivkind_online string; loadVideoKinds only reads rows where this column is
	 * "1".
	 */
	private String online;
	private final String tag = getClass().getSimpleName();
	
	public VideoKind(String kindId,String companyId,String serialNo,String nameEn,String nameTw,String nameEs,
			 String nameAr,String nameFr,String nameJp,String nameCn,String nameRu,String nameBr,String nameDe,
			 String videoId,String picName,String online){
		
		this.kindId=kindId;
		this.companyId=companyId;
		this.serialNo=serialNo;
		this.nameEn=nameEn;
		this.nameTw=nameTw;
		this.nameEs=nameEs;
		this.nameAr=nameAr;
		this.nameFr=nameFr;
		this.nameJp=nameJp;
		this.nameCn=nameCn;
		this.nameRu=nameRu;
		this.nameBr=nameBr;
		this.nameDe=nameDe;
		this.videoId=videoId;
		this.picName=picName;
		this.online=online;
		
	}
	
	public String getKindId() {
		return kindId;
	}
	
	/**
	 * Only three name fields are consulted: the code from ApiUrls.langCode selects nameTw for "tw"
	 * and nameCn for "cn". Any other code, for example the one for Spanish, falls back to nameEn
	 * even though nameEs is held. The result is null when the chosen column was null in the row.
	 */
	public String getLocalizedName(Locale locale){
		String currentLang = ApiUrls.langCode( locale );
		String name = "";
		if(currentLang.equals("tw"))
		{
		   	name = nameTw;
		}
		else if(currentLang.equals("cn"))
		{
			name = nameCn;
		}
		else
		{
			name = nameEn;
		}		
		return name;
	}
	
	public String getPicName(){
		return picName;
	}

	/**
	 * Creates the ivideo folder under the storage directory on first use and returns it whether or
	 * not it already existed.
	 */
	public File getVideoDir() {
		File dir = new File(AppPreferences.getStorageDir() + "/ivideo");
		if (!dir.exists()) {
			dir.mkdir();
		}
		return dir;
	}
	
	/**
	 * Builds the path as video dir / videoId / picName. Only the videoId folder is created here,
	 * not the picture file, so a caller reading the file should test exists() first.
	 */
	public File getPicFile(){
		File file = new File(getVideoDir().getAbsolutePath() + "/" +videoId);
		if (!file.exists()) {
			file.mkdir();
		}
		
		Logger.logDebug(tag, "getPicFile = " + file.getAbsolutePath() + "/" + picName);
		
		return new File(file.getAbsolutePath() + "/" + picName);
	}	

	public static Vector<VideoKind> loadVideoKinds(MainActivity activity, Locale locale) {

		Vector<VideoKind> searchResult = new Vector<VideoKind>();

		Logger.logDebug("TESTVideoDataList", "111111");
		
		SQLiteDatabase database = activity.getDatabaseHelper().getWritableDatabase();

		Logger.logDebug("TESTVideoDataList", "222222");
		
		String lang = ApiUrls.langCode(locale);
		
		// The selection argument "1" limits the result to rows whose ivkind_online is 1. No ORDER
		// BY is given, so the list order is whatever SQLite returns.
		Cursor cursor = database.query("ivkind", null,
				"ivkind_online=?", new String[] { "1" }, 
				null, null, null);

		try {
			while (cursor.moveToNext()) {			
				// Each column is looked up by name, so this argument order, not the table's column
				// order, decides which field receives which value.
				searchResult.add(new VideoKind(cursor.getString(cursor
						.getColumnIndex("ivkind_id")), cursor.getString(cursor
						.getColumnIndex("com_id")), cursor.getString(cursor
						.getColumnIndex("ivkind_sno")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_en")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_tw")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_es")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_ar")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_fr")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_jp")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_cn")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_ru")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_br")), cursor.getString(cursor
						.getColumnIndex("ivkind_name_de")), cursor.getString(cursor
						.getColumnIndex("ivideo_id")), cursor.getString(cursor
						.getColumnIndex("ivideo_pic")), cursor.getString(cursor
						.getColumnIndex("ivkind_online"))));
			}
		} finally {

		    // Closed in finally so the cursor is released even when a getString call throws
		    // partway through.
		    if (cursor != null && !cursor.isClosed()) cursor.close();	
		}

		Logger.logDebug("TESTVideoDataList", "3333333");
		
		// When no kind is online, the empty vector is returned as is and no ivideo query is run.
		if (searchResult.size() > 0) {
			// keep only the kinds that have online videos in the current language
			Vector<VideoKind> kindsWithVideos = new Vector<VideoKind>();
			for (int i = 0; i < searchResult.size(); i++) {
				
				// Rows are only counted, never read. With two kinds whose matching ivideo row
				// counts are 2 and 0, the first kind is kept and the second is dropped; N online
				// kinds cost N extra queries.
				int count = 0;
				Cursor videoCursor = database.query("ivideo", null,
						"ivkind_id=? AND ivideo_online=? AND ivideo_lang=?", new String[] {
							searchResult.get(i).getKindId(), "1",lang },
						null, null, null);
			
				try {
					while (videoCursor.moveToNext()) {
						count++;							
					}	
				} finally {

				    if (videoCursor != null && !videoCursor.isClosed()) videoCursor.close();
					Logger.logDebug("TESTVideoDataList", "4444444");
				}
				
				if (count > 0) {
					kindsWithVideos.add(searchResult.get(i));				
				} 
			}				
			return kindsWithVideos;
		} else {
			return searchResult;
		}

	}	
	
}
