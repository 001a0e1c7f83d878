package cymetra.huawei;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import weblogindemo.WebLoginDemo;

/** The app against the server stand-in, on 127.0.0.1:80, where stubs/hosts points the app's server names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static WebLoginDemo server;

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			server = new WebLoginDemo(80);
			server.start(0, true);
		}
	}

	static void addUser(String phone, String password) {
		Map<String, String> form = new HashMap<>();
		form.put("username", phone);
		form.put("password1", password);
		form.put("Name", "张三");
		form.put("Organization", "北京路1号");
		form.put("code", "000000");
		WebLoginDemo.codes.add("000000");
		WebLoginDemo.answer("RegisterServlet", form);
	}

	/** Logs in through LoginAct; the Intent it starts, or null. */
	static Intent login(String phone, String password) {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return shadowOf(login).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds, as the websocket answers on other threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
