/*
 * Limits update checks to one per week: check reads the time of the last successful check from the
 * default shared preferences and, once it is at least seven days old, starts an AutoUpdateTask
 * with the given URL. getLastCheck reads the same preference through the activity stored by check,
 * so it returns an empty string until check has run.
 */
package vallatro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

public class AutoUpdate {

    public Activity activity;

    public void check(Activity activity_, String url) {

        activity = activity_;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        Long lastCheck = settings.getLong("autoUpdateLastCheck",0);
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        final Long week_msec = 7 * 24 * 60 * 60 * 1000l;
        Log.d("AutoUpdate","Last check: " + lastCheck + ", total: " + (lastCheck+ week_msec) + ", current: " + System.currentTimeMillis());

        // one week delay
        if (lastCheck+week_msec <= System.currentTimeMillis()) {
            AutoUpdateTask autoUpdateTask = new AutoUpdateTask();
            autoUpdateTask.activity = activity;
            autoUpdateTask.execute(url);
        }
    }

    // returns textual date of last check
    public String getLastCheck()
    {
        if (activity == null)
            return "";

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        Long lastCheck = settings.getLong("autoUpdateLastCheck",0);

        // 0 is the default when no time has been stored yet; only AutoUpdateTask.onPostExecute
        // writes this key.
        if (lastCheck == 0)
            return "";
        else
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastCheck));
    }

}
