/*
 * Robolectric tests of points that other apps add. An ADD_POINT broadcast carries a category
 * ordinal, a position, a speed, a direction and a direction type. The app's receiver gets it and
 * starts InsertService, whose work the test runs directly before reading the rows through
 * TrapRows. Both accepted points here are stored as c1 rows, and the values outside the accepted
 * ranges store nothing.
 */
package com.zenrotro.speedtrappro.externalinsert;

import static com.zenrotro.speedtrappro.TrapRows.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zenrotro.speedtrappro.TrapRows;
import com.zenrotro.speedtrappro.TrapType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Points that other apps add: InsertReceiver hands them to InsertService. */
@RunWith(RobolectricTestRunner.class)
public class InsertServiceTest {

    @After
    public void tearDown() throws Exception {
        TrapRows.forgetDatabase();
    }

    private static void addPoint(TrapType category, int speed, int direction, int directionType) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.zenrotro.speedtrappro.action.ADD_POINT")
                .setPackage(app.getPackageName())
                .putExtra("com.zenrotro.speedtrappro.extra.CATEGORY", category.ordinal())
                .putExtra("com.zenrotro.speedtrappro.extra.POS_LAT", 45.5f)
                .putExtra("com.zenrotro.speedtrappro.extra.POS_LON", 9.5f)
                .putExtra("com.zenrotro.speedtrappro.extra.SPEED", speed)
                .putExtra("com.zenrotro.speedtrappro.extra.DIRECTION", direction)
                .putExtra("com.zenrotro.speedtrappro.extra.DIRECTION_TYPE", directionType));
        // Draining the main looper delivers the broadcast, so the receiver can start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        // The started intent is passed to onHandleIntent on the test thread, so any row is written
        // before addPoint returns.
        Robolectric.buildService(InsertService.class, service).create().get().onHandleIntent(service);
    }

    @Test
    public void addPointStoresOneUserPoint() {
        addPoint(TrapType.AUTOVELOX_MOBILE, 50, 90, 1);
        // Speed 50, direction 90 and direction type 1 show as v50 t1 d90.
        assertEquals(Collections.singletonList("45.5 9.5 v50 c1 t1 d90"), rows(TrapType.AUTOVELOX_MOBILE));
    }

    @Test
    public void pointsOutsideTheRulesStoreNothing() {
        // For a fixed camera, speeds 9 and 141, direction 361 and direction type 3 are each
        // refused.
        addPoint(TrapType.AUTOVELOX_FIXED, 9, -1, 0);
        addPoint(TrapType.AUTOVELOX_FIXED, 141, -1, 0);
        addPoint(TrapType.AUTOVELOX_FIXED, 50, 361, 1);
        addPoint(TrapType.AUTOVELOX_FIXED, 50, 10, 3);
        assertEquals(Collections.emptyList(), rows(TrapType.AUTOVELOX_FIXED));
        // Speed 0 is stored for TUTOR, whose rows carry no speed field; direction -1 with type 0
        // shows as d-1.
        addPoint(TrapType.TUTOR, 0, -1, 0);
        assertEquals(Arrays.asList("45.5 9.5 c1 t0 d-1"), rows(TrapType.TUTOR));
    }
}
