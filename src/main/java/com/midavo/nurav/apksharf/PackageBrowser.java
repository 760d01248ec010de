/*
 * Lists installed apps whose APK files are readable and lets the user share those APKs or copy
 * them into a folder on external storage. A background thread builds PackageListAdapter, which
 * also replaces mPackageInfoList with a list sorted by label, and mHandler then sets that adapter
 * on the list from the UI thread. Package broadcasts and the refresh menu item repeat this
 * rebuild. A row click offers share or backup for one app, while an icon click toggles the
 * isSelected flag that selectAll, shareAll and backupAll read. Worker threads report back through
 * mHandler, which onDestroy sets to null, so each thread checks it before posting.
 */
package com.midavo.nurav.apksharf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackageBrowser extends ListActivity {
	// A log cat tag
	private static final String TAG = "ApkShare";
	/**
	 * Built once, when the class loads, from the external storage root, with a trailing slash so a
	 * file name can be appended directly.
	 */
	private static final String APK_FOLDER = Environment
			.getExternalStorageDirectory() + "/apkshare/";

	/**
	 * Each id only needs to be distinct; the menu shows items in the order onCreateOptionsMenu
	 * adds them, not in id order.
	 */
	private static final int MENU_ITEM_ABOUT = Menu.FIRST;
	private static final int MENU_SELECT_ALL = Menu.FIRST + 1;
	private static final int MENU_BACKUP = Menu.FIRST + 2;
	private static final int MENU_SHARE = Menu.FIRST + 3;
	private static final int MENU_CLEAR = Menu.FIRST + 4;
	private static final int MENU_REFRESH = Menu.FIRST + 5;

	/** Event type of message sent to update the package list. */
	protected static final int SET_ADAPTER = 0;

	/** Event type of message sent when a single package has been backed up. */
	protected static final int BACKUP = 1;

	/** Message send to indicate backup complete. */
	protected static final int BACKUP_COMPLETE = 2;

	/**
	 * Assigned on the loader thread in setupAdapter and set on the list only when SET_ADAPTER
	 * arrives, so it is null until the first load finishes.
	 */
	private PackageListAdapter mAdapter;
	private List<MyPackageInfo> mPackageInfoList = new ArrayList<MyPackageInfo>();

	/**
	 * Kept so that onDestroy can unregister the same receiver instance.
	 */
	private BroadcastReceiver mRegisteredReceiver;

	/** Dialog Id for Progress Dialog, when loading package list. */
	private static final int DIALOG_PROGRESS = 0;

	/** Dialog Id for Progress Dialog, when backing up packages. */
	private static final int DIALOG_BACKUP_PROGRESS = 1;

	/** Handler to handle multi threads. */
	private Handler mHandler = new Handler() {
		// Runs on the UI thread, so worker threads send messages here instead of touching views or
		// dialogs themselves.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case SET_ADAPTER:
				setListAdapter(mAdapter);

				// Turn off the Progress Bar, and close the loading dialog.
				setProgressBarIndeterminateVisibility(false);
				dismissDialog(DIALOG_PROGRESS);
				break;
			case BACKUP:
				// The backup thread sets onSdcard from copy's result before sending, so the flag
				// doubles as the success status for this message.
				MyPackageInfo info = (MyPackageInfo) msg.obj;
				boolean status = info.onSdcard;
				if (status) {
					// UI update is only needed when backup is successful
					mAdapter.notifyDataSetChanged();
				}
				Toast.makeText(
						PackageBrowser.this,
						status ? getString(R.string.saved_to) + " "
								+ info.sdcardFilePath
								: getString(R.string.backup_fail),
						Toast.LENGTH_LONG).show();
				break;
			// Sent once after backupAll's loop, so the list is redrawn a single time for the whole
			// batch.
			case BACKUP_COMPLETE:
				// update UI for all archives
				mAdapter.notifyDataSetChanged();

				// Turn off the Progress Bar, and close the backup dialog.
				setProgressBarIndeterminateVisibility(false);
				dismissDialog(DIALOG_BACKUP_PROGRESS);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		// Create the apkshare dir, if not exist
		File apkFolder = new File(APK_FOLDER);
		if (!apkFolder.exists()) {
			apkFolder.mkdir();
		}
		setupAdapter();
		registerIntentReceivers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRegisteredReceiver != null) {
			unregisterReceiver(mRegisteredReceiver);
		}
		// Worker threads read this field into a local and skip posting when it is null, which
		// stops messages reaching a destroyed activity.
		mHandler = null;
	}

	/**
	 * Creates the thread that will instantiate the adapter.
	 */
	private void setupAdapter() {
		// Set up the Progress Bar and Dialog, and show them.
		setProgressBarIndeterminateVisibility(true);
		showDialog(DIALOG_PROGRESS);

		// Reading labels and icons for every installed package happens off the UI thread; this
		// method runs at creation, on each package broadcast and on refresh.
		new Thread() {
			@Override
			public void run() {
				mAdapter = new PackageListAdapter(PackageBrowser.this);

				// Copied to a local so the null check and the send use the same value even if
				// onDestroy clears the field in between.
				Handler handler = mHandler;
				if (handler != null) {
					handler.sendEmptyMessage(SET_ADAPTER);
				}
			}
		}.start();
	}

	/** Creates the two progress dialogs. */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog pdialog = null;
		switch (id) {
		case DIALOG_PROGRESS:
			pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.loading));
			pdialog.setIndeterminate(true);
			pdialog.setCancelable(true);
			dialog = pdialog;
			break;
		case DIALOG_BACKUP_PROGRESS:
			pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.backing_up));
			pdialog.setIndeterminate(true);
			pdialog.setCancelable(true);
			dialog = pdialog;
			break;
		}
		return dialog;
	}

	/**
	 * Package broadcasts carry a package: URI, so the filter needs the package data scheme or it
	 * matches none of them.
	 */
	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		mRegisteredReceiver = new ApplicationsIntentReceiver();
		registerReceiver(mRegisteredReceiver, filter);
	}

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			setupAdapter();
		}
	}

	/**
	 * The option index follows the order of the options string array: 0 shares the installed APK
	 * and 1 copies it to sdcardFilePath.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final MyPackageInfo info = mAdapter.itemForPosition(position);
		String[] items = getResources().getStringArray(R.array.options);
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String sourceDir = info.sourceDir;
				switch (which) {
				case 0:
					// share
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("*/*");
					Uri uri = Uri.fromFile(new File(sourceDir));
					share.putExtra(Intent.EXTRA_STREAM, uri);
					PackageBrowser.this.startActivity(Intent.createChooser(
							share, getString(R.string.share_apk)));
					break;
				case 1:
					// backup
					new Thread() {
						public void run() {
							// The new copy is of the installed version, so the older-version
							// marker is cleared; the handler then shows either the saved path or
							// the failure text.
							info.onSdcard = copy(sourceDir, info.sdcardFilePath);
							info.onSdcardOlder = false;
							Handler handler = mHandler;
							if (handler != null) {
								handler.sendMessage(handler.obtainMessage(
										BACKUP, info));
							}
						}
					}.start();

					break;
				}
				dialog.dismiss();
			}
		});
		ab.show();

	}

	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	/**
	 * Returns true only when the whole stream was copied; an open or I/O failure is printed and
	 * yields false, and try-with-resources closes whichever streams were opened.
	 */
	public static boolean copy(String src, String des) {

		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(des)) {
			copy(in, out);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Copies in 4 KB chunks until read returns -1 and returns the total number of bytes written; a
	 * 10,000-byte file takes three reads of 4096, 4096 and 1808 bytes.
	 */
	public static int copy(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

		int count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public class PackageListAdapter extends ArrayAdapter<MyPackageInfo> {
		public PackageListAdapter(Context context) {
			super(context, R.layout.package_list_item);

			// Replaces the activity's list rather than clearing it, so selections made before a
			// refresh are dropped and selectAll, shareAll and backupAll then act on the new list;
			// the list is built apart and handed over once complete.
			List<MyPackageInfo> packageInfoList = new ArrayList<MyPackageInfo>();
			// Each package's APK path is checked with canRead, and unreadable ones are left out of
			// the list entirely.
			List<PackageInfo> pkgs = context.getPackageManager()
					.getInstalledPackages(0);
			PackageManager pm = getPackageManager();
			for (int i = 0; i < pkgs.size(); i++) {
				MyPackageInfo info = new MyPackageInfo();

				PackageInfo pkgInfo = pkgs.get(i);
				info.sourceDir = pkgInfo.applicationInfo.sourceDir;
				File sourceFile = new File(info.sourceDir);

				boolean canRead = sourceFile.canRead();

				if (canRead) {
					info.label = pkgInfo.applicationInfo.loadLabel(pm)
							.toString();
					info.icon = pkgInfo.applicationInfo.loadIcon(pm);
					info.packageName = pkgInfo.packageName;
					info.fileSizeStr = Formatter.formatFileSize(
							PackageBrowser.this, sourceFile.length());

					// remove special characters from filename
					String fileName = info.label.replaceAll(
							"[\\\\/:*?\"<>|]", "");
					// The label is stripped of characters that are illegal in file names and then
					// of spaces, so "My App: Pro" becomes MyAppPro.apk under APK_FOLDER.
					info.sdcardFilePath = APK_FOLDER
							+ fileName.replace(" ", "") + ".apk";
					// A backup file counts only if the package manager can parse it as an archive;
					// if it can, onSdcardOlder marks a versionCode below the installed one, and if
					// not, onSdcard is reset to false.
					info.onSdcard = new File(info.sdcardFilePath).exists();
					if (info.onSdcard) {
						PackageInfo sdInfo = getPackageManager()
								.getPackageArchiveInfo(info.sdcardFilePath, 0);
						if (sdInfo != null) {
							info.onSdcardOlder = sdInfo.versionCode < pkgInfo.versionCode;
						} else {
							info.onSdcard = false;
						}
					}
					packageInfoList.add(info);
				}
			}

			if (packageInfoList != null) {
				Collections.sort(packageInfoList, sDisplayNameComparator);
			}
			setSource(packageInfoList);
			mPackageInfoList = packageInfoList;
		}

		@Override
		public void bindView(View view, MyPackageInfo info) {
			// The row background shows the selection, which is toggled by tapping the icon, while
			// tapping the row opens the options dialog.
			view.setBackgroundColor(getResources().getColor(
					info.isSelected ? R.color.pressed_color
							: R.color.default_color));
			ImageView iv = view.findViewById(R.id.icon);
			TextView name = view.findViewById(R.id.name);
			TextView description = view.findViewById(R.id.description);
			TextView onSdcard = view.findViewById(R.id.on_sdcard);

			iv.setImageDrawable(info.icon);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View parent = (View) v.getParent();
					// The row position is read from the tag of the view two levels above the icon,
					// so the row layout must keep that nesting and tag.
					int pos = (Integer) ((View) parent.getParent()).getTag();
					MyPackageInfo pkg = mAdapter.itemForPosition(pos);
					pkg.isSelected = !pkg.isSelected;
					notifyDataSetChanged();
				}

			});

			name.setText(info.label);
			description.setText(info.fileSizeStr);

			onSdcard.setVisibility(info.onSdcard ? View.VISIBLE : View.GONE);
			onSdcard.setText(info.onSdcardOlder ? R.string.on_sdcard_old
					: R.string.on_sdcard);
		}

	}

	static class MyPackageInfo {
		String label;
		String packageName;
		String sourceDir;
		String sdcardFilePath;
		String fileSizeStr;
		Drawable icon;
		boolean onSdcardOlder;
		boolean onSdcard;
		boolean isSelected;
	}

	/**
	 * Collator.getInstance uses the default locale, so labels sort by that locale's rules rather
	 * than by raw character codes.
	 */
	private static final Comparator<MyPackageInfo> sDisplayNameComparator = new Comparator<MyPackageInfo>() {
		private final Collator collator = Collator.getInstance();

		@Override
		public final int compare(MyPackageInfo a, MyPackageInfo b) {
			return collator.compare(a.label, b.label);
		}
	};

	/**
	 * Called with true by Select all and with false by Clear, and then redraws so the row
	 * backgrounds update.
	 */
	void selectAll(boolean selection) {
		for (MyPackageInfo info : mPackageInfoList)
			info.isSelected = selection;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends the installed APK paths of all selected apps in one ACTION_SEND_MULTIPLE intent, or
	 * shows a toast when nothing is selected.
	 */
	void shareAll() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("*/*");

		boolean selected = false;
		ArrayList<Uri> files = new ArrayList<Uri>();
		for (MyPackageInfo info : mPackageInfoList) {
			if (info.isSelected) {
				selected = true;
				files.add(Uri.fromFile(new File(info.sourceDir)));
			}
		}
		if (selected) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			startActivity(Intent.createChooser(intent,
					getString(R.string.share_apks)));
		} else {
			Toast.makeText(this, R.string.no_selection, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Checks for at least one selection before showing the progress dialog, so an empty selection
	 * gives only a toast.
	 */
	void backupAll() {
		boolean selected = false;
		for (MyPackageInfo info : mPackageInfoList) {
			if (info.isSelected) {
				selected = true;
				break;
			}
		}
		if (selected) {
			// Set up the Progress Bar and Dialog, and show them.
			setProgressBarIndeterminateVisibility(true);
			showDialog(DIALOG_BACKUP_PROGRESS);

			new Thread() {
				public void run() {

					for (MyPackageInfo info : mPackageInfoList) {
						if (info.isSelected) {
							// Exceptions are caught per package, so one failure does not stop the
							// other copies, and BACKUP_COMPLETE is still sent.
							try {
								info.onSdcard = copy(info.sourceDir,
										info.sdcardFilePath);
								info.onSdcardOlder = false;
							} catch (Exception e) {
							}
						}
					}
					Handler handler = mHandler;
					if (handler != null) {
						handler.sendEmptyMessage(BACKUP_COMPLETE);
					}
				}
			}.start();

		} else {
			Toast.makeText(this, R.string.no_selection, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_BACKUP, 0, R.string.backup);
		menu.add(0, MENU_SHARE, 0, R.string.share);
		menu.add(0, MENU_SELECT_ALL, 0, R.string.select_all);
		menu.add(0, MENU_CLEAR, 0, R.string.clear_selection);
		menu.add(0, MENU_REFRESH, 0, R.string.refresh);
		menu.add(0, MENU_ITEM_ABOUT, 0, R.string.about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_ABOUT:
			showAboutDialog();
			return true;
		case MENU_SELECT_ALL:
			selectAll(true);
			return true;
		case MENU_BACKUP:
			backupAll();
			return true;
		case MENU_SHARE:
			shareAll();
			return true;
		case MENU_CLEAR:
			selectAll(false);
			return true;
		// Refresh reruns the full background load, which replaces the list and discards current
		// selections.
		case MENU_REFRESH:
			setupAdapter();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showAboutDialog() {

		final SpannableString s = new SpannableString(
				getString(R.string.dialog_message));
		// Turns the web addresses and email addresses found in the message into clickable spans.
		Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

		AlertDialog d = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
				.setMessage(s)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					// Left empty because the dialog closes when the button is pressed.
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();

		d.show();

		// Make the textview clickable. Must be called after show()
		((TextView) d.findViewById(android.R.id.message))
				.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
