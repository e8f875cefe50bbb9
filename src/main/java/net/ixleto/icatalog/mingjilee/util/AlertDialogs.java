/*
 * Builds and immediately shows a plain dialog with the given title and message, and no buttons, on
 * the supplied context.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogs {
	
	public static void showAlertDialog(Context context,String title,String message){
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).show();
	}
	
}
