/*
 * Tests userinf, the screen a login opens. The tests cover: reporting online and off on start and
 * stop; a QR code from each popup button, which expires after about a minute; a scan posted to the
 * server reaching the phone's websocket, which updates the count text, the stored count and the
 * log; the log keeping the newest 100 lines in SharedPreferences; and the changePW and
 * back_to_login buttons. generate reads the code back by decoding the popup's bitmap with ZXing.
 * scan posts the request that the mini-program would send.
 */
package cymetra.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import weblogindemo.WebLoginDemo;

public class userinfTest extends AppTest {

	/** userinf as a login opens it. */
	private static ActivityController<userinf> open(String phone) {
		addUser(phone, "123456");
		// The controller is returned rather than the activity so that a test can drive pause and
		// stop itself.
		return Robolectric.buildActivity(userinf.class, login(phone, "123456")).setup();
	}

	private static PopupWindow popup() {
		// Each popup opened replaces the previous one as the latest, so this always returns the
		// one shown last.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens the code popup and clicks one of its buttons; the code that its QR code carries. */
	private static String generate(userinf user, int button) throws Exception {
		user.findViewById(R.id.pop_btn).performClick();
		View pop = popup().getContentView();
		pop.findViewById(button).performClick();
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) pop.findViewById(R.id.img_only)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = pixels[i] == Color.TRANSPARENT ? Color.WHITE : pixels[i]; // transparent shows the light popup behind it
		}
		// PURE_BARCODE makes ZXing read the whole image as a single unrotated code, which fits a
		// bitmap that holds only the generated code.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
		// The payload is the site URL, then 码: and the code, then 手: and the logged-in phone, then
		// 址: and the address from addUser, then a closing #.
		assertTrue(text, text.matches("http://www\\.rental\\.example/码:.*手:" + user.getIntent().getStringExtra("username") + "址:北京路1号#"));
		// The +2 skips the two characters of "码:". For example, "...码:a1B2c3EXP手:..." gives
		// "a1B2c3EXP".
		return text.substring(text.indexOf("码:") + 2, text.indexOf("手:"));
	}

	/** The mini-program's scan: the server pushes it to the phone's websocket. */
	private static String scan(String phone, String code) throws Exception {
		// The server looks up this phone's open websocket and sends it the nickname, a separator
		// and the code. It answers "ok", or "0" when there is no socket or the code without its
		// last character was never kept.
		HttpPost post = new HttpPost("http://www.rental.example/WebLoginDemo/scan");
		post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("phone", phone),
				new BasicNameValuePair("nickname", "微信用户"), new BasicNameValuePair("code", code)), "UTF-8"));
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void startAndStopReportTheStatus() {
		ActivityController<userinf> controller = open("13800000021");
		// LoginServlet stores a status only for "online" or "off", so these values show the app
		// posting them on start and after stop.
		assertEquals("online", WebLoginDemo.users.get("13800000021").get("status"));
		controller.pause().stop();
		assertEquals("off", WebLoginDemo.users.get("13800000021").get("status"));
	}

	@Test
	public void eachButtonMakesAQrCodeThatExpiresInAMinute() throws Exception {
		userinf user = open("13800000022").get();
		// The code suffix and the expired text for each button, in order: generate adds nothing,
		// generate1 adds "EXP", generate2 adds "Bowl".
		String[][] kinds = { { "", "购物码已失效,请重新生成" }, { "EXP", "快递码已失效,请重新生成" }, { "Bowl", "餐盒码已失效,请重新生成" } };
		int[] buttons = { R.id.generate, R.id.generate1, R.id.generate2 };
		for (int i = 0; i < 3; i++) {
			String code = generate(user, buttons[i]);
			assertTrue(code, code.matches("[0-9a-zA-Z]{6}" + kinds[i][0]));
			assertEquals(View.VISIBLE, user.findViewById(R.id.rl_canvers).getVisibility());
			assertTrue(WebLoginDemo.codes.contains(code));
			// The websocket opens on another thread, so the test waits until the server has
			// registered this phone's socket before going on.
			await(() -> WebLoginDemo.sockets.containsKey("13800000022"));
			View pop = popup().getContentView();
			assertFalse(pop.findViewById(buttons[i]).isEnabled());
			// After 61 s the button shows its expired text and the image reverts to the xcx1
			// drawable.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			assertEquals(kinds[i][1], text(pop, buttons[i]));
			assertEquals(R.drawable.xcx1, shadowOf(((ImageView) pop.findViewById(R.id.img_only)).getDrawable()).getCreatedFromResId());
		}
		popup().dismiss();
		assertEquals(View.GONE, user.findViewById(R.id.rl_canvers).getVisibility());
	}

	@Test
	public void aScanCountsStoresAndLogsIt() throws Exception {
		userinf user = open("13800000023").get();
		String code = generate(user, R.id.generate);
		await(() -> WebLoginDemo.sockets.containsKey("13800000023"));
		// The trailing digit selects the count: code + "1" passes the server's check on code and
		// is counted as countBag1.
		assertEquals("ok", scan("13800000023", code + "1"));
		await(() -> text(user.getWindow().getDecorView(), R.id.moneyview).startsWith("【购物租】1次"));
		assertEquals("1", WebLoginDemo.users.get("13800000023").get("countBag1"));
		assertEquals("微信用户购物租用成功，连接断开", ShadowToast.getTextOfLatestToast());
		// After the scan the app closes its socket, as the "连接断开" toast says, and the server drops
		// it from sockets.
		await(() -> !WebLoginDemo.sockets.containsKey("13800000023"));
		View pop = popup().getContentView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("微信用户租用ok!生成购物码", text(pop, R.id.generate));
		assertTrue(pop.findViewById(R.id.generate).isEnabled());
		assertEquals(R.drawable.xcx1, shadowOf(((ImageView) pop.findViewById(R.id.img_only)).getDrawable()).getCreatedFromResId());
		user.findViewById(R.id.pop1_btn).performClick();
		// The newest line is at position 0 and ends with the nickname, the kind with +1, and the
		// new count.
		String line = (String) ((ListView) popup().getContentView().findViewById(R.id.list)).getItemAtPosition(0);
		assertTrue(line, line.endsWith("微信用户购物租+1:1"));
		// The count reached the server, so a fresh login returns countBag1 = "1".
		assertEquals("1", login("13800000023", "123456").getStringExtra("countBag1"));
	}

	@Test
	public void eachDigitCountsItsOwnKind() throws Exception {
		userinf user = open("13800000024").get();
		int[] buttons = { R.id.generate, R.id.generate1, R.id.generate2 };
		for (int digit = 1; digit <= 6; digit++) {
			// (digit - 1) / 2 maps digits 1 and 2 to generate, 3 and 4 to generate1, and 5 and 6
			// to generate2, so each digit is scanned with a code of its own kind.
			String code = generate(user, buttons[(digit - 1) / 2]);
			await(() -> WebLoginDemo.sockets.containsKey("13800000024"));
			assertEquals("ok", scan("13800000024", code + digit));
			await(() -> !WebLoginDemo.sockets.containsKey("13800000024"));
		}
		assertEquals("【购物租】1次,还:1次【快递租】1次,还:1次\n【餐盒租】1次,还:1次", text(user.getWindow().getDecorView(), R.id.moneyview));
		for (String count : WebLoginDemo.COUNTS) {
			assertEquals(count, "1", WebLoginDemo.users.get("13800000024").get(count));
		}
	}

	@Test
	public void theLogKeepsTheNewest100Lines() {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			lines.add("line" + i);
		}
		// The log is seeded before userinf opens, as a JSON array under key listStr in prefs
		// "userInfo". commit writes synchronously, so onCreate already sees the 100 lines.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("listStr", new Gson().toJson(lines)).commit();
		userinf user = open("13800000025").get();
		user.findViewById(R.id.pop1_btn).performClick();
		ListView list = popup().getContentView().findViewById(R.id.list);
		assertEquals(100, list.getCount());
		// With the list full, "new" goes to position 0 and the last line, line99, is dropped.
		// line0..line99 shift down by one, so line98 ends at position 99 and the count stays 100.
		user.addRecord("new");
		assertEquals(100, list.getCount());
		assertEquals("new", list.getItemAtPosition(0));
		assertEquals("line98", list.getItemAtPosition(99));
		// A new userinf built from the same Intent shows "new" first, so addRecord also saved the
		// log to the preferences.
		userinf again = Robolectric.buildActivity(userinf.class, user.getIntent()).setup().get();
		again.findViewById(R.id.pop1_btn).performClick();
		assertEquals("new", ((ListView) popup().getContentView().findViewById(R.id.list)).getItemAtPosition(0));
	}

	@Test
	public void changePwAndBackToLogin() {
		userinf user = open("13800000026").get();
		user.findViewById(R.id.changePW).performClick();
		Intent intent = shadowOf(user).getNextStartedActivity();
		assertEquals(change_pw.class.getName(), intent.getComponent().getClassName());
		assertEquals("13800000026", intent.getStringExtra("username"));
		// userinf passes the logged-in username and password on to change_pw and finishes itself.
		assertEquals("123456", intent.getStringExtra("password"));
		assertTrue(user.isFinishing());
		userinf other = open("13800000027").get();
		other.findViewById(R.id.back_to_login).performClick();
		assertTrue(other.isFinishing());
	}
}
