/*
 * Switches a light-style flag on views found by id, searched either under a view or in an
 * activity, through the LightStyleable interface. It can also set one view's background color.
 */
package com.alterel.xcamera.util2;

import android.app.Activity;
import android.view.View;

import com.alterel.xcamera.ui.LightStyleable;

/**
 * 更换 View 的样式
 */
public class ViewStyleUtils {

    public static void setLightStyleByView(View view, int[] viewResIdList, boolean isLightStyle) {
        for (int i = 0; i < viewResIdList.length; ++i) {
            View tview = view.findViewById(viewResIdList[i]);
            // Skips ids that are missing and views in the selected state, so selected views keep
            // their current style.
            if (tview == null || tview.isSelected()) {
                continue;
            }

            // The second lookup returns the same view. The cast throws ClassCastException if that
            // view does not implement LightStyleable.
            LightStyleable vassist = (LightStyleable) view.findViewById(viewResIdList[i]);
            if (vassist != null) {
                vassist.setLightStyle(isLightStyle);
            }
        }
    }

    public static void setLightStyleByActivity(Activity activity, int[] viewResIdList, boolean isLightStyle) {
        for (int i = 0; i < viewResIdList.length; ++i) {
            View tview = activity.findViewById(viewResIdList[i]);
            if (tview == null || tview.isSelected()) {
                continue;
            }

            // Same lookup and cast rule as the view-based method, applied to the activity's
            // layout.
            LightStyleable vassist = (LightStyleable) activity.findViewById(viewResIdList[i]);
            if (vassist != null) {
                vassist.setLightStyle(isLightStyle);
            }
        }
    }


    public static void setBackgroundColorById(Activity activity, int viewResId, int color){
        View view = activity.findViewById(viewResId);
        // Throws NullPointerException if the id is not in the activity's layout.
        view.setBackgroundColor(color);
    }
}
