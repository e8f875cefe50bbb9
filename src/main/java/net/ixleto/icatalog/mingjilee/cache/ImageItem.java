/*
 * Bundles a bitmap with a name and a list position. Instances come only from create, since both
 * constructors are private. The declared defaults of null, empty and -1 are overwritten by create.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.graphics.Bitmap;

public class ImageItem {

    protected Bitmap bitmap = null;
    protected String name = "";
    protected int position = -1;

    private ImageItem() {
    }

    private ImageItem(Bitmap bitmap, String name, int position) {
        this.bitmap = bitmap;
        this.name = name;
        this.position = position;
    }

    public static ImageItem create(Bitmap bitmap, String name, int position) {
        return new ImageItem(bitmap, name, position);
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
