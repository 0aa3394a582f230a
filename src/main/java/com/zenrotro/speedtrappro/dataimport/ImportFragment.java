/*
 * Runs a one-off import of comma-separated coordinate files into the POI database, from a retained
 * fragment that keeps a progress dialog in step with a background task. onCreate reads the
 * arguments built by newInstance and starts ImportTask. The task first scans every file to
 * validate and count its lines, then replaces the stored entries of the chosen trap type with the
 * parsed rows, with or without a speed limit. Progress is published to the dialog and scaled
 * against the count from the scan. Because the dialog belongs to the activity, detach dismisses it
 * and attach rebuilds it while an import is pending; onImportFinished reports the result and may
 * delete the source files.
 */
package com.zenrotro.speedtrappro.dataimport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.TrapType;
import com.zenrotro.speedtrappro.dialog.ProgressDialog;
import com.zenrotro.speedtrappro.global.PoiDatabase;
import com.zenrotro.speedtrappro.global.SpeedTrapPro;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * Instance retention in onCreate keeps these fields, and the running task that writes them, alive
 * across activity recreation; only loadingDialog is rebuilt for each new activity.
 */
public class ImportFragment extends Fragment {

    /**
     * Both this and database are set in onCreate and stay null if no activity was available then,
     * in which case no task is started either.
     */
    private Context appContext = null;
    private PoiDatabase database = null;
    private ProgressDialog loadingDialog;
    /**
     * Index into TrapType.values(); -1 until onCreate reads it from the arguments.
     */
    private int position = -1;
    /**
     * String resource used as the dialog message; onCreate and reset both set it to the loading
     * text.
     */
    private int messageRes;
    /**
     * Dialog progress in percent, saved in onDetach so createDialog can restore it on the next
     * attach; cleared when the import finishes.
     */
    private int progress = 0;
    /**
     * True from onPreExecute until onImportFinished, telling onAttach to rebuild the dialog for a
     * new activity.
     */
    private boolean dialogPending;
    /**
     * Keeps onImportFinished from calling getActivity or getResources while no activity is
     * present.
     */
    private boolean attached = false;

    /**
     * When true, the source URIs are deleted after a successful import.
     */
    private boolean deleteOriginals = false;

    private ArrayList<Uri> paths = new ArrayList<>();

    /**
     * Builds a non-cancelable horizontal dialog on the current activity, starting at the saved
     * progress out of 100; callers set its message and show it.
     */
    private ProgressDialog createDialog(){
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setTitle(getResources().getString(R.string.please_wait));
        loadingDialog.setIndeterminate(false);
        loadingDialog.setStyle(ProgressDialog.STYLE_HORIZONTAL);
        loadingDialog.setProgress(progress);
        loadingDialog.setMax(100);
        return loadingDialog;
    }


    /**
     * category is a TrapType ordinal; the three argument keys must match those read in onCreate. A
     * null list fails here rather than later inside the task.
     */
    public static ImportFragment newInstance(int category, boolean delete, ArrayList<Uri> importedPaths){
        if(importedPaths == null)
            throw new RuntimeException("paths null");
        ImportFragment fragment = new ImportFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("position", category);
        arguments.putBoolean("delete", delete);
        arguments.putParcelableArrayList("paths", importedPaths);
        fragment.setArguments(arguments);

        return fragment;
    }

    @SuppressLint("StaticFieldLeak")
    private class ImportTask extends AsyncTask<ArrayList<Uri>, Integer, Integer>{

        /**
         * Shadows the fragment's position; the value handed to the constructor is the one used.
         */
        private int position;
        /**
         * Line count from the validation pass, used as the 100% mark in onProgressUpdate;
         * single-value progress is only published after it is set.
         */
        private int total = 0;

        public ImportTask(int position){
            this.position = position;
        }

        @Override
        @SafeVarargs
        protected final Integer doInBackground(ArrayList<Uri>... paths) {
            // Only the first list is used; passing a second list makes the task return -1.
            ArrayList<Uri> urisToImport = paths[0];
            ContentResolver resolver = appContext.getContentResolver();
            LineReadTask lineReadTask = new LineReadTask();
            InputStream in;
            BufferedReader reader = null;
            int count;
            if(paths.length > 1){ //Set only one parameter!
                return -1;
            }
            TrapType type = TrapType.values()[position];
            //Init the progress bar
            publishProgress(0, -1);
            ExecutorService executor = null;
            count = 0;
            // One thread runs every read, so reads on one reader stay in order, and each wait
            // below can time out.
            executor = Executors.newSingleThreadExecutor();
            for (int j = 0; j < urisToImport.size(); j++) {
                try {
                    in = resolver.openInputStream(urisToImport.get(j));
                    if(in == null) {
                        executor.shutdownNow();
                        return -1;
                    }
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    String[] elements;
                    lineReadTask.setReader(reader);
                    Future<String> ft = executor.submit(lineReadTask);
                    float lat;
                    float lon;
                    // Each read must finish within 10 TIMEOUT_UNITs or the task returns -1. The
                    // next read is submitted before this line is parsed, so reading overlaps
                    // validation; a null result ends the file and submits nothing further.
                    while((line = ft.get(10, LineReadTask.TIMEOUT_UNIT)) != null){
                        ft = executor.submit(lineReadTask);
                        // Blank lines are skipped and not counted, matching the import methods,
                        // which skip them too.
                        if(line.trim().length() == 0) continue;
                        elements = line.split(",");
                        // Accepts three or four fields; "12.5,41.9" has two and fails the whole
                        // import. The fourth field is never read anywhere.
                        if(elements.length != 4 && elements.length != 3){
                            executor.shutdownNow();
                            return -1;
                        }
                        // Longitude comes first: "12.49, 41.90, 50" gives lon 12.49 and lat 41.90.
                        // A longitude of 190 fails the range check, and a non-number throws
                        // NumberFormatException, caught below.
                        lon = Float.valueOf(elements[0].trim());
                        if(lon > 180. || lon < -180){
                            executor.shutdownNow();
                            return -1;
                        }
                        lat = Float.valueOf(elements[1].trim());
                        if(lat > 90. || lat < -90){
                            executor.shutdownNow();
                            return -1;
                        }
                        count++;
                    }
                } catch (NumberFormatException | FileNotFoundException | InterruptedException
                        | ExecutionException | TimeoutException e){
                    // Any read failure, timeout or parse error stops the scan; shutdownNow also
                    // interrupts the read already submitted for the next line.
                    executor.shutdownNow();
                    System.out.println(e.toString());
                    return -1;
                }finally {
                    try{
                        // The reader is closed after each file, whether it was read to the end or
                        // abandoned.
                        if(reader != null) reader.close();
                    }catch (IOException e){
                        System.out.println(e.toString());
                    }
                }
            }
            executor.shutdownNow();
            //Check if files contain at least one item
            if(count == 0) return -1;
            // Validation passed with count above zero, so updateProgress never divides by zero.
            total = count;
            // Speed-camera and box types parse a third field as a speed limit; the other types
            // store only the position.
            switch (type){
                case AUTOVELOX_FIXED:
                case AUTOVELOX_MOBILE:
                case BOX:
                    count = importWithSpeed(urisToImport, type);
                    break;
                case OVERTAKING:
                case TRAFFIC_LIGHT:
                case TUTOR:
                case ZTL:
                    count = importSimple(urisToImport, type);
                    break;
                default:
                    break;
            }

            return count;
        }

        /**
         * Reopens every file and inserts one row per non-blank line, ignoring fields past the
         * first two. Field counts and ranges are not rechecked here; the scan in doInBackground
         * has already checked them.
         */
        private Integer importSimple(ArrayList<Uri> urisToImport, TrapType type){
            BufferedReader reader = null;
            InputStream in;
            ContentResolver resolver = appContext.getContentResolver();
            LineReadTask lineReadTask = new LineReadTask();
            int count = 0;
            SQLiteDatabase db;
            try{
                db = database.getWritableDatabase();
            }catch (SQLiteException e){
                return -1;
            }
            // Existing entries of this type are removed before the first insert, in one transaction
            // with the inserts. If a later file fails, closeDatabase rolls it back and the old rows
            // remain.
            db.beginTransaction();
            database.deleteEntries(db, type, false);
            database.markUpdated(db, type);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            for (int j = 0; j < urisToImport.size(); j++){
                try {
                    in = resolver.openInputStream(urisToImport.get(j));
                    if(in == null) {
                        executor.shutdownNow();
                        database.closeDatabase(db);
                        return -1;
                    }
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    String[] elements;
                    float longitude;
                    float latitude;
                    lineReadTask.setReader(reader);
                    Future<String> ft = executor.submit(lineReadTask);
                    while((line = ft.get(10, LineReadTask.TIMEOUT_UNIT)) != null){
                        ft = executor.submit(lineReadTask);
                        if(line.trim().length() == 0) continue;
                        elements = line.split(",");
                        longitude = Float.valueOf(elements[0].trim());
                        latitude = Float.valueOf(elements[1].trim());
                        // Each insert publishes the running count, which onProgressUpdate turns
                        // into a percentage of total on the UI thread.
                        database.insert(db, latitude, longitude, type, false, -1, 0);
                        count++;
                        publishProgress(count);
                    }
                }catch (NumberFormatException | FileNotFoundException | InterruptedException
                        | ExecutionException | TimeoutException e){
                    executor.shutdownNow();
                    database.closeDatabase(db);
                    return -1;
                }finally {
                    try {
                        if(reader != null) {reader.close();}
                    }catch (IOException ignored){}
                }

            }
            executor.shutdownNow();
            db.setTransactionSuccessful();
            database.closeDatabase(db);
            // With files unchanged since validation this equals total, so the bar ends at 100.
            return count;
        }

        /**
         * Same flow as importSimple, but the third field supplies a speed limit for
         * insertWithVelocity.
         */
        private Integer importWithSpeed(ArrayList<Uri> urisToImport, TrapType type){
            BufferedReader reader = null;
            InputStream in;
            ContentResolver resolver = appContext.getContentResolver();
            LineReadTask lineReadTask = new LineReadTask();
            int count = 0;
            SQLiteDatabase db;
            try{
                db = database.getWritableDatabase();
            }catch (SQLiteException e){
                return -1;
            }
            // Old entries of this type are deleted inside the transaction, so they come back if a
            // failure returns before setTransactionSuccessful.
            db.beginTransaction();
            database.deleteEntries(db, type, false);
            database.markUpdated(db, type);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            for (int j = 0; j < urisToImport.size(); j++){
                try {
                    in = resolver.openInputStream(urisToImport.get(j));
                    if(in == null) {
                        executor.shutdownNow();
                        database.closeDatabase(db);
                        return -1;
                    }
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    String[] elements;
                    float longitude;
                    float latitude;
                    String[] speedParts;
                    int speedLimit;
                    int parts;
                    lineReadTask.setReader(reader);
                    Future<String> ft = executor.submit(lineReadTask);
                    while((line = ft.get(10, LineReadTask.TIMEOUT_UNIT)) != null){
                        ft = executor.submit(lineReadTask);
                        if(line.trim().length() == 0) continue;
                        elements = line.split(",");
                        longitude = Float.valueOf(elements[0].trim());
                        latitude = Float.valueOf(elements[1].trim());
                        // The speed field may be a single value or a range: "50" gives 50, "30-50"
                        // gives the upper part, 50. Three or more parts, or a part that is not an
                        // integer, leave 0.
                        speedParts = elements[2].trim().split("-");
                        speedLimit = 0;
                        parts = speedParts.length;
                        // This inner catch absorbs a bad speed so the row is still inserted; bad
                        // coordinates reach the outer catch and fail the import.
                        try {
                            if(parts == 1) {
                                speedLimit = Integer.parseInt(speedParts[0]);
                            }else if(parts == 2) {
                                speedLimit = Integer.parseInt(speedParts[1]);
                            }
                        }catch (NumberFormatException e) {}

                        database.insertWithVelocity(db, latitude, longitude, speedLimit, type, false, -1, 0);
                        count++;

                        publishProgress(count);
                    }
                }catch (NumberFormatException | FileNotFoundException | InterruptedException
                        | ExecutionException | TimeoutException e){
                    executor.shutdownNow();
                    database.closeDatabase(db);
                    return -1;
                }finally {
                    try {
                        if(reader != null) {reader.close();}
                    }catch (IOException ignored){}
                }

            }
            executor.shutdownNow();
            db.setTransactionSuccessful();
            database.closeDatabase(db);
            return count;
        }

        @Override
        protected void onCancelled(Integer result) {
            // A cancelled run is reported as a failure so the dialog is still dismissed.
            onImportFinished(-1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onImportFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // doInBackground publishes (0, -1) once to reset; the import methods publish a single
            // running count.
            if(values.length == 2) {
                //0 progress
                reset();
            }else {
                // For example, 37 rows done out of a total of 148 gives 25%.
                updateProgress(values[0], total);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread inside execute in onCreate, after the dialog was built there,
            // so it appears at once.
            showLoading();
        }

        private void reset(){
            // While detached the dialog is null and this does nothing; the next attach rebuilds it
            // from the saved message and progress.
            if(loadingDialog != null){
                loadingDialog.setProgress(0);
                messageRes = R.string.retraiving_data;
                loadingDialog.setMessage(getResources().getString(messageRes));
            }
        }
    }

    private void onImportFinished(Integer result){
        // Cleared first so no later attach recreates a dialog for a finished import.
        dialogPending = false;
        progress = 0;
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        //Show results only while attached to an activity
        if(!attached)
            return;
        // Deletion lives only in the success branch, so source files survive any failed import.
        if(result == -1)
            Toast.makeText(getActivity(), getResources().getString(R.string.loading_failed), Toast.LENGTH_SHORT).show();
        else{
            Toast.makeText(getActivity(), result.toString() + " " + getResources().getString(R.string.item_loaded), Toast.LENGTH_SHORT).show();
            // Deletes the URIs one by one through DocumentFile; the first refused deletion shows
            // one message and stops, leaving the remaining files.
            if(deleteOriginals && paths != null) {
                //Delete the imported files
                try{
                    for (Uri uri: paths){
                        DocumentFile file = DocumentFile.fromSingleUri(getActivity(), uri);
                        if(file != null) {
                            if(!file.delete()) { //delete file
                                Toast.makeText(getActivity(), getResources().getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(R.string.deletion_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showLoading(){
        // Set even when no dialog exists, so a later attach still shows one.
        dialogPending = true;
        if(loadingDialog != null) {
            loadingDialog.setMessage(getResources().getString(messageRes));
            loadingDialog.show();
        }
    }

    private void updateProgress(long partialProgress, long max){
        if(loadingDialog != null) {
            // Computed in double then truncated: 1 row of 3 gives 33.
            loadingDialog.setProgress((int)(partialProgress * 100.0 / max));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attached = true;
        //after attaching the fragment to the activity,
        // if dialogPending create and show a new dialog
        if(dialogPending){
            loadingDialog = createDialog();
            loadingDialog.setMessage(getResources().getString(messageRes));
            loadingDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps this fragment and its running task across configuration changes, so
        // onCreate and the import run only once.
        setRetainInstance(true);

        Activity activity = getActivity();
        // Without an activity nothing is initialised and no import starts.
        if(activity == null)
            return;
        appContext = activity.getApplicationContext();
        database = SpeedTrapPro.fromContext(activity.getApplication()).getPoiDatabase();

        position = getArguments().getInt("position");

        paths = getArguments().getParcelableArrayList("paths");

        deleteOriginals = getArguments().getBoolean("delete");

        messageRes = R.string.retraiving_data;

        // Built before execute because onPreExecute shows it synchronously.
        loadingDialog = createDialog();

        //Instantiate the import class and run import
        new ImportTask(position).execute(paths);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        //When the fragment gets detached, dismiss the dialog and save its state
        if(loadingDialog != null && loadingDialog.isShowing()){
            progress = loadingDialog.getProgress();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        attached = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
        //after attaching the fragment to the activity,
        // if dialogPending and the Activity overload, which super calls, built none, create and
        // show a new dialog
        if(dialogPending && loadingDialog == null){
            loadingDialog = createDialog();
            loadingDialog.setMessage(getResources().getString(messageRes));
            loadingDialog.show();
        }
    }
}
