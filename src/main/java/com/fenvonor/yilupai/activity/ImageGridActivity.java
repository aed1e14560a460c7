/*
 * Fills shared static arrays of thumbnail URLs, full-image URLs and two-line captions, then shows
 * them in an ImageGridFragment added under TAG. The data comes from one of two places: a
 * serialized list in the intent, or the first page of a JSON photo feed fetched by LoadingTask.
 * The two static adapters hand those arrays to the image workers. The fragment later replaces the
 * arrays with longer copies as it pages, so the arrays must be filled before the fragment is
 * added.
 */
package com.fenvonor.yilupai.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.fenvonor.yilupai.util.HttpUtil;
import com.fenvonor.yilupai.util.ImageWorker;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// gridview 图片展示页面
public class ImageGridActivity extends FragmentActivity {
	public static final String TAG = "ImageGridFragment";

	/**
	 * Read by the adapters at call time, so swapping in a longer array needs no adapter reset.
	 */
	static String[] imageUrls, imageThumbUrls;
	public static String[][] imageTxt;

	ArrayList<HashMap<String, String>> list;
	public static ImageWorker.ImageWorkerAdapter imageWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return imageUrls[num];
		}

		@Override
		public int getSize() {
			return imageUrls.length;
		}
	};
	public static ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			return imageThumbUrls[num];
		}

		@Override
		public int getSize() {
			return imageThumbUrls.length;
		}
	};
	public ImageGridActivity context;
	private String url;
	private LoadingTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The grid fragment takes its title and paging URL in its constructor, so it can't be
		// restored; a recreated activity builds it anew, and no load runs under a shown grid.
		super.onCreate(null);
		Intent in = getIntent();
		list = (ArrayList<HashMap<String, String>>) in
				.getSerializableExtra("photos_url");
		// On the intent path the fragment gets a null paging URL, so scrolling to the end loads
		// nothing more.
		if (list != null) {
			String CategoryName = in.getStringExtra("CategoryName");
			imageThumbUrls = new String[list.size()];
			imageUrls = new String[list.size()];
			imageTxt = new String[list.size()][2];
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map = list.get(i);
				// Each "url" value must end where the image type goes: "3" gives the thumbnail and
				// "4" the full image, as with ImageType in the fetched feed.
				imageThumbUrls[i] = map.get("url") + "3";
				imageUrls[i] = map.get("url") + "4";
				String Subject = map.get("Subject");
				// Here index 0 holds the subject (or the category name as a fallback) and index 1
				// holds the body; the fetch path instead puts the author at 0 and the subject at
				// 1.
				imageTxt[i][0] = (Subject.equals("") || Subject.equals("无标题")) ? CategoryName
						: Subject;
				String Body = map.get("Body");
				imageTxt[i][1] = (Body.equals("") || Body.equals("无描述")) ? "一路拍，记录生活点滴..."
						: Body;
			}
			// Checking the tag keeps a second grid from being stacked onto the content view.
			if (getSupportFragmentManager().findFragmentByTag(
					TAG) == null) {
				final FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(android.R.id.content, new ImageGridFragment(
						CategoryName, null), TAG);
				ft.commit();
			}
		} else {
			// Set only on this path because LoadingTask builds its dialog and reads resources
			// through it.
			context = ImageGridActivity.this;
			url = getResources().getString(R.string.url);
			task = new LoadingTask();
			// The URL ends with "currentPage=" so a page number can be appended: this task adds 1,
			// and the fragment appends 2, 3 and so on.
			task.execute(url + "tkl2/client/Photos/json2?scId="
					+ getResources().getString(R.string.siteId)
					+ "&jsoncallback=&currentPage=");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog of a first page still loading goes with this window.
		if (task != null) {
			task.pDialog.dismiss();
		}
	}

	public class LoadingTask extends AsyncTask<String, Void, Integer> implements
			DialogInterface.OnCancelListener {
		private ProgressDialog pDialog;
		private String web_url, wss, get_url;

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("正在加载...");
			pDialog.setIndeterminate(true);
			// Cancelling the dialog reaches onCancel, which cancels the task.
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			web_url = context.getResources().getString(R.string.web_url);
			try {
				get_url = urls[0];

				String jsonString = HttpUtil.doGet(urls[0] + 1);
				// An empty array, bare or wrapped in parentheses with a trailing newline, counts
				// as no photos and yields result 0 with a toast.
				if (jsonString == null || jsonString.equals("[]\n")
						|| jsonString.equals("([])\n")) {
					wss = "sorry!没有照片...";
					return 0;
				}
				// Drops the first character, the opening parenthesis of the callback wrapper,
				// before parsing.
				jsonString = jsonString.substring(1, jsonString.length());
				JSONArray jsonOL = new JSONArray(jsonString);
				imageThumbUrls = new String[jsonOL.length()];
				imageUrls = new String[jsonOL.length()];
				imageTxt = new String[jsonOL.length()][2];
				for (int i = 0; i < jsonOL.length(); i++) {
					JSONObject item = jsonOL.getJSONObject(i);

					// Example: ThreadID 42 gives web_url +
					// "Services/Photo/Picture.ashx?threadID=42&ImageType=", so the thumbnail URL
					// ends "=3" and the full image "=4".
					String url = web_url + "Services/Photo/Picture.ashx?threadID="
							+ item.getString("ThreadID") + "&ImageType=";

					imageThumbUrls[i] = url + "3";
					imageUrls[i] = url + "4";

					String Author = item.getString("Author");
					imageTxt[i][0] = (Author.equals("") ? "无作者" : "作者：" + Author);
					String Subject = item.getString("Subject");
					imageTxt[i][1] = (Subject.equals("") || Subject
							.equals("无标题")) ? "来自一路拍影像社区" : "标题：" + Subject;
				}

				return 1;
			} catch (HttpHostConnectException e) {
				wss = "网络忙！";
			} catch (JSONException e) {
				wss = "服务器忙！";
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
			// The dialog's window may already be gone if the activity was destroyed.
			if (pDialog.getWindow() != null) {
				pDialog.dismiss();
			}
			if (result == 1) {
				if (getSupportFragmentManager().findFragmentByTag(
						TAG) == null) {
					final FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					// Passing get_url lets the fragment fetch further pages starting at page 2.
					ft.add(android.R.id.content, new ImageGridFragment(
							context.getResources().getString(
									R.string.ssp_title), get_url),
							TAG);
					// The page may arrive after the screen was left; the grid is never restored.
					ft.commitAllowingStateLoss();
				}

			} else if (result == 0) {
				Toast.makeText(context, wss, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// After cancel, onPostExecute is not run, so no grid is added and no toast is shown.
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}
