package com.alterel.xcamera.ui;

import android.app.Activity;
import android.widget.GridView;

/**
 * Brings one cell of a grid on screen, so an animation can find it.
 */
public class GridScrollHelper {
    private GridView gridView;

    public GridScrollHelper(Activity activity, GridView gridView) {
        this.gridView = gridView;
    }

    /**
     * A cell already on screen stays where it is; any other is scrolled to, its row offset px from
     * the top.
     */
    public void scrollToPosition(int position, int offset) {
        if (position < gridView.getFirstVisiblePosition() || position > gridView.getLastVisiblePosition()) {
            gridView.setSelectionFromTop(position, offset);
        }
    }
}
