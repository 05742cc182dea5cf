/*
 * Turns a Toast into a lasting overlay for any view by reaching its internal handler object and
 * window params through reflection. prepareWindow runs once, on the first successful show, and
 * caches toastTn, its show and hide methods and the params. Because of that, setGravity and
 * setSize must be called before the first show, and later calls no longer reach the window. show
 * puts the view into the handler and invokes its show method, and hide invokes its hide method.
 * The showing flag stops each from acting twice in a row.
 */
package com.alterel.xcamera.permission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class ToastWindow {
	private Toast toast;
	private boolean showing = false;
	private Context context;
	private int gravity = Gravity.CENTER;
	private int xOffset = 0;
	private int yOffset = 0;
	private int height = LayoutParams.MATCH_PARENT;
	private int width = LayoutParams.MATCH_PARENT;
	private boolean notFocusable = false;
	private boolean interactive = false;
	
	private WindowManager.LayoutParams layoutParams;
	private Object toastTn;
	private Field paramsField;
	private Method showMethod;
	private Method hideMethod;
	private View anchorView;
	
	private boolean initialized = false;
	
	private boolean animated = true;
	
	private int windowType = -1;
	
	public ToastWindow(Context context){
		this.context = context;
		toast = new Toast(context);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		this.gravity = gravity;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	/**
	 * Takes height first, then width.
	 */
	public void setSize(int height, int width){
		this.height = height;
		this.width = width;
	}
	
	// Reaches into the Toast's internal TN object to show an arbitrary view as a window.
	private boolean prepareWindow(){
		if(initialized){
			return true;
		}
		
		boolean result = false;
		
	    try {
	    	Class class1 = toast.getClass();
	        Field field = class1.getDeclaredField("mTN");
	        field.setAccessible(true);

	        // Gravity and offsets reach the Toast itself, while the params' own gravity is set to
	        // CENTER below.
	        toast.setGravity(gravity, xOffset, yOffset);
	        toastTn = field.get(toast);
            showMethod = toastTn.getClass().getMethod("show");
            hideMethod = toastTn.getClass().getMethod("hide");
            paramsField = toastTn.getClass().getDeclaredField("mParams");
            paramsField.setAccessible(true);
            
            layoutParams = (LayoutParams) paramsField.get(toastTn);
            layoutParams.height = height;
			layoutParams.width = width;
          
            layoutParams.gravity = Gravity.CENTER|Gravity.CENTER;
            if(!animated){
            	layoutParams.windowAnimations = android.R.style.Animation;
            }
            // Flags are assigned rather than OR-ed, so they replace whatever the params held.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            		WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            
            // With the defaults here (windowType -1, interactive and notFocusable false), the else
            // branch adds FLAG_NOT_FOCUSABLE, giving KEEP_SCREEN_ON | LAYOUT_IN_SCREEN |
            // NOT_FOCUSABLE.
            if(windowType == 0 || windowType == 1){
            	layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            	if(EmuiUtils.isEmui4Or5()){//EMUI 4.x, EMUI 5.0
            		layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            	}
			} else {
	            if(interactive){
	            	layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
	            			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	            			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
	            }else if(!notFocusable){
	            	layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	            }
			}

            initialized = true;
            result = true;
	    }catch(Exception e){
	    	// A failure leaves initialized false, so the next show retries, and toastTn may still
	    	// be null.
	    	e.printStackTrace();
	    }
	    
	    return result;
	}
	
    public boolean show(View anchor){
    	boolean success = false;
    	// When already showing, this result is returned as is, so a repeat call returns true
    	// without replacing the view.
    	success = prepareWindow();
    	
    	if(!showing){
	    	toast.setView(anchor);
	    	   
	    	try {
	            // If prepareWindow failed, toastTn is null and this throws, which the catch turns
	            // into false.
	            Field fNextView = toastTn.getClass().getDeclaredField("mNextView");
	            fNextView.setAccessible(true);
            	fNextView.set(toastTn, toast.getView());  
	            showMethod.invoke(toastTn);   
	            showing = true;  
	            anchorView = anchor;

            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }   
    	}
    	
    	return success;
    }
    
    public void hide(){  
        try {
        	if(showing){
        		if(anchorView != null){
        			// The anchor is hidden at once and made visible again 100 ms later, so the
        			// same view is visible for a later show. The Runnable reads the field, not a
        			// copy of it.
        			anchorView.setVisibility(View.INVISIBLE);
        			anchorView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(anchorView !=  null){
								anchorView.setVisibility(View.VISIBLE);
								anchorView = null;
							}
						}
					}, 100);
        		}
        		
        		hideMethod.invoke(toastTn);  
        		  	
	        	// Cleared only after the hide call returns. If invoke throws, showing stays true
	        	// and show will not add a view again.
	        	showing = false;
        	}
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
}
