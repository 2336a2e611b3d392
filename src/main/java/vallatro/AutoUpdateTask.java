/*
 * Fetches and parses the update feed off the main thread, then on the main thread records the
 * check time and shows a dialog when the feed advertises a newer version. doInBackground builds
 * the request URL, parses the response with AutoUpdateSaxParser and returns null on any exception.
 * onPostExecute stores the time only for a non-null result, compares the feed version with the
 * installed one through compareVersions, and offers an Info button that opens the help URL.
 */
package vallatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class AutoUpdateTask extends AsyncTask<String, Void, AutoUpdateSaxParser> {
    public Activity activity;

    @Override
    protected AutoUpdateSaxParser doInBackground(String ... urls) {
        AutoUpdateSaxParser xp = new AutoUpdateSaxParser();
        xp.activity = activity;

        String url = null;
        try {
            PackageInfo pInfo = xp.activity.getPackageManager().getPackageInfo(xp.activity.getPackageName(), 0);
            // The request URL is the base URL, then the installed version name, then the device
            // serial for the auto-update program id, joined in that order.
            url = urls[0] + "" + pInfo.versionName + "" + SerialNumber.getSerialNumber(SerialNumber.SERIAL_PROGRAM_ID_AUTO_UPDATE);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the reader fill localName, which the parser's endElement
            // matches on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(xp);
            URL sourceUrl = new URL( url );
            InputStream is = sourceUrl.openStream();
            try {
                xr.parse(new InputSource(is) );
            } finally {
                // Closing in finally releases the stream even when parsing throws.
                is.close();
            }

         }
         catch (Exception e) {
            // A failed check is not recorded, so the next start tries again.
            return null;
        }

        return xp;
    }

    @Override
    protected void onPostExecute(AutoUpdateSaxParser result) {
        // A null result means the fetch or parse failed, so no time is stored and the next check
        // runs again.
        if (result == null) return;
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("autoUpdateLastCheck", System.currentTimeMillis());
            editor.apply();

            Log.d("AutoUpdate","Write: " + System.currentTimeMillis());

            PackageInfo pInfo = result.activity.getPackageManager().getPackageInfo(result.activity.getPackageName(), 0);
            // The dialog appears only for a strictly newer feed version. A null xmlVersion makes
            // compareVersions throw, and the outer catch then skips the dialog.
            if (compareVersions(result.xmlVersion, pInfo.versionName) > 0) {


                AlertDialog.Builder alertDialog = new AlertDialog.Builder(result.activity);
                alertDialog.setMessage("\r\n"+ result.xmlInfo +"\r\n");
                alertDialog.setTitle(result.xmlApplication);
                alertDialog.setPositiveButton("Info",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(result.xmlHelp)));
                            }
                        }
                );
                alertDialog.setNegativeButton("",null);
                alertDialog.setCancelable(true);
                alertDialog.create().show();

            }
        }
        catch (Exception e) {
        }
    }

    // Compares dotted versions part by part, numbers by value: 1.10 is newer than 1.9.
    static int compareVersions(String a, String b) {
        // Parts that are both all digits compare by value, others as strings: for "1.2a" against
        // "1.10", "2a" and "10" compare as strings and '2' beats '1', so the result is positive.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c = pa[i].matches("\\d+") && pb[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(pa[i]), Long.parseLong(pb[i])) : pa[i].compareTo(pb[i]);
            if (c != 0) return c;
        }
        // When all shared parts are equal, the version with more parts is newer: 1.2.0 is after
        // 1.2.
        return Integer.compare(pa.length, pb.length);
    }}
