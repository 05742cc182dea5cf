/*
 * Package-private contract the sticker grid queries for shared state: a selection list it adds to
 * directly, the current item, edit and display modes, and each group's items.
 */
package com.alterel.xcamera.ui.mapping;

import java.util.ArrayList;
import java.util.List;

import com.alterel.xcamera.dao.StickerGroup;
import com.alterel.xcamera.dao.StickerInfo;

interface MappingData {
    ArrayList<StickerInfo> getSelectedItems();

    void selectItem(StickerInfo item);

    void removeItem(StickerInfo item);

    void onItemDownloaded(StickerInfo item);

    StickerInfo getCurrentItem();

    boolean isEditMode();

    int getGroupPosition();

    int getDisplayMode();

    List<StickerInfo> getItemsOf(StickerGroup group);
}
