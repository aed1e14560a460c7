/*
 * Registers through the form against the site server and then follows the new account. The success
 * dialog's button opens a mail site and closes the screen. Login is refused as unverified until
 * the server's verify endpoint is called, and then it succeeds. Taken, malformed and empty
 * addresses each get their own toast.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fenvonor.yilupai.util.HttpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RegeditActivityTest extends SiteTestBase {

	/**
	 * Fills only the first password field before clicking.
	 */
	private RegeditActivity regedit(String email, String pwd) {
		RegeditActivity a = Robolectric.setupActivity(RegeditActivity.class);
		((EditText) a.findViewById(R.id.txt_userEmail)).setText(email);
		((EditText) a.findViewById(R.id.txt_pwd_1)).setText(pwd);
		a.findViewById(R.id.btn_regedit).performClick();
		return a;
	}

	@Test
	public void newAccountOpensMailSiteAndLogsInOnceVerified() throws Exception {
		RegeditActivity a = regedit("xiaoming@126.com", "abc123");
		waitFor(() -> "注册成功！ 请进入邮箱验证！"
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Confirming the success dialog finishes the screen and starts a view intent, which for
		// this address points at the mail domain's web site.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("http://www.126.com/", mail.getDataString());

		LoginActivityTest.login("xiaoming@126.com", "abc123");
		waitFor(() -> "抱歉！您的账户未验证！\n请登录邮箱进行验证！"
				.equals(ShadowToast.getTextOfLatestToast()));
		// The address goes in a query string, so its @ is sent as %40.
		HttpUtil.doGet(a.getString(R.string.url)
				+ "tkl2/client/Users/verify?userEmail=xiaoming%40126.com");
		LoginActivity login = LoginActivityTest.login("xiaoming@126.com", "abc123");
		waitFor(login::isFinishing);
	}

	@Test
	public void takenMalformedAndEmptyEmailsAreRefused() {
		String[][] cases = { { "lin@163.com", "该邮箱已注册过，请更换！" },
				{ "lin@163", "您填写的Email格式错误\n请核对后再注册！" }, { "", "邮箱、密码\n都不能为空！" } };
		for (String[] c : cases) {
			ShadowToast.reset();
			regedit(c[0], "abc123");
			waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void bothBackButtonsClose() {
		for (int id : new int[] { R.id.btn_back, R.id.btn_fanhui }) {
			RegeditActivity a = Robolectric.setupActivity(RegeditActivity.class);
			// Each back button finishes the screen at once, so isFinishing is checked without a
			// wait.
			a.findViewById(id).performClick();
			assertTrue(a.isFinishing());
		}
	}
}
