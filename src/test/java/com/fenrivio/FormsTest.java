/*
 * Robolectric tests that drive the app's form pages end to end: open a page from the home list,
 * fill in or pick values, tap Send, then check the message bar and what the local backend
 * received. Before each test a ContentProvider is registered under both the media store and media
 * documents authorities. It records picked files in two parallel static lists, so the app's
 * lookups by document or row id resolve to real file paths. View-tree walkers find fields by name,
 * and answer() feeds a result to whatever activity a field started. The later tests build single
 * FormItem objects directly to check validation, value lists and date formats, and the last test
 * calls HttpMultipartRequest on its own.
 */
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
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrivio.Other.AudioRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * home, next, waitFor, waitForText, texts and backend are called unqualified and are not declared
 * here, so they come from AppDriver or its supertypes.
 */
public class FormsTest extends AppDriver {

	/** The device's media store and media documents provider: scans files, finds a document's path by its id. */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * files and kinds are parallel lists: index i in both is the id used in document ids,
		 * media row ids and query selection args. Being static, they are shared by both provider
		 * registrations, by pick and by the tests.
		 */
		static final List<File> files = new ArrayList<File>();
		static final List<String> kinds = new ArrayList<String>();

		/** what the gallery answers for a picked file (a media document); it opens with the file's bytes */
		static Uri pick(String kind, final File file) {
			// Adding the file first makes the new id files.size() - 1, so the first pick("image",
			// f) builds document id "image:0" and a third pick of a video builds "video:2".
			files.add(file);
			kinds.add(kind);
			Uri uri = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", kind + ":" + (files.size() - 1));
			// Registering a supplier on the shadow resolver makes each openInputStream on this uri
			// open a new stream on the file.
			shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
				public InputStream get() {
					try {
						return new FileInputStream(file);
					} catch (FileNotFoundException e) {
						// Supplier.get cannot throw a checked exception, so a missing file comes
						// out as a RuntimeException.
						throw new RuntimeException(e);
					}
				}
			});
			return uri;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			files.add(new File(arg));
			kinds.add("image");
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (files.size() - 1)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has only the DATA column and holds either one row with the absolute path
			// or no rows.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			// a media table (images, video, audio) holds its own kind; the files table holds every kind
			int i = Integer.parseInt(args[0]);
			String table = uri.getPathSegments().get(1);
			if (table.equals("file") || table.startsWith(kinds.get(i))) cursor.addRow(new Object[] {files.get(i).getAbsolutePath()});
			return cursor;
		}

		/**
		 * onCreate returns true so the provider counts as started. The write and type methods do
		 * nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Runs before each test. Both registrations are separate instances, but they read the same
	 * static lists, so a uri built by pick can be looked up through either authority.
	 */
	@Before
	public void deviceMedia() {
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(DeviceMedia.class, "com.android.providers.media.documents");
	}

	/** home, then a tap on the page with that name */
	static Activity openPage(String name) throws Exception {
		// The home list can still be empty when home() returns, so waitFor polls until the adapter
		// has rows.
		final AppsBuilderFragmentActivity home = home();
		final AdapterView<?>[] list = new AdapterView<?>[1];
		waitFor("the home list", new Condition() {
			public boolean holds() {
				list[0] = find(home.getWindow().getDecorView(), AdapterView.class);
				return list[0].getAdapter().getCount() > 0;
			}
		});
		// The fragment's items array is in list order. The loop stops at the first item with that
		// name, and getJSONObject throws JSONException once position runs past the end when no
		// page matches.
		AppsBuilderFragment page = (AppsBuilderFragment) home.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
		int position = 0;
		while (!name.equals(page.items.getJSONObject(position).optString("name"))) position++;
		// Positions passed to performItemClick include header rows, so the header count is added.
		// For example, item 2 under one header is clicked at position 3.
		list[0].performItemClick(null, position + ((ListView) list[0]).getHeaderViewsCount(), 0);
		// next(home) yields the activity the tap started. Waiting for "Send" makes sure its fields
		// are built before the test reads them.
		Activity form = next(home);
		waitForText(form, "Send");
		return form;
	}

	/**
	 * Returns the first match in findAll's order, or null if nothing matches.
	 */
	static <T> T find(View view, Class<T> type) {
		List<T> all = findAll(view, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * Walks depth first, adding a view before its children, so the results follow the layout's
	 * reading order. The type check in formShowsOneRowPerField depends on that order.
	 */
	static <T> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/**
	 * Searches the whole window and returns the first FormItem whose name equals name. If none
	 * matches, the test fails with an AssertionError.
	 */
	static FormItem field(Activity form, String name) {
		for (FormItem item : findAll(form.getWindow().getDecorView(), FormItem.class)) {
			if (item.getFormItemName().equals(name)) return item;
		}
		throw new AssertionError("no field " + name);
	}

	static String value(Activity form, String name) throws Exception {
		// Reads back the JSON the field itself builds, keyed by its own name. toString turns a
		// checkbox's JSONArray into text such as ["2"].
		return field(form, name).getFormItemJson().get(name).toString();
	}

	/**
	 * Only an exact match of the whole text counts. Idling the main looper runs posted work, such
	 * as a dialog shown or an activity started by the click, before the caller asserts.
	 */
	static void tap(Activity form, String text) {
		for (TextView view : findAll(form.getWindow().getDecorView(), TextView.class)) {
			if (view.getText().toString().equals(text)) {
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("nothing shows " + text);
	}

	/**
	 * DatePickerDialog and TimePickerDialog are AlertDialogs, so the cast holds for the picker
	 * tests.
	 */
	static void click(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The bar may be created or shown only after sending finishes, so waitFor polls until
	 * mbMessage exists and is shown.
	 */
	static String messageBar(final Activity form) throws Exception {
		final TextView[] message = new TextView[1];
		waitFor("the message bar", new Condition() {
			public boolean holds() {
				return (message[0] = (TextView) form.findViewById(R.id.mbMessage)) != null && message[0].isShown();
			}
		});
		return message[0].getText().toString();
	}

	static File png(File file) throws Exception {
		// Creates the parent directories first so that nested paths such as Pictures/cat.png can
		// be written. The image is a blank 40x30 PNG.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static File external(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	/** the chooser, camera or recorder the field started answers with this result */
	static void answer(Activity form, Intent data) {
		// getNextStartedActivityForResult takes the pending start off the shadow's queue, whereas
		// peekNext leaves it there. The result is delivered with RESULT_OK, and data may be null.
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	@Test
	public void formShowsOneRowPerFieldWithTitlesAndValues() throws Exception {
		Activity form = openPage("Contact");
		List<String> types = new ArrayList<String>();
		// The types are listed in depth-first view order, so this also checks the order of rows.
		for (FormItem item : findAll(form.getWindow().getDecorView(), FormItem.class)) types.add(item.getFormItemType());
		assertEquals(Arrays.asList("text", "url", "number", "textarea", "hidden", "date", "datetime", "time", "checkbox", "radio",
				"radio", "select", "select", "select", "image", "video", "audio"), types);
		List<String> texts = texts(form);
		// required titles get a *; the user's saved data (name, website, room) wins over the defaults
		for (String text : new String[] {"Name*", "Ada Lovelace", "Web site", "http://example.org", "Guests", "2", "Message*",
				"Contact me by*", "Tea", "Coffee", "Cakes", "Email", "Phone", "Blue room", "No image chosen", "No video chosen",
				"No audio chosen", "Send"}) {
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		// A hidden field is GONE but still reports its value.
		assertEquals(View.GONE, field(form, "source").getVisibility());
		assertEquals("app", value(form, "source"));
		assertEquals("[\"2\"]", value(form, "interests"));
		assertEquals("1", value(form, "contact_by"));
		assertEquals("5", value(form, "rating"));
	}

	@Test
	public void submitWithARequiredFieldEmptySendsNothing() throws Exception {
		Activity form = openPage("Contact");
		find(field(form, "message"), EditText.class).setText("");
		// Counting first makes the check independent of what earlier sends left in the backend.
		int sent = backend.received("form").size();
		tap(form, "Send");
		assertEquals("Please fill in the required fields (*).", messageBar(form));
		assertEquals(sent, backend.received("form").size());
	}

	@Test
	public void submitPostsEveryValueAndTheFilesToTheFormsDataPath() throws Exception {
		Activity form = openPage("Contact");
		find(field(form, "message"), EditText.class).setText("Hello there");
		File photo = png(external("Pictures/cat.png"));
		tap(form, "No image chosen");
		// The picked uri is a media document, which the app must resolve through the provider to
		// the file's path.
		answer(form, new Intent().setData(DeviceMedia.pick("image", photo)));
		int sent = backend.received("form").size();
		tap(form, "Send");
		assertEquals("Thank you, we will answer soon.", messageBar(form));
		// Index sent is the request made by this tap.
		JSONObject got = new JSONObject(backend.received("form").get(sent));
		assertEquals("77", got.getString("form"));
		JSONObject values = new JSONObject(got.getString("formdatas"));
		assertEquals("Ada Lovelace", values.getString("name"));
		assertEquals("Hello there", values.getString("message"));
		assertEquals("app", values.getString("source"));
		assertEquals("b", values.getString("room"));
		assertEquals("[\"2\"]", values.getJSONArray("interests").toString());
		// formdatas carries the device path, while the top-level "photo" key names the uploaded
		// copy under the backend's uploads directory, whose bytes must equal the original.
		assertEquals(photo.getAbsolutePath(), values.getString("photo"));
		File upload = new File(backend.workDir(), "uploads/" + got.getString("photo"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(upload.toPath()));
	}

	@Test
	public void sendingWhenTheBackendIsGoneShowsTheFailure() throws Exception {
		Activity form = openPage("Contact");
		find(field(form, "message"), EditText.class).setText("Hello");
		backend.stop();
		try {
			tap(form, "Send");
			assertEquals("Sending failed. Please try again.", messageBar(form));
		} finally {
			backend = null;
		}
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
		// Unlike the form path, a feed submission carries pid, id and the feed's url. The url
		// arrives encoded, so it is decoded before comparing.
		assertEquals("301", got.getString("pid"));
		assertEquals("1234", got.getString("id"));
		assertEquals(backend.url() + "/files/news.xml", Uri.decode(got.getString("url")));
		assertEquals("A story", new JSONObject(got.getString("formdatas")).getString("message"));
	}

	@Test
	public void mediaFieldsPickFromChooserOrCameraAndALongTapClears() throws Exception {
		Activity form = openPage("Contact");
		FormItem photo = field(form, "photo");
		ImageView thumb = find(photo, ImageView.class);
		tap(form, "No image chosen");
		// peek leaves the start queued, so answer below can still consume it.
		Intent chooser = shadowOf(form).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// The first initial intent is the camera. Its EXTRA_OUTPUT has the same shape as the uris
		// that call returns, so its last segment indexes DeviceMedia.files.
		Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where it was asked to (a file the media store knows) and answers without data
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = png(DeviceMedia.files.get(Integer.parseInt(output.getLastPathSegment())));
		// With null data the field must use the output file it asked the camera to write.
		answer(form, null);
		assertEquals(shot.getAbsolutePath(), photo.getFormItemFilePath());
		assertTrue(texts(form).contains(shot.getName()));
		assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

		// Tapping the file name reopens the chooser, and the new pick replaces the photo.
		tap(form, shot.getName());
		answer(form, new Intent().setData(DeviceMedia.pick("image", png(external("Pictures/dog.png")))));
		assertTrue(texts(form).contains("dog.png"));
		// A long tap on the name asks whether to remove the file. Confirming empties the path and
		// the thumbnail, and the label changes to "No image file chosen".
		for (TextView view : findAll(photo, TextView.class)) if (view.getText().toString().equals("dog.png")) view.performLongClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want remove the file?", shadowOf(ask).getTitle().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(texts(form).contains("No image file chosen"));
		assertEquals("", photo.getFormItemFilePath());
		assertNull(thumb.getDrawable());

		tap(form, "No video chosen");
		chooser = shadowOf(form).peekNextStartedActivityForResult().intent;
		assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// The video chooser offers no camera intent.
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
		File clip = external("Movies/clip.mp4");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		// the device's decoder: the clip's size and length, and its middle frame
		ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// Frame times are in microseconds: 1,000,000 µs is 1 s, the middle of the 2000 ms clip.
		ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		// The thumbnail check below needs the metadata registered before the pick is answered.
		answer(form, new Intent().setData(DeviceMedia.pick("video", clip)));
		assertEquals(clip.getAbsolutePath(), field(form, "clip").getFormItemFilePath());
		assertTrue(texts(form).contains("clip.mp4"));
		assertTrue(find(field(form, "clip"), ImageView.class).getDrawable() instanceof BitmapDrawable);
	}

	static Object privateField(Object object, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	public void audioFieldRecordsANewFileWithTheAudioRecorder() throws Exception {
		Activity form = openPage("Contact");
		tap(form, "No audio chosen");
		// The audio field asks first. Item 1 records, which starts the AudioRecorder activity.
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Choose an existing audio file", "Record new audio file"), Arrays.asList(choice.getItems()));
		choice.clickOnItem(1);
		Intent started = shadowOf(form).peekNextStartedActivityForResult().intent;
		assertEquals(AudioRecorder.class.getName(), started.getComponent().getClassName());

		// Building the recorder with the started intent runs it as the form's request would.
		AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class, started).setup().get();
		View record = recorder.findViewById(R.id.start_recording), play = recorder.findViewById(R.id.play);
		// The first click starts recording, and play stays disabled while it runs.
		record.performClick();
		assertFalse(play.isEnabled());
		// the microphone's file, as the device plays it back
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		record.performClick();
		assertTrue(play.isEnabled());
		// While playing, record is disabled. The play button toggles between stop and start.
		play.performClick();
		assertFalse(record.isEnabled());
		// stopped partway, it plays again (a start in a state that can't start is an error, as on a device)
		MediaPlayer player = (MediaPlayer) privateField(recorder, "player");
		// EMULATE makes a call in a wrong player state an error, so replaying after a stop must go
		// through valid states.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		play.performClick();
		assertTrue(record.isEnabled());
		play.performClick();
		assertTrue(player.isPlaying());
		play.performClick();
		// finish while recording stops the recording and lets the microphone go
		record.performClick();
		recorder.findViewById(R.id.ok_button).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf((MediaRecorder) privateField(recorder, "recorder")).getState());
		assertTrue(recorder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
		Intent result = shadowOf(recorder).getResultIntent();

		answer(form, result);
		String name = result.getData().getLastPathSegment();
		// The new file is named Captured_ followed by digits and .m4a, and its uri path becomes
		// the field's path.
		assertTrue(name, name.matches("Captured_\\d+\\.m4a"));
		assertTrue(texts(form).contains(name));
		assertEquals(result.getData().getPath(), field(form, "voice").getFormItemFilePath());
	}

	@Test
	public void dateTimeAndDatetimeFieldsShowThePickedValue() throws Exception {
		Activity form = openPage("Contact");
		tap(form, value(form, "day"));
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so (2024, 0, 5) is 5 January, shown as 05-01-2024.
		datePicker.updateDate(2024, 0, 5);
		click(datePicker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("05-01-2024", value(form, "day"));

		tap(form, value(form, "time"));
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(9, 5);
		click(timePicker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("09:05", value(form, "time"));

		tap(form, value(form, "when"));
		datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// A datetime field opens the date picker and then the time picker. Month 11 is December,
		// giving 2024/12/31 23:59.
		datePicker.updateDate(2024, 11, 31);
		click(datePicker, DialogInterface.BUTTON_POSITIVE);
		timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(23, 59);
		click(timePicker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2024/12/31 23:59", value(form, "when"));
	}

	// ---- the rules of the fields

	static FormItem item(Activity activity, String type, String value, Object values, boolean required, String key) {
		// Every item has title "T" and name "f", so its JSON is read under "f". values goes to the
		// array slot or the object slot by its type, and key is the last argument, which the date
		// tests use for the format.
		return new FormItem(activity, type, "T", "f", value, values instanceof JSONArray ? (JSONArray) values : null,
				values instanceof JSONObject ? (JSONObject) values : null, required, new JSONObject(), 0, key);
	}

	static List<String> choices(FormItem select) {
		// The labels are read through the spinner's adapter in display order.
		Spinner spinner = find(select, Spinner.class);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) list.add(spinner.getAdapter().getItem(i).toString());
		return list;
	}

	@Test
	public void requiredFieldsValidatePerType() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FormItem text = item(a, "text", "", null, true, null);
		// A required text field fails while empty and passes once it has text. A non-required one
		// always passes.
		assertFalse(text.formItemValidate());
		find(text, EditText.class).setText("x");
		assertTrue(text.formItemValidate());
		assertTrue(item(a, "text", "", null, false, null).formItemValidate());
		assertFalse(item(a, "number", "", null, true, null).formItemValidate());
		// A date set to "now" always has a value, so a required date passes.
		assertTrue(item(a, "date", "now", null, true, null).formItemValidate());
		FormItem box = item(a, "checkbox", "", new JSONObject("{\"1\":\"Tea\",\"2\":\"Coffee\"}"), true, null);
		assertFalse(box.formItemValidate());
		// Checking any one box satisfies a required checkbox field.
		findAll(box, CheckBox.class).get(1).setChecked(true);
		assertTrue(box.formItemValidate());
		// A required radio with no value fails, while the value "2" within the 1..3 range passes.
		assertFalse(item(a, "radio", "", new JSONArray("[1,3,1]"), true, null).formItemValidate());
		assertTrue(item(a, "radio", "2", new JSONArray("[1,3,1]"), true, null).formItemValidate());
		assertFalse(item(a, "image", "", null, true, null).formItemValidate());
	}

	@Test
	public void valueListsComeFromMinMaxStepOrFromHashesSortedByKey() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FormItem table = item(a, "select", "2", new JSONArray("[1,8,1]"), false, null);
		// An array [min, max, step] lists every step, so [1,8,1] gives 1 through 8.
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), choices(table));
		assertEquals("2", find(table, Spinner.class).getSelectedItem());
		// Decimal steps print as doubles, so 1 shows as 1.0. An array without a step yields a
		// single empty choice.
		assertEquals(Arrays.asList("0.5", "1.0", "1.5", "2.0", "2.5"), choices(item(a, "select", "", new JSONArray("[0.5,2.5,0.5]"), false, null)));
		assertEquals(Arrays.asList(""), choices(item(a, "select", "", new JSONArray("[1,2]"), false, null)));
		FormItem room = item(a, "select", "b", new JSONObject("{\"c\":\"Garden\",\"a\":\"Red room\",\"b\":\"Blue room\"}"), false, null);
		// Object keys are sorted (a, b, c), so labels follow that order, and the field's value is
		// the key "b", not the label.
		assertEquals(Arrays.asList("Red room", "Blue room", "Garden"), choices(room));
		assertEquals("Blue room", find(room, Spinner.class).getSelectedItem());
		assertEquals("b", room.getFormItemJson().get("f"));

		FormItem rating = item(a, "radio", "2", new JSONArray("[1,3,1]"), false, null);
		List<String> labels = new ArrayList<String>();
		for (RadioButton button : findAll(rating, RadioButton.class)) labels.add(button.getText().toString());
		assertEquals(Arrays.asList("1", "2", "3"), labels);
		assertEquals("2", rating.getFormItemJson().get("f"));
		FormItem box = item(a, "checkbox", "[\"1\",\"3\"]", new JSONObject("{\"3\":\"Cakes\",\"1\":\"Tea\",\"2\":\"Coffee\"}"), false, null);
		// A checkbox value is a JSON array of keys. Key 1 sorts first, so the first box is Tea.
		assertEquals("[\"1\",\"3\"]", box.getFormItemJson().get("f").toString());
		assertEquals("Tea", findAll(box, CheckBox.class).get(0).getText().toString());
	}

	@Test
	public void dateFieldsShowTheirValueInTheFieldsFormat() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Each case pairs a format with how 7 March 2024 shows in it. An empty format shows as
		// yyyy-mm-dd.
		String[][] cases = {{"yyyy-mm-dd", "2024-03-07"}, {"yy-mm-dd", "24-03-07"}, {"dd-mm-yyyy", "07-03-2024"}, {"dd-mm-yy", "07-03-24"},
				{"mm-dd-yyyy", "03-07-2024"}, {"mm-dd-yy", "03-07-24"}, {"mm-dd", "03-07"}, {"mm-yyyy", "03-2024"}, {"mm-yy", "03-24"},
				{"", "2024-03-07"}};
		for (String[] c : cases) {
			FormItem day = item(a, "date", "now", null, false, c[0]);
			// today as shown at first is today as the picker writes it
			String today = day.date.getText().toString();
			day.date.performClick();
			// Confirming the picker without a change must leave the text as it was.
			click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(c[0], today, day.date.getText().toString());
			day.date.performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Month index 2 is March.
			picker.updateDate(2024, 2, 7);
			click(picker, DialogInterface.BUTTON_POSITIVE);
			assertEquals(c[0], c[1], day.date.getText().toString());
		}
		// A stored value other than "now" is shown as given.
		assertEquals("01-02-2020", item(a, "date", "01-02-2020", null, false, "dd-mm-yyyy").date.getText().toString());
		// a year ending in 00-09 keeps its two digits
		for (String[] c : new String[][] {{"yy-mm-dd", "05-03-07"}, {"dd-mm-yy", "07-03-05"}, {"mm-dd-yy", "03-07-05"}, {"mm-yy", "03-05"}}) {
			FormItem day = item(a, "date", "now", null, false, c[0]);
			day.date.performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// For 2005 the two-digit year is 05.
			picker.updateDate(2005, 2, 7);
			click(picker, DialogInterface.BUTTON_POSITIVE);
			assertEquals(c[0], c[1], day.date.getText().toString());
		}
	}

	@Test
	public void aFormThatCannotBeDownloadedSaysSo() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The failure text can appear only after the load attempt finishes, so the test waits for
		// it.
		a.setContentView(Utilities.loadSubmitForm(a, new JSONObject("{\"option\":{\"formid\":\"79\"}}"), true));
		waitForText(a, "The form could not be loaded.");
	}

	@Test
	public void theRequestPostsItsTextFieldsWithTheForm() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		HashMap<String, String> text = new HashMap<String, String>();
		text.put("note", "from the app");
		int sent = backend.received("form").size();
		// The arguments are the form values, an empty files map, extra text fields posted at the
		// top level, and form id "77". Reading received right after executeSend relies on the send
		// having reached the backend by then.
		new HttpMultipartRequest(a, new JSONObject("{\"message\":\"Hi\"}"), new HashMap(), text, new JSONObject(), false, "77").executeSend(data -> {});
		JSONObject got = new JSONObject(backend.received("form").get(sent));
		assertEquals("from the app", got.getString("note"));
		assertEquals("Hi", new JSONObject(got.getString("formdatas")).getString("message"));
	}
}
