/*
 * Shows a login form with email and password fields and a register button. A tap on login trims
 * both fields and rejects an empty one with a toast. Otherwise it hands a GET URL carrying both
 * URL-encoded values to a LoginTask built with this activity. The register button only opens
 * RegeditActivity. An analytics session is opened in onResume and closed in onPause.
 */
package com.fenvonor.yilupai.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.fenvonor.yilupai.task.LoginTask;
import com.fenvonor.yilupai.util.ImageTouchTran;

public class LoginActivity extends Activity {
	private String url;   //网络地址
	private  EditText nameTxt;  //用户名输入框
	private EditText pwTxt;		//密码输入框
	private  ImageButton loginBtn;  //登陆按钮
	private ImageButton btn_regedit; //注册按钮
	/**
	 * Static handle to the most recent instance, set in onCreate and never cleared in this class.
	 */
	public static LoginActivity instance=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		instance = LoginActivity.this; //该Activity程序实例
		
		// Base server address from resources; request paths are appended to it with no separator,
		// so it must end with a slash.
		url=getResources().getString(R.string.url);
		/* 获取输入框的值 */
		nameTxt = (EditText) findViewById(R.id.nameTxt);
		pwTxt = (EditText) findViewById(R.id.pwTxt);		
		/* 登陆按钮 */
		loginBtn = (ImageButton) findViewById(R.id.btn_login);
		loginBtn.setOnTouchListener(new ImageTouchTran(loginBtn)); //按钮点击闪动效果
		/*监听登陆按钮事件*/
		loginBtn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String name=nameTxt.getText().toString().trim();
				String pw=pwTxt.getText().toString().trim();
				//判断用户名、密码不能为空
				if((name.equals(""))||(pw.equals(""))){
					Toast.makeText(LoginActivity.this, "用户名、密码不能为空！", Toast.LENGTH_SHORT).show();
				}else{
					LoginTask loginTask=new LoginTask(LoginActivity.this);
					loginTask.execute(url+"tkl2/client/Users/json?userEmail="+Uri.encode(name)+"&pwd="+Uri.encode(pw));
				}
			}
		});		
		/* 注册按钮 */
		btn_regedit = (ImageButton) findViewById(R.id.btn_regedit);
		btn_regedit.setOnTouchListener(new ImageTouchTran(btn_regedit)); //按钮点击闪动效果
		/*监听注册按钮事件*/
		btn_regedit.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				Intent it = new Intent(LoginActivity.this,RegeditActivity.class);
				LoginActivity.this.startActivity(it);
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
