/*
 * Robolectric tests of LoginAct against the in-process server that AppTest starts. They check that
 * a registered user's login opens userinf with the server's fields shown, and that a wrong
 * password or an unknown phone starts nothing.
 */
package cymetra.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import weblogindemo.WebLoginDemo;

public class LoginActTest extends AppTest {

	@Test
	public void loginShowsTheUsersAccount() {
		// Users stay in the server's static map for the whole run, so each test uses its own phone
		// number.
		addUser("13800000001", "123456");
		for (int i = 1; i <= 6; i++) {
			// COUNTS[0..5] are set to "1".."6", which gives the 1,2,3,4,5,6 sequence expected in
			// the moneyview text below.
			WebLoginDemo.users.get("13800000001").put(WebLoginDemo.COUNTS[i - 1], String.valueOf(i));
		}
		Intent intent = login("13800000001", "123456");
		assertEquals(userinf.class.getName(), intent.getComponent().getClassName());
		userinf user = Robolectric.buildActivity(userinf.class, intent).setup().get();
		assertEquals("用        户:13800000001", ((TextView) user.findViewById(R.id.user)).getText().toString());
		assertEquals("真实姓名:张三", ((TextView) user.findViewById(R.id.Name)).getText().toString());
		assertEquals("回收地址:北京路1号", ((TextView) user.findViewById(R.id.Organization)).getText().toString());
		assertEquals("【购物租】1次,还:2次【快递租】3次,还:4次\n【餐盒租】5次,还:6次",
				((TextView) user.findViewById(R.id.moneyview)).getText().toString());
	}

	@Test
	public void wrongPhoneOrPasswordShowsToast() {
		addUser("13800000002", "123456");
		assertNull(login("13800000002", "654321"));
		assertEquals("手机号码或密码错误!", ShadowToast.getTextOfLatestToast());
		// No user has this phone, so the server answers "0" just as it does for a wrong password.
		assertNull(login("13800000009", "123456"));
	}
}
