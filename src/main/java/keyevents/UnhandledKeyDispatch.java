/*
 * Gives views' unhandled-key listeners a first look at a key event below API 28.
 * dispatchBeforeCallback scans the shared registry of views, isUnder limits the scan to views
 * inside root, and offer runs one view's listeners. When a key-down is taken, the consuming view
 * is recorded in root's tag so that a later event for that key code can be routed to the same
 * view.
 */
package keyevents;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.ralmerel.fieldmate.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ViewCompat's unhandled-key dispatch before the window callback
 * (dispatchUnhandledKeyEventBeforeCallback, package-private in androidx.core).
 */
public final class UnhandledKeyDispatch {
    /**
     * This is the same list object as UnhandledKeyEventManager.viewsWithListeners, so a view added
     * under either name is seen under both.
     */
    public static final ArrayList<WeakReference<View>> viewRegistry = UnhandledKeyEventManager.viewsWithListeners;

    private UnhandledKeyDispatch() {
    }

    /**
     * Below API 28, offers the event to the listeners of the registered views under root, last
     * registered first. A view whose listener takes a key-down keeps that key code captured in
     * root's UnhandledKeyEventManager. Returns whether a listener took the event.
     */
    public static boolean dispatchBeforeCallback(View root, KeyEvent event) {
        // From API 28 on, this path does nothing and reports the event as not taken.
        if (Build.VERSION.SDK_INT >= 28) return false;
        View consumer = null;
        // The registry is a shared static list, so it is locked while it is walked.
        synchronized (viewRegistry) {
            // The scan walks from the end, so the view registered last is asked first, and it
            // stops at the first view that takes the event.
            for (int i = viewRegistry.size() - 1; i >= 0 && consumer == null; i--) {
                View view = viewRegistry.get(i).get();
                // Cleared weak references and detached views are skipped; views outside root's
                // subtree never see the event.
                if (view != null && view.isAttachedToWindow() && isUnder(view, root) && offer(view, event)) {
                    consumer = view;
                }
            }
        }
        if (consumer == null) return false;
        // Only key-downs of non-modifier keys are captured. Modifier keys and other actions are
        // still reported as taken, but nothing is recorded for them.
        if (event.getAction() == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(event.getKeyCode())) {
            // The manager is created on root's tag the first time it is needed, and its map is
            // likewise created only when first used.
            UnhandledKeyEventManager storage = (UnhandledKeyEventManager) root.getTag(R.id.tag_unhandled_key_event_manager);
            if (storage == null) {
                storage = new UnhandledKeyEventManager();
                root.setTag(R.id.tag_unhandled_key_event_manager, storage);
            }
            if (storage.capturedKeyViews == null) {
                storage.capturedKeyViews = new SparseArray<>();
            }
            // A later key-down for the same key code replaces the earlier entry. The view is held
            // weakly, so recording it does not keep it alive.
            storage.capturedKeyViews.put(event.getKeyCode(), new WeakReference<>(consumer));
        }
        return true;
    }

    private static boolean isUnder(View view, View root) {
        // Walks up the parent chain. It stops with false at the first parent that is not a View,
        // such as the window's root parent, so a view in another window never matches.
        for (Object v = view; v != null; v = ((View) v).getParent()) {
            if (v == root) return true;
            if (!(v instanceof View)) return false;
        }
        return false;
    }

    private static boolean offer(View view, KeyEvent event) {
        ArrayList<?> listeners = (ArrayList<?>) view.getTag(R.id.tag_unhandled_key_listeners);
        if (listeners == null) return false;
        // Listeners are tried from the one added last, and the first that returns true ends the
        // search.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (((ViewCompat.OnUnhandledKeyEventListenerCompat) listeners.get(i)).onUnhandledKeyEvent(view, event)) {
                return true;
            }
        }
        return false;
    }
}
