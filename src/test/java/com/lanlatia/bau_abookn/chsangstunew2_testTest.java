/*
 * Drives the survey screen chsangstunew2_test under Robolectric against a local SchoolServer. The
 * tests cover opening with location off, a scan that uploads every advertisement it hears, and a
 * scan that hears none. They set no student or class, and they reuse chsangstunew2Test's static
 * helpers to advance the looper and to poll for the upload.
 */
package com.lanlatia.bau_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The beacon survey screen, opened as the launcher opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class chsangstunew2_testTest {
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * A new server for each test, so research starts empty.
	 */
	SchoolServer server = new SchoolServer();

	@Before
	public void setUp() throws Exception {
		server.start(URI.create(Xidstory_main.MainURL(app, "")).getPort());
		Xidstory_main.myCookieStoremain = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void opensReadyWithTheLocationDialog() {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// setup runs the full start-up, so the dialog exists once it returns.
		chsangstunew2_test screen = Robolectric.buildActivity(chsangstunew2_test.class).setup().get();
		assertTrue(screen.pbutton.isEnabled());
		assertEquals(app.getString(R.string.chmsg_str14), screen.maintext2.getText().toString());
		assertNotNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void scanUploadsEveryBeaconSeen() throws Exception {
		chsangstunew2_test screen = Robolectric.buildActivity(chsangstunew2_test.class).setup().get();
		// checkedPerformClick fails unless the button can be clicked, so it also checks that the
		// button starts enabled.
		assertTrue(shadowOf(screen.pbutton).checkedPerformClick());
		LaunchScreen.deliver(LaunchScreen.advertisement("AAAD9DCA-8934-4993-8B1A-6155C4975B21", 1203, 3501));
		// Minor 65535 is written as the short -1. The expected upload shows 65535, so the screen
		// reads the minor unsigned.
		LaunchScreen.deliver(LaunchScreen.advertisement("11111111-2222-3333-4444-555555555555", 7, 65535));
		chsangstunew2Test.scanPeriodPasses();
		// A single upload covers the whole scan and is sent once the period ends. It lists each
		// beacon heard, in order, as UUID:major:minor: after the prefix.
		chsangstunew2Test.await(() -> server.research.size() == 1);
		assertEquals("no search...AAAD9DCA-8934-4993-8B1A-6155C4975B21:1203:3501:11111111-2222-3333-4444-555555555555:7:65535:",
				server.research.get(0)[1]);
	}

	@Test
	public void scanWithNoBeaconShowsTheErrorAndAllowsAnotherTry() throws Exception {
		chsangstunew2_test screen = Robolectric.buildActivity(chsangstunew2_test.class).setup().get();
		assertTrue(shadowOf(screen.pbutton).checkedPerformClick());
		chsangstunew2Test.scanPeriodPasses();
		assertSame(screen.check_round_error, ((BitmapDrawable) screen.aniimage.getDrawable()).getBitmap());
		assertEquals(app.getString(R.string.chmsg_str12), screen.maintext2.getText().toString());
		assertTrue(screen.pbutton.isEnabled());

		// A second try without the permission and with Bluetooth off starts no scan, but the
		// button stays enabled for yet another try.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertTrue(shadowOf(screen.pbutton).checkedPerformClick());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.pbutton.isEnabled());
	}
}
