/*
 * Manages the shared state of the camera screens: whether the activity is resumed, a UsageCounter
 * hold from onStart to onStop, and device rotation snapped to 0, 90, 180 or 270. The snapped value
 * is kept in a static field, so every subclass instance reads the same last value through
 * getOrientation. Subclasses get onOrientationUpdated only when that value changes. Display flags
 * are stored in PaintFlags, and setDisplayFlags then calls the onDisplayFlagsChanged hook with the
 * same values.
 */
package com.alterel.xcamera.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;

import com.alterel.xcamera.UsageCounter;

public class BaseCameraActivity
  extends Activity
{
  /**
   * Static, so the last snapped orientation carries over between activity instances; it is 0 until
   * the first reading arrives.
   */
  private static int orientation;
  private OrientationChangeListener orientationListener;
  private boolean resumed = false;
  
  protected void onResume()
  {
    super.onResume();
    this.resumed = true;
  }
  
  protected void onPause()
  {
    this.resumed = false;
    super.onPause();
  }
  
  protected boolean isActivityResumed()
  {
    return this.resumed;
  }
  
  protected void onStart()
  {
    // The acquire here is paired with the release in onStop. The listener is enabled only if
    // ensureOrientationListener ran before onStart, for example from onCreate; otherwise no
    // orientation events arrive.
    super.onStart();
    UsageCounter.getInstance().acquire();
    enableOrientationListener();
  }
  
  protected void onStop()
  {
    super.onStop();
    UsageCounter.getInstance().release();
    disableOrientationListener();
  }
  
  protected void onReady() {}
  
  protected void ensureOrientationListener()
  {
    if (this.orientationListener == null) {
      this.orientationListener = new OrientationChangeListener(this, 3);
    }
  }
  
  private void enableOrientationListener()
  {
    if ((this.orientationListener != null) && (this.orientationListener.canDetectOrientation())) {
      this.orientationListener.enable();
    }
  }
  
  protected void disableOrientationListener()
  {
    if ((this.orientationListener != null) && (this.orientationListener != null)) {
      this.orientationListener.disable();
    }
  }
  
  protected void resetDisplay()
  {
    PaintFlags.reset();
  }
  
  protected boolean isDisplayFixed()
  {
    return PaintFlags.isUndoEnabled();
  }
  
  protected boolean isDisplayLocked()
  {
    return PaintFlags.isRedoEnabled();
  }
  
  protected void setDisplayFlags(boolean paramBoolean1, boolean paramBoolean2)
  {
    // The flags are stored before the hook runs, so an override of onDisplayFlagsChanged already
    // sees the new state through isDisplayFixed and isDisplayLocked.
    PaintFlags.setFlags(paramBoolean1, paramBoolean2);
    onDisplayFlagsChanged(paramBoolean1, paramBoolean2);
  }
  
  protected void onDisplayFlagsChanged(boolean paramBoolean1, boolean paramBoolean2) {}
  
  protected int getOrientation()
  {
    return orientation;
  }
  
  protected void onOrientationUpdated(int paramInt) {}
  
  private class OrientationChangeListener
    extends OrientationEventListener
  {
    OrientationChangeListener(Context paramContext, int paramInt)
    {
      super(paramContext, paramInt);
    }
    
    public void onOrientationChanged(int paramInt)
    {
      // -1 means the angle is unknown, for example when the device lies flat, and the last
      // orientation is kept. Examples: 44 gives 89/90*90 = 0, 46 gives 90, and 350 gives 360 % 360
      // = 0.
      if (paramInt != -1)
      {
        // Snap to the nearest multiple of 90 degrees
        int i = (paramInt + 45) / 90 * 90 % 360;
        if (i != BaseCameraActivity.orientation)
        {
          BaseCameraActivity.orientation = i;
          BaseCameraActivity.this.onOrientationUpdated(BaseCameraActivity.orientation);
        }
      }
    }
  }
}
