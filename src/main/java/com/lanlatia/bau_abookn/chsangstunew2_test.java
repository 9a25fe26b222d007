/*
 * Runs a student attendance screen that scans for Bluetooth LE beacons for SCAN_PERIOD and talks
 * to the attendance server. A scan starts from the pbutton handler, from getchchk2 (run on each
 * onResume) or from two of getchchk's attendance-kind branches. Each start runs the same steps:
 * the anihandler loop cycles loading frames every 50 ms, Bluetooth is switched on if it is off,
 * scanLeDevice(true) starts the scan, and bthandler is queued to fire after SCAN_PERIOD. While the
 * scan runs, mLeScanCallback appends each beacon-shaped record to param2 and sets chkchul.
 * bthandler then stops the scan and the animation, posts param2 through sendbclist and resets it.
 * Most state is held in static fields, so values such as chkchul, twocnt, anicount and the shared
 * toast outlive a single instance of this screen.
 */
package com.lanlatia.bau_abookn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.util.Calendar;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class chsangstunew2_test extends Activity {

    int val=0;
    /**
     * Three status images, decoded once in onCreate and swapped into aniimage: check_round_no for
     * the idle or not-yet-attended state, check_round_suc for a recorded attendance kind, and
     * check_round_error when a scan or request gives nothing usable.
     */
    Bitmap check_round_no = null;
    Bitmap check_round_suc = null;
    Bitmap check_round_error = null;

    static String dgubun = "";
    static int bcnt = 0;
    static String timet = "";
    static int twochk = 0;
    /**
     * Set by getchchk and getchchk2 from the attendance kind. It is 0 for the not-yet-attended
     * kinds, 1 while the exit-check scan runs, and 2 once kinds 2/3/4 (and their 1x, 2x or 92
     * variants) come back.
     */
    static int twocnt = 0;
    /**
     * Class start and end as four-character HHmm strings. getchchk cuts them with substring(0,2)
     * and substring(2,4), so "0930" becomes 09:30:00 on today's date. A value shorter than four
     * characters throws in that code.
     */
    static String starttime = "0000";
    static String endtime = "0000";

    /**
     * Index of the next loading frame, from 0 to 23. It is static, so the animation resumes at the
     * frame where it last stopped.
     */
    static int anicount = 0;
    /**
     * Reset to 0 before every scan and set to 1 by mLeScanCallback when a beacon record is parsed.
     * bthandler reads 0 as "nothing found" and shows the error state.
     */
    static int chkchul = 0;
    static String rno;
    static String detail;
    static String classid;
    static String classname;
    static String policy;
    static String[] sclasslist = null;
    static String[] stimelist = null;
    /**
     * Sent as drno in the getchchk request body.
     */
    static String chkswin = "";
    /**
     * Only the value 1 lets getchchk and getchchk2 start a scan. Any other value just shows
     * chmsg_str14.
     */
    static int timechk = 0;
    static String logstr = "";

    static Toast toast = null;

    ImageView aniimage;
    /**
     * sendchk turns each entry into one attendResultList element that carries the same mode value.
     */
    static ArrayList<String> grnoList = new ArrayList<String>(); // Array 생성
    Button backbutton;
    TextView maintext1;
    TextView maintext2;
    TextView maintext3;
    TextView maintext4;

    kisa shinc;

    Button pbutton;

    SQLiteDatabase db;

    /**
     * Reuses one static Toast. The first call creates it, and later calls only replace its text
     * before show(). Rapid messages therefore update the same toast instead of queuing a new one
     * each time.
     */
    public void toastshow(String str) {

        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        } else {
            toast.setText(str);

        }
        toast.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must define every id looked up below. findViewById returns null for a missing
        // id, and the first setText or setOnClickListener on it would throw.
        setContentView(R.layout.chsang_student_beacon);

        check_round_no = BitmapFactory.decodeResource(getResources(),
                R.drawable.check_round_no);
        check_round_suc = BitmapFactory.decodeResource(getResources(),
                R.drawable.check_round_suc);
        check_round_error = BitmapFactory.decodeResource(getResources(),
                R.drawable.check_round_error);

        backbutton = findViewById(R.id.backbutton);

        maintext1 = findViewById(R.id.memtexta1);
        maintext2 = findViewById(R.id.memtexta2);
        maintext3 = findViewById(R.id.memtexta3);
        maintext4 = findViewById(R.id.memtexta4);

        aniimage = findViewById(R.id.aniimage);

        pbutton = findViewById(R.id.pbutton);
        // Starts a manual attendance scan. The handler runs the same start sequence as getchchk2
        // but skips the timechk and window checks.
        pbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                maintext2.setText("출석체크중입니다.");

                long mNow = System.currentTimeMillis();
                Date mReDate = new Date(mNow);
                SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);

                String str_time = mFormat.format(mReDate);
                // logstr becomes "xid,<user id>,<local time as yyyy-MM-dd HH:mm:ss>," with a
                // trailing comma, ready for more fields to be appended.
                logstr ="xid," + Xidstory_main.xidid +"," + str_time + ",";

                // Starts the animation loop. Each anihandler tick posts itself again after 50 ms
                // until something calls removeMessages(0).
                anihandler.sendEmptyMessageDelayed(0, 50);

                // Disabled so a second scan cannot start while one is running. bthandler enables
                // it again only when the scan found no beacon.
                pbutton.setEnabled(false);

                // Cleared before scanning so a hit from an earlier scan is not counted as a hit in
                // this one.
                chkchul=0;

                // BluetoothAdapter.startLeScan and stopLeScan exist from API 18 (JELLY_BEAN_MR2).
                // Older devices go straight to the error state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (!mBtAdapter.isEnabled()) {
                        // On Android 12 and later without BLUETOOTH_CONNECT, bthandler fires at
                        // once. Because chkchul is still 0, it shows chmsg_str12, re-enables the
                        // button and posts the unchanged param2 through sendbclist.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            bthandler.sendEmptyMessage(0);
                            return;
                        }

                        mBtAdapter.enable();
                    }
                    scanLeDevice(true);
                    // The timeout uses the same delay as the stop runnable inside scanLeDevice, so
                    // both fire about 10000 ms after the scan starts.
                    bthandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                } else {
                    anihandler.removeMessages(0);
                    aniimage.setImageBitmap(check_round_error);
                    maintext2.setText(getText(R.string.chmsg_str10).toString());
                }
            }
        });

        // Shared by getchchk, sendbclist and sendchk for sencrypt and sdecrypt calls.
        shinc = new kisa(); //암호화 부분


        // Bound to the main looper, so every frame change runs on the UI thread and may touch
        // aniimage directly.
        anihandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                Bitmap newbitmap =null;
                // Maps anicount 0..23 to loding_0000..loding_0023. Each frame is decoded from
                // resources again on every tick. The default case leaves newbitmap null, which
                // clears the image, but anicount never reaches it because of the wrap below.
                switch (anicount) {
                    case 0:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0000);
                        break;
                    case 1:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0001);
                        break;
                    case 2:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0002);
                        break;
                    case 3:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0003);
                        break;
                    case 4:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0004);
                        break;
                    case 5:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0005);
                        break;
                    case 6:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0006);
                        break;
                    case 7:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0007);
                        break;
                    case 8:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0008);
                        break;
                    case 9:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0009);
                        break;
                    case 10:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0010);
                        break;
                    case 11:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0011);
                        break;
                    case 12:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0012);
                        break;
                    case 13:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0013);
                        break;
                    case 14:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0014);
                        break;
                    case 15:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0015);
                        break;
                    case 16:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0016);
                        break;
                    case 17:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0017);
                        break;
                    case 18:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0018);
                        break;
                    case 19:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0019);
                        break;
                    case 20:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0020);
                        break;
                    case 21:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0021);
                        break;
                    case 22:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0022);
                        break;
                    case 23:
                        newbitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.loding_0023);
                        break;
                    default:
                        break;

                }

                anicount++;
                // Wraps after the last frame: anicount 23 shows loding_0023, becomes 24 and is
                // reset to 0, so the next tick shows loding_0000.
                if (anicount >23) {
                    anicount = 0;
                }
                aniimage.setImageBitmap(newbitmap);

                anihandler.sendEmptyMessageDelayed(0, 50);
            }
        };

        bthandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Removes any other queued message 0, so a pending SCAN_PERIOD timeout does not
                // run this handler a second time after an early trigger.
                bthandler.removeMessages(0);
                scanLeDevice(false);

                anihandler.removeMessages(0);
                // Sends whatever the scan collected, then resets param2 to its starting text. New
                // hits are appended after that text, so a scan that sees one beacon reports "no
                // search...<uuid>:<major>:<minor>:".
                sendbclist(param2); //스캔되어 결과 나온값 전달
                param2 = "no search...";

                // When a beacon was found, nothing more happens here, and pbutton stays disabled
                // from the start of the scan.
                if (chkchul == 0) {//출첵 아무것도 없을경우.
                    pbutton.setEnabled(true);
                    aniimage.setImageBitmap(check_round_error);
                    maintext2.setText(getText(R.string.chmsg_str12).toString());
                }

            }
        };


        // Two adapter references are kept. mBtAdapter is used for isEnabled and enable, while
        // mBluetoothAdapter, taken from BluetoothManager, is used to start and stop scans.
        mBtAdapter= BluetoothAdapter.getDefaultAdapter();

        // The no-argument Handler binds to the looper of the current thread, which is the main
        // thread inside onCreate. The scan-stop runnable therefore also runs on the UI thread.
        mHandler = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {// 블루투스 디바이스 없을경우 시작도 하지 않음.
                // This return skips every step below it, including the back-button listener, the
                // initial image and enabling pbutton.
                return;
            }
        }

        backbutton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        // Initial idle state: the empty check image is shown and the button is enabled.
        aniimage.setImageBitmap(check_round_no);

        pbutton.setEnabled(true);
    }


    // Stops scanning after 10 seconds.
    private void scanLeDevice(final boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;

                    // The permission is checked again inside the runnable because it may be
                    // revoked during the 10000 ms wait.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Parsing and the writes to param2 and chkchul happen on the UI thread, the same
            // thread on which bthandler reads and resets them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("mmmm","LeScanCallback");
                    String hexencode;
                    int i = 0;
                    boolean chkbeaconed = true;

                    if (scanRecord == null) {
                        return;
                    }

                    // Looks for the two marker bytes 0x02 0x15 at offsets i+2 and i+3, trying
                    // start offsets i from 2 to 5. The bound i+23 < length makes sure the last
                    // minor byte exists. Example: with a 3-byte flags block, a length byte at 3,
                    // 0xFF at 4 and a two-byte company id at 5..6, the markers sit at 7 and 8, so
                    // the match is at i = 5.
                    for (i = 2; i <= 5; i++) {

                        if (i + 23 < scanRecord.length && (scanRecord[i + 2] & 0xff) == 0x02 && (scanRecord[i + 3] & 0xff) == 0x15) {
                            chkbeaconed = true;
                            break;
                        } else {
                            // If no offset matches, chkbeaconed ends false. On a match, break
                            // leaves i at the matching offset, and the copies below depend on that
                            // value.
                            chkbeaconed = false;
                        }
                    }


                    if (chkbeaconed) {
                        byte[] uuidBytes = new byte[16];
                        String uuid = "";
                        int major;
                        int minor;
                        // The 16 UUID bytes start just after the two marker bytes, at i+4, and run
                        // through i+19.
                        System.arraycopy(scanRecord, i + 4, uuidBytes, 0, 16);
                        hexencode = bytesToHex(uuidBytes);
                        // Splits the 32 hex characters into groups of 8-4-4-4-12 joined by dashes,
                        // the usual UUID text form.
                        uuid = uuid.concat(hexencode.substring(0, 8)).concat("-").concat(hexencode.substring(8, 12)).concat("-").concat(hexencode.substring(12, 16)).concat("-").concat(hexencode.substring(16, 20)).concat("-").concat(hexencode.substring(20, 32));
                        // Major and minor are two big-endian bytes each, masked to unsigned. Bytes
                        // 0x01 and 0x2C give 1*256 + 44 = 300.
                        major = (scanRecord[i + 20] & 0xff) * 0x100 + (scanRecord[i + 21] & 0xff);
                        minor = (scanRecord[i + 22] & 0xff) * 0x100 + (scanRecord[i + 23] & 0xff);

                        Log.e("UUID", uuid);
                        Log.e("Major", Integer.toString(major));
                        Log.e("Minor", Integer.toString(minor));

                        // Each hit adds "uuid:major:minor:". No duplicate check is made, so a
                        // beacon heard three times appears three times in the report.
                        param2 += uuid+ ":" + major+ ":" + minor+ ":";
                        chkchul=1;
                    }
                }
            });
        }
    };


    /**
     * Lookup table for bytesToHex. The index is a nibble value from 0 to 15.
     */
    final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex characters per byte, high nibble first. Masking with 0xFF turns the
     * signed byte -1 into 255, so it becomes "FF", and 0xA7 becomes "A7". An empty array gives "".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Scan length in milliseconds. It is used both for the stop runnable in scanLeDevice and for
     * the bthandler timeout.
     */
    private static final long SCAN_PERIOD = 10000;

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private Handler mHandler;

    private BluetoothAdapter mBtAdapter;
    /**
     * Scan results accumulate here between scan start and bthandler. It always starts from this
     * fixed text.
     */
    String param2 = "no search...";

    Handler handler;

    Handler anihandler;

    Handler bthandler;
    /**
     * Ends the self-reposting animation loop. Otherwise anihandler would keep decoding frames for
     * a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        anihandler.removeMessages(0);
    }

    Handler handler3;

    /**
     * Asks the server for this student's current attendance kind and decides from the reply
     * whether to scan. The body is the JSON {duser_id, drno}, passed through shinc.sencrypt and
     * sent as "key". The reply is decrypted with shinc.sdecrypt and must contain xidedu.xmsg and
     * sTime, plus rollbooksang.sugang_attend_kind when xmsg is "Ok".
     */
    public void getchchk() {
        String encrypted = "";
        String url = Xidstory_main.MainURL(getApplicationContext(), "")+"nos/absentstudentcheck";

        RequestParams params = new RequestParams();
        JSONObject order = new JSONObject();

        try {

            order.put("duser_id", Xidstory_main.xidid);
            order.put("drno", chkswin);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            encrypted = shinc.sencrypt(order.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        params.put("key", encrypted);
        Log.e("보낸값", order.toString());


        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(Xidstory_main.myCookieStoremain);

        // The loopj client timeout is in milliseconds, so a request may wait up to 25 seconds
        // before onFailure.
        client.setTimeout(25000);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";
                // called when response HTTP status is "200 OK"

                if (responseBody != null) {

                    try {
                        response = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // An empty reply shows the toast, and then new JSONObject("") throws. The
                // JSONException handler at the end of this method logs that throw, and the screen
                // stays as it was.
                if (response.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());

                }

                Log.e("받은값", response);

                try {
                    JSONObject jObject = new JSONObject(response);
                    JSONObject xidedu = jObject.getJSONObject("xidedu");
                    String sTime = jObject.getString("sTime");

                    String xmsg = xidedu.getString("xmsg");

                    // Opens the login screen at most once per 10000 ms, using the shared
                    // logouttime. A second NoLogin reply within that time does nothing.
                    if (xmsg.equals("NoLogin")) {
                        if (System.currentTimeMillis() - Xidstory_main.logouttime > 10000) {
                            Xidstory_main.logouttime = System.currentTimeMillis();
                            Intent intent = new Intent(getApplicationContext(), loginActivity.class);
                            intent.putExtra("mode", "prelogin");
                            startActivity(intent);
                        }
                    }

                    if (xmsg.equals("Ok")) {
                        JSONObject rollbooksang = jObject.getJSONObject("rollbooksang");
                        String sugang_attend_kind = rollbooksang.getString("sugang_attend_kind");
                        Log.e("조회", sugang_attend_kind);

                        // Kinds NONE, 0, 1, 11 and 21 lead to the entry check: twocnt returns to
                        // 0, and a scan starts only when timechk is 1 and server time falls inside
                        // the entry window.
                        if (sugang_attend_kind.equals("NONE") || sugang_attend_kind.equals("0") || sugang_attend_kind.equals("1") ||
                                sugang_attend_kind.equals("11") || sugang_attend_kind.equals("21")) {//미출석

                            twocnt = 0;
                            aniimage.setImageBitmap(check_round_no);
                            if (timechk == 1) {
                                try {
                                    long mNow = System.currentTimeMillis();
                                    Date mReDate = new Date(mNow);
                                    SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
                                    SimpleDateFormat mFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    // Today's date comes from the device clock and the time comes
                                    // from starttime. With starttime "0930", the string is
                                    // "<today> 09:30:00".
                                    String str_time = mFormat.format(mReDate) +  " " + starttime.substring(0, 2) +":"+starttime.substring(2, 4)+":00";

                                    // sTime must have at least 14 digits in yyyyMMddHHmmss order.
                                    // A shorter value throws StringIndexOutOfBoundsException, and
                                    // neither catch in this method handles it.
                                    String str_time2 = sTime.substring(0, 4) +"-"+ sTime.substring(4, 6)+"-"+ sTime.substring(6, 8)+" "+ sTime.substring(8, 10)+":"+ sTime.substring(10, 12)+":"+ sTime.substring(12, 14);

                                    java.util.Date classTime = mFormat2.parse(str_time);
                                    java.util.Date serverTime = mFormat2.parse(str_time2);

                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(classTime);
                                    SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
                                    String windowStart=  df1.format(cal.getTime());
                                    // The window text runs from start to start + 25 minutes: 09:30
                                    // gives "(09:30~09:55)".
                                    cal.add(Calendar.MINUTE,+25);
                                    String windowEnd = df1.format(cal.getTime());
                                    String window=  "("+windowStart+"~"+windowEnd+")";

                                    long diff = serverTime.getTime() - classTime.getTime();

                                    // Integer division truncates toward zero. For a 09:30 start,
                                    // server time 09:55:59 gives 25 and is inside the window,
                                    // 09:56:00 gives 26 and is outside, and 09:29:30 gives
                                    // -30000/60000 = 0, so it also counts as inside.
                                    long diffMinutes = diff / (60 * 1000);
                                    Log.e("chai", Integer.toString((int) diffMinutes));
                                    if (diffMinutes >=0 && diffMinutes <= 25) {
                                        anihandler.sendEmptyMessageDelayed(0, 50);
                                        pbutton.setEnabled(false);
                                        chkchul = 0;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                            pbutton.setEnabled(false);
                                            if (!mBtAdapter.isEnabled()) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                                    bthandler.sendEmptyMessage(0);
                                                    return;
                                                }

                                                mBtAdapter.enable();
                                            }
                                            scanLeDevice(true);
                                            bthandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                                        } else {
                                            anihandler.removeMessages(0);
                                            aniimage.setImageBitmap(check_round_error);
                                            maintext2.setText(getText(R.string.chmsg_str10).toString());
                                        }
                                    }else {

                                        // Outside the window, the message is shown with the window
                                        // text and the button is disabled, so no manual scan is
                                        // possible until this method or getchchk2 runs again.
                                        maintext2.setText(getText(R.string.chmsg_str14).toString() + "\n"+ window);
                                        pbutton.setEnabled(false);
                                    }

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                            }else{
                                maintext2.setText(getText(R.string.chmsg_str14).toString());
                            }


                        } else if (sugang_attend_kind.equals("2") || sugang_attend_kind.equals("12") || sugang_attend_kind.equals("22") || sugang_attend_kind.equals("92")) {

                            // Kinds 2, 12, 22 and 92 count as attended: twocnt becomes 2, the
                            // success image is shown and scanning is blocked.
                            twocnt = 2;
                            aniimage.setImageBitmap(check_round_suc);
                            maintext2.setText(getText(R.string.chmsg_str15).toString());
                            pbutton.setEnabled(false);
                        } else if (sugang_attend_kind.equals("3") || sugang_attend_kind.equals("13") || sugang_attend_kind.equals("23")) {

                            twocnt = 2;
                            aniimage.setImageBitmap(check_round_suc);
                            maintext2.setText(getText(R.string.chmsg_str16).toString());
                            pbutton.setEnabled(false);
                        } else if (sugang_attend_kind.equals("4") || sugang_attend_kind.equals("14") || sugang_attend_kind.equals("24")) {

                            twocnt = 2;
                            aniimage.setImageBitmap(check_round_suc);
                            maintext2.setText("\"조퇴\" 처리 되었습니다.");
                            pbutton.setEnabled(false);
                        } else if (sugang_attend_kind.equals("5") || sugang_attend_kind.equals("35")) {
                            aniimage.setImageBitmap(check_round_suc);
                            try {
                                long mNow = System.currentTimeMillis();
                                Date mReDate = new Date(mNow);
                                SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
                                SimpleDateFormat mFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                String str_time = mFormat.format(mReDate) +  " " + endtime.substring(0, 2) +":"+endtime.substring(2, 4)+":00";

                                String str_time2 = sTime.substring(0, 4) +"-"+ sTime.substring(4, 6)+"-"+ sTime.substring(6, 8)+" "+ sTime.substring(8, 10)+":"+ sTime.substring(10, 12)+":"+ sTime.substring(12, 14);

                                java.util.Date classTime = mFormat2.parse(str_time);
                                java.util.Date serverTime = mFormat2.parse(str_time2);

                                Calendar cal = Calendar.getInstance();
                                cal.setTime(classTime);
                                SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
                                String windowEnd = df1.format(cal.getTime());
                                // With endtime "1045", the window text is "(10:20~10:45)".
                                cal.add(Calendar.MINUTE,-25);
                                String windowStart=  df1.format(cal.getTime());
                                String window=  "("+windowStart+"~"+windowEnd+")";

                                long diff = serverTime.getTime() - classTime.getTime();

                                long diffMinutes = diff / (60 * 1000);
                                Log.e("chai", Integer.toString((int) diffMinutes));
                                // Server time 10:20:30 gives -24 and is inside. 10:19:00 gives -26
                                // and is outside. 10:45:40 truncates to 0 and is still inside.
                                if (diffMinutes >= -25 && diffMinutes <= 0) {
                                    // twocnt 1 marks the exit-check scan, and the button label is
                                    // changed for it. The scan then runs through the same
                                    // bthandler path as the entry scan.
                                    twocnt=1;
                                    maintext2.setText("퇴실체크중입니다.");
                                    pbutton.setText("퇴실체크");
                                    pbutton.setEnabled(false);

                                    if (!mBtAdapter.isEnabled()) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                            bthandler.sendEmptyMessage(0);
                                            return;
                                        }

                                        mBtAdapter.enable();
                                    }



                                    scanLeDevice(true);
                                    bthandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                                }else {

                                    pbutton.setEnabled(false);

                                    maintext2.setText(getText(R.string.chmsg_str19).toString()  + "\n" + window );
                                }

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                        } else {
                            // Any other kind only shows the success image. The text and the button
                            // state stay as they were.
                            aniimage.setImageBitmap(check_round_suc);
                        }

                    }


                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                   byte[] errorResponse, Throwable e) {
                // A transport or HTTP error shows the toast and closes the screen.
                toastshow(getText(R.string.all_message1).toString());
                finish();
            }
        });

    }

    /**
     * Runs the entry-check decision with no server call: the entry-window test of getchchk is
     * skipped, and the scan starts whenever timechk is 1.
     */
    public void getchchk2() {

        twocnt = 0;
        aniimage.setImageBitmap(check_round_no);
        if ( timechk == 1) {


                            anihandler.sendEmptyMessageDelayed(0, 50);
                            pbutton.setEnabled(false);
                            chkchul = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                pbutton.setEnabled(false);
                                if (!mBtAdapter.isEnabled()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                        bthandler.sendEmptyMessage(0);
                                        return;
                                    }

                                    mBtAdapter.enable();
                                }
                                scanLeDevice(true);
                                bthandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                            } else {
                                anihandler.removeMessages(0);
                                aniimage.setImageBitmap(check_round_error);
                                maintext2.setText(getText(R.string.chmsg_str10).toString());
                            }
        } else {
                maintext2.setText(getText(R.string.chmsg_str14).toString());
        }

    }

    /**
     * Posts scan results to nos/saveresearchresult, with nos_param1 fixed at "1234" and the raw
     * bclist as nos_param2. The reply is only decrypted and logged, and a failure is ignored, so
     * the screen never depends on this call.
     */
    public void sendbclist(String bclist) {
        Log.e("jj","sendbclist");
        String url = Xidstory_main.MainURL(getApplicationContext(), "")+"nos/saveresearchresult";

        RequestParams params = new RequestParams();

        try {
            shinc.sencrypt(bclist);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        params.put("nos_param1", "1234");
        params.put("nos_param2", bclist);

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(Xidstory_main.myCookieStoremain);

        client.setTimeout(25000);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // called when response HTTP status is "200 OK"
                try {
                    Log.e("jj","aa="+(responseBody != null ? shinc.sdecrypt(new String(responseBody)) : null));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                   byte[] errorResponse, Throwable e) {

            }
        });

    }

    /**
     * Submits attendance for every entry in grnoList with the given mode as sugang_attend_kind.
     * The entries go in attendResultList, together with attendMethod (at_si XID, at_wh "0,0",
     * method PBLE and the device time as yyyyMMddHHmmss). The whole order is passed through
     * shinc.sencrypt and sent as "stuchk". An empty grnoList sends an empty attendResultList.
     */
    public void sendchk(String sCode, String mode) {
        String encrypted = "";
        String url =  Xidstory_main.MainURL(getApplicationContext(), "")+"stuchk";

        RequestParams params = new RequestParams();
        JSONObject order = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            for (int k = 0; k < grnoList.size(); k++) {

                String orderno = grnoList.get(k);
                Log.e("gwin", orderno);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sugang_week_info_num", orderno);
                jsonObject.put("sugang_attend_kind", mode);
                jsonArray.put(jsonObject);
            }

            long mNow = System.currentTimeMillis();
            Date mReDate = new Date(mNow);
            SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);

            String str_time = mFormat.format(mReDate);

            JSONObject attendMethod = new JSONObject();
            attendMethod.put("at_si", "XID");
            attendMethod.put("at_wh", "0,0");
            attendMethod.put("ph_time", str_time);
            attendMethod.put("method", "PBLE");

            order.put("sugang_student_id", Xidstory_main.xidid);
            order.put("device_id", Xidstory_main.did);
            order.put("attendResultList", jsonArray);
            order.put("attendMethod", attendMethod);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("보낸값", order.toString());

        try {
            encrypted = shinc.sencrypt(order.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        params.put("stuchk", encrypted);

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(Xidstory_main.myCookieStoremain);

        client.setTimeout(25000);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String response = "";
                // called when response HTTP status is "200 OK"

                if (responseBody != null) {

                    try {
                        response = shinc.sdecrypt(new String(responseBody));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                Log.e("받은값", response);
                // As in getchchk, an empty reply shows the toast, and the JSON parse below then
                // throws into the catch.
                if (response.equals("")) {
                    toastshow(getText(R.string.all_message1).toString());

                }

                try {
                    JSONObject jObject = new JSONObject(response);
                    JSONObject xidedu = jObject.getJSONObject("xidedu");
                    String xmsg = xidedu.getString("xmsg");

                    if (xmsg.equals("NoLogin")) {
                        if (System.currentTimeMillis() - Xidstory_main.logouttime > 10000) {
                            Xidstory_main.logouttime = System.currentTimeMillis();
                            Intent intent = new Intent(getApplicationContext(), loginActivity.class);
                            intent.putExtra("mode", "prelogin");
                            startActivity(intent);
                        }
                    }

                    // Only "Ok" disables the button and confirms. Any other xmsg, NoLogin
                    // included, also shows the error image and chmsg_str12.
                    if (xmsg.equals("Ok")) {
                        pbutton.setEnabled(false);
                        toastshow(getText(R.string.chmsg_str20).toString());
                    } else {
                        aniimage.setImageBitmap(check_round_error);
                        maintext2.setText(getText(R.string.chmsg_str12).toString());
                    }

                } catch (JSONException e) {
                    Log.e("shin", e.getMessage());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                   byte[] errorResponse, Throwable e) {
                toastshow(getText(R.string.all_message1).toString());
                finish();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the shared cookie store when it is null. Every request in this class attaches
        // Xidstory_main.myCookieStoremain.
        if (Xidstory_main.myCookieStoremain == null) {
            XidPreference pref = new XidPreference(getApplicationContext());
            pref.get_cookie();
        }
        // Runs on every resume, so coming back from the location settings screen starts another
        // scan when timechk is 1.
        getchchk2();




        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. When it is off, a dialog offers to open the location
        // settings, and the scan started just above continues anyway.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            new AlertDialog.Builder(this)
                    .setTitle("위치")
                    .setMessage("위치 옵션이 켜져 있어야 출석체크가 가능합니다. (확인을 누르면 위치옵션으로 이동합니다.)")
                    .setIcon(R.drawable.icon)
                    .setPositiveButton("확 인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // User clicked OK so do some stuff
                            Intent GPSintent = new
                                    Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            GPSintent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivity(GPSintent);

                        }
                    })
                    .show();

        }

    }


}
