/*
 * Tests the package browser activity under Robolectric by registering fake packages with the
 * shadow package manager, starting the activity and then checking its rows, dialogs, menus, toasts
 * and backup files. The static sdcard folder is shared by every test and emptied in setUp, while
 * start() fills mController and mActivity for the helpers that read rows or fire menu items and
 * dialogs. Tests install packages before start(), except where a refresh or broadcast must pick up
 * a late package. Work the activity does off the main thread is waited for by await(), which idles
 * the main looper until a condition holds.
 */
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
import android.text.SpannableStringBuilder;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PackageBrowserTest {
	/** One folder for all tests: the app reads the external storage path once, when it loads. */
	private static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	/**
	 * Backups are named from the package label plus ".apk", so tests place files here before
	 * start() to set each row's marker.
	 */
	private static final File BACKUPS = new File(SDCARD, "apkshare");
	/** The build's own resource apk: a real APK, versionCode 1, and this app's installed file. */
	private static final File OWN_APK = new File("target/apk/resources.apk");

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	/**
	 * Both are set by start(), so every helper that reads rows or menus needs start() to have run
	 * first.
	 */
	private ActivityController<PackageBrowser> mController;
	private PackageBrowser mActivity;

	@Before
	public void setUp() {
		// Set again for each test, but always to the same path, so the app keeps seeing the folder
		// it read first.
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		// The folder outlives single tests, so files left by earlier tests are removed to keep the
		// backup markers predictable.
		BACKUPS.mkdirs();
		for (File file : BACKUPS.listFiles()) {
			file.delete();
		}
	}

	/** Installs a package whose APK file holds its label, or has no file when readable is false. */
	private File install(String name, String label, int versionCode, boolean readable)
			throws IOException {
		// Named after the package inside the per-test temporary folder, so no APK carries over
		// between tests.
		File apk = new File(mTemp.getRoot(), name + ".apk");
		if (readable) {
			// File size tracks the label: "alpha" gives 5 × 100 = 500 bytes and "Beta app" 800,
			// which the description column shows through formatFileSize.
			Files.write(apk.toPath(), label.repeat(100).getBytes());
		}
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		// Set even when nothing was written, so an unreadable package still points at a path that
		// simply does not exist.
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return apk;
	}

	private void start() throws InterruptedException {
		// setup() runs create, start and resume, which begins loading the package list.
		mController = Robolectric.buildActivity(PackageBrowser.class).setup();
		mActivity = mController.get();
		// The wait relies on the list adapter staying null until the loading work has reported
		// back.
		await(() -> mActivity.getListAdapter() != null);
	}

	/** Runs the main looper until the worker threads have reported. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds: the sleep gives worker threads time, and
		// idle() runs whatever they posted to the main thread.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test when the condition never held within the time limit.
		assertTrue(done.getAsBoolean());
	}

	private View row(int position) {
		// A null convertView makes the adapter inflate and bind a new row each time, so every
		// check sees the row's current state.
		return mActivity.getListAdapter().getView(position, null, mActivity.getListView());
	}

	/** A row's text view, or null when it is not shown. */
	private String text(int position, int id) {
		TextView view = row(position).findViewById(id);
		// Views that are INVISIBLE or GONE both count as not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private int background(int position) {
		// Assumes each row's background is a plain ColorDrawable, which holds the selected or
		// default color.
		return ((ColorDrawable) row(position).getBackground()).getColor();
	}

	private void menu(int title) {
		Menu menu = shadowOf(mActivity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by title text, not id, and every item with that title is fired.
			if (menu.getItem(i).getTitle().toString().equals(mActivity.getString(title))) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		// Runs work the menu action posted, such as toasts or dialogs, before the caller checks
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row and picks Share (0) or Backup (1) in the options dialog. */
	private void option(int position, int which) {
		// A row tap must open a list dialog whose items are exactly Share then Backup, in that
		// order.
		shadowOf(mActivity.getListView()).performItemClick(position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Share", "Backup" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent chooser(int title) {
		// Takes the next started activity off the queue, so each call checks a different start;
		// the chooser wraps the real intent.
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(mActivity.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void launchListsReadablePackagesByLabel() throws Exception {
		// Three packages are installed, but Gone has no file, so the list holds alpha, this app
		// and Beta app. That order is case-insensitive, since a case-sensitive sort would put
		// "alpha" last after "Beta app".
		File beta = install("com.example.beta", "Beta app", 1, true);
		File alpha = install("com.example.alpha", "alpha", 1, true);
		install("com.example.gone", "Gone", 1, false);
		start();

		// The first dialog shown is the loading progress dialog, which must already be closed once
		// the list is there.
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
			// No backups exist, so no row carries a marker.
			assertNull(text(i, R.id.on_sdcard));
		}
	}

	@Test
	public void backupMarkersFollowTheSavedFile() throws Exception {
		install("com.example.current", "Current", 1, true);
		install("com.example.newer", "Newer", 2, true);
		install("com.example.broken", "Broken", 1, true);
		// Each backup here has versionCode 1. Current, also version 1, gets on_sdcard, Newer at
		// version 2 gets on_sdcard_old, and Broken, whose file is not an APK, gets no marker.
		Files.copy(OWN_APK.toPath(), new File(BACKUPS, "Current.apk").toPath());
		Files.copy(OWN_APK.toPath(), new File(BACKUPS, "Newer.apk").toPath());
		Files.write(new File(BACKUPS, "Broken.apk").toPath(), "not an apk".getBytes());
		start();

		// APK Share, Broken, Current, Newer
		assertNull(text(0, R.id.on_sdcard));
		assertNull(text(1, R.id.on_sdcard));
		assertEquals(mActivity.getString(R.string.on_sdcard), text(2, R.id.on_sdcard));
		assertEquals(mActivity.getString(R.string.on_sdcard_old), text(3, R.id.on_sdcard));
	}

	@Test
	public void shareOneSendsItsApk() throws Exception {
		File apk = install("com.example.one", "One", 1, true);
		start();

		option(1, 0);
		Intent send = chooser(R.string.share_apk);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(apk), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backupOneCopiesTheApkOrSaysItFailed() throws Exception {
		// The saved name drops the backslash, colon and spaces, so the label Note\Pad: Pro maps to
		// NotePadPro.apk. Its installed version 2 beats the backup's version 1.
		File apk = install("com.example.notes", "Note\\Pad: Pro", 2, true);
		File lost = install("com.example.lost", "Lost", 1, true);
		File saved = new File(BACKUPS, "NotePadPro.apk");
		Files.copy(OWN_APK.toPath(), saved.toPath());
		start();

		// APK Share, Lost, Note\Pad: Pro
		assertEquals(mActivity.getString(R.string.on_sdcard_old), text(2, R.id.on_sdcard));
		// Backing up overwrites the old file, so afterwards the bytes match and the marker becomes
		// on_sdcard.
		option(2, 1);
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(mActivity.getString(R.string.saved_to) + " " + saved,
				ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals(mActivity.getString(R.string.on_sdcard), text(2, R.id.on_sdcard));

		// With its APK gone, Lost's backup fails and its row keeps no marker.
		lost.delete();
		option(1, 1);
		// Waits for a second toast rather than any toast, because the first one from the earlier
		// backup is still the latest until the new one appears.
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(mActivity.getString(R.string.backup_fail), ShadowToast.getTextOfLatestToast());
		assertNull(text(1, R.id.on_sdcard));
	}

	@Test
	public void tappingTheIconTogglesSelection() throws Exception {
		install("com.example.one", "One", 1, true);
		start();
		int pressed = mActivity.getColor(R.color.pressed_color);
		int plain = mActivity.getColor(R.color.default_color);

		assertEquals(plain, background(1));
		// Each icon tap flips only its own row, so row 0, the app itself, stays plain.
		row(1).findViewById(R.id.icon).performClick();
		assertEquals(pressed, background(1));
		assertEquals(plain, background(0));
		row(1).findViewById(R.id.icon).performClick();
		assertEquals(plain, background(1));
	}

	@Test
	public void selectAllAndClearSelection() throws Exception {
		install("com.example.one", "One", 1, true);
		start();

		// Select all marks every row, including this app's own row 0.
		menu(R.string.select_all);
		assertEquals(mActivity.getColor(R.color.pressed_color), background(0));
		assertEquals(mActivity.getColor(R.color.pressed_color), background(1));
		menu(R.string.clear_selection);
		assertEquals(mActivity.getColor(R.color.default_color), background(0));
		assertEquals(mActivity.getColor(R.color.default_color), background(1));
	}

	@Test
	public void shareSelectedSendsEachSelectedApk() throws Exception {
		File one = install("com.example.one", "One", 1, true);
		File two = install("com.example.two", "Two", 1, true);
		start();

		// With nothing selected, Share only shows a no_selection toast and starts no activity.
		menu(R.string.share);
		assertEquals(mActivity.getString(R.string.no_selection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mActivity).getNextStartedActivity());

		// Rows 1 and 2 are One and Two, so the stream list holds their two files in row order.
		row(1).findViewById(R.id.icon).performClick();
		row(2).findViewById(R.id.icon).performClick();
		menu(R.string.share);
		Intent send = chooser(R.string.share_apks);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		List<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(one));
		uris.add(Uri.fromFile(two));
		assertEquals(uris, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backupSelectedCopiesEachSelectedApk() throws Exception {
		File one = install("com.example.one", "One", 1, true);
		File two = install("com.example.two", "Two", 2, true);
		// An older backup of Two (version 1) sits beside the installed version 2, and the batch
		// backup must overwrite it.
		Files.copy(OWN_APK.toPath(), new File(BACKUPS, "Two.apk").toPath());
		start();

		menu(R.string.backup);
		assertEquals(mActivity.getString(R.string.no_selection), ShadowToast.getTextOfLatestToast());

		row(1).findViewById(R.id.icon).performClick();
		row(2).findViewById(R.id.icon).performClick();
		menu(R.string.backup);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.backing_up), shadowOf(progress).getMessage());
		await(() -> !progress.isShowing());
		assertArrayEquals(Files.readAllBytes(one.toPath()),
				Files.readAllBytes(new File(BACKUPS, "One.apk").toPath()));
		assertArrayEquals(Files.readAllBytes(two.toPath()),
				Files.readAllBytes(new File(BACKUPS, "Two.apk").toPath()));
		// Row 0 was not selected, so no backup is written for APK Share.
		assertFalse(new File(BACKUPS, "APKShare.apk").exists());
		assertNull(text(0, R.id.on_sdcard));
		assertEquals(mActivity.getString(R.string.on_sdcard), text(1, R.id.on_sdcard));
		assertEquals(mActivity.getString(R.string.on_sdcard), text(2, R.id.on_sdcard));
	}

	@Test
	public void refreshReadsThePackagesAgain() throws Exception {
		start();
		// Installed after start(), so Late shows up only once the list is read again.
		install("com.example.late", "Late", 1, true);
		// Select all during a refresh acts on the list shown; Late's label holds the refresh.
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch go = new CountDownLatch(1);
		// The label is replaced in place, so the refresh worker blocks inside toString() until go
		// opens. This keeps the refresh running while select all is tried.
		shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo("com.example.late")
				.applicationInfo.nonLocalizedLabel = new SpannableStringBuilder("Late") {
					@Override
					public String toString() {
						reading.countDown();
						try {
							go.await(10, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							throw new IllegalStateException(e);
						}
						return super.toString();
					}
				};

		Object old = mActivity.getListAdapter();
		menu(R.string.refresh);
		// Proves the worker has reached Late's label before select all is sent.
		assertTrue(reading.await(10, TimeUnit.SECONDS));
		menu(R.string.select_all);
		go.countDown();
		// The new list has not been posted yet, so the pressed color on row 0 comes from select
		// all acting on the one-row list still shown.
		assertEquals(mActivity.getColor(R.color.pressed_color), background(0));
		await(() -> mActivity.getListAdapter() != old);
		// Once the new adapter arrives it holds this app and Late.
		assertEquals(2, mActivity.getListAdapter().getCount());
		assertEquals("Late", text(1, R.id.name));
	}

	@Test
	public void aboutShowsLinkedMessage() throws Exception {
		start();

		menu(R.string.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(R.drawable.ic_launcher, shadowOf(about).getIconId());
		assertEquals(mActivity.getString(R.string.app_name), shadowOf(about).getTitle());
		TextView message = about.findViewById(android.R.id.message);
		assertEquals(mActivity.getString(R.string.dialog_message), message.getText().toString());
		// LinkMovementMethod makes the two URL spans in the message open when tapped.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((android.text.Spanned) message.getText()).getSpans(0,
				message.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertEquals(mActivity.getString(R.string.dialog_ok),
				about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void packageChangesRebuildTheListUntilDestroyed() throws Exception {
		start();
		install("com.example.late", "Late", 1, true);

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.late"));
		Object old = mActivity.getListAdapter();
		// A package-added broadcast must rebuild the list without a refresh from the menu.
		RuntimeEnvironment.getApplication().sendBroadcast(added);
		await(() -> mActivity.getListAdapter() != old);
		assertEquals("Late", text(1, R.id.name));

		// After destroy no receiver remains for the same intent, so later package changes reach
		// nothing.
		mController.destroy();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(added));
	}

	@Test
	public void copyCopiesEveryByteOrIsFalse() throws Exception {
		// Values wrap every 256 bytes, so the 10000 bytes span many distinct runs and any dropped
		// or reordered chunk would break the comparison.
		byte[] bytes = new byte[10000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream form returns the byte count, 10000 here; the path form below returns only
		// success or failure.
		assertEquals(10000, PackageBrowser.copy(new ByteArrayInputStream(bytes), out));
		assertArrayEquals(bytes, out.toByteArray());

		File src = mTemp.newFile();
		Files.write(src.toPath(), bytes);
		File des = new File(mTemp.getRoot(), "copy");
		assertTrue(PackageBrowser.copy(src.getPath(), des.getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(des.toPath()));
		// A missing source gives false rather than an exception.
		assertFalse(PackageBrowser.copy(new File(mTemp.getRoot(), "missing").getPath(),
				des.getPath()));

		// Both files are closed, when the copy is done and when the target can't be opened.
		int open = new File("/proc/self/fd").list().length;
		assertTrue(PackageBrowser.copy(src.getPath(), des.getPath()));
		// The target lies under a regular file used as a folder, so it can't be opened and the
		// copy returns false.
		assertFalse(PackageBrowser.copy(src.getPath(), new File(des, "copy").getPath()));
		// Neither copy may leave a descriptor open, so the count must not grow.
		assertTrue(new File("/proc/self/fd").list().length <= open);
	}
}
