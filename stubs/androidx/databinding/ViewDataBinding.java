// Stand-in for the androidx data binding runtime (androidx.databinding:databinding-runtime), which no
// registry here serves: a binding holds the views of one inflated layout, found by their ids.
package androidx.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding {
    private final View mRoot;

    protected ViewDataBinding(View root) {
        this.mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    /** Runs the binding's expressions; the bindings here have none beyond their views. */
    protected abstract void executeBindings();

    public void requestRebind() {
        executeBindings();
    }

    /**
     * Fills bindings with the root (index 0 when isRoot) and every view below it whose id
     * viewsWithIds maps to an index.
     */
    public static void mapBindings(View root, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        if (isRoot) {
            bindings[0] = root;
        }
        int id = root.getId();
        if (id != View.NO_ID && viewsWithIds != null && viewsWithIds.indexOfKey(id) >= 0) {
            bindings[viewsWithIds.get(id)] = root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
