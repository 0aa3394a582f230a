/*
 * Robolectric tests of updates that arrive as broadcasts. Each broadcast is resolved through the
 * manifest to UpdateReceiver, which must schedule a job: id 1001 for UpdateService or id 1000 for
 * ProviderService. The test then runs that service's work itself and reads the category's rows
 * back through TrapRows. seed gives a category a c0 row at 1.0 2.0 and a c1 row at 3.0 4.0. A good
 * update drops the c0 rows and keeps the c1 ones. A bad file keeps both and posts a notification
 * whose id is the category ordinal plus 100. tearDown also empties JobIntentService's static map
 * of enqueuers, so a scheduler does not carry over from one test to the next.
 */
package com.zenrotro.speedtrappro.autoupdate;

import static com.zenrotro.speedtrappro.TrapRows.file;
import static com.zenrotro.speedtrappro.TrapRows.files;
import static com.zenrotro.speedtrappro.TrapRows.rows;
import static com.zenrotro.speedtrappro.TrapRows.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.app.JobIntentService;

import com.zenrotro.speedtrappro.TrapRows;
import com.zenrotro.speedtrappro.TrapType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Updates that other apps send: UpdateReceiver hands them to UpdateService or ProviderService. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServicesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TrapRows.forgetDatabase();
        // JobIntentService keeps each service's job scheduler for the process; each test has its own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is static, so get(null) reads it. setAccessible lets the test read it from
        // outside its class. A missing field throws and fails the teardown rather than skipping
        // the reset.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /**
     * Delivers the broadcast to the receiver that the manifest resolves for it, and checks that it
     * enqueued the job. Robolectric's own delivery drops the data schemes of manifest filters.
     */
    private void broadcast(Intent intent, int jobId, Class<?> service) {
        // setPackage returns the same Intent, so the package stays on the intent that onReceive
        // and later onHandleWork get. If no manifest receiver matches, get(0) fails with an index
        // error.
        List<ResolveInfo> receivers = app.getPackageManager()
                .queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0);
        assertEquals(UpdateReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // The receiver is called directly on the test thread, and only after the manifest has been
        // shown to route the broadcast to it.
        new UpdateReceiver().onReceive(app, intent);
        // The job is only looked up as pending by its id; nothing here runs it.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        assertNotNull("job " + jobId, job);
        assertEquals(service.getName(), job.getService().getClassName());
    }

    /**
     * Category and file type travel as enum ordinals. The file travels as a one-element list of
     * Uris under PATHS.
     */
    private Intent update(TrapType category, UpdateService.FileType type, Uri file) {
        return new Intent("com.zenrotro.speedtrappro.action.UPDATE")
                .putExtra("com.zenrotro.speedtrappro.CATEGORY", category.ordinal())
                .putExtra("com.zenrotro.speedtrappro.FILE_TYPE", type.ordinal())
                .putParcelableArrayListExtra("com.zenrotro.speedtrappro.PATHS", files(file));
    }

    private List<String> runUpdate(TrapType category, UpdateService.FileType type, String name, String content)
            throws Exception {
        Intent intent = update(category, type, file(name, content));
        broadcast(intent, 1001, UpdateService.class);
        // The work runs here, synchronously, on a newly created service that gets the same intent
        // the receiver got.
        Robolectric.buildService(UpdateService.class).create().get().onHandleWork(intent);
        return rows(category);
    }

    @Test
    public void updateReplacesImportedRowsForEachFileType() throws Exception {
        // Each update drops the c0 rows of BOX and keeps every c1 row. The c1 row made by the CSV
        // step ("99@50" gives v50 c1) therefore survives the TSV and TXT steps, while the c0 rows
        // change each time.
        seed(TrapType.BOX);
        String kml = "<kml><Placemark><name>name@80</name><Point><coordinates>9.5,45.5</coordinates></Point></Placemark></kml>";
        // The placemark name "name@80" gives v80. Coordinates are longitude then latitude, so
        // 9.5,45.5 becomes the row 45.5 9.5.
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.5 9.5 v80 c0 t0 d-1"),
                runUpdate(TrapType.BOX, UpdateService.FileType.KML, "u.kml", kml));
        // The ASC range 30-50 is stored as its upper value, v50.
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.5 9.5 v50 c0 t0 d-1"),
                runUpdate(TrapType.BOX, UpdateService.FileType.ASC, "u.asc", "9.5,45.5,30-50\n"));
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.25 9.25 v50 c1 t0 d-1", "45.5 9.5 v70 c0 t0 d-1"),
                runUpdate(TrapType.BOX, UpdateService.FileType.CSV, "u.csv", "9.5,45.5,70\n9.25,45.25,\"99@50\"\n"));
        // The last line of each leaves its last, unused column empty.
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.125 9.125 v30 c0 t0 d-1", "45.25 9.25 v50 c1 t0 d-1",
                "45.5 9.5 v60 c0 t0 d-1"), runUpdate(TrapType.BOX, UpdateService.FileType.TSV, "u.tsv",
                "x\ty\tz\tw\tv\t9.5\t45.5\tc\n".replace("x\t", "Limit-60\t") + "Limit-30\t\t\t\t\t9.125\t45.125\t\n"));
        // The TXT header line is skipped. DirType 2 with Direction 10 is kept as t2 d10, while
        // DirType 0 with an empty direction gives d-1.
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.125 9.125 v30 c0 t0 d-1", "45.25 9.25 v50 c1 t0 d-1",
                "45.5 9.5 v40 c0 t2 d10"), runUpdate(TrapType.BOX, UpdateService.FileType.TXT, "u.txt",
                "X,Y,TYPE,SPEED,DirType,Direction\n9.5,45.5,99,40,2,10\n9.125,45.125,1,30,0,\n"));
        // A successful run leaves nothing under the category's failure id, the ordinal plus 100.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertNull(notifications.getNotification(TrapType.BOX.ordinal() + 100));
    }

    @Test
    public void badUpdateFileKeepsTheRowsAndPostsTheError() throws Exception {
        seed(TrapType.ZTL);
        assertEquals(Arrays.asList("1.0 2.0 c0 t0 d-1", "3.0 4.0 c1 t0 d-1"),
                runUpdate(TrapType.ZTL, UpdateService.FileType.CSV, "bad.csv", "9.5,45.5\n"));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The failure text is posted under the ZTL ordinal plus 100, and nothing is posted under
        // id 90.
        assertEquals("The update failed: the file is not valid", shadowOf(notifications
                .getNotification(TrapType.ZTL.ordinal() + 100)).getContentText().toString());
        assertNull(notifications.getNotification(90));
    }

    @Test
    public void providerUpdateImportsTheSentFile() throws Exception {
        seed(TrapType.TRAFFIC_LIGHT);
        // This action carries the file as the intent's data Uri and the category by enum name, not
        // by ordinal. Line "9.5,45.5,1" gives a c0 row and "9.25,45.25,99" a c1 row.
        Intent intent = new Intent("com.zenrotro.provider.UPDATE", file("provider.csv", "9.5,45.5,1\n9.25,45.25,99\n"))
                .putExtra("com.zenrotro.provider.CATEGORY", TrapType.TRAFFIC_LIGHT.name());
        // This path must schedule job 1000 for ProviderService rather than 1001.
        broadcast(intent, 1000, ProviderService.class);
        Robolectric.buildService(ProviderService.class).create().get().onHandleWork(intent);
        assertEquals(Arrays.asList("3.0 4.0 c1 t0 d-1", "45.25 9.25 c1 t0 d-1", "45.5 9.5 c0 t0 d-1"),
                rows(TrapType.TRAFFIC_LIGHT));
    }
}
