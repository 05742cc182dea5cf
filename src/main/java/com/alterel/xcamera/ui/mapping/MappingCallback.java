/*
 * Callback contract a host implements for the mapping screen: grid scaling, item status changes
 * and previews, group loading, usage reporting, edit mode and clearing selection.
 */
package com.alterel.xcamera.ui.mapping;

import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.dao.StickerInfo;

public interface MappingCallback {

    public void setGridScale(float scale);

    public void onItemStatusChanged(StickerInfo item, int groupPosition);

    public void onItemPreview(StickerInfo item, Sticker nowSticker);

    public void onGroupLoaded(String stickerName);

    public void reportMapping(String groupName, String itemName, int itemIndex, int itemRow);

    public void setEditMode(boolean on, boolean scrollUP);

    public void clearSelection();

}
