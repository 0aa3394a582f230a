/*
 * Tests ProvidersList, which lists the activities that answer the EDIT_SETTINGS action. With one
 * such activity registered in the shadow package manager, the list has one row, and tapping it
 * starts an intent with that action aimed at the provider's package. With none registered, the
 * list is hidden, the no_provider view is shown and a dialog opens.
 */
package com.zenrotro.speedtrappro.providers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.zenrotro.speedtrappro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The list of provider apps, those that answer com.zenrotro.provider.EDIT_SETTINGS. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersListTest {

    @Test
    public void listsTheProvidersAndOpensTheOneTapped() {
        ComponentName provider = new ComponentName("com.example.provider", "com.example.provider.Settings");
        // The intent filter can only be attached to an activity the shadow package manager already
        // knows, so the activity is added first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(provider);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(provider, new IntentFilter("com.zenrotro.provider.EDIT_SETTINGS"));
        ProvidersList activity = Robolectric.buildActivity(ProvidersList.class).setup().get();
        ListView list = activity.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Row 0 is the only provider, so the tap must start it.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zenrotro.provider.EDIT_SETTINGS", started.getAction());
        // The started intent names the provider by package and carries the same action.
        assertEquals("com.example.provider", started.getPackage());
    }

    @Test
    public void withNoProviderShowsThePrompt() {
        ProvidersList activity = Robolectric.buildActivity(ProvidersList.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_provider).getVisibility());
        // With nothing to list, a dialog is also left showing.
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
    }
}
