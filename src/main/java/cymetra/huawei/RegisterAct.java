/*
 * Runs a phone-number registration screen. The Send button makes a random code, posts it to a
 * server, texts it to the entered number and starts a 60-second countdown that disables the
 * button. The register button copies the form into shared fields and validates them. It then asks
 * the server to check the typed code, which sets myCode, and only when that check succeeds posts
 * the full form and shows a dialog chosen by the reply. All HTTP calls run synchronously on the UI
 * thread, which the lax StrictMode policy set in onCreate permits, and the screen closes if the
 * SMS permission is refused.
 */
package cymetra.huawei;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class RegisterAct extends Activity {

	private String serverIp = "server.example";
	private String serverPort = "";

	private Button Back, register, Send; // 返回按钮、注册、发送手机验证码
	private TextView BackText, codeText; // 返回、提示验证码错误
	private EditText uNameEditText, pwdEditText1, pwdEditText2, mAlipay, mName,
	minputCode, mOrganization;// 手机号码、密码、重复密码、支付宝、姓名、单位、验证码
	/**
	 * Shared state between the click handlers and the request methods: the handlers fill these
	 * from the form, and reg, loginCode and register read them instead of taking parameters.
	 */
	private String userName, password1, password2, Alipay, Name, Organization,
	postStr, httpStr, questStr, inputCode, code, suijico; // 定义注册需要获取的值
	/**
	 * Set to 1 only by loginCode when the server reply equals the typed code, and reset to 0 at
	 * the start of every check, so a success from an earlier attempt does not carry over.
	 */
	private int myCode; //验证验证码是否正确

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the HttpClient calls made from the click handlers would throw
		// NetworkOnMainThreadException.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX); // 网络请求在主线程执行
		setContentView(R.layout.register);
		Send = findViewById(R.id.Send);
		register = findViewById(R.id.register);
		uNameEditText = findViewById(R.id.username);
		pwdEditText1 = findViewById(R.id.password1);
		pwdEditText2 = findViewById(R.id.password2);
		mName = findViewById(R.id.Name);
		mOrganization = findViewById(R.id.Organization);	
		minputCode = findViewById(R.id.InputCode);
		codeText = findViewById(R.id.codeText);
		
		Back = findViewById(R.id.Back);
		Back.setOnClickListener(new View.OnClickListener() { // 返回登陆界面
					public void onClick(View v) {
						finish();
					}
				});
		BackText = findViewById(R.id.BackText);
		BackText.setOnClickListener(new View.OnClickListener() { // 返回登陆界面
					public void onClick(View v) {
						finish();
					}
				});

		register.setOnClickListener(new View.OnClickListener() { // 注册
					public void onClick(View v) {
						userName = uNameEditText.getText().toString();
						password1 = pwdEditText1.getText().toString();
						password2 = pwdEditText2.getText().toString();
						Name = mName.getText().toString();
						Organization = mOrganization.getText().toString();
						// Lowercased to match the lowercased random code, e.g. a typed "AB3"
						// becomes "ab3".
						inputCode = minputCode.getText().toString().toLowerCase();
						
						// && evaluates left to right, so registerIsSuccsee runs first and, through
						// loginCode, sets myCode before it is read; swapping the operands would
						// test the value from the previous attempt.
						if (registerIsSuccsee()&& myCode==1) {  //验证验证码是否正确。
							register(); // 提交注册信息
						} else {
							System.out.println("信息填写不完整");
							Toast.makeText(RegisterAct.this, "请填写完整信息", 
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		// 60000 ms in total with a tick every 1000 ms; it is created here so onDestroy always has
		// a timer to cancel.
		mTime = new CountDownTime(60 * 1000, 1000);  //60秒
		Send.setOnClickListener(new View.OnClickListener() { // 发送验证码

					public void onClick(View v) {
						userName = uNameEditText.getText().toString();					
						// Only the length is checked here; registerIsSuccsee repeats the same
						// 11-character rule before registering.
						if (userName.length() != 11) {
							Toast.makeText(RegisterAct.this, "输入的手机号码位数不正确！", 
									Toast.LENGTH_SHORT).show();
						} else {
							// Kept in suijico so reg posts the same value that goes into the SMS
							// text.
							suijico = suijicode.getInstance().getCode().toLowerCase(); // 获取随机码						
							// Runs before the SMS is sent; a network failure inside reg is only
							// printed, so the message is still sent and the countdown still
							// starts.
							reg(); //插入服务器				
							// 发送短信
							SmsManager.getDefault().sendTextMessage(userName, null,
									"【晶量】用户验证码：" + suijico, null, null);
							// 提示用户信息
							Toast.makeText(RegisterAct.this, "发送短信成功",
									Toast.LENGTH_SHORT).show();
							// Send stays disabled from the first tick until onFinish enables it
							// again, so a new code can only be requested after the 60 seconds.
							mTime.start();
						}
					}

				});
		
		// 检查是否有发送短信权限。
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
			// Request code 1 is the value onRequestPermissionsResult matches.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.SEND_SMS }, 1);
		}

	}
	
	//短信权限请求结果
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 1) {
			// A cancelled request yields an empty grantResults, which this length check leaves
			// alone, so only an explicit denial closes the screen.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "拒绝短信权限将无法使用程序!", Toast.LENGTH_SHORT)
						.show();
				RegisterAct.this.finish();
			}
		}
	}

	/**
	 * Non-static inner class so its callbacks can reach the Send button of the enclosing activity.
	 */
	class CountDownTime extends CountDownTimer { // 验证码倒计时

		public CountDownTime(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long l) {
			Send.setEnabled(false); // 设置按钮为不可用
			// Milliseconds left are shown in whole seconds by integer division, e.g. 42500
			// displays as 42.
			Send.setText(l / 1000 + "秒内有效"); // 设置显示剩余时间
		}

		@Override
		public void onFinish() {
			Send.setEnabled(true); // 设置按钮可用
			Send.setText("已失效,重发"); // 设置显示剩余时间重发
		}
	}

	private CountDownTime mTime;

	@Override
	protected void onDestroy() {
		// Cancelling stops onTick and onFinish from touching the button of a destroyed activity.
		mTime.cancel(); // 离开界面时停止倒计时
		super.onDestroy();
	}
	
	
	/**
	 * Posts the freshly generated code as form field "code"; the reply is read and printed but not
	 * otherwise used.
	 */
	public void reg() { // 验证码
		postStr = "http://" + serverIp + serverPort + "/WebLoginDemo/suijimaServlet";
		questStr = "{" + "REGISTER" + ":{code:'" + suijico + "'}}";
		System.out.println("====postStr====" + postStr);
		try { // Post请求
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 链接延时
			// 创建一个客户端
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// 使用post请求方式
			HttpPost httpPost = new HttpPost(postStr);
			// 把要传递的值赋值给params
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("code", suijico));
			// 把参数设置给请求
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 执行请求
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity entity = httpResponse.getEntity();
			ConvertStreamToString(entity.getContent());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server to check the typed code by posting inputCode and treating the reply as the
	 * expected code, so success means the joined reply string equals inputCode exactly.
	 */
	private void loginCode() {
		postStr = "http://" + serverIp + serverPort + "/WebLoginDemo/suijimaLogin";
		questStr = "{" + "LOGIN" + ":{inputcode:'" + inputCode + "'}}";
		System.out.println("====questStr====" + questStr);
		System.out.println("====postStr====" + postStr);
		myCode = 0; // 每次提交都重新验证

		try { // Post网络请求
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 链接延时
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(postStr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("code", inputCode));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// 执行请求
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity entity = httpResponse.getEntity();
			code = ConvertStreamToString(entity.getContent());
			System.out.println("回传登录验证码：" + code);
			// E.g. typed "ab3" and reply "ab3" hides the error text and sets myCode to 1; a reply
			// of "xy7" leaves myCode at 0 and shows codeText.
			if(inputCode.equals(code)){
				codeText.setVisibility(View.INVISIBLE);
				myCode=1;
			}else if(minputCode.length()!=0){  //当录入验证码不为空，并且与code不相同时
				codeText.setVisibility(View.VISIBLE);
			   }
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks run in order and the first failure returns false, most with a toast; true only means
	 * the form passed and loginCode ran, so the caller must still test myCode.
	 */
	private boolean registerIsSuccsee() {
		int inputName_length = userName.length(); // 输入长度位数
		int inputPassword_length = password1.length();

		if (inputName_length != 11) {
			Toast.makeText(this, "手机号码位数不正确!", Toast.LENGTH_SHORT).show();
			return false;
		}
		// The password must be exactly 6 characters, e.g. both "12345" and "1234567" are refused.
		if (inputPassword_length != 6) {
			Toast.makeText(this, "密码位数不正确!", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!password1.equals(password2)) {
			Toast.makeText(this, "两次密码输入不一致！", Toast.LENGTH_SHORT).show();
			return false;
		}
		if ("".equals(Alipay)) {
			return false;
		}
		if ("".equals(Name)) {
			return false;
		}
		if ("".equals(Organization)) {
			Toast.makeText(this, "单位不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}

		if ("".equals(inputCode)) {
			Toast.makeText(this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Placed last so the server request is only made once every local check has passed.
		loginCode();  //验证码
		
		return true;
	}

	/**
	 * Posts every form field plus the typed code; an echoed user name means success, "0" means the
	 * number is already registered, and any other reply shows nothing.
	 */
	private void register() { // 提交注册
		httpStr = "http://";
		postStr = httpStr + serverIp + serverPort
				+ "/WebLoginDemo/RegisterServlet";
		questStr = "{" + "REGISTER" + ":{username:'" + userName
				+ "',password1:'" + password1 + "',password2:'" + password2
				+ "',Alipay:'" + Alipay + "',Name:'" + Name + "',Organization:'" + Organization + "'}}";
		System.out.println("====postStr====" + postStr);
		try { // Post网络请求
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000); // 链接延时
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(postStr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", userName));
			params.add(new BasicNameValuePair("password1", password1));
			params.add(new BasicNameValuePair("password2", password2));
			params.add(new BasicNameValuePair("Alipay", Alipay));
			params.add(new BasicNameValuePair("Name", Name));
			params.add(new BasicNameValuePair("Organization", Organization));
			params.add(new BasicNameValuePair("code", inputCode)); // 由服务器核对验证码

			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			// 执行请求
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity entity = httpResponse.getEntity();			
			String m = ConvertStreamToString(entity.getContent());
			Log.e("回传注册信息：", m);
			if (userName.equals(m)) {
				// 提示注册结果
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						RegisterAct.this);
				// Not cancelable, so the user must press the button, which opens LoginAct and
				// closes this screen.
				builder1.setCancelable(false);
				builder1.setMessage("提交成功！请尽快关注公众号发送实体店照片+手机+用户姓名，我们会尽快审核！");
				builder1.setTitle("提示");
				builder1.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										RegisterAct.this, LoginAct.class);
								dialog.dismiss();
								startActivity(intent);
								RegisterAct.this.finish();
							}
						}).show();
			} else if ("0".equals(m)) {
				// 提示注册结果
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						RegisterAct.this);
				builder1.setMessage("抱歉！该用户已被注册！");
				builder1.setTitle("提示");
				builder1.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Only this method tells the user about a network failure; reg and loginCode just
			// print the trace.
			Toast.makeText(this, "网络连接失败，请重试!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the whole stream line by line and joins the lines with no separator, since readLine
	 * drops line endings; e.g. "abc\r\n" becomes "abc", which lets callers compare replies with
	 * equals. The reader uses the platform default charset, and an IOException returns whatever
	 * was read before it.
	 */
	public String ConvertStreamToString(InputStream is) {
		StringBuffer stringBuffer = new StringBuffer();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = bufferedReader.readLine()) != null) {
				stringBuffer.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String jsonData = stringBuffer.toString();
		System.out.println(jsonData);
		return jsonData;
	}

}
