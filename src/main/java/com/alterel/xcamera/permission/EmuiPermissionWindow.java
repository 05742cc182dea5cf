/*
 * Shows a floating guide that lists only the requested camera, audio and storage permissions, with
 * a tip string chosen by the detected system version. The constructor inflates and trims the view
 * once. show wires the close button, replaces any earlier ToastWindow with a new bottom-anchored
 * one and registers closeReceiver, which calls dismiss on a close-system-dialogs or
 * power-connected broadcast. dismiss hides the window and unregisters the receiver. destroy also
 * drops rootView, after which show can no longer be used.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.mastercamera.R;

import java.util.Arrays;
import java.util.List;

public class EmuiPermissionWindow {
	private Context context;
	private ToastWindow floatWindow;
	private View rootView;
	
	private List<String> permissions;
	
	public EmuiPermissionWindow(Context context, String[] permissions) {
		this.context = context;
		// A null or empty array becomes an empty list, so every permission row is hidden instead
		// of contains failing.
		if(permissions != null && permissions.length > 0){
			this.permissions = Arrays.asList(permissions);
		} else {
			this.permissions = Arrays.asList(new String[0]);
		}
		setupViews();
	}
	
	public void show(){
		rootView.findViewById(R.id.emui_window_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Each show hides the previous window and builds a fresh ToastWindow, so repeated calls
		// leave at most one of them showing.
		if(floatWindow != null){
			floatWindow.hide();
		}
		floatWindow = new ToastWindow(context);
		floatWindow.setGravity(Gravity.BOTTOM, 0, 0);
		// ToastWindow.setSize takes height first, so the height wraps the content and the width
		// fills the parent.
		floatWindow.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		floatWindow.show(rootView);
		
		// closeReceiver is a field initializer, so it is set before the constructor body runs and
		// is never null here.
		registerCloseReceiver();
	}
	
	public void dismiss(){
		if(floatWindow != null){
			floatWindow.hide();
		}
		if (context != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered, as with dismiss before show or a second dismiss; the catch absorbs
				// that.
				context.unregisterReceiver(closeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Hides the window, unregisters the receiver and drops the view. A null floatWindow
	 * is caught.
	 */
	public void destroy(){
		if (context != null) {
			try {
				context.unregisterReceiver(closeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			floatWindow.hide();
			rootView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupViews(){
		// Runs only from the constructor, so the view is built once and is not rebuilt after
		// destroy.
		if(rootView == null){
			rootView = View.inflate(context, R.layout.emui_permission_window_layout, null);
			TextView guide = (TextView)rootView.findViewById(R.id.guide);
			// If neither version check matches, the guide keeps the text from the layout.
			if(EmuiUtils.isEmui23() || EmuiUtils.isEmui3()){
				guide.setText(R.string.emui_3_open_permision_float_tip);
			}else if(EmuiUtils.isEmui4Or5()){
				guide.setText(R.string.emui_4_open_permision_float_tip);
			}
		
			View seperatorLine1 = rootView.findViewById(R.id.permission_float_window_guide_sepline1);
		
			// rlPhone holds the camera row and rlCamera the audio row.
			RelativeLayout rlPhone = (RelativeLayout)rootView.findViewById(R.id.permission_float_window_guide_camera);
			RelativeLayout rlCamera = (RelativeLayout)rootView.findViewById(R.id.permission_float_window_guide_audio);
			RelativeLayout rlStorage = (RelativeLayout)rootView.findViewById(R.id.permission_float_window_guide_storage);
			
			((TextView)rootView.findViewById(R.id.permission_float_window_camera_tv)).
				setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.CAMERA));
			
			((TextView)rootView.findViewById(R.id.permission_float_window_audio_tv)).
				setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.RECORD_AUDIO));
			((TextView)rootView.findViewById(R.id.permission_float_window_storage_tv)).
		    	setText(PermissionGuideHelper.getPermissionLabel(Manifest.permission.WRITE_EXTERNAL_STORAGE));
			
			if(!permissions.contains(Manifest.permission.CAMERA)){
				rlPhone.setVisibility(View.GONE);
				// The shared separator is hidden when either the camera row or the audio row is
				// hidden.
				seperatorLine1.setVisibility(View.GONE);
			}
			
			// The storage row shows only when storage was requested and the API level is 23 or
			// above, the first level with runtime permission prompts.
			if(Build.VERSION.SDK_INT < 23 ||
					!permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				rlStorage.setVisibility(View.GONE);	
			}
			
			if(!permissions.contains(Manifest.permission.RECORD_AUDIO)){
				rlCamera.setVisibility(View.GONE);	
				seperatorLine1.setVisibility(View.GONE);
			}
		}
	}
	
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The two checks are independent, and either action leads to a single dismiss.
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
				context.registerReceiver(closeReceiver, filter);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
