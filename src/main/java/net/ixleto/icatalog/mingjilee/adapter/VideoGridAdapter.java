/*
 * Binds a Vector of VideoData to grid or list cells and forwards taps on them to the VideoFragment
 * passed as listener. Each cell shows a thumbnail, title, model, duration with file size, a
 * download-state icon and a favorite icon. The constructor calls initLayout, which builds
 * favorites and playStates from the current videos and fixes the thumbnail size from the screen
 * width and the listener's column count. getFilter narrows videos to name matches from
 * originalVideos and then reruns loadPlayStates, because updateDownloadIcon reads playStates at
 * the same index as videos. The context must be a MainActivity, since several methods cast it.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.DownloadVideoTemp;
import net.ixleto.icatalog.mingjilee.cache.DownloadVideo;
import net.ixleto.icatalog.mingjilee.cache.Favorite;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.fragment.VideoFragment;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class VideoGridAdapter extends BaseAdapter implements Filterable {

    // Download state of a video, one entry per item in playStates
    private final int STATE_NONE = 0;
    private final int STATE_DOWNLOADING = 1;
    private final int STATE_DOWNLOADED = 2;

    private final String logTag = this.getClass().getSimpleName();
    private Context context = null;

    /**
     * Both fields start as the same Vector. Filtering always searches originalVideos and only
     * replaces videos, so filtering with an empty constraint brings every item back.
     */
    private Vector<VideoData> originalVideos = null;
    private Vector<VideoData> videos = null;
    private Vector<Favorite> favorites = null;
    /**
     * Index-aligned with videos: entry i holds the state for videos.get(i). It must be rebuilt by
     * loadPlayStates whenever videos changes, or updateDownloadIcon reads the wrong state or runs
     * past the end.
     */
    private ArrayList<Integer> playStates = null;
    /**
     * Mode 1 takes the favorite icon from VideoData.isChecked. Mode 2 shows a delete icon in place
     * of the downloaded icon. Other values take the default paths.
     */
    private int mode;

    private String listType = "";

    private int selectedPosition = -1;

    private ConnectivityManager connectivity;
    private ConnectivityManager connectivityAlt;
    /**
     * Holds the holder of the cell bound most recently; getView reassigns it on every call before
     * using it.
     */
    private ViewHolder viewHolder;
    private int screenWidth = 0;
    private VideoFragment listener;

    private DownloadManager downloadManager;

    /**
     * Thumbnail size in pixels, computed once in initLayout and applied to each bound cell. It is
     * not recomputed if the column count or width changes later.
     */
    int itemWidth = 0;
    int itemHeight = 0;
    private int maxColumns = 5;

    private VideoGridAdapter(Context context, VideoFragment listener, Vector<VideoData> videos, String listType, DownloadManager downloadManager, int mode) {
        Logger.logDebug(logTag, "IVideoGridAdapter start");
        this.context = context;
        this.listener = listener;
        this.originalVideos = videos;
        this.videos = videos;
        this.listType = listType;

        this.downloadManager = downloadManager;
        this.mode = mode;

        initLayout();
    }

    /**
     * The listener must already answer isTablet-related isWideLayout and getNumColumns, because
     * initLayout calls them during construction.
     */
    public static VideoGridAdapter create(Context context, VideoFragment listener, Vector<VideoData> videos, String listType, DownloadManager downloadManager, int mode) {
        return new VideoGridAdapter(context, listener, videos, listType, downloadManager, mode);
    }

    private class ViewHolder {

        ImageView thumbnail;
        ImageView playIcon;
        TextView durationText;
        TextView moldsText;
        TextView titleText;
        ImageView downloadIcon;
        ImageView favoriteIcon;
    }

    /**
     * Position must be valid for both videos and playStates. A video that is neither downloading
     * nor downloaded and whose getDown is "0" gets no icon at all.
     */
    private void updateDownloadIcon(int position, ImageView downloadIcon) {
        VideoData video = videos.get(position);

        // A recycled row may have had its icon hidden, so it is shown again before the switch.
        downloadIcon.setVisibility(View.VISIBLE);
        switch (playStates.get(position)) {
            case STATE_NONE:
                if(video.getDown().equals("0")) {
                    downloadIcon.setVisibility(View.GONE);
                } else {
                    downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download));
                }
                break;
            case STATE_DOWNLOADING:
                downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downloading));
                break;
            case STATE_DOWNLOADED:
                if (mode == 2) {
                    downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_delete_gray));
                } else {
                    downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downloaded));
                }
                break;
        }
    }

    /**
     * Used in place of updateDownloadIcon for restricted videos. The download click listener set
     * at the end of getView still applies to the icon.
     */
    private void showBanIcon(ImageView downloadIcon) {
        downloadIcon.setVisibility(View.VISIBLE);
        downloadIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ban));
    }

    /**
     * Runs once from the constructor, after context, listener, videos and listType are set, since
     * every step reads them.
     */
    private void initLayout() {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityAlt = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        loadFavorites();
        loadPlayStates();

        // On a tablet with the wide layout, the grid gets three fifths of the display width, using
        // integer division: 2000 px gives 2000 / 5 * 3 = 1200.
        if (((MainActivity)context).isTablet() && listener.isWideLayout()) {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels / 5 * 3;
        } else {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        }

        // Item width: available width minus the margins between and around the columns
        if (listType.equals("colum_large")) {
            // Example with screenWidth 1080, 3 columns and a 10 px margin: (1080 - 4*10 - 20) / 3
            // = 340. The other branch first takes four ninths of the width with integer division,
            // 1080 / 9 * 4 = 480, which gives (480 - 40 - 20) / 3 = 140.
            itemWidth = (int) ((screenWidth - ((listener.getNumColumns() + 1) * context.getResources().getDimension(R.dimen.grid_item_margin)) - context.getResources().getDimension((R.dimen.grid_item_margin)) * 2) / (float) listener.getNumColumns());
        } else {
            itemWidth = (int) (((screenWidth / 9 * 4) - ((listener.getNumColumns() + 1) * context.getResources().getDimension(R.dimen.grid_item_margin)) - context.getResources().getDimension((R.dimen.grid_item_margin)) * 2) / (float)listener.getNumColumns());
        }
        // Aims for 16:9, but dividing first truncates: a width of 340 gives 340 / 16 = 21, times 9
        // = 189 rather than 191.
        itemHeight = (itemWidth / 16) * 9;
    }

    /**
     * Builds one Favorite lookup per video, in the order of videos, and reuses the Vector after
     * the first call. getView only checks that favorites is non-null and does not read its
     * entries.
     */
    private void loadFavorites() {
        if (favorites == null) {
            favorites = new Vector<>();
        } else {
            favorites.clear();
        }
        for (int i = 0; i < videos.size(); i++) {
            Favorite favorite = Favorite.find((MainActivity) context, 1, videos.get(i).getKindId(), videos.get(i).getVideoId());
            favorites.add(favorite);
        }
    }

    /**
     * Position indexes the current, possibly filtered list, not originalVideos.
     */
    public VideoData getVideo(int position) {
        return videos.get(position);
    }

    /**
     * One state per video. The DownloadVideoTemp check comes first, so an item found there and in
     * DownloadVideo counts as downloading.
     */
    public void loadPlayStates() {
        Logger.logError("TESTVideo","get in Video8");
        // The list is reused, so it is cleared before refilling to keep exactly one entry per
        // video.
        if (playStates == null) {
            playStates = new ArrayList<>();
        } else {
            playStates.clear();
        }

        Logger.logError("TESTVideo", "get in Video7");
        for (int i = 0; i < videos.size(); i++) {

            VideoData video = videos.get(i);
            Logger.logError("TESTVideo", "get in Video1");
            if (DownloadVideoTemp.existsById((MainActivity) context, video)) {
                Logger.logError("TESTVideo", "get in Video2");
                playStates.add(STATE_DOWNLOADING);
            } else if (DownloadVideo.exists((MainActivity) context, video.getVideoId())) {
                Logger.logError("TESTVideo", "get in Video3");
                playStates.add(STATE_DOWNLOADED);
            } else {
                Logger.logError("TESTVideo", "get in Video4");
                playStates.add(STATE_NONE);
            }

            Logger.logError("TESTVideo", "get in Video5");
        }
        Logger.logError("TESTVideo","get in Video6");
    }

    public Vector<VideoData> getVideos() {
        return videos;
    }

    @Override
    public int getCount() {
        Logger.logDebug(logTag, "getCount() mCatalogDataList = " + videos.size());
        return videos.size();
    }

    @Override
    public Filter getFilter() {
        Logger.logDebug(logTag, "getFilter start");

        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Logger.logDebug(logTag, "performFiltering start");

                Logger.logDebug(logTag, "-mOriginalVideoDataList.size()=" + originalVideos.size());
                Logger.logDebug(logTag, "-mVideoDataList.size()" + videos.size());

                // A fresh local Vector, so neither originalVideos nor the shown list is changed off
                // the UI thread; publishResults swaps it in.
                Vector<VideoData> videos = new Vector<>();

                FilterResults filterResults = new FilterResults();

                for (int i = 0; i < originalVideos.size(); i++) {

                    Logger.logDebug(logTag, "-mOriginalVideoDataList.get(i).getName(mLocale)=" + originalVideos.get(i).getPlainName());
                    Logger.logDebug(logTag, "-constraint=" + constraint);

                    // Matching is a case-insensitive substring test on getPlainName: constraint
                    // "ab" keeps "Cable" and drops "Clip". An empty constraint keeps every item,
                    // and a null constraint throws at toString.
                    if (originalVideos.get(i).getPlainName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        Logger.logDebug(logTag, "--mVideoDataList.add");
                        videos.add(originalVideos.get(i));
                    } else {
                        Logger.logDebug(logTag, "--xxx");
                    }
                }

                Logger.logDebug(logTag, "-mOriginalVideoDataList.size()=" + originalVideos.size());
                Logger.logDebug(logTag, "-mVideoDataList.size()" + videos.size());

                // The result list is wrapped as the only element of another Vector, and
                // publishResults unwraps it with get(0), so both sides must change together.
                Vector<Vector<VideoData>> datas = new Vector<>();
                datas.add(videos);
                filterResults.values = datas;
                filterResults.count = videos.size();

                return filterResults;
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                Logger.logDebug(logTag, "publishResults start");
                // The filtered list replaces videos here, on the UI thread, even when it is empty,
                // so with no match getCount is 0.
                Vector values = (Vector) filterResults.values;
                videos = (Vector<VideoData>) values.get(0);
                // Rebuilds playStates for the new list before the grid is told to redraw, so the
                // first getView after the swap sees states in step with videos.
                loadPlayStates();
                // With matches the grid rebinds its cells; with none the data is reported invalid.
                if (filterResults.count > 0) {
                    Logger.logDebug(logTag, "results.count>0");
                    notifyDataSetChanged();
                } else {
                    Logger.logDebug(logTag, "results.count=0");
                    notifyDataSetInvalidated();
                }
            }
        };

        return filter;
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0, so ids cannot tell videos apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Logger.logDebug(logTag, "getView start");

        View view = convertView;

        // Only a null convertView inflates a layout and creates a ViewHolder; recycled views reuse
        // the holder stored in their tag. listType is set only in the constructor, so a recycled
        // view always has the layout this adapter inflates.
        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(context);

            if (listType.equals("colum_large")) {
                view = inflater.inflate(R.layout.frg_video_item_large, null);
            } else {
                view = inflater.inflate(R.layout.frg_video_item_list, null);
            }

            viewHolder = new ViewHolder();

            viewHolder.thumbnail = (ImageView) view.findViewById(R.id.imgVideo);
            viewHolder.playIcon = (ImageView) view.findViewById(R.id.imgPlay);
            viewHolder.durationText = (TextView) view.findViewById(R.id.tvTime);
            viewHolder.moldsText = (TextView) view.findViewById(R.id.tvVideoMolds);
            viewHolder.titleText = (TextView) view.findViewById(R.id.tvTitle);
            viewHolder.downloadIcon = (ImageView) view.findViewById(R.id.imgDownload);
            viewHolder.favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Levels 0 to 2 choose small, normal or large sizes, with a main size for the title and a
        // sub size for the duration and model text. Any other level leaves what the cell already
        // has, which on a recycled cell is the earlier binding's size.
        switch (((MainActivity) context).getTextSizeLevel()) {

            case 0:
                viewHolder.durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
                viewHolder.moldsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
                viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
                break;

            case 1:
                viewHolder.durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
                viewHolder.moldsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
                viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
                break;

            case 2:
                viewHolder.durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
                viewHolder.moldsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
                viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
                break;
        }

        // In the list layout the model text is made visible first; the model check further down
        // can still hide it when the model is empty.
        if (!listType.equals("colum_large")) {
            viewHolder.moldsText.setVisibility(View.VISIBLE);
        }

        VideoData video = videos.get(position);
        // With debug enabled, a getLimit of "1" alone shows the ban icon. With debug disabled, the
        // ban also needs a getLimitOpen of "0". So for limit "1" and limitOpen "1", debug shows
        // the ban, and otherwise the download state is shown.
        if (AppPreferences.isDebugEnabled()) {
            if(video.getLimit().equals("1")) {
                showBanIcon(viewHolder.downloadIcon);
            } else {
                updateDownloadIcon(position ,viewHolder.downloadIcon);
            }
        } else {
            if(video.getLimit().equals("1") && video.getLimitOpen().equals("0")) {
                showBanIcon(viewHolder.downloadIcon);
            } else {
                updateDownloadIcon(position, viewHolder.downloadIcon);
            }
        }
        // The size is written into the thumbnail's existing layout params, so each cell's
        // thumbnail takes the size computed in initLayout.
        viewHolder.thumbnail.getLayoutParams().width = itemWidth;
        viewHolder.thumbnail.getLayoutParams().height = itemHeight;

        // Listeners are recreated on each bind and capture this call's position, so a recycled
        // cell reports its current item, not the one it last showed.
        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });

        // Mode 1 takes the icon from isChecked() with no lookup. Other modes query Favorite on
        // every bind.
        if (mode == 1 && favorites != null) {
            // favorites is always set by initLayout, so this branch depends only on mode. Here a
            // checked video gets ic_favorite_red and an unchecked one ic_favorite_red_choosed. In
            // the other branch a found Favorite gets ic_favorite_red_choosed, and no Favorite gets
            // ic_favorite_red.
            if (video.isChecked()) {
                viewHolder.favoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_red));
            } else {
                viewHolder.favoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_red_choosed));
            }
        } else {
            Favorite favorite = Favorite.find((MainActivity) context, 1, videos.get(position).getKindId(), videos.get(position).getVideoId());
            if (favorite != null) {
                viewHolder.favoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_red_choosed));
            } else {
                viewHolder.favoriteIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_red));
            }
        }

        viewHolder.titleText.setText(video.getPlainName());
        // Marking the title selected lets it scroll if the layout uses marquee ellipsizing.
        viewHolder.titleText.setSelected(true);
        String model = videos.get(position).getModel();
        // An empty model hides the model text. getModel must not return null, since length() is
        // called on it.
        if (model.length() != 0) {
            viewHolder.moldsText.setText(model);
            viewHolder.moldsText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.moldsText.setVisibility(View.GONE);
        }

        // The size string is read as a long, so sizes of 2 GB or more fit; an empty size counts
        // as 0.
        String size = videos.get(position).getSize();
        // A non-numeric size string makes Long.parseLong throw NumberFormatException out of
        // getView.
        long byteSize = TextUtils.isEmpty(size) ? 0 : Long.parseLong(size);
        Logger.logDebug("TESTTEST", byteSize+"");
        if (byteSize != 0) {
            String strSize = "";

            // Units are binary and truncate: 1,572,864 bytes shows "1MB". A size under 1024 bytes
            // leaves strSize empty, so only the duration and padding spaces appear.
            if (byteSize >= 1024 * 1024 * 1024 ) {
                strSize = (byteSize / (1024 * 1024 * 1024)) + "GB";
            } else if (byteSize >= 1024 * 1024 ) {
                strSize = (byteSize / (1024 * 1024)) + "MB";
            } else if (byteSize >= 1024 ) {
                strSize = (byteSize / (1024)) + "KB";
            }

            viewHolder.durationText.setText(videos.get(position).getDuration() + "   " + strSize + "  ");
        } else {
            viewHolder.durationText.setText(videos.get(position).getDuration());
        }

        // getPicFile must return a non-null File, since exists() is called on it directly.
        File file = video.getPicFile();

        Logger.logDebug(logTag, "file=" + file);
        if (file.exists()) {
            // The file length is stored in the thumbnail's tag; nothing in this class reads it
            // back.
            viewHolder.thumbnail.setTag(file.length());

            ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), viewHolder.thumbnail);

        } else {
            viewHolder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.nodata));
        }

        viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the listener handles the tap, favorites is rebuilt for the current list of
                // videos.
                listener.setFavorite(v, position);
                loadFavorites();
            }
        });
        viewHolder.downloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap starts a download only when getDown is "1", for the video captured on this
                // bind. With any other getDown value the tap does nothing, whatever the icon
                // shows.
                if(video.getDown().equals("1")) {
                    listener.actionDownload(0, v, video);
                }
            }
        });
        return view;
    }
}
