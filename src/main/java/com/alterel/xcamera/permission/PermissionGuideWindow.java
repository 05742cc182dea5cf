/*
 * Floating guide placed at the top right, below the status bar. The constructor inflates the
 * layout once and hides the rows for permissions not requested. show wires the close button,
 * replaces any earlier ToastWindow with a new one and registers closeReceiver, which calls dismiss
 * on a close-system-dialogs or power-connected broadcast. show reports whether ToastWindow.show
 * succeeded, and the receiver is registered either way. dismiss hides the window and unregisters
 * the receiver.
 */
package com.alterel.xcamera.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;

import java.util.Arrays;
import java.util.List;

public class PermissionGuideWindow {
	private Context context;
	
	private ToastWindow floatWindow;
	private View rootView;

	private List<String> permissions;
	
	public PermissionGuideWindow(Context context, String[] permissions) {
		this.context = context;
		// A null or empty array becomes an empty list, so every permission row ends up hidden.
		if(permissions != null && permissions.length > 0){
			this.permissions = Arrays.asList(permissions);
		} else {
			this.permissions = Arrays.asList(new String[0]);
		}
		
		setupViews();
	}
		
	public boolean show(){
		((ImageView)rootView.findViewById(R.id.btn_close_guide)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		if(floatWindow != null){
			floatWindow.hide();
		}
		floatWindow = new ToastWindow(context);
		// The y offset is the status bar height, or 0 when getStatusBarHeight cannot look it up.
		floatWindow.setGravity(Gravity.TOP|Gravity.RIGHT, 0, getStatusBarHeight(context));
		floatWindow.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// False when ToastWindow's reflective setup or its show call failed.
		boolean success = floatWindow.show(rootView);
		// Registered even when success is false, so dismiss is still needed to unregister it.
		registerCloseReceiver();
		
		return success;
	}
	
	public void dismiss(){
		if(floatWindow != null){
			floatWindow.hide();
		}
		
		if (context != null) {
			try {
				context.unregisterReceiver(closeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Touches only the window and the view, and closeReceiver is removed by dismiss. With a null
     * floatWindow the hide call throws first, so rootView stays set.
     */
    public void destroy(){
    	try{
    		floatWindow.hide();
    		rootView = null;
    	}catch(Exception e){
    		if(e!=null){
    			e.printStackTrace();	
    		}
    	}
    }
	
	private void setupViews(){
		if(rootView == null){
			// Taken together, the checks below show the storage row only when storage was
			// requested on API 23 or above, and show the camera and audio rows only when those
			// were requested.
			rootView = View.inflate(context, R.layout.camera_permission_float_window, null);
			
			RelativeLayout rlStorage = (RelativeLayout)rootView.findViewById(R.id.permission_float_window_guide_storage);
			if(Build.VERSION.SDK_INT < 23 ||
					!permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				rlStorage.setVisibility(View.GONE);	
			}
			
			RelativeLayout rlCamera = (RelativeLayout)rootView.findViewById(R.id.permission_float_window_guide_camera);
			if(!permissions.contains(Manifest.permission.CAMERA)){
				rlCamera.setVisibility(View.GONE);
			}
			RelativeLayout rlAudio = (RelativeLayout)rootView.findViewById(R.id.permission_float_window_guide_record);
			if(!permissions.contains(Manifest.permission.RECORD_AUDIO)){
				rlAudio.setVisibility(View.GONE);
			}		
			((TextView)rootView.findViewById(R.id.permission_float_window_camera_tv)).
				setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.CAMERA));
			
			((TextView)rootView.findViewById(R.id.permission_float_window_audio_tv)).
				setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.RECORD_AUDIO));
			((TextView)rootView.findViewById(R.id.permission_float_window_storage_tv)).
		    	setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.WRITE_EXTERNAL_STORAGE));	
			
			((TextView)rootView.findViewById(R.id.guide_title)).setText(PermissionGuideHelper.getGuideTitle());
			
			if(!permissions.contains(Manifest.permission.CAMERA)){
				rootView.findViewById(R.id.permission_float_window_guide_camera).setVisibility(View.GONE);
			}
			
			if(!permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				rootView.findViewById(R.id.permission_float_window_guide_storage).setVisibility(View.GONE);
			}
			
			if(!permissions.contains(Manifest.permission.RECORD_AUDIO)){
				rootView.findViewById(R.id.permission_float_window_guide_record).setVisibility(View.GONE);
			}
		}
	}
	
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either listed action calls dismiss once, and any other action is ignored.
			String action = intent.getAction();
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				dismiss();
			}
			
			if(Intent.ACTION_POWER_CONNECTED.equals(action)){
				dismiss();
			}
		}
	};
	
	@SuppressLint("InlinedApi")
	private void registerCloseReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		
		if (context != null) {
			try {
				// A failed registration is only logged, and the later unregister in dismiss then
				// throws and is caught there.
				context.registerReceiver(closeReceiver, filter);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the platform's internal status_bar_height dimension id by reflection and converts it
	 * to pixels through the context's resources. Any failure, such as a missing class or field or
	 * refused access, is logged and yields 0.
	 */
	public int getStatusBarHeight(Context context){
		int statusHeight = 0;
		try {
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			// The field is static, so the instance passed to get plays no part in the lookup.
			Object object = clazz.newInstance();
			int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
			statusHeight = context.getResources().getDimensionPixelSize(height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}
}
