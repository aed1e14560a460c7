/*
 * Loads a user's albums and their photos from the server, then shows them in a MyGridFragment.
 * onCreate reads the user id and name from the launching Intent and starts GalleryTask. The task
 * shows a cancellable progress dialog, fetches the album list, then makes one more request per
 * album for its photos. Results go into instance fields (photos, lastlist) and into static arrays
 * (imageTxt, imageThumbUrls) that the static thumbnail adapter reads, so those arrays are only
 * valid after a successful load. On success the fragment is added once under TAG; on failure a
 * toast shows the stored message.
 */
package com.fenvonor.yilupai.activity;

import android.app.ProgressDialog;
import android.content.Context;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGridActivity extends FragmentActivity{
	public static final String TAG = "MyGridActivity";
	private String url;   //网络地址
	String UserName;
    /**
     * Holds one inner list per album, in the same order as the album maps in lastlist; each entry
     * holds a photo's url, Subject, Body and HitTimes.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> photos;   //发送数据
    private ArrayList lastlist;   // 接收数据
    public static MyGridActivity instance=null;
    /**
     * Row i holds album i's name at [0] and its photo-count text at [1].
     */
    public static String[][] imageTxt;	//存储图片的文字
    private GalleryTask gTask;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 相册页不恢复：MyGridFragment由构造函数传参，重建的Activity重新加载
		super.onCreate(null);
		// 接收传过来的数据
		Intent it = getIntent();
		String UserID = it.getStringExtra("UserID");
		UserName = it.getStringExtra("UserName");
		instance=this;
        url=getResources().getString(R.string.url);
		gTask=new GalleryTask(this,url);
		gTask.execute(url+"tkl2/client/PhotoUserCategories/json?userId="+UserID);
		
	}
	public void onResume() {  
	    super.onResume();  
	    MobclickAgent.onResume(this);  
	}   
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPause(this);  
	}  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		gTask.pDialog.dismiss();	//加载框随页面关闭
		instance=null;
	}
    private class GalleryTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener{
		
    	private String url;
    	private String web_url; //web地址
    	private Context context;
    	/**
    	 * Message to show on failure; every path that returns 0 sets it first.
    	 */
    	private String wss;   //提示
		private ProgressDialog pDialog;
      	public GalleryTask(Context context,String url){
    		this.context=context;
    		this.url=url;
    		this.web_url=this.context.getResources().getString(R.string.web_url);
    	}
		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(this.context);
			pDialog.setMessage("加载相册...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String jsonString = HttpUtil.doGet(params[0]);	//请求数据
				// A null body and an empty JSON array followed by a newline both count as no
				// albums, and the load ends with a failure message.
				if(jsonString==null || jsonString.equals("[]\n")){
					wss="加载失败！";   //提示信息
					return 0;
				}
				JSONArray arr = new JSONArray(jsonString);
				ArrayList list = new ArrayList();
				photos = new ArrayList<ArrayList<HashMap<String, String>>>();
				// Arrays are sized to the album count, so index i lines up across imageThumbUrls,
				// imageTxt, photos and lastlist.
				imageThumbUrls=new String[arr.length()];
				imageTxt = new String[arr.length()][2];
				for (int i = 0; i < arr.length(); i++) {
					// 解析数据
					JSONObject obj = arr.getJSONObject(i);
					// 将数据封装到map中
					HashMap map = new HashMap();
					//相册ID
					String CategoryID = obj.getString("CategoryID");
					map.put("CategoryID", CategoryID);
					//根据相册ID获取图片
					String jsonStringGallery = HttpUtil.doGet(url+"tkl2/client/Photos/json?albumId="+CategoryID);	//请求数据
					ArrayList<HashMap<String, String>> photo = new ArrayList<HashMap<String, String>>();
					if(jsonStringGallery==null|| jsonStringGallery.equals("[]\n")){
						// The raw map lets num hold an Integer while the other values in it are
						// Strings.
						map.put("num", 0);
						imageTxt[i][1]="没有照片";
					}else{
						JSONArray arr1 = new JSONArray(jsonStringGallery);
						map.put("num", arr1.length());
						imageTxt[i][1]=arr1.length()+"张照片";
						for (int j = 0; j < arr1.length(); j++) {
							HashMap<String, String> map_photo = new HashMap<String, String>();
							JSONObject obj1 =arr1.getJSONObject(j);
							map_photo.put("url", web_url+"Services/Photo/Picture.ashx?threadID="+obj1.getString("ThreadID")+"&ImageType=");
							map_photo.put("Subject", obj1.getString("Subject"));
							map_photo.put("Body", obj1.getString("Body"));
							map_photo.put("HitTimes", obj1.getString("HitTimes"));
							photo.add(map_photo);
						}
					}
					photos.add(photo);
					map.put("CategoryName", obj.getString("CategoryName")); 
					imageTxt[i][0]=obj.getString("CategoryName");
					map.put("PropertyValues",web_url+"Services/Photo/Picture.ashx?threadID="+obj.getString("PropertyValues")+"&ImageType=");
					// The thumbnail URL for the grid adapter sets the image type to 3, whereas
					// PropertyValues above leaves the type empty.
					imageThumbUrls[i]=web_url+"Services/Photo/Picture.ashx?threadID="+obj.getString("PropertyValues")+"&ImageType=3";
					list.add(map);
				}
				lastlist=list;
				return 1;   //成功返回1
			} catch (JSONException e) {
				wss="数据错误！";   //提示信息
		        e.printStackTrace();  //数据错误
		    } catch(ConnectTimeoutException e){
		    	wss="服务器忙！";   //提示信息
		        e.printStackTrace();//服务器忙
		    } catch( SocketTimeoutException e) {
		    	wss="服务器忙！";   //提示信息
		        e.printStackTrace();//服务器忙
		    } catch (ClientProtocolException e) {
		    	wss="网络不给力啊！";   //提示信息
		    	e.printStackTrace();//网络不给力啊
		    } catch (IOException e) {
		    	wss="网络不给力啊！";   //提示信息
		    	e.printStackTrace();//网络不给力啊
		    }
			return 0;  //失败返回0
		}
		@Override
		protected void onPostExecute(Integer result) {
			if(pDialog.getWindow()!=null){
				pDialog.dismiss();
			}
			
			if(result==0){
				Toast.makeText(this.context, wss, Toast.LENGTH_LONG).show();
			}else if(result==1){
				// The tag lookup keeps a second fragment from being stacked over the first when
				// one is already attached.
				if(getSupportFragmentManager().findFragmentByTag(TAG)==null){
					FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		    		MyGridFragment myGridFragment=new MyGridFragment(UserName,photos,lastlist); 
		    		ft.add(android.R.id.content, myGridFragment, TAG); 		    		
		            ft.commitAllowingStateLoss();	//离开页面后加载完也不出错
				}
			}
			super.onPostExecute(result);
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the progress dialog cancels the task; AsyncTask then skips onPostExecute,
			// so neither the toast nor the fragment appears.
			this.cancel(true);		
		}
    }
	/**
	 * Static adapter over imageThumbUrls; getSize and getItem need a finished GalleryTask, because
	 * the array stays null until doInBackground allocates it.
	 */
	public static ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter=new ImageWorker.ImageWorkerAdapter(){
        @Override
        public Object getItem(int num) {
                return imageThumbUrls[num];
        }
        @Override
        public int getSize() {
                return imageThumbUrls.length;
        }
	};
	static String[] imageThumbUrls;
	
}
