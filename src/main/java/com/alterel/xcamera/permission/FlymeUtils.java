/*
 * Reads a vendor version from Build.DISPLAY as major*10 + minor, or -1 when the marker is absent
 * or parsing fails. Callers test that number against 40. buildSecurityIntent builds an explicit
 * intent for a security screen and keeps it only if some activity can handle it.
 */
package com.alterel.xcamera.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

public class FlymeUtils {
	public static int getFlymeVersion() {
		int version = -1;
		String displayId = Build.DISPLAY;
		if (!TextUtils.isEmpty(displayId)) {
			if (displayId.toLowerCase().contains("flyme")) {
				displayId = displayId.replace(" ", "");
				String[] temp = null;
				try {
					temp = displayId.toLowerCase().split("\\.");
					// Fewer than two pieces leaves -1. A non-digit or empty piece throws, is
					// caught, and also leaves -1.
					if (2 <= temp.length) {
						// Example: a display id that, once spaces are removed, splits into a first
						// piece ending in 6 and a second starting with 1 gives 6 * 10 + 1 = 61.
						version = Integer.valueOf(temp[0].substring(temp[0].length() - 1)) * 10
								+ Integer.valueOf(displayId.toLowerCase().split("\\.")[1].substring(0, 1));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return version;
	}

	public static boolean isFlymeAtLeast(int flymeVersion) {
		boolean overThannFlyme4 = false;
		// The argument is the version to test, not a threshold. A negative value means detect now,
		// and the cutoff is always 40.
		if (flymeVersion < 0) {
			flymeVersion = getFlymeVersion();
		}
		if (flymeVersion >= 40) {
			overThannFlyme4 = true;
		}
		return overThannFlyme4;
	}

	public static boolean isFlymeSupported() {
		boolean supported = false;
		int curFlymeVersion = getFlymeVersion();
		if (-1 != curFlymeVersion) {
			supported = isFlymeAtLeast(curFlymeVersion);
		}
		return supported;
	}

	public static Intent buildSecurityIntent(Context context) {
		Intent intent = new Intent();
		intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
		intent.putExtra("packageName", context.getPackageName());
		
		// Returns null, not an unresolved intent, when no activity handles it.
		if(!canResolve(context, intent)){
        	return null;
        }
		
		return intent;
	}
	
	
	public static boolean canResolve(Context context, Intent intent){
		if(intent == null){
			return false;
		}
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		
		return infos.size() > 0;
	}
}
