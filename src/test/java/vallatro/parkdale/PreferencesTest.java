/*
 * Checks the path from the main screen's settings item to the Preferences screen and back. The
 * main screen passes the last check time as a short date-time string in the "lastAutoUpdateCheck"
 * extra, and the settings fragment shows it in the summary of the "autoUpdate" checkbox. Unticking
 * the box writes false under that key. A main screen launched after that never hands an activity
 * to its update check.
 */
package vallatro.parkdale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void settingsShowTheLastCheckAndTurnTheUpdateCheckOff() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // One minute in the past, so the time is not zero and formats to a real date and time.
        long lastCheck = System.currentTimeMillis() - 60_000;
        preferences.edit().putLong("autoUpdateLastCheck", lastCheck).commit();
        QuickAccess quickAccess = Robolectric.buildActivity(QuickAccess.class).setup().get();

        shadowOf(quickAccess).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(quickAccess).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        // Uses the same short date and short time format that the extra is expected to carry.
        String shown = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastCheck));
        assertEquals(shown, intent.getStringExtra("lastAutoUpdateCheck"));

        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        // Lets the fragment transaction committed in onCreate run, so the fragment can be found in
        // the content view.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        CheckBoxPreference autoUpdate = fragment.findPreference("autoUpdate");
        assertTrue(autoUpdate.isChecked());
        assertEquals("Last check: " + shown, autoUpdate.getSummary().toString());

        // The checkbox is the first row in the list; clicking the row toggles it and writes the
        // new value to the default preferences.
        fragment.getListView().getChildAt(0).performClick();
        assertFalse(preferences.getBoolean("autoUpdate", true));

        // With the check off, resuming the main screen makes no update check.
        quickAccess = Robolectric.buildActivity(QuickAccess.class).setup().get();
        // Stays null because the resumed screen started no check.
        assertNull(quickAccess.autoUpdate.activity);
    }
}
