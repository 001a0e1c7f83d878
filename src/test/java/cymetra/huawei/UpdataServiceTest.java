/*
 * Tests UpdataService on its own, with no server. Started with an "updateurl2" extra, it must
 * return START_NOT_STICKY and enqueue exactly one DownloadManager request for that URL, titled as
 * an update download, typed as an APK and saved as Download/Jleno.apk. After a successful
 * completion broadcast it must show a toast and start an ACTION_VIEW installer Intent for the APK
 * type. Destroying it must leave no broadcast receiver registered.
 */
package cymetra.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdataServiceTest {

	@Test
	public void downloadsTheUpdateAndOpensTheInstaller() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<UpdataService> controller = Robolectric.buildService(UpdataService.class,
				new Intent(app, UpdataService.class).putExtra("updateurl2", "http://www.rental.example/new.apk"));
		// not sticky: a restart after the process is killed would bring no intent
		assertEquals(Service.START_NOT_STICKY, controller.create().get().onStartCommand(controller.getIntent(), 0, 1));
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals("http://www.rental.example/new.apk", request.getUri().toString());
		assertTrue(request.getTitle().toString().endsWith("更新下载"));
		assertEquals("application/vnd.android.package-archive", request.getMimeType());
		assertTrue(request.getDestination().getPath().endsWith("/Download/Jleno.apk"));

		// The request is marked successful first, then completion is broadcast with id 0, the same
		// index that getRequest(0) used for the only request.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		// The completion receiver runs on the main looper, so the looper is idled to deliver the
		// broadcast before the toast and the started Intent are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("下载已完成"));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		controller.destroy();
		// An empty receiver list after destroy shows that the service unregisters its completion
		// receiver when it is destroyed.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}
}
