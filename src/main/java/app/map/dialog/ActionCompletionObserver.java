/*
 * Completable observer whose kind chooses what happens once the observed work completes. Kinds 0,
 * 1 and 2 post a TaskRunnable carrying this observer, with ids 5, 6 and 7, to the UI thread of the
 * current activity. Any other kind posts id 8 with the payload, and only while the location
 * tracker is recording. Nothing is posted when no activity is set, and errors are only printed for
 * every kind.
 */
package app.map.dialog;

import android.app.Activity;

import io.reactivex.rxjava3.observers.DisposableCompletableObserver;

import app.dispatch.TaskRunnable;
import app.ui.AppManager;

public final class ActionCompletionObserver extends DisposableCompletableObserver {
   public final int kind;
   public final Object payload;

   public ActionCompletionObserver(Object payload, int kind) {
      super();
      this.kind = kind;
      this.payload = payload;
   }

   @Override
   public void onComplete() {
      switch(this.kind) {
      case 0: {
         Activity activity = AppManager.instance.activity;
         if (activity != null) {
            activity.runOnUiThread(new TaskRunnable(this, 5));
         }
         break;
      }
      case 1: {
         Activity activity = AppManager.instance.activity;
         if (activity != null) {
            activity.runOnUiThread(new TaskRunnable(this, 6));
         }
         break;
      }
      case 2: {
         Activity activity = AppManager.instance.activity;
         if (activity != null) {
            activity.runOnUiThread(new TaskRunnable(this, 7));
         }
         break;
      }
      default:
         if (AppManager.instance.locationTracker.isRecording()) {
            Activity activity = AppManager.instance.activity;
            if (activity != null) {
               // The payload must be a String for this kind, or the cast throws
               // ClassCastException.
               activity.runOnUiThread(new TaskRunnable((String) this.payload, 8));
            }
         }
      }

   }

   @Override
   public void onError(Throwable e) {
      switch(this.kind) {
      case 0:
         e.printStackTrace();
         break;
      case 1:
         e.printStackTrace();
         break;
      case 2:
         e.printStackTrace();
         break;
      default:
         e.printStackTrace();
      }

   }
}
