/*
 * Runs a storage speed test from one screen. onCreate fills a spinner with entries from
 * getAndroidStorage and preselects the one with the most free space. The start button hands the
 * selected entry to a TestTask, and showTestResult updates the labels and rotates two gauge images
 * as results arrive. At 100 percent it keeps the result so the submit link can open a browser with
 * the speeds and the device description. showResult switches the layout between hidden,
 * in-progress and result states, and picking the custom-location entry opens the system document
 * creator, whose answer onActivityResult stores as that entry's mount point.
 */
package vallatro.parkdale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import vallatro.AutoUpdate;
import vallatro.SameSelectionSpinner;

public class QuickTest extends AppCompatActivity
{
	/**
	 * Handle to the task started by the last start click. The cancel button calls cancel(false) on
	 * it, which asks the AsyncTask to stop without interrupting its thread.
	 */
	TestTask currentTestTask = null;
	/**
	 * Cleared at each start and set only by a result with percent 100, so the submit link does
	 * nothing until a test has finished.
	 */
	TestResult currentTestResult = null;
	
	/**
	 * Tag passed to startActivityForResult in selectCustomPath and checked in onActivityResult to
	 * recognise the document creator's answer.
	 */
	private static final int FILE_ACCESS_REQUEST_CODE = 1;
	
	/**
	 * Gauge angles are rounded down to a multiple of this many degrees, e.g. 137.6 becomes 136.
	 */
	static final int degreeSteps = 2;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		// The ACTION_CREATE_DOCUMENT intent was sent with the request code
		// FILE_ACCESS_REQUEST_CODE. If the request code seen here doesn't match, it's the
		// response to some other intent, and the code below shouldn't run at all.

		if (requestCode == FILE_ACCESS_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			// A URI to the document chosen by the user is contained in the
			// return intent provided to this method as a parameter.
			// Pull that URI using resultData.getData().
			if (resultData != null)
			{
				final SameSelectionSpinner testDeviceSpinner = findViewById(R.id.test_device);
				// The type-2 entry launched the picker, though a recreated screen may have preselected another.
				AndroidStorage androidStorage = (AndroidStorage) testDeviceSpinner.getSelectedItem();
				// Walks every entry and keeps the last one whose type is the custom location, so
				// the URI lands on that entry whatever the spinner shows now.
				for (int i = 0; i < testDeviceSpinner.getCount(); i++)
					if (((AndroidStorage) testDeviceSpinner.getItemAtPosition(i)).type == AndroidStorage.TYPE_CUSTOM_LOCATION)
						androidStorage = (AndroidStorage) testDeviceSpinner.getItemAtPosition(i);
				
				Uri uri = resultData.getData();
				Log.i("onActivityResult", "Uri: " + uri.toString());
				
				// The stored string is a content URI, not a file path. The object is the same
				// instance the adapter holds, so a test started later with this entry sees the new
				// value.
				androidStorage.mountPoint = uri.toString();
			}
		}
	}

	/**
	 * The answer arrives later and asynchronously in onActivityResult, tagged with
	 * FILE_ACCESS_REQUEST_CODE.
	 */
	private void selectCustomPath(int position)
	{
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		
		// Limits the picker to local documents and asks it to show its advanced roots as well.
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		
		// Any MIME type is accepted, and the picker suggests the given file name.
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_TITLE, "ParkdaleTest.txt");
		

		startActivityForResult(intent, FILE_ACCESS_REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_quick_test);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		
		((TextView) findViewById(R.id.test_device_info)).setText("");
		((TextView) findViewById(R.id.test_device_size)).setText("");
					
		// Starts in the hidden state, with only the device spinner and the start button usable.
		showResult(ShowResultsType.HIDE);
		
		((TextView) findViewById(R.id.submit)).setText("Compare and Submit your test results");
		((TextView) findViewById(R.id.submit)).setTextColor(((TextView) findViewById(R.id.submit)).getLinkTextColors());
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d("QuickTest", "submit()");
				
				if (currentTestResult != null)
					submit (currentTestResult);
			}
		});

		final SameSelectionSpinner testDeviceSpinner = findViewById(R.id.test_device);
		final ArrayAdapter<AndroidStorage> adapter = new ArrayAdapter<AndroidStorage>(QuickTest.this, android.R.layout.simple_spinner_dropdown_item);
				
		// The listener is attached before the adapter and the selection below, so the initial
		// selection also goes through it and fills the info and size labels.
		testDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
			{
				AndroidStorage androidStorage = (AndroidStorage) parent.getItemAtPosition(position);
				if (androidStorage.info != null)
				{
					Log.d("QuickTest", androidStorage.info);
					((TextView) findViewById(R.id.test_device_info)).setText(androidStorage.info);
				}
				else
					((TextView) findViewById(R.id.test_device_info)).setText("");
				
				// A zero total size blanks the size line, which is always the case for the
				// custom-location placeholder.
				if (androidStorage.totalSize != 0)
					((TextView) findViewById(R.id.test_device_size)).setText(formatSize(androidStorage.totalSize, false) + " / " + formatSize(androidStorage.freeSize, false) + " free");
				else
					((TextView) findViewById(R.id.test_device_size)).setText("");
				
				// Type 2 is the user-chosen custom path
				if (androidStorage.type == AndroidStorage.TYPE_CUSTOM_LOCATION)
					selectCustomPath(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Tracks the entry with the largest free space. The comparison is strict, so ties keep the
		// earlier entry and all-zero lists select index 0; for example, free sizes of 5 GB, 0 and
		// 8 GB select index 2.
		int maxFreeSizePos = 0;
		long maxFreeSize = 0;
		
		int i = 0;
		for (AndroidStorage storage : getAndroidStorage())
		{
			adapter.add(storage);
			
			if (storage.freeSize > maxFreeSize)
			{
				maxFreeSize = storage.freeSize;
				maxFreeSizePos = i;
			}
			
			++i;
		}
		testDeviceSpinner.setAdapter(adapter);
		
		testDeviceSpinner.setSelection(maxFreeSizePos);

		// Must exist before onResume, which runs after onCreate and uses it.
		autoUpdate = new AutoUpdate();
	}
	
	@Override
	public void onResume()
	{
        super.onResume();
        
        // The update check runs on every resume unless the "autoUpdate" preference is switched
        // off; it defaults to on.
        if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("autoUpdate", true))
        	autoUpdate.check(this, "https://www.vendor.example/common/update.php?p=parkdale_android");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_quick_test, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		switch (item.getItemId())
		{
			case R.id.action_settings:
				Intent intent = new Intent(this, Preferences.class);
				// Hands the time of the last update check to the preferences screen.
				intent.putExtra("lastAutoUpdateCheck", autoUpdate.getLastCheck());
				startActivity(intent);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Walks down from the largest unit and uses the first one whose whole-number value in the next
	 * smaller unit exceeds 2048, printing one decimal with the default locale. For example,
	 * 3,000,000 gives 2929 KiB, which exceeds 2048, so it prints "2.9 MB"; 3000 prints "2.9 kB"
	 * and 2000 prints "2000 B" in the short form.
	 */
	public String formatSize(long sz, boolean shortVersion)
	{
		String text = "";
		if (shortVersion)
		{
			text = "B";
		}
		else
		{
			text = "Byte";
		}
		if (sz / 1024 / 1024 / 1024 / 1024 > 2048)
		{
			text = String.format("%.1f", (double) sz / 1024 / 1024 / 1024 / 1024 / 1024) + " P" + text;
		}
		else
			if (sz / 1024 / 1024 / 1024 > 2048)
			{
				text = String.format("%.1f", (double) sz / 1024 / 1024 / 1024 / 1024) + " T" + text;
			}
			else
				if (sz / 1024 / 1024 > 2048)
				{
					text = String.format("%.1f", (double) sz / 1024 / 1024 / 1024) + " G" + text;
				}
				else
					if (sz / 1024 > 2048)
					{
						text = String.format("%.1f", (double) sz / 1024 / 1024) + " M" + text;
					}
					else
						if (sz > 2048)
						{
							text = String.format("%.1f", (double) sz / 1024) + " k" + text;
						}
						else
						{
							text = String.valueOf(sz) + " " + text;
						}

		return text;
	}

	/**
	 * Builds a card description from sysfs register files under path, which must end with a slash
	 * because file names are appended directly. The result has the shape "name manufacturer oem
	 * vHW.FW". Any missing file or parse error jumps to the catch, and the method returns whatever
	 * was built so far, e.g. only the name, or "" if the name file is missing.
	 */
	public String getSdInfo(String path)
	{
		String res = "";
		String line = "";
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(path + "name"));
			line = br.readLine();
			br.close();

			res = line;

			br = new BufferedReader(new FileReader(path + "type"));
			line = br.readLine();
			line = line.trim();
			br.close();
			String type_str = line;

			br = new BufferedReader(new FileReader(path + "manfid"));
			line = br.readLine();
			br.close();
			// The hex text is parsed after dropping "0x", e.g. "0x000003" gives 3.
			int mid = (int) Long.parseLong(line.replace("0x", ""), 16);

			line = "";
			// Only the SD and MMC types get a manufacturer lookup; other types go straight to the
			// revision step.
			if (type_str.equals("SD"))
			{
				switch (mid)
				{
					case 0x000001:
						line = "Panasonic";
						break;
					case 0x000002:
						line = "Toshiba";
						break;
					case 0x000003:
						line = "SanDisk";
						break;
					case 0x000006:
						line = "Ritek";
						break;
					case 0x000009:
						line = "ATP Electronics";
						break;
					case 0x000013:
						line = "Kingmax Semiconductor";
						break;
					case 0x000019:
						line = "Dynacard";
						break;
					case 0x00001a:
						line = "Power Quotient";
						break;
					case 0x00001b:
						line = "Samsung";
						break;
					case 0x00001d:
						line = "ADATA Technology";
						break;
					case 0x000027:
						line = "Phison Electronics";
						break;
					case 0x000028:
						line = "Barun Electronics";
						break;
					case 0x000051:
						line = "SimpleTech";
						break;
					case 0x00005d:
						line = "SwissBit";
						break;
					case 0x000061:
						line = "Netlist";
						break;
					case 0x000063:
						line = "Cactus Technologies";
						break;
					case 0x000074:
						line = "Jiaelec Corp.";
						break;
					case 0x000082:
						line = "Jiang Tay Technical Co.";
						break;
					case 0x000083:
						line = "Netcom Technology";
						break;
					case 0x000084:
						line = "Strontium Technologies Pte";
						break;
				}
				// An ID missing from the table is appended in decimal, e.g. 0x000045 becomes "
				// 69".
				if (!line.equals(""))
				{
					res += " " + line;
				}
				else
				{
					res += " " + mid;
				}

				br = new BufferedReader(new FileReader(path + "oemid"));
				line = br.readLine();
				br.close();

				// The low two bytes hold two characters. Both must lie above the space code 0x20
				// before they are turned into letters; for example, 0x4142 becomes "AB".
				long oid = Long.parseLong(line.replace("0x", ""), 16);
				if (((oid >> 8) & 0xFF) > 0x20 && (oid & 0xFF) > 0x20)
				{
					line = Character.toString((char) ((oid >> 8) & 0xFF))
							+ Character.toString((char) (oid & 0xFF));
					switch (line)
					{
						case "TM":
							line = "Toshiba";
							break;
						case "SD":
							line = "SanDisk";
							break;
						case "TS":
							line = "Transcend";
							break;
						case "PA":
							line = "Panasonic";
							break;
						case "RK":
							line = "Ritek";
							break;
						case "AT":
							line = "ATP Electronics";
							break;
						case "KG":
							line = "Kingmax Semiconductor";
							break;
						case "DY":
							line = "Dynacard";
							break;
						case "PQ":
							line = "Power Quotient";
							break;
						case "SM":
							line = "Samsung";
							break;
						case "AD":
							line = "ADATA Technology";
							break;
						case "PH":
							line = "Phison Electronics";
							break;
						case "BE":
							line = "Barun Electronics";
							break;
						case "SB":
							line = "SwissBit";
							break;
						case "NL":
							line = "Netlist";
							break;
						case "CZ":
							line = "Cactus Technologies";
							break;
						case "JE":
							line = "Jiaelec Corp.";
							break;
						case "JT":
							line = "Jiang Tay Technical Co.";
							break;
						case "NC":
							line = "Netcom Technology";
							break;
						case "TF":
							line = "Strontium Technologies Pte";
							break;
					}
					// Skipped when res already contains the name, so a maker found by both the ID
					// and the OEM ID appears once; a pair missing from the table is kept as its
					// two letters.
					if (!res.contains(line))
						res += " " + line;
				}
				else
					if (!line.equals("0x0100"))
						res += " " + line.replace("0x", "");
			}
			else
				if (type_str.equals("MMC"))
				{
					// MMC cards use their own ID table; an unknown ID is again appended in
					// decimal.
					switch (mid)
					{
						case 0x02:
							line = "SanDisk";
							break;
						case 0x11:
							line = "Toshiba";
							break;
						case 0x13:
							line = "Micron";
							break;
						case 0x15:
							line = "Samsung";
							break;
						case 0x33:
							line = "numonyx";
							break;
						case 0x45:
							line = "SanDisk";
							break;
						case 0x70:
							line = "Kingston";
							break;
						case 0x90:
							line = "Hynix";
							break;
						case 0xf4:
							line = "BWIN";
							break;
						case 0xfb:
							line = "SwissBit";
							break;
						case 0xfe:
							line = "Micron";
							break;
					}
					if (!line.equals(""))
					{
						res += " " + line;
					}
					else
					{
						res += " " + mid;
					}
				}

			br = new BufferedReader(new FileReader(path + "hwrev"));
			line = br.readLine();
			br.close();
			String hwrev = line;

			br = new BufferedReader(new FileReader(path + "fwrev"));
			line = br.readLine();
			br.close();
			String fwrev = line;

			// The revision is added only when neither value is "0x0"; for example, hwrev 0x1 and
			// fwrev 0x10 give " v1.16".
			if (!hwrev.equals("0x0") && !fwrev.equals("0x0"))
			{
				res += " v" + Long.parseLong(hwrev.replace("0x", ""), 16) + "."
						+ Long.parseLong(fwrev.replace("0x", ""), 16);
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return res;
	}

	AutoUpdate autoUpdate;
	/**
	 * From KitKat on, the list always has exactly two entries: the app's external files directory,
	 * with its sizes and the card info from the first MMC host, and the custom-location
	 * placeholder. Below KitKat, it lists writable vold mounts parsed from the output of the mount
	 * command.
	 */
	public List<AndroidStorage> getAndroidStorage()
	{
		List<AndroidStorage> list = new ArrayList<AndroidStorage>();
		String output = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			AndroidStorage as = new AndroidStorage();
			as.mountPoint = getExternalFilesDir(null).getAbsolutePath();
			StatFs stat = new StatFs(as.mountPoint);
			// Multiplying through a double keeps the int block count times the block size from
			// overflowing int; 4,000,000 blocks of 4096 bytes is about 16.4 billion.
			as.totalSize = (long) (1.0 * stat.getBlockCount() * stat.getBlockSize());
			as.freeSize = (long) (1.0 * stat.getAvailableBlocks() * stat.getBlockSize());
			as.info = getSdInfo("/sys/class/mmc_host/mmc0/mmc0:0001/");
			as.type = AndroidStorage.TYPE_OWN_STORAGE;
			list.add(as);
			
			// Placeholder entry for a path chosen by the user
			as = new AndroidStorage();
			as.mountPoint = "";
			as.totalSize = 0;
			as.freeSize = 0;
			as.info = "";
			as.type = AndroidStorage.TYPE_CUSTOM_LOCATION;
			list.add(as);
		}
		else
		{
			try
			{
				// Used only below KitKat. The command's combined output is collected into output, and
				// if it fails, output stays empty and the list stays empty.
				Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
				process.waitFor();
				InputStream in = process.getInputStream();
				byte[] buffer = new byte[1024];
				int count;
				// Output is read only after the process has exited, and each chunk is decoded with
				// the default charset.
				while ((count = in.read(buffer)) != -1)
				{
					output = output + new String(buffer, 0, count);
				}
				in.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			String[] lines = output.split("\n");
			for (String line : lines)
			{
				// Lines mentioning asec are dropped before the pattern test.
				if (line.toLowerCase(Locale.US).contains("asec"))
					continue;

				// Keeps read-write vold lines of the listed filesystem types, ignoring case, e.g.
				// "/dev/block/vold/x /mnt/sdcard vfat rw,..."; the first field is the device and
				// the second is the mount point.
				if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))
				{
					String[] parts = line.split(" ");
					if (parts.length < 2)
						continue;
					if (!parts[0].toLowerCase(Locale.US).contains("vold"))
						continue;
					if (parts[1].startsWith("/"))
					{
						// The same mount point can appear on several lines, so only its first
						// occurrence is added.
						boolean dup = false;
						AndroidStorage as = new AndroidStorage();
						for (AndroidStorage storage : list)
						{
							if (storage.mountPoint.equals(parts[1]))
							{
								dup = true;
								break;
							}
						}
						if (!dup)
						{
							as.mountPoint = parts[1];
							StatFs stat = new StatFs(as.mountPoint);
							as.totalSize = (long) (1.0 * stat.getBlockCount() * stat.getBlockSize());
							as.freeSize = (long) (1.0 * stat.getAvailableBlocks() * stat.getBlockSize());
							// Derives the sysfs directory from the device path.
							// "/dev/block/vold/x" becomes "/sys/dev/block/x/../../../" once
							// "/vold" is removed.
							as.info = getSdInfo(("/sys" + parts[0] + "/../../../").replace("/vold", ""));
							as.type = AndroidStorage.TYPE_MOUNT_POINT;
							list.add(as);
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Dispatches on the view id. Start checks the space and launches a TestTask, and cancel stops
	 * the running one.
	 */
	public void onBtnClicked(View view)
	{
		if (view.getId() == R.id.button_start)
		{
			// Start test
			final SameSelectionSpinner testDeviceSpinner = findViewById(R.id.test_device);
			final AndroidStorage androidStorage = (AndroidStorage) testDeviceSpinner.getSelectedItem();
			
			if (androidStorage == null)
				return;
			
			// The custom location skips the space check because its sizes stay 0. Any other entry
			// with less free space than TestTask.testSize gets a dialog and no test.
			if (androidStorage.freeSize < TestTask.testSize && androidStorage.type != AndroidStorage.TYPE_CUSTOM_LOCATION)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage("\r\nYou need at least "
						+ formatSize(TestTask.testSize, true) + " of free space on this device.\r\n");
				alertDialog.setTitle(R.string.app_name);
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
				// Showing Alert Dialog
				alertDialog.setCancelable(true);
				alertDialog.create().show();
			}
			else
			{
				((ProgressBar) findViewById(R.id.progress_bar)).setProgress(0);
				((TextView) findViewById(R.id.result_read)).setText("");
				((TextView) findViewById(R.id.result_write)).setText("");

				showResult(ShowResultsType.PROGRESS);
				
				final ScrollView scrollView = findViewById(R.id.scroll_view);
				
				// Posted so that the scroll runs after the results panel, just made visible, has
				// been laid out.
				scrollView.post(new Runnable()
				{
				  public void run()
				  {
				    scrollView.smoothScrollTo(0, scrollView.getBottom());
				  }
				});
				
				currentTestResult = null;
				// The task receives the selected entry, and the handle is kept so that cancel can
				// reach it.
				currentTestTask = (TestTask)new TestTask(this).execute(androidStorage);
			}

		}
		else
			if (view.getId() == R.id.button_cancel)
			{
				// Stop test
				if (currentTestTask != null)
					currentTestTask.cancel(false);
			}
	}

	/**
	 * Full-scale gauge value of 40 MiB, i.e. 41,943,040; faster speeds pin the needle.
	 */
	static final int speedMax = 40 * 1024 * 1024;



	/**
	 * At 100 percent the result is kept for submit, and the layout goes to the result state, or
	 * back to hidden if both speeds are zero. The read label shows "Finishing" at 95 percent once
	 * a read speed exists and stays blank while the read speed is zero before the end. The write
	 * label shows "Preparing" at 0 percent.
	 */
	public void showTestResult(TestResult testResult)
	{
		if (testResult.percent == 100)
		{
			currentTestResult = testResult;
			
			if (testResult.readSpeed == 0 && testResult.writeSpeed == 0)
				showResult(ShowResultsType.HIDE);
			else
				showResult(ShowResultsType.RESULT);
		}
		
		if (testResult.readSpeed > 0 && testResult.percent == 95)
		{
			((TextView) findViewById(R.id.result_read)).setText("Finishing");
		}
		else
			if (testResult.readSpeed == 0 && testResult.percent != 100)
			{
				// No read result yet
			}
			else
			{
				((TextView) findViewById(R.id.result_read)).setText(formatSize(testResult.readSpeed, true) + "/s");
			}

		if (testResult.writeSpeed == 0 && testResult.percent != 100)
		{
			if (testResult.writeSpeed == 0 && testResult.percent == 0)
			{
				((TextView) findViewById(R.id.result_write)).setText("Preparing");
			}
		}
		else
		{
			((TextView) findViewById(R.id.result_write)).setText(formatSize(testResult.writeSpeed, true) + "/s");
		}

		// Maps the speed onto 90 to 360 degrees; for example, 10 MiB/s is a quarter of full scale,
		// so 90 + 67.5 = 157.5, which rounds down to 156.
		float degree = 90f + (float) Math.min(testResult.readSpeed, speedMax) / speedMax * 270f;
		degree = ((int) degree / degreeSteps) * degreeSteps;
		ImageView imageView = findViewById(R.id.result_image_read);
		Matrix matrix = new Matrix();
		// Rotates about the drawable's centre, computed from its intrinsic size with integer
		// division.
		matrix.postRotate(degree, imageView.getDrawable().getIntrinsicWidth() / 2,
				imageView.getDrawable().getIntrinsicHeight() / 2);
		imageView.setImageMatrix(matrix);

		degree = 90f + (float) Math.min(testResult.writeSpeed, speedMax) / speedMax * 270f;
		degree = ((int) degree / degreeSteps) * degreeSteps;
		imageView = findViewById(R.id.result_image_write);
		matrix = new Matrix();
		matrix.postRotate(degree, imageView.getDrawable().getIntrinsicWidth() / 2,
				imageView.getDrawable().getIntrinsicHeight() / 2);
		imageView.setImageMatrix(matrix);
	}
	
	/**
	 * Acts only when both speeds are nonzero. It opens a browser on a page carrying the speeds in
	 * whole MiB/s (integer division, so 15,000,000 B/s sends 14), the URL-encoded card info and
	 * the device string. If encoding fails, info and the device string may be left blank or
	 * unencoded.
	 */
	public void submit(TestResult testResult)
	{
		// Submit results and compare with servers results
		String info = "";
		String comment = "";
		if (testResult.readSpeed != 0 && testResult.writeSpeed != 0)
		{
			try
			{
				if (testResult.androidStorage.info != null)
					info = URLEncoder.encode(testResult.androidStorage.info, "utf8");
				comment = Build.MANUFACTURER + " " + Build.MODEL;
				// The brand is appended only when the manufacturer and model text doesn't already
				// contain it.
				if (comment.indexOf(Build.BRAND) == -1)
					comment += " " + Build.BRAND;
				comment = URLEncoder.encode(comment, "utf8");
			}
			catch (UnsupportedEncodingException ex)
			{
				ex.printStackTrace();
			}
			
			String url = "https://www.vendor.example/products/parkdale/benchmark.php?r=" + testResult.readSpeed / (1024 * 1024) + "&w=" + testResult.writeSpeed / (1024 * 1024) + "&d=" + info
					+ "&c=android&o=" + comment;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	}

	enum ShowResultsType
	{
		HIDE,
		PROGRESS,
		RESULT
	};
	
	/**
	 * PROGRESS shows the bar and disables start and the spinner while enabling cancel. HIDE and
	 * RESULT restore the controls and differ only in whether the submit link, results and gauges
	 * are shown.
	 */
	void showResult(final ShowResultsType type)
	{
		if (type == ShowResultsType.HIDE)
		{
          findViewById(R.id.progress_bar).setVisibility (View.GONE);
          findViewById(R.id.submit).setVisibility(View.GONE);
          findViewById(R.id.results).setVisibility(View.GONE);
          findViewById(R.id.results_image).setVisibility(View.GONE);
          findViewById(R.id.button_start).setEnabled(true);
          findViewById(R.id.button_cancel).setEnabled(false);
          findViewById(R.id.test_device).setEnabled(true);
		}
		else
			if (type == ShowResultsType.PROGRESS)
			{
		          findViewById(R.id.progress_bar).setVisibility (View.VISIBLE);
		          findViewById(R.id.submit).setVisibility(View.GONE);
		          findViewById(R.id.results).setVisibility(View.VISIBLE);
		          findViewById(R.id.results_image).setVisibility(View.VISIBLE);
		          findViewById(R.id.button_start).setEnabled(false);
		          findViewById(R.id.button_cancel).setEnabled(true);
		          findViewById(R.id.test_device).setEnabled(false);
			}
			else
			{
		          findViewById(R.id.progress_bar).setVisibility (View.GONE);
		          findViewById(R.id.submit).setVisibility(View.VISIBLE);
		          findViewById(R.id.results).setVisibility(View.VISIBLE);
		          findViewById(R.id.results_image).setVisibility(View.VISIBLE);
		          findViewById(R.id.button_start).setEnabled(true);
		          findViewById(R.id.button_cancel).setEnabled(false);
		          findViewById(R.id.test_device).setEnabled(true);
			}
	}
}
