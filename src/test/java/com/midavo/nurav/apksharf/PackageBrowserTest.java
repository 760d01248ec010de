package com.midavo.nurav.apksharf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PackageBrowserTest {
	/** One folder for all tests: the app reads the external storage path once, when it loads. */
	private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	private static final File BACKUPS = new File(SDCARD, "apkshare");
	/** The build's own resource apk: a real APK, versionCode 1, and this app's installed file. */
	private static final File OWN_APK = new File("target/apk/resources.apk");

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private ActivityController<PackageBrowser> mController;
	private PackageBrowser mActivity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		BACKUPS.mkdirs();
		for (File file : BACKUPS.listFiles()) {
			file.delete();
		}
	}

	/** Installs a package whose APK file holds its label, or has no file when readable is false. */
	private File install(String name, String label, int versionCode, boolean readable)
			throws IOException {
		File apk = new File(mTemp.getRoot(), name + ".apk");
		if (readable) {
			Files.write(apk.toPath(), label.repeat(100).getBytes());
		}
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return apk;
	}

	private void start() throws InterruptedException {
		mController = Robolectric.buildActivity(PackageBrowser.class).setup();
		mActivity = mController.get();
		await(() -> mActivity.getListAdapter() != null);
	}

	/** Runs the main looper until the worker threads have reported. */
	private void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private View row(int position) {
		return mActivity.getListAdapter().getView(position, null, mActivity.getListView());
	}

	/** A row's text view, or null when it is not shown. */
	private String text(int position, int id) {
		TextView view = row(position).findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private int background(int position) {
		return ((ColorDrawable) row(position).getBackground()).getColor();
	}

	private void menu(int title) {
		Menu menu = shadowOf(mActivity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(mActivity.getString(title))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row and picks Share (0) or Backup (1) in the options dialog. */
	private void option(int position, int which) {
		shadowOf(mActivity.getListView()).performItemClick(position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Share", "Backup" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent chooser(int title) {
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(mActivity.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void launchListsReadablePackagesByLabel() throws Exception {
		File beta = install("com.example.beta", "Beta app", 1, true);
		File alpha = install("com.example.alpha", "alpha", 1, true);
		install("com.example.gone", "Gone", 1, false);
		start();

		Dialog loading = ShadowDialog.getShownDialogs().get(0);
		assertEquals(mActivity.getString(R.string.loading),
				shadowOf((ProgressDialog) loading).getMessage());
		assertFalse(loading.isShowing());
		assertEquals(3, mActivity.getListAdapter().getCount());
		File[] files = { alpha, OWN_APK, beta };
		String[] labels = { "alpha", "APK Share", "Beta app" };
		for (int i = 0; i < 3; i++) {
			assertEquals(labels[i], text(i, R.id.name));
			assertEquals(Formatter.formatFileSize(mActivity, files[i].length()),
					text(i, R.id.description));
			assertTrue(((ImageView) row(i).findViewById(R.id.icon)).getDrawable() != null);
			assertNull(text(i, R.id.on_sdcard));
		}
	}


	@Test
	public void packageChangesRebuildTheListUntilDestroyed() throws Exception {
		start();
		install("com.example.late", "Late", 1, true);

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.late"));
		Object old = mActivity.getListAdapter();
		RuntimeEnvironment.getApplication().sendBroadcast(added);
		await(() -> mActivity.getListAdapter() != old);
		assertEquals("Late", text(1, R.id.name));

		mController.destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(added));
	}
}
