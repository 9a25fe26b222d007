package com.lanlatia.bau_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one screen of the app under Robolectric, which plays Android's part here (host, Bluetooth
 * radio, database), and does what the timetable screen, the sign-in and the phone would do, no
 * more. Kept out of the default test run; the school's server is SchoolServer, started first:
 *   mvn -q test -Dtest=LaunchScreen [-Dscreen=chsangstunew2_test] [-Dstart=HHmm -Dend=HHmm]
 *       [-Dclick=true] [-Dbeacon=UUID:major:minor] [-Dxidid= -Ddid= -Dsclass= -Ddetail= ...]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {
	@Test
	public void launch() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Xidstory_main.xidid = System.getProperty("xidid", "20231234");
		Xidstory_main.did = System.getProperty("did", "device-01");
		Activity screen;
		if ("chsangstunew2_test".equals(System.getProperty("screen"))) {
			screen = Robolectric.buildActivity(chsangstunew2_test.class).setup().get();
		} else {
			String sclass = System.getProperty("sclass", "CS101-01-777");
			String start = System.getProperty("start", new SimpleDateFormat("HHmm", Locale.KOREA).format(new Date()));
			storeClass(app, sclass, start, System.getProperty("end", "2359"));
			screen = Robolectric.buildActivity(chsangstunew2.class, classIntent(app, sclass,
					System.getProperty("detail", "0,0,0,100,7,0,0,0,0,0,0"))).setup().get();
		}
		settle();
		if (Boolean.getBoolean("click")) {
			screen.findViewById(R.id.pbutton).performClick();
		}
		String beacon = System.getProperty("beacon");
		if (beacon != null) {
			String[] b = beacon.split(":");
			deliver(advertisement(b[0], Integer.parseInt(b[1]), Integer.parseInt(b[2])));
		}
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		settle();
		for (int id : new int[] { R.id.memtexta1, R.id.memtexta2, R.id.memtexta3, R.id.memtexta4 }) {
			System.out.println(app.getResources().getResourceEntryName(id) + ": " + ((TextView) screen.findViewById(id)).getText());
		}
		Button pbutton = screen.findViewById(R.id.pbutton);
		System.out.println("pbutton: " + pbutton.getText() + (pbutton.isEnabled() ? " (enabled)" : " (disabled)"));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	/** The class row that the timetable screen keeps in xid_menu: sclass's code without its last part. */
	static void storeClass(Context context, String sclass, String start, String end) {
		SQLiteDatabase db = context.openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
		db.execSQL("create table if not exists roll_book_subject_stu(sun INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "scode TEXT,sstarttime TEXT,sendtime TEXT,sgubun TEXT)");
		db.execSQL("insert into roll_book_subject_stu(scode,sstarttime,sendtime,sgubun) values(?,?,?,'rollbook')",
				new Object[] { sclass.substring(0, sclass.lastIndexOf('-')), start, end });
		db.close();
	}

	/** The Intent that opens chsangstunew2 for one class, with the week info num of sclass. */
	static Intent classIntent(Context context, String sclass, String detail) {
		Intent intent = new Intent(context, chsangstunew2.class);
		intent.putExtra("classid", System.getProperty("classid", "CS101-01"));
		intent.putExtra("classname", System.getProperty("classname", "자료구조"));
		intent.putExtra("timet", System.getProperty("timet", "월 09:00~10:15"));
		intent.putExtra("sclass", new String[] { sclass });
		intent.putExtra("stime", new String[] { System.getProperty("stime", "0900") });
		intent.putExtra("policy", System.getProperty("policy", "1"));
		intent.putExtra("detail", detail);
		intent.putExtra("rnolist", new ArrayList<>(Arrays.asList(sclass.substring(sclass.lastIndexOf('-') + 1))));
		return intent;
	}

	/** An iBeacon advertisement record as the radio hands it to a scan. */
	static byte[] advertisement(String uuid, int major, int minor) {
		UUID u = UUID.fromString(uuid);
		return ByteBuffer.allocate(30).put(new byte[] { 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 })
				.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) -59).array();
	}

	/** Hands one advertisement to every LE scan running on the phone's adapter. */
	static void deliver(byte[] record) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
		}
	}

	/** Lets the server's replies reach the screen: the main looper runs what they post for a second. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
