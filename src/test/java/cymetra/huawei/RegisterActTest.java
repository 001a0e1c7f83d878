/*
 * Tests the registration screen, opened the way LoginAct's register button opens it. The tests
 * cover sending the SMS code, with its phone-length check and countdown; a full registration
 * followed by a login; the order of the field checks; refusing the SMS permission; and both back
 * controls. sendCode gets the code by reading ShadowSmsManager's last message and stripping its
 * fixed prefix.
 */
package cymetra.huawei;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import weblogindemo.WebLoginDemo;

public class RegisterActTest extends AppTest {

	/** RegisterAct as LoginAct's register button opens it. */
	private static RegisterAct open(boolean smsGranted) {
		// The permission is granted before RegisterAct is created. Without it the screen requests
		// SEND_SMS, which refusingTheSmsPermissionClosesTheScreen relies on.
		if (smsGranted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
		}
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		login.findViewById(R.id.register).performClick();
		// RegisterAct is built from the Intent that LoginAct's click actually started.
		return Robolectric.buildActivity(RegisterAct.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private static void type(RegisterAct register, int id, String text) {
		((EditText) register.findViewById(id)).setText(text);
	}

	/** Sends the SMS code to the phone; the code it carried. */
	private static String sendCode(RegisterAct register, String phone) {
		type(register, R.id.username, phone);
		register.findViewById(R.id.Send).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(phone, sms.getDestinationAddress());
		// Only the fixed prefix is removed. If the message wording changed, the returned "code"
		// would still contain text and the later asserts would fail.
		return sms.getText().replace("【晶量】用户验证码：", "");
	}

	private static void fill(RegisterAct register, String password, String organization, String code) {
		type(register, R.id.password1, password);
		// Both password fields get the same value, so the mismatch check passes unless a test
		// later overwrites password1.
		type(register, R.id.password2, password);
		type(register, R.id.Name, "李四");
		type(register, R.id.Organization, organization);
		type(register, R.id.InputCode, code);
	}

	@Test
	public void sendCodeKeepsItSendsSmsAndCountsDown() {
		RegisterAct register = open(true);
		// Seven digits instead of eleven: sending is refused before any SMS is sent, as the null
		// last message shows.
		type(register, R.id.username, "1380000");
		register.findViewById(R.id.Send).performClick();
		assertEquals("输入的手机号码位数不正确！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		String code = sendCode(register, "13800000011");
		assertTrue(code.matches("[0-9a-z]{6}"));
		// The server already keeps the sent code, which is what lets
		// registerWithTheSmsCodeCreatesTheUser register with it.
		assertTrue(WebLoginDemo.codes.contains(code));
		assertEquals("发送短信成功", ShadowToast.getTextOfLatestToast());
		Button send = register.findViewById(R.id.Send);
		// The countdown's first update is posted to the main looper, so the looper is idled before
		// the button is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(send.isEnabled());
		assertTrue(send.getText().toString().endsWith("秒内有效"));
		// Just over a minute of paused-looper time passes the code's validity, so the button is
		// enabled again and shows the resend text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(send.isEnabled());
		assertEquals("已失效,重发", send.getText().toString());
	}

	@Test
	public void registerWithTheSmsCodeCreatesTheUser() {
		RegisterAct register = open(true);
		String code = sendCode(register, "13800000012");
		// The code is typed in upper case, so a successful registration here shows that the case
		// of the typed code does not matter.
		fill(register, "123456", "南京路2号", code.toUpperCase());
		register.findViewById(R.id.register).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("提交成功！"));
		// The dialog's OK handler starts LoginAct and finishes this screen. The looper is idled so
		// both take effect before the checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginAct.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertTrue(register.isFinishing());
		// This login succeeding shows that the server stored the new user with password 123456.
		assertNotNull(login("13800000012", "123456"));
	}

	private static void registerShows(RegisterAct register, String toast) {
		register.findViewById(R.id.register).performClick();
		assertTrue(toast, ShadowToast.showedToast(toast));
	}

	/**
	 * Each step fixes the field that failed before and breaks the next one. The checks run in this
	 * order: phone length, password length (five characters), the two passwords differing (123457
	 * against 123456), an empty organization, an empty code.
	 */
	@Test
	public void registerChecksEachFieldAndTheCode() {
		RegisterAct register = open(true);
		fill(register, "123456", "南京路2号", "abcdef");
		type(register, R.id.username, "1380000");
		registerShows(register, "手机号码位数不正确!");
		type(register, R.id.username, "13800000013");
		type(register, R.id.password1, "12345");
		registerShows(register, "密码位数不正确!");
		type(register, R.id.password1, "123457");
		registerShows(register, "两次密码输入不一致！");
		fill(register, "123456", "", "abcdef");
		registerShows(register, "单位不能为空!");
		fill(register, "123456", "南京路2号", "");
		registerShows(register, "验证码不能为空!");
		assertNull(WebLoginDemo.users.get("13800000013"));

		// A code the server never sent is refused: codeText becomes visible and no user is
		// created.
		fill(register, "123456", "南京路2号", "zzzzzz");
		type(register, R.id.username, "13800000013");
		register.findViewById(R.id.register).performClick();
		assertEquals(View.VISIBLE, register.findViewById(R.id.codeText).getVisibility());
		assertNull(WebLoginDemo.users.get("13800000013"));

		// addUser registers 13800000014 first with 654321. Registering the same phone again with a
		// properly sent code brings up the already-registered dialog and leaves the stored
		// password unchanged.
		addUser("13800000014", "654321");
		fill(register, "123456", "南京路2号", sendCode(register, "13800000014"));
		register.findViewById(R.id.register).performClick();
		assertEquals("抱歉！该用户已被注册！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("654321", WebLoginDemo.users.get("13800000014").get("password"));
	}

	@Test
	public void refusingTheSmsPermissionClosesTheScreen() {
		RegisterAct register = open(false);
		assertArrayEquals(new String[] { Manifest.permission.SEND_SMS },
				shadowOf(register).getLastRequestedPermission().requestedPermissions);
		// Robolectric does not answer the permission request itself, so the test calls the
		// callback directly with PERMISSION_DENIED.
		register.onRequestPermissionsResult(1, new String[] { Manifest.permission.SEND_SMS },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("拒绝短信权限将无法使用程序!", ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());
	}

	@Test
	public void backAndBackTextClose() {
		// Each id gets a fresh RegisterAct, because the first click finishes its screen.
		for (int id : new int[] { R.id.Back, R.id.BackText }) {
			RegisterAct register = open(true);
			register.findViewById(id).performClick();
			assertTrue(register.isFinishing());
		}
	}
}
