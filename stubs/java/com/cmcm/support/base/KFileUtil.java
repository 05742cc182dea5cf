// Stand-in for the reporting client's file helper com.cmcm.support.base.KFileUtil (not on Maven
// Central).
package com.cmcm.support.base;

import java.io.File;

public class KFileUtil {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }
}
