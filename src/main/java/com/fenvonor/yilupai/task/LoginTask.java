/*
 * Logs a user in by fetching a JSON array from the URL passed to execute, while a cancelable
 * progress dialog covers the screen. doInBackground reads UserAccountStatus from the first object.
 * Status "1" saves UserID, UserName and Nickname into the "userInfo" shared preferences and
 * returns 1; other statuses, an empty reply and exceptions return 0. onPostExecute closes the
 * dialog and toasts wss; on success it also opens MainActivity and finishes
 * LoginActivity.instance. Cancelling the dialog cancels the task.
 */
package com.fenvonor.yilupai.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenvonor.yilupai.activity.LoginActivity;
import com.fenvonor.yilupai.activity.MainActivity;
import com.fenvonor.yilupai.util.HttpUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {

	private ProgressDialog pDialog;
	/**
	 * Toast text chosen in doInBackground, for both success and failure.
	 */
	private String wss;
	private Context context;

	public LoginTask (Context c) {
		context = c;
	}

	@Override
	protected void onPreExecute() {
		pDialog = new ProgressDialog(context);
		pDialog.setMessage("正在登陆...");
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(true);
		pDialog.setOnCancelListener(this);
		pDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... urls) {
		try {
			String jsonString = HttpUtil.doGet(urls[0]);
			// Only an exact "[]" plus a newline is treated as a wrong user name or password. Other
			// empty-looking text reaches the JSON parser.
			if (jsonString != null && !jsonString.equals("[]\n")) {
				JSONArray jsonArr = new JSONArray(jsonString);
				// Only the first element of the array is read.
				JSONObject obj = jsonArr.getJSONObject(0);
				String UserAccountStatus = obj.getString("UserAccountStatus");
				if (obj != null && (!obj.equals(""))) {
					if (UserAccountStatus.equals("1")) {
						SharedPreferences sharedPreferences = context.getSharedPreferences(
								"userInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("UserID", obj.getString("UserID"));
						editor.putString("UserName", obj.getString("UserName"));
						editor.putString("Nickname", obj.getString("Nickname"));
						// commit() writes synchronously on the background thread, so the
						// preferences are stored before onPostExecute starts MainActivity.
						editor.commit();
						wss = "欢迎来到一路拍影像社区！";
						return 1;
					} else {
						if (UserAccountStatus.equals("0")) {
							wss = "抱歉！您的账户未验证！\n请登录邮箱进行验证！";
						} else if (UserAccountStatus.equals("2")) {
							wss = "抱歉！您的账户封禁中！\n请联系一路拍鹳狸猿！";
						} else if (UserAccountStatus.equals("3")) {
							wss = "抱歉！您的账户未批准！\n请联系一路拍鹳狸猿！";
						}
						return 0;
					}
				}
			} else {
				wss = "用户名或密码错误！";
			}
		} catch (HttpHostConnectException e) {
			wss = "网络忙！";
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
		if(pDialog.getWindow() != null) {
			pDialog.dismiss();
		}
		if (result == 0) {
			Toast.makeText(context, wss, Toast.LENGTH_LONG).show();
		} else if (result == 1) {
			Toast.makeText(context, wss, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(context, MainActivity.class);
			context.startActivity(intent);
			// Relies on LoginActivity.instance pointing at the running login screen. Finishing
			// that screen means Back from MainActivity does not return to it.
			LoginActivity.instance.finish();
		}
		super.onPostExecute(result);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(true) interrupts the background thread. A cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so no toast or navigation follows.
		this.cancel(true);
	}

}
