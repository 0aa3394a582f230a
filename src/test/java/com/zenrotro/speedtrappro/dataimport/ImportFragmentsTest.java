package com.zenrotro.speedtrappro.dataimport;

import static com.zenrotro.speedtrappro.TrapRows.file;
import static com.zenrotro.speedtrappro.TrapRows.files;
import static com.zenrotro.speedtrappro.TrapRows.rows;
import static com.zenrotro.speedtrappro.TrapRows.seed;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Looper;

import com.zenrotro.speedtrappro.TrapRows;
import com.zenrotro.speedtrappro.TrapType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The manual imports, started as MainActivity starts them: by file type, into a category. */
@RunWith(RobolectricTestRunner.class)
public class ImportFragmentsTest {

    @After
    public void tearDown() throws Exception {
        TrapRows.forgetDatabase();
    }

    /** Adds the fragment to an activity and returns the text of the toast that ends the import. */
    static String runImport(Fragment fragment) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();
        for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void csvReplacesImportedRowsAndKeepsCustomOnes() throws Exception {
        seed(TrapType.AUTOVELOX_FIXED);
        String result = runImport(TrapLoadFragment.newInstance(TrapType.AUTOVELOX_FIXED.ordinal(), false,
                files(file("fixed.csv", "9.5,45.5,\"Main St@50\"\n\n9.25,45.25,70,x\n9.75,45.75,*private*\n"))));
        assertEquals("3 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.25 9.25 v70 c0 t0 d-1",
                "45.5 9.5 v50 c0 t0 d-1", "45.75 9.75 v0 c1 t0 d-1"), rows(TrapType.AUTOVELOX_FIXED));
    }

    @Test
    public void kmlReadsPlacemarkCoordinatesAndSpeedFromName() throws Exception {
        seed(TrapType.AUTOVELOX_MOBILE);
        String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Limit-70</name><Point><coordinates> 9.5,45.5,0 </coordinates></Point></Placemark>"
                + "<Placemark><name>Camera</name><Point><coordinates>9.25,45.25</coordinates></Point></Placemark>"
                + "</Document></kml>";
        String result = runImport(ImportFragment2.newInstance(TrapType.AUTOVELOX_MOBILE.ordinal(), false,
                files(file("mobile.kml", kml))));
        assertEquals("2 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.25 9.25 v0 c0 t0 d-1", "45.5 9.5 v70 c0 t0 d-1"),
                rows(TrapType.AUTOVELOX_MOBILE));
    }

    @Test
    public void txtReadsTheExportLayout() throws Exception {
        seed(TrapType.OVERTAKING);
        String txt = "X,Y,TYPE,SPEED,DirType,Direction\n9.5,45.5,1,0,1,90\n9.25,45.25,99,0,0,180\n9.75,45.75,1,0,7,0\n";
        String result = runImport(DataImportFragment.newInstance(TrapType.OVERTAKING.ordinal(), false,
                files(file("overtaking.txt", txt))));
        assertEquals("2 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 c1 t0 d-1", "45.25 9.25 c1 t0 d-1", "45.5 9.5 c0 t1 d90"),
                rows(TrapType.OVERTAKING));
    }

    @Test
    public void ascTakesTheUpperSpeedOfARange() throws Exception {
        seed(TrapType.BOX);
        String result = runImport(ImportFragment.newInstance(TrapType.BOX.ordinal(), false,
                files(file("box.asc", "9.5,45.5,30-50\n9.25,45.25,60,ignored\n"))));
        assertEquals("2 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.25 9.25 v60 c0 t0 d-1", "45.5 9.5 v50 c0 t0 d-1"),
                rows(TrapType.BOX));
    }

    @Test
    public void otherExtensionsReadTheTabSeparatedLayout() throws Exception {
        seed(TrapType.AUTOVELOX_FIXED);
        String tsv = "NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS\n"
                + "\"Limit-50\"\tRoad\t\t\t\t\" 9.5\"\t45.5\tnone\n";
        String result = runImport(DefaultExportFragment.newInstance(TrapType.AUTOVELOX_FIXED.ordinal(), false,
                files(file("fixed.tsv", tsv))));
        assertEquals("1 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.5 9.5 v50 c0 t0 d-1"), rows(TrapType.AUTOVELOX_FIXED));
    }

    @Test
    public void malformedFilesAreRefusedAndTheRowsStay() throws Exception {
        seed(TrapType.TUTOR);
        String[][] bad = {{"a.csv", "200,45,x\n"}, {"a.kml", "<kml><Placemark>"}, {"a.txt", "1,2,3\n"},
                {"a.asc", "lon,lat,50\n"}, {"a.tsv", "x\ty\n"}};
        Fragment[] fragments = new Fragment[bad.length];
        fragments[0] = TrapLoadFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[0][0], bad[0][1])));
        fragments[1] = ImportFragment2.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[1][0], bad[1][1])));
        fragments[2] = DataImportFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[2][0], bad[2][1])));
        fragments[3] = ImportFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[3][0], bad[3][1])));
        fragments[4] = DefaultExportFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[4][0], bad[4][1])));
        for (Fragment fragment : fragments) {
            ShadowToast.reset();
            assertEquals(fragment.getClass().getSimpleName(), "Loading failed: the file is not valid", runImport(fragment));
            assertEquals(Arrays.asList("1.0 2.0 c0 t0 d-1", "3.0 4.0 c1 t0 d-1"), rows(TrapType.TUTOR));
        }
    }

    @Test
    public void aFileThatVanishesBeforeTheImportReleasesTheDatabase() throws Exception {
        // A provider whose files are gone: each open finds nothing.
        Robolectric.setupContentProvider(TrapRows.Documents.class, "vanishing");
        seed(TrapType.ZTL);
        String kml = "<kml><Placemark><Point><coordinates>9.5,45.5</coordinates></Point></Placemark></kml>";
        String tsv = "a\tb\tc\td\te\t9.5\t45.5\tf\n";
        String[][] good = {{"v.csv", "9.5,45.5,x\n"}, {"v.kml", kml}, {"v.txt", "9.5,45.5,1,0,0,0\n"},
                {"v.asc", "9.5,45.5,50\n"}, {"v.tsv", tsv}};
        for (int i = 0; i < good.length; i++) {
            // The first open, the check, reads the file; the second, the import, finds nothing.
            Uri uri = Uri.parse("content://vanishing/" + good[i][0]);
            byte[] content = good[i][1].getBytes(StandardCharsets.UTF_8);
            AtomicBoolean read = new AtomicBoolean();
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                    () -> read.getAndSet(true) ? null : new ByteArrayInputStream(content));
            ArrayList<Uri> uris = files(uri);
            Fragment[] fragments = {TrapLoadFragment.newInstance(TrapType.ZTL.ordinal(), false, uris),
                    ImportFragment2.newInstance(TrapType.ZTL.ordinal(), false, uris),
                    DataImportFragment.newInstance(TrapType.ZTL.ordinal(), false, uris),
                    ImportFragment.newInstance(TrapType.ZTL.ordinal(), false, uris),
                    DefaultExportFragment.newInstance(TrapType.ZTL.ordinal(), false, uris)};
            ShadowToast.reset();
            assertEquals(good[i][0], "Loading failed: the file is not valid", runImport(fragments[i]));
            // The rows were deleted before the second open; the database must open again.
            Future<List<String>> rows = Executors.newSingleThreadExecutor().submit(() -> rows(TrapType.ZTL));
            assertEquals(good[i][0], Collections.singletonList("3.0 4.0 c1 t0 d-1"), rows.get(10, TimeUnit.SECONDS));
        }
    }
}
