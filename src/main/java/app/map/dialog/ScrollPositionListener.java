/*
 * Writes each new vertical scroll offset into a shared AtomicInteger, so that
 * ScrollRestoreOnShowListener can scroll back to it the next time the dialog is shown.
 */
package app.map.dialog;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public final class ScrollPositionListener implements View.OnScrollChangeListener {
   public final AtomicInteger scrollY;

   public ScrollPositionListener(AtomicInteger scrollY) {
      this.scrollY = scrollY;
   }

   @Override
   public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
      this.scrollY.set(scrollY);
   }
}
