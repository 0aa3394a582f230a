package com.zenrotro.speedtrappro.backup;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.zenrotro.speedtrappro.MainActivity;
import com.zenrotro.speedtrappro.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Writes the default SharedPreferences to a chosen document as one serialized Map, and reads it
 * back. Work runs on the IntentService worker thread. Toasts are posted through handler.
 */
public class ImportExportService extends IntentService {

    private Handler handler;

    // Classes that can appear in a file written by exportData.
    private static final List<String> PREFERENCE_CLASSES = Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long");

    public ImportExportService() {
        super("ImportExportService");
        // Created in the constructor, so the handler is bound to the main thread and the toasts
        // run there.
        handler = new Handler();
    }

    /**
     * Starts this service to perform the import action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startImport(Context context, Uri filename) {
        Intent intent = new Intent(context, ImportExportService.class);
        intent.setAction("com.zenrotro.speedtrappro.backup.action.IMPORT");
        intent.setData(filename);
        context.startService(intent);
    }

    /**
     * Starts this service to perform the export action with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startExport(Context context, Uri filename) {
        Intent intent = new Intent(context, ImportExportService.class);
        intent.setAction("com.zenrotro.speedtrappro.backup.action.EXPORT");
        intent.setData(filename);
        context.startService(intent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Action strings must match those set in startImport and startExport. An intent with
            // no data URI is ignored without a message.
            if ("com.zenrotro.speedtrappro.backup.action.IMPORT".equals(action)) {
                final Uri filename = intent.getData();
                if (filename != null)
                    importData(filename);
            } else if ("com.zenrotro.speedtrappro.backup.action.EXPORT".equals(action)) {
                final Uri filename = intent.getData();
                if (filename != null)
                    exportData(filename);
            }
        }
    }

    /**
     * Export application data.
     */
    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void exportData(Uri filename) {
        // Try to open output stream.
        try (OutputStream os = getContentResolver().openOutputStream(filename)) {
            // Check if stream has been opened correctly.
            if (os != null) {
                // Open object output stream.
                try (
                        ObjectOutputStream out = new ObjectOutputStream(os)) {
                    // Read preferences.
                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(this);
                    // Check if preferences have been fetched correctly.
                    if (prefs.getAll() != null) {
                        // Write preferences to file.
                        out.writeObject(prefs.getAll());
                    } else { // Preferences could not be read.
                        // Put an error message.
                        handler.post(new ToastMessage(R.string.export_failed));
                        return;
                    }
                } catch (IOException e) {
                    // Writing failed.
                    // Put an error message.
                    handler.post(new ToastMessage(R.string.export_failed));
                    return;
                }
            } else { // Stream failed to open.
                // Put an error message.
                handler.post(new ToastMessage(R.string.export_failed));
                return;
            }
        } catch (Exception e) {
            // Opening or closing the stream failed.
            // Put an error message.
            handler.post(new ToastMessage(R.string.export_failed));
            return;
        }
        // The string constructor is used here because only it gives a long toast.
        handler.post(new ToastMessage(getResources().getString(R.string.export_completed), true));
    }

    /**
     * Import application data.
     */
    private void importData(Uri filename) {
        boolean failed = false;
        // Show a 'please wait' message to the user.
        ToastMessage pleaseWait = new ToastMessage(R.string.please_wait);
        // The message shows only if the import takes more than two seconds. Both outcomes remove
        // it.
        handler.postDelayed(pleaseWait, 2000);
        // Try to open input stream.
        ObjectInputStream in = null;
        InputStream input = null;
        try {
            // Open the stream.
            input = getContentResolver().openInputStream(filename);
            in = new ObjectInputStream(input) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Any class not listed aborts the read. InvalidClassException is an
                    // IOException, so the import is reported as failed.
                    if (!PREFERENCE_CLASSES.contains(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in preferences file");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in preferences file");
                }
            };

            // Get default sharedPreferences editor instance.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Clear it.
            editor.clear();
            // Read preferences from file.
            Map<String, ?> prefsToImport = (Map<String, ?>) in.readObject();
            // Write preferences to shared preferences
            for (Map.Entry<String, ?> entry : prefsToImport.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Only these five value types are written back; entries of any other type, such as
                // sets, are skipped.
                if (v instanceof Boolean)
                    editor.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    editor.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    editor.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    editor.putLong(key, (Long) v);
                else if (v instanceof String)
                    editor.putString(key, ((String) v));
            }
            // Apply changes.
            editor.apply();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // An error has occurred during import.
            failed = true;
            // Put an error message.
            handler.post(new ToastMessage(R.string.import_failed));
            handler.removeCallbacks(pleaseWait);
        } finally {
            // Close I/O stream, or the content stream alone when its header could not be read.
            if (in != null || input != null)
                try {
                    if (in != null)
                        in.close();
                    else
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        //An error has not occurred during import.
        if (!failed) {
            // Import Ok.
            // Put a message to the user.
            handler.post(new ToastMessage(R.string.import_ok));
            handler.removeCallbacks(pleaseWait);

            // Reload the main activity.
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is required to start an activity from a service. CLEAR_TOP replaces an
            // existing MainActivity so that it reads the imported values.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private class ToastMessage implements Runnable {

        private int messageRes;
        private String text;
        int duration = Toast.LENGTH_SHORT;

        public ToastMessage(int message) {
            messageRes = message;
        }

        public ToastMessage(String text, boolean longToast) {
            this.text = text;
            messageRes = 0;
            if (longToast)
                this.duration = Toast.LENGTH_LONG;
        }

        @Override
        public void run() {
            // Resource ids are nonzero, so 0 marks a text message.
            if (messageRes != 0)
                Toast.makeText(ImportExportService.this, messageRes, duration).show();
            else if (text != null)
                Toast.makeText(ImportExportService.this, text, duration).show();
        }
    }
}
