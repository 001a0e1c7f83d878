/*
 * Downloads an update APK through the system DownloadManager and opens the package installer when
 * the download finishes. onStartCommand takes the URL from the "updateurl2" extra. initDownManager
 * then enqueues the request into the app's external Downloads folder and registers
 * DownloadCompleteReceiver for completion broadcasts. The receiver looks up the finished download
 * by id and, if its status is successful, starts an ACTION_VIEW intent for the local file, while
 * onDestroy unregisters the receiver.
 */
package cymetra.huawei;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class UpdataService extends Service {
	/**
	 * Replaced on each start command; initDownManager parses whatever value it holds at that
	 * moment.
	 */
	private String UPDATE_url = "";
	/**
	 * Kept in a field because the receiver must query the finished download through the same
	 * manager.
	 */
	DownloadManager manager;
	DownloadCompleteReceiver receiver;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UPDATE_url = intent.getStringExtra("updateurl2"); // 获取下载地址
		System.out.println("调用下载,获取APP下载地址UPDATE_url:" + UPDATE_url);
		initDownManager();
		return START_NOT_STICKY; // 进程被杀后不以空intent重启
	}

	private void initDownManager() { // 开始下载
		System.out.println("开始下载");
		manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		receiver = new DownloadCompleteReceiver();
		// 设置下载地址
		DownloadManager.Request down = new DownloadManager.Request(Uri.parse(UPDATE_url));
		// 设置允许使用的网络类型，这里是移动网络和wifi都可以
		down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		// Shows progress in the notification bar and keeps the notification after completion.
		down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		down.setTitle("【晶量回收】更新下载");
		down.setDescription("正在下载，完成后请点击安装");

		down.setVisibleInDownloadsUi(true); // 通过软件下载列表提示下载状态
		down.allowScanningByMediaScanner(); // 是否允许系统媒体库扫描到本次下载的文件
		// 设置文件类型
		down.setMimeType("application/vnd.android.package-archive");
		down.setVisibleInDownloadsUi(true);
		// 相当于得到了存储卡的专属Download缓存目录
		down.setDestinationInExternalFilesDir(UpdataService.this,
				Environment.DIRECTORY_DOWNLOADS, "Jleno.apk");
		// 将下载请求加入下载队列
		manager.enqueue(down);
		// Registered after enqueueing; the receiver reads the download id from each broadcast
		// rather than keeping the id returned by enqueue.
		registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	class DownloadCompleteReceiver extends BroadcastReceiver {
		// 监听下载完成后打开安装界面
		@Override
		public void onReceive(Context context, Intent intent) {
			// extra_download_id 下载项的id
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// -1 is the fallback id when the broadcast carries no EXTRA_DOWNLOAD_ID.
				long downId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				System.out.println("获取下载的文件id:" + downId);
				Toast.makeText(context, "最新版【晶量回收】下载已完成，请点击安装！",
						Toast.LENGTH_SHORT).show();
				DownloadManager.Query myDownLoadquery = new DownloadManager.Query();
				myDownLoadquery.setFilterById(downId);
				Cursor cur = manager.query(myDownLoadquery);
				if (cur != null) {
					try {
						if (cur.moveToFirst()) {
							String fileUri = cur.getString(cur
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
							// Only STATUS_SUCCESSFUL is handled; any other status falls through
							// the switch and the cursor is simply closed.
							int status = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                           switch (status) {
                           case DownloadManager.STATUS_SUCCESSFUL:
                        	   Uri downloadFileUri = Uri.fromFile(new File(fileUri));
                        	   if (downloadFileUri != null) {
                        		   Intent intentd = new Intent(Intent.ACTION_VIEW);
                        		   // NEW_TASK is required because the activity is started from a
                        		   // receiver context rather than from an activity.
                        		   intentd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        		   intentd.setDataAndType(downloadFileUri,
                        				   "application/vnd.android.package-archive");
                        		   intentd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        		   context.startActivity(intentd);
                        	   }
                        	   break;
                           }
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Closed in finally so the cursor is released even when reading a column
						// throws.
						cur.close();
					}
				}
			}
		}

		private void installAPK(Uri uri) {
			System.out.println("开始安装apk");
			Intent intent = new Intent();
			// 设置动作
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// 设置文件类型
			intent.setType("application/vnd.android.package-archive");
			// 设置数据的路径
			intent.setData(uri);
			// 指定路径和文件类型
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent); // 开始安装
			System.out.println("开始安装apk1");
		}

		// 下载后的apk安装使用
		private void installApk(Context context, long downloadId) {
			System.out.println("开始安装apk");
			Intent install = new Intent(Intent.ACTION_VIEW);
			// 获取下载文件的Uri
			Uri downloadFileUri = manager.getUriForDownloadedFile(downloadId);
			if (downloadFileUri != null) {
				Log.d("下载管理：", downloadFileUri.toString());
				install.setDataAndType(downloadFileUri,
						"application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(install);
			} else {
				Log.e("下载管理出错：", "download error");
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("对象绑定");
		// Returning null makes the service start-only; binding to it yields no interface.
		return null;
	}

	@Override
	public void onDestroy() {
		System.out.println("注销下载广播");
		// receiver stays null when initDownManager never ran, so only a registered receiver is
		// unregistered.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

}
