/*
 * Shows a dialog with a QR code for a URL, sized to 80% of the screen width, with the URL printed
 * below it at a text size chosen from the activity's text-size level. It uses QrCodeCreator for
 * the bitmap and inflates the dialog_ihdv_qr_code layout for the view.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.EncodeHintType;

import java.util.Hashtable;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;

public class QrCodeDialog {
	
	public static void showQrCodeDialog(MainActivity activity,String url,boolean hasTitle){
		
		int textSize = 0;
		// Levels 0, 1 and 2 map to the small, normal and large sub-text dimensions; any other
		// level leaves textSize at 0.
		switch (activity.getTextSizeLevel()) {
			case 0:
				textSize = activity.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small);
				break;
			case 1:
				textSize = activity.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal);
				break;
			case 2:
				textSize = activity.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large);
				break;
		}
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The width is divided by 10 before multiplying, so it rounds down: 1080 px gives 864, and
		// 1085 px also gives 864.
		int widthHeight = dm.widthPixels /10 * 8;

        Hashtable<EncodeHintType, String> hintMap = new Hashtable<EncodeHintType, String>();
        // Encodes the URL as UTF-8 so non-ASCII characters survive in the QR code.
        hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
        Bitmap generatedQrCodeImg = QrCodeCreator.createQrCode(url, widthHeight, hintMap);
		
        //show dialog
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.dialog_ihdv_qr_code, null);
        ImageView imgIhdv = (ImageView) view.findViewById(R.id.imgIhdv);
		// Without a title, the imgIhdv image is removed from the layout entirely rather than just
		// hidden.
		if (!hasTitle) {
			imgIhdv.setVisibility(View.GONE);
		}
        ((ImageView) view.findViewById(R.id.image)).setImageBitmap(generatedQrCodeImg);
        TextView tvUrl = (TextView)view.findViewById(R.id.tvUrl);
        tvUrl.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tvUrl.setText(url);
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity).setView(view).setPositiveButton(android.R.string.ok, null).show();
	}
	
}
