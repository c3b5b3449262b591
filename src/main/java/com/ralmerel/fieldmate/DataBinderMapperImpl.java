/*
 * Turns an inflated fragment root view into its data-binding object. getDataBinder maps the layout
 * resource id to a small internal code through INTERNAL_LAYOUT_ID_LOOKUP. It then uses the root
 * view's tag, a string naming the resource folder and layout, to choose the binding class: the
 * about binding, or one of three home variants for tablet landscape, landscape and default. Each
 * branch collects views into an eleven-slot array and builds the binding from typed slots. It then
 * stores the binding on the view under R.id.dataBinding and requests a first rebind.
 */
package com.ralmerel.fieldmate;

import binding.AboutFragmentBinding;
import binding.HomeFragmentBinding;
import binding.HomeLandFragmentBinding;
import binding.HomeTabletLandFragmentBinding;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Internal codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 is
     * left to mean an unknown layout.
     */
    private static final int LAYOUT_FRAGMENTABOUT = 1;
    private static final int LAYOUT_FRAGMENTHOME = 2;
    /**
     * A capacity of 2 matches the two entries added in the static block below.
     */
    public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_about, LAYOUT_FRAGMENTABOUT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home, LAYOUT_FRAGMENTHOME);
    }

    @Override
    public ViewDataBinding getDataBinder(View view, int layoutId) {
        // Example: R.layout.fragment_home yields 2 and leads into the home branch; an id missing
        // from the table yields 0, skips the switch and ends at the null return.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // A known layout whose root carries no tag cannot be matched to a variant, so this
            // throws instead of guessing.
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_FRAGMENTABOUT: {
                    // Tags are matched by exact string equality; any other folder or layout name
                    // falls through to the IllegalArgumentException after the checks.
                    if ("layout/fragment_about_0".equals(tag)) {
                        Object[] bindings = new Object[11];
                        // Each slot index is fixed by the layout, so a slot that holds a view of
                        // another type fails its cast below with a ClassCastException.
                        ViewDataBinding.mapBindings(view, bindings, AboutFragmentBinding.sViewsWithIds, true);
                        // bindings[1] is type-checked but not passed to the binding
                        TextView unboundText = (TextView) bindings[1];
                        AboutFragmentBinding binding = new AboutFragmentBinding(view,
                                (TextView) bindings[3], (TextView) bindings[5], (TextView) bindings[4],
                                (ListView) bindings[8], (ImageView) bindings[9], (TextView) bindings[10],
                                (TextView) bindings[7], (TextView) bindings[6], (TextView) bindings[2]);
                        // mDirtyFlags is first set to all bits with -1L and then to 1L under the
                        // binding's lock, so requestRebind runs with only the lowest bit set.
                        binding.mDirtyFlags = -1L;
                        ((RelativeLayout) bindings[0]).setTag(null);
                        // The root tag has just been cleared of its layout path. The binding is
                        // then stored on the view under key R.id.dataBinding.
                        view.setTag(R.id.dataBinding, binding);
                        synchronized (binding) {
                            binding.mDirtyFlags = 1L;
                        }
                        binding.requestRebind();
                        return binding;
                    }
                    throw new IllegalArgumentException("The tag for fragment_about is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTHOME: {
                    // This tag comes from the smallest-width 600dp landscape folder. The three
                    // home variants share the same slot positions and constructor argument order
                    // but differ in binding class and in the sViewsWithIds table passed to
                    // mapBindings.
                    if ("layout-sw600dp-land/fragment_home_0".equals(tag)) {
                        Object[] bindings = new Object[11];
                        ViewDataBinding.mapBindings(view, bindings, HomeTabletLandFragmentBinding.sViewsWithIds, true);
                        HomeTabletLandFragmentBinding binding = new HomeTabletLandFragmentBinding(view,
                                (ScrollView) bindings[3], (TextView) bindings[4], (TextView) bindings[10],
                                (ImageView) bindings[2], (FrameLayout) bindings[9], (TextView) bindings[5],
                                (TextView) bindings[6], (TextView) bindings[7], (TextView) bindings[8],
                                (TextView) bindings[1]);
                        // Same setup sequence as the about branch: mark dirty, clear the root tag,
                        // store the binding on the view, then rebind.
                        binding.mDirtyFlags = -1L;
                        ((RelativeLayout) bindings[0]).setTag(null);
                        view.setTag(R.id.dataBinding, binding);
                        synchronized (binding) {
                            binding.mDirtyFlags = 1L;
                        }
                        binding.requestRebind();
                        return binding;
                    }
                    // Tag for the plain landscape folder, without the smallest-width qualifier.
                    if ("layout-land/fragment_home_0".equals(tag)) {
                        Object[] bindings = new Object[11];
                        ViewDataBinding.mapBindings(view, bindings, HomeLandFragmentBinding.sViewsWithIds, true);
                        HomeLandFragmentBinding binding = new HomeLandFragmentBinding(view,
                                (ScrollView) bindings[3], (TextView) bindings[4], (TextView) bindings[10],
                                (ImageView) bindings[2], (FrameLayout) bindings[9], (TextView) bindings[5],
                                (TextView) bindings[6], (TextView) bindings[7], (TextView) bindings[8],
                                (TextView) bindings[1]);
                        binding.mDirtyFlags = -1L;
                        ((RelativeLayout) bindings[0]).setTag(null);
                        view.setTag(R.id.dataBinding, binding);
                        synchronized (binding) {
                            binding.mDirtyFlags = 1L;
                        }
                        binding.requestRebind();
                        return binding;
                    }
                    // Tag for the unqualified default layout folder.
                    if ("layout/fragment_home_0".equals(tag)) {
                        Object[] bindings = new Object[11];
                        ViewDataBinding.mapBindings(view, bindings, HomeFragmentBinding.sViewsWithIds, true);
                        HomeFragmentBinding binding = new HomeFragmentBinding(view,
                                (ScrollView) bindings[3], (TextView) bindings[4], (TextView) bindings[10],
                                (ImageView) bindings[2], (FrameLayout) bindings[9], (TextView) bindings[5],
                                (TextView) bindings[6], (TextView) bindings[7], (TextView) bindings[8],
                                (TextView) bindings[1]);
                        binding.mDirtyFlags = -1L;
                        ((RelativeLayout) bindings[0]).setTag(null);
                        view.setTag(R.id.dataBinding, binding);
                        synchronized (binding) {
                            binding.mDirtyFlags = 1L;
                        }
                        binding.requestRebind();
                        return binding;
                    }
                    // Reached for a fragment_home root whose tag matches none of the three folder
                    // names.
                    throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
                }
            }
        }
        // Only unknown layout ids get here, because each known code either returns a binding or
        // throws.
        return null;
    }
}
