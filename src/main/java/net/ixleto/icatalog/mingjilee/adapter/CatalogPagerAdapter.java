/*
 * Supplies the pages of a ViewPager that shows catalog images, each in a zoomable PhotoView with
 * tappable hotspot icons laid over it. The orientation read once at construction picks the page
 * source. In landscape with a couple list, each page is one Vector of up to two items shown side
 * by side; otherwise each page is one item of picList. instantiateItem builds the page tree and
 * reads each image file's bounds. It passes those sizes to addHotspotViews, which places the
 * icons, and to bindHotspotVisibility, which hides them while zoomed. Photo taps toggle the bar
 * and icon taps open a hotspot's entry, both through the fragment callback.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.HotSpot;
import net.ixleto.icatalog.mingjilee.cache.UploadItem;
import net.ixleto.icatalog.mingjilee.fragment.CatalogViewerFragment;
import net.ixleto.icatalog.mingjilee.util.Logger;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class CatalogPagerAdapter extends PagerAdapter {

    private final String tag = getClass().getSimpleName();

    private Context context;
    /**
     * Receives the bar toggle on photo taps and the HotSpot to open on icon taps.
     */
    private CatalogViewerFragment callback;
    private List<UploadItem> picList;
    /**
     * Landscape pages: each inner Vector holds the left item at index 0 and an optional right item
     * at index 1. When this is null, landscape falls back to one picList item per page.
     */
    private Vector<Vector<UploadItem>> coupleList;

    /**
     * Set only in the constructor, so a later rotation does not change the page layout of this
     * adapter. If the orientation is neither portrait nor landscape, it keeps its default, false.
     */
    private boolean land;

    private CatalogPagerAdapter(Context context, CatalogViewerFragment callback,
                                List<UploadItem> picList, Vector<Vector<UploadItem>> coupleList) {

        Logger.logDebug(tag, "CatalogPagerAdapter start");
        // picList must be non-null here, since its size is read before anything else.
        Logger.logDebug(tag, "picData.size=" + picList.size());

        this.context = context;
        this.callback = callback;
        this.picList = picList;
        this.coupleList = coupleList;
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.land = false;
        } else if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.land = true;
        }
    }

    /**
     * The only way to build the adapter, as the constructor is private.
     */
    public static CatalogPagerAdapter create(Context context, CatalogViewerFragment callback,
                                             List<UploadItem> picData, Vector<Vector<UploadItem>> picCoupleList) {
        return new CatalogPagerAdapter(context, callback, picData, picCoupleList);
    }

    /**
     * Works out the rectangle the fitted image fills inside a box of deviseWidth by deviseHeight.
     * It then adds one 150 by 150 icon per stored hotspot to rlHotspot, centred on the hotspot's
     * left and top values read as percentages of that rectangle. Model 1 centres the image in the
     * box. Model 2 fills the box height: position 1 sits flush right and any other position flush
     * left, matching FIT_END and FIT_START in getCoupleView. Returns the icons, or null when there
     * is no hotspot text or no stored rows. w and h must be nonzero, as both are divisors.
     */
    private Vector<ImageView> addHotspotViews(PhotoView photoView, int deviseWidth, int deviseHeight,
                                              int w, int h, UploadItem uploadItem,
                                              RelativeLayout rlHotspot, int model, int position) {

        int startX = 0;
        int startY = 0;

        //instantiateItem, fitType=0, 圖片比裝置螢幕窄, 高是 match_parent
        //instantiateItem, fitType=1, 圖片比裝置螢幕寬 ,寬是 match_parent
        int fitType = (((h * deviseWidth) / w) > deviseHeight) ? 0 : 1;

        int viewWidth;
        int viewHeight;

        if (model == 1) {
            if (fitType != 0) {
                viewWidth = deviseWidth;
                viewHeight = (h * deviseWidth) / w;
                startX = 0;
                startY = (deviseHeight - viewHeight) / 2;
            } else {
                // Continuing the example: viewWidth = 1700*1000/2000 = 850 and startX =
                // (1080-850)/2 = 115, the empty band on each side.
                viewWidth = (deviseHeight * w) / h;
                viewHeight = deviseHeight;
                startX = (deviseWidth - viewWidth) / 2;
                startY = 0;
            }
        } else {
            // Model 2 takes the height-limited size in both branches; only the horizontal offset
            // differs.
            if (position == 1) {
                viewWidth = (deviseHeight * w) / h;
                viewHeight = deviseHeight;
                // The left page is drawn with FIT_END, so its image ends at the right edge of its
                // half.
                startX = deviseWidth - viewWidth;
                startY = 0;
            } else {
                viewWidth = (deviseHeight * w) / h;
                viewHeight = deviseHeight;
                startX = 0;
                startY = 0;
            }
        }

        if (uploadItem != null
                && uploadItem.getHotspot() != null
                && uploadItem.getHotspot().length() > 0) {
            // The hotspot text is only checked for being non-empty; positions come from the rows
            // stored under this upload id. The context must be a MainActivity for this cast.
            final List<HotSpot> hotSpots = HotSpot.listByUploadId((MainActivity) context, uploadItem.getUploadId());

            if (hotSpots.size() > 0) {
                Vector<ImageView> hotspotIconVector = new Vector<ImageView>();
                for (int j = 0; j < hotSpots.size(); j++) {

                    // Top and left are stored as strings and parsed here; a non-numeric value
                    // throws NumberFormatException.
                    float y = Float.parseFloat(hotSpots.get(j).getTop());
                    float x = Float.parseFloat(hotSpots.get(j).getLeft());

                    ImageView hotspotView = new ImageView(context);
                    Drawable hotspotDrawable = context.getResources().getDrawable(R.drawable.ic_play_gray);

                    hotspotView.setImageDrawable(hotspotDrawable);

                    RelativeLayout.LayoutParams hotspotLp = new RelativeLayout.LayoutParams(150, 150);

                    // The percentage maps into the image rectangle, and 75, half the icon size,
                    // centres the icon on that point. With the example, left 50 gives
                    // 0.5*850+115-75 = 465.
                    hotspotLp.leftMargin = ((int) (x / 100 * (viewWidth)) + startX) - 75;
                    hotspotLp.topMargin = ((int) (y / 100 * (viewHeight)) + startY) - 75;
                    rlHotspot.addView(hotspotView, hotspotLp);
                    // Final copy of the loop index so the anonymous click listener can capture it.
                    final int i = j;
                    hotspotView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.openCatalogEntry(hotSpots.get(i));
                        }
                    });

                    hotspotIconVector.add(hotspotView);
                }
                return hotspotIconVector;
            }
        }
        return null;
    }

    /**
     * Recomputes the same fitted width as addHotspotViews for the same box. It then registers a
     * matrix listener that shows or hides every icon as the displayed image rectangle changes. The
     * icons sit at fixed margins and never follow a pan or zoom, so they are hidden once the image
     * grows wider than its fitted size.
     */
    private void bindHotspotVisibility(PhotoView photoView, int deviseWidth, int deviseHeight,
                                       int w, int h, final Vector<ImageView> hotspotIconList) {

        int fitType = (((h * deviseWidth) / w) > deviseHeight) ? 0 : 1;

        final float threshold;
        if (fitType == 0) {
            int viewWidth = (deviseHeight * w) / h;
            // The extra 5 pixels leave room between this integer width and the float rectangle, so
            // the unzoomed image keeps its icons visible.
            threshold = viewWidth + 5;
        } else {
            threshold = deviseWidth + 5;
        }

        // hotspots are shown only while the photo is not zoomed beyond its fitted width
        photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            // Overwritten on every callback, so only the current rectangle width decides
            // visibility.
            boolean visible = true;
            @Override
            public void onMatrixChanged(RectF rect) {
                if (rect.width() > threshold) {
                    visible = false;
                } else {
                    visible = true;
                }
                if (hotspotIconList != null && hotspotIconList.size() > 0) {
                    for (ImageView hotspotIcon : hotspotIconList) {

                        if (visible) {
                            hotspotIcon.setVisibility(View.VISIBLE);
                        } else {
                            hotspotIcon.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

    }

    /**
     * Builds a page for picList[position]: a RelativeLayout holding a PhotoView that fills it,
     * with hotspot icons laid over it. The box height used for hotspot placement is the screen
     * height minus the status bar. In portrait it also loses the app bar height and 2 more pixels,
     * to approximate the area the page is given.
     */
    private View getSingleView(ViewGroup container, int position) {

        Logger.logDebug(tag, "getSingleView start");

        UploadItem uploadItem = picList.get(position);

        RelativeLayout rl = new RelativeLayout(context);

        // photoView
        PhotoView photoView = new PhotoView(context);

        // getsData of image
        final File localFile = uploadItem.getLocalFile();

        Rect frame = new Rect();
        ((MainActivity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame is taken as the status bar height; the context must
        // be a MainActivity.
        int statusBarHeight = frame.top;

        Logger.logDebug(tag, "instantiateItem, statusBarHeight=" + statusBarHeight);

        int deviseWidth = context.getResources().getDisplayMetrics().widthPixels;

        int deviseHeight = 0;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            deviseHeight = context.getResources().getDisplayMetrics().heightPixels - statusBarHeight - context.getResources().getDimensionPixelSize(R.dimen.appbar_height) - 2;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deviseHeight = context.getResources().getDisplayMetrics().heightPixels - statusBarHeight;
        }

        int w = 0;
        int h = 0;
        Vector<ImageView> hotspotIconList = null;
        if (localFile.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the width and height from the file header without allocating pixels.
                // ImageLoader below then loads the real image asynchronously.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localFile.getPath(), options);
                h = options.outHeight;
                w = options.outWidth;
            } catch (OutOfMemoryError e) {
                Logger.logError(tag, "setData, OutOfMemoryError, getView(), BitmapUtil.decodeSampleFromSD, e=" + e.toString());
            }
            ImageLoader.getInstance().displayImage("file://" + localFile.getPath(), photoView);
        } else {
            // A missing file shows the placeholder and, by the check below, gets no hotspots.
            photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.nodata));
        }

        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setMaxScale(3.0f);

        rl.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (localFile.exists()) {
            // Model 1 centres the image in the full box; the position argument only matters for
            // model 2.
            hotspotIconList = addHotspotViews(photoView, deviseWidth, deviseHeight, w, h, uploadItem, rl, 1, 0);
        }

        // The page must already be in the container when instantiateItem returns it, as
        // PagerAdapter expects.
        container.addView(rl);

        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {

                callback.toggleBar();
            }
        });

        if (hotspotIconList != null) {
            bindHotspotVisibility(photoView, deviseWidth, deviseHeight, w, h, hotspotIconList);
        }

        return rl;

    }

    /**
     * Builds a landscape page from coupleList[position]. A two-item couple becomes two
     * equal-weight halves in a horizontal LinearLayout; a one-item couple becomes a single centred
     * container. Unlike getSingleView, the box height is the full display height with no bar
     * subtracted. In the two-item case, each half places its hotspots against half the screen
     * width.
     */
    private View getCoupleView(ViewGroup container, int position) {

        Logger.logDebug(tag, "getCoupleView start");

        Vector<UploadItem> couple = coupleList.get(position);

        Vector<ImageView> leftHotspotIconList = null;
        Vector<ImageView> rightHotspotIconList = null;

        // container
        RelativeLayout leftContainer = new RelativeLayout(context);
        RelativeLayout rightContainer = new RelativeLayout(context);

        //photoView
        PhotoView photoViewLeft = new PhotoView(context);
        PhotoView photoViewRight = new PhotoView(context);

        photoViewLeft.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {

                Logger.logDebug(tag, "photoViewLeft, onPhotoTap start");

                callback.toggleBar();
            }
        });

        photoViewRight.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {

                Logger.logDebug(tag, "photoViewRight, onPhotoTap start");

                callback.toggleBar();
            }
        });

        photoViewLeft.setMaxScale(3.0f);
        photoViewRight.setMaxScale(3.0f);

        // Index 0 is read unconditionally, so every couple must hold at least one item.
        UploadItem leftData = couple.get(0);

        // getsData of image
        final File localFile = leftData.getLocalFile();
        UploadItem rightData = null;

        int deviseWidth = context.getResources().getDisplayMetrics().widthPixels;

        int deviseHeight = context.getResources().getDisplayMetrics().heightPixels;

        Logger.logDebug(tag, "instantiateItem, deviseWidth=" + deviseWidth);
        Logger.logDebug(tag, "instantiateItem, deviseHeight=" + deviseHeight);

        int w = 0;
        int h = 0;
        if (localFile.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localFile.getPath(), options);
                h = options.outHeight;
                w = options.outWidth;
            } catch (OutOfMemoryError e) {
                Logger.logError(tag, "setData, OutOfMemoryError, getView(), BitmapUtil.decodeSampleFromSD, e=" + e.toString());
            }
            ImageLoader.getInstance().displayImage("file://" + localFile.getPath(), photoViewLeft);
        } else {
            photoViewLeft.setImageDrawable(context.getResources().getDrawable(R.drawable.nodata));
        }
        int w2 = 0;
        int h2 = 0;
        if (couple.size() > 1) {
            rightData = couple.get(1);
            File rightLocalFile = rightData.getLocalFile();
            if (rightLocalFile.exists()) {
                try {
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(rightLocalFile.getPath(), options2);
                    h2 = options2.outHeight;
                    w2 = options2.outWidth;
                } catch (OutOfMemoryError e) {
                    Logger.logError(tag, "setData, OutOfMemoryError, getView(), BitmapUtil.decodeSampleFromSD, e=" + e.toString());
                }

                ImageLoader.getInstance().displayImage("file://" + rightLocalFile.getPath(), photoViewRight);
            } else {
                photoViewRight.setImageDrawable(context.getResources().getDrawable(R.drawable.nodata));
            }
        } else {
            // With a single item, the right view is hidden and never added to a layout.
            photoViewRight.setVisibility(View.GONE);
        }
        if (couple.size() > 1) {
            leftContainer.addView(photoViewLeft, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rightContainer.addView(photoViewRight, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // FIT_END and FIT_START push the two images together at the centre seam, which is what
            // positions 1 and 2 of model 2 assume in addHotspotViews.
            photoViewLeft.setScaleType(ImageView.ScaleType.FIT_END);
            photoViewRight.setScaleType(ImageView.ScaleType.FIT_START);
        } else {
            leftContainer.addView(photoViewLeft, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // A page whose size is unknown (missing file) gets no hotspots, since the maths divides by
        // its width and height.
        if (couple.size() > 1) {
            if (w > 0 && h > 0) {
                leftHotspotIconList = addHotspotViews(photoViewLeft, deviseWidth / 2, deviseHeight, w, h, leftData, leftContainer, 2, 1);
            }
            if (w2 > 0 && h2 > 0) {
                rightHotspotIconList = addHotspotViews(photoViewRight, deviseWidth / 2, deviseHeight, w2, h2, rightData, rightContainer, 2, 2);
            }
        } else if (w > 0 && h > 0) {
            // A lone item is placed as model 1, centred in the full-width box.
            leftHotspotIconList = addHotspotViews(photoViewLeft, deviseWidth, deviseHeight, w, h, leftData, leftContainer, 1, 0);
        }


        LinearLayout horizontalLl = new LinearLayout(context);

        if (couple.size() > 1) {
            // Width 0 with weight 1 on both children splits the row evenly, matching the
            // deviseWidth / 2 boxes used for hotspots.
            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            horizontalLl.addView(leftContainer, lParam);
            horizontalLl.addView(rightContainer, lParam);
        } else {
            // Centres the lone container, which takes the default wrap-content size of a
            // horizontal LinearLayout child.
            horizontalLl.setGravity(Gravity.CENTER);
            horizontalLl.addView(leftContainer);
        }
        container.addView(horizontalLl);

        if (couple.size() > 1) {
            if (leftHotspotIconList != null) {
                // The box sizes here must match those given to addHotspotViews, so that the zoom
                // threshold fits the rectangle the icons were placed on.
                bindHotspotVisibility(photoViewLeft, deviseWidth / 2, deviseHeight, w, h, leftHotspotIconList);
            }
            if (rightHotspotIconList != null) {
                bindHotspotVisibility(photoViewRight, deviseWidth / 2, deviseHeight, w2, h2, rightHotspotIconList);
            }
        } else {
            if (leftHotspotIconList != null) {
                bindHotspotVisibility(photoViewLeft, deviseWidth, deviseHeight, w, h, leftHotspotIconList);
            }
        }

        return horizontalLl;
    }

    @Override
    public int getCount() {

        Logger.logDebug(tag, "getCount start");
        Logger.logDebug(tag, "isLand=" + land);
        Logger.logDebug(tag, "mPicCoupleList=" + coupleList);

        int count;

        if (land && coupleList != null) {
            Logger.logDebug(tag, "mPicCoupleList.size()=" + coupleList.size());
            count = coupleList.size();
        } else {
            count = picList.size();
        }

        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Logger.logDebug(tag, "instantiateItem start");

        if (land && coupleList != null) {
            return getCoupleView(container, position);
        } else {
            return getSingleView(container, position);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page root returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own root view.
        return view == object;
    }

}
