/*
 * Shows thumbnails of UploadItem local files as rows in a RecyclerView. In portrait each row holds
 * one image from items; in landscape each row holds one or two images from pairs. The constructor
 * reads the orientation once, and getItemCount and bindRow both test it together with pairs !=
 * null, so row positions always index the same list. Each bind clears the row's LinearLayout, adds
 * fresh ImageViews and fills them later from ImageLoader callbacks. A click passes the row
 * position to the fragment's setPage, records it in selectedPosition and rebinds every row so the
 * highlight moves.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.UploadItem;
import net.ixleto.icatalog.mingjilee.fragment.CatalogViewerFragment;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class ImageRowAdapter extends RecyclerView.Adapter
{
    private final String logTag = getClass().getName();
    private Context context;
    private List<UploadItem> items;
    /**
     * Each inner Vector holds one or two items, and its outer index is the landscape row position;
     * it may be null, and then landscape falls back to items.
     */
    private Vector<Vector<UploadItem>> pairs; // use for landscape mode
    /**
     * Only setPage is called on it, from the row click handler in RowViewHolder.
     */
    private CatalogViewerFragment itemClickListener;
    /**
     * Row index drawn with the selected colour; at 0 the first row is highlighted until a click
     * changes it.
     */
    public int selectedPosition = 0;// no selection by default
    /**
     * Fixed at construction; any orientation other than landscape leaves it false.
     */
    private boolean landscape;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ImageRowAdapter(Context context, CatalogViewerFragment itemListener, List<UploadItem> items, Vector<Vector<UploadItem>> pairs)
    {
        this.context = context;
        this.itemClickListener = itemListener;
        this.items = items;
        this.pairs = pairs;

        if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            this.landscape = false;

        }
        else if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.landscape = true;
        }
    }

    private void bindSingleView(final LinearLayout container, int position)
    {
        Logger.logDebug(logTag, "getSingleView start test");

        // A recycled holder still contains the previous row's ImageViews, so they are removed
        // before new ones are added.
        container.removeAllViews();
        final UploadItem item = this.items.get(position);
        // A new ImageView is made on every bind; the anonymous listeners capture it, which is why
        // it is final.
        final ImageView imgSmall = new ImageView(this.context);
        File uFile = item.getLocalFile();
        if(uFile.exists())
        {
            String filePath = uFile.getAbsolutePath();
            // Decode target of 100x100 for portrait thumbnails.
            ImageSize imageSize = new ImageSize(100, 100);
            // The stub drawable shows while loading, bitmaps are cached in memory only, and
            // RGB_565 uses two bytes per pixel instead of four.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.nodata)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
            // loadImage returns at once and the bitmap arrives in onLoadingComplete; if the row is
            // rebound first, the callback fills an ImageView already removed from the container,
            // so nothing stale appears.
            ImageLoader.getInstance().loadImage("file://" + filePath, imageSize, options, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    imgSmall.setImageBitmap(loadedImage);
                }
            });
        }
        else
        {
            ImageSize imageSize = new ImageSize(100, 100);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.nodata)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
            // A missing local file is replaced by the nodata drawable, loaded through the same
            // loader and options.
            ImageLoader.getInstance().loadImage("drawable://" + R.drawable.nodata, imageSize, options, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    imgSmall.setImageBitmap(loadedImage);
                }
            });
        }

        imgSmall.setPadding(20, 5, 20, 5);
        container.addView(imgSmall, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void bindCoupleView(final LinearLayout container, int position)
    {
        Logger.logDebug(logTag, "getCoupleView start");
        container.removeAllViews();
        // position indexes pairs here, not items; getItemCount returns pairs.size() in this mode.
        Vector<UploadItem> pair = this.pairs.get(position);
        final ImageView imgleft = new ImageView(this.context);
        final ImageView imgright = new ImageView(this.context);
        // The pair must contain at least one item, since index 0 is read without a size check.
        File uFile = pair.get(0).getLocalFile();
        if(uFile.exists())
        {
            String filePath = uFile.getAbsolutePath();

            ImageSize imageSize;
            try
            {
                // inJustDecodeBounds makes decodeFile read only the image header into outWidth and
                // outHeight, without allocating pixels.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uFile.getPath(), bounds);
                int imageHeight = bounds.outHeight;
                int imageWidth = bounds.outWidth;
                // Keeps the aspect ratio at a height of 100; for example 1600x1200 gives 1600 *
                // 100 / 1200 = 133.33, cast to 133, so 133x100.
                imageSize = new ImageSize((int) (imageWidth * 100.0F / imageHeight), 100);
            }
            catch(OutOfMemoryError e)
            {

                Logger.logError(logTag, "setData, OutOfMemoryError, getView(), BitmapUtil.decodeSampleFromSD, e=" + e.toString());
                imageSize = new ImageSize(100, 100);
            }

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.nodata)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

            ImageLoader.getInstance().loadImage("file://" + filePath, imageSize, options, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    imgleft.setImageBitmap(loadedImage);
                }
            });

        }
        else
        {

            ImageSize imageSize = new ImageSize(100, 100);

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.nodata)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();


            ImageLoader.getInstance().loadImage("drawable://" + R.drawable.nodata, imageSize, options, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    imgleft.setImageBitmap(loadedImage);
                }
            });

        }


        // The right slot is filled only when the pair holds a second item, as the last pair of an
        // odd count holds one.
        if(pair.size() > 1)
        {

            File uFile2 = pair.get(1).getLocalFile();
            if(uFile2.exists())
            {
                String filePath = uFile2.getAbsolutePath();
                ImageSize imageSize;
                try
                {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(uFile2.getPath(), bounds);
                    int imageHeight = bounds.outHeight;
                    int imageWidth = bounds.outWidth;
                    Logger.logVerbose(logTag, "imageHeight " + imageHeight);
                    Logger.logVerbose(logTag, "imageWidth " + imageWidth);
                    imageSize = new ImageSize((int) (imageWidth * 100.0F / imageHeight), 100);

                }
                catch(OutOfMemoryError e)
                {
                    Logger.logError(logTag, "setData, OutOfMemoryError, getView(), BitmapUtil.decodeSampleFromSD, e=" + e.toString());
                    imageSize = new ImageSize(100, 100);
                }

                DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.loading)
                    .showImageForEmptyUri(R.drawable.nodata)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
                ImageLoader.getInstance().loadImage("file://" + filePath, imageSize, options, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        imgright.setImageBitmap(loadedImage);
                    }
                });

            }
            else
            {
                ImageSize imageSize = new ImageSize(100, 100);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.loading)
                    .showImageForEmptyUri(R.drawable.nodata)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

                ImageLoader.getInstance().loadImage("drawable://" + R.drawable.nodata, imageSize, options, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        imgright.setImageBitmap(loadedImage);
                    }
                });

            }
        }
        else
        {
            // Hidden rather than left out, so the container always receives two children below.
            imgright.setVisibility(View.GONE);
            Logger.logVerbose(logTag, "imgright gone");
        }
        // In this mode the padding goes on the container, whereas single rows pad the ImageView
        // itself.
        container.setPadding(20, 5, 20, 5);
        container.addView(imgleft, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(imgright, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    // 回傳資料項目的數量
    @Override
    public int getItemCount()
    {
        // Uses the same condition as bindRow; changing one without the other would make positions
        // index the wrong list.
        if(this.landscape && this.pairs != null)
            return this.pairs.size();
        else
            return this.items.size();
    }

    // 建立ViewHolder物件的方法
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType is ignored; every row uses the same layout and holder.
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever returns RowViewHolder.
        bindRow((RowViewHolder) holder, position);
    }

    // 將資料與 ViewHolder 繫結在一起的方法
    public void bindRow(RowViewHolder holder, int position)
    {
        if(this.landscape && this.pairs != null)
        {
            bindCoupleView(holder.container, position);
        }
        else
            bindSingleView(holder.container, position);


        // Every bind sets the background either way, so a recycled row never keeps an old
        // highlight.
        if(selectedPosition == position)
            holder.itemView.setBackgroundColor(this.context.getResources().getColor(R.color.selected));
        else
            holder.itemView.setBackgroundColor(this.context.getResources().getColor(R.color.transparent));
    }

    public RowViewHolder newViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_item, parent, false);
        return new RowViewHolder(view);
    }

    // ViewHolder物件的類別
    public class RowViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout container;

        public RowViewHolder(View view)
        {
            super(view);
            // The layout must contain a LinearLayout with this id; both bind methods add their
            // images to it.
            container = (LinearLayout) view.findViewById(R.id.llSmalllayoutitem);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // In landscape this position is a pair index, so setPage receives the row
                    // number, not an item index.
                    itemClickListener.setPage(getAdapterPosition());
                    selectedPosition = getAdapterPosition();
                    // Rebinds all rows so the previous highlight is cleared, which also restarts
                    // every visible image load.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
