/*
 * Logs in through the form against the site server and checks the outcome for each account state.
 * A success stores the user in the userInfo preferences, shows a welcome toast, finishes the
 * screen and starts MainActivity. Each refusal, and a server that is down, leaves the screen open
 * with its own toast.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends SiteTestBase {

	static LoginActivity login(String name, String pw) {
		LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		((EditText) a.findViewById(R.id.nameTxt)).setText(name);
		((EditText) a.findViewById(R.id.pwTxt)).setText(pw);
		// The click only starts the request, so callers wait on a toast or on isFinishing.
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	@Test
	public void activeAccountLogsInAndOpensMainScreen() {
		LoginActivity a = login("lin@163.com", "123456");
		waitFor(a::isFinishing);
		SharedPreferences prefs = a.getSharedPreferences("userInfo", 0);
		assertEquals("1", prefs.getString("UserID", null));
		assertEquals("linxiao", prefs.getString("UserName", null));
		assertEquals("小林", prefs.getString("Nickname", null));
		assertEquals("欢迎来到一路拍影像社区！", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusalsEachGetTheirOwnToast() {
		// The last case shows that a password of a single space counts as empty.
		String[][] cases = { { "lin@163.com", "654321", "用户名或密码错误！" },
				{ "wang@qq.com", "123456", "抱歉！您的账户未验证！\n请登录邮箱进行验证！" },
				{ "zhao@gmail.com", "123456", "抱歉！您的账户封禁中！\n请联系一路拍鹳狸猿！" },
				{ "chen@126.com", "123456", "抱歉！您的账户未批准！\n请联系一路拍鹳狸猿！" },
				{ "lin@163.com", " ", "用户名、密码不能为空！" } };
		for (String[] c : cases) {
			// Cleared so that one case's wait cannot pass on the previous case's toast.
			ShadowToast.reset();
			LoginActivity a = login(c[0], c[1]);
			waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void serverDownGetsNetworkToast() {
		site.stop();
		login("lin@163.com", "123456");
		waitFor(() -> "网络忙！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
