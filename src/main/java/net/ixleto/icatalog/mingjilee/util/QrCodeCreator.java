package net.ixleto.icatalog.mingjilee.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/**
 * Turns text into a square QR code bitmap using ZXing's MultiFormatWriter.
 */
public class QrCodeCreator {

	/**
	 * Returns null when encoding throws WriterException, so callers must handle a null bitmap.
	 */
	public static Bitmap createQrCode(String url,int widthHeight,Map<EncodeHintType, ?> hints){
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, widthHeight, widthHeight, hints);
        } catch (WriterException e) {
            Logger.logDebug("CreatQrCode","showQrCodeDialog ,WriterException e="+e.toString());
            return null;
        }

        // The size is taken from the matrix rather than from widthHeight, so the bitmap always
        // matches what the encoder produced.
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();

        // Pixels are stored row by row at index y * width + x. Cells left at 0 stay fully
        // transparent, and only set modules become opaque black.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }

        Bitmap generatedQrCodeImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        generatedQrCodeImg.setPixels(pixels, 0, width, 0, 0, width, height);
		
		return generatedQrCodeImg;
	}
	
}
