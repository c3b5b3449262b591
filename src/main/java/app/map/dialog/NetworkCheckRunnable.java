/*
 * Runnable whose task id chooses the work it does. Task 0 posts a translated ToastMessage on the
 * default EventBus when no network is usable.
 */
package app.map.dialog;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.compat.FontCompatBase;
import org.greenrobot.eventbus.EventBus;
import app.map.ToastMessage;
import app.ui.AppManager;

/**
 * taskId 0 warns when no connected network exists. Any other id does nothing.
 */
public final class NetworkCheckRunnable implements Runnable {
   public final int taskId;

   public NetworkCheckRunnable(int taskId) {
      this.taskId = taskId;
   }

   @Override
   public final void run() {
      switch(this.taskId) {
      case 0: {
         // getActiveNetworkInfo returns null when no network is active, so both a missing network
         // and one that is not connected produce the warning.
         NetworkInfo activeNetworkInfo = ((ConnectivityManager) AppManager.instance.appService.getSystemService("connectivity")).getActiveNetworkInfo();
         if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Network is disabled. Enable network in Android settings to load map tiles"), 8000, 1));
         }
         break;
      }
      default:
         break;
      }

   }
}
