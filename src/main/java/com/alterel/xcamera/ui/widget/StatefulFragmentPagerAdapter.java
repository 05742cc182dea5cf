/*
 * A PagerAdapter that keeps one Fragment per position. When a page is destroyed, it keeps that
 * fragment's saved instance state, so a rebuilt fragment at that position starts from it. Two
 * position-indexed lists, padded with nulls, hold the live fragments and the saved states.
 * instantiateItem and destroyItem queue adds and removes in one lazily opened transaction, which
 * finishUpdate commits and executes. setPrimaryItem moves menu visibility and the user-visible
 * hint to the current page, and saveState and restoreState carry both lists through a Bundle.
 */
package com.alterel.xcamera.ui.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.alterel.xcamera.util2.Logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 每个 item 都是一个 fragment，被销毁的 fragment 会保存其状态；
 */
public abstract class StatefulFragmentPagerAdapter extends PagerAdapter {
	/**
	 * Used for every transaction, for saving and putting fragment state, and for restoring
	 * fragments by key.
	 */
	private final FragmentManager fragmentManager;
	/**
	 * The transaction shared by instantiateItem and destroyItem until finishUpdate commits it;
	 * null when nothing is pending.
	 */
	private FragmentTransaction   curTransaction = null;

	// save fragment state, time to destroy it
	private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();

	// real cached fragments;
	private ArrayList<Fragment> fragments = new ArrayList<>();
	/**
	 * The page currently marked visible, compared by identity in setPrimaryItem.
	 */
	private Fragment curPrimary = null;

	public StatefulFragmentPagerAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Return the Fragment associated with a specified position.
	 * 根据 position 构造相应的 Fragment；
	 */
	public abstract Fragment getItem(int position);

	/**
	 * Nothing happens here, because the transaction is opened lazily on the first add or remove.
	 */
	@Override
	public void startUpdate(ViewGroup container) {
	}

	/**
	 * Make a new Fragment, and add it to the pending transaction.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// A cached fragment is returned as is, without touching the transaction.
		if (fragments.size() > position) {
			Fragment f = fragments.get(position);
			if (f != null) {
				return f;
			}
		}

		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}

		// get new instance
		Fragment fragment = getItem(position);
		// The saved state must be set before the fragment is added, while it is not yet attached.
		if (savedStates.size() > position) {
			Fragment.SavedState savedState = savedStates.get(position);
			if (savedState != null) {
				fragment.setInitialSavedState(savedState);
			}
		}

		// Pads with nulls so set works at any position; e.g. size 1 and position 3 adds three
		// nulls.
		while (fragments.size() <= position) {
			fragments.add(null);
		}

		// New pages start hidden; setPrimaryItem turns on the current one.
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		// save fragment;
		fragments.set(position, fragment);
		curTransaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}
		// save fragment state;
		while (savedStates.size() <= position) {
			savedStates.add(null);
		}
		// A fragment that is not added has no state to save, so null is stored, which also drops
		// any older state in that slot.
		if (position < savedStates.size()) {
			savedStates.set(position
					, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
		}
		// Clearing the slot makes the next instantiateItem build a new fragment from the saved
		// state.
		if (position < fragments.size()) {
			fragments.set(position, null);
		}
		curTransaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != curPrimary) {
			if (curPrimary != null) {
				curPrimary.setMenuVisibility(false);
				curPrimary.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			curPrimary = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		// Nothing is committed once the manager is destroyed. commitAllowingStateLoss lets the
		// commit go through after the host saved its state, and executePendingTransactions creates
		// the views before isViewFromObject is asked.
		if (curTransaction != null && !fragmentManager.isDestroyed()) {
			curTransaction.commitAllowingStateLoss();
			curTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = null;
		// Returns null when there are no saved states and no added fragments.
		if (savedStates.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] states = new Fragment.SavedState[savedStates.size()];
			savedStates.toArray(states);
			state.putParcelableArray("states", states);
		}
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			// Only added fragments are written, since putFragment stores a reference the manager
			// must hold. Each goes under f plus its position, e.g. f2.
			if (fragment != null && fragment.isAdded()) {
				if (state == null) {
					state = new Bundle();
				}
				String key = "f" + i;
				fragmentManager.putFragment(state, key, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		Logger.log("restoreState");
		// A null state leaves both lists untouched.
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			Parcelable[] fss = bundle.getParcelableArray("states");
			// clear all fragment states;
			savedStates.clear();
			fragments.clear();
			if (fss != null) {
				for (int i = 0; i < fss.length; i++) {
					savedStates.add((Fragment.SavedState) fss[i]);
				}
			}
			Iterator<String> keys = bundle.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				// The states key does not start with f, so only fragment keys reach the parse; f3
				// restores to position 3.
				if (key.startsWith("f")) {
					int index = Integer.parseInt(key.substring(1));
					Fragment fragment = fragmentManager.getFragment(bundle, key);
					if (fragment != null) {
						while (fragments.size() <= index) {
							fragments.add(null);
						}
						// Only menu visibility is reset here; the user-visible hint is left as the
						// restored fragment has it.
						fragment.setMenuVisibility(false);
						fragments.set(index, fragment);
					} else {
						Log.w("FragmentStatePageAdpter", "Bad fragment at key " + key);
					}
				}
			}
		}
	}

	/**
	 * Drops the cached fragments and states without removing anything from the FragmentManager.
	 */
	public void clearSavedState() {
		savedStates.clear();
		fragments.clear();
	}
}
