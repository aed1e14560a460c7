/*
 * Registration screen that takes an email and password, checks them locally and posts them to the
 * server through RegeditTask. The register button trims both fields and rejects empty ones, then
 * malformed emails, with toasts. Only after both checks does it start the task. The task posts the
 * two fields behind a cancellable progress dialog and turns the response or the caught exception
 * into a message. On success it offers a dialog that opens the user's webmail in a browser and
 * closes this screen. Both back buttons simply finish the activity.
 */
package com.fenvonor.yilupai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.fenvonor.yilupai.util.HttpUtil;
import com.fenvonor.yilupai.util.ImageTouchTran;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;

public class RegeditActivity extends Activity {
	private String url;   //网络地址
	private  ImageButton btn_back;  //返回按钮
	private  ImageButton btn_regedit;  //注册按钮
	private ImageButton btn_fanhui; //直接返回按钮
	private EditText txt_pwd_1; //密码框
	private EditText txt_userEmail; //邮箱框
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy.
	 */
	public static RegeditActivity instance=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regedit);
		instance = RegeditActivity.this; //该Activity程序实例
		url=getResources().getString(R.string.url);
		
		/* 返回按钮 */
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		/* 注册按钮 */
		btn_regedit = (ImageButton) findViewById(R.id.btn_regedit);
		/* 直接返回 */
		btn_fanhui = (ImageButton) findViewById(R.id.btn_fanhui);
		/* 密码框 */
		txt_pwd_1 = (EditText) findViewById(R.id.txt_pwd_1);
		/*邮箱框 */
		txt_userEmail = (EditText) findViewById(R.id.txt_userEmail);
				
		btn_back.setOnTouchListener(new ImageTouchTran(btn_back)); //按钮点击闪动效果
		btn_back.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				RegeditActivity.this.finish();
			}
		});
		
	    /*注册按钮 */
		btn_regedit.setOnTouchListener(new ImageTouchTran(btn_regedit)); //按钮点击闪动效果
		btn_regedit.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String pwd_1=txt_pwd_1.getText().toString().trim();
				String userEmail=txt_userEmail.getText().toString().trim();
				//判断邮箱，密码不能为空
				if((pwd_1.equals(""))||(userEmail.equals(""))){
					Toast.makeText(RegeditActivity.this, "邮箱、密码\n都不能为空！", Toast.LENGTH_SHORT).show();
				}else{
					//邮箱格式是否正确
					if(emailFormat(userEmail)==false){
						Toast.makeText(RegeditActivity.this,"您填写的Email格式错误\n请核对后再注册！",Toast.LENGTH_SHORT).show();
					}else{
						//通过验证，提交数据
						RegeditTask reTask=new RegeditTask(pwd_1,userEmail);
						reTask.execute(url+"tkl2/client/Users/regedit");
					}
				}				
			}
		});
		
		/*直接返回 */
		btn_fanhui.setOnTouchListener(new ImageTouchTran(btn_fanhui)); //按钮点击闪动效果
		btn_fanhui.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				RegeditActivity.this.finish();
			}
		});
	}
	
	
	//用户注册类
	public class RegeditTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener{
		private String pwd;
		private String userEmail;
 
    	private String jsonString;
    	private String wss;   //提示
		private ProgressDialog pDialog;
		
		public RegeditTask(String pwd,String userEmail){
			this.pwd=pwd;
			this.userEmail=userEmail;
		}
		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(RegeditActivity.this);
			pDialog.setMessage("正在注册...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(String... params) {
			try{
				// Field names and values are parallel arrays, and the 2 passed to doPost equals
				// their length.
				String [] post_name=new String[]{"pwd","userEmail"};
				String [] post_data=new String[]{pwd,userEmail};
				jsonString = HttpUtil.doPost(params[0], 2, post_name, post_data);
				// An empty array body is read as the email already being taken, not as a network
				// failure.
				if(jsonString==null || jsonString.equals("[]\n")){
					wss="该邮箱已注册过，请更换！";   //提示信息
					return 0;
				}
				// The first object is parsed only to check the response shape. A body that is not
				// an array, or an empty "[]" without the newline, throws JSONException and goes to
				// the catch below.
				new JSONArray(jsonString).getJSONObject(0);
				wss="注册成功！ 请进入邮箱验证！";
				return 1;   //成功返回1
			}catch (JSONException e) {		        
		        // jsonString cannot be null here, since the null case returned earlier. A body
		        // mentioning "exists" gets the already-exists message, and anything else gets the
		        // generic error.
		        if(jsonString.contains("exists")==true){  //判断帐号是否已经存在
		        	wss="用户已存在！";   //提示信息
		        }else{
		        	wss="注册出错！";   //提示信息
		        }
		    } catch(ConnectTimeoutException e){
		    	wss="请求超时！服务器无响应！";   //提示信息
		        e.printStackTrace();//服务器忙
		    } catch( SocketTimeoutException e) {
		    	wss="等待数据超时！服务器无响应！";   //提示信息
		        e.printStackTrace();//服务器忙
		    } catch (ClientProtocolException e) {
		    	wss="网络不给力啊！";   //提示信息
		    	e.printStackTrace();//网络不给力啊
		    } catch (IOException e) {
		    	wss="网络不给力啊！";   //提示信息
		    	e.printStackTrace();//网络不给力啊
		    }
		    
			return 0;  //注册失败
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(pDialog.getWindow()!=null){
				pDialog.dismiss();
			}
			
			// Success opens a dialog. The positive button views the webmail address in a browser
			// and finishes this screen, while the negative button only closes the dialog and
			// leaves the form filled.
			if(result==1){
				new AlertDialog.Builder(RegeditActivity.this).setIcon(R.drawable.alert_dialog_icon)
				.setTitle(wss).setPositiveButton(R.string.goin,new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	//跳转到邮箱
	                    	Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(getEmail(userEmail)));
	                    	RegeditActivity.this.startActivity(it);
	                    	RegeditActivity.this.finish();
	                   }})
	             .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                   }})
	             .create().show();
			}else{
		    	Toast.makeText(RegeditActivity.this, wss, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
		
		// 判断邮箱类型
		private String getEmail(String address){
			// Maps the address's domain to a webmail home page by substring match against a fixed
			// list, checked in order, so the first match wins.
			String url=null;
			if(address.contains("@163.com")==true){
				url="http://mail.163.com/";
			}else if(address.contains("@126.com")==true){
				url="http://www.126.com/";
			}else if((address.contains("@qq.com")==true)||(address.contains("@vip.qq.com")==true)){
				url="http://mail.qq.com/";
			}else if((address.contains("@gmail.com")==true)){
				url="https://mail.google.com/";
			}else if((address.contains("@yahoo.com.cn")==true)||(address.contains("@yahoo.cn")==true)){
				url="http://cn.mail.yahoo.com/";
			}else if((address.contains("@live.cn")==true)||(address.contains("@hotmail.com")==true)){
				url="http://www.hotmail.com/";
			}else if((address.contains("@sina.com")==true)||(address.contains("@sina.cn")==true)||(address.contains("@vip.sina.com")==true)||(address.contains("@my3ia.sina.com")==true)){
				url="http://mail.sina.com.cn/";
			}else if((address.contains("@189.cn")==true)){
				url="http://www.189.cn/webmail/";
			}else if(address.contains("@foxmail.com")){
				url="http://www.foxmail.com.cn/";
			}else{
				int beg=address.indexOf("@");
				url="http://mail."+address.substring(beg+1, address.length());
			}
			return url;
		}


		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the dialog cancels the task, so onPostExecute and its dialog or toast are
			// skipped.
			this.cancel(true);
			
		}
	}
	
	// 判断邮箱输入是否正确（邮箱验证）
	public boolean emailFormat(String email) {  
        boolean tag = true;  
        final String pattern1 = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";  
        final Pattern pattern = Pattern.compile(pattern1);  
        final Matcher mat = pattern.matcher(email);  
        if (!mat.find()) {  
            tag = false;  
        }  
        return tag;  
    }  

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public void onResume() {  
	    super.onResume();  
	    MobclickAgent.onResume(this);       //统计时长
	}   
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPause(this); 
	} 
}
