/*
 * Holds what one list row shows: a title, a subtitle, optional labels and an optional bitmap, each
 * kept by reference exactly as passed in.
 */
package net.ixleto.icatalog.mingjilee.cache;

import android.graphics.Bitmap;

import java.util.List;

public class ListItem {

    private final String tag = getClass().getSimpleName();

    private String title = "";
    private String subtitle = "";
    private List<String> labels;
    private boolean checked = false;

    private Bitmap bitmap;

    private ListItem() {
    }

    private ListItem(String title) {
        this.title = title;
    }

    /**
     * This factory is the only public way to build one. Subtitle starts as an empty string, while
     * labels and bitmap stay null until their setters are called.
     */
    public static ListItem create(String title) {
        return new ListItem(title);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getLabels() {
        return labels;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
