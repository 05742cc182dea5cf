/*
 * Shows the share targets as a full-width grid pinned to the bottom of the window, one label with
 * its icon per cell. Targets, column count and listener can be set before or after show(), because
 * each is kept in a field. The grid is built in onCreate on the first show; it reads the column
 * count then and reads the targets through the adapter on every layout. A tap dismisses the dialog
 * and then hands the tapped target to the listener.
 */
package com.alterel.xcamera.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.alterel.xcamera.share.ShareTargets;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog listing the share targets in a grid, each with its icon and label. A tap passes the
 * target to the listener and dismisses the dialog.
 */
public class ShareDialog extends Dialog {

    /**
     * The dialog's own copy of the caller's list. The adapter and the click handler index into it
     * by grid position, so it should change only through setShareTargets, which notifies the grid.
     */
    private final List<ShareTargets.ShareTarget> targets = new ArrayList<>();
    /**
     * Defaults to 4 columns and is read when the grid is built in onCreate.
     */
    private int columns = 4;
    private int enterType;
    private GridView gridView;
    private OnShareItemClickListener listener;

    public interface OnShareItemClickListener {
        void onClick(ShareTargets.ShareTarget target);
    }

    public ShareDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        gridView = new GridView(getContext());
        gridView.setNumColumns(columns);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses first, so the dialog is gone before the listener acts. The position
                // comes from the grid, which sizes itself from targets, so it is in range.
                dismiss();
                if (listener != null) {
                    listener.onClick(targets.get(position));
                }
            }
        });
        setContentView(gridView);
        // A touch outside cancels the dialog, which reaches any listener set through
        // setCancelListener.
        setCanceledOnTouchOutside(true);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setColumns(int columns) {
        this.columns = columns;
        // Before onCreate there is no grid yet; the stored value is applied when the grid is
        // built.
        if (gridView != null) {
            gridView.setNumColumns(columns);
        }
    }

    public void setColumnCount(int columns) {
        setColumns(columns);
    }

    public void setShareTargets(List<ShareTargets.ShareTarget> list) {
        targets.clear();
        // A null list leaves the dialog empty instead of failing.
        if (list != null) {
            targets.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    public void setTargets(List<ShareTargets.ShareTarget> list) {
        setShareTargets(list);
    }

    public void setOnShareItemClickListener(OnShareItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The page the dialog is opened from (3: gallery).
     */
    public void setEnterType(int enterType) {
        this.enterType = enterType;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        setOnCancelListener(listener);
    }

    public void showDialog() {
        show();
    }

    /**
     * Assigned as a field initializer during construction, so onCreate and setShareTargets can
     * always use it, even though it is declared below them.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public Object getItem(int position) {
            return targets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers a TextView. The icon is drawn above the
            // label, and an iconResId of 0 shows no icon.
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            ShareTargets.ShareTarget target = targets.get(position);
            view.setGravity(Gravity.CENTER);
            view.setText(target.label);
            view.setCompoundDrawablesWithIntrinsicBounds(0, target.iconResId, 0, 0);
            return view;
        }
    };
}
