/*
 * Drives the upload screen through the ways in that its what extra selects: take starts the
 * camera, and choice starts a chooser around a content picker. Helpers play the camera and picker
 * by delivering results. FeatherActivity is built from the intent the screen starts. Uploads are
 * checked by reading back the site's JSON and the served picture. Before each test, the logged-in
 * user is put in the userInfo preferences and MediaScanner is registered for the media store.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.providers.FeatherContentProvider;
import com.fenvonor.yilupai.util.HttpUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import siteserver.SiteServer;

public class UpPhotoActivityTest extends SiteTestBase {
	/**
	 * This photo is copied in as the camera's output and handed over as the picker's pick.
	 */
	private static final File PHOTO = new File("stubs/server/photos/p4.jpg");

	/** The host's media scanner, which a file:// capture target passes through: it keeps the file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void logIn() {
		// Registered under MediaStore.AUTHORITY, so media-store calls during the test reach
		// MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// The nickname stored here is the author the site records for an upload.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("UserID", "1").putString("UserName", "linxiao")
				.putString("Nickname", "小林").commit();
	}

	private static UpPhotoActivity open(String what) {
		return Robolectric.buildActivity(UpPhotoActivity.class,
				new Intent().putExtra("what", what)).setup().get();
	}

	private static UpPhotoActivity takePhoto() throws Exception {
		return takePhoto(open("take"));
	}

	/** The camera writes the photo where it was asked to, and returns OK. */
	private static UpPhotoActivity takePhoto(UpPhotoActivity a) throws Exception {
		// The photo is copied straight to the path of the capture intent's EXTRA_OUTPUT, so that
		// Uri must carry a file path.
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(PHOTO.toPath(), Paths.get(target.getPath()), StandardCopyOption.REPLACE_EXISTING);
		// The result data is null, as from a camera that wrote to EXTRA_OUTPUT, so the screen must
		// find the photo at the path it asked for.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		waitForPhotoAndAlbums(a);
		return a;
	}

	private static void waitForPhotoAndAlbums(UpPhotoActivity a) {
		ViewFlipper flipper = a.findViewById(R.id.ViewFlipper);
		// Both must hold: the photo is shown, and the flipper is on child 1, which it reaches once
		// the album list has loaded.
		waitFor(() -> ((ImageView) a.findViewById(R.id.image_upload)).getDrawable() != null
				&& flipper.getDisplayedChild() == 1);
	}

	/** Chooses album "美食", types the texts and uploads. */
	private static void upload(UpPhotoActivity a, String title) {
		Spinner albums = a.findViewById(R.id.spinner_gallery);
		assertEquals(3, albums.getCount());
		// Index 2 is the third album; the uploads are later read back from albumId 3.
		albums.setSelection(2);
		// Awaited with the looper idled before the texts are typed.
		waitFor(() -> albums.getSelectedItemPosition() == 2);
		((TextView) a.findViewById(R.id.txt_title)).setText(title);
		((TextView) a.findViewById(R.id.txt_body)).setText("好吃");
		a.findViewById(R.id.btn_upload).performClick();
	}

	/** The editor stand-in's rows for that session. */
	private static int sessionRows(Activity a, String session) {
		Cursor c = a.getContentResolver().query(
				FeatherContentProvider.SessionsDbColumns.getContentUri(session), null, null, null,
				null);
		try {
			// The cursor is closed in finally even if counting throws.
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private String get(String path) throws Exception {
		return HttpUtil.doGet(RuntimeEnvironment.getApplication().getString(R.string.url) + path);
	}

	/** The size of the photo that the site serves back for that thread: "width x height". */
	private static String servedSize(String threadId) throws Exception {
		// Decoded with ImageIO, outside the Android runtime, from ImageType 4, the full-size
		// picture.
		BufferedImage image = ImageIO.read(new URL(RuntimeEnvironment.getApplication().getString(
				R.string.url) + "Services/Photo/Picture.ashx?threadID=" + threadId + "&ImageType=4"));
		return image.getWidth() + "x" + image.getHeight();
	}

	@Test
	public void takenPhotoIsUploadedIntoFeedAndAlbum() throws Exception {
		UpPhotoActivity a = takePhoto();
		upload(a, "西湖醋鱼");
		waitFor(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		// The new photo is thread 24 and comes first on feed page 1, with the preferences'
		// nickname as author; an empty jsoncallback leaves the JSON wrapped only in parentheses.
		assertTrue(get("tkl2/client/Photos/json2?scId=yilupai&jsoncallback=&currentPage=1")
				.startsWith("([{\"ThreadID\":\"24\",\"Author\":\"小林\",\"Subject\":\"西湖醋鱼\"}"));
		// The photo is also first in album 3, with the typed title and body.
		assertTrue(get("tkl2/client/Photos/json?albumId=3").startsWith(
				"[{\"ThreadID\":\"24\",\"Subject\":\"西湖醋鱼\",\"Body\":\"好吃\""));
		assertEquals("320x240", servedSize("24"));
	}

	@Test
	public void pickedPhotoIsUploaded() throws Exception {
		UpPhotoActivity a = open("choice");
		// The started intent is a chooser, and the picker intent sits in its EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The pick comes back as a file Uri of the photo's absolute path.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(PHOTO.getAbsoluteFile())));
		waitForPhotoAndAlbums(a);
		upload(a, "选的");
		waitFor(a::isFinishing);
		assertTrue(get("tkl2/client/Photos/json?albumId=3").contains("选的"));
	}

	/** Opens the editor on the shown photo; the editor stand-in runs and finishes. */
	private static FeatherActivity edit(UpPhotoActivity a) {
		// btn_anfang opens the editor; the intent the screen starts builds FeatherActivity, which
		// must finish during setup.
		a.findViewById(R.id.btn_anfang).performClick();
		FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertTrue(editor.isFinishing());
		return editor;
	}

	private static Drawable shown(UpPhotoActivity a) {
		return ((ImageView) a.findViewById(R.id.image_upload)).getDrawable();
	}

	@Test
	public void editedPhotoIsReplayedInFullSizeAndShown() throws Exception {
		UpPhotoActivity a = takePhoto();
		Drawable before = shown(a);
		FeatherActivity editor = edit(a);
		// The session id the screen passed to the editor; exactly one session row exists at this
		// point.
		String session = editor.getIntent().getStringExtra("output-hires-session-id");
		assertEquals(1, sessionRows(a, session));

		// The editor's own result code and intent are handed back to the screen.
		shadowOf(a).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		File dir = new File(shadowOf(editor).getResultIntent().getData().getPath()).getParentFile();
		// Replaying the session leaves two aviary_ files beside the output and shows a new
		// drawable; the session row is then gone.
		waitFor(() -> dir.list((d, name) -> name.startsWith("aviary_")).length == 2
				&& shown(a) != before && shown(a) != null);
		assertEquals(0, sessionRows(a, session));

		upload(a, "修过的");
		waitFor(a::isFinishing);
		// The upload is thread 24 again because every test starts a fresh server, and the edited
		// photo is also served at 320x240.
		assertEquals("320x240", servedSize("24"));
	}

	@Test
	public void editorCancelledDropsSessionAndKeepsPhoto() throws Exception {
		UpPhotoActivity a = takePhoto();
		Drawable photo = shown(a);
		FeatherActivity editor = edit(a);
		File output = new File(shadowOf(editor).getResultIntent().getData().getPath());
		assertTrue(output.exists());

		// Cancelling deletes the editor's output file and its session row, while the photo shown
		// before stays.
		shadowOf(a).receiveResult(editor.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(output.exists());
		assertEquals(0, sessionRows(a, editor.getIntent().getStringExtra("output-hires-session-id")));
		assertEquals(photo, shown(a));
	}

	@Test
	public void withoutExternalStorageADialogSaysSo() throws Exception {
		UpPhotoActivity a = takePhoto();
		// Storage is marked removed only after the photo is taken, so the edit button is where the
		// check happens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.btn_anfang).performClick();
		assertEquals("SD卡不可用，无法编辑照片！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void uploadRefusedUntilAlbumsLoadAndPhotoIsThere() throws Exception {
		// With the server down, the album list fails and the flipper shows child 2, which holds
		// the retry button.
		site.stop();
		UpPhotoActivity a = open("none");
		ViewFlipper flipper = a.findViewById(R.id.ViewFlipper);
		waitFor(() -> flipper.getDisplayedChild() == 2);
		a.findViewById(R.id.btn_upload).performClick();
		// Checked without a wait, because the refusal comes at once while the albums are not
		// loaded.
		assertEquals("请等待相册加载...", ShadowToast.getTextOfLatestToast());

		// Restarted on the same port so that the retry reaches it; the screen was opened with none
		// and so has no photo, which gives the next refusal.
		site = SiteServer.start(port(), DATA);
		a.findViewById(R.id.RetryButton).performClick();
		waitFor(() -> flipper.getDisplayedChild() == 1);
		a.findViewById(R.id.btn_upload).performClick();
		assertEquals("没有照片！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedUploadToastsAndStays() throws Exception {
		UpPhotoActivity a = takePhoto();
		// Stopped only after the albums loaded, so the upload itself fails and the screen stays
		// open for another try.
		site.stop();
		upload(a, "断网");
		waitFor(() -> "上传失败！网络不给力啊！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());

		// Deletes the copy the screen keeps under external storage; the next upload reports a
		// failed image load even with the server still down.
		new File(Environment.getExternalStorageDirectory(), "YiLuPai/photo/photo.jpg").delete();
		upload(a, "没了");
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("加载图片失败"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void rotationKeepsThePhotoAndOpensNoCameraAgain() throws Exception {
		ActivityController<UpPhotoActivity> c = Robolectric.buildActivity(UpPhotoActivity.class,
				new Intent().putExtra("what", "take")).setup();
		UpPhotoActivity a = takePhoto(c.get());
		Drawable photo = shown(a);
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// assertSame shows that the activity is kept through the change rather than recreated, so
		// no second camera intent is started and the photo stays shown.
		c.configurationChange(land);
		assertSame(a, c.get());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(photo, shown(a));
	}

	@Test
	public void cancelledCameraOrPickerClosesScreen() {
		for (String what : new String[] { "take", "choice" }) {
			UpPhotoActivity a = open(what);
			// Cancelling the camera or the chooser finishes the screen at once.
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(),
					Activity.RESULT_CANCELED, null);
			assertTrue(a.isFinishing());
		}
	}
}
