package com.inmobi.androidsdk;

import android.os.Environment;

import com.inmobi.androidsdk.request.AdRequestHandler;
import com.inmobi.androidsdk.request.RequestType;
import com.inmobi.androidsdk.util.AdRequestParams;
import com.inmobi.androidsdk.util.AdResponse;
import com.inmobi.androidsdk.util.SdkConfig;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Example, run under Robolectric: starts StubAdServer, points SdkConfig at it and makes a request
 * of each type for site "demo" (a device of 4 GB internal and 1 GB external storage), then ad
 * requests for the sites that fail and one after the server has stopped, printing what the
 * listener receives.
 */
@RunWith(RobolectricTestRunner.class)
public final class AdRequestExample {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AdRequestExample.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 0, 0);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 0, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubAdServer server = new StubAdServer(0);
		SdkConfig.adServerUrl = server.url();
		AdRequestParams params = new AdRequestParams();
		params.adId = "demo-banner";
		for (RequestType type : RequestType.values())
			request("demo", params, type);
		for (String site : new String[] {"", "nofill", "error"})
			request(site, params, RequestType.AdRequest);
		server.stop();
		request("demo", params, RequestType.AdRequest);
	}

	private static void request(String site, AdRequestParams params, RequestType type) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		new AdRequestHandler(site).request(params, type, (status, obj) -> {
			System.out.println("site \"" + site + "\", " + type + ": status " + status + ", "
					+ (obj instanceof AdResponse ? ((AdResponse) obj).getContent() : obj));
			done.countDown();
		});
		done.await();
	}
}
