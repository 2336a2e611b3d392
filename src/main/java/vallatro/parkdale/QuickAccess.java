/*
 * Runs a storage speed test from a single screen. It lists the storage volumes the app can write
 * to, lets the user pick one or create a document through the system picker, starts a TestTask on
 * the chosen entry, and shows its progress and results. getAndroidStorage fills the spinner in
 * onCreate, and each selection goes through updateInfo, whose return value tells the listener
 * whether to launch the picker; the picker's answer arrives in onActivityResult. The start button
 * toggles through onBtnClicked, and results come back through showTestResult into showResult,
 * after which submit can open a finished result in the browser. The running task, the last result
 * and the display state live in static fields, so a recreated screen picks them up again in
 * onCreate.
 */
package vallatro.parkdale;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import vallatro.AutoUpdate;
import vallatro.SameSelectionSpinner;

/**
 * Expects the layout to hold the spinner test_device filled with AndroidStorage items, and every
 * lookup casts the selected item to that type.
 */
public class QuickAccess extends AppCompatActivity {
    /**
     * Created in onCreate and used by onResume and the settings menu, so both rely on onCreate
     * having run first.
     */
    AutoUpdate autoUpdate;
    /**
     * Marks the picker request made by selectCustomPath. Results with any other code, or without
     * RESULT_OK, are only passed to the superclass.
     */
    private final static int FILE_ACCESS_REQUEST_CODE = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        if (requestCode == FILE_ACCESS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                // The picker is only opened for the type 2 entry, so the chosen document is stored
                // in that entry, also when a recreated screen has preselected another one.
                SameSelectionSpinner spinner = findViewById(R.id.test_device);
                // Falls back to the selected item when no entry has the custom type. If there are
                // several custom entries, the loop keeps the last one.
                AndroidStorage androidStorage = (AndroidStorage) spinner.getSelectedItem();
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (((AndroidStorage) spinner.getItemAtPosition(i)).type == AndroidStorage.TYPE_CUSTOM_LOCATION) {
                        androidStorage = (AndroidStorage) spinner.getItemAtPosition(i);
                    }
                }
                // The URI text of the chosen document becomes the mount point of the custom entry,
                // replacing the empty string it was created with.
                Uri uri = resultData.getData();
                Log.i("onActivityResult", "Uri: " + uri.toString());
                androidStorage.mountPoint = uri.toString();
                // Info is cleared first, so a document on a volume that is not matched shows no
                // stale description.
                androidStorage.info = "";
                // On Android Q and later, the volume is found by checking whether its UUID appears
                // anywhere in the URI text. The first match supplies the description and ends the
                // search, and volumes without a UUID are skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    StorageManager sm = getSystemService(StorageManager.class);
                    if (sm != null) {
                        List<StorageVolume> volumes = sm.getStorageVolumes();
                        if (volumes != null) {
                            for (int i = 0; i < volumes.size(); i++) {
                                String uuid = volumes.get(i).getUuid();
                                if (uuid != null && uuid.length() > 0) {
                                    if (androidStorage.mountPoint.contains(uuid)) {
                                        androidStorage.info = volumes.get(i).getDescription(getBaseContext());
                                        Log.i("onActivityResult", "info: " + androidStorage.info);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Refreshes the labels for the selection. The custom entry keeps a total size of
                // 0, so its size label stays empty.
                updateInfo();
            }
        }
        // The superclass receives every result, including ones handled above.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Copies the selected entry's info and sizes into the two labels, and returns true only when
     * that entry is the custom location. The spinner listener uses that return value as its signal
     * to open the picker. With no selection, as with an empty list, the labels are left as they
     * are and the result is false.
     */
    private boolean updateInfo() {
        AndroidStorage androidStorage = (AndroidStorage) ((SameSelectionSpinner) findViewById(R.id.test_device)).getSelectedItem();
        if (androidStorage != null) {
            if (androidStorage.info != null) {
                ((TextView) findViewById(R.id.test_device_info)).setText(androidStorage.info);
            } else {
                ((TextView) findViewById(R.id.test_device_info)).setText("");
            }
            // A total size of 0 marks an entry with no measured size, such as the custom location,
            // and leaves the size label blank instead of showing "0 Byte".
            if (androidStorage.totalSize != 0) {
                ((TextView) findViewById(R.id.test_device_size)).setText(getString(R.string.device_size, formatSize(androidStorage.totalSize,
                        false),
                        formatSize(androidStorage.freeSize, false)));
            } else {
                ((TextView) findViewById(R.id.test_device_size)).setText("");
            }
            return androidStorage.type == AndroidStorage.TYPE_CUSTOM_LOCATION;
        }
        return false;
    }

    /**
     * Asks the system to create a new openable document with a suggested file name, so the test
     * can write to a place the user picks. The answer comes back in onActivityResult under
     * FILE_ACCESS_REQUEST_CODE. If no activity can handle the intent, nothing is launched and the
     * custom entry keeps its empty mount point.
     */
    private void selectCustomPath() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Restricts the picker to documents stored on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TITLE, "ParkdaleTest.txt");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, FILE_ACCESS_REQUEST_CODE);
        }
    }

    /**
     * The three screen states applied by showResult: nothing shown, a running test, or a finished
     * result.
     */
    static enum ShowResultsType {
        HIDE,
        PROGRESS,
        RESULT
    }

    /**
     * Static so the state outlives the activity. onCreate reapplies it when the screen is
     * recreated, for example after rotation.
     */
    static ShowResultsType currentType = ShowResultsType.HIDE;
    /**
     * Non-null while a test counts as running. onBtnClicked uses it to choose between starting and
     * cancelling, and showResult clears it when the result state is reached.
     */
    static TestTask currentTestTask = null;
    /**
     * The last completed result. showTestResult sets it at 100 percent and onBtnClicked clears it
     * when a new test starts. The submit link sends this value.
     */
    static TestResult currentTestResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_access);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowCustomEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setCustomView(R.layout.titlebar);
        ((TextView) findViewById(R.id.test_device_info)).setText("");
        ((TextView) findViewById(R.id.test_device_size)).setText("");
        ((TextView) findViewById(R.id.result_read)).setText("");
        ((TextView) findViewById(R.id.result_write)).setText("");
        ((TextView) findViewById(R.id.submit)).setPaintFlags(((TextView) findViewById(R.id.submit)).getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);
        // A test that kept running through recreation is handed the new activity, so its updates
        // reach the current views. The stored result is reapplied before the display state, so
        // showResult already sees it when deciding whether to show the submit link.
        if (currentTestTask != null) {
            currentTestTask.updateQuickAccess(this);
        }
        if (currentTestResult != null) {
            showTestResult(currentTestResult);
        }
        showResult(currentType);
        ((TextView) findViewById(R.id.submit)).setText(R.string.compare_and_submit);
        ((TextView) findViewById(R.id.submit)).setTextColor(((TextView) findViewById(R.id.submit)).getLinkTextColors());
        // The submit link is only visible in the result state when both speeds are positive. The
        // null check covers any click that comes before a result exists.
        findViewById(R.id.submit).setOnClickListener(v -> {
            Log.d("QuickAccess", "submit()");
            if (currentTestResult != null) {
                    submit(currentTestResult);
            }
        });
        SameSelectionSpinner spinner = findViewById(R.id.test_device);
        ArrayAdapter<AndroidStorage> adapter = new ArrayAdapter<>(this, R.layout.dropdown);
        // Runs updateInfo on each selection, so choosing the custom entry opens the document
        // picker straight away.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (updateInfo()) {
                    selectCustomPath();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // preselect the storage with the most free space
        int pos = 0;
        // The strict comparison keeps the first of several entries with equal free space. For
        // example, free sizes of 5 GB, 20 GB and 0 (the custom entry) select position 1. When
        // every free size is 0, position 0 stays selected.
        long maxSize = 0;
        int maxPos = 0;
        for (AndroidStorage androidStorage : getAndroidStorage()) {
            adapter.add(androidStorage);
            if (androidStorage.freeSize > maxSize) {
                maxPos = pos;
                maxSize = androidStorage.freeSize;
            }
            pos++;
        }
        spinner.setAdapter(adapter);
        spinner.setSelection(maxPos);

        autoUpdate = new AutoUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update checks run unless the "autoUpdate" preference has been switched off. The call is
        // made on every resume, not only on first start.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean autoUpdateEnabled = sharedPref.getBoolean("autoUpdate", true);
        if (autoUpdateEnabled) {
            autoUpdate.check(this, "https://www.benchmark-vendor.example/common/update.php?p=parkdale_android");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.quick_access, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // The settings screen receives the time of the last update check, as reported by
            // AutoUpdate, in an extra.
            Intent intent = new Intent(this, Preferences.class);
            intent.putExtra("lastAutoUpdateCheck", autoUpdate.getLastCheck());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses 1024-based units and moves up one unit only when the value exceeds 2048 of the smaller
     * unit. Example: 1,500,000 gives 1464.8 k and 3,000,000 gives 2.9 M. isFile only picks the
     * suffix "B" or "Byte". The decimal separator follows the default locale.
     */
    public String formatSize(long size, boolean isFile) {
        String unit = "Byte";
        if (isFile) unit = "B";
        // Each threshold test uses integer division, so a value of exactly 2048 stays in the
        // smaller unit. For example, 2048 gives "2048 Byte" and 2049 gives "2.0 kByte".
        if (size / 1024 / 1024 / 1024 / 1024 > 2048) {
            // Multiplying by 1.0 first makes the divisions floating point, so the single decimal
            // is kept. There is no space between the prefix and the unit, so 3,000,000,000 gives
            // "2.8 GByte".
            return String.format(Locale.getDefault(), "%.1f", 1.0 * size / 1024 / 1024 / 1024 / 1024 / 1024) + " P" + unit;
        }
        if (size / 1024 / 1024 / 1024 > 2048) {
            return String.format(Locale.getDefault(), "%.1f", 1.0 * size / 1024 / 1024 / 1024 / 1024) + " T" + unit;
        }
        if (size / 1024 / 1024 > 2048) {
            return String.format(Locale.getDefault(), "%.1f", 1.0 * size / 1024 / 1024 / 1024) + " G" + unit;
        }
        if (size / 1024 > 2048) {
            return String.format(Locale.getDefault(), "%.1f", 1.0 * size / 1024 / 1024) + " M" + unit;
        }
        if (size > 2048) {
            return String.format(Locale.getDefault(), "%.1f", 1.0 * size / 1024) + " k" + unit;
        }
        return size + " " + unit;
    }

    /**
     * Builds a text description of an MMC or SD device from files in the given directory, which
     * must end with a slash because file names are appended to it directly. The text starts with
     * the "name" file; if that file cannot be read, the method returns an empty string, which the
     * caller treats as no information. Any later failure returns the text built up to that point.
     */
    public String getSdInfo(String sys_path) {
        BufferedReader reader;
        String line;
        String info;
        String manfid = "";
        try {
            reader = new BufferedReader(new FileReader(sys_path + "name"));
            info = reader.readLine();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        try {
            reader = new BufferedReader(new FileReader(sys_path + "type"));
            // A missing type or manfid line throws here and is caught below, so the result is only
            // the name.
            String type = reader.readLine().trim();
            reader.close();
            reader = new BufferedReader(new FileReader(sys_path + "manfid"));
            line = reader.readLine();
            reader.close();
            int manfid_int;
            // The id is parsed as hexadecimal after dropping the "0x" prefix; for example,
            // "0x000099" gives 153. Ids not in the table are appended as that decimal number.
            manfid_int = (int) Long.parseLong(line.replace("0x", ""), 16);
            // Only the types "SD" and "MMC" get a manufacturer; any other type goes straight to
            // the revision step.
            if (type.equals("SD")) {
                switch (manfid_int) {
                    case 0x01:
                        manfid = "Panasonic";
                        break;
                    case 0x02:
                        manfid = "Toshiba";
                        break;
                    case 0x03:
                        manfid = "SanDisk";
                        break;
                    case 0x06:
                        manfid = "Ritek";
                        break;
                    case 0x09:
                        manfid = "ATP Electronics";
                        break;
                    case 0x13:
                        manfid = "Kingmax Semiconductor";
                        break;
                    case 0x1D:
                        manfid = "ADATA Technology";
                        break;
                    case 0x51:
                        manfid = "SimpleTech";
                        break;
                    case 0x5D:
                        manfid = "SwissBit";
                        break;
                    case 0x61:
                        manfid = "Netlist";
                        break;
                    case 0x63:
                        manfid = "Cactus Technologies";
                        break;
                    case 0x74:
                        manfid = "Jiaelec Corp.";
                        break;
                    case 0x27:
                        manfid = "Phison Electronics";
                        break;
                    case 0x28:
                        manfid = "Barun Electronics";
                        break;
                    case 0x19:
                        manfid = "Dynacard";
                        break;
                    case 0x1A:
                        manfid = "Power Quotient";
                        break;
                    case 0x1B:
                        manfid = "Samsung";
                        break;
                    case 0x82:
                        manfid = "Jiang Tay Technical Co.";
                        break;
                    case 0x83:
                        manfid = "Netcom Technology";
                        break;
                    case 0x84:
                        manfid = "Strontium Technologies Pte";
                        break;
                    default:
                        manfid = "";
                        break;
                }
                if (!manfid.equals("")) {
                    info += " " + manfid;
                } else {
                    info += " " + manfid_int;
                }
                reader = new BufferedReader(new FileReader(sys_path + "oemid"));
                line = reader.readLine();
                reader.close();
                // the OEM id holds two ASCII characters
                long oemid_int = Long.parseLong(line.replace("0x", ""), 16);
                // The high byte becomes the first character and the low byte the second. Both must
                // be above 32, the ASCII space, to count as printable. Known pairs are replaced by
                // a name from the table, and other pairs are used as the two letters themselves.
                long oemid1 = (oemid_int >> 8) & 0xff;
                long oemid2 = (oemid_int) & 0xff;
                if (oemid1 > 32 && oemid2 > 32) {
                    String oemName = Character.toString((char) oemid1) + Character.toString((char) oemid2);
                    switch (oemName) {
                        case "SD":
                            oemName = "SanDisk";
                            break;
                        case "TM":
                            oemName = "Toshiba";
                            break;
                        case "TS":
                            oemName = "Transcend";
                            break;
                        case "PA":
                            oemName = "Panasonic";
                            break;
                        case "RK":
                            oemName = "Ritek";
                            break;
                        case "AT":
                            oemName = "ATP Electronics";
                            break;
                        case "KG":
                            oemName = "Kingmax Semiconductor";
                            break;
                        case "AD":
                            oemName = "ADATA Technology";
                            break;
                        case "SB":
                            oemName = "SwissBit";
                            break;
                        case "NL":
                            oemName = "Netlist";
                            break;
                        case "CZ":
                            oemName = "Cactus Technologies";
                            break;
                        case "JE":
                            oemName = "Jiaelec Corp.";
                            break;
                        case "PH":
                            oemName = "Phison Electronics";
                            break;
                        case "BE":
                            oemName = "Barun Electronics";
                            break;
                        case "DY":
                            oemName = "Dynacard";
                            break;
                        case "PQ":
                            oemName = "Power Quotient";
                            break;
                        case "SM":
                            oemName = "Samsung";
                            break;
                        case "JT":
                            oemName = "Jiang Tay Technical Co.";
                            break;
                        case "NC":
                            oemName = "Netcom Technology";
                            break;
                        case "TF":
                            oemName = "Strontium Technologies Pte";
                            break;
                    }
                    // Skipped when the manufacturer step already added the same name, so a card
                    // does not get its name twice.
                    if (!info.contains(oemName)) {
                        info += " " + oemName;
                    }
                } else {
                    // Ids that are not printable are appended as their hex digits without the
                    // prefix, except for the one value excluded here.
                    if (!line.equals("0x0100")) {
                        info += " " + line.replace("0x", "");
                    }
                }
            } else if (type.equals("MMC")) {
                // MMC devices use their own id table and have no OEM step, and several ids in it
                // map to the same name.
                switch (manfid_int) {
                    case 0x02:
                    case 0x45:
                        manfid = "SanDisk";
                        break;
                    case 0x11:
                        manfid = "Toshiba";
                        break;
                    case 0x15:
                        manfid = "Samsung";
                        break;
                    case 0x13:
                    case 0xfe:
                        manfid = "Micron";
                        break;
                    case 0x33:
                        manfid = "numonyx";
                        break;
                    case 0x70:
                        manfid = "Kingston";
                        break;
                    case 0x90:
                        manfid = "Hynix";
                        break;
                    case 0xf4:
                        manfid = "BWIN";
                        break;
                    case 0xfb:
                        manfid = "SwissBit";
                        break;
                    default:
                        manfid = "";
                        break;
                }
                if (!manfid.equals("")) {
                    info += " " + manfid;
                } else {
                    info += " " + manfid_int;
                }
            }
            reader = new BufferedReader(new FileReader(sys_path + "hwrev"));
            String hwrev = reader.readLine();
            reader.close();
            reader = new BufferedReader(new FileReader(sys_path + "fwrev"));
            String fwrev = reader.readLine();
            reader.close();
            // The revision is added only when neither value is "0x0". Both are converted from hex
            // to decimal, so "0x1" and "0x2" give " v1.2", and "0x10" would show as 16.
            if (!hwrev.equals("0x0") && !fwrev.equals("0x0")) {
                long hwrev_int = Long.parseLong(hwrev.replace("0x", ""), 16);
                long fwrev_int = Long.parseLong(fwrev.replace("0x", ""), 16);
                info += " v" + hwrev_int + "." + fwrev_int;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return info;
        }
        return info;
    }

    /**
     * Measures one directory returned by the system and adds it to the list as the device's own
     * storage.
     */
    private void createAndroidStorageFromFile(File file, List<AndroidStorage> list) {
        AndroidStorage androidStorage = new AndroidStorage();
        androidStorage.mountPoint = file.getAbsolutePath();
        StatFs stats = new StatFs(androidStorage.mountPoint);
        // The product is computed in double and then cast back to long; for example, 1,000,000
        // blocks of 4096 bytes give a total of 4,096,000,000.
        androidStorage.totalSize = (long) (1.0D * stats.getBlockCountLong() * stats.getBlockSizeLong());
        androidStorage.freeSize = (long) (1.0D * stats.getAvailableBlocksLong() * stats.getBlockSizeLong());
        // Card details are read from one fixed host path, whichever volume is being measured. If
        // nothing can be read, the manufacturer and model are used instead, with the brand added
        // only when that text does not already contain it.
        androidStorage.info = getSdInfo("/sys/class/mmc_host/mmc0/mmc0:0001/");
        if (androidStorage.info.equals("")) {
            androidStorage.info = Build.MANUFACTURER + " " + Build.MODEL;
            if (!androidStorage.info.contains(Build.BRAND)) {
                androidStorage.info += " " + Build.BRAND;
            }
        }
        androidStorage.type = AndroidStorage.TYPE_OWN_STORAGE;
        androidStorage.name = "Internal Storage";
        // From Android N, the volume's own description replaces the default name. For volumes that
        // are not primary, it also replaces the info.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager sm = getSystemService(StorageManager.class);
            if (sm != null) {
                StorageVolume sv = sm.getStorageVolume(file);
                if (sv != null) {
                    androidStorage.name = sv.getDescription(getBaseContext());
                    if (!sv.isPrimary()) {
                        androidStorage.info = sv.getDescription(getBaseContext());
                    }
                }
            }
        }
        list.add(androidStorage);
    }

    /**
     * Builds the spinner entries. From KitKat on, it adds one entry per app-specific external
     * directory and always appends a custom entry with an empty mount point and zero sizes. Older
     * versions parse the output of the mount command instead and get no custom entry, so their
     * list can be empty.
     */
    public List<AndroidStorage> getAndroidStorage() {
        List<AndroidStorage> list = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = getExternalFilesDirs(null);
            // Null elements stand for volumes that are not available and are skipped.
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        createAndroidStorageFromFile(file, list);
                    }
                }
            } else {
                File file = getExternalFilesDir(null);
                if (file != null) {
                    createAndroidStorageFromFile(file, list);
                }
            }
            AndroidStorage androidStorage = new AndroidStorage();
            androidStorage.name = "Custom Location";
            androidStorage.mountPoint = "";
            androidStorage.totalSize = 0;
            androidStorage.freeSize = 0;
            androidStorage.info = "";
            androidStorage.type = AndroidStorage.TYPE_CUSTOM_LOCATION;
            list.add(androidStorage);
        } else {
            // older devices: find removable storage in the output of "mount"
            try {
                Process process;
                process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
                // Waits for the command to exit before reading all of its output, with the error
                // stream merged in. Any failure leaves the text empty, so no entries are found.
                process.waitFor();

                InputStream is;
                byte[] buffer;
                int read;

                is = process.getInputStream();
                buffer = new byte[1024];
                while ((read = is.read(buffer)) != -1) {
                    stringBuilder.append(new String(buffer, 0, read));
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String[] lines = stringBuilder.toString().split("\n");
            for (String line : lines) {
                // A line is used only when it does not mention "asec" and matches, ignoring case,
                // "vold", one of the listed file systems and "rw" in that order. Its first field
                // must also contain "vold", and its second field must be an absolute path.
                if (!line.toLowerCase(Locale.US).contains("asec")) {
                    if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                        String[] parts = line.split(" ");
                        if (parts.length > 1) {
                            if (parts[0].toLowerCase(Locale.US).contains("vold")) {
                                if (parts[1].startsWith("/")) {
                                    boolean found = false;
                                    // Mount points already in the list are skipped, so a volume
                                    // listed twice is measured only once.
                                    for (AndroidStorage device : list) {
                                        if (device.mountPoint.equals(parts[1])) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        AndroidStorage androidStorage = new AndroidStorage();
                                        androidStorage.mountPoint = parts[1];
                                        StatFs stats = new StatFs(androidStorage.mountPoint);
                                        androidStorage.totalSize = (long) (1.0D * stats.getBlockCountLong() * stats.getBlockSizeLong());
                                        androidStorage.freeSize = (long) (1.0D * stats.getAvailableBlocksLong() * stats.getBlockSizeLong());
                                        // The info directory is derived from the device field; for
                                        // example, "/dev/block/vold/abc" becomes
                                        // "/sys/dev/block/abc/../../../". Every "/vold" in the
                                        // text is removed.
                                        androidStorage.info = getSdInfo(("/sys" + parts[0] + "/../../../").replace("/vold", ""));
                                        androidStorage.type = AndroidStorage.TYPE_MOUNT_POINT;
                                        androidStorage.name = "";
                                        // The name is the last path segment with its first letter
                                        // in upper case, so "/mnt/extsd" gives "Extsd". The length
                                        // checks leave the name empty when there is no segment or
                                        // the segment is empty.
                                        String[] splitPath = androidStorage.mountPoint.split("/");
                                        if (splitPath.length > 0) {
                                            String lastDir = splitPath[splitPath.length - 1];
                                            if (lastDir.length() > 0) {
                                                androidStorage.name = lastDir.substring(0, 1).toUpperCase() + lastDir.substring(1);
                                            }
                                        }
                                        list.add(androidStorage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Handler for the start button, which toggles between starting and cancelling. A start needs a
     * selected entry: it clears the old results, switches to the progress state, and runs a new
     * TestTask on that entry. Otherwise, cancel is called on the running task with false, and the
     * static reference is dropped so the next press starts a new test.
     */
    public void onBtnClicked(View v) {
        if (currentTestTask == null) {
            AndroidStorage androidStorage = (AndroidStorage) ((SameSelectionSpinner) findViewById(R.id.test_device)).getSelectedItem();
            if (androidStorage != null) {
                ((ProgressBar) findViewById(R.id.progress_bar)).setProgress(0);
                ((TextView) findViewById(R.id.result_read)).setText("");
                ((TextView) findViewById(R.id.result_write)).setText("");
                showResult(ShowResultsType.PROGRESS);
                currentTestResult = null;
                currentTestTask = (TestTask)(new TestTask(this)).execute(androidStorage);
            }
        } else {
            currentTestTask.cancel(false);
            currentTestTask = null;
        }
    }

    /**
     * Receives both progress and final results from the test. At 100 percent, the result is stored
     * and the result state is shown.
     */
    public void showTestResult(TestResult testResult) {
        if (testResult.percent == 100) {
            currentTestResult = testResult;
            showResult(ShowResultsType.RESULT);
        }
        // Read speed: a positive speed at 95 percent shows the finishing text, any other positive
        // speed is shown per second, -1 shows an error, and anything else clears the label. For
        // example, 52,428,800 shows as "50.0 MB".
        if (testResult.readSpeed > 0 && testResult.percent == 95) {
            ((TextView) findViewById(R.id.result_read)).setText(R.string.finishing);
        } else if (testResult.readSpeed > 0) {
            ((TextView) findViewById(R.id.result_read)).setText(getString(R.string.per_second, formatSize(testResult.readSpeed, true)));
        } else if (testResult.readSpeed == -1) {
            ((TextView) findViewById(R.id.result_read)).setText(R.string.error);
        } else {
            ((TextView) findViewById(R.id.result_read)).setText("");
        }
        // Write speed: a speed of 0 at 0 percent shows the preparing text, and -1 shows an error.
        if (testResult.writeSpeed > 0) {
            ((TextView) findViewById(R.id.result_write)).setText(getString(R.string.per_second, formatSize(testResult.writeSpeed, true)));
        } else if (testResult.writeSpeed == 0 && testResult.percent == 0) {
            ((TextView) findViewById(R.id.result_write)).setText(R.string.preparing);
        } else if (testResult.writeSpeed == -1) {
            ((TextView) findViewById(R.id.result_write)).setText(R.string.error);
        } else {
            ((TextView) findViewById(R.id.result_write)).setText("");
        }
    }

    /**
     * Opens the comparison page in the browser, with the result passed as query parameters.
     * Nothing is sent when either speed is 0.
     */
    public void submit(TestResult testResult) {
        if ((testResult.readSpeed != 0) && (testResult.writeSpeed != 0)) {
            String androidBrandModel = "";
            String sdBrandModel = "";
            try {
                androidBrandModel = Build.MANUFACTURER + " " + Build.MODEL;
                if (!androidBrandModel.contains(Build.BRAND)) {
                    androidBrandModel = androidBrandModel + " " + Build.BRAND;
                }
                androidBrandModel = URLEncoder.encode(androidBrandModel, "utf8");
                if (testResult.androidStorage.info != null) {
                    sdBrandModel = URLEncoder.encode(testResult.androidStorage.info, "utf8");
                    // Both strings are compared after encoding. When the storage info equals the
                    // device name, as with the fallback in createAndroidStorageFromFile, it is
                    // dropped, so the device is not also reported as the storage.
                    if (sdBrandModel.equals(androidBrandModel)) {
                        sdBrandModel = "";
                    }
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Speeds are sent in whole MiB per second by integer division; for example, 52,428,800
            // gives 50. If encoding failed, the values built up to that point are sent.
            String url = "https://www.benchmark-vendor.example/products/parkdale/benchmark.php?" +
                    "r=" + testResult.readSpeed / 1024 / 1024 + "&" +
                    "w=" + testResult.writeSpeed / 1024 / 1024 + "&" +
                    "d=" + sdBrandModel + "&" +
                    "c=android&" +
                    "o=" + androidBrandModel;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    /**
     * Applies one of the three states to the views and records it in currentType so onCreate can
     * reapply it.
     */
    void showResult(ShowResultsType showResultsType) {
        Log.d("QuickAccess", "showResult: " + showResultsType);
        currentType = showResultsType;
        if (currentType == ShowResultsType.HIDE) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.submit).setVisibility(View.GONE);
            findViewById(R.id.result_read_info).setVisibility(View.GONE);
            findViewById(R.id.result_write_info).setVisibility(View.GONE);
            ((Button)findViewById(R.id.button_start)).setText(R.string.start);
            findViewById(R.id.test_device).setEnabled(true);
        } else if (currentType == ShowResultsType.PROGRESS) {
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.submit).setVisibility(View.GONE);
            findViewById(R.id.result_read_info).setVisibility(View.VISIBLE);
            findViewById(R.id.result_write_info).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.button_start)).setText(R.string.cancel);
            findViewById(R.id.test_device).setEnabled(false);

            // The scroll is posted so it runs after the newly shown views have been laid out and
            // the bottom position includes them.
            final ScrollView scrollView = findViewById(R.id.scroll_view);
            scrollView.post(() -> scrollView.smoothScrollTo(0, scrollView.getBottom()));
        } else {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            findViewById(R.id.submit).setVisibility(View.GONE);
            // The submit link needs a stored result with both speeds positive, so an error value
            // of -1 keeps it hidden.
            if ((currentTestResult != null) && (currentTestResult.readSpeed > 0) && (currentTestResult.writeSpeed > 0)) {
                findViewById(R.id.submit).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.result_read_info).setVisibility(View.VISIBLE);
            findViewById(R.id.result_write_info).setVisibility(View.VISIBLE);
            ((Button)findViewById(R.id.button_start)).setText(R.string.start);
            findViewById(R.id.test_device).setEnabled(true);

            final ScrollView scrollView = findViewById(R.id.scroll_view);
            scrollView.post(() -> scrollView.smoothScrollTo(0, scrollView.getBottom()));

            // Clearing the task here makes the next button press start a new test rather than
            // cancel.
            currentTestTask = null;
        }
    }
}
