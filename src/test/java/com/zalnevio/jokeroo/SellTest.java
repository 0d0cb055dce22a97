/*
 * Robolectric tests covering the home screen's record panel, the sell form and the upload service,
 * run against the test server that setUp starts. Picking or taking media is simulated through
 * shadow activity results, and the started intents are read back from the shadow queues. Form
 * checks are read from the latest alert dialog, which assertDialog then dismisses. Uploads run by
 * building UploadService from the intent the form started, or from uploadIntent. The outcome is
 * read from the status text in the notification's inflated remote view, and the test server's
 * account item list is fetched to confirm the stored title.
 */
package com.zalnevio.jokeroo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** J11: record button, media source, the sell form and the upload service. */
@RunWith(RobolectricTestRunner.class)
public class SellTest {
	/**
	 * Credentials passed to AppTestSupport.signIn by every test that needs a signed-in session
	 * before opening the sell form or running the service.
	 */
	private static final String USER = "jokester";
	private static final String PASSWORD = "secret123";

	/** The picked item's MediaStore row: its DATA column names a real file. */
	public static class PickedMedia extends ContentProvider {
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, projection, selection and order, and always answers exactly one row
		 * with one DATA column holding path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		/**
		 * The remaining operations change nothing and answer null or zero; only query supplies
		 * data.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		// Runs before every test so that the app's requests, and the state reads through
		// AppTestSupport.get, have a server to answer them.
		AppTestSupport.startServer();
	}

	@Test
	public void recordPictureFromGalleryOpensSellForm() {
		Activity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
		View panel = home.findViewById(R.id.recordMediaLayout);
		// The record panel starts hidden; the first click on the record button shows it.
		assertEquals(View.GONE, panel.getVisibility());
		home.findViewById(R.id.recordButton).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		home.findViewById(R.id.recordPictureButton).performClick();
		// Runs pending main-looper work so the source dialog exists before getLatestAlertDialog
		// reads it.
		AppTestSupport.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Photo source", shadowOf(dialog).getTitle().toString());
		assertEquals("Choose from galery", shadowOf(dialog).getItems()[1].toString());
		// Item 1 is the gallery entry; item 0, used in the next test, starts the camera instead.
		shadowOf(dialog).clickOnItem(1);

		// The pick is started for a result, so it is taken from the for-result queue and not from
		// getNextStartedActivity.
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Delivering RESULT_OK with the picked uri as data makes home start the sell form, passing
		// the uri as a string under "fileUri".
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		Intent sell = shadowOf(home).getNextStartedActivity();
		assertEquals(SellFragmentActivity.class.getName(), sell.getComponent().getClassName());
		assertEquals(picked.toString(), sell.getStringExtra("fileUri"));
	}

	@Test
	public void photoTakenWhileHomeIsRecreatedOpensSellForm() {
		// The controller is kept rather than only the activity, so the same screen can be
		// recreated below and the new instance read through controller.get().
		ActivityController<HomeFragmentActivity> controller = Robolectric.buildActivity(HomeFragmentActivity.class).setup();
		controller.get().findViewById(R.id.recordButton).performClick();
		controller.get().findViewById(R.id.recordPictureButton).performClick();
		AppTestSupport.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The camera writes to the EXTRA_OUTPUT uri, so the result intent carries nothing. The
		// sell form must be given this uri from what home set up before capture.
		Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// The home screen is recreated while the camera app is in front
		controller.recreate();
		shadowOf(controller.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
		Intent sell = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SellFragmentActivity.class.getName(), sell.getComponent().getClassName());
		assertEquals(photo.toString(), sell.getStringExtra("fileUri"));
	}

	@Test
	public void sellFormRefusesMissingTypeShortTitleAndTerms() {
		AppTestSupport.signIn(USER, PASSWORD);
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellFragmentActivity.class)
				.putExtra("fileUri", "content://media/external/video/media/5");
		SellFragmentActivity sell = Robolectric.buildActivity(SellFragmentActivity.class, intent).setup().get();

		// Nothing is chosen yet, so the type check fails first. The checks run in this order:
		// type, then title length, then terms.
		sell.findViewById(R.id.uploadButton).performClick();
		assertDialog("Please select a type of your content");

		// A type is now chosen, and a two-character title falls under the three-character minimum.
		sell.findViewById(R.id.jokerooTypeLayout).performClick();
		((EditText) sell.findViewById(R.id.titleEditText)).setText("ab");
		sell.findViewById(R.id.uploadButton).performClick();
		assertDialog("Title must contain at least 3 characters");

		// Focusing the price field picks "set price"; tapping Exclusive after it, in touch mode (set
		// before the form opens) and laid out as on a phone, must keep Exclusive, or the form would
		// ask for a price instead of the terms.
		((EditText) sell.findViewById(R.id.titleEditText)).setText("abc");
		sell.findViewById(R.id.step3Layout).performClick();
		AppTestSupport.idle();
		// requestFocus answers true only if focus really moved. The assertion guarantees the price
		// field took focus, and with it the set-price choice, before Exclusive is tapped.
		assertTrue(sell.findViewById(R.id.setPriceEditText).requestFocus());
		AppTestSupport.idle();
		sell.findViewById(R.id.exclusiveLayout).performClick();
		// Title and type pass and Exclusive is kept, so the only check left to fail is the
		// unagreed terms.
		sell.findViewById(R.id.uploadButton).performClick();
		assertDialog("You must agree to our Terms");
	}

	@Test
	public void sharedPictureUploadsAsExclusiveThroughServiceIntoAccountItems() throws Exception {
		File file = File.createTempFile("shared", ".jpg");
		// 4000 zero bytes give the provider's DATA column a real file to point at.
		Files.write(file.toPath(), new byte[4000]);
		PickedMedia.path = file.getAbsolutePath();
		Robolectric.setupContentProvider(PickedMedia.class, "media");
		AppTestSupport.signIn(USER, PASSWORD);

		// A share intent carries the media as EXTRA_STREAM rather than the "fileUri" extra used by
		// the record flow.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.setClass(RuntimeEnvironment.getApplication(), SellFragmentActivity.class)
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
		SellFragmentActivity sell = Robolectric.buildActivity(SellFragmentActivity.class, share).setup().get();
		Spinner categories = (Spinner) sell.findViewById(R.id.categorySpinner);
		// Polls until the category spinner holds more than one entry, meaning the categories
		// answered before the form is filled.
		AppTestSupport.waitFor("categories", () -> categories.getCount() > 1);

		sell.findViewById(R.id.scienceTypeLayout).performClick();
		((EditText) sell.findViewById(R.id.titleEditText)).setText("Sunset over the lab");
		((EditText) sell.findViewById(R.id.descriptionEditText)).setText("Shot from the roof");
		// The set-price row asks for a typed price; a picture's Exclusive (also priceType 3) does not
		sell.findViewById(R.id.setPriceLayout).performClick();
		// Set price is chosen but no price was typed, so the upload is refused.
		sell.findViewById(R.id.uploadButton).performClick();
		assertDialog("Please set your price");
		// Switching to Exclusive needs no typed price. Agreeing to the terms and confirming
		// ownership then lets the upload go.
		sell.findViewById(R.id.exclusiveLayout).performClick();
		sell.findViewById(R.id.termButton).performClick();
		sell.findViewById(R.id.ownButton).performClick();
		sell.findViewById(R.id.uploadButton).performClick();

		// A one-element array lets the lambda keep the intent it polled. getNextStartedService
		// takes the intent off the queue, so a second call would not return it again.
		Intent[] started = new Intent[1];
		AppTestSupport.waitFor("upload service start",
				() -> (started[0] = shadowOf(sell).getNextStartedService()) != null);
		assertEquals(UploadService.class.getName(), started[0].getComponent().getClassName());
		// The Media travels as parcelable "UPLOAD_MEDIA" inside the "UPLOAD_BUNDLE" bundle, the
		// same layout uploadIntent builds.
		Media sent = started[0].getBundleExtra("UPLOAD_BUNDLE").getParcelable("UPLOAD_MEDIA");
		assertEquals(3, sent.getPriceType());
		// Robolectric does not run a started service by itself. It is built from the captured
		// intent, created, and given start id 1.
		Robolectric.buildService(UploadService.class, started[0]).create().startCommand(0, 1);

		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		AppTestSupport.waitFor("upload notification OK", () -> {
			List<Notification> shown = shadowOf(nm).getAllNotifications();
			if (shown.isEmpty())
				return false;
			// contentView is a RemoteViews; apply inflates it into a real view so the
			// upload_status text can be read.
			View v = shown.get(0).contentView.apply(context, null);
			return "OK".equals(((TextView) v.findViewById(R.id.upload_status)).getText().toString());
		});
		// The title appearing in the test server's item list for the account proves the service's
		// upload reached the server.
		String items = AppTestSupport.get("https://rumble.com/rest.php?forUser=1&limit=30&offset=1&filter=0");
		assertTrue(items, items.contains("Sunset over the lab"));
	}

	@Test
	public void setPriceHoldingOnlyAPointAsksForAPrice() {
		AppTestSupport.signIn(USER, PASSWORD);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellFragmentActivity.class)
				.putExtra("fileUri", "content://media/external/video/media/5");
		SellFragmentActivity sell = Robolectric.buildActivity(SellFragmentActivity.class, intent).setup().get();
		sell.findViewById(R.id.jokerooTypeLayout).performClick();
		((EditText) sell.findViewById(R.id.titleEditText)).setText("Half typed");
		sell.findViewById(R.id.setPriceLayout).performClick();
		((EditText) sell.findViewById(R.id.setPriceEditText)).setText(".");
		sell.findViewById(R.id.uploadButton).performClick();
		assertDialog("Please set your price");
	}

	@Test
	public void sellWithFailedMediaQueryStartsNoUpload() {
		AppTestSupport.signIn(USER, PASSWORD);
		// No provider answers for this item, so the query for its file path fails
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellFragmentActivity.class)
				.putExtra("fileUri", "content://media/external/video/media/5");
		SellFragmentActivity sell = Robolectric.buildActivity(SellFragmentActivity.class, intent).setup().get();
		sell.findViewById(R.id.jokerooTypeLayout).performClick();
		((EditText) sell.findViewById(R.id.titleEditText)).setText("Lost clip");
		// Not-for-sale needs no price, so only the failed path query can stop the upload.
		sell.findViewById(R.id.notSaleLayout).performClick();
		sell.findViewById(R.id.termButton).performClick();
		sell.findViewById(R.id.ownButton).performClick();
		sell.findViewById(R.id.uploadButton).performClick();

		// The form closes itself. Once it is finishing, the null service queue proves no upload
		// was started.
		AppTestSupport.waitFor("sell screen closing", sell::isFinishing);
		assertNull(shadowOf(sell).getNextStartedService());
	}

	@Test
	public void failedFormPostEndsUploadWithError() throws Exception {
		AppTestSupport.signIn(USER, PASSWORD);
		// The server fails the form post: armed once the file upload has answered, when the form is built
		Media media = new Media() {
			@Override
			public String getPreparationTime() {
				// Only the next request whose address contains "upload.php" is answered with
				// status 500 and body "down".
				AppTestSupport.failNext("upload.php", 500, "down");
				return null;
			}
		};
		Robolectric.buildService(UploadService.class, uploadIntent(media, "Broken form", 4000)).create().startCommand(0, 1);
		// The final, no-longer-ongoing notification must read "Error" once the form post fails.
		assertEquals("Error", finalUploadStatus());
	}

	@Test
	public void serviceStopsOnlyAfterEveryUploadHasEnded() throws Exception {
		AppTestSupport.signIn(USER, PASSWORD);
		// A big upload, then a small one started while it runs
		ServiceController<UploadService> service = Robolectric.buildService(UploadService.class,
				uploadIntent(new Media(), "Long ride", 3000000)).create().startCommand(0, 1);
		service.withIntent(uploadIntent(new Media(), "Short hop", 100)).startCommand(0, 2);

		// stopSelfResult with the newest start id stops the service: the big upload must be done by then
		AppTestSupport.waitFor("stop for the newest start", () -> shadowOf(service.get()).getStopSelfResultId() == 2);
		// "Long ride" in the server list proves the big upload finished before the stop that used
		// the newest start id.
		String items = AppTestSupport.get("https://rumble.com/rest.php?forUser=1&limit=30&offset=1&filter=0");
		assertTrue(items, items.contains("Long ride"));
	}

	/**
	 * Builds the same intent shape the sell form sends: a picture Media pointing at a temp file of
	 * size zero bytes, with channel "viral", in "UPLOAD_BUNDLE".
	 */
	private static Intent uploadIntent(Media media, String title, int size) throws Exception {
		File file = File.createTempFile("upload", ".jpg");
		Files.write(file.toPath(), new byte[size]);
		media.setTitle(title);
		media.setFilePath(file.getAbsolutePath());
		media.setMediaType(Utility.MEDIA_PICTURE);
		Bundle bundle = new Bundle();
		bundle.putParcelable("UPLOAD_MEDIA", media);
		bundle.putString("channel", "viral");
		return new Intent(RuntimeEnvironment.getApplication(), UploadService.class).putExtra("UPLOAD_BUNDLE", bundle);
	}

	/** Waits for the upload notification that is no longer ongoing and answers its status text. */
	private static String finalUploadStatus() {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array lets the lambda hand the status text back to the caller.
		String[] status = new String[1];
		AppTestSupport.waitFor("final upload notification", () -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				// Ongoing notifications are skipped. The first one without FLAG_ONGOING_EVENT is
				// read, and polling stops.
				if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
					View v = n.contentView.apply(context, null);
					status[0] = ((TextView) v.findViewById(R.id.upload_status)).getText().toString();
					return true;
				}
			}
			return false;
		});
		return status[0];
	}

	/**
	 * Dismisses the dialog after checking its message, so it does not stay over the form during
	 * the next clicks.
	 */
	private static void assertDialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
	}
}
