/*
 * Drives the main storage-test screen under Robolectric. The screen offers one spinner entry per
 * storage volume plus a custom entry that opens the create-document picker. It runs a
 * write-then-read task on the chosen target and shows the progress and speeds, with a submit link
 * that opens a results page. The running task and its last result live in static fields of
 * QuickAccess, so setup clears them and a recreated screen can pick up a running task.
 * Custom-location runs go through the content resolver, either to a small file-backed documents
 * provider or to streams registered on the shadow resolver.
 */
package vallatro.parkdale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QuickAccessTest {
    /**
     * Speeds are in bytes per second, so whole MiB/s values are built from this constant.
     */
    static final long MIB = 1024 * 1024;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File ownDir;
    private ActivityController<QuickAccess> controller;

    @Before
    public void setUp() {
        // The static fields outlive any single activity, so each test starts with no task and no
        // result.
        QuickAccess.currentType = QuickAccess.ShowResultsType.HIDE;
        QuickAccess.currentTestTask = null;
        QuickAccess.currentTestResult = null;
        // An update check was just made, so none is due while these tests run.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("autoUpdateLastCheck", System.currentTimeMillis()).commit();
        ownDir = context.getExternalFilesDir(null);
        // Robolectric's StatFs shadow uses 4096-byte blocks: 1,000,000 blocks make 3.8 GByte in
        // total, and 300,000 available blocks make 1171.9 MByte free.
        ShadowStatFs.registerStats(ownDir, 1000000, 400000, 300000);
    }

    private QuickAccess launch() {
        // Kept in a field so tests can recreate the screen or drive its lifecycle step by step.
        controller = Robolectric.buildActivity(QuickAccess.class).setup();
        return controller.get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Polls every 20 ms and idles the main looper each time, so that UI updates posted by
     * background work run. It fails after five minutes rather than hanging.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 300_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers the create-document picker, as the system's document UI would. */
    static void registerPicker(Context context) {
        ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(picker, filter);
    }

    @Test
    public void opensWithOneEntryPerStorageAndTheirInfo() {
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        // A non-primary volume at the parent of the app's own folder, so the StatFs figures
        // registered in setup apply to it.
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("card", ownDir.getParentFile(), "SD card",
                Process.myUserHandle(), "mounted").setIsPrimary(false).build());
        QuickAccess activity = launch();

        Spinner spinner = activity.findViewById(R.id.test_device);
        assertEquals(2, spinner.getCount());
        assertEquals("SD card", spinner.getItemAtPosition(0).toString());
        assertEquals("Custom Location", spinner.getItemAtPosition(1).toString());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("SD card", text(activity, R.id.test_device_info));
        // Free space is taken from the available blocks (300,000 × 4096 bytes), not the free
        // blocks.
        assertEquals("3.8 GByte / 1171.9 MByte free", text(activity, R.id.test_device_size));
        assertEquals("Start", text(activity, R.id.button_start));
    }

    @Test
    public void choosingCustomLocationOpensThePickerAndKeepsTheDocument() {
        registerPicker(context);
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        // The volume's fsUuid matches the volume part of the document id returned below,
        // 0000-1111.
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder("card", temporaryFolder.getRoot(), "SD card",
                Process.myUserHandle(), "mounted").setFsUuid("0000-1111").build());
        QuickAccess activity = launch();
        Spinner spinner = activity.findViewById(R.id.test_device);
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(activity, R.id.test_device_info));

        // Position 1 is the custom entry; selecting it starts the picker rather than a test.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("ParkdaleTest.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // The size line stays empty for the custom entry, since no path is known yet.
        assertEquals("", text(activity, R.id.test_device_size));

        // The encoded %3A is the colon between the volume id and the file name.
        String document = "content://com.android.externalstorage.documents/document/0000-1111%3AParkdaleTest.txt";
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(document)));
        assertEquals(document, ((AndroidStorage) spinner.getSelectedItem()).mountPoint);
        // After the pick, the info line names the volume whose id the document carries.
        assertEquals("SD card", text(activity, R.id.test_device_info));

        // Choosing the same entry again opens the picker again.
        spinner.setSelection(1);
        // For a plain Spinner, choosing the already selected position fires no listener; the
        // picker opening again shows that the selection was reported anyway.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void runWritesReadsBackAndDeletesTheTestFile() throws Exception {
        QuickAccess activity = launch();
        activity.findViewById(R.id.button_start).performClick();
        assertEquals("Cancel", text(activity, R.id.button_start));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(activity.findViewById(R.id.test_device).isEnabled());
        // The first text appears only once the task has posted an update, so this waits for it
        // rather than asserting right away.
        runUntil(() -> !text(activity, R.id.result_write).isEmpty());
        assertEquals("Preparing", text(activity, R.id.result_write));

        runUntil(() -> QuickAccess.currentTestResult != null);

        TestResult result = QuickAccess.currentTestResult;
        assertTrue(result.writeSpeed > 0 && result.readSpeed > 0);
        assertTrue(text(activity, R.id.result_write).endsWith("B/s"));
        assertTrue(text(activity, R.id.result_read).endsWith("B/s"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.submit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Start", text(activity, R.id.button_start));
        // The test file in the app's folder is removed once the run ends.
        assertFalse(new File(ownDir, "ParkdaleTest.bin").exists());
    }

    @Test
    public void recreatedScreenFollowsTheRunningTaskAndCancelStopsIt() throws Exception {
        QuickAccess first = launch();
        first.findViewById(R.id.button_start).performClick();
        // Waits for real progress so the task is mid-run when the screen is recreated.
        runUntil(() -> ((ProgressBar) first.findViewById(R.id.progress_bar)).getProgress() > 0);

        controller.recreate();
        QuickAccess second = controller.get();
        // The new instance finds the task through the static field and shows its state.
        assertEquals("Cancel", text(second, R.id.button_start));
        ProgressBar progressBar = second.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        int progress = progressBar.getProgress();
        // Progress still rises, so the running task now reports to the new instance.
        runUntil(() -> progressBar.getProgress() > progress);

        // The button reads Cancel here, so the click stops the task; a cancelled run still sets a
        // result but shows no speeds or submit link.
        second.findViewById(R.id.button_start).performClick();
        runUntil(() -> QuickAccess.currentTestResult != null);
        assertEquals("Start", text(second, R.id.button_start));
        assertEquals("", text(second, R.id.result_write));
        assertEquals(View.GONE, second.findViewById(R.id.submit).getVisibility());
        assertFalse(new File(ownDir, "ParkdaleTest.bin").exists());
    }

    @Test
    public void documentPickedWhileTheScreenIsRecreatedGoesToTheCustomEntry() {
        registerPicker(context);
        QuickAccess first = launch();
        ((Spinner) first.findViewById(R.id.test_device)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(first).getNextStartedActivityForResult().intent;

        Bundle state = new Bundle();
        // Fully destroys the first instance after saving its state, so the result below reaches a
        // fresh activity.
        controller.saveInstanceState(state).pause().stop().destroy();
        // The result comes while the preselected entry is still shown, before the restored selection
        // is laid out, as on a device.
        controller = Robolectric.buildActivity(QuickAccess.class).create(state).start();
        Uri document = Uri.parse("content://vallatro.test.documents/document/ParkdaleTest.txt");
        // Delivered before restoreInstanceState, when the spinner still shows its default entry;
        // the document must still end up on the custom entry at position 1.
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        controller.restoreInstanceState(state).resume().visible();
        Spinner spinner = controller.get().findViewById(R.id.test_device);
        assertEquals(document.toString(), ((AndroidStorage) spinner.getItemAtPosition(1)).mountPoint);
    }

    /** A document provider for the custom location, as the system's storage provider would be. */
    public static class Documents extends DocumentsProvider {
        /**
         * Static because Robolectric creates the provider instance, so each test sets the folder
         * before it registers the provider.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // The query methods are not used by these tests and answer null.
            return null;
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            return null;
        }

        /**
         * Document ids are used directly as file names under dir.
         */
        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
                throws java.io.FileNotFoundException {
            // A read-only document takes no writes, as on a card whose write protection is on.
            return ParcelFileDescriptor.open(new File(dir, documentId),
                    ParcelFileDescriptor.parseMode(documentId.startsWith("ReadOnly") ? "r" : mode));
        }

        @Override
        public void deleteDocument(String documentId) {
            // Lets a run delete its document, which the failed-run test checks by the file being
            // gone.
            new File(dir, documentId).delete();
        }
    }

    /**
     * Selects the custom entry and answers the picker with the given document, so the next Start
     * runs against that URI.
     */
    private QuickAccess launchOnCustomLocation(Uri document) {
        registerPicker(context);
        QuickAccess activity = launch();
        Spinner spinner = activity.findViewById(R.id.test_device);
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        return activity;
    }

    private static ProviderInfo documentsProvider() {
        ProviderInfo info = new ProviderInfo();
        // The authority the documents URIs in these tests are built on.
        info.authority = "vallatro.test.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Creates the provider and registers it with Robolectric's content resolver under this
        // authority.
        Robolectric.buildContentProvider(Documents.class).create(info);
        return info;
    }

    @Test
    public void runOnCustomLocationGoesThroughTheContentResolver() throws Exception {
        Documents.dir = temporaryFolder.getRoot();
        ProviderInfo info = documentsProvider();
        QuickAccess activity = launchOnCustomLocation(DocumentsContract.buildDocumentUri(info.authority, "ParkdaleTest.txt"));

        activity.findViewById(R.id.button_start).performClick();
        File document = new File(Documents.dir, "ParkdaleTest.txt");
        // A non-empty file shows the write pass reached the provider before the run is cancelled.
        runUntil(() -> document.length() > 0);
        assertNotNull(QuickAccess.currentTestTask);
        activity.findViewById(R.id.button_start).performClick();
        runUntil(() -> QuickAccess.currentTestResult != null);
        // Cancelling mid-write leaves the document shorter than a full test.
        assertTrue(document.length() < TestTask.testSize);
    }

    @Test
    public void readPassTakesAChunkThatComesInSeveralReads() throws Exception {
        Uri document = Uri.parse("content://vallatro.test.documents/document/ParkdaleTest.txt");
        QuickAccess activity = launchOnCustomLocation(document);
        // No provider is registered for this URI, so the write pass goes to a stream that discards
        // everything.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, OutputStream.nullOutputStream());
        // Gives back what the write pass wrote, half a chunk per read at most.
        shadowOf(activity.getContentResolver()).registerInputStream(document, new InputStream() {
            // Bytes handed out so far; reads stop at exactly testSize.
            long position;

            @Override
            public int read() {
                // Only the bulk read is expected; a single-byte read would fail the run.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                if (position == TestTask.testSize) {
                    return -1;
                }
                // Half a chunk at most, so each chunk takes at least two reads to fill.
                int count = Math.min(length, TestTask.testChunkSize / 2);
                if (position % TestTask.testChunkSize == 0) {
                    // Only the first byte of each chunk is set, to the chunk's index: position 0
                    // gives 0, position testChunkSize gives 1, and so on.
                    buffer[offset] = (byte) (position / TestTask.testChunkSize);
                }
                position += count;
                return count;
            }
        });
        activity.findViewById(R.id.button_start).performClick();
        runUntil(() -> QuickAccess.currentTestResult != null);
        assertTrue(QuickAccess.currentTestResult.readSpeed > 0);
    }

    @Test
    public void failedRunEndsWithNoSpeedsAndNoSubmitLinkAndDeletesTheTestFile() throws Exception {
        Documents.dir = temporaryFolder.getRoot();
        ProviderInfo info = documentsProvider();
        // The "ReadOnly" prefix makes the provider open the document read-only, so the write pass
        // fails.
        File document = temporaryFolder.newFile("ReadOnlyTest.txt");
        QuickAccess activity = launchOnCustomLocation(DocumentsContract.buildDocumentUri(info.authority, document.getName()));
        activity.findViewById(R.id.button_start).performClick();
        runUntil(() -> QuickAccess.currentTestResult != null);
        // Even after a failure the document is deleted through the provider.
        assertFalse(document.exists());

        // A failed run records zero for both speeds.
        assertEquals(0, QuickAccess.currentTestResult.readSpeed);
        assertEquals(0, QuickAccess.currentTestResult.writeSpeed);
        assertEquals("", text(activity, R.id.result_read));
        assertEquals("", text(activity, R.id.result_write));
        assertEquals(View.GONE, activity.findViewById(R.id.submit).getVisibility());
        assertEquals("Start", text(activity, R.id.button_start));
    }

    @Test
    public void submitOpensTheResultsPageWithWholeMibPerSecond() {
        QuickAccess activity = launch();
        TestResult result = new TestResult();
        result.androidStorage = (AndroidStorage) ((Spinner) activity.findViewById(R.id.test_device)).getSelectedItem();
        result.androidStorage.info = "SU64G SanDisk";
        // 50.5 MiB/s, to show the page gets whole MiB/s while the screen shows one decimal.
        result.readSpeed = 50 * MIB + MIB / 2;
        result.writeSpeed = 20 * MIB;
        result.percent = 100;
        activity.showTestResult(result);
        assertEquals("50.5 MB/s", text(activity, R.id.result_read));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.submit).getVisibility());

        activity.findViewById(R.id.submit).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri page = browser.getData();
        // 50.5 drops its fraction to 50 in the page address.
        assertEquals("50", page.getQueryParameter("r"));
        assertEquals("20", page.getQueryParameter("w"));
        assertEquals("SU64G SanDisk", page.getQueryParameter("d"));
        assertEquals("android", page.getQueryParameter("c"));
        assertTrue(page.getQueryParameter("o").startsWith(Build.MANUFACTURER + " " + Build.MODEL));
    }

    @Test
    public void progressTextsShowFinishingAndErrors() {
        QuickAccess activity = launch();
        TestResult result = new TestResult();
        result.readSpeed = 5 * MIB;
        // A negative speed stands for a failed pass and is shown as Error.
        result.writeSpeed = -1;
        // At 95 percent the read pass is treated as not finished, so read shows Finishing instead
        // of a speed.
        result.percent = 95;
        activity.showTestResult(result);
        assertEquals("Finishing", text(activity, R.id.result_read));
        assertEquals("Error", text(activity, R.id.result_write));
        // A result below 100 percent is only shown, not kept as the last result.
        assertNull(QuickAccess.currentTestResult);
    }

    private static void write(File dir, String name, String line) throws IOException {
        try (FileWriter writer = new FileWriter(new File(dir, name))) {
            // Each value ends with a newline, as one-line system files do.
            writer.write(line + "\n");
        }
    }

    @Test
    public void sdInfoNamesCardMakerOemAndRevision() throws IOException {
        QuickAccess activity = launch();
        File card = temporaryFolder.newFolder("sd");
        write(card, "name", "SU64G");
        write(card, "type", "SD");
        write(card, "manfid", "0x000003");
        write(card, "oemid", "0x5344");
        write(card, "hwrev", "0x8");
        write(card, "fwrev", "0x2");
        // getSdInfo takes a folder path ending in a slash. From name, maker and OEM codes, and
        // hardware and firmware revisions 0x8 and 0x2, it builds name, maker name and v8.2.
        assertEquals("SU64G SanDisk v8.2", activity.getSdInfo(card.getPath() + "/"));

        // Unknown makers are given as numbers, unlisted OEM codes as their two characters.
        write(card, "manfid", "0x42");
        write(card, "oemid", "0x4142");
        write(card, "fwrev", "0x0");
        // With firmware revision 0x0 no version part appears, though the hardware revision is
        // still 0x8; maker code 0x42 is shown as 66, its decimal value.
        assertEquals("SU64G 66 AB", activity.getSdInfo(card.getPath() + "/"));

        write(card, "oemid", "0x0001");
        // This OEM code is shown as four hex digits instead of as characters.
        assertEquals("SU64G 66 0001", activity.getSdInfo(card.getPath() + "/"));

        write(card, "type", "MMC");
        write(card, "manfid", "0x000015");
        // For an MMC card the listed maker code gives a name, and no OEM part is added.
        assertEquals("SU64G Samsung", activity.getSdInfo(card.getPath() + "/"));

        // A folder that does not exist gives an empty string instead of an error.
        assertEquals("", activity.getSdInfo(temporaryFolder.getRoot().getPath() + "/none/"));
    }
}
