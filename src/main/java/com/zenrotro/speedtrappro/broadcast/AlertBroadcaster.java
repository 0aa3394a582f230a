package com.zenrotro.speedtrappro.broadcast;

import android.content.Context;
import android.content.Intent;

import com.zenrotro.speedtrappro.SpeedTrap;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts alert and update events to the companion apps installed on the device.
 */
public class AlertBroadcaster {
  /**
   * List the package names of the companion apps installed on the device.
   *
   * @param context the calling context
   *
   * @return the list of the installed packages
   */
  public static List<String> getInstalledAlertApps(Context context) {
    List<String> list = new ArrayList<>();
    String autospeedtrap = "com.zenrotro.autospeedtrap";
    try {
      context.getPackageManager().getApplicationInfo(autospeedtrap, 0);
      list.add(autospeedtrap);
    } catch (Exception ignored) {
    }
    String automatespeedtrap = "com.zenrotro.automatespeedtrap";
    try {
      context.getPackageManager().getApplicationInfo(automatespeedtrap, 0);
      list.add(automatespeedtrap);
    } catch (Exception ignored) {
    }
    return list;
  }

  /**
   * Broadcast a "performed update" to every installed companion app.
   *
   * @param context the calling context
   */
  public static void broadcastUpdatePerformed(Context context) {
    for (String pkg : getInstalledAlertApps(context)) {
      Intent intent = new Intent();
      intent.setPackage(pkg);
      intent.setAction("com.zenrotro.action.UPDATE_PERFORMED");
      context.sendBroadcast(intent);
    }
  }

  public static boolean isAlertAppInstalled(Context context) {
    try {
      context.getPackageManager().getApplicationInfo("com.zenrotro.autospeedtrap", 0);
    } catch (Exception e) {
      try {
        context.getPackageManager().getApplicationInfo("com.zenrotro.automatespeedtrap", 0);
      } catch (Exception e1) {
        return false;
      }
    }
    return true;
  }

  public static void broadcastAlertRaised(Context context, int distance, SpeedTrap trap) {
    for (String pkg : getInstalledAlertApps(context)) {
      Intent intent = new Intent();
      intent.setAction("com.zenrotro.action.ALERT_RAISED");
      intent.putExtra("distance", distance);
      intent.putExtra("category", trap.getCategoryLabel(context));
      intent.putExtra("speed", trap.getSpeedLimit());
      intent.setPackage(pkg);
      if (trap.isValid()) {
        intent.putExtra("direction", trap.getDirection());
        intent.putExtra("dirtype", trap.getDirType());
      }
      context.sendBroadcast(intent);
    }
  }

  public static void broadcastAlertCeased(Context context) {
    for (String pkg : getInstalledAlertApps(context)) {
      Intent intent = new Intent();
      intent.setAction("com.zenrotro.action.ALERT_CEASED");
      intent.setPackage(pkg);
      context.sendBroadcast(intent);
    }
  }
}
