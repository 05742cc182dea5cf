/*
 * Callback contract for a tap or long-press on a sticker item, passing the item with its related
 * sticker.
 */
package com.alterel.xcamera.ui.mapping;

import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.dao.StickerInfo;

public interface MappingActionListener {

    public void onItemTapped(StickerInfo item, Sticker nowSticker, boolean isCurrentStickId);

    public void onItemLongPress(StickerInfo item, Sticker sticker);

}
