package com.fenrivio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrivio.Other.AudioRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class FormsTest extends AppDriver {

	/** The device's media store and its documents provider: scans files, finds their paths and opens them by id. */
	public static class DeviceMedia extends ContentProvider {
		static final List<File> files = new ArrayList<File>();

		/** what the gallery answers for a picked file; it opens with the file's bytes */
		static Uri pick(final File file) {
			files.add(file);
			Uri uri = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + (files.size() - 1));
			shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, new java.util.function.Supplier<java.io.InputStream>() {
				public java.io.InputStream get() {
					try {
						return new java.io.FileInputStream(file);
					} catch (java.io.FileNotFoundException e) {
						throw new RuntimeException(e);
					}
				}
			});
			return uri;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			files.add(new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (files.size() - 1)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[] {files.get(Integer.parseInt(args[0])).getAbsolutePath()});
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void deviceMedia() {
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(DeviceMedia.class, "com.android.providers.media.documents");
	}

	/** home, then a tap on the page with that name */
	static Activity openPage(String name) throws Exception {
		final AppsBuilderFragmentActivity home = home();
		final AdapterView<?>[] list = new AdapterView<?>[1];
		waitFor("the home list", new Condition() {
			public boolean holds() {
				list[0] = find(home.getWindow().getDecorView(), AdapterView.class);
				return list[0].getAdapter().getCount() > 0;
			}
		});
		AppsBuilderFragment page = (AppsBuilderFragment) home.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
		int position = 0;
		while (!name.equals(page.items.getJSONObject(position).optString("name"))) position++;
		list[0].performItemClick(null, position + ((ListView) list[0]).getHeaderViewsCount(), 0);
		Activity form = next(home);
		waitForText(form, "Send");
		return form;
	}

	static <T> T find(View view, Class<T> type) {
		List<T> all = findAll(view, type);
		return all.isEmpty() ? null : all.get(0);
	}

	static <T> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	static FormItem field(Activity form, String name) {
		for (FormItem item : findAll(form.getWindow().getDecorView(), FormItem.class)) {
			if (item.getFormItemName().equals(name)) return item;
		}
		throw new AssertionError("no field " + name);
	}

	static void tap(Activity form, String text) {
		for (TextView view : findAll(form.getWindow().getDecorView(), TextView.class)) {
			if (view.getText().toString().equals(text)) {
				view.performClick();
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("nothing shows " + text);
	}

	static String messageBar(Activity form) throws Exception {
		final TextView[] message = new TextView[1];
		waitFor("the message bar", new Condition() {
			public boolean holds() {
				return (message[0] = (TextView) form.findViewById(R.id.mbMessage)) != null && message[0].isShown();
			}
		});
		return message[0].getText().toString();
	}

	static File png(String name) throws Exception {
		return png(new File(Environment.getExternalStorageDirectory(), name));
	}

	static File png(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** the chooser (or recorder) the field started answers with this result */
	static void answer(Activity form, Intent data) {
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void formShowsOneRowPerFieldWithTitlesAndValues() throws Exception {
		Activity form = openPage("Contact");
		List<FormItem> items = findAll(form.getWindow().getDecorView(), FormItem.class);
		List<String> types = new ArrayList<String>();
		for (FormItem item : items) types.add(item.getFormItemType());
		assertEquals(Arrays.asList("text", "url", "number", "textarea", "hidden", "date", "datetime", "time", "checkbox", "radio",
				"radio", "select", "select", "select", "image", "video", "audio"), types);
		List<String> texts = texts(form);
		// required titles get a *; the user's saved data (name, website, room) wins over the defaults
		for (String text : new String[] {"Name*", "Ada Lovelace", "Web site", "http://example.org", "Guests", "2", "Message*",
				"Contact me by*", "Tea", "Coffee", "Cakes", "Email", "Phone", "Blue room", "No image chosen", "No video chosen",
				"No audio chosen", "Send"}) {
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		assertEquals(View.GONE, field(form, "source").getVisibility());
		assertEquals("app", field(form, "source").getFormItemJson().get("source").toString());
		assertEquals("[\"2\"]", field(form, "interests").getFormItemJson().get("interests").toString());
		assertEquals("1", field(form, "contact_by").getFormItemJson().get("contact_by"));
		assertEquals("5", field(form, "rating").getFormItemJson().get("rating"));
	}

	@Test
	public void submitWithARequiredFieldEmptySendsNothing() throws Exception {
		Activity form = openPage("Contact");
		find(field(form, "message"), EditText.class).setText("");
		int sent = backend.received("form").size();
		tap(form, "Send");
		assertEquals("Please fill in the required fields (*).", messageBar(form));
		assertEquals(sent, backend.received("form").size());
	}

	@Test
	public void submitPostsEveryValueAndTheFilesToTheFormsDataPath() throws Exception {
		Activity form = openPage("Contact");
		find(field(form, "message"), EditText.class).setText("Hello there");
		File photo = png("Pictures/cat.png");
		tap(form, "No image chosen");
		answer(form, new Intent().setData(DeviceMedia.pick(photo)));
		int sent = backend.received("form").size();
		tap(form, "Send");
		assertEquals("Thank you, we will answer soon.", messageBar(form));
		JSONObject got = new JSONObject(backend.received("form").get(sent));
		assertEquals("77", got.getString("form"));
		JSONObject values = new JSONObject(got.getString("formdatas"));
		assertEquals("Ada Lovelace", values.getString("name"));
		assertEquals("Hello there", values.getString("message"));
		assertEquals("app", values.getString("source"));
		assertEquals("b", values.getString("room"));
		assertEquals(new JSONArray("[\"2\"]").toString(), values.getJSONArray("interests").toString());
		File upload = new File(backend.workDir(), "uploads/" + got.getString("photo"));
		assertArrayEquals(java.nio.file.Files.readAllBytes(photo.toPath()), java.nio.file.Files.readAllBytes(upload.toPath()));
	}

	@Test
	public void feedFormPostsToTheFeedSubmissionPathWithPageAndUrl() throws Exception {
		Activity form = openPage("Suggest");
		find(field(form, "name"), EditText.class).setText("Ada");
		find(field(form, "message"), EditText.class).setText("A story");
		int sent = backend.received("feed").size();
		tap(form, "Send");
		assertEquals("Thanks, the club got your message.", messageBar(form));
		JSONObject got = new JSONObject(backend.received("feed").get(sent));
		assertEquals("301", got.getString("pid"));
		assertEquals("1234", got.getString("id"));
		assertEquals(backend.url() + "/files/news.xml", Uri.decode(got.getString("url")));
		assertEquals("A story", new JSONObject(got.getString("formdatas")).getString("message"));
	}

	@Test
	public void imageFieldPicksFromChooserOrCameraAndLongTapClearsIt() throws Exception {
		Activity form = openPage("Contact");
		FormItem photo = field(form, "photo");
		tap(form, "No image chosen");
		Intent chooser = shadowOf(form).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		Intent camera = (Intent) extra[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where it was asked to (the media store's file) and answers without data
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = png(DeviceMedia.files.get(Integer.parseInt(output.getLastPathSegment())));
		answer(form, null);
		assertEquals(shot.getAbsolutePath(), photo.getFormItemFilePath());
		assertTrue(texts(form).contains(shot.getName()));
		ImageView thumb = find(photo, ImageView.class);
		assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

		tap(form, shot.getName());
		answer(form, new Intent().setData(DeviceMedia.pick(png("Pictures/dog.png"))));
		assertTrue(texts(form).contains("dog.png"));

		for (TextView view : findAll(photo, TextView.class)) if (view.getText().toString().equals("dog.png")) view.performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want remove the file?", shadowOf(ask).getTitle().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(form).contains("No image file chosen"));
		assertEquals("", photo.getFormItemFilePath());
		assertNull(thumb.getDrawable());
	}

	@Test
	public void audioFieldRecordsANewFileWithTheAudioRecorder() throws Exception {
		Activity form = openPage("Contact");
		tap(form, "No audio chosen");
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Choose an existing audio file", "Record new audio file"), Arrays.asList(choice.getItems()));
		choice.clickOnItem(1);
		Intent started = shadowOf(form).peekNextStartedActivityForResult().intent;
		assertEquals(AudioRecorder.class.getName(), started.getComponent().getClassName());

		AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class, started).setup().get();
		View record = recorder.findViewById(R.id.start_recording), play = recorder.findViewById(R.id.play);
		record.performClick();
		assertFalse(play.isEnabled());
		// the microphone's file, as the device would play it back
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		record.performClick();
		assertTrue(play.isEnabled());
		play.performClick();
		assertFalse(record.isEnabled());
		recorder.findViewById(R.id.ok_button).performClick();
		assertTrue(recorder.isFinishing());
		Intent result = shadowOf(recorder).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

		answer(form, result);
		String name = result.getData().getLastPathSegment();
		assertTrue(name.matches("Captured_\\d+\\.m4a"));
		assertTrue(texts(form).contains(name));
		assertEquals(result.getData().getPath(), field(form, "voice").getFormItemFilePath());
	}

	@Test
	public void dateTimeAndDatetimeFieldsShowThePickedValue() throws Exception {
		Activity form = openPage("Contact");
		tap(form, field(form, "day").getFormItemJson().getString("day"));
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(2024, 0, 5);
		click(datePicker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("05-01-2024", field(form, "day").getFormItemJson().getString("day"));

		tap(form, field(form, "time").getFormItemJson().getString("time"));
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(9, 5);
		click(timePicker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("09:05", field(form, "time").getFormItemJson().getString("time"));

		tap(form, field(form, "when").getFormItemJson().getString("when"));
		datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(2024, 11, 31);
		click(datePicker, DialogInterface.BUTTON_POSITIVE);
		timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(23, 59);
		click(timePicker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024/12/31 23:59", field(form, "when").getFormItemJson().getString("when"));
	}
}
