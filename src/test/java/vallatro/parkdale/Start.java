package vallatro.parkdale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The start: Robolectric stands in for Android and launches the activity that the manifest marks
 * MAIN/LAUNCHER (create, start, resume), then prints what its screen shows. Run it with
 * mvn -q test-compile exec:exec
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // The host's StatFs knows no sizes: hand it this machine's for the app's directories.
            for (File dir : context.getExternalFilesDirs(null)) {
                ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / 4096), (int) (dir.getFreeSpace() / 4096),
                        (int) (dir.getUsableSpace() / 4096));
            }
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            Spinner spinner = activity.findViewById(R.id.test_device);
            for (int i = 0; i < spinner.getCount(); i++) {
                System.out.println((i == spinner.getSelectedItemPosition() ? "(*) " : "( ) ") + spinner.getItemAtPosition(i));
            }
            System.out.println(((TextView) activity.findViewById(R.id.test_device_info)).getText());
            System.out.println(((TextView) activity.findViewById(R.id.test_device_size)).getText());
            System.out.println("[" + ((Button) activity.findViewById(R.id.button_start)).getText() + "]");
        }
    }
}
