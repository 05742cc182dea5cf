package com.alterel.xcamera.ui.fragment;

import android.app.Activity;
import android.app.Fragment;

import com.alterel.xcamera.ui.activity.PaintFlags;

/**
 * Base of the app's fragments. close() and exit() mark the fragment as finished; subclasses remove
 * themselves and release what they hold.
 */
public class BaseFragment extends Fragment {

    private boolean finished = false;

    private boolean released = false;

    public void close() {
        finished = true;
    }

    public void exit() {
        close();
    }

    /**
     * Called when the fragment's panel is hidden; subclasses add their own work.
     */
    public void hide() {
    }

    /**
     * True once closed, while being removed, or when the host is gone or finishing.
     */
    public boolean isFinished() {
        Activity activity = getActivity();
        return finished || isRemoving() || activity == null || activity.isFinishing();
    }

    public boolean isRecycledAndExit() {
        return isFinished() || released;
    }

    /**
     * The same display flag the host activities read (BaseCameraActivity.isDisplayFixed).
     */
    public boolean isDisplayFixed() {
        return PaintFlags.isUndoEnabled();
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        released = true;
    }
}
