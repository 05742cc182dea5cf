/*
 * Reads the system property ro.build.version.emui once at class load, defaulting to "UNKNOWN", and
 * answers each version check by a case-insensitive prefix match on it. buildPermissionIntent uses
 * those checks to choose a settings screen, falling back when an intent has no matching activity.
 */
package com.alterel.xcamera.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.alterel.base.util.SystemPropertyUtils;

import java.util.List;

public class EmuiUtils {

	/**
	 * With the default value, every check below returns false.
	 */
	private static final String emuiVersion = SystemPropertyUtils.get("ro.build.version.emui", "UNKNOWN");
	
	public static boolean isEmui23(){
		return StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_2.3");
	}
	
	public static boolean isEmui20(){
		return StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_2.0");
	}
	
	public static boolean isEmui31(){
		return StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_3.1");
	}
	
	public static boolean isEmui30(){
		return StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_3.0");
	}
	
	public static boolean isEmui3(){
		// A bare major-version prefix, so it also matches the 3.0 and 3.1 strings tested above.
		return StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_3");
	}
	
	public static boolean isEmui4(){
		return StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_4.0") ||
				StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_4.1");
	}
	
	public static boolean isEmui5(){
		return StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_5.0");
	}
	
	public static boolean isEmui4Or5(){
		return isEmui4() || isEmui5();
	}
	
	public static Intent buildPermissionIntent(Context context){
		Intent intent = new Intent();
		// A fresh Intent has no action or component, and it is returned unchanged only if it
		// resolves.
		if(!canResolve(context, intent)){
			if(isEmui3()){
				intent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
			}else if(isEmui4Or5()){//	EMUI 4.x, EMUI 5.0
				intent = new Intent (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  
				// The package name is fixed here rather than taken from the context.
				Uri dataUri = Uri.fromParts("package", "com.alterel.mastercamera", null);
			    intent.setData(dataUri); 
			}
			
			// Also reached when neither version branch applied and the intent is still empty. The
			// intent from this last fallback is returned without another resolve check.
			if (!canResolve(context, intent)){
				intent.setClassName("com.huawei.systemmanager", "com.huawei.notificationmanager.ui.NotificationManagmentActivity");
			}
		}
		return intent;
	}
	
	private static boolean canResolve(Context context, Intent intent){
		if(intent == null){
			return false;
		}
		PackageManager pm = context.getPackageManager();
		// MATCH_DEFAULT_ONLY limits the query to activities in CATEGORY_DEFAULT, the ones an
		// implicit startActivity can reach; one match is enough.
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		return infos.size() > 0;
	}
	
	public static boolean isEmui(){
		return StringUtil2.startsWithIgnoreCase(emuiVersion, "EmotionUI_");
	}
	 
}
