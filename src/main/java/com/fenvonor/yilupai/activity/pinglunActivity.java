/*
 * Shows the comments for one photo, whose id arrives as the "img_id" intent extra. onCreate starts
 * a LoadingTask that fetches a JSON array from the server. The task's background step fills the
 * shared list field with one map per comment, and onPostExecute picks a ViewFlipper page from the
 * code it returns. On success PinglunAdapter reads that same list to render the rows, loading each
 * avatar through an image fetcher backed by a cache directory. The failure page offers a retry,
 * which starts a fresh task with the same URL.
 */
package com.fenvonor.yilupai.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.umeng.analytics.MobclickAgent;
import com.fenvonor.yilupai.util.HttpUtil;
import com.fenvonor.yilupai.util.ImageCache;
import com.fenvonor.yilupai.util.ImageFetcher;
import com.fenvonor.yilupai.util.ImageResizer;
import com.fenvonor.yilupai.view.FailureBar;
import com.fenvonor.yilupai.view.ProgressBar;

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

public class pinglunActivity extends Activity {

	/**
	 * Photo id taken from the launching intent; an empty id closes the screen without loading
	 * anything.
	 */
	String img_id = "";
	ImageButton btn_back;
	ViewFlipper vf_pinglun;
	ListView list_pinglun;
	TextView txt_no;

	FailureBar fBar;
	ProgressBar pBar;

	/**
	 * Holds one HashMap<String,String> per comment, keyed UserID, Author, Content and PostDate.
	 * The background task writes it and the adapter reads it, so it must be filled before the
	 * adapter is set.
	 */
	ArrayList list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pinglun);
		btn_back = (ImageButton) findViewById(R.id.btn_back);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		img_id = this.getIntent().getStringExtra("img_id");
		if (!img_id.equals("")) {
			vf_pinglun = (ViewFlipper) findViewById(R.id.vf_pinglun);
			// execute() runs onPreExecute right away on this thread, and that uses vf_pinglun, so
			// the flipper has to be found first. The other views are looked up afterwards, which
			// still happens before onPostExecute can run on the UI thread.
			LoadingTask pinglunTask = new LoadingTask();
			pinglunTask
					.execute(getResources().getString(R.string.url)
							+ "/tkl2/client/PhotoComment/json?photoId="
							+ img_id);
			list_pinglun = (ListView) findViewById(R.id.list_pinglun);

			txt_no = (TextView) findViewById(R.id.txt_no);
			pBar = (ProgressBar) findViewById(R.id.ProgressBar);
			pBar.setText(R.string.loading_pinglun);
			fBar = (FailureBar) findViewById(R.id.FailureBar);
		} else {
			finish();
		}
	}

	/**
	 * Returns 1 when comments were parsed, 2 when the reply was null or an empty array, and 3 on a
	 * network or parse error, with wss holding the message to show.
	 */
	public class LoadingTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Error text chosen in doInBackground and shown on the failure bar; it is only used when
		 * the result is 3.
		 */
		private String wss;

		@Override
		protected void onPreExecute() {
			// Page 0 of the flipper is the loading page; a retry also passes through here and
			// shows it again.
			vf_pinglun.setDisplayedChild(0);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			try {
				String jsonString = HttpUtil.doGet(urls[0]);
				// Both "[]" and "([])" followed by a newline count as no comments. Any other text
				// goes to the JSON parser, so a malformed body ends as result 3 through
				// JSONException.
				if (jsonString != null && !jsonString.equals("[]\n")
						&& !jsonString.equals("([])\n")) {
					JSONArray jsonArr = new JSONArray(jsonString);
					// Each successful load replaces the list, for example after a retry.
					list = new ArrayList<>();
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject obj = jsonArr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("UserID", obj.getString("UserID"));
						map.put("Author", obj.getString("Author"));
						map.put("Content", obj.getString("Content"));
						map.put("PostDate", obj.getString("PostDate"));
						list.add(map);
					}
					return 1;
				} else {
					return 2;
				}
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

			// Reached only after one of the catch blocks, because the successful paths return
			// earlier.
			return 3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				list_pinglun.setAdapter(new PinglunAdapter());
				vf_pinglun.setDisplayedChild(1);
			} else if (result == 2) {
				vf_pinglun.setDisplayedChild(2);
			} else if (result == 3) {
				fBar.setOnRetryListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An AsyncTask instance can be executed only once, so each retry builds a
						// new task.
						LoadingTask pinglunTask = new LoadingTask();
						pinglunTask.execute(getResources().getString(
								R.string.url)
								+ "/tkl2/client/PhotoComment/json?photoId="
								+ img_id);
					}
				});
				fBar.setText(wss);
				vf_pinglun.setDisplayedChild(3);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Binds the comment rows. One instance, with its own image fetcher, is created for each
	 * successful load.
	 */
	private class PinglunAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/** 图片加载类 */
		private ImageResizer mImageWorker;

		/**
		 * Subdirectory name that ImageCache uses for avatar images.
		 */
		private String TOUXIANG_CACHE_DIR = "head";

		/**
		 * Base address for avatar requests; it is joined to "services/..." with no separator
		 * added.
		 */
		private String web_url;

		public PinglunAdapter() {
			inflater = LayoutInflater.from(pinglunActivity.this);

			// 头像图片缓存
			mImageWorker = new ImageFetcher(pinglunActivity.this);
			mImageWorker.setImageCache(new ImageCache(pinglunActivity.this,
					TOUXIANG_CACHE_DIR));

			// 设置头像渐变动画
			mImageWorker.setImageFadeIn(true);

			// 设置默认头像
			mImageWorker.setLoadingImage(R.drawable.empty_photo);

			web_url = getResources().getString(R.string.web_url);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A newly inflated row keeps its child views in a ViewHolder tag, so recycled rows
			// skip the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pinglun_item, null);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.img_touxiang);
				holder.name = (TextView) convertView.findViewById(R.id.txt_name);
				holder.body = (TextView) convertView.findViewById(R.id.txt_body);
				holder.date = (TextView) convertView.findViewById(R.id.txt_date);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> vo = (HashMap<String, String>) list
					.get(position);
			holder.name.setText(vo.get("Author"));
			holder.body.setText(vo.get("Content"));
			String date = vo.get("PostDate");
			// 去掉日期中的小数秒部分
			int dot = date.lastIndexOf(".");
			if (dot >= 0) {
				date = date.substring(0, dot);
			}
			holder.date.setText(date);

			// The avatar URL is built from the comment's UserID. The fetcher shows the empty_photo
			// placeholder until the image arrives.
			mImageWorker
					.loadImage(
							web_url + "services/UserAvatar.ashx?UserID="
									+ vo.get("UserID")
									+ "&AvatarType=0&AvatarSizeType=1&enableCaching=False",
							holder.img);

			return convertView;
		}

	}

	/**
	 * Holds the four child views of one pinglun_item row and is stored as that row's tag.
	 */
	private class ViewHolder {

		TextView body;

		TextView date;

		TextView name;

		ImageView img;
	}

	@Override
	public void onResume() {
		// Reports the screen's resume and pause to the analytics agent, so time on this activity
		// is tracked.
		super.onResume();
		// 友盟
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 友盟
		MobclickAgent.onPause(this);
	}

}
