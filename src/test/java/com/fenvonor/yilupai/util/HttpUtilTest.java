package com.fenvonor.yilupai.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.fenvonor.yilupai.activity.R;
import com.fenvonor.yilupai.activity.SiteTestBase;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpUtilTest extends SiteTestBase {
	private final String url = RuntimeEnvironment.getApplication().getString(R.string.url);

	@Test
	public void answersOtherThan200AreNullOrFailures() throws Exception {
		assertNull(HttpUtil.doGet(url + "Services/Photo/Picture.ashx?threadID=99&ImageType=3"));
		try {
			// Album 3 is not user 2's: the server refuses the upload.
			HttpUtil.executeMultipartPost(url + "tkl2/uploadfile",
					Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "file",
					Arrays.asList(new BasicNameValuePair("OwnerUserID", "2"),
							new BasicNameValuePair("uCId", "3")));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test(expected = HttpHostConnectException.class)
	public void refusedConnectionReachesCaller() throws Exception {
		site.stop();
		HttpUtil.doGet(url + "tkl2/client/Users/json?userEmail=a&pwd=b");
	}
}
