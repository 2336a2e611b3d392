/*
 * Runs the update check of QuickAccess against a local HTTP server that answers every request with
 * the test's current description and logs each request path. Setup records a check as just made
 * while the activity starts, so the launch itself makes no request. It then clears that time, so
 * the check each test calls is due. Tests wait on the recorded check time or on the request count,
 * and idle the main looper so the check's posted work runs.
 */
package vallatro.parkdale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vallatro.parkdale.QuickAccessTest.runUntil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The update check against an update description served from this machine. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Request paths in arrival order, filled on the server's thread and read by the assertions.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Body served for every request; each test sets it before it starts a check.
     */
    private String description;
    private HttpServer server;
    private String url;
    private QuickAccess activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url once the server is
        // running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = description.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // The check adds the installed version name after "v=", as the request path asserted below
        // shows.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.php?p=parkdale_android&v=";
        // The screen starts with a check just made, then the one under test is due.
        preferences.edit().putLong("autoUpdateLastCheck", System.currentTimeMillis()).commit();
        activity = Robolectric.buildActivity(QuickAccess.class).setup().get();
        // The activity has already passed its resume, so clearing the time here makes only the
        // explicit check due.
        preferences.edit().putLong("autoUpdateLastCheck", 0).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void checkAndWait() throws InterruptedException {
        activity.autoUpdate.check(activity, url);
        // Only a check that completes records a nonzero time, so this returns once the description
        // has been fetched and handled.
        runUntil(() -> preferences.getLong("autoUpdateLastCheck", 0) != 0);
    }

    @Test
    public void newerVersionShowsDialogWhoseInfoOpensHelpOnceAWeek() throws Exception {
        // The version compares as newer only if "1.10" beats "1.9" part by part as numbers (10 >
        // 9); compared as text, "1.10" would sort first and no dialog would show.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.9";
        description = "<?xml version=\"1.0\"?><update><version>1.10</version><application>Parkdale 1.10</application>"
                + "<info>Faster tests</info><help>https://help.example/parkdale?a=1&amp;b=2</help></update>";
        checkAndWait();
        assertEquals(List.of("/update.php?p=parkdale_android&v=1.9"), requests);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Parkdale 1.10", shadowOf(dialog).getTitle().toString());
        // The positive button opens the help address; the escaped &amp; in the XML comes back as a
        // plain &.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://help.example/parkdale?a=1&b=2", help.getDataString());

        // Within the week no further fetch is made.
        activity.autoUpdate.check(activity, url);
        // No state changes when no fetch is made, so the test waits a fixed time and then checks
        // that the count stayed at 1.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requests.size());
    }

    @Test
    public void sameVersionOnlyRecordsTheTimeAndABadDescriptionNotEvenThat() throws Exception {
        description = "<update><version>1.0</version><application>Parkdale</application></update>";
        checkAndWait();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        preferences.edit().putLong("autoUpdateLastCheck", 0).commit();
        // Cut-off XML that cannot be parsed, so this check records no time and the wait below goes
        // by request count instead.
        description = "<update><version>9.0";
        activity.autoUpdate.check(activity, url);
        runUntil(() -> requests.size() == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, preferences.getLong("autoUpdateLastCheck", 0));
    }
}
