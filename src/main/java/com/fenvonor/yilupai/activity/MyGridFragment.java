/*
 * Shows the user's albums in a grid, with the user name as the title. The number of cells comes
 * from MyGridActivity's static thumbnail adapter. Each cell's name and count come from
 * MyGridActivity.imageTxt, and its cover comes from the adapter item at the same position. Those
 * arrays and the photos and lastlist lists must therefore be in the same order and at least as
 * long as the grid. A tap sends that album's photo list and its CategoryName to ImageGridActivity.
 */
package com.fenvonor.yilupai.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvonor.yilupai.util.ImageCache;
import com.fenvonor.yilupai.util.ImageFetcher;
import com.fenvonor.yilupai.util.ImageResizer;
import com.fenvonor.yilupai.util.ImageTouchTran;
import com.fenvonor.yilupai.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's albums: cover, name and photo count from MyGridActivity's arrays. Tapping album i
 * opens ImageGridActivity with that album's photos.
 */
public class MyGridFragment extends Fragment implements AdapterView.OnItemClickListener {
	private String title; // 标题：用户名
	private ArrayList<ArrayList<HashMap<String, String>>> photos; // 每个相册的照片
	/**
	 * A raw list whose entries are HashMaps read by the "CategoryName" key; index i describes the
	 * same album as photos.get(i).
	 */
	private ArrayList lastlist; // 相册信息
	private ImageResizer mImageWorker;

	/**
	 * The constructor keeps references to the caller's lists rather than copies, so later changes
	 * to them show up here.
	 */
	@SuppressLint("ValidFragment")
	public MyGridFragment(String title, ArrayList<ArrayList<HashMap<String, String>>> photos,
			ArrayList lastlist) {
		this.title = title;
		this.photos = photos;
		this.lastlist = lastlist;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				ImageGridFragment.IMAGE_CACHE_DIR);
		// The memory class is in megabytes and is multiplied before dividing. A memory class of 64
		// gives 67108864/3 = 22,369,621 bytes. This size only takes effect if this call creates
		// the cache, because findOrCreateCache returns an existing cache of the same name
		// unchanged.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 3;
		mImageWorker = new ImageFetcher(getActivity(),
				getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size));
		// The adapter's items are the cover URLs, and loadImage(position, view) fetches item
		// position for each cell.
		mImageWorker.setAdapter(MyGridActivity.imageThumbWorkerUrlsAdapter);
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mygallery, container, false);
		((TextView) v.findViewById(R.id.txt_title)).setText(title);
		ImageButton btn_back = (ImageButton) v.findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(new ImageTouchTran(btn_back));
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		GridView gridview = (GridView) v.findViewById(R.id.gridview);
		gridview.setAdapter(new GalleryAdapter());
		gridview.setOnItemClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageWorker.setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageWorker.setExitTasksEarly(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(getActivity(), ImageGridActivity.class);
		// The album's list of maps travels as a Serializable extra, since ArrayList and HashMap
		// are both serializable.
		i.putExtra("photos_url", photos.get(position));
		i.putExtra("CategoryName", (String) ((HashMap) lastlist.get(position)).get("CategoryName"));
		startActivity(i);
	}

	private class GalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count comes from the worker's adapter, not from lastlist, so imageTxt and
			// lastlist must have at least this many entries or getView and onItemClick go out of
			// range.
			return mImageWorker.getAdapter().getSize();
		}

		@Override
		public Object getItem(int position) {
			return lastlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells keep their child views. loadImage below cancels any cover load still
			// running for the cell's previous position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mygallery_item,
						parent, false);
			}
			((TextView) convertView.findViewById(R.id.txt_gallery_name))
					.setText(MyGridActivity.imageTxt[position][0]);
			((TextView) convertView.findViewById(R.id.txt_gallery_num))
					.setText(MyGridActivity.imageTxt[position][1]);
			mImageWorker.loadImage(position,
					(ImageView) convertView.findViewById(R.id.image_gallery));
			return convertView;
		}
	}
}
