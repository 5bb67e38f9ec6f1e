/*
 * Lists the saved logcat text files found in a "LogcatX" folder on primary external storage and
 * lets the user view, delete or email each one. onCreateView sets up the activity chrome and the
 * RecyclerView. loadLogList then either requests storage permission or starts a worker thread that
 * scans the folder and posts one item per file to a Handler on the UI thread, which appends it to
 * itemList and refreshes the adapter. Tapping a row opens a dialog whose choice hands the file to
 * the activity for viewing, deletes it and reloads the list, or sends it by mail. When the
 * permission result arrives, the load is retried or an access error is shown.
 */
package scd.lcex;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage list of saved logcat files
 */

public class FragmentSavedList extends Fragment {
	
	private SharedPreferences prefs;
	private ActivityMain parentActivity;
	private View rootView;
	private RecyclerView recyclerView;
	private FragmentPerapp_RecyclerAdapter adapter;
	/**
	 * The adapter was built with this exact list and the handler changes it in place, so the list
	 * must not be replaced by another instance.
	 */
	private List<FragmentPerapp_RecyclerItem> itemList;
	
	/**
	 * Matched in onRequestPermissionsResult so that a grant for this request retries loadLogList.
	 */
	private static final int PERMISSION_REQUEST_CODE_STORAGE_READ_LIST = 25;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// Passing false applies the XML defaults only if they have not been applied before, so
		// values the user has already saved are kept.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_settings, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		rootView = inflater.inflate(R.layout.fragment_list, container, false);
		setHasOptionsMenu(true);
		parentActivity = (ActivityMain)getActivity();
		initialize();
		return rootView;
	}
	
	/**
	 * Sets the toolbar up for a plain list screen with no search box, FAB menu or bottom bar, and
	 * binds an empty adapter before loading so rows can appear one by one as the scan posts them.
	 */
	public void initialize() {
		parentActivity.setTitle(getResources().getString(R.string.saved_title));
		parentActivity.expandToolbar();
		parentActivity.hideSearchbox();
		parentActivity.collapseFabMenu();
		parentActivity.hideFabMenu();
		parentActivity.hideBottomBar();
		parentActivity.allowToolbarScroll(false);
		
		itemList = new ArrayList<FragmentPerapp_RecyclerItem>();
		adapter = new FragmentPerapp_RecyclerAdapter(getActivity(), itemList);

		//recycler list view
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setFocusable(false);
		recyclerView.setNestedScrollingEnabled(false);
		// Row taps go through recyclerItemClickListener, which opens the view/delete/send dialog
		// for that row.
		recyclerView.addOnItemTouchListener(recyclerItemClickListener);
		recyclerView.setAdapter(adapter);

		RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller)rootView.findViewById(R.id.fast_scroller);
		fastScroller.setRecyclerView(recyclerView);
		// The fast scroller is given the list and also receives the list's scroll events, so it
		// can both drive the list and follow it.
		recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());
		loadLogList();
	}
	
	public void loadLogList() {
		//ask permission? always ask permission if is not granted
		if (!checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestPermissions(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST_CODE_STORAGE_READ_LIST);
		}
		else {

			// The list is cleared before each scan so that a reload after a delete or a permission
			// grant does not show duplicates.
			itemList.clear(); //remove all items
			adapter.notifyDataSetChanged();
			//those messages come from other thread
			final Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						FragmentPerapp_RecyclerItem item = (FragmentPerapp_RecyclerItem)msg.obj;
						itemList.add(item);
						adapter.notifyDataSetChanged();
					}
					if (msg.what == 1) {
						//loading finished
					}
					if (msg.what == 2) {
						Utils.showMessageDialog(getActivity(), R.string.error_noaccess, R.string.error_title, 0);
					}
				}
			};

			Thread t = new Thread() {
				@Override
				public void run() {
					String[] logList = getLogNames();
					// null means getLogDir could neither find nor create the folder, and that case
					// is reported as message 2.
					if (logList == null) {
						Message.obtain(h, 2).sendToTarget();
						return;
					}
					String logDir = getLogDir();
					// One launcher icon is shared by every row.
					Drawable icon = getResources().getDrawable(R.mipmap.ic_launcher);
					for (String logName : logList) {
						// The path is rebuilt from the name that getLogNames stripped, so
						// "Log_abc" becomes the folder path plus "Log_abc.txt".
						File logFile = new File(logDir + logName + ".txt");
						String readableSize = readableFileSize(logFile.length(), true);
						FragmentPerapp_RecyclerItem item = new FragmentPerapp_RecyclerItem(logName, readableSize, icon);
						Message.obtain(h, 0, item).sendToTarget();
					}
					//notify load finished
					Message.obtain(h, 1).sendToTarget();
				}
			};
			t.start();
		}
	}
	
	//options menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_perapp, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_perapp_swname:
			break;

			default:
		}
		// Nothing is consumed here; even action_perapp_swname falls through to the superclass
		// result.
		return super.onOptionsItemSelected(item);
	}
	
	//------------------------------------------ ItemListener ------------------------------------------
	private RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {

			// The row text is the log name without ".txt", as built in loadLogList, so it can be
			// passed on as it is.
			FragmentPerapp_RecyclerItem item = (FragmentPerapp_RecyclerItem)adapter.getItem(position);
			String logName = item.getText();
			manageLogFile(position, logName);
		}
    });


	//------------------------------------------ Log Dir and ContextMenu ------------------------------------------
	
	public String readableFileSize(long size, boolean si) {
		// For example, 1500 with si gives unit 1000, exp 1 because log(1500)/log(1000) is about
		// 1.06, prefix "k", and the result "1.5 kB"; 2048 without si gives unit 1024, exp 1,
		// prefix "Ki" and "2.0 KiB".
		int unit = si ? 1000 : 1024;
		// Sizes under one unit, including 0, return here, which keeps exp at 1 or more so that
		// charAt(exp - 1) stays in range.
		if (size < unit) return size + " B";
		int exp = (int)(Math.log(size) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
	}
	
	//path always with slash at end, null if the directory can't be created
	public String getLogDir() {
	    String sdcard = Mtd.addSlash(Mtd.getExternalPrimaryStorageDir());
	    String logDir = sdcard + "LogcatX/";
		boolean rwOk;
		// A path that already exists counts as usable; only a missing one is created, and mkdirs
		// also creates any missing parents.
		if (new File(logDir).exists()) {
			rwOk = true;
		}
		else {
			rwOk = new File(logDir).mkdirs();
		}
		if (!rwOk) {
			logDir = null;
		}
		return logDir;
	}
	
	//return saved logcat names (prefix Log_) without extension (.txt) or full path
	public String[] getLogNames() {
		String logDir = getLogDir();
		if (logDir == null) {
			return null;
		}
		String[] fileList = new File(logDir).list();
		ArrayList<String> logNames = new ArrayList<String>();

		for (String item : fileList) {
			// Only names that start with "Log_" and end in ".txt" are kept, so "Log_abc.txt"
			// becomes "Log_abc" while "notes.txt" is skipped; the order is whatever File.list
			// returns.
			if (item.startsWith("Log_") && item.endsWith(".txt")) {
				int len = item.length();
				item = item.substring(0, len - 4); //remove extension ".txt"
				logNames.add(item);
			}
		}
		
		return logNames.toArray(new String[0]);

	}
	
	//view/delete/send
	private void manageLogFile(final int position, final String logName) {
		// The entries in this array must stay in the order view, delete, send, because the click
		// handler switches on the index.
		String[] items = getResources().getStringArray(R.array.saved_manage_entries);
		String[] extras = null;
		
		CustomDialog dialog = new CustomDialog(getActivity(), 0);
		dialog.setTitle(getResources().getString(R.string.saved_manage));
		dialog.setItems(items, extras, new DialogInterface.OnClickListener() {							
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: //view
						// The activity receives the folder and the bare name and builds the viewer
						// screen from them.
						parentActivity.setFragmentSavedLog(position, getLogDir(), logName);
					break;

					case 1: //delete
						deleteLogFile(logName);
					break;
					
					case 2: //send as attachment
						sendLogFileAsAttachment(logName);
					break;
				}
				// The dialog is dismissed after any choice, including an index outside 0 to 2.
				dialog.dismiss();					
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	
	//deletes log file and refresh list
	private void deleteLogFile(final String logName) {
		// The result of the delete is not checked; the folder is rescanned either way, so a file
		// that could not be removed reappears in the list.
		new File(getLogDir() + logName + ".txt").delete();
		loadLogList();		
	}
	
	private void sendLogFileAsAttachment(final String logName) {
		// The subject comes from Mtd.nameOnly applied to the path without ".txt", and the file
		// itself is attached as a file URI.
		String logfile = getLogDir() + logName + ".txt";
		Uri attachment = Uri.fromFile(new File(logfile));
		String content = "Logcat in attachment";
		String subject = Mtd.nameOnly(logfile.substring(0, logfile.length() - 4));
		Intent mailIntent = new Intent(Intent.ACTION_SEND); 
		// The "message/rfc822" type narrows the chooser to apps that handle mail.
		mailIntent.setType("message/rfc822");
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject); 
		mailIntent.putExtra(Intent.EXTRA_TEXT, content);
		mailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
		Intent chooserIntent = Intent.createChooser(mailIntent, getResources().getString(R.string.maillog_title));
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooserIntent);
	}

	public boolean checkPermission(String permission) {
		int permissionCheck = PermissionChecker.PERMISSION_GRANTED;
		// Before Android 6 (API 23) permissions are granted at install time, so the result starts
		// as granted and the system is only asked on newer versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
		}
		return (permissionCheck == PermissionChecker.PERMISSION_GRANTED);
	}
	
	public void requestPermission(final String permission, final int permissionRequestCode) {
		// The rationale check is true only after an earlier denial without "don't ask again"; in
		// that case a snackbar waits for the user's OK before asking, otherwise the system dialog
		// is requested right away.
		if (shouldShowRequestPermissionRationale(permission)) {
			//dont' show snackbar if user selected "don't ask again" checkbox, based on whether rationale is supported
			Snackbar.make(rootView, "bla bla", Snackbar.LENGTH_INDEFINITE).setAction(R.string.dialog_ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//requesting the permission will show to user the appropriate dialog based on whether he denied permission to the app in past
					requestPermissions(new String[] { permission }, permissionRequestCode);
				}
			}).show();
		}
		else {
			//requesting the permission will show to user the appropriate dialog based on whether he denied permission to the app in past
			requestPermissions(new String[] { permission }, permissionRequestCode);
		}		
	}

	@Override
	public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, which for the list request is READ_EXTERNAL_STORAGE,
		// the first entry in the array that loadLogList sends. An empty result array, as a
		// cancelled request can return, counts as denied.
		if (grantResults.length > 0 && grantResults[0] == PermissionChecker.PERMISSION_GRANTED) {
			switch(permissionRequestCode) {
				case PERMISSION_REQUEST_CODE_STORAGE_READ_LIST:
					loadLogList();
				break;

				default:
			}
		}
		else {
			switch(permissionRequestCode) {
				case PERMISSION_REQUEST_CODE_STORAGE_READ_LIST:
					Utils.showMessageDialog(getActivity(), R.string.error_noaccess, R.string.error_title, 0);
				break;
			}
		}
	}

}
