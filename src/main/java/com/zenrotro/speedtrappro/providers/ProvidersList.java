/*
 * Lists every installed activity that answers the provider settings action by its label, and opens
 * the tapped entry's settings through that same action, limited to its package. onCreate queries
 * the package manager, wraps each match in a ProviderEntry and hands the list to an ArrayAdapter;
 * onItemClick reads the entries back by position. When nothing matches, the list is swapped for an
 * empty-state view and a dialog offers the plugin download; onStop dismisses that dialog.
 */
package com.zenrotro.speedtrappro.providers;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.zenrotro.speedtrappro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity showing list of available providers.
 */
public class ProvidersList extends ListActivity implements AdapterView.OnItemClickListener {

    /**
     * Set only on the empty path of onCreate; onStop dismisses it if it is still showing and
     * resets it to null.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_providers);

        // onItemClick reuses this action string, so every listed activity can later be launched
        // the same way it was found.
        Intent searchIntent = new Intent("com.zenrotro.provider.EDIT_SETTINGS");
        List<ResolveInfo> list = getPackageManager()
                .queryIntentActivities(searchIntent, 0);
        List<ProviderEntry> pluginList = new ArrayList<>();
        for (ResolveInfo info : list) {
            ProviderEntry entry = new ProviderEntry();
            entry.label = info.loadLabel(getPackageManager()).toString();
            // Activity matches carry activityInfo; otherwise the resolve package name is taken, so
            // each entry still has a package for setPackage.
            entry.packageName = info.activityInfo != null ? info.activityInfo.packageName : info.resolvePackageName;
            pluginList.add(entry);
        }

        // Empty-state path: the list view is hidden and the no_provider view is shown behind the
        // download dialog.
        if (pluginList.size() == 0) {
            findViewById(android.R.id.list).setVisibility(View.GONE);
            findViewById(R.id.no_provider).setVisibility(View.VISIBLE);

            dialog = new AlertDialog.Builder(this)
                    .setMessage("Nessun plugin trovato. Scaricare il plugin Autovelox Italia Speed Trap?")
                    .setTitle("Download plugin")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            try {
                                // If no activity handles the market URI, startActivity throws and
                                // the exception is dropped, so the activity still finishes below.
                                // The app's own package name goes in as the referrer source.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(String.format(Locale.US, "market://details?id=%s&referrer=utm_source=%s&utm_medium=app&utm_campaign=plugin",
                                                "com.zenrotro.autoveloxitaliaplugin", getPackageName())))
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            } catch (Exception ex) {
                                // ignored
                            }
                            ProvidersList.this.finish();
                        }
                    }).create();
            dialog.show();
            // Returning here leaves no adapter and no item listener set, so onItemClick cannot run
            // on this path.
            return;
        }

        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pluginList));
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        ProviderEntry providerEntry = (ProviderEntry) getListAdapter().getItem(pos);
        Intent intent = new Intent("com.zenrotro.provider.EDIT_SETTINGS");
        // Limiting the intent to the chosen package makes the shared action open only that
        // plugin's settings; a failed launch is ignored.
        intent.setPackage(providerEntry.packageName);

        try {
            startActivity(intent);
        } catch (Exception ex) {
            // ignoring
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The dialog is not rebuilt when the activity comes back from the background, because only
        // onCreate creates it.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    /**
     * Holder for one resolved activity; toString returns the label, so the ArrayAdapter shows that
     * text in each row.
     */
    private class ProviderEntry {
        public String label;
        public String packageName;

        @Override
        public String toString() {
            return label;
        }
    }
}
