/*
 * Shows picker items in a GridView, one cell per ProgramSettings, drawing each as an animated GIF
 * or as a decoded still bitmap, with a checkbox and a mask for selected items. Selection lives in
 * the ImageSelectionManager singleton. The constructor and updateItems copy each item's bold flag
 * into it, and each cell reads its live selected list when bound. Checkbox taps go to the
 * ImageCheckListener when one is set; otherwise the adapter selects through the manager itself,
 * within the maximum count. After pauseGifs, each later bind only stops the cell's GIF.
 */
package com.fk189.fkshow.view.user.ImagePicker;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.fk189.fkshow.R;

import app.core.ProgramSettings;
import app.core.ScreenUtils;

import com.fk189.fkshow.view.user.GifView.GIFView;

import java.io.InputStream;
import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    public interface ImageClickListener {
        void onImageClick(View view, ProgramSettings item, int position);
    }

    public interface ImageCheckListener {
        void onCheckChanged(View view, ProgramSettings item, int position, boolean isCheck);
    }

    private Activity activity;
    /**
     * Holds the caller's list by reference, so refilling that list changes what the grid shows
     * after the next notify.
     */
    private ArrayList items;

    private AbsListView.OnScrollListener scrollListener;

    private ImageClickListener clickListener;
    private ImageCheckListener checkListener;
    private ImageSelectionManager manager;
    /**
     * The manager's own list, so select and clearSelected calls show up here without reassigning
     * this field.
     */
    private ArrayList selectedItems;
    /**
     * The pixel height given to each cell, taken from ScreenUtils.computeColumnCount.
     */
    private int itemSize;

    private boolean scrolling = false;
    /**
     * pauseGifs sets this and nothing resets it, so a paused adapter is replaced rather than
     * resumed.
     */
    private boolean frozen = false;

    public ImageGridAdapter(Activity activity, ArrayList list, GridView gv) {
        this.activity = activity;
        manager = ImageSelectionManager.getInstance();
        // A null or empty list is replaced by a new empty list, so getCount returns 0.
        if (list != null && list.size() != 0) {
            items = list;
            // restoreSelected only adds to or removes from the manager's list; it leaves bold
            // unchanged and does not notify listeners.
            for (int i = 0; i < list.size(); i++) {
                manager.restoreSelected(i, (ProgramSettings) list.get(i), ((ProgramSettings) list.get(i)).bold);
            }
        } else {
            items = new ArrayList();
        }
        itemSize = ScreenUtils.computeColumnCount(this.activity);
        selectedItems = manager.getSelectedItems();
        gv.setOnScrollListener(this);
    }

    /**
     * Rebinds with the adapter marked frozen, so each visible cell's GIF is stopped. The activity
     * calls this before replacing the adapter or finishing.
     */
    public void pauseGifs() {
        frozen = true;
        notifyDataSetChanged();
    }

    @Override
    public ProgramSettings getItem(int position) {
        return (ProgramSettings) items.get(position);
    }

    /**
     * Restores the selection the same way as the constructor, then redraws.
     */
    public void updateItems(ArrayList list) {
        if (list != null && list.size() != 0) {
            items = list;
            for (int i = 0; i < list.size(); i++) {
                manager.restoreSelected(i, (ProgramSettings) list.get(i), ((ProgramSettings) list.get(i)).bold);
            }
        } else {
            items = new ArrayList();
        }
        selectedItems = manager.getSelectedItems();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        // A cell is inflated once and then reused, with its ViewHolder kept in the view's tag.
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_grid_image, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize));
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final ProgramSettings item = getItem(position);
        // A frozen cell is only stopped; its listeners and image are not rebound.
        if (frozen) {
            holder.gifView.stop();
            return view;
        }

        final ViewHolder h = holder;

        // Each bind attaches a new listener bound to this position and item, so a reused cell
        // reports the item it currently shows.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkListener != null) {
                    checkListener.onCheckChanged(v, item, position, h.checkBox.isChecked());
                }
                else {
                    // With no check listener, the adapter enforces maxCount and undoes any check
                    // beyond it. With 9 selected and a maximum of 9, a tenth check is reverted and
                    // its mask hidden.
                    int maxCount = manager.getMaxCount();
                    if (h.checkBox.isChecked() && selectedItems.size() >= maxCount) {
                        h.checkBox.setChecked(false);
                        h.checkMask.setVisibility(View.GONE);
                    }
                    else {
                        manager.select(position, item, h.checkBox.isChecked());
                        h.checkMask.setVisibility(h.checkBox.isChecked() ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });

        if (manager.isCheckable()) {
            h.checkBox.setVisibility(View.VISIBLE);
            // The check state comes from the manager's list, so cells recycled during scrolling
            // show the current selection.
            if (selectedItems.contains(item)) {
                h.checkMask.setVisibility(View.VISIBLE);
                h.checkBox.setChecked(true);
            }
            else {
                h.checkMask.setVisibility(View.GONE);
                h.checkBox.setChecked(false);
            }
        }
        else
            h.checkBox.setVisibility(View.GONE);

        // Only a non-looping item whose path lacks "png" is animated. Looping (static mode) items
        // and png paths are decoded once as a still bitmap, and a failed open or decode leaves the
        // stopped view as it was.
        if (!item.looping && !item.content.toLowerCase().contains("png")) {
            h.gifView.setGifResource("asset:" + item.content);
        }
        else {
            h.gifView.stop();
            AssetManager assets = activity.getResources().getAssets();
            try {
                InputStream in = assets.open(item.content);
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    h.gifView.setImageBitmap(bmp);
                }
                finally {
                    // The stream is closed in finally, so the asset is released even when decoding
                    // throws.
                    in.close();
                }
            }
            catch (Exception e) {
            }
        }

        // An image tap goes only to the click listener and does nothing when none is set.
        h.gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onImageClick(h.itemView, item, position);
                }
            }
        });

        return view;
    }

    private class ViewHolder {
        public View itemView;
        public GIFView gifView;
        public View checkMask;
        public SuperCheckBox checkBox;

        public ViewHolder(View view) {
            itemView = view;
            gifView = (GIFView) view.findViewById(R.id.gif_view);
            checkMask = view.findViewById(R.id.check_mask);
            checkBox = (SuperCheckBox) view.findViewById(R.id.checkbox);
        }
    }

    public void setCheckListener(ImageCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setClickListener(ImageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Going idle rebinds every visible cell. Every scroll state is also forwarded to
        // scrollListener when it is non-null.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrolling = false;
            notifyDataSetChanged();
        } else {
            scrolling = true;
        }
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
