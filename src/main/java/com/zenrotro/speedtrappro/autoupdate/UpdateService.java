/*
 * Imports a list of files into the POI database in the background, with the file type and category
 * passed as enum ordinals in int extras. onCreate prepares the database and notification builders
 * that onHandleWork relies on. After validating the extras, the service shows a progress
 * notification and runs the importer chosen by file type. It then clears the progress and posts an
 * error notification only on failure. Companion apps are told an update happened whether or not
 * the import succeeded.
 */
package com.zenrotro.speedtrappro.autoupdate;

import static com.zenrotro.speedtrappro.notification.NotificationChannels.ChannelType.PERM_CHANNEL;
import static com.zenrotro.speedtrappro.notification.NotificationChannels.ChannelType.UPDATE_CHANNEL;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.SpeedTrap;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.broadcast.AlertBroadcaster;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;
import com.zenrotro.speedtrappro.notification.NotificationChannels;

import java.util.ArrayList;

/**
 * PoiDatabase updating service. Imports the files listed in an update broadcast into the
 * database.
 */
public class UpdateService extends JobIntentService {
  private NotificationManager notificationManager;
  private NotificationCompat.Builder progressBuilder;
  private NotificationCompat.Builder resultBuilder;
  private Resources resources;
  private PoiDatabase database;

  static void startWork(Context context, @NonNull Intent intent) {
    // Job id 1001 keeps this work separate from ProviderService, which uses 1000.
    enqueueWork(context, UpdateService.class, 1001, intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    database = SpeedTrapPro.fromContext(getApplication()).getPoiDatabase();
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannels.createChannel(this, PERM_CHANNEL);
    NotificationChannels.createChannel(this, UPDATE_CHANNEL);
    progressBuilder = new NotificationCompat.Builder(this, UPDATE_CHANNEL.getId());
    progressBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
    // Unlike in ProviderService, the progress notification here is ongoing, so the user cannot
    // dismiss it while the import runs.
    progressBuilder.setOngoing(true);
    progressBuilder.setProgress(0, 0, true);
    resultBuilder = new NotificationCompat.Builder(this, PERM_CHANNEL.getId());
    resultBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
    resultBuilder.setAutoCancel(true);
    resources = getResources();
  }

  private void notifyOutcome(boolean result, TrapType category) {
    notificationManager.cancel(90);
    if (!result) {
      notificationManager.notify(category.ordinal() + 100, resultBuilder.build());
    }
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    int rawFileType = intent.getIntExtra("com.zenrotro.speedtrappro.FILE_TYPE", -1);
    int rawCategory = intent.getIntExtra("com.zenrotro.speedtrappro.CATEGORY", -1);
    ArrayList<Uri> paths = intent.getParcelableArrayListExtra(
        "com.zenrotro.speedtrappro.PATHS");
    // Ordinals are bounds-checked before indexing values(), so a missing extra (-1) or an
    // out-of-range number simply ends the work; for example, file type 4 maps to TXT and 5 is
    // rejected.
    if (rawFileType < 0 || rawCategory < 0 ||
        rawFileType >= FileType.values().length ||
        rawCategory >= TrapType.values().length ||
        paths == null) return;
    FileType fileType = FileType.values()[rawFileType];
    TrapType category = TrapType.values()[rawCategory];
    UpdateTask updateTask;
    progressBuilder.setContentTitle(
        resources.getString(R.string.update_notif_title, SpeedTrap
            .categoryLabelFor(getApplicationContext(), category)));
    resultBuilder.setContentTitle(
        resources.getString(R.string.update_notif_title, SpeedTrap
            .categoryLabelFor(getApplicationContext(), category)));
    resultBuilder.setContentText(resources.getString(R.string.update_notif_error));
    notificationManager.cancel(category.ordinal() + 100);
    // Below Android O the progress notification is attached through startForeground under the same
    // id 90 that notifyOutcome cancels; on newer versions it is posted as a plain notification.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      startForeground(90, progressBuilder.build());
    } else {
      notificationManager.notify(90,
          progressBuilder.build());
    }
    // Each importer receives the full path list with source deletion enabled.
    switch (fileType) {
      case TXT:
        updateTask = new CsvImporter(database, category, this, true, paths);
        break;
      case TSV:
        updateTask = new TsvImporter(database, category, this, true, paths);
        break;
      case CSV:
        updateTask = new CsvUpdateTask(database, category, this, true, paths);
        break;
      case KML:
        updateTask = new XmlUpdateTask(database, category, this, true, paths);
        break;
      case ASC:
        updateTask = new AscImporter(database, category, this, true, paths);
        break;
      default:
        notifyOutcome(false, category);
        return;
    }
    try {
      updateTask.execute();
    } catch (UpdateException ignored) {
      notifyOutcome(false, category);
      return;
    } finally {
      // Runs on both success and failure, so companion apps are notified after every attempted
      // import; on failure the error notification has already been posted.
      AlertBroadcaster.broadcastUpdatePerformed(this);
    }
    notifyOutcome(true, category);
  }

  /**
   * Constants are looked up by ordinal, so their order must match the numbers senders put in the
   * file type extra.
   */
  public enum FileType {
    ASC,
    CSV,
    KML,
    TSV,
    TXT
  }
}
