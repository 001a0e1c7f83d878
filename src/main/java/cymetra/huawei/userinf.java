/*
 * Shows a logged-in user's rental and return counters and lets the user generate one-minute QR
 * codes for three rental kinds, then waits on a WebSocket for the scan result. A generate button
 * builds a code, draws it as a QR bitmap, posts the code to the server through register, and opens
 * the socket through connect, while a CountDownTimer disables the buttons and shows the seconds
 * left. When a message carrying the current code plus a digit from 1 to 6 arrives, the matching
 * counter is incremented, sent with update, shown on screen, and prepended to a history list kept
 * as JSON in SharedPreferences. The field suijico is shared state read by the socket handler, the
 * countdowns and update, so each click replaces the code they all compare against. HTTP calls
 * block the thread that makes them.
 */
package cymetra.huawei;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * Online status follows the activity lifecycle: onStart posts an online status, and onStop and
 * onDestroy each post an off status.
 */
public class userinf extends Activity{
	Toast toast;
	/**
	 * isUser holds the last raw server reply from register or update. username and password come
	 * from the launching Intent and are resent in the form posts.
	 */
	private String isUser,username,password,Alipay;
	/**
	 * The six count strings come from the Intent and must parse as integers, because a matching
	 * scan runs Integer.parseInt on one of them before adding 1. status goes into update's query
	 * string.
	 */
	private String Name,Organization,countBag1,countBag2,countEXP3,countEXP4,countBowl5,countBowl6,status;
	/**
	 * suijico is the code currently on screen. The six suijico* fields are suijico followed by the
	 * digits 1 to 6 and are rebuilt on every incoming message, so they track the latest code.
	 */
	private String postStr,questStr,suijico,suijicoBag1,suijicoBag2,suijicoEXP3,suijicoEXP4,suijicoBowl5,suijicoBowl6;
	/**
	 * Index 0 is shown before any code is generated. Index 1 replaces the QR bitmap when a
	 * countdown finishes or a scan with suffix 1 or 2 succeeds.
	 */
	private int [] img_xcx=new int [] {R.drawable.xcx0,R.drawable.xcx1};
	WebSocketConnection wsc;
	String mPayload,httpStr;
	private View mPopView,mPop1View;
	private RelativeLayout mCanversLayout;
	private Button mgenerate,mgenerate1,mgenerate2;
	private TextView moneyview,userView,NameView,OrganizView; 
	private ArrayAdapter adapter = null;
	private List<String> stringList;
	/**
	 * serverIp and serverPort are joined with nothing between them in both the http and ws URLs,
	 * so a non-empty port must carry its own leading colon.
	 */
	private String serverIp = "www.rental.example";		//云端tomcat固定ip和端口号
	private String serverPort = "";
	/**
	 * money is scratch space for each increment: parse a counter, add 1, then write it back as a
	 * string.
	 */
	private int money = 0;
	public Button popBtn,pop1Btn,changePW;
	private PopupWindow mPopupWindow,mPop1upWindow;
	/**
	 * There is one countdown per code kind, each 60 s with 1 s ticks. They differ only in which
	 * button starts them and which success branch cancels them, because the tick and finish logic
	 * reads suijico's length, not which timer fired.
	 */
	private CountDownTime mTime,mTime1,mTime2;
	/**
	 * mTimer and mTimerTask close the WebSocket 60 s after it opens. The success branches cancel
	 * and null them so that a stale task cannot disconnect the shared connection during a later
	 * code's session.
	 */
	private Timer mTimer = null;                      
	private TimerTask mTimerTask = null;
	private Timer mTimer1 = null;                      
	private TimerTask mTimerTask1 = null;
	private Timer mTimer2 = null;                      
	private TimerTask mTimerTask2 = null;
	private TextView drawingview,record,sumview;
	private ArrayList<String> m_logTexts;
	/**
	 * record_sp is the private preferences file userInfo, which holds the history under the key
	 * listStr.
	 */
	private SharedPreferences record_sp;
	private ListView listView;
	/**
	 * initView must run before the history is restored, because it assigns listView, which the
	 * restore branch gives an adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {   
		super.onCreate(savedInstanceState);  
		// Without the lax policy, the blocking HTTP posts made from click handlers and lifecycle
		// callbacks would throw NetworkOnMainThreadException on Android 3.0 and later.
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX); // 网络请求在主线程执行
		System.out.println("userinf----------onCreate----------");
		setContentView(R.layout.userinf); 
		// A single connection object is reused by every connect call and closed in onDestroy.
		wsc=new WebSocketConnection();
		moneyview=this.findViewById(R.id.moneyview);
		userView=findViewById(R.id.user);
		NameView=findViewById(R.id.Name);
		OrganizView=findViewById(R.id.Organization);
		initView();
		// A missing extra comes back as null and is displayed as the text null. A null count would
		// make parseInt throw when that counter's code is scanned.
		Intent intent=this.getIntent();
		username = intent.getStringExtra("username");
		password = intent.getStringExtra("password");
		countBag1 = intent.getStringExtra("countBag1");
		countBag2 = intent.getStringExtra("countBag2");
		countEXP3 = intent.getStringExtra("countEXP3");
		countEXP4 = intent.getStringExtra("countEXP4");
		countBowl5 = intent.getStringExtra("countBowl5");
		countBowl6 = intent.getStringExtra("countBowl6");
		Name=intent.getStringExtra("Name");
		Organization=intent.getStringExtra("Organization");
		// The same summary line is rebuilt after each successful scan, so keep the order of the
		// six counters in step with those copies.
		moneyview.setText("【购物租】"+countBag1+"次,还:"+countBag2+"次【快递租】"+countEXP3+"次,还:"+countEXP4+"次\n【餐盒租】"+countBowl5+"次,还:"+countBowl6+"次");
		userView.setText("用        户:"+username);
		NameView.setText("真实姓名:"+Name);
		OrganizView.setText("回收地址:"+Organization);
		
		stringList=new ArrayList<String>();
		record_sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        String listStr = record_sp.getString("listStr","");
		System.out.println("获取本地缓存record_sp："+record_sp+",data:"+listStr);
		  if(listStr!="")
	        {
	        	Gson gson = new Gson();
	        	// Gson needs the TypeToken to keep the element type List<String> at runtime. The
	        	// parsed list replaces the empty one, so addRecord keeps prepending to the
	        	// restored history.
	        	stringList =gson.fromJson(listStr , new TypeToken<List<String>>(){}.getType());

	    		System.out.println("获取本地list缓存stringList："+stringList);
	            listView.setAdapter(new ArrayAdapter(this, R.layout.array_adapter, stringList));
	        }
	        else
	        {
				System.out.println("获取本地缓存record_sp为空："+record_sp);
	        }
		// Each countdown updates the button labels once a second for 60 s. For example, 42700 ms
		// remaining is shown as 42 seconds.
		mTime=new CountDownTime(60000,1000);			//创建倒计时实例（1分钟，1秒）
		mTime1=new CountDownTime(60000,1000);
		mTime2=new CountDownTime(60000,1000);			//创建倒计时实例（1分钟，1秒）
		changePW = findViewById(R.id.changePW);
		// Opening the password screen passes the credentials along and finishes this screen.
		// Finishing runs onStop and onDestroy, which send the off-line posts.
		changePW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(userinf.this,change_pw.class);
				intent.putExtra("username", username);
				intent.putExtra("password", password);
				startActivity(intent);
				finish();//退出当前界面
			}
		});
	}
/************************响应登陆用户点击事件********************************/
	private void initView(){
		// Both popups are inflated once here and reused. The generate buttons and the history list
		// live inside these popup views rather than the activity layout, so they are looked up on
		// mPopView and mPop1View.
		mPopView = LayoutInflater.from(this).inflate(R.layout.fragment_pop,null);
		mPop1View = LayoutInflater.from(this).inflate(R.layout.loglist_pop,null);
		mCanversLayout = findViewById(R.id.rl_canvers);
		// The true flag makes the popup focusable, so it takes key input and the back key
		// dismisses it, which fires the listener that hides the overlay.
		mPopupWindow = new PopupWindow(mPopView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		mPop1upWindow = new PopupWindow(mPop1View,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		popBtn = findViewById(R.id.pop_btn);
		pop1Btn = findViewById(R.id.pop1_btn);
		((ImageView)mPopView.findViewById(R.id.img_only)).setImageResource(img_xcx[0]);
		
		popBtn.setOnClickListener(new View.OnClickListener() {
        	@TargetApi(Build.VERSION_CODES.CUPCAKE)
			@Override
			public void onClick(View v) {
				// The popup is anchored below the button and shifted 15 px up. The overlay
				// mCanversLayout stays visible while the popup is open and is hidden again by the
				// dismiss listener.
				mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E9E9E9")));
				mPopupWindow.showAsDropDown(popBtn, 0, -15); 
				mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
				mPopupWindow.setFocusable(true);
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow.update();
				mCanversLayout.setVisibility(View.VISIBLE);
			}
		});
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            	mCanversLayout.setVisibility(View.GONE);
  
            }
		
        });
		pop1Btn.setOnClickListener(new View.OnClickListener() {
        	@TargetApi(Build.VERSION_CODES.CUPCAKE)
			@Override
			public void onClick(View v) {
				mPop1upWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E9E9E9")));
				mPop1upWindow.showAsDropDown(pop1Btn, 0, -15); 
				mPop1upWindow.setAnimationStyle(R.style.popwin_anim_style);
				mPop1upWindow.setFocusable(true);
				mPop1upWindow.setOutsideTouchable(true);
				mPop1upWindow.update();
				mCanversLayout.setVisibility(View.VISIBLE);
			}
		});
		mPop1upWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            	mCanversLayout.setVisibility(View.GONE);
            }
     
        });
		mgenerate=mPopView.findViewById(R.id.generate);
		mgenerate1=mPopView.findViewById(R.id.generate1);
		mgenerate2=mPopView.findViewById(R.id.generate2);
		
/*************************获取本地缓存record_sp，显示在pop1页面中*************/
        listView = mPop1View.findViewById(R.id.list);
        record = mPop1View.findViewById(R.id.record);  
  
/********************点击生成按钮，触发start倒计时1分钟*******************/
		mgenerate.setOnClickListener(new View.OnClickListener() {    
		    @Override  
		    public void onClick(View v) {  					
		    	if (v.getId() == R.id.generate) { 
					// The countdown starts before the network work. Because register and connect
					// block this thread, the first label update appears only after the click
					// handler returns.
					mTime.start();
					// The countdown and the socket timer recognise this kind by a length of 6, so
					// the base code must be six characters long.
					suijico = suijicode.getInstance().getCode(); // 获得随机码
					// The code, username and address are packed into one string, each after its
					// own label and ending in #. This string is what the QR encodes.
					String suijiStr= "http://www.rental.example/"+"码:"+suijico+"手:"+username+"址:"+Organization+"#";
					System.out.println("生成6位随机码+登录用户手机号的租还两用二维码："+suijiStr);
					
					Bitmap mBitmap;
					try {
					// On a WriterException the old image stays, and the flow still continues to
					// register and connect.
					mBitmap=qr_code(suijiStr,BarcodeFormat.QR_CODE);
					((ImageView)mPopView.findViewById(R.id.img_only)).setImageBitmap(mBitmap);
					} catch (WriterException e) {
					e.printStackTrace();
					}

					// register completes its post, or fails and prints the error, before connect
					// opens the socket. Both calls block this thread.
					register();			//上传tomcat数据库
					connect();     		//连接服务器同时倒计时60S			    
				}				
			}
		});
/********************点击生成按钮，触发start倒计时1分钟*******************/
		mgenerate1.setOnClickListener(new View.OnClickListener() {    
		    @Override  
		    public void onClick(View v) {
		    	if (v.getId() == R.id.generate1) { 
					mTime1.start();
					// Appending EXP makes the code nine characters long, the length that the
					// countdown and timer treat as the delivery kind.
					suijico = suijicode.getInstance().getCode()+"EXP"; // 获得随机码
					String suijiStr= "http://www.rental.example/"+"码:"+suijico+"手:"+username+"址:"+Organization+"#";
					System.out.println("生成9位EXP随机码+登录用户手机号的快递租用二维码："+suijiStr);
					
					Bitmap mBitmap;
					try {
					mBitmap=qr_code(suijiStr,BarcodeFormat.QR_CODE);
					((ImageView)mPopView.findViewById(R.id.img_only)).setImageBitmap(mBitmap);
					} catch (WriterException e) {
					e.printStackTrace();
					}
					
					
					register();			//上传tomcat数据库
					connect();     		//连接服务器同时倒计时60S			    
				}			
				
				}
		});
		mgenerate2.setOnClickListener(new View.OnClickListener() {    
		    @Override  
		    public void onClick(View v) {
		    	if (v.getId() == R.id.generate2) { 
					mTime2.start();
					// Appending Bowl gives ten characters, the length used for the food-box kind.
					suijico = suijicode.getInstance().getCode()+"Bowl"; // 获得随机码
					String suijiStr= "http://www.rental.example/"+"码:"+suijico+"手:"+username+"址:"+Organization+"#";
					System.out.println("生成10位Bowl随机码+登录用户手机号的餐盒租用二维码："+suijiStr);
					
					Bitmap mBitmap;
					try {
					mBitmap=qr_code(suijiStr,BarcodeFormat.QR_CODE);
					((ImageView)mPopView.findViewById(R.id.img_only)).setImageBitmap(mBitmap);
					} catch (WriterException e) {
					e.printStackTrace();
					}
					register();			//上传tomcat数据库
					connect();     		//连接服务器同时倒计时60S			    
				}
				}
		});
	}
	/**
	 * Keeps at most 100 entries, newest first. With 100 stored, the entry at index 99 is dropped
	 * and the new one inserted at 0, leaving 100; with 40 stored, the list just grows to 41. The
	 * whole list is then rewritten as JSON under listStr, and the list view gets a fresh adapter
	 * so the popup shows the change at once.
	 */
	public void addRecord(String listStr) {
		if(stringList.size()>99)
		{
			stringList.remove(99);
			stringList.add(0, listStr);
		}
		else
		{
			stringList.add(0, listStr);
		}
		
		String listStrJsonStr =new Gson().toJson(stringList);
		SharedPreferences.Editor editor = record_sp.edit();
        editor.putString("listStr", listStrJsonStr); 
        // commit writes synchronously on this thread before the view is refreshed.
        editor.commit();
        listView.setAdapter(new ArrayAdapter(this, R.layout.array_adapter, stringList));
	}

		/**
		 * Opens the shared WebSocket at a path ending in the username, and all replies are handled
		 * in the anonymous handler. A WebSocketException raised while starting the connection is
		 * only printed, and the countdown keeps running.
		 */
		private void connect() {
			try {
				System.out.println("开始连接websocket："+username);
				wsc.connect("ws://"+serverIp+serverPort+"/WebLoginDemo/websocket/"+username, new WebSocketHandler() {	
					@Override
					public void onOpen() {
						System.out.println("安卓用户"+username+"连接成功");
						showText("连接成功");
						
						// Only a code of a known kind (length 6, 9 or 10) arms the 60 s
						// auto-disconnect. The local timer variable lets the task cancel its own
						// Timer thread even after a success branch has cleared mTimer.
						int length=suijico.length();					
						if(length==6 || length==9 || length==10){//开启倒计时
							final Timer timer = mTimer = new Timer();
							mTimer.schedule(mTimerTask = new TimerTask() {
								public void run() {
									System.out.println("倒计时完成，关闭websocket连接mTimer："+String.valueOf(mTimer)+",mTimerTask:"+String.valueOf(mTimerTask));
									wsc.disconnect();
									timer.cancel();		//结束mTimer的线程
								}
							}, 60000);
						}
					}

					// Expects a nickname, then an 8-character marker, then the code, where the
					// code is suijico followed by one digit from 1 to 6. Example: with suijico
					// 123456EXP and payload nick@*%&$#^!123456EXP3, str_wx is nick and str is
					// 123456EXP3, which equals suijicoEXP3, so countEXP3 goes up. A payload
					// without the marker makes indexOf return -1 and substring throw. A payload
					// matching none of the six codes changes nothing.
					@Override
					public void onTextMessage(String payload) {
						// These are rebuilt for each message from the current suijico, so a reply
						// to an older code stops matching once a new code has been generated.
						suijicoBag1 = suijico+"1";
						suijicoBag2 = suijico+"2";
						suijicoEXP3 = suijico+"3";
						suijicoEXP4 = suijico+"4";
						suijicoBowl5 = suijico+"5";
						suijicoBowl6 = suijico+"6";
						System.out.println("安卓收到小程序发送结果:"+payload);
						String str_wx = payload.substring(0, payload.indexOf("@*%&$#^!"));
						String str = payload.substring(str_wx.length()+8,payload.length());
						System.out.println("截取微信昵称str_wx："+str_wx+",验证码str："+str);
						mPayload=str;
						// Order inside the branch matters. The counter is increased before update
						// so the server receives the new value, and mPayload is already set so
						// update picks this counter's parameter.
						if(mPayload.equals(suijicoBag1)){
							// For example, a countBag1 of "4" parses to 4, becomes 5, and is
							// stored back as "5".
							money = Integer.parseInt(countBag1);
							money++;
							countBag1=String.valueOf(money);
							update();    	//更新数据库表中用户租用或归还瓢
							moneyview.setText("【购物租】"+countBag1+"次,还:"+countBag2+"次【快递租】"+countEXP3+"次,还:"+countEXP4+"次\n【餐盒租】"+countBowl5+"次,还:"+countBowl6+"次");
							wsc.disconnect();
							showText(str_wx+"购物租用成功，连接断开");
							// The timestamp is formatted in GMT+8 whatever the device time zone
							// is, and it becomes the prefix of the history entry.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");//设置日期格式
							formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							String nowTime = formatter.format(new Date());//获取当前时间
							System.out.println("获取当前日期时间:"+nowTime);
							// An entry is the timestamp, the scanner's nickname, the action label
							// and the counter's new total, in that order.
							String listStr=nowTime+str_wx+"购物租+1:"+countBag1;
							addRecord(listStr);
							//取消并清空本地mTimer
							if(null!=mTimer){
								mTimer.cancel();
								mTimer=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimer："+String.valueOf(mTimer));
							}
							//取消并清空本地mTimerTask
							if(null!=mTimerTask){
								mTimerTask.cancel();
								mTimerTask=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimerTask："+String.valueOf(mTimerTask));
							}
							// Cancelling the countdown stops onFinish from later overwriting the
							// success label with the expired text.
							mTime.cancel();
							mgenerate.setEnabled(true);
							// The label shows the scanner's nickname as confirmation until the
							// next click or countdown changes it.
							mgenerate.setText(str_wx+"租用ok!生成购物码");
							mgenerate1.setEnabled(true);
							mgenerate1.setText("生成快递码(1分钟有效)");
							mgenerate2.setEnabled(true);
							mgenerate2.setText("生成餐盒码(1分钟有效)");
							((ImageView)mPopView.findViewById(R.id.img_only)).setImageResource(img_xcx[1]);
						}
						// These are the same steps as the branch above, applied to the second
						// shopping counter. The six branches differ only in the counter, the
						// texts, the countdown they cancel and the button that gets the nickname
						// label.
						if(mPayload.equals(suijicoBag2)){
							money = Integer.parseInt(countBag2);
							money++;
							countBag2=String.valueOf(money);
							update();    	//更新数据库表中用户租用或归还瓢
							moneyview.setText("【购物租】"+countBag1+"次,还:"+countBag2+"次【快递租】"+countEXP3+"次,还:"+countEXP4+"次\n【餐盒租】"+countBowl5+"次,还:"+countBowl6+"次");
							wsc.disconnect();
							showText(str_wx+"购物归还成功，连接断开");
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");//设置日期格式
							formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							String nowTime = formatter.format(new Date());//获取当前时间
							System.out.println("获取当前日期时间:"+nowTime);
							String listStr=nowTime+str_wx+"购物还+1:"+countBag2;
							addRecord(listStr);
							//取消并清空本地mTimer
							if(null!=mTimer){
								mTimer.cancel();
								mTimer=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimer："+String.valueOf(mTimer));
							}
							//取消并清空本地mTimerTask
							if(null!=mTimerTask){
								mTimerTask.cancel();
								mTimerTask=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimerTask："+String.valueOf(mTimerTask));
							}
							mTime.cancel();
							mgenerate.setEnabled(true);
							mgenerate.setText(str_wx+"归还ok!生成购物码");
							mgenerate1.setEnabled(true);
							mgenerate1.setText("生成快递码(1分钟有效)");
							mgenerate2.setEnabled(true);
							mgenerate2.setText("生成餐盒码(1分钟有效)");
							((ImageView)mPopView.findViewById(R.id.img_only)).setImageResource(img_xcx[1]);
						}
						// The delivery branches cancel mTime1 and, unlike the shopping branches,
						// leave the QR image as it is.
						if(mPayload.equals(suijicoEXP3)){
							money = Integer.parseInt(countEXP3);
							money++;
							countEXP3=String.valueOf(money);
							update();    	//更新数据库表中用户租用或归还瓢
							moneyview.setText("【购物租】"+countBag1+"次,还:"+countBag2+"次【快递租】"+countEXP3+"次,还:"+countEXP4+"次\n【餐盒租】"+countBowl5+"次,还:"+countBowl6+"次");
							wsc.disconnect();
							showText(str_wx+"快递租用成功，连接断开");
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");//设置日期格式
							formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							String nowTime = formatter.format(new Date());//获取当前时间
							System.out.println("获取当前日期时间:"+nowTime);
							String listStr=nowTime+str_wx+"快递租+1:"+countEXP3;
							addRecord(listStr);
							//取消并清空本地mTimer
							if(null!=mTimer){
								mTimer.cancel();
								mTimer=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimer："+String.valueOf(mTimer));
							}
							//取消并清空本地mTimerTask
							if(null!=mTimerTask){
								mTimerTask.cancel();
								mTimerTask=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimerTask："+String.valueOf(mTimerTask));
							}
							mTime1.cancel();
							mgenerate1.setEnabled(true);
							mgenerate1.setText(str_wx+"租用ok!快递码");
							mgenerate.setEnabled(true);
							mgenerate.setText("生成购物码(1分钟有效)");
							mgenerate2.setEnabled(true);
							mgenerate2.setText("生成餐盒码(1分钟有效)");
						}
						if(mPayload.equals(suijicoEXP4)){
							money = Integer.parseInt(countEXP4);
							money++;
							countEXP4=String.valueOf(money);
							update();    	//更新数据库表中用户租用或归还瓢
							moneyview.setText("【购物租】"+countBag1+"次,还:"+countBag2+"次【快递租】"+countEXP3+"次,还:"+countEXP4+"次\n【餐盒租】"+countBowl5+"次,还:"+countBowl6+"次");
							wsc.disconnect();
							showText(str_wx+"快递归还成功，连接断开");
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");//设置日期格式
							formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							String nowTime = formatter.format(new Date());//获取当前时间
							System.out.println("获取当前日期时间:"+nowTime);
							String listStr=nowTime+str_wx+"快递还+1:"+countEXP4;
							addRecord(listStr);
							//取消并清空本地mTimer
							if(null!=mTimer){
								mTimer.cancel();
								mTimer=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimer："+String.valueOf(mTimer));
							}
							//取消并清空本地mTimerTask
							if(null!=mTimerTask){
								mTimerTask.cancel();
								mTimerTask=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimerTask："+String.valueOf(mTimerTask));
							}
							mTime1.cancel();
							mgenerate.setEnabled(true);
							mgenerate.setText("生成购物码(1分钟有效)");
							mgenerate1.setEnabled(true);
							mgenerate1.setText(str_wx+"归还ok!快递码");
							mgenerate2.setEnabled(true);
							mgenerate2.setText("生成餐盒码(1分钟有效)");
						}
						// The food-box branches cancel mTime2 and also leave the QR image
						// unchanged.
						if(mPayload.equals(suijicoBowl5)){
							money = Integer.parseInt(countBowl5);
							money++;
							countBowl5=String.valueOf(money);
							update();    	//更新数据库表中用户租用或归还瓢
							moneyview.setText("【购物租】"+countBag1+"次,还:"+countBag2+"次【快递租】"+countEXP3+"次,还:"+countEXP4+"次\n【餐盒租】"+countBowl5+"次,还:"+countBowl6+"次");
							wsc.disconnect();
							showText(str_wx+"餐盒租用成功，连接断开");
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");//设置日期格式
							formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							String nowTime = formatter.format(new Date());//获取当前时间
							System.out.println("获取当前日期时间:"+nowTime);
							String listStr=nowTime+str_wx+"餐盒租+1:"+countBowl5;
							addRecord(listStr);
							//取消并清空本地mTimer
							if(null!=mTimer){
								mTimer.cancel();
								mTimer=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimer："+String.valueOf(mTimer));
							}
							//取消并清空本地mTimerTask
							if(null!=mTimerTask){
								mTimerTask.cancel();
								mTimerTask=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimerTask："+String.valueOf(mTimerTask));
							}
							mTime2.cancel();
							mgenerate2.setEnabled(true);
							mgenerate2.setText(str_wx+"租用ok!生成餐盒码");
							mgenerate.setEnabled(true);
							mgenerate.setText("生成购物码(1分钟有效)");
							mgenerate1.setEnabled(true);
							mgenerate1.setText("生成快递码(1分钟有效)");
						}
						if(mPayload.equals(suijicoBowl6)){
							money = Integer.parseInt(countBowl6);
							money++;
							countBowl6=String.valueOf(money);
							update();    	//更新数据库表中用户租用或归还瓢
							moneyview.setText("【购物租】"+countBag1+"次,还:"+countBag2+"次【快递租】"+countEXP3+"次,还:"+countEXP4+"次\n【餐盒租】"+countBowl5+"次,还:"+countBowl6+"次");
							wsc.disconnect();
							showText(str_wx+"餐盒归还成功，连接断开");
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");//设置日期格式
							formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
							String nowTime = formatter.format(new Date());//获取当前时间
							System.out.println("获取当前日期时间:"+nowTime);
							String listStr=nowTime+str_wx+"餐盒还+1:"+countBowl6;
							addRecord(listStr);
							//取消并清空本地mTimer
							if(null!=mTimer){
								mTimer.cancel();
								mTimer=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimer："+String.valueOf(mTimer));
							}
							//取消并清空本地mTimerTask
							if(null!=mTimerTask){
								mTimerTask.cancel();
								mTimerTask=null;
								System.out.println("扫码关闭websocket连接后取消并清空mTimerTask："+String.valueOf(mTimerTask));
							}
							mTime2.cancel();
							mgenerate2.setEnabled(true);
							mgenerate2.setText(str_wx+"归还ok!生成餐盒码");
							mgenerate1.setEnabled(true);
							mgenerate1.setText("生成快递码(1分钟有效)");
							mgenerate.setEnabled(true);
							mgenerate.setText("生成购物码(1分钟有效)");
						}
					}

					@Override
					public void onRawTextMessage(byte[] payload) {
						System.out.println("onRawTextMessage size="+payload.length);
					}

					@Override
					public void onBinaryMessage(byte[] payload) {
						System.out.println("onBinaryMessage size="+payload.length);
					}

					@Override
					public void onClose(int code, String reason) {
						System.out.println("onClose reason="+reason);	

					}
					
				});
				
			} catch (WebSocketException e) {
				e.printStackTrace();
			}

		}
		/**
		 * Reads an image file from a filesystem path. Returns null when the file is missing, and
		 * BitmapFactory also yields null when the bytes cannot be decoded as an image.
		 */
		private Bitmap getLoacalBitmap(String url) {
			Bitmap mmbitmap =null;
		     try {
		          FileInputStream fis = new FileInputStream(url);
		          mmbitmap = BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片
		          
		          
		          return mmbitmap;
		
		     } catch (FileNotFoundException e) {
		          e.printStackTrace();
		          return null;
		     }

		}


	/**************toast显示*****************/
	private void showText(String text){
			Toast.makeText(userinf.this, text, Toast.LENGTH_SHORT).show();
		}
	
/********向服务器提交用户租用或归还点的次数：countBag1,countBag2,countEXP3,countEXP4,countBowl5,countBowl6********/
	private void update() {

		// Posts username and password as form fields to the login servlet, with username and
		// status also in the query string. The reply text is kept in isUser. Failures are only
		// printed, and the local counter stays increased either way.
		postStr = "http://"+serverIp+serverPort+"/WebLoginDemo/LoginServlet?username="+username+"&status="+status;
		System.out.println("====postStr===="+"http://"+serverIp+serverPort+"/WebLoginDemo/LoginServlet?username="+username+"&status="+status);
		
		try {
			/* 提交数据到服务器 */
			BasicHttpParams httpParams = new BasicHttpParams();	  //设置连接超时
            // Only connection setup is limited, to 3000 ms. No limit is set here for reading the
            // response.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);//定义了连接超时时间
            HttpClient httpClient = new DefaultHttpClient(httpParams);	    //构造指定了HttpParems的Client实例
			HttpPost httpPost = new HttpPost(postStr);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			// Each check compares against a different suffix, so at most one counter parameter is
			// added. When called from a success branch, exactly one is added.
			if(mPayload.equals(suijicoBag1)) {
				params.add(new BasicNameValuePair("countBag1", countBag1));
				System.out.println("去数据库更新countBag1："+countBag1);
			}
			if(mPayload.equals(suijicoBag2)) {
				params.add(new BasicNameValuePair("countBag2", countBag2));
				System.out.println("去数据库更新countBag2："+countBag2);
			}
			if(mPayload.equals(suijicoEXP3)) {
				params.add(new BasicNameValuePair("countEXP3", countEXP3));
				System.out.println("去数据库更新countEXP3："+countEXP3);
			}
			if(mPayload.equals(suijicoEXP4)) {
				params.add(new BasicNameValuePair("countEXP4", countEXP4));
				System.out.println("去数据库更新countEXP4："+countEXP4);
			}
			if(mPayload.equals(suijicoBowl5)) {
				params.add(new BasicNameValuePair("countBowl5", countBowl5));
				System.out.println("去数据库更新countBowl5："+countBowl5);
			}
			if(mPayload.equals(suijicoBowl6)) {
				params.add(new BasicNameValuePair("countBowl6", countBowl6));
				System.out.println("去数据库更新countBowl6："+countBowl6);
			}
			// The form is encoded as UTF-8 so non-ASCII field values are sent intact.
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response1 = httpClient.execute(httpPost);	//获取webserver响应后的信息	
			HttpEntity entity = response1.getEntity();
	        InputStream reader = entity.getContent();
	        isUser=ConvertStreamToString(reader);
	        System.out.println("安卓接收更新："+isUser);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
 
/*******向tomcat提交随机码************/
    public void register() {
		// Posts the current suijico as the form field code. The reply replaces isUser, and errors
		// are only printed, so the click handler goes on to connect even after a failed post.
		httpStr="http://";
		postStr = httpStr+serverIp+serverPort+"/WebLoginDemo/suijimaServlet";
		questStr= "{REGISTER:{code:'"+suijico+"'}}";
		System.out.println("====questStr===="+questStr);
		System.out.println("====postStr===="+postStr);
		try {
			BasicHttpParams httpParams = new BasicHttpParams();				//设置连接超时
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);	//定义了连接超时时间
            HttpClient httpClient = new DefaultHttpClient(httpParams);		//构造指定了HttpParems的Client实例
			HttpPost httpPost = new HttpPost(postStr);
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("code", suijico));			//把随机码上传到服务器
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response1 = httpClient.execute(httpPost);			//post请求发送对象到服务器		
			HttpEntity entity = response1.getEntity();
            InputStream reader = entity.getContent();
            isUser=ConvertStreamToString(reader);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
   
	/*将服务器返回inputstream数据，解析成字符转string*/
	public String ConvertStreamToString(InputStream is) {
		// Reads the whole stream line by line and joins the lines with no separator, so a reply
		// with the lines a and b returns ab. Decoding uses the platform default charset, and an
		// IOException in the middle of reading returns the text gathered so far.
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String result=sb.toString();
		System.out.println(result);
		return result;
	}

    

/***********生成Bitmap二维码方法***************/
    public Bitmap qr_code(String content, BarcodeFormat format) throws WriterException {   
               
               /*生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败*/
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

               /*参数类型,编码类型,生成图片宽度,生成图片高度,编码的配置参数*/
                Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
                // The character set is set explicitly because the content includes Chinese labels,
                // which need UTF-8 bytes in the code. The code is encoded directly at 400 by 400
                // and then copied into a bitmap pixel by pixel.
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                BitMatrix matrix = multiFormatWriter.encode(content, format, 400, 400, hints);
               // Width and height are read back from the matrix rather than assumed to be 400,
               // since the writer may return a larger matrix when the content needs more modules.
               int width = matrix.getWidth();
               int height = matrix.getHeight();

               /*生成成像素点*/
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                    // Pixels are stored row by row at y*width+x. Set modules become opaque black,
                    // and the rest keep the array default of 0, which in ARGB_8888 is fully
                    // transparent, so the light area shows whatever is behind the ImageView.
                    if (matrix.get(x, y)) {//get()方法表示点的位置
                              pixels[y * width + x] = Color.BLACK;
                         }
                    }
          }
               
               /*(Bitmap.Config.ARGB_8888)指定Bitmap内部像颜色信息用32位表示*/
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
               bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
               return bitmap;
     }
		/**
		 * Marks the user online by posting username, password and status=online, with username and
		 * status also in the query string, and only logs the reply. It is called from onStart, so
		 * it runs each time the screen becomes visible and blocks that callback on the network.
		 */
		private void LogOnline() {
			postStr = "http://"+serverIp+serverPort+"/WebLoginDemo/LoginServlet?username="+username+"&status=online";
			System.out.println("====postStr===="+postStr);
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
	            HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(postStr);
	            List<BasicNameValuePair> params = new ArrayList<>();	    
	            params.add(new BasicNameValuePair("username", username));
	            params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("status", "online"));
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response1 = httpClient.execute(httpPost);			
				HttpEntity entity = response1.getEntity();
	            InputStream reader = entity.getContent();
	            String isOnline=ConvertStreamToString(reader);
	            Log.e("服务器回传信息：",isOnline);

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		/**
		 * Posts an off status with the credentials as form fields only. It runs from onStop and
		 * again from onDestroy, so finishing the screen sends it twice.
		 */
		private void LogOff() {
			postStr = "http://"+serverIp+serverPort+"/WebLoginDemo/LoginServlet";
			System.out.println("====postStr===="+postStr);
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
	            HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost(postStr);
	            List<BasicNameValuePair> params = new ArrayList<>();
	            params.add(new BasicNameValuePair("username", username));
	            params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("status", "off"));
				httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse response1 = httpClient.execute(httpPost);			
				HttpEntity entity = response1.getEntity();
	            InputStream reader = entity.getContent();
	            String isOnline=ConvertStreamToString(reader);
	            Log.e("服务器回传信息：",isOnline);

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		/**
		 * The public method with a single View parameter matches the signature Android requires
		 * for a click handler named in a layout's onClick attribute. Finishing runs onStop and
		 * onDestroy, which post the off-line status.
		 */
		public void back_to_login(View v) {
			finish();//退出当前界面
		}
		
		/**********生命周期******/
		@Override
		protected void onRestart() {
			super.onRestart();
			System.out.println("userinf---------onRestart-----------");
		}
		@Override
		protected void onStart() {
			super.onStart();
			System.out.println("userinf----------onStart----------");
			LogOnline();
		}	  
		@Override
		protected void onResume() {
			super.onResume();
			System.out.println("userinf----------onResume----------");

		}	 
		@Override
		protected void onPause() {
			super.onPause();
			System.out.println("userinf------------onPause-----------");

		}	 
		@Override
		protected void onStop() {
			super.onStop();
			System.out.println("userinf------------onStop-------------");
			LogOff();
		}
		@Override  
		protected void onDestroy() {  
			// The socket is closed before super.onDestroy, and LogOff runs last.
			wsc.disconnect();
			super.onDestroy();
			System.out.println("-userinf-----------onDestroy-------------");
			LogOff();
		}	
		
		/*********************设置倒计时60s**********************/
		class CountDownTime extends CountDownTimer {
			 /*  
		     * millisInFuture    总时间（毫秒）
		     * countDownInterval  每次减去的间隔（毫秒）
		     */  
			
			public CountDownTime(long millisInFuture, long countDownInterval) {
				// Instances are created in onCreate with 60000 ms and 1000 ms, and each call to
				// start restarts the count from the full minute.
				super(millisInFuture, countDownInterval);

			}
			
			/**
			 * Re-enables all three buttons and shows the placeholder image. The length of suijico
			 * picks which button reports that its code has expired, and a length other than 6, 9
			 * or 10 changes no button.
			 */
			@Override 
			public void onFinish() {		
				((ImageView)mPopView.findViewById(R.id.img_only)).setImageResource(img_xcx[1]);
				int length=suijico.length();
				if(length==6){
					mgenerate.setEnabled(true);
					mgenerate.setText("购物码已失效,请重新生成");
					mgenerate1.setEnabled(true);
					mgenerate1.setText("生成快递码(1分钟有效)");
					mgenerate2.setEnabled(true);
					mgenerate2.setText("生成餐盒码(1分钟有效)");

				}
				if(length==9){
					mgenerate.setEnabled(true);
					mgenerate.setText("生成购物码(1分钟有效)");
					mgenerate1.setEnabled(true);
					mgenerate1.setText("快递码已失效,请重新生成");
					mgenerate2.setEnabled(true);
					mgenerate2.setText("生成餐盒码(1分钟有效)");
				}
				if(length==10){
					mgenerate.setEnabled(true);
					mgenerate.setText("生成购物码(1分钟有效)");
					mgenerate1.setEnabled(true);
					mgenerate1.setText("生成快递码(1分钟有效)");
					mgenerate2.setEnabled(true);
					mgenerate2.setText("餐盒码已失效,请重新生成");
				}
			}  
			/**
			 * Disables all three buttons while any code is counting down and shows whole seconds
			 * left, for example 42700 ms remaining as 42. The button of the active kind, chosen by
			 * suijico's length, carries the longer expiry text.
			 */
			@Override
			public void onTick(long millisUntilFinished) {
				int length=suijico.length();
				if(length==6){
					mgenerate.setEnabled(false);				//更新启用状态
					mgenerate.setText("购物码"+millisUntilFinished / 1000 +"秒后失效");			//动态显示倒计时
					mgenerate1.setEnabled(false);				//更新启用状态
					mgenerate1.setText(millisUntilFinished / 1000+"秒");			//动态显示倒计时
					mgenerate2.setEnabled(false);				//更新启用状态
					mgenerate2.setText(millisUntilFinished / 1000+"秒");			//动态显示倒计时

				}
				if(length==9){
					mgenerate.setEnabled(false);
					mgenerate.setText(millisUntilFinished / 1000+"秒");
					mgenerate1.setEnabled(false);
					mgenerate1.setText("快递码"+millisUntilFinished / 1000 +"秒后失效");
					mgenerate2.setEnabled(false);				//更新启用状态
					mgenerate2.setText(millisUntilFinished / 1000+"秒");			//动态显示倒计时

				}
				if(length==10){
					mgenerate.setEnabled(false);
					mgenerate.setText(millisUntilFinished / 1000+"秒");
					mgenerate1.setEnabled(false);
					mgenerate1.setText(millisUntilFinished / 1000+"秒");
					mgenerate2.setEnabled(false);
					mgenerate2.setText("餐盒码"+millisUntilFinished / 1000 +"秒后失效");

				}
			}		    
		}
}
