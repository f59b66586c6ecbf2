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

public class AboutActivity extends AppCompatActivity {

  /**
   * Static, so the checkbox choice can still be read after the dialog closes and the activity
   * finishes. It is seeded from the checkbox when the dialog opens and updated on every toggle.
   */
  static boolean attachSettings;
  /**
   * Plain-text copy of the system-info block without spans. It is rebuilt on every showSystemInfo
   * call and stays empty until the first one.
   */
  static String reportText = "";
  
	// ------------------------------------


	private void showSystemInfo() {

		// First display versionName and versionCode

		String versionName = "";
		// Both stay empty and zero if the package lookup throws, so the header then reads "<app
		// name> v" with nothing after the v.
		int versionCode = 0;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
			} catch (Exception exc) {
			}

		TextView vtv = findViewById(R.id.version_info);
		vtv.setText(String.format("%s v%s", getResources().getString(R.string.app_name), versionName));

		TextView ctv = findViewById(R.id.copyright_info);
		ctv.setText(getResources().getString(R.string.str_copyright));

		// Next the disclaimer

		SpannableStringBuilder text = new SpannableStringBuilder();
		text.append(getResources().getString(R.string.str_disclaimer_caption));
		// The bold span covers only the caption because it is set before the disclaimer body is
		// appended.
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
		text.append(getResources().getString(R.string.str_disclaimer_text));

		TextView dtv = findViewById(R.id.disclaimer_text);
		if (MainActivity.developerMode) {
			dtv.setMovementMethod(LinkMovementMethod.getInstance());
			} // if
		dtv.setText(text);

		// The builder is emptied here and reused for the system-info text, so everything appended
		// after this point ends up in the lower view.
		text.clearSpans();
		text.clear();

		// Next all "app folders" on external device, "<none>" if there are no alternate ones

		int startLen = text.length();
    text.append("LFE app folder").append("\n");
		text.setSpan(new StyleSpan(Typeface.BOLD), startLen, text.length(), 0);

  	File afile = getExternalFilesDir(null);
  	// getExternalFilesDir can return null when shared storage is unavailable. In that case "?" is
  	// shown, and the same "?" is used in the comparison against the alternate folders below.
  	String primaryAppFolder = (afile != null) ? afile.getAbsolutePath() : "?";
    text.append(String.format("%s\n\n", primaryAppFolder));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] aFiles = getExternalFilesDirs(null);
			if ((aFiles != null) && (aFiles.length > 0)) {
				startLen = text.length();
      	text.append("Alternate LFE app folders\n");
				text.setSpan(new StyleSpan(Typeface.BOLD), startLen, text.length(), 0);
      	int nAlt = 0;
  			for (File file : aFiles) {
  				if ((file == null) || (primaryAppFolder.equals(file.getAbsolutePath()))) {
  					continue;
      			}
      		nAlt++;
      	text.append(file.getAbsolutePath()).append("\n");
  				}
      	if (nAlt == 0) {
      		text.append("<none>\n");
      		}
        text.append("\n");
				} // if
			} // if

		// Next all internal storage files for the app itself

		startLen = text.length();
		text.append("App internal folder\n");
		text.setSpan(new StyleSpan(Typeface.BOLD), startLen, text.length(), 0);

		File appDir = getFilesDir();
		text.append(String.format("%s\n\n", (appDir != null) ? appDir.getAbsolutePath() : "?"));

		if (appDir != null) {
	  	File[] aFiles = appDir.listFiles();
	  	if ((aFiles != null) && (aFiles.length > 0)) {
				final SimpleDateFormat aSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				startLen = text.length();
	      text.append("App internal files\n");
				text.setSpan(new StyleSpan(Typeface.BOLD), startLen, text.length(), 0);
				int nn = 0;
				for (File tFile : aFiles) {
					// Lists at most 200 entries. The post-increment gives nn values 0 to 199 for
					// the first 200 files; on the 201st file the test sees 200, appends "..." and
					// stops the loop.
					if (nn++ >= 200) {
	      		text.append("...");
	      		break;
	        	}
					int st = text.length();
					text.append(tFile.getName());
					if (MainActivity.developerMode) {
	        	// tPath is final so both anonymous spans can capture it. The name span opens the
	        	// viewer, and the DEL span that follows deletes the file.
	        	final String tPath = tFile.getAbsolutePath();
	          text.setSpan(new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	              openTextViewer(tPath);
	            	} // onClick
	        		}, st, text.length(), 0);
						text.append("  ");
						st = text.length();
						text.append("DEL");
						text.setSpan(new ClickableSpan() {
		          @Override
		          public void onClick(View widget) {
		            File file = new File(tPath);
		            if (file.exists()) {
		              file.delete();
		              // After a delete, the whole report is rebuilt with a fresh builder, so the
		              // file list and reportText both reflect the removal.
		              showSystemInfo();
		            	} // if
		          	} // onClick
		      		}, st, text.length(), 0);
						} // if
	    		text.append("\n");
					text.append(String.format(Locale.US, "  %d bytes\n", tFile.length()));
	    		text.append(String.format("  Modified %s\n", aSdf.format(new Date(tFile.lastModified()))));
	    		if (tFile.isDirectory()) {
	    			text.append("  Folder");
	    			List<File> bFiles = new ArrayList<>();
	    			// A false return only adds "<Error>" after the folder label. Whatever was
	    			// collected into bFiles is still listed below.
	    			if (!FileUtils.collectFiles(tFile, 0, bFiles, true, 100)) {
	        		text.append(" <Error>");
	      			} // if
	    			if (bFiles.size() > 0) {
	    				text.append(", contents:\n");
	  					for (File tf : bFiles) {
	    					if (tf != null) {
	      					text.append("    ").append(tf.getName()).append("\n");
	  								text.append(String.format(Locale.US, "      %d bytes\n", tf.length()));
	      						text.append(String.format("      Modified %s\n", aSdf.format(new Date(tf.lastModified()))));
	          				}
  									}
	      				}
	      			else {
	      				text.append(", empty\n");
	        			} // if
	        		} // if
      		} // for
	  		} // if
				} // if

	  // Next storage meta info

	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    startLen = text.length();
	    text.append("\nStorage volumes\n");
			text.setSpan(new StyleSpan(Typeface.BOLD), startLen, text.length(), 0);
			StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
			if (storageManager != null) {
				List<StorageVolume> volumes = storageManager.getStorageVolumes();
				for (StorageVolume volume : volumes) {
					if (volume == null) {
					  continue;
					  } // if
	      	text.append(String.format("%s\n", volume.getDescription(this)));
	      	text.append(String.format("  Primary: %b\n", volume.isPrimary()));
	      	text.append(String.format("  Removable: %b\n", volume.isRemovable()));
	      	text.append(String.format("  Uuid: %s\n", volume.getUuid()));
					text.append(String.format("  State: %s\n", volume.getState()));
					// StorageVolume.getDirectory exists only from Android R on, so the path and
					// space lines appear only on those versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
		    		File path = volume.getDirectory();
		    		if (path != null) {
	      			long vTot = 0;
	      			long vAvail = 0;
	      			text.append(String.format("  Path: %s\n", path.getAbsolutePath()));
	      			try {
		      			if (volume.isPrimary()) {
		  							StorageStatsManager storageStatsManager = ((StorageStatsManager) getSystemService(Context.STORAGE_STATS_SERVICE));
										String volUuid = volume.getUuid();
										// A null UUID string stands for the default volume, which
										// StorageStatsManager addresses through UUID_DEFAULT.
										// Other primary volumes have their string parsed.
										UUID uuid = (volUuid == null) ? StorageManager.UUID_DEFAULT : UUID.fromString(volUuid);
										vTot = storageStatsManager.getTotalBytes(uuid);
										vAvail = storageStatsManager.getFreeBytes(uuid);
										}
		      			else {
									// Non-primary volumes are measured with StatFs on their
									// mounted path instead.
									StatFs statFs = new StatFs(path.getAbsolutePath());
									vTot = statFs.getTotalBytes();
									vAvail = statFs.getFreeBytes();
		    				}
		  				// Total space is printed twice: rounded in binary units and, in
		  				// parentheses, in decimal units.
		  				text.append("  Space, total: ").append(FileUtils.formatSizeBinaryRounded(vTot, false)).append("  (").append(FileUtils.formatSizeDecimal(vTot, false)).append(")\n");
	      			// Integer percentage: with a 64 GiB total and 16 GiB free, 16*100/64 prints
	      			// "25 %". A zero total makes the long division throw, and the catch below
	      			// turns that, like any other failure here, into a bare newline.
	      			text.append("  Space, free : ").append(String.format(Locale.US, "%d %%\n", vAvail*100/vTot));
	      				} // try
	      			catch (Exception exc) {
		      			text.append("\n");
	      				} // catch
	    				} // if
						} // if
      		} // for
	    	} // if
	  	} // if

	  // Additional info

	  startLen = text.length();
    text.append("\nVarious info\n");
		text.setSpan(new StyleSpan(Typeface.BOLD), startLen, text.length(), 0);
    text.append("App versionName: ").append(versionName);
    text.append(String.format(Locale.US, "\nApp versionCode: %d", versionCode));
    text.append(String.format("\nAndroid VERSION.RELEASE: %s", Build.VERSION.RELEASE));
    text.append(String.format(Locale.US, "\nAndroid VERSION.SDK_INT: %d", Build.VERSION.SDK_INT));

		text.append("\nAccess to \"/\" : ");
		File rootFile = new File("/");
    // listFiles returns null when the directory can't be read, so a null for "/" is reported as
    // Restricted.
    if (rootFile.listFiles() == null) {
    	text.append("Restricted");
    	}
    else {
    	text.append("Yes");
    	}

    text.append("\nScoped storage : ");
    if (MainActivity.isScopedStorage()) {
    	text.append("Yes");
    	}
    else {
    	text.append("No");
    	}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // These two flags only exist from Q and R respectively, so older versions omit the lines
      // entirely.
      text.append("\nIsExternalStorageLegacy : ").append(Environment.isExternalStorageLegacy() ? "True" : "False");
    	} // if

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      text.append("\nIsExternalStorageManager : ").append(Environment.isExternalStorageManager() ? "True" : "False");
    	} // if

    text.append("\nExternalStorageDirectory : ");
    File efile = Environment.getExternalStorageDirectory();
  	if (efile == null) {
    	text.append("Null)");
    	}
  	else {
    	File[] tFiles = efile.listFiles();
    	String extPath = efile.getAbsolutePath();
    	if (tFiles == null) {
    		// A readable path whose listing comes back null is flagged, showing that the path is
    		// known but its contents are not accessible.
    		text.append(extPath).append(" (listFiles null)");
    		}
    	else {
    		text.append(extPath);
    		}
    	}

	  text.append("\nConsider SAF: ").append(MainActivity.considerSaf ? "Yes" : "No");
	  // Only the number of SAF links is shown
  	if (MainActivity.safLinks.size() > 0) {
    	text.append(String.format(Locale.US, "\nSAF links: %d", MainActivity.safLinks.size()));
  		} // if

    text.append("\nBuild type: ").append("release");
    text.append("\nBuild time: ").append("2023-09-25 2000");
    // Debug output
    if (MainActivity.developerMode) {
    	// Each probe prints whether a fixed path exists and whether listFiles returns an array,
    	// showing which levels of the storage tree the app can actually read.
    	File tFile1;
    	tFile1 = new File("/storage");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0/Android");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0/Android/data");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0/Android/data/zenveren.norlatix");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/emulated/0/Android/data/zenveren.tbtest5");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));

    	tFile1 = new File("/storage/16F0-0F1D");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/16F0-0F1D/Android");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/16F0-0F1D/Android/data");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
    	tFile1 = new File("/storage/16F0-0F1D/Android/data/zenveren.norlatix");
    	text.append(String.format("\n%s  exists %b  listFiles %s", tFile1.getAbsolutePath(), tFile1.exists(), (tFile1.listFiles() != null) ? "Yes" : "Null"));
      } // if

    // List settings last

		startLen = text.length();
    text.append("\n\nApp settings\n");
		text.setSpan(new StyleSpan(Typeface.BOLD), startLen, text.length(), 0);
    // Settings come last so the rest of the report stays readable above the potentially long
    // settings dump.
    text.append(AppSettings.toSettingsText());

  	TextView itv = findViewById(R.id.system_info_text);
  	// LinkMovementMethod makes the ClickableSpans in the file list react to taps. Without it, the
  	// open and DEL targets do nothing.
  	itv.setMovementMethod(LinkMovementMethod.getInstance());
  	itv.setText(text);

  	reportText = "";
    // Because the builder was cleared after the disclaimer, the heading sits at index 0, so
    // reportText receives the whole system-info text as a plain string. If the heading is missing,
    // reportText stays empty.
    int headingStart = text.toString().indexOf("LFE app folder");
    if (headingStart >= 0) {
    	reportText = text.toString().substring(headingStart);
    	}
  	} // showSystemInfo


	// -----------------------------------------------


  private void openTextViewer(String path) {
		Intent intent = new Intent(this, TextViewerActivity.class);

		// Reset options for the activity

    TextViewerActivity.resetState();

    // Set activity options

    TextViewerActivity.filePath = path;
    TextViewerActivity.title = FileUtils.getFileName(path);
    TextViewerActivity.monospace = AppSettings.internalMonospace;
    TextViewerActivity.lineWrap = AppSettings.internalLineWrap;
    TextViewerActivity.nightMode = AppSettings.darkMode;
    // Request code 116 is what onActivityResult matches to pick up the viewer's changed options.
    startActivityForResult(intent, 116);
    } // openTextViewer


  // -----------------------------------------------------

    
  void showContactDialog() {
  	
		View cView = View.inflate(this, R.layout.util_layout_1, null);

		TextView mvw = cView.findViewById(R.id.util_layout_1_txt1);
    mvw.setText("Report bugs or suggest changes. Feedback is welcome.");
    CheckBox cvw = cView.findViewById(R.id.util_layout_1_chk1);
    cvw.setText("Attach settings - helps troubleshooting");
    // Seeds the static flag from the checkbox's initial state, so it is correct even if the user
    // never toggles it.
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
          // Result code 1 is what the caller receives when "Create mail" is pressed. Otherwise the
          // RESULT_CANCELED set in onCreate stands.
          setResult(1);
    			finish();
      		} // onClick
    		})
    	.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
      	@Override
    		public void onClick(DialogInterface dialog, int id) {
    			// Cancelling only closes the dialog, leaving the activity open and its result
    			// unchanged.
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
      // The viewer may have changed its static monospace and lineWrap flags. Only changed values
      // are written back through the AppSettings setters, so an unchanged setting causes no write.
      if (TextViewerActivity.monospace != AppSettings.internalMonospace) {
        AppSettings.setInternalMonospace(this, TextViewerActivity.monospace);
      	} // if
      if (TextViewerActivity.lineWrap != AppSettings.internalLineWrap) {
        AppSettings.setInternalLineWrap(this, TextViewerActivity.lineWrap);
      	} // if
      // Clearing the viewer's static state keeps stale options from leaking into the next viewer
      // launch.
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

		// Set before the report is built, so leaving by back or up reports cancellation unless the
		// contact dialog overrides it.
		setResult(RESULT_CANCELED);  // Nothing done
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
      // The action bar's up arrow, enabled in onCreate, simply closes the screen.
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
