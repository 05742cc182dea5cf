/*
 * Shows the stickers that DbManager lists as preset items, in a grid inside a popup anchored to
 * the bottom of the window. showAt reloads the list and clears the marks. Each tap toggles a
 * sticker in marked, and the adapter shows a marked sticker faded. The delete button hands a copy
 * of the marked stickers to the callback and then always dismisses. The list and the marks are
 * fields shared by the adapter, the click handlers and showAt.
 */
package com.alterel.xcamera.ui.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.mapping.DbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the downloaded stickers: taps mark stickers, and the delete button hands the marked ones
 * to the callback, which removes their files.
 */
public class MappingPopupWindow extends PopupWindow {

    public interface Callback {
        int getTryCount();

        void onDownloadList(ArrayList<StickerInfo> items);
    }

    private Callback callback;
    /**
     * showAt replaces this list rather than filling it. The adapter reads the field on every call,
     * so it always sees the current list.
     */
    private List<StickerInfo> items = new ArrayList<StickerInfo>();
    /**
     * Membership is tested with contains and remove, which rely on StickerInfo's equals.
     */
    private ArrayList<StickerInfo> marked = new ArrayList<StickerInfo>();
    private BaseAdapter adapter;

    public MappingPopupWindow(Context context) {
        // The last argument makes the popup focusable, so it takes focus while it is open.
        super(LayoutInflater.from(context).inflate(R.layout.popup_mapping_manage, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        GridView grid = (GridView) getContentView().findViewById(R.id.mapping_manage_grid);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
                StickerInfo item = items.get(position);
                // The icon URL is looked up as a drawable name in the app's package. getIdentifier
                // returns 0 when nothing matches, and then the default sticker image is shown.
                int resId = parent.getResources().getIdentifier(item.getIconUrl(), "drawable", "com.alterel.mastercamera");
                view.setImageResource(resId != 0 ? resId : R.drawable.mapping_default);
                // Marked stickers are drawn faded to show they are selected for deletion.
                view.setAlpha(marked.contains(item) ? 0.28f : 1f);
                return view;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StickerInfo item = items.get(position);
                // Toggles the mark: remove returns false when the sticker was not marked, and only
                // then is it added, so a second tap unmarks it.
                if (!marked.remove(item)) {
                    marked.add(item);
                }
                adapter.notifyDataSetChanged();
            }
        });
        getContentView().findViewById(R.id.mapping_manage_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null && !marked.isEmpty()) {
                    // Passes a copy, so clearing marked in a later showAt does not change the list
                    // the callback holds. With nothing marked, the callback is skipped.
                    callback.onDownloadList(new ArrayList<StickerInfo>(marked));
                }
                dismiss();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Lists the downloaded stickers afresh and shows the window at the bottom of anchor.
     */
    public void showAt(View anchor) {
        items = DbManager.getInstance().getPresetItems();
        // Drops marks from an earlier showing so they cannot refer to stickers that are no longer
        // listed.
        marked.clear();
        adapter.notifyDataSetChanged();
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
