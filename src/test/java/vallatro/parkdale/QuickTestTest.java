/*
 * Drives the QuickTest screen, which has the same storage choice and test run as the main screen
 * but shows speeds as rotating gauge needles and keeps its task and result in fields read through
 * the activity. Setup records a recent update check so that none starts, and registers StatFs
 * figures for the app's folder. Tests cover the spinner entries, the custom picker, the free-space
 * warning, needle angles for a given speed, cancelling, and the settings item.
 */
package vallatro.parkdale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vallatro.parkdale.QuickAccessTest.MIB;
import static vallatro.parkdale.QuickAccessTest.runUntil;
import static vallatro.parkdale.QuickAccessTest.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QuickTestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File ownDir;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("autoUpdateLastCheck", System.currentTimeMillis()).commit();
        ownDir = context.getExternalFilesDir(null);
        // 500,000 available 4096-byte blocks make the 1953.1 MByte free shown below.
        ShadowStatFs.registerStats(ownDir, 1000000, 500000, 500000);
    }

    private QuickTest launch() {
        return Robolectric.buildActivity(QuickTest.class).setup().get();
    }

    /**
     * Builds the matrix a needle turned by degree would have, about the drawable's centre;
     * intrinsic sizes are halved with integer division.
     */
    private static Matrix rotation(ImageView imageView, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree, imageView.getDrawable().getIntrinsicWidth() / 2,
                imageView.getDrawable().getIntrinsicHeight() / 2);
        return matrix;
    }

    @Test
    public void opensWithOwnStorageAndCustomPath() {
        QuickTest activity = launch();
        Spinner spinner = activity.findViewById(R.id.test_device);
        assertEquals(2, spinner.getCount());
        assertEquals("Internal Storage", spinner.getItemAtPosition(0).toString());
        assertEquals("Custom location", spinner.getItemAtPosition(1).toString());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("3.8 GByte / 1953.1 MByte free", text(activity, R.id.test_device_size));
        assertEquals(View.GONE, activity.findViewById(R.id.results).getVisibility());
    }

    @Test
    public void choosingCustomPathOpensThePickerAndKeepsTheDocument() {
        QuickTest activity = launch();
        Spinner spinner = activity.findViewById(R.id.test_device);
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/document/1")));
        assertEquals("content://docs/document/1", ((AndroidStorage) spinner.getSelectedItem()).mountPoint);
    }

    @Test
    public void startWithoutRoomForTheTestFileOnlyWarns() {
        // 1000 available blocks are about 3.9 MiB, far below the 1500 MB the run asks for.
        ShadowStatFs.registerStats(ownDir, 1000000, 1000, 1000);
        QuickTest activity = launch();
        activity.findViewById(R.id.button_start).performClick();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.getMessage().toString().contains("1500.0 MB of free space"));
        // The warning stops the start, so no task exists and the progress bar stays hidden.
        assertNull(activity.currentTestTask);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void runTurnsTheNeedlesAndCancelStopsIt() throws Exception {
        QuickTest activity = launch();
        activity.findViewById(R.id.button_start).performClick();
        // During a run Start is disabled and Cancel enabled, the reverse of the idle state.
        assertFalse(activity.findViewById(R.id.button_start).isEnabled());
        assertTrue(activity.findViewById(R.id.button_cancel).isEnabled());
        runUntil(() -> !text(activity, R.id.result_write).isEmpty());
        assertEquals("Preparing", text(activity, R.id.result_write));

        runUntil(() -> text(activity, R.id.result_write).endsWith("B/s"));
        ImageView writeNeedle = activity.findViewById(R.id.result_image_write);
        // 90 degrees is where the needle rests at zero speed, so any other matrix means it turned.
        assertNotEquals(rotation(writeNeedle, 90), writeNeedle.getImageMatrix());

        activity.findViewById(R.id.button_cancel).performClick();
        runUntil(() -> activity.currentTestResult != null);
        assertEquals(View.GONE, activity.findViewById(R.id.results).getVisibility());
        assertTrue(activity.findViewById(R.id.button_start).isEnabled());
        // Cancelled mid-write, the file is shorter than a full test; a missing file has length 0
        // and also passes.
        assertFalse(new File(ownDir, "ParkdaleTest.bin").length() >= TestTask.testSize);
    }

    @Test
    public void resultTurnsTheNeedlesAndSubmitOpensTheResultsPage() {
        QuickTest activity = launch();
        TestResult result = new TestResult();
        result.androidStorage = (AndroidStorage) ((Spinner) activity.findViewById(R.id.test_device)).getSelectedItem();
        result.readSpeed = 10 * MIB;
        result.writeSpeed = 80 * MIB;
        result.percent = 100;
        activity.showTestResult(result);
        shadowOf(Looper.getMainLooper()).idle();

        // 10 of 40 MiB/s turn the needle a quarter of 270 degrees on from 90, snapped down to 156.
        ImageView readNeedle = activity.findViewById(R.id.result_image_read);
        assertEquals(rotation(readNeedle, 156), readNeedle.getImageMatrix());
        ImageView writeNeedle = activity.findViewById(R.id.result_image_write);
        // 80 MiB/s is past the 40 MiB/s top of the scale, so the needle stops at 90 + 270 = 360.
        assertEquals(rotation(writeNeedle, 360), writeNeedle.getImageMatrix());
        assertEquals("10.0 MB/s", text(activity, R.id.result_read));

        activity.findViewById(R.id.submit).performClick();
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("10", page.getQueryParameter("r"));
        // The page gets whole MiB/s values, 10 and 80 here.
        assertEquals("80", page.getQueryParameter("w"));
    }

    @Test
    public void settingsItemOpensPreferences() {
        QuickTest activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        // The extra is always passed, even when it carries no real time.
        assertTrue(settings.hasExtra("lastAutoUpdateCheck"));
    }
}
