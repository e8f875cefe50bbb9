/*
 * Wraps DownloadManager queries that count active downloads, find a download's id from its URL,
 * and read size, progress, status and reason for one id. It also formats byte counts for display.
 * Every query closes its cursor in a finally block, so no caller has to manage cursors.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.app.DownloadManager;
import android.database.Cursor;

public abstract class DownloadUtils {
	
    /**
     * Counts only downloads in STATUS_RUNNING; pending or paused downloads are not included.
     */
    public static int countRunningDownloads(DownloadManager dm){
    	Cursor cursor = null;
    	try{
	    	DownloadManager.Query query = new DownloadManager.Query();
	        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
	        cursor = dm.query(query);
	        return cursor.getCount();
    	} finally {
            if ( cursor != null && !cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Searches running downloads first and, only when none matches, pending ones, comparing the
     * exact URI string. It returns 0 when nothing matches, and when several rows share the URL the
     * last one read wins. The same Query object is reused, with its status filter replaced for the
     * second pass.
     */
    public static long findDownloadId(DownloadManager dm , String url){
        //先找出所有的nDownloadID列表
        Cursor cursor = null;
        long nFoundDownloadID = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        try{
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            cursor = dm.query(query);
            int count = cursor.getCount();
            if(count!=0){
                cursor.moveToFirst();
                for(int i=0;i<count;i++){
                    // The id is read as an int, so it is narrowed before being stored in the long
                    // result.
                    int nDownloadID_temp = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    Logger.logDebug("DownloadTESTTEST", nDownloadID_temp + " Running");
                    if(url.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                        nFoundDownloadID = nDownloadID_temp;
                    }

                    cursor.moveToNext();
                }

            }

        } finally {
            if ( cursor != null && !cursor.isClosed()) cursor.close();
        }

        if(nFoundDownloadID==0) {
            try {
                query.setFilterByStatus(DownloadManager.STATUS_PENDING);
                cursor = dm.query(query);
                int count = cursor.getCount();
                if(count!=0){
                    cursor.moveToFirst();
                    for(int i=0;i<count;i++) {
                        int nDownloadID_temp = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        Logger.logDebug("DownloadTESTTEST", nDownloadID_temp + " Pending");
                        if(url.equals(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)))) {
                            nFoundDownloadID = nDownloadID_temp;
                        }

                        cursor.moveToNext();
                    }

                }

            } finally {
                if ( cursor != null && !cursor.isClosed()) cursor.close();
            }
        }
        return nFoundDownloadID;
    }


    //建立一個方法幫助你把檔案大小轉換換成GB,MB,KB
    public static String formatFileSize(long size) {

        // Below 1024 the result is plain bytes with no space, e.g. "512B". Otherwise exp is the
        // whole power of 1024 and picks the unit letter: 1536 gives exp 1, "K", and 1536 / 1024
        // formats as "1.5 K".
        if(size < 1024){
            return size + "B";
        }else{
            int unit = 1024;
            int exp = (int) (Math.log(size)/Math.log(unit));
            String pre = "KMGTPE".charAt(exp-1) + "";
            return String.format("%.1f %s", size / Math.pow(unit, exp), pre);
        }
    }
    
    /**
     * Returns {total bytes, bytes downloaded so far, status, reason}. If the id has no row, the
     * defaults {-1, -1, 0, -1} are returned unchanged, so a status of 0 means the download was not
     * found.
     */
    public static long[] queryDownloadStatus(DownloadManager dm , long id){
    	long[] ret = {-1,-1,0,-1};
    	DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
    	Cursor cursor = null;
    	try {
            cursor = dm.query(query);
            if(null != cursor && cursor.moveToFirst()){
                ret[0] = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                ret[1] = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                ret[2] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                ret[3] = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

            }
        } finally {
            if ( cursor != null && !cursor.isClosed()) cursor.close();
        }
    	
    	return ret;
    }

}
