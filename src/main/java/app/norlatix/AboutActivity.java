package app.norlatix;

import android.app.AlertDialog;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Shows version, disclaimer and storage diagnostics, and offers a contact dialog whose choice is
 * returned to the caller through the result code.
 */
public class AboutActivity extends AppCompatActivity {

  /**
   * Static so the starting activity can still read the checkbox state after this activity has
   * finished.
   */
  static boolean attachSettings;
  static String reportText = "";
  
	// ------------------------------------


	private void showSystemInfo() {

		// First display versionName and versionCode

		String versionName = "";
		// Version fields keep these defaults if the package lookup throws.
		int versionCode = 0;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
			} catch (Exception exc) {
			}

		TextView vtv = (TextView)findViewById(R.id.version_info);
		vtv.setText(String.format("%s v%s", getResources().getString(R.string.app_name), versionName));

		TextView ctv = (TextView)findViewById(R.id.copyright_info);
		ctv.setText(getResources().getString(R.string.str_copyright));

		// Next the disclaimer

		SpannableStringBuilder ssc1 = new SpannableStringBuilder();
		ssc1.append(getResources().getString(R.string.str_disclaimer_caption));
		// The span is set before the disclaimer body is appended, so only the caption is bold.
		ssc1.setSpan(new StyleSpan(Typeface.BOLD), 0, ssc1.length(), 0);
		ssc1.append(getResources().getString(R.string.str_disclaimer_text));

		TextView dtv = (TextView)findViewById(R.id.disclaimer_text);
		if (MainActivity.developerMode) {
			// Clickable spans exist only in debug mode, so link handling is only needed then.
			dtv.setMovementMethod(LinkMovementMethod.getInstance());
			} // if
		dtv.setText(ssc1);

		ssc1.clearSpans();
		ssc1.clear();

		// Next all "app folders" on external device, "<none>" if there are no alternate ones

		int startLen = ssc1.length();
    ssc1.append("LFE app folder").append("\n");
		ssc1.setSpan(new StyleSpan(Typeface.BOLD), startLen, ssc1.length(), 0);

  	File afile = getExternalFilesDir(null);
  	String primaryAppFolder = (afile != null) ? afile.getAbsolutePath() : "?";
    ssc1.append(String.format("%s\n\n", primaryAppFolder));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] aFiles = getExternalFilesDirs(null);
			if ((aFiles != null) && (aFiles.length > 0)) {
				startLen = ssc1.length();
      	ssc1.append("Alternate LFE app folders\n");
				ssc1.setSpan(new StyleSpan(Typeface.BOLD), startLen, ssc1.length(), 0);
      	int nAlt = 0;
  			for (File file : aFiles) {
  				if ((file == null) || (primaryAppFolder.equals(file.getAbsolutePath()))) {
  					continue;
      			}
      		nAlt++;
      	ssc1.append(String.format("%s", file.getAbsolutePath())).append("\n");
  				}
      	if (nAlt == 0) {
      		ssc1.append("<none>\n");
      		}
        ssc1.append("\n");
				} // if
			} // if

		// Next all internal storage files for the app itself

		startLen = ssc1.length();
		ssc1.append("App internal folder\n");
		ssc1.setSpan(new StyleSpan(Typeface.BOLD), startLen, ssc1.length(), 0);

		java.io.File appDir = getFilesDir();
		ssc1.append(String.format("%s\n\n", (appDir != null) ? appDir.getAbsolutePath() : "?"));

		if (appDir != null) {
	  	File[] aFiles = appDir.listFiles();
	  	if ((aFiles != null) && (aFiles.length > 0)) {
				final SimpleDateFormat aSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				startLen = ssc1.length();
	      ssc1.append("App internal files\n");
				ssc1.setSpan(new StyleSpan(Typeface.BOLD), startLen, ssc1.length(), 0);
				int nn = 0;
				for (File tFile : aFiles) {
					// Lists at most 200 entries. The 201st prints "..." and stops the loop.
					if (nn++ >= 200) {
	      		ssc1.append("...");
	      		break;
	        	}
					int st = ssc1.length();
					ssc1.append(String.format("%s", tFile.getName()));
					if (MainActivity.developerMode) {
	        	final String tPath = tFile.getAbsolutePath();
	          // In debug mode the name opens the file in the text viewer and "DEL" deletes it.
	          ssc1.setSpan(new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	              openTextViewer(tPath);
	            	} // onClick
	        		}, st, ssc1.length(), 0);
						ssc1.append("  ");
						st = ssc1.length();
						ssc1.append("DEL");
						ssc1.setSpan(new ClickableSpan() {
		          @Override
		          public void onClick(View widget) {
		            File file = new File(tPath);
		            if (file.exists()) {
		              file.delete();
		              // Rebuilds the whole text so the listing and reportText reflect the
		              // deletion.
		              showSystemInfo();
		            	} // if
		          	} // onClick
		      		}, st, ssc1.length(), 0);
						} // if
	    		ssc1.append("\n");
					ssc1.append(String.format(Locale.US, "  %d bytes\n", tFile.length()));
	    		ssc1.append(String.format("  Modified %s\n", aSdf.format(new Date(tFile.lastModified()))));
	    		if (tFile.isDirectory()) {
	    			ssc1.append("  Folder");
	    			List<File> bFiles = new ArrayList<>();
	    			// A false result adds "<Error>", but whatever was collected is still listed
	    			// below.
	    			if (!FileUtils.collectFiles(tFile, 0, bFiles, true, 100)) {
	        		ssc1.append(" <Error>");
	      			} // if
	    			if (bFiles.size() > 0) {
	    				ssc1.append(", contents:\n");
	  					for (File tf : bFiles) {
	    					if (tf != null) {
	      					ssc1.append("    ").append(tf.getName()).append("\n");
	  								ssc1.append(String.format(Locale.US, "      %d bytes\n", tf.length()));
	      						ssc1.append(String.format("      Modified %s\n", aSdf.format(new Date(tf.lastModified()))));
	          				}
  									}
	      				}
	      			else {
	      				ssc1.append(", empty\n");
	        			} // if
	        		} // if
      		} // for
	  		} // if
				} // if

	  // Next storage meta info

	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    startLen = ssc1.length();
	    ssc1.append("\nStorage volumes\n");
			ssc1.setSpan(new StyleSpan(Typeface.BOLD), startLen, ssc1.length(), 0);
			StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			if (storageManager != null) {
				List<StorageVolume> volumes = storageManager.getStorageVolumes();
				for (StorageVolume volume : volumes) {
					if (volume == null) {
					  continue;
					  } // if
	      	ssc1.append(String.format("%s\n", volume.getDescription(this)));
	      	ssc1.append(String.format("  Primary: %b\n", volume.isPrimary()));
	      	ssc1.append(String.format("  Removable: %b\n", volume.isRemovable()));
	      	ssc1.append(String.format("  Uuid: %s\n", volume.getUuid()));
					ssc1.append(String.format("  State: %s\n", volume.getState()));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		    		// getDirectory exists only from API 30, hence the version check.
		    		File path = volume.getDirectory();
		    		if (path != null) {
	      			long vTot = 0;
	      			long vAvail = 0;
	      			ssc1.append(String.format("  Path: %s\n", path.getAbsolutePath()));
	      			try {
		      			// The primary volume is measured through StorageStatsManager, which takes
		      			// a UUID. Other volumes use StatFs on their path.
		      			if (volume.isPrimary()) {
		  							StorageStatsManager storageStatsManager = ((StorageStatsManager) getSystemService(Context.STORAGE_STATS_SERVICE));
										String volUuid = volume.getUuid();
										// The primary volume may report no UUID string, and
										// UUID.fromString cannot take null, so the default volume
										// UUID is used.
										UUID uuid = (volUuid == null) ? StorageManager.UUID_DEFAULT : UUID.fromString(volUuid);
										vTot = storageStatsManager.getTotalBytes(uuid);
										vAvail = storageStatsManager.getFreeBytes(uuid);
										}
		      			else {
									StatFs statFs = new StatFs(path.getAbsolutePath());
									vTot = statFs.getTotalBytes();
									vAvail = statFs.getFreeBytes();
		    				}
		  				ssc1.append("  Space, total: ").append(FileUtils.formatSizeBinaryRounded(vTot, false)).append("  (").append(FileUtils.formatSizeDecimal(vTot, false)).append(")\n");
	      			// Integer percentage: 25,000,000,000 free of 100,000,000,000 gives "25 %". A
	      			// zero total throws ArithmeticException, which the catch below handles.
	      			ssc1.append("  Space, free : ").append(String.format(Locale.US, "%d %%\n", vAvail*100/vTot));
	      				} // try
	      			catch (Exception exc) {
		      			ssc1.append("\n");
	      				} // catch
	    				} // if
						} // if
      		} // for
	    	} // if
	  	} // if

	  // Additional info

	  startLen = ssc1.length();
    ssc1.append("\nVarious info\n");
		ssc1.setSpan(new StyleSpan(Typeface.BOLD), startLen, ssc1.length(), 0);
    ssc1.append("App versionName: ").append(versionName);
    ssc1.append(String.format(Locale.US, "\nApp versionCode: %d", versionCode));
    ssc1.append(String.format("\nAndroid VERSION.RELEASE: %s", Build.VERSION.RELEASE));
    ssc1.append(String.format(Locale.US, "\nAndroid VERSION.SDK_INT: %d", Build.VERSION.SDK_INT));

		ssc1.append("\nAccess to \"/\" : ");
		File rootFile = new File("/");
    // A null listing means "/" cannot be read by this app.
    if (rootFile.listFiles() == null) {
    	ssc1.append("Restricted");
    	}
    else {
    	ssc1.append("Yes");
    	}

    ssc1.append("\nScoped storage : ");
    if (MainActivity.isScopedStorage()) {
    	ssc1.append("Yes");
    	}
    else {
    	ssc1.append("No");
    	}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ssc1.append("\nIsExternalStorageLegacy : ").append(Environment.isExternalStorageLegacy() ? "True" : "False");
    	} // if

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      ssc1.append("\nIsExternalStorageManager : ").append(Environment.isExternalStorageManager() ? "True" : "False");
    	} // if

    ssc1.append("\nExternalStorageDirectory : ");
    File efile = Environment.getExternalStorageDirectory();
  	if (efile == null) {
    	ssc1.append("Null)");
    	}
  	else {
    	File[] tFiles = efile.listFiles();
    	String s1 = efile.getAbsolutePath();
    	if (tFiles == null) {
    		ssc1.append(s1).append(" (listFiles null)");
    		}
    	else {
    		ssc1.append(s1);
    		}
    	}

	  ssc1.append("\nConsider SAF: ").append(MainActivity.considerSaf ? "Yes" : "No");
	  // Only the number of SAF links is shown
  	if (MainActivity.safLinks.size() > 0) {
    	ssc1.append(String.format(Locale.US, "\nSAF links: %d", MainActivity.safLinks.size()));
  		} // if

    ssc1.append("\nBuild type: ").append("release");
    ssc1.append("\nBuild time: ").append("2023-09-25 2000");
    // Debug output
    if (MainActivity.developerMode) {
    	File tFile1;
    	tFile1 = new File("/storage");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0/Android");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0/Android/data");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0/Android/data/zenveren.norlatix");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0/Android/data/zenveren.tbtest5");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));

    	tFile1 = new File("/storage/16F0-0F1D");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/16F0-0F1D/Android");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/16F0-0F1D/Android/data");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/16F0-0F1D/Android/data/zenveren.norlatix");
    	ssc1.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
      } // if

    // List settings last

		startLen = ssc1.length();
    ssc1.append("\n\nApp settings\n");
		ssc1.setSpan(new StyleSpan(Typeface.BOLD), startLen, ssc1.length(), 0);
    ssc1.append(AppSettings.toSettingsText());

  	TextView itv = (TextView)findViewById(R.id.system_info_text);
  	// Needed on every build because the file-name spans are clickable in debug mode.
  	itv.setMovementMethod(LinkMovementMethod.getInstance());
  	itv.setText(ssc1);

  	// Reset first so a missing heading leaves reportText empty rather than stale.
  	reportText = "";
    String s0 = "LFE app folder";
    int ii = ssc1.toString().indexOf(s0);
    if (ii >= 0) {
    	// Everything from the first heading on, including the settings text appended last.
    	reportText = ssc1.toString().substring(ii);
    	}
  	} // showSystemInfo


	// -----------------------------------------------


  private void openTextViewer(String path) {
		// Options are handed over through static fields, not Intent extras.
		Intent aInt = new Intent(this, TextViewerActivity.class);

		// Reset options for the activity

    TextViewerActivity.resetState();

    // Set activity options

    TextViewerActivity.filePath = path;
    TextViewerActivity.title = FileUtils.getFileName(path);
    TextViewerActivity.monospace = AppSettings.internalMonospace;
    TextViewerActivity.lineWrap = AppSettings.internalLineWrap;
    TextViewerActivity.nightMode = AppSettings.darkMode;
    // Request code 116 must match the check in onActivityResult.
    startActivityForResult(aInt, 116);
    } // openTextViewer


  // -----------------------------------------------------

    
  void showContactDialog() {
  	
		View cView = View.inflate(this, R.layout.util_layout_1, null);

		TextView mvw = cView.findViewById(R.id.util_layout_1_txt1);
    mvw.setText("Report bugs or suggest changes. Feedback is welcome.");
    CheckBox cvw = cView.findViewById(R.id.util_layout_1_chk1);
    cvw.setText("Attach settings - helps troubleshooting");
    // Seeds the flag from the checkbox's initial state. The listener keeps it in step afterwards.
    attachSettings = cvw.isChecked();
		cvw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				attachSettings = isChecked;
  			} // onCheckedChanged
  		});

    AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
    aBuilder.setTitle("Contact");
    aBuilder
			.setView(cView)
			.setCancelable(true)
    	.setPositiveButton("Create mail", new DialogInterface.OnClickListener() {
      	@Override
    		public void onClick(DialogInterface dialog, int id) {
          // Result code 1 tells the starting activity to create the mail. onCreate preset 0 for
          // every other way out.
          setResult(1);
    			finish();
      		} // onClick
    		})
    	.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
      	@Override
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			} // onClick
      	});
  
    aBuilder.show();
  	} // showContactDialog

    
  // --------------------------------------------


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
  	super.onActivityResult(requestCode, resultCode, intent);

    if (requestCode == 116) {
      // Saves only the viewer options the user changed, then clears the shared static state.
      if (TextViewerActivity.monospace != AppSettings.internalMonospace) {
        AppSettings.setInternalMonospace(this, TextViewerActivity.monospace);
      	} // if
      if (TextViewerActivity.lineWrap != AppSettings.internalLineWrap) {
        AppSettings.setInternalLineWrap(this, TextViewerActivity.lineWrap);
      	} // if
      TextViewerActivity.resetState();
    	} // if
  	} // onActivityResult
  
	
	// ----------------------------------------
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		ActionBar supportActionBar = this.getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			}

		// Default result, kept if the user leaves without choosing "Create mail".
		setResult(0);  // Nothing done
		showSystemInfo();
		} // onCreate


	// ----------------------------------------


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about_menu, menu);
		return super.onCreateOptionsMenu(menu);
		} // onCreateOptionsMenu


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		switch (item.getItemId()) {
      // The action bar's up button simply closes this screen.
      case android.R.id.home:
  			finish();
  			return true;

  		case R.id.action_about_contact:
  			showContactDialog();
  			return true;
			
  		default:
  			// Pass to super if not handled
  			return super.onOptionsItemSelected(item);
  		}
  	} // onOptionsItemSelected


} // AboutActivity
