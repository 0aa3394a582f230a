/*
 * Robolectric tests of the manual import fragments, one per format: TrapLoadFragment reads CSV,
 * KmlImportFragment KML, DataImportFragment the TXT export layout, ImportFragment ASC and
 * DefaultExportFragment tab-separated files. Each test seeds a category and attaches a fragment
 * holding the file Uris to a plain Activity. It then waits for the toast that ends the import and
 * reads the rows back through TrapRows. A good file replaces the seeded c0 row and keeps the c1
 * one; a refused file leaves both and toasts the failure. The last two tests register input-stream
 * suppliers on content Uris, so a file can vanish or stall between the check and the import.
 */
package com.zenrotro.speedtrappro.dataimport;

import static com.zenrotro.speedtrappro.TrapRows.file;
import static com.zenrotro.speedtrappro.TrapRows.files;
import static com.zenrotro.speedtrappro.TrapRows.rows;
import static com.zenrotro.speedtrappro.TrapRows.seed;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.net.Uri;
import android.os.Looper;

import com.zenrotro.speedtrappro.TrapRows;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.dialog.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** The manual imports, started as MainActivity starts them: by file type, into a category. */
@RunWith(RobolectricTestRunner.class)
public class ImportFragmentsTest {

    @After
    public void tearDown() throws Exception {
        TrapRows.forgetDatabase();
    }

    /** Adds the fragment to an activity and returns the text of the toast that ends the import. */
    static String runImport(Fragment fragment) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the fragment transaction
        // can be committed right away.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commit();
        // Polls at most 400 times with 25 ms sleeps, about 10 seconds, and drains the main looper
        // each time so callbacks posted by the import run. The loop stops at the first toast, so a
        // toast left over from earlier ends it at once.
        for (int i = 0; i < 400 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Null when no toast appeared within the polls.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void csvReplacesImportedRowsAndKeepsCustomOnes() throws Exception {
        seed(TrapType.AUTOVELOX_FIXED);
        // The quoted "Main St@50" gives v50, and the blank line is skipped. The extra column in
        // "70,x" is ignored, and "*private*" gives v0 c1. Three non-blank lines give three items.
        String result = runImport(TrapLoadFragment.newInstance(TrapType.AUTOVELOX_FIXED.ordinal(), false,
                files(file("fixed.csv", "9.5,45.5,\"Main St@50\"\n\n9.25,45.25,70,x\n9.75,45.75,*private*\n"))));
        assertEquals("3 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.25 9.25 v70 c0 t0 d-1",
                "45.5 9.5 v50 c0 t0 d-1", "45.75 9.75 v0 c1 t0 d-1"), rows(TrapType.AUTOVELOX_FIXED));
    }

    @Test
    public void kmlReadsPlacemarkCoordinatesAndSpeedFromName() throws Exception {
        seed(TrapType.AUTOVELOX_MOBILE);
        // Coordinates may carry spaces and an altitude: " 9.5,45.5,0 " is read as longitude 9.5
        // and latitude 45.5. The name "Limit-70" gives v70, and "Camera", which has no number,
        // gives v0.
        String kml = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Limit-70</name><Point><coordinates> 9.5,45.5,0 </coordinates></Point></Placemark>"
                + "<Placemark><name>Camera</name><Point><coordinates>9.25,45.25</coordinates></Point></Placemark>"
                + "</Document></kml>";
        String result = runImport(KmlImportFragment.newInstance(TrapType.AUTOVELOX_MOBILE.ordinal(), false,
                files(file("mobile.kml", kml))));
        assertEquals("2 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.25 9.25 v0 c0 t0 d-1", "45.5 9.5 v70 c0 t0 d-1"),
                rows(TrapType.AUTOVELOX_MOBILE));
    }

    @Test
    public void txtReadsTheExportLayout() throws Exception {
        seed(TrapType.OVERTAKING);
        // The last line leaves its unused direction empty.
        String txt = "X,Y,TYPE,SPEED,DirType,Direction\n9.5,45.5,1,0,1,90\n9.25,45.25,99,0,0,180\n9.75,45.75,1,0,7,0\n"
                + "9.125,45.125,1,0,0,\n";
        String result = runImport(DataImportFragment.newInstance(TrapType.OVERTAKING.ordinal(), false,
                files(file("overtaking.txt", txt))));
        assertEquals("3 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 c1 t0 d-1", "45.125 9.125 c0 t0 d-1", "45.25 9.25 c1 t0 d-1",
                "45.5 9.5 c0 t1 d90"), rows(TrapType.OVERTAKING));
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
        // The header line is skipped and quotes around fields are removed. The longitude " 9.5" is
        // trimmed, and Limit-50 gives v50. Longitude is read from the sixth column and latitude
        // from the seventh.
        String tsv = "NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS\n"
                + "\"Limit-50\"\tRoad\t\t\t\t\" 9.5\"\t45.5\tnone\n" + "Limit-70\tRoad\t\t\t\t9.25\t45.25\t\n";
        String result = runImport(DefaultExportFragment.newInstance(TrapType.AUTOVELOX_FIXED.ordinal(), false,
                files(file("fixed.tsv", tsv))));
        assertEquals("2 items loaded", result);
        assertEquals(Arrays.asList("3.0 4.0 v90 c1 t0 d-1", "45.25 9.25 v70 c0 t0 d-1", "45.5 9.5 v50 c0 t0 d-1"),
                rows(TrapType.AUTOVELOX_FIXED));
    }

    @Test
    public void malformedFilesAreRefusedAndTheRowsStay() throws Exception {
        seed(TrapType.TUTOR);
        // The last one passes the check but its direction is no number.
        String[][] bad = {{"a.csv", "200,45,x\n"}, {"a.kml", "<kml><Placemark>"}, {"a.txt", "1,2,3\n"},
                {"a.asc", "lon,lat,50\n"}, {"a.tsv", "x\ty\n"}, {"b.txt", "9.5,45.5,1,0,1,north\n"}};
        Fragment[] fragments = new Fragment[bad.length];
        fragments[0] = TrapLoadFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[0][0], bad[0][1])));
        fragments[1] = KmlImportFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[1][0], bad[1][1])));
        fragments[2] = DataImportFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[2][0], bad[2][1])));
        fragments[3] = ImportFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[3][0], bad[3][1])));
        fragments[4] = DefaultExportFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[4][0], bad[4][1])));
        fragments[5] = DataImportFragment.newInstance(TrapType.TUTOR.ordinal(), false, files(file(bad[5][0], bad[5][1])));
        for (Fragment fragment : fragments) {
            // Reset before each import, because runImport stops at any toast already present.
            ShadowToast.reset();
            assertEquals(fragment.getClass().getSimpleName(), "Loading failed: the file is not valid", runImport(fragment));
            // The seeded pair must stay after every refused file.
            assertEquals(Arrays.asList("1.0 2.0 c0 t0 d-1", "3.0 4.0 c1 t0 d-1"), rows(TrapType.TUTOR));
        }
    }

    /** An import into the ZTL category for each format: csv, kml, txt, asc, tsv. */
    private static Fragment[] ztlImports(ArrayList<Uri> uris) {
        // The order matches the file tables of the next two tests, so index i picks the fragment
        // for file i; all five share the same Uri list.
        return new Fragment[] {TrapLoadFragment.newInstance(TrapType.ZTL.ordinal(), false, uris),
                KmlImportFragment.newInstance(TrapType.ZTL.ordinal(), false, uris),
                DataImportFragment.newInstance(TrapType.ZTL.ordinal(), false, uris),
                ImportFragment.newInstance(TrapType.ZTL.ordinal(), false, uris),
                DefaultExportFragment.newInstance(TrapType.ZTL.ordinal(), false, uris)};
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
            Fragment[] fragments = ztlImports(files(uri));
            ShadowToast.reset();
            // Each file goes to the fragment of its own format at the same index.
            assertEquals(good[i][0], "Loading failed: the file is not valid", runImport(fragments[i]));
            // The import failed after the check; the database must open again with its rows kept.
            Future<List<String>> rows = Executors.newSingleThreadExecutor().submit(() -> rows(TrapType.ZTL));
            assertEquals(good[i][0], Arrays.asList("1.0 2.0 c0 t0 d-1", "3.0 4.0 c1 t0 d-1"), rows.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aTurnDuringAnImportShowsOneDialogAtTheSameProgress() throws Exception {
        Robolectric.setupContentProvider(TrapRows.Documents.class, "slow");
        String kml = "<kml><Placemark><Point><coordinates>9.5,45.5</coordinates></Point></Placemark>\n"
                + "<Placemark><Point><coordinates>9.25,45.25</coordinates></Point></Placemark></kml>";
        String[][] good = {{"s.csv", "9.5,45.5,x\n9.25,45.25,x\n"}, {"s.kml", kml},
                {"s.txt", "9.5,45.5,1,0,0,0\n9.25,45.25,1,0,0,0\n"}, {"s.asc", "9.5,45.5,50\n9.25,45.25,50\n"},
                {"s.tsv", "a\tb\tc\td\te\t9.5\t45.5\tf\na\tb\tc\td\te\t9.25\t45.25\tf\n"}};
        for (int i = 0; i < good.length; i++) {
            // The check reads the whole file; the import stops after the first line until released.
            Uri uri = Uri.parse("content://slow/" + good[i][0]);
            byte[] content = good[i][1].getBytes(StandardCharsets.UTF_8);
            // cut is the index just past the first newline. For "9.5,45.5,x\n9.25,45.25,x\n" it is
            // 11, so the first line is served at once and the second waits on the latch.
            int cut = good[i][1].indexOf('\n') + 1;
            CountDownLatch go = new CountDownLatch(1);
            AtomicInteger opens = new AtomicInteger();
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                    () -> opens.incrementAndGet() == 1 ? new ByteArrayInputStream(content) : stalled(content, cut, go));
            Fragment[] fragments = ztlImports(files(uri));
            ShadowToast.reset();
            // Kept as a controller so the activity can be recreated below, as a screen turn does.
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            controller.get().getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragments[i]).commit();
            // The points of a KML file are stored only once all of it is read.
            int progress = i == 1 ? 0 : 50;
            // With two points, one read line is half the file, so progress is 50. The wait needs
            // exactly one dialog showing at that value.
            TrapRows.waitFor(() -> progressDialogs().size() == 1 && progressDialogs().get(0).getProgress() == progress);
            // The activity is rebuilt while the import waits on the latch. After the looper
            // drains, one dialog must still show the same progress.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(good[i][0], 1, progressDialogs().size());
            assertEquals(good[i][0], progress, progressDialogs().get(0).getProgress());
            // Opening the latch lets the import read its second line and finish.
            go.countDown();
            TrapRows.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("2 items loaded", ShadowToast.getTextOfLatestToast());
            // After the final toast, no progress dialog is left showing.
            assertEquals(0, progressDialogs().size());
        }
    }

    /** The progress dialogs on screen. */
    private static List<ProgressDialog> progressDialogs() {
        List<ProgressDialog> showing = new ArrayList<>();
        // Only dialogs still showing are kept, so a dialog dismissed during the recreate is not
        // counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                showing.add((ProgressDialog) dialog);
            }
        }
        return showing;
    }

    /** The content up to the cut at once, the rest once the latch is open. */
    private static InputStream stalled(byte[] content, int cut, CountDownLatch go) {
        // Only the one-byte read is overridden, and InputStream's default bulk read calls it for
        // each byte. Every tail byte therefore waits on the latch, which passes at once after it
        // is opened.
        InputStream rest = new InputStream() {
            private final InputStream tail = new ByteArrayInputStream(content, cut, content.length - cut);

            @Override
            public int read() throws IOException {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // An interrupt during the wait reaches the stream's reader as an I/O error.
                    throw new InterruptedIOException();
                }
                return tail.read();
            }
        };
        // SequenceInputStream serves bytes 0 to cut before it touches the stalled tail.
        return new SequenceInputStream(new ByteArrayInputStream(content, 0, cut), rest);
    }
}
