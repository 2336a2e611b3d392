package vallatro.parkdale;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Settings screen: turns the weekly update check ("autoUpdate") off and on, and shows the time of
 * the last check that the caller hands in as "lastAutoUpdateCheck".
 */
public class Preferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            String lastCheck = requireActivity().getIntent().getStringExtra("lastAutoUpdateCheck");
            Preference autoUpdate = findPreference("autoUpdate");
            autoUpdate.setSummary(getString(R.string.last_check, lastCheck));
        }
    }
}
