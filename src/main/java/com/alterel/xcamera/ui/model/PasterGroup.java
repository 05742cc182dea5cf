package com.alterel.xcamera.ui.model;

import java.util.ArrayList;

/**
 * One static sticker group of static_mapping/config.json: its position (groupId), its title and
 * its stickers.
 */
public class PasterGroup {
    public int groupId;
    public String title;
    public ArrayList<PasterItem> items = new ArrayList<>();
}
