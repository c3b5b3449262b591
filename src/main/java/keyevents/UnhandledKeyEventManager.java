package keyevents;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Per-view unhandled-key state kept in the view tag tag_unhandled_key_event_manager, as androidx.core's
 * ViewCompat.UnhandledKeyEventManager (package-private there) keeps it below API 28.
 */
public class UnhandledKeyEventManager {
    /** Views that carry unhandled-key listeners (tag_unhandled_key_listeners). */
    public static final ArrayList<WeakReference<View>> viewsWithListeners = new ArrayList<>();

    public WeakHashMap<View, Boolean> listenerViews;
    public SparseArray<WeakReference<View>> capturedKeyViews;
    public WeakReference<KeyEvent> lastKeyEvent;
}
