/*
 * Shows the login screen. The login button copies the phone number and password from their fields
 * and posts them as a UTF-8 form to LoginServlet on serverIp plus serverPort, then waits for the
 * reply on the same thread. A reply of "0" shows an error toast. Any other reply is read as a JSON
 * object, and each of its string pairs becomes an extra of the Intent that opens userinf. The
 * register button only opens RegisterAct.
 */
package cymetra.huawei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class LoginAct extends Activity {

	private String serverIp = "www.rental.example";
	private String serverPort = "";

	private Button login, register; // 登录、注册
	private EditText uNameEditText, pwdEditText; // 手机号码、密码
	/**
	 * The click listener fills userName and password just before login() runs, and login() sends
	 * these fields rather than rereading the EditTexts.
	 */
	private String userName, password, postStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Under the default main-thread policy, httpClient.execute in login() would throw
		// NetworkOnMainThreadException; LAX lets it through.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX); // 网络请求在主线程执行
		setContentView(R.layout.login);
		uNameEditText = findViewById(R.id.username);
		pwdEditText = findViewById(R.id.password);
		login = findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() { // 登录
					public void onClick(View v) {
						userName = uNameEditText.getText().toString();
						password = pwdEditText.getText().toString();
						login();
					}
				});
		register = findViewById(R.id.register);
		register.setOnClickListener(new View.OnClickListener() { // 打开注册界面
					public void onClick(View v) {
						startActivity(new Intent(LoginAct.this, RegisterAct.class));
					}
				});
	}

	private void login() { // 提交登录，成功后把用户信息交给userinf
		postStr = "http://" + serverIp + serverPort + "/WebLoginDemo/LoginServlet";
		try { // Post网络请求
			BasicHttpParams httpParams = new BasicHttpParams();
			// Only the connect step is limited to 3000 ms; the socket read timeout keeps its
			// default.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 链接延时
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(postStr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", userName));
			params.add(new BasicNameValuePair("password", password));
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// The whole body is read as a UTF-8 string, and the exact text "0" is the failure
			// reply.
			String m = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
			if ("0".equals(m)) {
				Toast.makeText(this, "手机号码或密码错误!", Toast.LENGTH_SHORT).show();
				return;
			}
			// A reply that is not a JSON object makes Gson throw JsonSyntaxException, and the
			// catch below does not handle that.
			Map<String, String> user = new Gson().fromJson(m, new TypeToken<Map<String, String>>() {}.getType());
			Intent intent = new Intent(LoginAct.this, userinf.class);
			// Keys pass through unchanged, so userinf receives the server's own field names, such
			// as username, Name, Organization and countBag1.
			for (Map.Entry<String, String> extra : user.entrySet()) {
				intent.putExtra(extra.getKey(), extra.getValue());
			}
			startActivity(intent);
		} catch (IOException e) {
			// Connect timeouts and unreachable hosts are only printed: no toast appears and the
			// screen stays open.
			e.printStackTrace();
		}
	}
}
