package app.map.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.ralmerel.fieldmate.ui.SplitterView;

/**
 * Action that swaps one pane of a SplitterView inside the LinearLayout held in handleView: mode 0
 * replaces topView, any other mode replaces bottomView, each time applying the splitter's stored
 * layout params for that pane.
 */
public final class ViewSwapAction implements Action {
    public final int mode;
    public final SplitterView splitter;
    public final View newView;

    public ViewSwapAction(SplitterView splitter, View newView, int mode) {
        this.mode = mode;
        this.splitter = splitter;
        this.newView = newView;
    }

    @Override
    public void execute() {
        LinearLayout parent;
        TableLayout.LayoutParams lp;
        View oldView;
        View newView;

        switch (mode) {
            case 0:
                parent = (LinearLayout) splitter.handleView;
                lp = splitter.topLayoutParams;
                newView = this.newView;
                newView.setLayoutParams(lp);
                oldView = splitter.topView;

                // The old view is removed before the new one is added. The new top view goes in at
                // index 0 so it stays first, and the splitter's reference is updated so a later
                // swap removes the right child.
                parent.removeView(oldView);
                parent.addView(newView, 0);
                splitter.topView = newView;
                break;
            default:
                parent = (LinearLayout) splitter.handleView;
                lp = splitter.bottomLayoutParams;
                newView = this.newView;
                newView.setLayoutParams(lp);
                oldView = splitter.bottomView;

                parent.removeView(oldView);
                // With no index the new bottom view is appended as the last child.
                parent.addView(newView);
                splitter.bottomView = newView;
                break;
        }
    }
}
