/*
 * Reads flags and a numeric code from a sticker record. The code comes from the download URL: take
 * the file name after the last "/", then the text after its last "_", then parse slices of that
 * text as numbers. A URL not ending in ".zip", or a slice outside the text, gives no code. The
 * other helpers check the record's red-dot and clicked values and its display and hide version
 * lists.
 */
package com.alterel.xcamera.effect.util;

import android.text.TextUtils;

import com.alterel.xcamera.dao.StickerInfo;

public class MaterialUtil {

    public static boolean isStaticMaterial(StickerInfo sticker){
        return sticker.DELETE_ITEM.equals(sticker);
    }

    public static boolean isDynamicMaterial(StickerInfo sticker){
        return sticker.NO_STICKER_ITEM.equals(sticker);
    }

    /**
     * Example: URL ".../pack_0567.zip" gives text "0567.zip", because the extension stays in the
     * text. Slice (0,2) is "05", (2,3) is "6", (3,4) is "7" and (4,5) is ".". Throws only for a
     * null sticker.
     */
    private static String parseCodeSegment(StickerInfo sticker, int start, int end) {
        if(sticker == null){
            throw new NullPointerException("parameter can not be null.");
        }

        String code = null;
        do {
            if(TextUtils.isEmpty(sticker.getUrl()) || !sticker.getUrl().toLowerCase().endsWith(".zip")){
                break;
            }

            int p1 = sticker.getUrl().lastIndexOf("/");
            if(p1 <= -1){
                break;
            }

            String fileName = sticker.getUrl().substring(p1 + 1);

            int p2 = fileName.lastIndexOf("_");
            if(p2 <= -1){
                break;
            }

            code = fileName.substring(p2 + 1);

            try{
                code = code.substring(start, end);
            }catch (Exception e){
                // code too short for the requested segment
                code = null;
            }

        }while (false);
        return code;
    }

    public static int getCodeValue(StickerInfo sticker) {
        int value = 0;

        String code = parseCodeSegment(sticker, 0, 2);

        try {
            // The parsed number is negated, so "05" gives -5, which isCodeFive matches. A null or
            // non-numeric slice leaves the value at 0.
            value = Integer.parseInt(code) * -1;
        }catch (Exception e){
            // missing or non-numeric code: value stays 0
        }

        return value;
    }

    public static boolean isCodeFive(StickerInfo sticker) {
        return (-5 == getCodeValue(sticker));
    }

    public static boolean isCodeFour(StickerInfo sticker) {
        // True when either the character at index 4 or the leading two digits denote 4.
        return (hasFourInSuffix(sticker) || -4 == getCodeValue(sticker));
    }

    public static boolean hasFourInSuffix(StickerInfo sticker) {
        boolean code = false;

        // Reads the single character at index 4; an empty, null or non-digit slice gives false.
        String scode = parseCodeSegment(sticker, 4, 5);

        do{
            if(TextUtils.isEmpty(scode)){
                break;
            }

            try {
                int _code = Integer.parseInt(scode);
                _code = _code * -1;
                code = (-4 == _code);
            }catch (Exception e){
                break;
            }
        }while(false);

        return code;
    }

    public static boolean hasSixInCode(StickerInfo sticker) {
        boolean code = false;

        String scode = parseCodeSegment(sticker, 2, 3);

        do{
            if(TextUtils.isEmpty(scode)){
                break;
            }

            try {
                int _code = Integer.parseInt(scode);
                _code = _code * -1;
                code = (-6 == _code);
            }catch (Exception e){
                break;
            }
        }while(false);

        return code;
    }

    public static boolean hasSevenInCode(StickerInfo sticker) {
        boolean code = false;

        String scode = parseCodeSegment(sticker, 3, 4);

        do{
            if(TextUtils.isEmpty(scode)){
                break;
            }

            try {
                int _code = Integer.parseInt(scode);
                _code = _code * -1;
                code = (-7 == _code);
            }catch (Exception e){
                break;
            }
        }while(false);

        return code;
    }

    public static boolean isVisibleFree(StickerInfo sticker){
        // Both values are unboxed with intValue, so the record must carry non-null red-dot and
        // clicked values.
        return sticker.getRedDot().intValue() == 1 && sticker.getClicked().intValue() == 0;
    }

    public static boolean matchesFilter(StickerInfo sticker, String appVersion){
        boolean result = false;

        do {
            if (sticker == null) {
                break;
            }

            String display = sticker.getDisplay();
            String hide = sticker.getHide();

            // Hide takes priority over display: a version listed in hide is rejected even if
            // display allows it. Matching is by substring containment. An empty display or "all"
            // admits every version that is not hidden.
            if (!TextUtils.isEmpty(hide) && hide.contains(appVersion)) {
                result = false;
            } else if (!TextUtils.isEmpty(display) && !"all".equals(display) && !display.contains(appVersion)) {
                result = false;
            } else {
                result = true;
            }

        }while(false);

        return result;
    }
}
