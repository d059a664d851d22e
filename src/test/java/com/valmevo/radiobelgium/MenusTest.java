/*
 * Drives MainActivity's toolbar menu: Settings, About and Feedback. pick opens the activity on
 * first use, performs the menu action and returns the next activity Intent started, if any; click
 * does the same for a button on the newest alert dialog. Both idle the looper before reading the
 * shadow, so dialogs and started activities exist by then. The tests check the stored streaming
 * qualities, the About rows and their intents, and both two-step feedback paths.
 */
package com.valmevo.radiobelgium;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.valmevo.radiobelgium.activities.MainActivity;
import com.valmevo.radiobelgium.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * Created by the first pick and reused after that, so click only works once a pick has run in
     * the same test.
     */
    private MainActivity activity;

    /** Picks the item from the toolbar's menu and returns the activity then started, if any. */
    private Intent pick(int id) {
        if (activity == null) activity = AppHost.start().activity.get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppHost.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Takes one of AlertDialog's BUTTON_ constants and presses it on the newest dialog; the result
     * is null when the press starts no activity, as when it only opens a follow-up dialog.
     */
    private Intent click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsWriteStreamingQualities() {
        Intent intent = pick(R.id.menu_item_main_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        String[] keys = {"PREF_QUALITY_WIFI", "PREF_QUALITY_CELLULAR"};
        for (int i = 0; i < 2; i++) {
            ListPreference preference = (ListPreference) fragment.findPreference(keys[i]);
            // Passes the preference's order as the row position, standing in for a tap on that
            // row, which opens its list dialog.
            fragment.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
            AppHost.idle();
            // Item i + 1 picks the second entry for Wi-Fi and the third for cellular, which must
            // be stored as medium and high.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i + 1);
            AppHost.idle();
        }
        assertEquals("medium", PreferenceManager.getDefaultSharedPreferences(settings).getString(keys[0], null));
        assertEquals("high", PreferenceManager.getDefaultSharedPreferences(settings).getString(keys[1], null));
    }

    @Test
    public void aboutShowsVersionAndOpensEmailAndWebsite() {
        pick(R.id.menu_item_main_about);
        // The cast shows that About is an AndroidX AlertDialog, so it is fetched through
        // ShadowDialog rather than ShadowAlertDialog.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1.0", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.text_view_list_item_about_header_version)).getText().toString());
        // Row 0 is the version header and starts nothing; rows 1 and 2 start the mail and web
        // intents.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(null, 1, 0);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@example.com", email.getDataString());
        list.performItemClick(null, 2, 0);
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://example.com", website.getDataString());
    }

    @Test
    public void feedbackYesRatesAndNoMails() {
        pick(R.id.menu_item_main_feedback);
        assertEquals("Do you enjoy Radio Belgium?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first Yes only opens a second dialog, hence null; that dialog's positive button then
        // opens the store page.
        assertNull(click(AlertDialog.BUTTON_POSITIVE));
        assertEquals("market://details?id=com.valmevo.radiobelgium", click(AlertDialog.BUTTON_POSITIVE).getDataString());

        pick(R.id.menu_item_main_feedback);
        // No also opens a second dialog, whose positive button starts a chooser; the mail intent
        // is read back from its EXTRA_INTENT.
        assertNull(click(AlertDialog.BUTTON_NEGATIVE));
        Intent mail = click(AlertDialog.BUTTON_POSITIVE).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
