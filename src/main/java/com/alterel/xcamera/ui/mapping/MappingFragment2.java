/*
 * Shows one sticker group as a grid of icons whose look follows each item's download status,
 * selection and badges, and turns taps into selection, download starts or removals. A host calls
 * setMappingListener and bind. bind stores the group and starts preloading icons in the
 * background, and each onStart reloads the adapter from the listener. refresh acts only while this
 * fragment's group position equals the listener's current one. The selection lives in the
 * listener's list, and both the click handler and row binding treat any item in it as downloading.
 */
package com.alterel.xcamera.ui.mapping;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.StickerDownloadEvent;
import com.alterel.xcamera.util2.DensityUtil2;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.ThreadPools;
import com.alterel.xcamera.ui.adapter.HolderAdapter.ViewHolder;
import com.alterel.xcamera.ui.fragment.BaseFragment;
import com.alterel.xcamera.ui.view.MappingDotView;
import com.alterel.xcamera.ui.widget.HeaderFooterGridView;
import com.alterel.xcamera.dao.StickerGroup;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.effect.util.MaterialUtil;
import com.alterel.xcamera.mapping2.MappingUtils;
import com.alterel.xcamera.mapping.DbManager;

import java.lang.reflect.Field;

public class MappingFragment2 extends BaseFragment {
    private StickerGroup group;
    /**
     * Built lazily as a 50dp square by ensureImageSize and reused for every preload request.
     */
    private ImageSize imageSize;
    private HeaderFooterGridView GVItems;
    /**
     * Set by bind and compared with the listener's current position, so only the fragment for the
     * active group refreshes.
     */
    private int groupPosition;
    /**
     * Must be set before rows are bound or tapped, because row binding, status drawing and the
     * click handler all read it.
     */
    private MappingData mappingListener;
    private MappingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = initView(inflater);
        bindItemClick();
        Logger.debug("onCreateView: " + (group != null ? group.getName() : "") + "  " + this.toString());
        return view;
    }

    private View initView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_mapping, null);
        GVItems = (HeaderFooterGridView) view.findViewById(R.id.frg_mapping_grv);
        // A transparent selector removes the grid's default press highlight; highlighting is done
        // per row with select_item_square instead.
        GVItems.setSelector(new ColorDrawable(0));
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        // Splits the width left after five 54dp columns and two 15dp edges into four gaps; if
        // dpToPx gave 162 and 45 on a 1080px display, the spacing would be (1080 - 810 - 90) / 4 =
        // 45px.
        int horizontalPadding = (int) ((width -
                DensityUtil2.dpToPx(54.0F) * 5 - DensityUtil2.dpToPx(15.0F) * 2) / 4);
        GVItems.setHorizontalSpacing(horizontalPadding);
        LinearLayout headView = (LinearLayout) inflater.inflate(R.layout.item_mapping_stub, null);
        GVItems.addHeaderView(headView, null, false);
        // The adapter holds the application context, while row inflation in createView uses the
        // activity.
        adapter = new MappingAdapter(getActivity().getApplicationContext());
        GVItems.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the items each time the fragment starts, so status changes made while it was
        // stopped show up.
        refresh(true);
    }

    /**
     * Falls back to the stored position when no listener is set; refresh itself requires a
     * listener, so there the listener's value is always used.
     */
    private int resolveGroupPosition() {
        int groupPosition;
        if (mappingListener == null) {
            Logger.warn("mMappingListener is null. return current group position.");
            groupPosition = this.groupPosition;
        } else {
            groupPosition = mappingListener.getGroupPosition();
        }
        return groupPosition;
    }

    /**
     * With reloadItems true the adapter receives a fresh list from getItemsOf; with false only the
     * existing rows are redrawn, which is enough after a status or selection change. For example,
     * a stored position of 2 while the listener reports 3 does nothing.
     */
    public void refresh(boolean reloadItems) {
        if (mappingListener != null && adapter != null && groupPosition == resolveGroupPosition()) {
            if (reloadItems) {
                adapter.setItems(mappingListener.getItemsOf(group));
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.clear();
        }
    }

    /**
     * Can run before the view exists; onStart later loads the adapter with this group's items.
     */
    public void bind(StickerGroup group, int groupPosition) {
        this.group = group;
        this.groupPosition = groupPosition;
        loadImages();
    }

    private void ensureImageSize() {
        if (imageSize == null) {
            int fixPoint = DensityUtil2.dpToPx(50.0F);
            imageSize = new ImageSize(fixPoint, fixPoint);
        }
    }

    void loadImages() {
        ensureImageSize();
        // Copied to a local so the background task keeps walking this group even if bind replaces
        // the field meanwhile.
        final StickerGroup stickerGroup = group;
        ThreadPools.getPool().execute(new Runnable() {
            @Override
            public void run() {
                if (stickerGroup != null && stickerGroup.getItems() != null) {
                    for (StickerInfo item : stickerGroup.getItems()) {
                        if (item == null || TextUtils.isEmpty(item.getIconUrl())) continue;
                        // Items whose source is 2 are never preloaded.
                        if (item.getFrom() == 2) continue;
                        // only items of source 0 whose icon is not a bundled drawable are preloaded
                        boolean missingDrawable = false;
                        if (item.getFrom() == 0) {
                            int drawableId = jp.co.cyberagent.app.context.AppContextHolder.context.getResources().getIdentifier(item.getIconUrl(), "drawable", "com.alterel.mastercamera");
                            missingDrawable = (drawableId == 0);
                        }
                        if (TextUtils.isEmpty(item.getIconUrl()) || !missingDrawable) continue;
                        // Runs synchronously on the pool thread and discards the result; the call
                        // only fills the memory and disk caches set up by getMappingOptions.
                        ImageLoader.getInstance().loadImageSync(item.getIconUrl(), imageSize, ImageOptions.getMappingOptions());
                    }
                }
            }
        });
    }

    private void bindItemClick() {
        GVItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's item is taken from its holder in the view tag rather than from the
                // click position.
                MappingViewHolder holder = (MappingViewHolder) view.getTag();
                if (holder == null || holder.item == null) {
                    Log.w("XCamera", "MappingItemTag has been changed. or not bind any data.");
                    return;
                }
                StickerInfo item = holder.item;
                int status = item.getStatus();
                // Captured before onItemDownloadedTag marks the item clicked, so the download
                // report does not see that change.
                final boolean fromFree = MaterialUtil.isVisibleFree(item);
                // Every tap on a visible-free item clears its badge, saves it as clicked and
                // notifies the listener, whichever branch runs below.
                onItemDownloadedTag(holder, item);
                // An item already in the selection list is handled as downloading (status 1),
                // whatever its stored status.
                if (mappingListener.getSelectedItems().contains(item))
                    status = 1;
                switch (status) {
                    case 0:
                    case 2:
                        // Outside edit mode, a tap on an undownloaded (0) or failed (2) item only
                        // broadcasts a download-finish intent for it, with code and error_code
                        // both 2; no download starts.
                        if (!mappingListener.isEditMode()) {
                            sendDownloadFinish(item);
                            break;
                        }
                        // Switches the row to the same look that updateStatus draws for status 1
                        // (spinner shown, icon at alpha 0.28) before the status changes, so a
                        // later rebind shows no jump.
                        holder.downloadStatus.setVisibility(View.GONE);
                        holder.downloading.setVisibility(View.VISIBLE);
                        holder.icon.setAlpha(0.28f);
                        holder.root.setBackgroundResource(R.drawable.select_item_square);
                        item.setStatus(1);
                        if (mappingListener != null) {
                            mappingListener.selectItem(item);
                        }
                        selectItem(item, fromFree);
                        break;
                    // An item already downloading only gets highlighted and reselected; the
                    // service is not started a second time.
                    case 1:
                        holder.root.setBackgroundResource(R.drawable.select_item_square);
                        if (mappingListener != null) {
                            mappingListener.selectItem(item);
                        }
                        break;
                    // A downloaded item is highlighted unless it is the delete entry, and in both
                    // cases it is passed to removeItem.
                    case 3:
                        if (!item.getName().equals(getString(R.string.mapping_delete))) {
                            holder.root.setBackgroundResource(R.drawable.select_item_square);
                        }
                        if (mappingListener != null) {
                            mappingListener.removeItem(item);
                        }
                        break;
                }
            }
        });
    }


    /**
     * Reports the item to the broadcast receivers of this action as an outcome with code 2,
     * instead of starting a download.
     */
    private void sendDownloadFinish(StickerInfo item) {
        Intent intent = new Intent("com.alterel.mastercamera.service.downloadfinish");
        intent.putExtra("code", 2);
        intent.putExtra("error_code", 2);
        intent.putExtra("key_param_request_item", item);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Has an effect only for items MaterialUtil reports as visible-free; the clicked flag is
     * written to the database before the listener hears of it.
     */
    private void onItemDownloadedTag(MappingViewHolder holder, StickerInfo item) {
        if (MaterialUtil.isVisibleFree(item)) {
            holder.redDot.hideBadge();
            item.setClicked(1);
            DbManager.getInstance().updateItem(item);
            if (mappingListener != null) {
                mappingListener.onItemDownloaded(item);
            }
        }
    }


    /**
     * The contains check keeps the shared list free of duplicates. The click handler calls this
     * only for items not yet selected.
     */
    private void selectItem(StickerInfo item, boolean fromFree) {
        if (!mappingListener.getSelectedItems().contains(item))
            mappingListener.getSelectedItems().add(item);
        MappingUtils.startMappingService(item);
        // The last argument is byte 1 for an item that was visible-free at tap time and byte 2 for
        // any other.
        new StickerDownloadEvent().reportStickerDownload(item.getName(), (byte) 1, "", (byte) 1, fromFree ? (byte) 1 : (byte) 2);
    }


    /**
     * Must be called before the grid is bound or tapped.
     */
    public void setMappingListener(MappingData listener) {
        this.mappingListener = listener;
    }



    /**
     * Supplies the grid's rows: createView inflates a row, createViewHolder caches its child
     * views, and bindViewHolder redraws them for the item at a position.
     */
    class MappingAdapter extends com.alterel.xcamera.ui.adapter.MediaThumbnailAdapter {

        public MappingAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createView(int position, ViewGroup parent) {
            // Inflated without a parent, so the grid supplies the layout parameters.
            return LayoutInflater.from(getActivity()).inflate(R.layout.item_mapping, null);
        }

        @Override
        protected ViewHolder createViewHolder(int position, View convertView) {
            MappingViewHolder holder = new MappingViewHolder(convertView);
            holder.root = (RelativeLayout) convertView.findViewById(R.id.item_mapping_root);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_mapping_icon);
            holder.downloadStatus = (ImageView) convertView.findViewById(R.id.item_mapping_download_status);
            holder.downloading = convertView.findViewById(R.id.item_mapping_downloading);
            holder.textMark = (ImageView) convertView.findViewById(R.id.item_mapping_text_mark);
            holder.musicMark = (ImageView) convertView.findViewById(R.id.item_mapping_music_mark);
            holder.redDot = (MappingDotView) convertView.findViewById(R.id.item_mapping_red_dot);
            return holder;
        }


        @Override
        protected void bindViewHolder(int position, ViewHolder holder) {
            MappingViewHolder mholder = (MappingViewHolder) holder;
            StickerInfo item = (StickerInfo) getItem(position);
            mholder.item = item;

            bindImage(item, mholder.icon);
            updateMarks(item, mholder);
            updateDot(item, mholder);
            updateStatus(mholder, item);

            // Items are matched to the current item by name, so getCurrentItem must return a
            // non-null item with a name.
            if (item.getName().equals(mappingListener.getCurrentItem().getName())) {
                mholder.root.setBackgroundResource(R.drawable.select_item_square);
                if (MaterialUtil.isCodeFive(item)) {
                    // For a code-five current item, display mode 0 shows the switch-face icon in
                    // the status slot; any other mode hides that slot.
                    if (mappingListener.getDisplayMode() == 0) {
                        mholder.downloadStatus.setVisibility(View.VISIBLE);
                        mholder.downloadStatus.setImageResource(R.drawable.mapping_switch_face);
                    } else {
                        mholder.downloadStatus.setVisibility(View.GONE);
                    }
                }
            } else {
                // Clears the highlight so a reused row view does not keep the background of an
                // earlier item.
                mholder.root.setBackgroundResource(0);
            }
        }

        private void updateDot(StickerInfo item, MappingViewHolder holder) {
            if (MaterialUtil.isVisibleFree(item)) {
                holder.redDot.showBadge();
            } else {
                holder.redDot.hideBadge();
            }
        }

        private void updateMarks(StickerInfo item, MappingViewHolder holder) {
            if (MaterialUtil.hasSixInCode(item)) {
                holder.musicMark.setVisibility(View.VISIBLE);
            } else {
                holder.musicMark.setVisibility(View.GONE);
            }

            if (MaterialUtil.hasSevenInCode(item)) {
                holder.textMark.setVisibility(View.VISIBLE);
            } else {
                holder.textMark.setVisibility(View.GONE);
            }
        }

        /**
         * Statuses outside 0 to 3 match no case and leave the views as they were last drawn.
         * Selection forces the downloading look, matching the click handler.
         */
        private void updateStatus(MappingViewHolder holder, StickerInfo render) {
            Integer status = render.getStatus();
            if (mappingListener.getSelectedItems().contains(render))
                status = 1;
            switch (status) {
                case 0:
                    holder.downloadStatus.setImageResource(R.drawable.mapping_xiazai);
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    holder.downloading.setVisibility(View.GONE);
                    holder.icon.setAlpha(1f);
                    break;
                case 2:
                    holder.downloadStatus.setImageResource(R.drawable.mapping_load_failed);
                    holder.downloading.setVisibility(View.GONE);
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    holder.icon.setAlpha(1f);
                    break;
                case 3:
                    holder.downloadStatus.setVisibility(View.GONE);
                    holder.downloading.setVisibility(View.GONE);
                    holder.icon.setAlpha(1f);
                    break;
                case 1:
                    holder.downloading.setVisibility(View.VISIBLE);
                    holder.downloadStatus.setVisibility(View.GONE);
                    holder.icon.setAlpha(0.28f);
                    break;
            }
        }
    }


    /**
     * Cached child views of one grid row, plus the item bound to it, which the click listener
     * reads back from the view tag.
     */
    class MappingViewHolder extends ViewHolder {
        RelativeLayout root;
        ImageView icon;
        ImageView downloadStatus;
        View downloading;
        ImageView textMark;
        ImageView musicMark;
        MappingDotView redDot;
        StickerInfo item;

        public MappingViewHolder(View view) {
            super(view);
        }
    }


    /**
     * After the framework detach, reflection sets the platform Fragment's private
     * mChildFragmentManager on this instance to null. If that field is missing or access is
     * denied, detach fails with a RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
