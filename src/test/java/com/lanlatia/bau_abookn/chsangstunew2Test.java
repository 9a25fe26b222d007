/*
 * Drives the attendance screen chsangstunew2 through Robolectric against a local SchoolServer. The
 * tests check how status replies, beacon advertisements, permissions and the location setting
 * change the screen's text, button, image and scanning. Most tests store the class row, build the
 * screen from the class Intent and set the server's clock where a window matters. They then poll
 * the main looper until a reply has been handled. State shared with the screen sits in
 * Xidstory_main's static fields, reset before each test, and in the server's kinds map.
 */
package com.lanlatia.bau_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * chsangstunew2 opened as the launcher opens it, against the server stand-in. The class runs all
 * day (0000-2359), so the screen's own clock always allows a check; the windows of the status
 * reply are set through the server's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class chsangstunew2Test {
	/**
	 * Used with major 100, minor 7, the numbers in the detail extra. One test also sees a
	 * check-out recorded from it with 33/5540.
	 */
	static final String CLASS_BEACON = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
	/**
	 * With 1203/3501 it records a check-in, kind 5. With minor 3599 nothing is sent.
	 */
	static final String KNOWN_BEACON = "AAAD9DCA-8934-4993-8B1A-6155C4975B21";
	/**
	 * Key into server.kinds: xidid 20231234, then week info num 777, the last part of
	 * CS101-01-777.
	 */
	static final String STUDENT_WEEK = "20231234/777";

	Context app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so kinds, research and log start empty every time.
	 */
	SchoolServer server = new SchoolServer();

	@Before
	public void setUp() throws Exception {
		// The port comes from server_url, so the screen's requests reach this server. An empty
		// suffix makes MainURL return only the base address.
		server.start(URI.create(Xidstory_main.MainURL(app, "")).getPort());
		// The screens read these statics. Resetting them stops one test's student, logout time or
		// cookie store from leaking into the next.
		Xidstory_main.xidid = "20231234";
		Xidstory_main.did = "device-01";
		Xidstory_main.logouttime = 0;
		Xidstory_main.myCookieStoremain = null;
		// Without this grant the screen neither turns Bluetooth on nor scans.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The class CS101-01, week info num 777, whose beacon is major 100, minor 7. */
	Intent intent() {
		// The last part of sclass, 777, becomes the only rnolist entry.
		return LaunchScreen.classIntent(app, "CS101-01-777", "0,0,0,100,7,0,0,0,0,0,0");
	}

	chsangstunew2 open(String start, String end) {
		return open(start, end, intent());
	}

	chsangstunew2 open(String start, String end, Intent intent) {
		// Stores code CS101-01 with the given times. setup runs the activity up to resumed before
		// returning.
		LaunchScreen.storeClass(app, "CS101-01-777", start, end);
		return Robolectric.buildActivity(chsangstunew2.class, intent).setup().get();
	}

	/** The server's clock at today's hh:mm. */
	void serverAt(int hour, int minute) {
		// Only the server's time moves. serverAt(0, 10), for example, makes sTime today's date
		// followed by 001000.
		server.clock = Clock.fixed(LocalDate.now().atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
	}

	/**
	 * Tries up to 1000 rounds. Each round runs the work posted to the main looper, then sleeps so
	 * the server's thread can answer. The final assert fails the test if done never held.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static boolean scanning() {
		// The shadow adapter keeps each LE scan callback until the scan stops, so a non-empty list
		// means a scan is running.
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	static Bitmap image(chsangstunew2 screen) {
		// Images are compared by identity with check_round_suc and check_round_error.
		return ((BitmapDrawable) screen.aniimage.getDrawable()).getBitmap();
	}

	static void scanPeriodPasses() {
		// Advances the looper's fake clock by 10 s and runs whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	String text(int id) {
		return app.getString(id);
	}

	@Test
	public void opensWithTodayClassAndTimesFromTheDatabase() {
		LaunchScreen.storeClass(app, "CS101-01-777", "0000", "2359");
		// Only create runs and the looper is never idled, so these values come from the Intent and
		// the stored row, not from a server reply.
		chsangstunew2 screen = Robolectric.buildActivity(chsangstunew2.class, intent()).create().get();
		assertEquals(new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA).format(new Date()), screen.maintext1.getText().toString());
		assertEquals("자료구조", screen.maintext3.getText().toString());
		assertEquals("월 09:00~10:15", screen.maintext4.getText().toString());
		assertTrue(screen.pbutton.isEnabled());
	}

	@Test
	public void outsideTheClassTimeTheButtonIsDisabled() {
		// Twelve hours away from now is outside start-5 .. end+5 at any hour.
		String away = new SimpleDateFormat("HHmm", Locale.KOREA).format(new Date(System.currentTimeMillis() + 12 * 3600000L));
		// Start and end both equal that moment, so the screen's own window excludes now.
		LaunchScreen.storeClass(app, "CS101-01-777", away, away);
		chsangstunew2 screen = Robolectric.buildActivity(chsangstunew2.class, intent()).create().get();
		assertFalse(screen.pbutton.isEnabled());
		assertEquals(text(R.string.chmsg_str14), screen.maintext2.getText().toString());
	}

	@Test
	public void statusOfFinishedKindsIsShown() throws Exception {
		// Kinds 2 and 13 map to resource strings, and 24 to a literal text. Each pass opens a
		// fresh screen after setting the kind.
		String[][] kinds = { { "2", text(R.string.chmsg_str15) }, { "13", text(R.string.chmsg_str16) }, { "24", "\"조퇴\" 처리 되었습니다." } };
		for (String[] kind : kinds) {
			server.kinds.put(STUDENT_WEEK, kind[0]);
			chsangstunew2 screen = open("0000", "2359");
			await(() -> screen.maintext2.getText().toString().equals(kind[1]));
			assertFalse(screen.pbutton.isEnabled());
			assertSame(screen.check_round_suc, image(screen));
		}
	}

	@Test
	public void notAttendedInsideTheCheckInWindowScansByItself() throws Exception {
		// At 00:10 the server's time lies inside the check-in window of a 0000 start, so the
		// screen scans with no click.
		serverAt(0, 10);
		chsangstunew2 screen = open("0000", "2359");
		await(chsangstunew2Test::scanning);
		assertFalse(screen.pbutton.isEnabled());
	}

	@Test
	public void notAttendedOutsideTheCheckInWindowShowsTheWindowOfTheEarliestStart() throws Exception {
		// At 01:00 the time is outside every check-in window. The expected window starts at the
		// earliest start, CS101-01's 0000, and ends 25 minutes later at 00:25. CS102-01's 0030
		// start is later, so it is not used.
		serverAt(1, 0);
		Intent intent = intent();
		intent.putExtra("sclass", new String[] { "CS102-01-778", "CS101-01-777" });
		LaunchScreen.storeClass(app, "CS102-01-778", "0030", "2359");
		chsangstunew2 screen = open("0000", "1200", intent);
		await(() -> screen.maintext2.getText().toString().equals(text(R.string.chmsg_str14) + "\n(00:00~00:25)"));
		assertFalse(scanning());
	}

	@Test
	public void checkedInInsideTheCheckOutWindowScansForCheckOut() throws Exception {
		server.kinds.put(STUDENT_WEEK, "5");
		serverAt(23, 40);
		chsangstunew2 screen = open("0000", "2359");
		await(chsangstunew2Test::scanning);
		// Kind 5 counts as checked in, so the button now offers check-out.
		assertEquals("퇴실체크", screen.pbutton.getText().toString());
	}

	@Test
	public void checkedInOutsideTheCheckOutWindowShowsTheWindowOfTheLatestEnd() throws Exception {
		// Kind 35 also counts as checked in. The expected window ends at the latest end, 2359, and
		// starts 25 minutes earlier at 23:34, not at CS102-01's 1200 end.
		server.kinds.put(STUDENT_WEEK, "35");
		serverAt(12, 0);
		Intent intent = intent();
		intent.putExtra("sclass", new String[] { "CS101-01-777", "CS102-01-778" });
		LaunchScreen.storeClass(app, "CS102-01-778", "0030", "1200");
		chsangstunew2 screen = open("0000", "2359", intent);
		await(() -> screen.maintext2.getText().toString().equals(text(R.string.chmsg_str19) + "\n(23:34~23:59)"));
		assertFalse(scanning());
	}

	@Test
	public void noLoginOpensTheLoginScreenOnceIn10Seconds() throws Exception {
		// With no student the server finds duser_id empty and answers NoLogin.
		Xidstory_main.xidid = null;
		open("0000", "2359");
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(loginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("prelogin", login.getStringExtra("mode"));

		// The second screen also gets NoLogin, giving two log lines. It opens no sign-in screen
		// because it falls within 10 seconds of the first.
		open("0000", "2359");
		await(() -> server.log.size() == 2);
		LaunchScreen.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void unreachableServerShowsAToastAndCloses() throws Exception {
		// Stopped, so the status request cannot connect.
		server.stop();
		chsangstunew2 screen = open("0000", "2359");
		await(screen::isFinishing);
		assertEquals(text(R.string.all_message1), ShadowToast.getTextOfLatestToast());
		// Restarted so that tearDown has a running server to stop.
		server.start(URI.create(Xidstory_main.MainURL(app, "")).getPort());
	}

	@Test
	public void checkButtonSwitchesBluetoothOnAndScans() throws Exception {
		serverAt(0, 10);
		chsangstunew2 screen = open("0000", "2359");
		await(chsangstunew2Test::scanning);
		// Lets the automatic scan run out first, so the click below has to start a new one.
		scanPeriodPasses();
		// Turned off, so the click must switch Bluetooth on before it scans.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertTrue(shadowOf(screen.pbutton).checkedPerformClick());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(scanning());
		assertFalse(screen.pbutton.isEnabled());
		assertEquals("출석체크중입니다.", screen.maintext2.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotSame(screen.check_round_error, image(screen));
	}

	@Test
	public void withoutBluetoothConnectBluetoothStaysOffAndNoScanStarts() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		serverAt(0, 10);
		chsangstunew2 screen = open("0000", "2359");
		// Only the status request is expected. settle then lets the screen handle its reply before
		// the assertions.
		await(() -> server.log.size() == 1);
		LaunchScreen.settle();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(scanning());
		assertEquals(text(R.string.chmsg_str12), screen.maintext2.getText().toString());
		// The click is accepted but starts nothing, leaving the button enabled and the error image
		// shown.
		assertTrue(shadowOf(screen.pbutton).checkedPerformClick());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(scanning());
		assertTrue(screen.pbutton.isEnabled());
		assertSame(screen.check_round_error, image(screen));
	}

	@Test
	public void classBeaconChecksTheStudentIn() throws Exception {
		serverAt(0, 10);
		chsangstunew2 screen = open("0000", "2359");
		await(chsangstunew2Test::scanning);
		// deliver calls the callbacks synchronously, so the image and text change at once. The
		// success toast waits for the server's answer to the upload.
		LaunchScreen.deliver(LaunchScreen.advertisement(CLASS_BEACON, 100, 7));
		assertSame(screen.check_round_suc, image(screen));
		assertEquals(text(R.string.chmsg_str15), screen.maintext2.getText().toString());
		await(() -> text(R.string.chmsg_str20).equals(ShadowToast.getTextOfLatestToast()));
		// The server stored kind 2 for week 777 from the attendResultList it received.
		assertEquals("2", server.kinds.get(STUDENT_WEEK));
		assertFalse(scanning());
	}

	@Test
	public void knownBeaconSendsCheckInThenCheckOut() throws Exception {
		serverAt(0, 10);
		open("0000", "2359");
		await(chsangstunew2Test::scanning);
		LaunchScreen.deliver(LaunchScreen.advertisement(KNOWN_BEACON, 1203, 3501));
		await(() -> "5".equals(server.kinds.get(STUDENT_WEEK)));

		// At 23:40, the kind 5 recorded above puts the new screen in its check-out window.
		serverAt(23, 40);
		open("0000", "2359");
		await(chsangstunew2Test::scanning);
		LaunchScreen.deliver(LaunchScreen.advertisement(CLASS_BEACON, 33, 5540));
		await(() -> "2".equals(server.kinds.get(STUDENT_WEEK)));
	}

	@Test
	public void noBeaconWithin10SecondsShowsTheError() throws Exception {
		serverAt(0, 10);
		chsangstunew2 screen = open("0000", "2359");
		await(chsangstunew2Test::scanning);
		scanPeriodPasses();
		assertSame(screen.check_round_error, image(screen));
		assertEquals(text(R.string.chmsg_str12), screen.maintext2.getText().toString());
		assertTrue(screen.pbutton.isEnabled());
		assertFalse(scanning());
	}

	@Test
	public void otherBeaconsAndShortRecordsSendNothing() throws Exception {
		serverAt(0, 10);
		chsangstunew2 screen = open("0000", "2359");
		await(chsangstunew2Test::scanning);
		// Three records: an unknown UUID, the known UUID with a minor it does not accept, and the
		// class beacon cut from 30 to 28 bytes. The cut drops the minor's low byte (index 28) and
		// the power byte (index 29).
		LaunchScreen.deliver(LaunchScreen.advertisement("11111111-2222-3333-4444-555555555555", 100, 7));
		LaunchScreen.deliver(LaunchScreen.advertisement(KNOWN_BEACON, 1203, 3599));
		byte[] record = LaunchScreen.advertisement(CLASS_BEACON, 100, 7);
		LaunchScreen.deliver(Arrays.copyOf(record, 28));
		assertTrue(scanning());
		scanPeriodPasses();
		LaunchScreen.settle();
		// Only the status request reached the server.
		assertEquals(1, server.log.size());
		assertSame(screen.check_round_error, image(screen));
	}

	@Test
	public void replyOtherThanOkAfterABeaconShowsTheError() throws Exception {
		serverAt(0, 10);
		Intent intent = intent();
		// With an empty rnolist the upload carries no entries, and the server answers NoResult to
		// an empty or missing attendResultList.
		intent.putExtra("rnolist", new ArrayList<String>());
		chsangstunew2 screen = open("0000", "2359", intent);
		await(chsangstunew2Test::scanning);
		LaunchScreen.deliver(LaunchScreen.advertisement(CLASS_BEACON, 100, 7));
		await(() -> screen.check_round_error == image(screen));
		assertEquals(text(R.string.chmsg_str12), screen.maintext2.getText().toString());
	}

	@Test
	public void locationOffShowsADialogThatOpensLocationSettings() {
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS off makes the screen show its dialog during setup.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		chsangstunew2 screen = open("0000", "2359");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
	}

	@Test
	public void backButtonClosesTheScreen() {
		chsangstunew2 screen = open("0000", "2359");
		screen.backbutton.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void savedCookiesAreRestoredAndSent() throws Exception {
		BasicClientCookie cookie = new BasicClientCookie("JSESSIONID", "abc123");
		cookie.setDomain("localhost");
		cookie.setPath("/");
		// PersistentCookieStore saves to the app's preferences. myCookieStoremain is null from
		// setUp, so the cookie can reach the request only by being read back from the device.
		new PersistentCookieStore(app).addCookie(cookie);
		open("0000", "2359");
		await(() -> server.log.size() == 1);
		// The log line doubles as the failure message, showing what was actually sent.
		assertTrue(server.log.get(0), server.log.get(0).contains("Cookie: JSESSIONID=abc123"));
	}
}
