/*
 * Lets the user take or pick a photo, optionally edit it in the Feather editor, pick one of their
 * albums and upload the photo with a title and body. onCreate wires the buttons, starts loading
 * the album list and, depending on the "what" extra, launches the camera or a picker.
 * onActivityResult routes each result into loadAsync, which decodes a preview on a background task
 * and sets mImageUri. An edited photo is rebuilt at full size by HDAsyncTask from the editor's
 * session before it is previewed. The upload button needs both the album list and mImageUri before
 * UploadTask can post the photo.
 */
package com.fenvonor.yilupai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.filters.FilterLoaderFactory;
import com.aviary.android.feather.library.media.ExifInterfaceWrapper;
import com.aviary.android.feather.library.moa.MoaHD;
import com.aviary.android.feather.library.providers.FeatherContentProvider;
import com.aviary.android.feather.library.utils.DecodeUtils;
import com.aviary.android.feather.library.utils.IOUtils;
import com.aviary.android.feather.library.utils.ImageLoader;
import com.aviary.android.feather.library.utils.StringUtils;
import com.aviary.android.feather.library.utils.SystemUtils;
import com.umeng.analytics.MobclickAgent;
import com.fenvonor.yilupai.util.Constants;
import com.fenvonor.yilupai.util.HttpUtil;
import com.fenvonor.yilupai.util.ImageTouchTran;
import com.fenvonor.yilupai.view.FailureBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpPhotoActivity extends Activity {
	private static final String API_KEY = "xxxxx";

	/**
	 * Request codes for startActivityForResult; EXTERNAL_STORAGE_UNAVAILABLE is a dialog id for
	 * showDialog, so sharing the value 1 with IMAGE_CAPTURE causes no clash.
	 */
	private static final int IMAGE_CAPTURE = 1;
	private static final int ACTION_REQUEST_GALLERY = 2;
	private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
	private static final int ACTION_REQUEST_FEATHER = 100;

	private LinearLayout image_container;
	private ImageView image_upload;
	private ImageButton btn_back, btn_anfang, btn_upload;
	/**
	 * Album id sent as "uCId"; it stays "-1" until the spinner reports a selection.
	 */
	private String gallery_id = "-1";

	private TextView txt_title, txt_body;

	private SharedPreferences preferences;
	private Uri uri_take;
	private ViewFlipper viewFlipper;
	private FailureBar failureBar;
	private String UserID, url;
	private String mSessionId;
	/**
	 * Absolute path of the editor's output file, set in startFeather and cleared once the editor
	 * result has been handled.
	 */
	String mOutputFilePath;
	/**
	 * Uri of the photo shown in the preview; null while a decode is running or after a failed one,
	 * which blocks both editing and uploading.
	 */
	private Uri mImageUri;
	/**
	 * Stays null until LoadGalleryTask has fetched albums, so the upload button uses it as a
	 * "still loading" flag.
	 */
	public ArrayList list = null;
	public Spinner spinner_gallery;
	public SimpleAdapter adapter;
	private UpPhotoActivity instance;
	/**
	 * Preview bounds derived from the screen size in onCreate and passed to the decoder.
	 */
	int imageWidth, imageHeight;
	private static final String PHOTONAME = "/photo.jpg";
	private final static String TAKEPHOTOPATH = "/YiLuPai/photo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		instance = this;
		url = getResources().getString(R.string.url);
		preferences = getSharedPreferences("userInfo", MODE_PRIVATE);
		UserID = preferences.getString("UserID", "");

		// Target file for the camera; takePhoto rebuilds the same Uri before each capture.
		uri_take = Uri.fromFile(new File(getDirectory() + PHOTONAME));

		viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);
		failureBar = (FailureBar) findViewById(R.id.FailureBar);
		spinner_gallery = (Spinner) findViewById(R.id.spinner_gallery);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		image_upload = (ImageView) findViewById(R.id.image_upload);

		btn_upload = (ImageButton) findViewById(R.id.btn_upload);
		btn_anfang = (ImageButton) findViewById(R.id.btn_anfang);

		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_body = (TextView) findViewById(R.id.txt_body);
		image_container = (LinearLayout) findViewById(R.id.image_container);

		spinner_gallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Each spinner item is one of the maps built by LoadGalleryTask, so the
						// selected map's "CategoryID" becomes the upload album.
						gallery_id = ((HashMap<String, String>) parent
								.getItemAtPosition(position)).get("CategoryID");
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// The preview gets the screen width minus 20 and half of the height left after 44 pixels,
		// minus 13; on a 480x800 screen that is 460 by (756 / 2 - 13) = 365. setImageURI adds the
		// same 20 and 13 back to size the container.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		imageWidth = dm.widthPixels - 20;
		imageHeight = (dm.heightPixels - 44) / 2 - 13;
		btn_back.setOnTouchListener(new ImageTouchTran(btn_back));
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UpPhotoActivity.this.finish();
			}
		});

		btn_upload.setOnTouchListener(new ImageTouchTran(btn_upload));
		btn_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: albums loaded, then a photo present, then a stored UserID;
				// only when all pass does the upload start.
				if (list == null) {
					Toast.makeText(UpPhotoActivity.this, "请等待相册加载...",
							Toast.LENGTH_LONG).show();
				} else {
					if (mImageUri == null) {
						Toast.makeText(UpPhotoActivity.this, "没有照片！",
								Toast.LENGTH_LONG).show();
					} else if (UserID.equals("")) {
						Toast.makeText(UpPhotoActivity.this,
								"难道你没有登陆？\n说！你是怎么进来的？！", Toast.LENGTH_LONG)
								.show();
					} else {
						UploadTask uTask = new UploadTask();
						// The endpoint is the base url from resources plus the upload path;
						// UploadTask reads the photo and form fields itself.
						uTask.execute(url + "tkl2/uploadfile");
					}
				}
			}
		});

		btn_anfang.setOnTouchListener(new ImageTouchTran(btn_anfang));
		btn_anfang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing is only offered once a preview has loaded, since mImageUri is null
				// before that.
				if (null != mImageUri) {
					startFeather(mImageUri);
				}
			}
		});

		// The album list loads in parallel with the camera or picker, so the spinner is usually
		// ready when the user returns.
		LoadGalleryTask lgTask = new LoadGalleryTask(this);
		lgTask.execute(url + "tkl2/client/PhotoUserCategories/json?userId="
				+ UserID);

		// "take" opens the camera, "choice" opens a picker, and any other value shows the screen
		// without a photo.
		String what = getIntent().getStringExtra("what");
		if (what.equals("take")) {
			takePhoto();
		} else if (what.equals("choice")) {
			pickFromGallery();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mOutputFilePath = null;
	}

	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		Intent chooser = Intent.createChooser(intent, "Choose a Picture");
		startActivityForResult(chooser, ACTION_REQUEST_GALLERY);
	}

	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its full-size image to this file, so onActivityResult reads uri_take
		// instead of the result intent.
		uri_take = Uri.fromFile(new File(getDirectory() + PHOTONAME));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_take);
		startActivityForResult(intent, IMAGE_CAPTURE);
	}

	private void loadAsync(Uri uri) {
		// The old preview bitmap is recycled before a new one is decoded, which frees its memory
		// at once; the ImageView is cleared right after so it never draws a recycled bitmap.
		Drawable toRecycle = image_upload.getDrawable();
		if (toRecycle != null && toRecycle instanceof BitmapDrawable) {
			if (((BitmapDrawable) image_upload.getDrawable()).getBitmap() != null) {
				((BitmapDrawable) image_upload.getDrawable()).getBitmap()
						.recycle();
			}
		}

		image_upload.setImageDrawable(null);
		// Clearing the uri here keeps edit and upload disabled until DownloadAsync succeeds and
		// setImageURI sets it again.
		mImageUri = null;

		DownloadAsync task = new DownloadAsync();
		task.execute(uri);
	}

	/**
	 * Return the next filename, based on date time, for the output file
	 */
	private File getNextFileName() {
		// Names are unique per millisecond, for example "aviary_1700000000000.jpg", inside the
		// photo directory.
		return new File(getDirectory(), "aviary_"
				+ System.currentTimeMillis() + ".jpg");
	}

	private boolean setImageURI(Uri uri, Bitmap bitmap) {
		image_upload.setImageBitmap(bitmap);
		image_upload.setBackgroundDrawable(null);
		// The container is sized to the decoded bitmap plus the margins that were subtracted when
		// computing imageWidth and imageHeight.
		image_container.setLayoutParams(new LinearLayout.LayoutParams(bitmap
				.getWidth() + 20, bitmap.getHeight() + 13));
		mImageUri = uri;
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each successful result ends in loadAsync, either directly or, for an edit with a hi-res
		// session, after HDAsyncTask rebuilds the full-size image.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTION_REQUEST_GALLERY:
				loadAsync(data.getData());
				break;
			case ACTION_REQUEST_FEATHER:
				// The editor's output file is added to the media store before it is replaced by
				// the full-size rebuild.
				updateMedia(mOutputFilePath);
				if (mSessionId != null) {
					processHD(mSessionId);
					mSessionId = null;
				} else {
					loadAsync(data.getData());
				}
				mOutputFilePath = null;
				break;
			case IMAGE_CAPTURE:
				// The camera result intent is not read; the photo is taken from the file named in
				// takePhoto.
				loadAsync(uri_take);
				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_CAPTURE:
				// Cancelling the first capture or pick closes the screen, since it was opened to
				// get a photo.
				instance.finish();
				break;
			case ACTION_REQUEST_GALLERY:
				instance.finish();
				break;
			case ACTION_REQUEST_FEATHER:
				// A cancelled edit leaves the current preview alone and removes the session and
				// the output file that startFeather reserved.
				if (mSessionId != null) {
					deleteSession(mSessionId);
				}
				if (mOutputFilePath != null) {
					deleteFileNoThrow(mOutputFilePath);
					mOutputFilePath = null;
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// --获取路径
	private String getDirectory() {
		// The result is the storage root plus "/" plus a path that already starts with "/", so on
		// "/mnt/sdcard" it is "/mnt/sdcard//YiLuPai/photo". The directory is created from this
		// unmodified path.
		String path = getSDPath() + "/" + TAKEPHOTOPATH;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		// A leading "/mnt" is removed, so the example becomes "/sdcard//YiLuPai/photo"; replace
		// removes every "/mnt" in the string, not only the first.
		if (path.substring(0, 4).equals("/mnt")) {
			path = path.replace("/mnt", "");
		}
		return path;
	}

	// 获取SD卡路径
	public String getSDPath() {
		File sdDir = null;
		// Returns an empty string when storage is not mounted, which makes getDirectory produce a
		// path starting with "//YiLuPai".
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取跟目录
		}
		if (null != sdDir) {
			return sdDir.toString();
		} else {
			return "";
		}
	}

	// 删除文件
	private boolean deleteFileNoThrow(String path) {
		// Reports false both for a missing file and for a null path, whose NullPointerException is
		// caught here.
		try {
			File f = new File(path);
			if (f.exists()) {
				return f.delete();
			} else {
				return false;
			}
		} catch (NullPointerException e) {
			return false;
		}
	}

	private void deleteSession(String session_id) {
		// Removes the editor's session row from its content provider, identified by the session
		// id.
		Uri sessionUri = FeatherContentProvider.SessionsDbColumns
				.getContentUri(session_id);
		getContentResolver().delete(sessionUri, null, null);
	}

	private void startFeather(Uri uri) {
		// check if external storage is available
		if (!isExternalStorageAvailable()) {
			showDialog(EXTERNAL_STORAGE_UNAVAILABLE);
			return;
		}

		File file = getNextFileName();
		
		if (null != file) {
			// Kept in a field so onActivityResult can scan or delete the editor's output after it
			// returns.
			mOutputFilePath = file.getAbsolutePath();

			Intent newIntent = new Intent(this, FeatherActivity.class);
			newIntent.setData(uri);
			newIntent.putExtra("API_KEY", API_KEY);

			newIntent.putExtra("output",
					Uri.parse("file://" + mOutputFilePath));
			newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
			newIntent.putExtra("output-quality", 90);

			/**
			 * Use the tools-list extra to customize the enabled tools
			 */
			newIntent.putExtra("effect-enable-external-pack", false);
			newIntent.putExtra(
					"tools-list",
					new String[] {
							FilterLoaderFactory.Filters.ENHANCE.name(),
							FilterLoaderFactory.Filters.EFFECTS.name(),
							FilterLoaderFactory.Filters.ADJUST.name(),
							FilterLoaderFactory.Filters.CROP.name(),
							FilterLoaderFactory.Filters.BRIGHTNESS.name(),
							FilterLoaderFactory.Filters.CONTRAST.name(),
							FilterLoaderFactory.Filters.SATURATION.name(),
							FilterLoaderFactory.Filters.SHARPNESS.name(),
							FilterLoaderFactory.Filters.DRAWING.name(),
							FilterLoaderFactory.Filters.TEXT.name(),
							FilterLoaderFactory.Filters.MEME.name(),
							FilterLoaderFactory.Filters.RED_EYE.name(),
							FilterLoaderFactory.Filters.WHITEN.name(),
							FilterLoaderFactory.Filters.BLEMISH.name()

					});

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// The editor works on a preview no larger than the longer screen side, for example 800
			// on a 480x800 screen; the full-size result comes from replaying the session in
			// processHD.
			int max_size = Math.max(metrics.widthPixels, metrics.heightPixels);
			newIntent.putExtra("max-image-size", max_size);
			newIntent.putExtra("effect-enable-borders", true);
			// A SHA-256 of the current time plus the API key gives each edit its own session id,
			// which onActivityResult later uses to find the recorded actions.
			mSessionId = StringUtils.getSha256(System.currentTimeMillis()
					+ API_KEY);
			newIntent.putExtra("output-hires-session-id",
					mSessionId);
			startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
		} else {
			new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
					.setMessage("Failed to create a new File").show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built once by the platform for showDialog(EXTERNAL_STORAGE_UNAVAILABLE); any other id
		// goes to the default handling.
		if (id == EXTERNAL_STORAGE_UNAVAILABLE) {
			return new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
					.setMessage("SD卡不可用，无法编辑照片！").create();
		}
		return super.onCreateDialog(id);
	}

	private boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	private void updateMedia(String filepath) {
		MediaScannerConnection.scanFile(getApplicationContext(),
				new String[] { filepath }, null, null);
	}

	private void processHD(String session_name) {

		// A fresh timestamped file receives the full-size result, so the editor's preview output
		// stays untouched.
		File destination_file = getNextFileName();

		if (null == destination_file) {
			return;
		}

		String errorMessage = null;

		try {

			// Stops quietly when the file already exists; an IOException instead shows its
			// message.
			if (!destination_file.createNewFile()) {
				return;
			}

		} catch (IOException e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		FeatherContentProvider.SessionsDbColumns.Session session = null;

		Uri sessionUri = FeatherContentProvider.SessionsDbColumns
				.getContentUri(session_name);
		// The session row supplies the source image and the session key that the actions query
		// needs.
		Cursor cursor = getContentResolver().query(sessionUri, null, null,
				null, null);

		if (null != cursor) {
			session = FeatherContentProvider.SessionsDbColumns.Session.Create(cursor);
			cursor.close();
		}

		if (null != session) {

			Uri actionsUri = FeatherContentProvider.ActionsDbColumns
					.getContentUri(session.session);
			cursor = getContentResolver().query(actionsUri, null, null, null,
					null);

			if (null != cursor) {
				// The actions cursor is handed to the task, which closes it after replaying every
				// row.
				HDAsyncTask task = new HDAsyncTask(Uri.parse(session.file_name),
						destination_file.getAbsolutePath(), session_name);
				task.execute(cursor);
			} else {
				errorMessage = "Failed to retrieve the list of actions!";
			}

		} else {
			errorMessage = "Failed to retrieve the session informations";
		}

		if (null != errorMessage) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements
			DialogInterface.OnCancelListener {

		ProgressDialog mProgress;
		private Uri mUri;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog(UpPhotoActivity.this);
			mProgress.setIndeterminate(true);
			// Cancelling the dialog cancels the task through onCancel, so onPostExecute does not
			// run and no preview is set.
			mProgress.setCancelable(true);
			mProgress.setMessage("加载图片...");
			mProgress.setOnCancelListener(this);
			mProgress.show();

		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			mUri = params[0];

			ImageLoader.ImageSizes sizes = new ImageLoader.ImageSizes();

			// Decodes the image scaled to the preview bounds worked out in onCreate; the sizes
			// object receives the decoder's size data and is not read afterwards.
			return DecodeUtils.decode(instance, mUri, imageWidth, imageHeight,
					sizes);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Dismissing only while the dialog still has a window avoids touching a dialog whose
			// window is already gone.
			if (mProgress.getWindow() != null)
				mProgress.dismiss();

			// On a null bitmap mImageUri stays null, since loadAsync cleared it, so edit and
			// upload remain blocked.
			if (null != result) {
				setImageURI(mUri, result);
			} else {

				Toast.makeText(UpPhotoActivity.this, "加载图片失败：\n " + mUri,
						Toast.LENGTH_SHORT).show();

				return;
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class HDAsyncTask extends AsyncTask<Cursor, Integer, MoaHD.Error> {
		Uri uri_;
		String dstPath_, session_;
		ProgressDialog progress_;
		ExifInterfaceWrapper exif_;

		public HDAsyncTask(Uri src, String dst, String session) {
			uri_ = src;
			dstPath_ = dst;
			session_ = session;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress_ = new ProgressDialog(instance);
			progress_.setIndeterminate(true);
			progress_.setTitle("处理高清图像");
			progress_.setMessage("请耐心等待...");
			progress_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be cancelled, so the task always runs to onPostExecute, which
			// deletes the session.
			progress_.setCancelable(false);
			progress_.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			int current_action = values[0];
			int count = values[1];

			String message;

			// -1 marks the save step; otherwise the zero-based cursor position is shown one-based,
			// so position 0 of 3 actions reads "1 of 3".
			if (current_action == -1) {
				message = "保存图像...";
			} else {
				message = "执行操作 " + (current_action + 1) + " of " + count;
			}

			progress_.setMessage(message);
		}

		@Override
		protected MoaHD.Error doInBackground(Cursor... params) {
			Cursor cursor = params[0];
			// Stays UnknownError if no cursor was given; otherwise it holds the first failure
			// among load, save and unload.
			MoaHD.Error result = MoaHD.Error.UnknownError;

			if (null != cursor) {

				MoaHD moa = new MoaHD();
				result = loadImage(moa);

				if (result == MoaHD.Error.NoError) {

					int action_count = cursor.getCount();

					// Each cursor row is one recorded edit, replayed in cursor order on the
					// full-size image with a progress update before each.
					if (cursor.moveToFirst()) {

						do {
							publishProgress(cursor.getPosition(), action_count);
							FeatherContentProvider.ActionsDbColumns.Action action = FeatherContentProvider.ActionsDbColumns.Action
									.Create(cursor);

							if (null != action) {
								moa.applyActions(action.getActions());
							}
						} while (cursor.moveToNext());
					}

					publishProgress(-1, -1);

					result = moa.save(dstPath_);

					// exif_ is only set when loadImage read the source from a real file path, so
					// images opened through a stream or descriptor are saved without copied
					// metadata.
					if (exif_ != null) {
						saveExif(exif_, dstPath_);
					}
				}

				cursor.close();
				// unload's result is returned only when loading and saving succeeded.
				MoaHD.Error unloaded = moa.unload();
				if (result == MoaHD.Error.NoError) {
					result = unloaded;
				}
				moa.dispose();
			}

			return result;
		}

		private void saveExif(ExifInterfaceWrapper originalExif, String filename) {

			ExifInterfaceWrapper newExif = null;

			try {
				newExif = new ExifInterfaceWrapper(dstPath_);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Orientation is reset because the rebuilt pixels are saved as they are, and date and
			// software are refreshed for the new file.
			if (newExif != null && originalExif != null) {

				originalExif.copyTo(newExif);
				newExif.setAttribute("Orientation", "0");
				newExif.setAttribute("Software",
						"Aviary 2.1.5");
				newExif.setAttribute("DateTime",
						ExifInterfaceWrapper.getExifFormattedDate(new Date()));

				try {
					newExif.saveAttributes();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(MoaHD.Error result) {
			super.onPostExecute(result);

			if (progress_.getWindow() != null)
				progress_.dismiss();

			// On any error the session is not deleted and the preview is not changed; the error
			// name is shown.
			if (result != MoaHD.Error.NoError) {
				Toast.makeText(instance, "对不起，出现错误: " + result.name(),
						Toast.LENGTH_SHORT).show();
				return;
			}

			UpPhotoActivity.this.updateMedia(dstPath_);

			String filepath = dstPath_;
			if (!filepath.startsWith("file:")) {
				filepath = "file://" + filepath;
			}

			UpPhotoActivity.this.loadAsync(Uri.parse(filepath));
			// The session is deleted after a successful rebuild, so its actions are not kept.
			UpPhotoActivity.this.deleteSession(session_);
		}

		private MoaHD.Error loadImage(MoaHD moa) {

			MoaHD.Error result = MoaHD.Error.UnknownError;
			// Three ways to open the source: a real file path, which also yields EXIF data; an
			// input stream on Honeycomb and later; or a file descriptor on older systems.
			final String filename = IOUtils.getRealFilePath(instance, uri_);

			if (null != filename) {
				try {
					exif_ = new ExifInterfaceWrapper(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
				result = moa.load(filename);
			} else {
				if (SystemUtils.isHoneyComb()) {
					InputStream is = null;

					try {
						is = getContentResolver().openInputStream(uri_);
					} catch (Exception e) {
						// A failed open leaves the stream null, so this error is returned without
						// trying to decode.
						result = MoaHD.Error.FileNotFoundError;
						e.printStackTrace();
					}

					if (null != is) {
						try {
							result = moa.load(is);
						} catch (Exception e) {
							result = MoaHD.Error.DecodeError;
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				} else {

					ParcelFileDescriptor fd = null;

					try {
						fd = getContentResolver().openFileDescriptor(uri_, "r");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						result = MoaHD.Error.FileNotFoundError;
					}
					if (null != fd) {
						result = moa.load(fd.getFileDescriptor());
						try {
							fd.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			return result;
		}
	}

	public class LoadGalleryTask extends AsyncTask<String, Void, Integer> {
		private Context context;
		private String wss;

		public LoadGalleryTask(Context c) {
			this.context = c;
		}

		@Override
		protected void onPreExecute() {
			// ViewFlipper children: 0 shows loading, 1 shows the album spinner, 2 shows the
			// failure bar with retry.
			viewFlipper.setDisplayedChild(0);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			try {
				String jsonString = HttpUtil.doGet(urls[0]);
				// A null body or an empty JSON array counts as a failure, so the spinner never
				// shows without albums.
				if (jsonString == null || jsonString.equals("[]\n")) {
					wss = "无法获取相册！";
					return 0;
				}
				JSONArray arr = new JSONArray(jsonString);
				JSONObject obj;
				// list is assigned before the loop, so another thread can see it non-null while
				// maps are still being added.
				list = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < arr.length(); i++) {
					obj = arr.getJSONObject(i);

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("CategoryID", obj.getString("CategoryID"));
					map.put("CategoryName", obj.getString("CategoryName"));
					list.add(map);
				}
				return 1;
			} catch (JSONException e) {
				wss = "数据错误！";
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				wss = "服务器忙！";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				wss = "服务器忙！";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				wss = "网络不给力啊！";
				e.printStackTrace();
			} catch (IOException e) {
				wss = "网络不给力啊！";
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				// Retry starts a new task with the same url, since an AsyncTask can only be
				// executed once.
				viewFlipper.setDisplayedChild(2);
				failureBar.setOnRetryListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LoadGalleryTask lgTask = new LoadGalleryTask(context);
						lgTask.execute(url
								+ "tkl2/client/PhotoUserCategories/json?userId="
								+ UserID);
					}
				});
				failureBar.setText(wss);
			} else if (result == 1) {
				// Each map's "CategoryName" is shown in the spinner, and its "CategoryID" is read
				// by the selection listener.
				adapter = new SimpleAdapter(instance, list,
						android.R.layout.simple_spinner_item,
						new String[] { "CategoryName" },
						new int[] { android.R.id.text1 });
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner_gallery.setAdapter(adapter);
				viewFlipper.setDisplayedChild(1);
			}
			super.onPostExecute(result);
		}
	}

	public class UploadTask extends AsyncTask<String, Void, Integer> implements
			DialogInterface.OnCancelListener {
		private String wss = "上传中...";
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(instance);
			pDialog.setMessage(wss);
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			Constants.getManagedMaxImageSize();
			Bitmap bitmap = null;
			try {
				// The upload reads the photo from mImageUri at full resolution, not the scaled
				// preview, so the Width and Height fields describe the sent bitmap.
				bitmap = MediaStore.Images.Media.getBitmap(
						instance.getContentResolver(), mImageUri);
			} catch (IOException e1) {
				e1.printStackTrace();
				wss = "加载图片失败：\n " + mImageUri;
				return 0;
			}

			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("OwnerUserID", UserID));
			// Author is the stored Nickname, or UserName when no nickname is set.
			list.add(new BasicNameValuePair("Author", preferences.getString(
					"Nickname", "").equals("") ? preferences.getString(
					"UserName", "") : preferences.getString("Nickname", "")));
			String title = txt_title.getText().toString().trim();
			list.add(new BasicNameValuePair("Subject", title));
			String body = txt_body.getText().toString().trim();
			list.add(new BasicNameValuePair("Body", body));
			list.add(new BasicNameValuePair("Height", String.valueOf(bitmap
					.getHeight())));
			list.add(new BasicNameValuePair("Width", String.valueOf(bitmap
					.getWidth())));
			list.add(new BasicNameValuePair("siteId", getResources().getString(
					R.string.siteId)));
			// gallery_id is read at upload time, so it is the album selected in the spinner when
			// the task runs, or "-1" if none was selected.
			list.add(new BasicNameValuePair("uCId", gallery_id));

			try {
				// The bitmap goes in the multipart part named "file", with list supplying the form
				// fields; any exception listed below leaves result 0 and a failure message in wss.
				HttpUtil.executeMultipartPost(urls[0], bitmap, "file", list);
				wss = "上传成功！";
				return 1;
			} catch (ConnectTimeoutException e) {
				wss = "上传失败！服务器忙！";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				wss = "上传失败！服务器忙！";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				wss = "上传失败！网络不给力啊！";
				e.printStackTrace();
			} catch (IOException e) {
				wss = "上传失败！网络不给力啊！";
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (pDialog.getWindow() != null)
				pDialog.dismiss();
			Toast.makeText(instance, wss, Toast.LENGTH_LONG).show();
			// Only a successful upload closes the screen; on failure the user keeps the photo and
			// text and can try again.
			if (result == 1) {
				instance.finish();
			}
			super.onPostExecute(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// After cancel the platform calls onCancelled instead of onPostExecute, so no toast is
			// shown and the screen stays open.
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume and pause of this screen is reported to the analytics agent so it can track
		// sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
