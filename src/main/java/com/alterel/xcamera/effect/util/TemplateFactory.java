/*
 * Builds a default scene that tiles four half-size regions in a 2x2 grid, and measures the largest
 * region width and height across a set of groups.
 */
package com.alterel.xcamera.effect.util;

import com.alterel.xcamera.sticker.GroupSet;
import com.alterel.xcamera.sticker.Regions;
import com.alterel.xcamera.sticker.Scene;

public class TemplateFactory {

    public static Scene createTemplate(int fileCount) {
        // A non-positive count returns null, which also keeps the modulo below from dividing by
        // zero.
        if (fileCount <= 0) {
            return null;
        }
        Scene template;
        Regions.Region[] regions = new Regions.Region[4];
        regions[0] = new Regions.Region();
        regions[0].setContentType(0);
        regions[0].setWidth(0.5f);
        regions[0].setHeight(0.5f);
        // Each coordinate array holds four x,y corners in the -1..1 range. This region spans x
        // -1..0 and y 0..1, and the other three regions cover the remaining quadrants.
        regions[0].setCoord(new float[]{-1f, 0f, 0f, 0f, -1f, 1f, 0f, 1f});

        regions[1] = new Regions.Region();
        // Content types cycle through the available files: with fileCount 3 the four regions get
        // 0, 1, 2 and 0.
        regions[1].setContentType(1 % fileCount);
        regions[1].setWidth(0.5f);
        regions[1].setHeight(0.5f);
        regions[1].setCoord(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

        regions[2] = new Regions.Region();
        regions[2].setContentType(2 % fileCount);
        regions[2].setWidth(0.5f);
        regions[2].setHeight(0.5f);
        regions[2].setCoord(new float[]{-1f, -1f, 0f, -1f, -1f, 0f, 0f, 0f});

        regions[3] = new Regions.Region();
        regions[3].setContentType(3 % fileCount);
        regions[3].setWidth(0.5f);
        regions[3].setHeight(0.5f);
        regions[3].setCoord(new float[]{0f, -1f, 1f, -1f, 0f, 0f, 1f, 0f});

        Regions[] groups = new Regions[1];
        groups[0] = new Regions();
        groups[0].setRegions(regions);

        GroupSet[] mappings = new GroupSet[1];
        mappings[0] = new GroupSet();
        mappings[0].setAspectRatio("16_9");
        mappings[0].setGroups(groups);

        template = new Scene();
        template.setGroups(mappings);

        return template;
    }

    /**
     * Returns null for null groups and {0, 0} when no region is present. For the default template
     * the result is {0.5, 0.5}.
     */
    public static float[] getMaxExtent(Regions[] groups) {
        float[] size = null;
        do{
            if(null == groups){
                break;
            }

            size = new float[2];
            for (int i = 0; i < groups.length; i++) {
                if(groups[i] != null && groups[i].getRegions() != null) {
                    Regions.Region[] regions = groups[i].getRegions();
                    for (Regions.Region region : regions) {
                        if (region != null) {
                            size[0] = Math.max(size[0], region.getWidth());
                            size[1] = Math.max(size[1], region.getHeight());
                        }
                    }
                }
            }
        }while(false);

        return size;
    }
}
