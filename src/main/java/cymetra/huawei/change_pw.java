/*
 * Lets a signed-in user change their password: it checks the form locally, then posts the change
 * to a web server and shows the result. The username and current password arrive as Intent extras
 * in onCreate. The button handler calls changeIsSuccsee first, which stores the three typed values
 * in fields. Only if every check passes does it call change_pw, which reads those fields, performs
 * a blocking HTTP POST on the UI thread and turns the reply text into a dialog or a toast.
 */
package cymetra.huawei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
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
import org.apache.http.protocol.HTTP;

public class change_pw extends Activity {
	
	private Button Back;
	private TextView BackText;
	private EditText oldPWEdit;
	private TextView oldPWText;
	private EditText newPW1Edit;
	private TextView new1PWText;
	private EditText newPW2Edit;
	private TextView new2PWText;
	private Button pwBtn;
	private EditText findPasswId;
	private EditText findPasswAuth;
	private int myflagId;
	private int myflagAutn;
	private String oldPW;
	private String newPW1;
	private String newPW2;
	
	private String serverIp = "www.server.example";
	private String serverPort = "";
	/**
	 * Both values come from the launching Intent. If the "password" extra is absent, it is null,
	 * oldPW.equals(null) is false, and every attempt fails the first check.
	 */
	private String username;
	private String password;
	private String code;
	private String postStr;
	private String questStr;
	private String PW;
	private SQLiteOpenHelper helper;
	
	private String suijico;
	private String inputCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the lax policy, the httpClient.execute call in change_pw would throw
		// NetworkOnMainThreadException, because it runs inside a click handler.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX); // 网络请求在主线程执行
		// Must run before setContentView, or Android throws an AndroidRuntimeException.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_pw);
		Intent intent = getIntent();
		this.username = intent.getStringExtra("username");
		
		this.password = intent.getStringExtra("password");
		
		this.Back = this.findViewById(R.id.Back);
		this.Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change_pw.this.finish();
			}
		});
		this.oldPWEdit = this.findViewById(R.id.oldPW);
		this.newPW1Edit = this.findViewById(R.id.newPW1);
		this.newPW2Edit = this.findViewById(R.id.newPW2);
		this.oldPWText = this.findViewById(R.id.oldPWText);
		this.new1PWText = this.findViewById(R.id.new1PWText);
		this.new2PWText = this.findViewById(R.id.new2PWText);
		this.BackText = this.findViewById(R.id.BackText);
		this.BackText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				change_pw.this.finish();
			}
		});
		this.pwBtn = this.findViewById(R.id.pwBtn);
		this.pwBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The success log runs once the request has been made, whatever the server
				// replied.
				if (change_pw.this.changeIsSuccsee()) {
					change_pw.this.change_pw();
					Log.e("更改成功：", String.valueOf(change_pw.this.username));
				} else {
					System.out.println("信息填写不完整");
				}
			}
		});
	}
	
	/**
	 * Runs the checks in a fixed order, and the first failure shows its toast and returns false.
	 * For example, a correct old password with new value "12345" fails the length check, since 5
	 * != 6, even if the confirmation differs too. The fields it fills are the values change_pw
	 * later sends.
	 */
	private boolean changeIsSuccsee() {
		this.oldPW = this.oldPWEdit.getText().toString();
		this.newPW1 = this.newPW1Edit.getText().toString();
		this.newPW2 = this.newPW2Edit.getText().toString();
		int newPW1Lenth = newPW1.length();
		if (!oldPW.equals(password)) {
			Toast.makeText(change_pw.this, "旧密码不正确!", Toast.LENGTH_SHORT).show();
			return false;
		} else if (newPW1Lenth != 6) {
			Toast.makeText(change_pw.this, "新密码位数不正确!",Toast.LENGTH_SHORT).show();
			return false;
		} else if (!newPW1.equals(newPW2)) {
			Toast.makeText(change_pw.this, "两次输入不一致！", Toast.LENGTH_SHORT)
				.show();
			return false;
		}
		return true;
	}

	private void change_pw() {
		// The request goes to the changePW path on that host.
		postStr = "http://"+ this.serverIp + this.serverPort + "/WebLoginDemo/" + "changePW";
		questStr ="{LOGIN:{username:'"+this.username+"',newPW1:'"+this.newPW1+"'}}";

		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			// This limits only connection setup to 3000 ms. No read timeout is set, so a server
			// that accepts but never answers blocks the UI thread.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(postStr);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", this.username));
			params.add(new BasicNameValuePair("newPW1", this.newPW1));
			// The old password travels with the new one, so the server can reject the change on
			// its own.
			params.add(new BasicNameValuePair("password", this.oldPW)); // 由服务器核对旧密码
			httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// Line breaks are dropped while reading, so a body of "ok\n" still equals "ok" below.
			this.PW = this.ConvertStreamToString(is);
			Log.e("服务器更改密码后回传信息：", this.PW);

			// Any reply other than exactly "ok" only reaches the log, and the screen stays open.
			if ("ok".equals(this.PW)) {
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				// Back cannot close the dialog. The confirm button is the only exit, and it also
				// finishes the activity.
				ad.setCancelable(false);
				ad.setMessage("密码更改成功，下次登录请使用新密码！");
				ad.setTitle("提示");
				ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						change_pw.this.finish();
						
					}
				}).show();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(change_pw.this, "网络连接失败，请重试!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Joins the lines with no separator, decoding with the platform default charset. On a read
	 * error it returns whatever text was collected before the failure.
	 */
	public String ConvertStreamToString(InputStream is) {
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * The lifecycle overrides only call super and print a trace line to standard output.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("change_pw---------onRestart-----------");
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("change_pw----------onStart----------");
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("change_pw----------onResume----------");
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("change_pw------------onPause-----------");
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("change_pw------------onStop-------------");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("change_pw------------onDestroy-------------");
	}
}
