/*
 * Tests AdRequestHandler against a StubAdServer that setUp starts and points SdkConfig.adServerUrl
 * at, and that tearDown stops. request turns the handler's asynchronous callback into a status and
 * object pair by waiting on a latch. The tests check the posted body and answer for each
 * RequestType, the error code for each failing site, and the device-info body built from shadowed
 * StatFs figures.
 */
package com.inmobi.androidsdk.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.StatFs;

import com.inmobi.androidsdk.AdErrorCode;
import com.inmobi.androidsdk.StubAdServer;
import com.inmobi.androidsdk.util.AdRequestParams;
import com.inmobi.androidsdk.util.AdResponse;
import com.inmobi.androidsdk.util.SdkConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class AdRequestHandlerTest {
	private StubAdServer server;
	private final AdRequestParams params = new AdRequestParams();

	@Before
	public void setUp() throws Exception {
		server = new StubAdServer(0);
		SdkConfig.adServerUrl = server.url();
		// The ad id is part of the posted body; the click answer echoes it back.
		params.adId = "site1-banner";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Object[] request(String site, RequestType type) throws InterruptedException {
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		new AdRequestHandler(site).request(params, type, (status, obj) -> {
			result[0] = status;
			result[1] = obj;
			done.countDown();
		});
		// Fails the test if the callback does not arrive within 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return result;
	}

	@Test
	public void eachTypeReachesTheServerWithItsBodyAndGetsItsAnswer() throws Exception {
		// Indexed by type.ordinal(), so this order must follow RequestType's declaration order.
		String[] answers = {"banner ad for site1", "interstitial ad for site1", "ack deviceinfo internal=",
				"ack click site1-banner"};
		for (RequestType type : RequestType.values()) {
			Object[] result = request("site1", type);
			assertEquals(RequestBuilder.buildPostBody(params, type), server.lastBody);
			assertEquals(0, result[0]);
			assertTrue(((AdResponse) result[1]).getContent().contains(answers[type.ordinal()]));
		}
	}

	@Test
	public void failuresGiveStatusOneWithTheirErrorCode() throws Exception {
		// The site name picks the failure the stub answers with; a failure is status 1 paired with
		// its AdErrorCode.
		assertArrayEquals(new Object[] {1, AdErrorCode.NO_FILL}, request("nofill", RequestType.AdRequest));
		assertArrayEquals(new Object[] {1, AdErrorCode.INVALID_REQUEST}, request("", RequestType.AdRequest));
		assertArrayEquals(new Object[] {1, AdErrorCode.INTERNAL_ERROR}, request("error", RequestType.AdRequest));
		// With the server stopped, the next request cannot connect and must come back as
		// NETWORK_ERROR.
		server.stop();
		assertArrayEquals(new Object[] {1, AdErrorCode.NETWORK_ERROR}, request("site1", RequestType.AdRequest));
	}

	@Test
	public void deviceInfoCarriesTheStorageStatFsReports() {
		// The expected sizes are read back through StatFs rather than written out, and >> 30 turns
		// bytes into whole gigabytes, rounding down.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 3 << 18, 0, 0);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 0, 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StatFs data = new StatFs(Environment.getDataDirectory().getPath());
		StatFs external = new StatFs(Environment.getExternalStorageDirectory().getPath());
		String body = "action=deviceinfo&storage-internal=" + (data.getBlockCountLong() * data.getBlockSizeLong() >> 30)
				+ "+GB&storage-external=";
		assertEquals(body + (external.getBlockCountLong() * external.getBlockSizeLong() >> 30) + "+GB",
				RequestBuilder.buildPostBody(params, RequestType.DeviceInfoUpload));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted external storage is reported as -1+B instead of a size.
		assertEquals(body + "-1+B", RequestBuilder.buildPostBody(params, RequestType.DeviceInfoUpload));
	}
}
