/*
 * Runs a single-file import in the background for provider update requests. The intent's data URI
 * is the file, its extension picks the importer, and a string extra names the trap category.
 * onCreate prepares the database and the two notification builders that onHandleWork fills in. A
 * progress notification under id 90 is shown while the import runs and cancelled afterwards, and a
 * per-category error notification is posted only on failure. Each importer is created with source
 * deletion enabled.
 */
package com.zenrotro.speedtrappro.autoupdate;

import static com.zenrotro.speedtrappro.notification.NotificationChannels.ChannelType.PERM_CHANNEL;
import static com.zenrotro.speedtrappro.notification.NotificationChannels.ChannelType.UPDATE_CHANNEL;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.SpeedTrap;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;
import com.zenrotro.speedtrappro.notification.NotificationChannels;

import java.util.ArrayList;

/**
 * Automatic PoiDatabase provider service.
 * Handles the {@code com.zenrotro.provider.UPDATE} action only.
 */
public class ProviderService extends JobIntentService {
  private PoiDatabase database;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder progressBuilder;
  private NotificationCompat.Builder resultBuilder;
  private Resources resources;

  /**
   * Removes the progress notification and, on failure only, posts the error notification under the
   * category ordinal plus 100, so each category has its own slot; success shows nothing.
   */
  private void notifyOutcome(boolean result, TrapType category) {
    notificationManager.cancel(90);
    if (!result) {
      notificationManager.notify(category.ordinal() + 100, resultBuilder.build());
    }
  }

  /**
   * Enqueue the given intent for this service.
   *
   * @param context the calling context
   * @param intent the intent
   */
  static void startWork(Context context, @NonNull Intent intent) {
    // Job id 1000 identifies this service's work to JobIntentService and differs from the 1001
    // used by UpdateService.
    enqueueWork(context, ProviderService.class, 1000, intent);
  }

  /**
   * Gets the database and creates the notification builders.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    database = SpeedTrapPro.fromContext(getApplication()).getPoiDatabase();
    notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannels.createChannel(this, UPDATE_CHANNEL);
    NotificationChannels.createChannel(this, PERM_CHANNEL);
    progressBuilder = new NotificationCompat.Builder(this, UPDATE_CHANNEL.getId());
    progressBuilder.setSmallIcon(android.R.drawable.stat_sys_upload);
    progressBuilder.setProgress(0, 0, true);
    resultBuilder = new NotificationCompat.Builder(this, PERM_CHANNEL.getId());
    resultBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
    resultBuilder.setAutoCancel(true);
    resources = getResources();
  }

  /**
   * Run the requested work.
   *
   * @param intent the intent
   */
  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    ArrayList<Uri> files = new ArrayList<>();
    TrapType category;
    final Uri url;
    String action = intent.getAction();
    url = intent.getData();
    // The category extra must be the exact name of a TrapType constant; an unknown name ends the
    // work without any notification.
    try {
      category = TrapType.valueOf(intent.getStringExtra(
          "com.zenrotro.provider.CATEGORY"));
    } catch (IllegalArgumentException e) {
      return; // cannot work on non-existent categories
    }
    if ("com.zenrotro.provider.UPDATE".equals(action)) {
      if (url != null) { // receive update
        progressBuilder.setContentTitle(resources.getString(R.string.update_notif_title,
            SpeedTrap.categoryLabelFor(getApplicationContext(), category)));
        resultBuilder.setContentTitle(resources.getString(R.string.update_notif_title,
            SpeedTrap.categoryLabelFor(getApplicationContext(), category)));
        // The result text is set to the error message up front because the result notification is
        // only shown on failure.
        resultBuilder.setContentText(resources.getString(R.string.update_notif_error));
        String ext;
        try {
          ext = url.toString().substring(url.toString().lastIndexOf(".") + 1);
        } catch (Exception e) {
          return;
        }
        UpdateTask updateTask;
        files.add(url);
        // Clears any earlier error notification for this category before showing progress.
        notificationManager.cancel(category.ordinal() + 100);
        notificationManager.notify(90,
            progressBuilder.build());
        switch (ext) {
          case "txt":
            updateTask =
                new CsvImporter(database, category, this, true, files);
            break;
          case "tsv":
            updateTask =
                new TsvImporter(database, category, this, true, files);
            break;
          case "csv":
            updateTask =
                new CsvUpdateTask(database, category, this, true, files);
            break;
          case "kml":
            updateTask =
                new XmlUpdateTask(database, category, this, true, files);
            break;
          case "asc":
            updateTask = new AscImporter(database, category, this, true,
                files);
            break;
          // An unrecognised extension is reported the same way as a failed import.
          default: // bad extension
            notifyOutcome(false, category);
            return;
        }
        try {
          updateTask.execute();
        } catch (UpdateException e) {
          e.printStackTrace();
          // The message is logged only when present; the failure notification is posted either
          // way.
          if (e.getMessage() != null) {
            Log.d("SpeedTrapPro", e.getMessage());
          }
          notifyOutcome(false, category);
          return;
        }
        notifyOutcome(true, category);
      }
    }
  }
}
