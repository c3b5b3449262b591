/*
 * After the observed work completes, runs network check task 0 on the UI thread of the current
 * activity, if there is one. Errors are only printed.
 */
package app.map.dialog;

import android.app.Activity;

import io.reactivex.rxjava3.observers.DisposableCompletableObserver;
import app.ui.AppManager;

public final class MapTileCompleteObserver extends DisposableCompletableObserver {
   @Override
   public void onComplete() {
      Activity activity = AppManager.instance.activity;
      if (activity != null) {
         activity.runOnUiThread(new NetworkCheckRunnable(0));
      }

   }

   @Override
   public void onError(Throwable e) {
      e.printStackTrace();
   }
}
