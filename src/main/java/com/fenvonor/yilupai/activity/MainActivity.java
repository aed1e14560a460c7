/*
 * Home screen with four image buttons. Three start intents built once in onCreate; two of these
 * open the upload screen with a "what" extra of "take" or "choice". The fourth reads the user's ID
 * and name from the "userInfo" preferences at click time and opens the album grid with them. Every
 * button gets the press-dimming touch listener, and onResume and onPause report to the analytics
 * agent.
 */
package com.fenvonor.yilupai.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.umeng.analytics.MobclickAgent;
import com.fenvonor.yilupai.util.ImageTouchTran;

// 主界面：随手拍、拍照、选照片、我的相册
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setButton(R.id.btn_ssp, new Intent(this, ImageGridActivity.class));
		setButton(R.id.btn_takephoto,
				new Intent(this, UpPhotoActivity.class).putExtra("what", "take"));
		setButton(R.id.btn_upphoto,
				new Intent(this, UpPhotoActivity.class).putExtra("what", "choice"));
		/* 我的相册：用户信息由LoginTask保存 */
		final ImageButton btn_myphoto = (ImageButton) findViewById(R.id.btn_myphoto);
		btn_myphoto.setOnTouchListener(new ImageTouchTran(btn_myphoto));
		btn_myphoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The preferences are read on each click rather than in onCreate, so values saved
				// after this screen opened are picked up. Missing values are passed on as empty
				// strings.
				SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
				Intent it = new Intent(MainActivity.this, MyGridActivity.class);
				it.putExtra("UserID", sp.getString("UserID", ""));
				it.putExtra("UserName", sp.getString("UserName", ""));
				startActivity(it);
			}
		});
	}

	/**
	 * Every click on this button starts the same Intent instance built by the caller.
	 */
	private void setButton(int id, final Intent intent) {
		ImageButton btn = (ImageButton) findViewById(id);
		btn.setOnTouchListener(new ImageTouchTran(btn)); //按钮点击闪动效果
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
