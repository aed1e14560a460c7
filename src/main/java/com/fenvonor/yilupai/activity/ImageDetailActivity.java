/*
 * Shows one photo of the grid full screen, with its title and body lines. The index from the
 * "extra_image" extra picks the URL through ImageGridActivity's shared URL adapter and picks both
 * text lines from its imageTxt array, so both must be filled before this screen starts. An
 * ImageFetcher sized to the screen's longer side downloads and decodes the photo through the
 * "images" cache and shows the empty-photo drawable meanwhile. The comment button passes the URL's
 * threadID query parameter on to the comments screen. onResume and onPause switch the fetcher's
 * early-exit flag, so a load that finishes while the screen is paused shows nothing.
 */
package com.fenvonor.yilupai.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.fenvonor.yilupai.util.ImageCache;
import com.fenvonor.yilupai.util.ImageFetcher;
import com.fenvonor.yilupai.util.ImageTouchTran;

/**
 * One photo of ImageGridActivity's arrays, large, with its two lines of text. The "extra_image"
 * extra is its index.
 */
public class ImageDetailActivity extends FragmentActivity {
	public static final String EXTRA_IMAGE = "extra_image";
	private static final String IMAGE_CACHE_DIR = "images";

	private ImageFetcher mImageWorker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		// A missing extra gives index 0, the first photo.
		final int i = getIntent().getIntExtra(EXTRA_IMAGE, 0);

		// 大图按屏幕长边解码
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The longer side is used as both required sides. On a 1080x1920 screen both are 1920, so
		// a 4000x3000 photo keeps sample size 1, because 3000/2 is below 1920.
		mImageWorker = new ImageFetcher(this, Math.max(dm.widthPixels, dm.heightPixels));
		mImageWorker.setAdapter(ImageGridActivity.imageWorkerUrlsAdapter);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(this,
				new ImageCache.ImageCacheParams(IMAGE_CACHE_DIR)));
		mImageWorker.setLoadingImage(R.drawable.empty_photo);
		mImageWorker.loadImage(i, (ImageView) findViewById(R.id.imageView));

		((TextView) findViewById(R.id.txt_title)).setText(ImageGridActivity.imageTxt[i][0]);
		((TextView) findViewById(R.id.txt_body)).setText(ImageGridActivity.imageTxt[i][1]);

		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(new ImageTouchTran(btn_back));
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		/* 评论：照片ID取自图片地址的threadID参数 */
		ImageButton btn_pinglun = (ImageButton) findViewById(R.id.btn_pinglun);
		btn_pinglun.setOnTouchListener(new ImageTouchTran(btn_pinglun));
		btn_pinglun.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Item i of the shared adapter is the same URL loaded above. getQueryParameter
				// gives null when the URL has no threadID, and that null is passed on as the
				// extra.
				String url = (String) ImageGridActivity.imageWorkerUrlsAdapter.getItem(i);
				Intent it = new Intent(ImageDetailActivity.this, pinglunActivity.class);
				it.putExtra("img_id", Uri.parse(url).getQueryParameter("threadID"));
				startActivity(it);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageWorker.setExitTasksEarly(false);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageWorker.setExitTasksEarly(true);
		MobclickAgent.onPause(this);
	}
}
