package com.fenvonor.yilupai.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvonor.yilupai.util.DiskLruCache;
import com.fenvonor.yilupai.util.HttpUtil;
import com.fenvonor.yilupai.util.ImageCache;
import com.fenvonor.yilupai.util.ImageFetcher;
import com.fenvonor.yilupai.util.ImageResizer;
import com.fenvonor.yilupai.util.ImageTouchTran;
import com.fenvonor.yilupai.util.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main fragment that powers the ImageGridActivity screen. Fairly straight
 * forward GridView implementation with the key addition being the ImageWorker
 * class w/ImageCache to load children asynchronously, keeping the UI nice and
 * smooth and caching thumbnails for quick retrieval.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "ImageGridFragment";
	public static final String IMAGE_CACHE_DIR = "thumbs";

	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageAdapter mAdapter;
	private ImageResizer mImageWorker;
	private String title, get_url;// 标题
	private LoadingTask task;
	/**
	 * Page 1 is loaded by ImageGridActivity before this fragment exists, so paging continues at 2.
	 */
	private int currentPage = 2;
	/**
	 * isAdd is cleared while a request runs, so only one page loads at a time. It stays false
	 * after the server reports no more photos (result 2).
	 */
	private boolean isAdd = true;// isAdd 是否允许滑到底继续加载
	private ProgressBar pro_load_more;

	@SuppressLint("ValidFragment")
	public ImageGridFragment(String title, String u) {
		// A null u turns off load-more, because the scroll listener checks get_url.
		this.title = title;
		get_url = u;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable the options menu
		setHasOptionsMenu(true);
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		mAdapter = new ImageAdapter(getActivity());
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				IMAGE_CACHE_DIR);
		// 内存空间的1/3作缓存
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 3;

		mImageWorker = new ImageFetcher(getActivity(), mImageThumbSize);
		// Worker index i maps to ImageGridActivity.imageThumbUrls[i], so the grid follows each
		// array swap.
		mImageWorker.setAdapter(ImageGridActivity.imageThumbWorkerUrlsAdapter);
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(),
				cacheParams));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
		final GridView mGridView = (GridView) v.findViewById(R.id.gridView);
		TextView txt_title = (TextView) v.findViewById(R.id.txt_title);
		ImageButton btn_back = (ImageButton) v.findViewById(R.id.btn_back);
		pro_load_more = (ProgressBar) v.findViewById(R.id.pro_load_more);
		txt_title.setText(title);
		btn_back.setOnTouchListener(new ImageTouchTran(btn_back));
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		// This listener is used to get the final width of the GridView and then
		// calculate the
		// number of columns and the width of each column. The width of each
		// column is variable
		// as the GridView has stretchMode=columnWidth. The column width is used
		// to set the height
		// of each view so we get nice square thumbnails.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final int gridViewWidth = mGridView.getWidth();
                        // Zero means not yet measured, so columns are computed once, on the first
                        // layout where the grid is wide enough. For example, width 720, thumb 100
                        // and spacing 4 give 720 / 104 = 6 columns and a column width of 720 / 6 -
                        // 4 = 116.
                        if (mAdapter.getNumColumns() == 0) {
                            final int numColumns = gridViewWidth/
                                    (mImageThumbSize + mImageThumbSpacing);
                            // Zero while the width is still 0 or narrower than one thumbnail plus
                            // spacing. The next layout pass retries.
                            if (numColumns > 0) {
                                final int columnWidth = gridViewWidth/numColumns - mImageThumbSpacing;

                                mAdapter.setNumColumns(numColumns);
                                mAdapter.setItemHeight(columnWidth);

                                Log.d(TAG, "onCreateView - numColumns set to " + numColumns);
                            }
                        }
                    }
                });
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// More is loaded only once scrolling stops with the last cell visible.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {// 滑到底部
					// 加载更多.
					if (isAdd && get_url != null) {
						isAdd = false;
						task = new LoadingTask();
						task.execute(get_url + currentPage);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageWorker.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageWorker.setExitTasksEarly(true);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A page still loading would find no activity to read from or toast on.
		if (task != null) {
			task.cancel(true);
		}
	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
		// id comes from getItemId, which is the image index with the spacer row removed. Spacer
		// cells give 0.
		i.putExtra(ImageDetailActivity.EXTRA_IMAGE, (int) id);
		
		startActivity(i);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear_cache:
			// Caches are cleared only when one was set, but the item is consumed either way.
			final ImageCache cache = mImageWorker.getImageCache();
			if (cache != null) {
				mImageWorker.getImageCache()
						.clearCaches();
				DiskLruCache.clearCache(getActivity(), ImageFetcher.HTTP_CACHE_DIR);
				DiskLruCache.clearCache(getActivity(), "images");
				DiskLruCache.clearCache(getActivity(), "head");

				Toast.makeText(getActivity(), R.string.clear_cache_complete,
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The main adapter that backs the GridView. This is fairly standard except
	 * the number of columns in the GridView is used to create a fake top row of
	 * empty views.
	 */
	private class ImageAdapter extends BaseAdapter {

		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			super();
			mContext = context;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		}

		/**
		 * The first mNumColumns positions are empty spacer cells, so image positions are offset by
		 * mNumColumns. For example, 3 columns and 10 images give 13 cells, with image 0 at
		 * position 3.
		 */
		@Override
		public int getCount() {
			// Size + number of columns for top empty row
			return mImageWorker.getAdapter().getSize() + mNumColumns;
		}

		@Override
		public Object getItem(int position) {
			return position < mNumColumns ? null : mImageWorker.getAdapter()
					.getItem(position - mNumColumns);
		}

		@Override
		public long getItemId(int position) {
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			// Two types of views, the normal ImageView and the top row of empty
			// views
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Separate view types keep spacer Views from being recycled into image positions,
			// which the ImageView cast in getView relies on.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// First check if this is the top row
			if (position < mNumColumns) {
				if (convertView == null) {
					convertView = new View(mContext);
				}
				return convertView;
			}

			// Now handle the main ImageView thumbnails
			ImageView imageView;
			if (convertView == null) { // if it's not recycled, instantiate and
										// initialize
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
			} else { // Otherwise re-use the converted view
				imageView = (ImageView) convertView;
			}

			// Check the height matches our calculated column width
			if (imageView.getLayoutParams().height != mItemHeight) {
				imageView.setLayoutParams(mImageViewLayoutParams);
			}

			// Finally load the image asynchronously into the ImageView, this
			// also takes care of
			// setting a placeholder image while the background thread runs
			mImageWorker.loadImage(position - mNumColumns, imageView);
			return imageView;
		}

		/**
		 * Sets the item height. Useful for when we know the column width so the
		 * height can be set to match.
		 * 
		 * @param height
		 */
		public void setItemHeight(int height) {
			// Returning early on an unchanged height avoids a needless notifyDataSetChanged.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
			mImageWorker.setImageSize(height);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}

	/**
	 * Loads one more page and appends it to the shared arrays in ImageGridActivity.
	 */
	public class LoadingTask extends AsyncTask<String, Void, Integer> {
		private String web_url, wss;

		@Override
		protected void onPreExecute() {
			pro_load_more.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls) {

			web_url = getActivity().getResources().getString(R.string.web_url);

			try {

				// urls[0] already holds the page number, unlike the activity's task, which appends
				// 1.
				String jsonString = HttpUtil.doGet(urls[0]);
				if (jsonString == null || jsonString.equals("[]\n")
						|| jsonString.equals("([])\n")) {
					wss = "sorry!没有照片了...";
					// 2 means the server has no more pages, and onPostExecute then leaves isAdd
					// false.
					return 2;
				}
				jsonString = jsonString.substring(1, jsonString.length());
				JSONArray jsonOL = new JSONArray(jsonString);

				// New photos go after the old ones. With 20 old and 10 new, the arrays hold 30:
				// the new ones fill 20 to 29, then 0 to 19 are copied from the old arrays.
				int oldLength = ImageGridActivity.imageThumbUrls.length;
				String[] imageThumbUrls = new String[jsonOL.length()
						+ oldLength];
				String[] imageUrls = new String[jsonOL.length() + oldLength];
				String[][] imageTxt = new String[jsonOL.length() + oldLength][2];
				// 先加后面的...
				for (int i = 0; i < jsonOL.length(); i++) {
					JSONObject item = jsonOL.getJSONObject(i);

					String url = web_url
							+ "Services/Photo/Picture.ashx?threadID="
							+ item.getString("ThreadID") + "&ImageType=";

					imageThumbUrls[i + oldLength] = url + "3";
					imageUrls[i + oldLength] = url + "4";

					String Author = item.getString("Author");
					imageTxt[i + oldLength][0] = (Author.equals("") ? "无作者"
							: "作者：" + Author);
					String Subject = item.getString("Subject");
					imageTxt[i + oldLength][1] = (Subject.equals("") || Subject
							.equals("无标题")) ? "来自一路拍影像社区" : "标题：" + Subject;
				}
				// 再加前面的...
				for (int i = 0; i < oldLength; i++) {
					imageThumbUrls[i] = ImageGridActivity.imageThumbUrls[i];
					imageUrls[i] = ImageGridActivity.imageUrls[i];
					for (int j = 0; j < 2; j++) {
						imageTxt[i][j] = ImageGridActivity.imageTxt[i][j];
					}
				}
				// All three static arrays are swapped together so their indices keep matching. The
				// grid shows the new size after notifyDataSetChanged in onPostExecute.
				ImageGridActivity.imageThumbUrls = imageThumbUrls;
				ImageGridActivity.imageUrls = imageUrls;
				ImageGridActivity.imageTxt = imageTxt;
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
			pro_load_more.setVisibility(View.INVISIBLE);
			// Success moves to the next page. A network or parse error (0) lets the same page be
			// retried on the next scroll to the bottom.
			if (result == 1) {
				mAdapter.notifyDataSetChanged();
				currentPage++;
				isAdd = true;
			} else if (result == 0) {
				Toast.makeText(getActivity(), wss, Toast.LENGTH_LONG).show();
				isAdd = true;
			} else if (result == 2) {
				Toast.makeText(getActivity(), wss, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

	}

}
