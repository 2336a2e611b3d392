/*
 * Measures the sequential write and read speed of one storage location on a background thread, and
 * reports progress to whichever of two activities started it. doInBackground writes 1500 chunks of
 * 1 MiB of random data, each tagged in its first byte with its index. It then reads them back,
 * checks the tags and deletes the file. One TestResult is filled in step by step and published.
 * onProgressUpdate moves the progress bar, and onPostExecute or onCancelled delivers the final
 * result at 100 percent.
 */
package vallatro.parkdale;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Runs with one AndroidStorage argument; only the first of the varargs is used, and TestResult
 * serves as both the progress and the result type.
 */
class TestTask extends AsyncTask<AndroidStorage, TestResult, TestResult> {
    final static int testChunkSize = 1024 * 1024; // 1mb test chunks.
    /**
     * 1024*1024*1500 = 1,572,864,000 bytes, which still fits in an int; both loops run testSize /
     * testChunkSize = 1500 times.
     */
    final static int testSize = 1024 * 1024 * 1500; // 1500 MiB test file
    final static int updateInterval = 400; // Update every 400 msec

    private QuickTest quickTest;
    private QuickAccess quickAccess;

    TestTask(QuickTest quickTest) {
        this.quickTest = quickTest;
    }

    TestTask(QuickAccess quickAccess) {
        this.quickAccess = quickAccess;
    }

    /**
     * Hands the running task on to a new QuickAccess instance, for example after rotation.
     */
    void updateQuickAccess(QuickAccess quickAccess) {
        this.quickAccess = quickAccess;
    }

    /**
     * Both UI callbacks go to quickAccess when it is set, otherwise to quickTest, so a task built
     * for QuickTest switches over once updateQuickAccess is called.
     */
    private Activity activity() {
        return quickAccess != null ? quickAccess : quickTest;
    }

    private void showTestResult(TestResult testResult) {
        if (quickAccess != null) {
            quickAccess.showTestResult(testResult);
        } else {
            quickTest.showTestResult(testResult);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected TestResult doInBackground(AndroidStorage... storages) {
        byte[] testChunk = new byte[testChunkSize];
        Log.d("QuickTest", "doInBackground: " + storages[0] + " at " + storages[0].mountPoint);
        TestResult testResult = new TestResult();
        testResult.androidStorage = storages[0];
        testResult.readSpeed = 0L;
        testResult.writeSpeed = 0L;
        testResult.percent = 0;
        publishProgress(testResult);
        // Get some random data to write into storage
        new Random().nextBytes(testChunk);

        // Type 2 storages are addressed by a document URI instead of a directory path
        String fName = storages[0].mountPoint;
        if (storages[0].type != AndroidStorage.TYPE_CUSTOM_LOCATION) {
            fName += "/ParkdaleTest.bin";
        }
        OutputStream os = null;
        InputStream is = null;
        try {
            // Write the test file
            if (storages[0].type == AndroidStorage.TYPE_CUSTOM_LOCATION) {
                os = activity().getContentResolver().openOutputStream(Uri.parse(fName), "w");
            } else {
                os = new FileOutputStream(fName);
            }

            long writeStartTime = System.currentTimeMillis();
            long updateTime = 0;
            int i = 0;
            for (i = 0; i < testSize / testChunkSize; i++) {
                // The low byte of the chunk index tags each chunk so the read pass can detect
                // misplaced data; since it wraps every 256 chunks, only the index modulo 256 is
                // checked.
                testChunk[0] = (byte) i;
                os.write(testChunk);
                // updateTime starts at 0, so the first chunk always publishes; after that, at most
                // one update goes out per 400 ms.
                if (updateTime + updateInterval < System.currentTimeMillis()) {
                    updateTime = System.currentTimeMillis();
                    // Bytes per second from the chunks written before this one: i = 500 after 4000
                    // ms gives 1000.0 * 524,288,000 / 4000 = 131,072,000.
                    testResult.writeSpeed =  (long) (1000.0 * (i * testChunkSize) / (System.currentTimeMillis() - writeStartTime));
                    // Writing covers 0 to 49 percent: i = 750 gives 750*50/1500 = 25.
                    testResult.percent = (i * 50) / (testSize / testChunkSize) + 0;
                    publishProgress(testResult);
                }
                if(isCancelled()) {
                    break;
                }
            }
            // Flushing and closing before the final timing makes buffered data count toward the
            // write time.
            os.flush();
            os.close();
            // Total bytes over total elapsed time: 10000 ms gives 1000.0 * 1,572,864,000 / 10000 =
            // 157,286,400 bytes per second.
            testResult.writeSpeed =  (long) (1000.0 * testSize / (System.currentTimeMillis() - writeStartTime));
            // After a cancel the read pass is skipped and control goes straight to deletion.
            if (!isCancelled()) {
                // Read the test file
                if (storages[0].type == AndroidStorage.TYPE_CUSTOM_LOCATION) {
                    is = activity().getContentResolver().openInputStream(Uri.parse(fName));
                } else {
                    is = new FileInputStream(fName);
                }
                boolean seemsOk = true;
                long readStartTime =System.currentTimeMillis();
                updateTime = 0;
                for (i = 0; i < testSize / testChunkSize; i++) {
                    // A stream may fill a chunk in several reads. A chunk that the file's end leaves
                    // short counts as a failure and sets the read speed to 0.
                    int length = 0;
                    int count;
                    while (length < testChunkSize && (count = is.read(testChunk, length, testChunkSize - length)) > 0) {
                        length += count;
                    }
                    if (length != testChunkSize) {
                        seemsOk = false;
                        break;
                    }
                    // A tag mismatch means the data read back differs from what was written, so
                    // the read is marked failed and readSpeed becomes 0.
                    if (testChunk[0] != (byte) i) {
                        seemsOk = false;
                        break;
                    }
                    if (updateTime + updateInterval < System.currentTimeMillis()) {
                        updateTime = System.currentTimeMillis();
                        testResult.readSpeed =  (long) (1000.0 * (i * testChunkSize) / (System.currentTimeMillis() - readStartTime));
                        // Reading covers 50 to 94 percent: i = 750 gives 50 + 33750/1500 = 72.
                        testResult.percent = (i * 45) / (testSize / testChunkSize) + 50;
                        publishProgress(testResult);
                    }
                    if(isCancelled()) {
                        seemsOk = false;
                        break;
                    }
                }
                is.close();
                if (seemsOk) {
                    testResult.readSpeed =  (long) (1000.0 * testSize / (System.currentTimeMillis() - readStartTime));
                } else {
                    testResult.readSpeed = 0L;
                }
                // Progress steps past the loops: 95 after reading, 99 after deletion, then 100
                // from onPostExecute or onCancelled.
                testResult.percent = 95;
                publishProgress(testResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O or URI failure reports both speeds as 0, then falls through to the cleanup
            // below.
            testResult.readSpeed = 0L;
            testResult.writeSpeed = 0L;
        }
        // Delete the test file, also after a cancel or a failure, closing what a failure left open
        try {
            if (os != null) os.close();
            if (is != null) is.close();
            if (storages[0].type == AndroidStorage.TYPE_CUSTOM_LOCATION) {
                DocumentsContract.deleteDocument(activity().getContentResolver(), Uri.parse(fName));
            } else {
                new File(fName).delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        testResult.percent = 99;
        publishProgress(testResult);
        return testResult;
    }

    @Override
    protected void onProgressUpdate(TestResult... testResult) {
        // Runs on the UI thread; the progress bar is looked up on each call so that a replaced
        // QuickAccess instance is the one updated.
        ProgressBar progressBar = activity().findViewById(R.id.progress_bar);
        progressBar.setProgress(testResult[0].percent);
        showTestResult(testResult[0]);
    }

    @Override
    protected void onPostExecute(TestResult testResult) {
        Log.d("QuickTest", "TestTask: onPostExecute");
        testResult.percent = 100;
        showTestResult(testResult);
    }

    @Override
    protected void onCancelled(TestResult testResult) {
        Log.d("QuickTest", "TestTask: onCancelled");
        testResult.readSpeed = 0L;
        testResult.writeSpeed = 0L;
        testResult.percent = 100;
        showTestResult(testResult);
    }
}
