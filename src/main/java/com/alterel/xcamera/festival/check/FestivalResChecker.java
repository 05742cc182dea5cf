/*
 * Decides whether an entry's icon ships with the app: a set sFrom decides alone (0 means yes);
 * otherwise no md5 and an icon named ic_res_ are required.
 */
package com.alterel.xcamera.festival.check;

import android.text.TextUtils;

import com.alterel.xcamera.dao.FestivalInfo;

public class FestivalResChecker {

    public static boolean isBuiltinIcon(FestivalInfo info) {
        if (info.getSFrom() != -1) {
            return info.getSFrom() == 0;
        }

        return TextUtils.isEmpty(info.getMd5())
                && !TextUtils.isEmpty(info.getIconUrl())
                && info.getIconUrl().startsWith("ic_res_");
    }
}
