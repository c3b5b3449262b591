/*
 * When the dialog is shown, scrolls its dialog_scroll view back to the stored offset and then
 * installs a ScrollPositionListener that keeps writing new offsets into the same AtomicInteger.
 */
package app.map.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.ralmerel.fieldmate.R;

import java.util.concurrent.atomic.AtomicInteger;

public final class ScrollRestoreOnShowListener implements DialogInterface.OnShowListener {
   public final View view;
   public final AtomicInteger scrollOffset;

   public ScrollRestoreOnShowListener(View view, AtomicInteger scrollOffset) {
      this.view = view;
      this.scrollOffset = scrollOffset;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      // The layout must hold dialog_scroll as a NestedScrollView. A missing id gives a
      // NullPointerException, and another view type gives a ClassCastException.
      NestedScrollView scrollView = (NestedScrollView) this.view.findViewById(R.id.dialog_scroll);
      scrollView.scrollTo(0, this.scrollOffset.get());
      scrollView.setOnScrollChangeListener(new ScrollPositionListener(this.scrollOffset));
   }
}
