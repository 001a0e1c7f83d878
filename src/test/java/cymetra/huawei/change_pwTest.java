/*
 * Tests the password-change screen, reached as a user would reach it: addUser, then a login that
 * opens userinf, then its changePW button. The tests cover a successful change, after which only
 * the new password logs in; a screen holding a stale old password changing nothing on the server;
 * the three input checks, each shown as a toast with no dialog and no server change; and both back
 * controls finishing the screen.
 */
package cymetra.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import weblogindemo.WebLoginDemo;

public class change_pwTest extends AppTest {

	/** change_pw as userinf's changePW opens it after a login. */
	private static change_pw open(String phone) {
		// Calling addUser again for a phone that already exists gets "0" from the server, so the
		// stored password stays as it is.
		addUser(phone, "123456");
		userinf user = Robolectric.buildActivity(userinf.class, login(phone, "123456")).setup().get();
		user.findViewById(R.id.changePW).performClick();
		// The Intent that userinf started carries the username and password extras, so change_pw
		// knows the current password.
		return Robolectric.buildActivity(change_pw.class, shadowOf(user).getNextStartedActivity()).setup().get();
	}

	private static void change(change_pw screen, String oldPW, String newPW1, String newPW2) {
		((EditText) screen.findViewById(R.id.oldPW)).setText(oldPW);
		((EditText) screen.findViewById(R.id.newPW1)).setText(newPW1);
		((EditText) screen.findViewById(R.id.newPW2)).setText(newPW2);
		screen.findViewById(R.id.pwBtn).performClick();
	}

	@Test
	public void changeSetsTheNewPassword() {
		change_pw screen = open("13800000031");
		change(screen, "123456", "abcdef", "abcdef");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("密码更改成功，下次登录请使用新密码！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled so the dialog's OK handler finishes the screen before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertNotNull(login("13800000031", "abcdef"));
		assertNull(login("13800000031", "123456"));
	}

	@Test
	public void aStaleOldPasswordChangesNothing() {
		change_pw screen = open("13800000035");
		// Both screens are opened with 123456. The second one changes it to abcdef. The first
		// still sends 123456 as the old password, so the server finds it wrong and abcdef stays.
		change(open("13800000035"), "123456", "abcdef", "abcdef");
		change(screen, "123456", "qwerty", "qwerty");
		assertEquals("abcdef", WebLoginDemo.users.get("13800000035").get("password"));
	}

	@Test
	public void wrongInputsSendNothing() {
		change_pw screen = open("13800000032");
		// 654321 differs from the 123456 in the Intent, so the screen rejects it without
		// contacting the server.
		change(screen, "654321", "abcdef", "abcdef");
		assertEquals("旧密码不正确!", ShadowToast.getTextOfLatestToast());
		// Five characters is too short, and abcdef against abcdeg differs only in the last
		// character.
		change(screen, "123456", "abcde", "abcde");
		assertEquals("新密码位数不正确!", ShadowToast.getTextOfLatestToast());
		change(screen, "123456", "abcdef", "abcdeg");
		assertEquals("两次输入不一致！", ShadowToast.getTextOfLatestToast());
		assertEquals("123456", WebLoginDemo.users.get("13800000032").get("password"));
		// No dialog was shown at any point in this test. That works only because Robolectric
		// clears the shadow state between tests.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backAndBackTextClose() {
		int[] ids = { R.id.Back, R.id.BackText };
		for (int i = 0; i < ids.length; i++) {
			// The phones are "1380000003" + 3 and + 4, that is 13800000033 and 13800000034. They
			// differ from the other tests' phones because users persist in the server.
			change_pw screen = open("1380000003" + (3 + i));
			screen.findViewById(ids[i]).performClick();
			assertTrue(screen.isFinishing());
		}
	}
}
