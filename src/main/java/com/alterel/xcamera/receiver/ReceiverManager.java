/*
 * Keeps one process-wide list of dialog listeners and one broadcast receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS. The receiver is registered when a listener is added and
 * unregistered when the list empties. Its own listener copies the list under lock and forwards
 * each dialog callback to every non-null entry. The list is guarded by its own lock and the
 * receiver field by the manager instance.
 */
package com.alterel.xcamera.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ReceiverManager {
    private Context context = null;
    private static ReceiverManager instance = null;

    private ReceiverManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later contexts are ignored.
     */
    public static final ReceiverManager getInstance(Context context) {
        // Double-checked locking, so only the first call pays for the lock.
        if (instance == null) {
            synchronized (ReceiverManager.class) {
                if (instance == null) {
                    instance = new ReceiverManager(context);
                }
            }
        }

        return instance;
    }

    private SystemDialogReceiver receiver = null;
    private final List<ReceiverListener> listeners = new ArrayList<>();

    /**
     * A duplicate listener is not added again; registerReceiver does nothing while a receiver
     * already exists.
     */
    public void addListener(ReceiverListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }

            registerReceiver();
        }
    }

    /**
     * The receiver is unregistered whenever tmpSize ends at 0, that is when the list is empty
     * after removal or the argument is null.
     */
    public void removeListener(ReceiverListener listener) {
        int tmpSize = 0;
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
                tmpSize = listeners.size();
            }
        }

        if (tmpSize <= 0) {
            unregisterReceiver();
        }
    }

    private void registerReceiver() {
        if (receiver == null) {
            synchronized (this) {
                if (receiver == null) {
                    receiver = new SystemDialogReceiver();
                    receiver.setListener(new ReceiverListener() {
                        // Copies the list under its lock, so listeners may add or remove
                        // themselves during a callback; it returns null when the list is empty.
                        private List<ReceiverListener> snapshotListeners() {
                            List<ReceiverListener> list = null;
                            synchronized (listeners) {
                                if (listeners.size() > 0) {
                                    list = new ArrayList<>(listeners);
                                }
                            }

                            return list;
                        }

                        @Override
                        public void onDialogClosed() {
                            List<ReceiverListener> list = snapshotListeners();
                            if (list != null) {
                                for (ReceiverListener item: list) {
                                    if (item != null) {
                                        item.onDialogClosed();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onDialogEvent() {
                            List<ReceiverListener> list = snapshotListeners();
                            if (list != null) {
                                for (ReceiverListener item: list) {
                                    if (item != null) {
                                        item.onDialogEvent();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onDialogAction() {
                            List<ReceiverListener> list = snapshotListeners();
                            if (list != null) {
                                for (ReceiverListener item: list) {
                                    if (item != null) {
                                        item.onDialogAction();
                                    }
                                }
                            }
                        }
                    });

                    try {
                        IntentFilter filter = new IntentFilter(
                                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        context.registerReceiver(receiver, filter);

                    } catch (Exception e) {
                        e.printStackTrace();
                        receiver = null;
                    }
                }
            }
        }
    }

    /**
     * The field is cleared even if unregistering throws, so a later addListener registers a new
     * receiver.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            synchronized (this) {
                if (receiver != null) {
                    try {
                        context.unregisterReceiver(receiver);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    receiver = null;
                }
            }
        }
    }
}
