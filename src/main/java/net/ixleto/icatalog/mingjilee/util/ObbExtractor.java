/*
 * Unpacks an app's expansion files into a target directory with zip4j: first the main OBB, then
 * the patch OBB, both looked up in obbDir by Android's naming pattern.
 */
package net.ixleto.icatalog.mingjilee.util;

import java.io.File;
import java.util.Vector;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ObbExtractor {
	
	private final static String tag = ObbExtractor.class.getSimpleName();
	
	
	/**
	 * A missing file or a ZipException is logged and skipped, so a failure on the main file does
	 * not stop the patch file from being tried. Nothing is returned, so callers cannot tell
	 * whether anything was extracted.
	 */
	public static void extractObbFiles(String obbDir, String dir, String packageName, int versionCode){
        Logger.logDebug(tag,"copyObbFiles start");
        Vector<String> obb_files = new Vector<String>();
        Logger.logDebug(tag,"obbDir="+obbDir);
        Logger.logDebug(tag,"dir="+dir);

        // The name is built from the version code and package, e.g. version 12 of package a.b
        // gives "main.12.a.b.obb" under obbDir.
        String strMainPath = obbDir + File.separator + "main." + versionCode + "." + packageName + ".obb";
        Logger.logDebug(tag,"strMainPath = " + strMainPath);
        File main = new File(strMainPath);
        if (main.isFile()) {
            obb_files.add(strMainPath);
            try {
                    ZipFile zipfile = new ZipFile(strMainPath);
                    zipfile.extractAll(dir);
                    Logger.logDebug(tag,"extractAll");
            } catch (ZipException e) {
                    e.printStackTrace();
                    Logger.logDebug(tag,"e="+e.toString());
            }
        } else {
            Logger.logDebug(tag,"!main.isFile");
        }

        // The patch is extracted after the main file into the same directory, so any entry it
        // shares with the main archive is written last.
        String strPatchPath = obbDir + File.separator + "patch." + versionCode + "." + packageName + ".obb";
        File patch = new File(strPatchPath);
        if (patch.isFile()) {
            obb_files.add(strPatchPath);
            try {
                ZipFile zipfile = new ZipFile(strPatchPath);
                zipfile.extractAll(dir);
                Logger.logDebug(tag,"extractAll");
	        } catch (ZipException e) {
		        e.printStackTrace();
		        Logger.logDebug(tag,"e="+e.toString());
	        }
        } else {
            Logger.logDebug(tag,"!patch.isFile");
        }		
	}
	
}
