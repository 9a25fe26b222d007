/*
 * Lets a student record class attendance by scanning for nearby BLE beacons and reporting a match
 * to a server. onCreate reads the class details from the intent extras. It then takes the earliest
 * start and latest end time for those classes from a local SQLite table and enables the button
 * only if now is within five minutes of that span. Each onResume calls getchchk, which asks the
 * server for the current attendance kind and either starts a check-in scan, starts a check-out
 * scan, or shows the recorded result. A scan runs for SCAN_PERIOD. mLeScanCallback parses beacon
 * frames and calls sendchk on a match, while bthandler ends the scan and reports failure if
 * nothing matched. These paths share state through static fields such as twocnt, chkchul,
 * starttime, endtime and chkswin.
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
import android.database.Cursor;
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
import android.provider.Settings;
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

public class chsangstunew2 extends Activity {
	Button backbutton,pbutton; 
	TextView maintext1,maintext2,maintext3,maintext4;
	ImageView aniimage;
	
	/**
	 * Request JSON goes through shinc.sencrypt before posting, and response bodies go through
	 * shinc.sdecrypt before parsing.
	 */
	kisa shinc;
	int val=0;
	
	private BluetoothAdapter mBtAdapter;
	static String classid;
	static String classname;
	/**
	 * Filled from the "rnolist" extra; sendchk sends one attendance entry per element.
	 */
	static ArrayList<String> grnoList = new ArrayList<String>();
	
	
	static String dgubun="";
	static int bcnt=0;
	
	
	
	static String policy;
	static String detail;
	static String timet="";
	static String rno;
	
	/**
	 * twocnt drives which kind the scan callback reports: 0 for a normal check-in (kind "5"), 1
	 * during the check-out window and 2 once the server shows a final result (both kind "2").
	 */
	static int twochk=0;
	static int twocnt=0;
	/**
	 * Four-digit HHmm strings compared as integers. getchchk slices them with substring(0,2) and
	 * substring(2,4), so they need at least four characters.
	 */
	static String starttime="0000";
	static String endtime="0000";
	static int anicount=0;
	SQLiteDatabase db;
	
	Bitmap check_round_no = null;
	Bitmap check_round_suc = null;
	Bitmap check_round_error = null;
	/**
	 * Reset to 0 when a scan starts and set to 1 by a beacon match; bthandler reads it to decide
	 * whether to show the failure message.
	 */
	static int chkchul=0;
	
	Handler anihandler;
	Handler handler;
	private Handler mHandler;
	Handler bthandler;
	Handler handler3;
	/**
	 * Milliseconds. Used both as the scan length in scanLeDevice and as the delay before bthandler
	 * ends the attempt.
	 */
	private static final long SCAN_PERIOD = 10000;
	
	static String[] sclasslist=null;
	static String[] stimelist=null;
	
	/**
	 * Last dash-separated segment of the first class code. It is sent as drno by getchchk and as
	 * the rno argument of sendchk.
	 */
	static String chkswin="";
	/**
	 * Set to 1 only when onCreate found the class time span open. getchchk starts a check-in scan
	 * only while this is 1.
	 */
	static int timechk=0;
	static String logstr="";
	
	static Toast toast=null;
	/**
	 * Reuses one static Toast, so a new message replaces the text on screen instead of queueing
	 * behind the previous one.
	 */
	public void toastshow(String str){
		if(toast==null){
			toast=Toast.makeText(getApplicationContext(), str , Toast.LENGTH_SHORT);
		}else{
			toast.setText(str);
		}
		toast.show();
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chsang_student_beacon);
        
        // Decoded once here for the idle, success and error states, then reused by every path that
        // updates aniimage.
        check_round_no = BitmapFactory.decodeResource(this.getResources(),R.drawable.check_round_no); 
        check_round_suc = BitmapFactory.decodeResource(this.getResources(),R.drawable.check_round_suc);
        check_round_error = BitmapFactory.decodeResource(this.getResources(),R.drawable.check_round_error);
        backbutton = findViewById(R.id.backbutton);
        maintext1 = findViewById(R.id.memtexta1);
        maintext2 = findViewById(R.id.memtexta2);
        maintext3 = findViewById(R.id.memtexta3);
        maintext4 = findViewById(R.id.memtexta4);
        aniimage = findViewById(R.id.aniimage);
        pbutton = findViewById(R.id.pbutton);
        
        pbutton.setOnClickListener(new View.OnClickListener()
        {
            // Manual check-in. Starts the loading animation, disables the button, clears chkchul,
            // turns Bluetooth on if needed, scans, and schedules bthandler as the timeout.
            public void onClick(View v){
            	maintext2.setText("출석체크중입니다.");
				long mNow = System.currentTimeMillis();
				Date mReDate = new Date(mNow);
				SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);		

				String logdatetime=mFormat.format(mReDate);
				logstr="xid,"+Xidstory_main.xidid+","+logdatetime+",";
				anihandler.sendEmptyMessageDelayed(0, 50);
				pbutton.setEnabled(false);
				
        		chkchul=0;
        		
        		// LE scanning needs API 18 (JELLY_BEAN_MR2). On older devices the animation stops
        		// and the error image and message are shown instead.
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (!mBtAdapter.isEnabled()) {
                    	// On Android 12+ without BLUETOOTH_CONNECT, bthandler runs at once. It
                    	// shows the failure message and re-enables the button rather than leaving
                    	// it disabled.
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
            }
        });
                
        shinc=new kisa();
        // Shows one of 24 loading frames every 50 ms, about 1.2 s per loop. It reposts itself
        // until a caller runs removeMessages(0).
        anihandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
					Bitmap aniimg=null; 
					switch(anicount){
					case 0:
				        aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0000);
					break;
					case 1:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0001);
					break;
					case 2:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0002);
					break;
					case 3:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0003);
					break;
					case 4:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0004);
					break;
					case 5:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0005);
					break;
					case 6:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0006);
					break;
					case 7:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0007);
					break;
					case 8:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0008);
					break;
					case 9:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0009);
					break;
					case 10:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0010);
					break;
					case 11:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0011);
					break;
					case 12:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0012);
					break;
					case 13:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0013);
					break;
					case 14:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0014);
					break;
					case 15:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0015);
					break;
					case 16:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0016);
					break;
					case 17:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0017);
					break;
					case 18:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0018);
					break;
					case 19:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0019);
					break;
					case 20:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0020);
					break;
					case 21:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0021);
					break;
					case 22:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0022);
					break;
					case 23:
						aniimg = BitmapFactory.decodeResource(getResources(),R.drawable.loding_0023);
					break;
					}
					// Wraps after frame 23, so the next message starts the sequence again from
					// frame 0.
					anicount++;
					if(anicount>23){
						anicount=0;
					}
					aniimage.setImageBitmap(aniimg);
				anihandler.sendEmptyMessageDelayed(0, 50);
			}
        };
        
        // Ends a scan attempt, either after SCAN_PERIOD or at once when permission is missing. The
        // failure UI appears only if no beacon matched; after a match the success UI set by the
        // scan callback stays.
        bthandler= new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				bthandler.removeMessages(0);
				scanLeDevice(false);
				anihandler.removeMessages(0);
				if(chkchul==0){
					pbutton.setEnabled(true);
					aniimage.setImageBitmap(check_round_error);
					maintext2.setText(getText(R.string.chmsg_str12).toString());
				}

			}
        };
        
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Created without a looper argument during onCreate, so it is bound to the main thread;
        // scanLeDevice posts the scan stopper to it.
        mHandler=new Handler();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	mBluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // Returning here skips the back button listener and all extras processing below, so
            // the screen keeps its layout defaults.
            if (mBluetoothAdapter == null) {
                return;
            }
        }
              
        backbutton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v){
               finish();
            }
        });
        
        aniimage.setImageBitmap(check_round_no);
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Kept disabled until the time span check below decides whether to enable it.
			pbutton.setEnabled(false);
			classid=extras.getString("classid");
			classname=extras.getString("classname");
			timet=extras.getString("timet");
			sclasslist=new String[1];
			stimelist=new String[1];
			sclasslist[0]=classid;
			sclasslist=extras.getStringArray("sclass");
			stimelist=extras.getStringArray("stime");
			policy=extras.getString("policy");
			detail=extras.getString("detail");
			grnoList = extras.getStringArrayList("rnolist");
	        
			long mNow = System.currentTimeMillis();
			Date mReDate = new Date(mNow);
			SimpleDateFormat mFormat = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA);
			String formatDate = mFormat.format(mReDate);
			
			// etime is now plus five minutes and setime is now minus five minutes, both as HHmm.
			// At 09:58 these are "1003" and "0953".
			long mNow2 = System.currentTimeMillis()+300000;
			Date mReDate2 = new Date(mNow2);
			SimpleDateFormat mFormat3 = new SimpleDateFormat("HHmm", Locale.KOREA);
			String etime = mFormat3.format(mReDate2);

			long mNow3 = System.currentTimeMillis()-300000;
			Date mReDate3 = new Date(mNow3);
			SimpleDateFormat mFormat4 = new SimpleDateFormat("HHmm", Locale.KOREA);
			String setime = mFormat4.format(mReDate3);
						
			maintext1.setText(formatDate);	        	
			maintext3.setText(classname);
			maintext4.setText(timet);

			Log.e("policy",policy);
			Log.e("detail",detail);
			// Everything before the last dash becomes scode and the last segment becomes swin.
			// "A-B-03" gives scode "A-B" and swin "03".
			String[] tmpscode=sclasslist[0].split("-");
			String scode=tmpscode[0];
			String swin=tmpscode[tmpscode.length-1];
			for(int i=1;i<tmpscode.length-1;i++)
				scode=scode+"-"+tmpscode[i];

			Log.e("scode",scode);
			Log.e("swin",swin);
			chkswin=swin;
			

			// detail must have at least 11 comma-separated fields; field 10 equal to "1" sets
			// twochk.
			tmpscode=detail.split(",");
			if( tmpscode[10].equals("1")){
				twochk=1;
			}else{
				twochk=0;
			}
			db = openOrCreateDatabase("xid_menu", MODE_PRIVATE, null);
			// Created if absent, so the select below works even when nothing has stored class rows
			// yet.
			db.execSQL("create table if not exists roll_book_subject_stu("
					+ "sun INTEGER PRIMARY KEY AUTOINCREMENT," 
					+ "sno TEXT,"
					+ "scode TEXT,"
					+ "sname TEXT,"
					+ "spid TEXT,"
					+ "spname TEXT,"
					+ "sclassroom TEXT,"
					+ "sweek TEXT,"
					+ "sstarttime TEXT,"
					+ "sendtime TEXT,"
					+ "sstartdate TEXT,"
					+ "senddate TEXT,"
					+ "sclass TEXT,"
					+ "sgubun TEXT,"
					+ "sdcode TEXT,"
					+ "policy TEXT,"
					+ "detail TEXT,"
					+ "pro_id TEXT,"
	        		+ "pro_devicegubun TEXT,"
	        		+ "pro_deviceid TEXT,"
	        		+ "pro_macid TEXT,"
	        		+ "pro_macname TEXT"
					+ ");");

			
			// 다중 수강신청일때
			String tmptime="10000";
			// The start seed "10000" is above any HHmm value and the end seed "0" is below any, so
			// the first row found replaces both. If no rows match, the seeds remain and the span
			// check below fails.
			String tmptime2="0";
			String sdcode = "";
		    for(int i=0;i<sclasslist.length;i++){
		    	tmpscode=sclasslist[i].split("-");
		    	sdcode=tmpscode[0];
				for(int ii=1;ii<tmpscode.length-1;ii++)
					sdcode=sdcode+"-"+tmpscode[ii];

				Log.e("sdcode2",sdcode);
				// Only the first row per code is read. The class code is bound as a parameter
				// rather than concatenated into the SQL.
				Cursor	tablecur = db.rawQuery("select sstarttime,sendtime from roll_book_subject_stu where sgubun='rollbook' and scode=?", new String[]{sdcode});
				tablecur.moveToFirst();
				if(tablecur.getCount()!=0){
					Log.e("time",tablecur.getString(0)+":"+tablecur.getString(1));
					// Keeps the earliest start and the latest end. Rows 0900–1015 and 1030–1145
					// give starttime "0900" and endtime "1145".
					if(Integer.parseInt(tmptime)>Integer.parseInt(tablecur.getString(0))){
						tmptime=tablecur.getString(0);
					}
					if(Integer.parseInt(tmptime2)<Integer.parseInt(tablecur.getString(1))){
						tmptime2=tablecur.getString(1);
					}
				}
				tablecur.close();
		    }
		    
			db.close();
			starttime=tmptime;
			endtime=tmptime2;
			timechk=1;
			// Open when start ≤ now+5 and end ≥ now−5. For 0900–1015 at 08:57, etime "0902" ≥ 900
			// and setime "0852" ≤ 1015, so the button is enabled.
			if(Integer.parseInt(starttime)<=Integer.parseInt(etime)&&Integer.parseInt(endtime)>=Integer.parseInt(setime)){
				pbutton.setEnabled(true);
			}else{
				timechk=0;
				pbutton.setEnabled(false);
				maintext2.setText(getText(R.string.chmsg_str14).toString());
			}
		}
    }
    
    /**
     * On Android 12+ without BLUETOOTH_CONNECT it returns without starting or stopping anything.
     * Callers then rely on bthandler for cleanup.
     */
    private void scanLeDevice(final boolean enable) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
		    return;
		}
		if (enable) {
			// Schedules an automatic stop after SCAN_PERIOD. mScanning is set before startLeScan
			// so the first callbacks are not dropped.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					    return;
					}
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, SCAN_PERIOD);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			// Clearing mScanning before stopping makes callbacks already queued on the main thread
			// return early.
			mScanning = false;
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			    return;
			}
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
    
    /**
     * BluetoothAdapter
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Scanning
     */
    private boolean mScanning;

    /**
     * Device scan callback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Parsing and view updates run through runOnUiThread because they change views and
            // shared fields.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	Log.e("mmmm","LeScanCallback");
                	// Drops results that arrive after a stop has cleared mScanning.
                	if(!mScanning) return;
                    // Looks for bytes 0x02,0x15 at offsets startByte+2 and +3, trying startByte 2
                    // through 5. The 16 UUID bytes then start at startByte+4.
                    int startByte = 2;
                    boolean patternFound = false;
                    while (startByte <= 5 && scanRecord != null && startByte + 3 < scanRecord.length) {
                        if ((scanRecord[startByte + 2] & 0xff) == 0x02 &&
                                (scanRecord[startByte + 3] & 0xff) == 0x15) {
                            patternFound = true;
                            break;
                        }
                        startByte++;
                    }

                    // Requires the frame to reach startByte+23: UUID at +4..+19, major at
                    // +20..+21, minor at +22..+23.
                    if (patternFound && startByte + 23 < scanRecord.length) {
                        //Convert to hex String
                        byte[] uuidBytes = new byte[16];
                        System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
                        String hexString = bytesToHex(uuidBytes);

                        //Here is your UUID
                        String uuid =  hexString.substring(0,8) + "-" +
                                hexString.substring(8,12) + "-" +
                                hexString.substring(12,16) + "-" +
                                hexString.substring(16,20) + "-" +
                                hexString.substring(20,32);

                        //Here is your Major value
                        int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);

                        //Here is your Minor value
                        int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);

                        Log.e("UUID",uuid);
                        Log.e("Major",Integer.toString(major));
                        Log.e("Minor",Integer.toString(minor));
                        // bytesToHex yields uppercase hex, formatted here in the 8-4-4-4-12
                        // grouping before comparing to the fixed strings.
                        if(uuid.equals("aaad9dca-8934-4993-8b1a-6155c4975b21")||uuid.equals("AAAD9DCA-8934-4993-8B1A-6155C4975B21")||uuid.equals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0")){
	                		// && binds tighter than ||, so this accepts either a listed minor with
	                		// major 1203 or the single pair major 33, minor 5540.
	                		if((minor==3501||minor==3502||minor==3503||minor==3504||minor==3505||minor==3506)&&major==1203||(major==33&&minor==5540)){
	                    		scanLeDevice(false);
	                    		chkchul=1;
	        					if(twocnt==0){
	        						// twocnt 0 means a normal check-in and sends kind "5". Any
	        						// other value, set by getchchk for the check-out window, sends
	        						// "2".
	        						sendchk(chkswin,"5");
	        					}else{
	        						sendchk(chkswin,"2");
	        					}
	        					
	                            anihandler.removeMessages(0);
		            			aniimage.setImageBitmap(check_round_suc);
		            			maintext2.setText(getText(R.string.chmsg_str15).toString());
		            			pbutton.setBackgroundResource(R.drawable.xstubtn3);
	                    	}
                        }
	                	
	                    // Second rule: fields 3 and 4 of detail are the expected major and minor
	                    // for the last UUID. They must parse as integers, or parseInt throws.
	                    String[] strlist=detail.split(",");
	                    	
	                	if(strlist[10].equals("1")){
		                	twochk=1;
	                	}else{
		                	twochk=0;
	                	}
	                	// This check runs even if the first rule already matched the same frame,
	                	// and it always reports kind "2".
	                	if(uuid.equals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0")&&major==Integer.parseInt(strlist[3])&&minor==Integer.parseInt(strlist[4])){
	                		scanLeDevice(false);
	                		chkchul=1;
		                	sendchk(chkswin,"2");
		            		anihandler.removeMessages(0);
	            			aniimage.setImageBitmap(check_round_suc);
	            			maintext2.setText(getText(R.string.chmsg_str15).toString());
	            			pbutton.setBackgroundResource(R.drawable.xstubtn3);
	                	}
                	}
                }
            });
        }
    };

    /**
     * Converts bytes to an uppercase hex string.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes each byte as two uppercase hex characters, high nibble first. Masking with 0xFF keeps
     * negative bytes in range, so (byte)-1 becomes "FF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Removing pending messages and stopping an active scan keeps the handlers and callback from
     * updating views after the activity is gone.
     */
    protected void onDestroy() {
	    super.onDestroy();
	    anihandler.removeMessages(0);
	    bthandler.removeMessages(0);
	    if(mScanning) scanLeDevice(false);
	  }
    
	/**
	 * Asks the server for this student's attendance state for chkswin, then picks check-in,
	 * check-out or a final status from the returned sugang_attend_kind and the server time sTime
	 * (yyyyMMddHHmmss).
	 */
	public void getchchk(){
		String murl="",s_key="";
		murl = Xidstory_main.MainURL(getApplicationContext(), "")+"nos/absentstudentcheck";
		RequestParams rp = new RequestParams();
		JSONObject srcjson=new JSONObject();
		try {
			srcjson.put("duser_id", Xidstory_main.xidid);
			srcjson.put("drno", chkswin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			s_key=shinc.sencrypt(srcjson.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		rp.put("key", s_key);
		
		Log.e("보낸값",srcjson.toString());
	    AsyncHttpClient client = new AsyncHttpClient();
	    
	    client.setCookieStore(Xidstory_main.myCookieStoremain);
        client.setTimeout(25000);
        client.post(murl, rp,new AsyncHttpResponseHandler(){
          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {	
  	        String response = "";	
  	        if(responseBody != null){
  	        	try {
  	        		response = shinc.sdecrypt(new String(responseBody));
  				} catch (UnsupportedEncodingException e) {
  					e.printStackTrace();
  				}
  	        }
        	// An empty or undecodable body shows the toast. The JSONObject constructor below then
        	// throws, and the catch only logs it.
        	if(response.equals("")){
            	toastshow(getText(R.string.all_message1).toString());
        	}
    		Log.e("받은값",response);
  	        try {
				JSONObject jObject = new JSONObject(response);
				
		        JSONObject obxidedu = jObject.getJSONObject("xidedu");
		        String stime = jObject.getString("sTime");
		        String xmsg=obxidedu.getString("xmsg");
		        
		        if(xmsg.equals("NoLogin")){
		        	// The shared logouttime allows at most one login redirect per 10 seconds
		        	// across requests.
		        	if(System.currentTimeMillis()-Xidstory_main.logouttime>10000){
		        		Xidstory_main.logouttime=System.currentTimeMillis();
						Intent intent = new Intent(getApplicationContext(), loginActivity.class);
						intent.putExtra("mode", "prelogin");
						startActivity(intent);
		        	}
				}
		        if(xmsg.equals("Ok")){
		        	
		            JSONObject jsonObj = jObject.getJSONObject("rollbooksang");
		            String rollbooksang=jsonObj.getString("sugang_attend_kind");	       
					Log.e("조회",rollbooksang);
					// These kinds mean no attendance is recorded yet; every other value is treated
					// as a final or check-out state.
					if(rollbooksang.equals("NONE")||rollbooksang.equals("0")||rollbooksang.equals("1")||rollbooksang.equals("11")||rollbooksang.equals("21")){
						twocnt=0;
						aniimage.setImageBitmap(check_round_no);
						if(timechk==1){
							try {
								long mNow = System.currentTimeMillis();
								Date mReDate = new Date(mNow);
								SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);			
			
								// time1 is today at starttime and time2 is the server clock. Both
								// are parsed with the same format, so the difference does not
								// depend on the device clock.
								String time1 =mFormat.format(mReDate)+" "+starttime.substring(0, 2)+":"+starttime.substring(2,4)+":00";
								String time2 = stime.substring(0, 4) + "-" + stime.substring(4, 6) + "-" + stime.substring(6, 8)+" "+stime.substring(8,10)+":"+stime.substring(10,12)+":"+stime.substring(12,14);
								
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								java.util.Date d1 = format.parse(time1);
								java.util.Date d2 = format.parse(time2);
			
								Calendar cal = Calendar.getInstance();
								cal.setTime(d1);
								
								SimpleDateFormat ftime = new SimpleDateFormat("HH:mm");
								String sttime=ftime.format(cal.getTime());
								
								cal.add(Calendar.MINUTE, 25);
								String ettime="("+sttime+"~"+ftime.format(cal.getTime())+")";
								long diff = d2.getTime() - d1.getTime();		
								// Long division truncates toward zero: 30 s before the start gives
								// −30000/60/1000 = 0, which still counts as inside the window.
								long diffMinutes = diff / 60 / (1000);
								
								Log.e("chai",Integer.toString((int)diffMinutes));
								
								// Check-in is allowed from 0 to 25 minutes after the start. At
								// server time 09:12 with start "0900" the difference is 12 and a
								// scan starts; otherwise the message shows "(09:00~09:25)".
								if((int)diffMinutes>=0&&(int)diffMinutes<=25){
				        			anihandler.sendEmptyMessageDelayed(0, 50);
				        			pbutton.setEnabled(false);
				            		chkchul=0;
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
								}else{
									maintext2.setText(getText(R.string.chmsg_str14).toString()+"\n"+ettime);
									pbutton.setEnabled(false);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}else{
							maintext2.setText(getText(R.string.chmsg_str14).toString());
						}
					}else{
						aniimage.setImageBitmap(check_round_suc);
						// These kinds are final results. Each sets twocnt to 2, disables the
						// button and shows its matching message.
						if(rollbooksang.equals("2")||rollbooksang.equals("12")||rollbooksang.equals("22")||rollbooksang.equals("92")){
							twocnt=2;
							maintext2.setText(getText(R.string.chmsg_str15).toString());
							pbutton.setEnabled(false);
						}else if(rollbooksang.equals("3")||rollbooksang.equals("13")||rollbooksang.equals("23")){
							twocnt=2;
							maintext2.setText(getText(R.string.chmsg_str16).toString());
							pbutton.setEnabled(false);
						}else if(rollbooksang.equals("4")||rollbooksang.equals("14")||rollbooksang.equals("24")){
							twocnt=2;
							maintext2.setText("\"조퇴\" 처리 되었습니다.");
							pbutton.setEnabled(false);
						}else if(rollbooksang.equals("5")||rollbooksang.equals("35")){
							try {
								long mNow = System.currentTimeMillis();
								Date mReDate = new Date(mNow);
								SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);			
			
								String time1 =mFormat.format(mReDate)+" "+endtime.substring(0, 2)+":"+endtime.substring(2,4)+":00";
								String time2 = stime.substring(0, 4) + "-" + stime.substring(4, 6) + "-" + stime.substring(6, 8)+" "+stime.substring(8,10)+":"+stime.substring(10,12)+":"+stime.substring(12,14);
								
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								java.util.Date d1 = format.parse(time1);
								java.util.Date d2 = format.parse(time2);
							
								
								Calendar cal = Calendar.getInstance();
								cal.setTime(d1);
								
								SimpleDateFormat ftime = new SimpleDateFormat("HH:mm");
								String ettime=ftime.format(cal.getTime());
								
								cal.add(Calendar.MINUTE, -25);
								String sttime="("+ftime.format(cal.getTime())+"~"+ettime+")";
								long diff = d2.getTime() - d1.getTime();		
								long diffMinutes = diff / 60 / (1000);
								
								Log.e("chai",Integer.toString((int)diffMinutes));					
								if((int)diffMinutes>=-25&&(int)diffMinutes<=0){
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
								}else{
									pbutton.setEnabled(false);
									// Outside the check-out window the text shows the allowed
									// range, for example "(09:50~10:15)" for end "1015".
									maintext2.setText(getText(R.string.chmsg_str19).toString()+"\n"+sttime);
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
		        }
			} catch (JSONException e) {
				Log.e("hana",e.getMessage());
			}	
          }
          @SuppressWarnings("deprecation")
          @Override
          public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
          	// Any HTTP failure or timeout (25 s) shows the toast and closes the activity.
          	toastshow(getText(R.string.all_message1).toString());	
			finish();
          }

        });
	}
	
	/**
	 * Sends one result object per grnoList entry, all with the same kind, plus a method block
	 * stamped with the current time. The JSON passes through shinc.sencrypt and is posted as the
	 * "stuchk" parameter.
	 */
	public void sendchk(String rno,String typegubun){
		String murl="",s_key="";
		murl = Xidstory_main.MainURL(getApplicationContext(), "")+"stuchk";
		RequestParams rp = new RequestParams();
		JSONObject srcjson=new JSONObject();
		try {
			
			JSONArray attendResultList = new JSONArray();  
			// With an empty grnoList the request still goes out with an empty attendResultList.
			for(int i=0;i<grnoList.size();i++){
				String grno = grnoList.get(i);
				Log.e("gwin",grno);
				JSONObject results = new JSONObject();  
				results.put("sugang_week_info_num", grno);  
				results.put("sugang_attend_kind", typegubun);  
				attendResultList.put(results);
			}
	        long mNow = System.currentTimeMillis();
	        Date mReDate = new Date(mNow);
	        SimpleDateFormat mFormat4 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
	        String formatDate4 = mFormat4.format(mReDate);
	
	        JSONObject attendMethod = new JSONObject();  
	        attendMethod.put("at_si", "XID");  
	        attendMethod.put("at_wh", "0,0");  
	        attendMethod.put("ph_time", formatDate4);  
	        attendMethod.put("method", "PBLE");  
			srcjson.put("sugang_student_id", Xidstory_main.xidid);
			srcjson.put("device_id", Xidstory_main.did);  
	        srcjson.put("attendResultList", attendResultList);  
	        srcjson.put("attendMethod", attendMethod);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.e("보낸값",srcjson.toString());

		try {
			s_key=shinc.sencrypt(srcjson.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		rp.put("stuchk", s_key);
		
		
	    AsyncHttpClient client = new AsyncHttpClient();
	    
	    client.setCookieStore(Xidstory_main.myCookieStoremain);
        client.setTimeout(25000);
        client.post(murl, rp,new AsyncHttpResponseHandler(){
          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {	
  	        String response = "";	
  	        if(responseBody != null){
  	        	try {
  	        		response = shinc.sdecrypt(new String(responseBody));
  				} catch (UnsupportedEncodingException e) {
  					e.printStackTrace();
  				}
  	        }
    		Log.e("받은값",response);
        	if(response.equals("")){
            	toastshow(getText(R.string.all_message1).toString());
        	}
  	        try {
				JSONObject jObject = new JSONObject(response);
				
		        JSONObject obxidedu = jObject.getJSONObject("xidedu");
		        String xmsg=obxidedu.getString("xmsg");
		        
		        if(xmsg.equals("NoLogin")){
		        	if(System.currentTimeMillis()-Xidstory_main.logouttime>10000){
		        		Xidstory_main.logouttime=System.currentTimeMillis();
						Intent intent = new Intent(getApplicationContext(), loginActivity.class);
						intent.putExtra("mode", "prelogin");
						startActivity(intent);
    				}
				}
		        // Only "Ok" confirms the report. Any other xmsg, including "NoLogin", swaps the
		        // success UI set by the scan callback for the error image and message.
		        if(xmsg.equals("Ok")){
					pbutton.setEnabled(false);
		        	toastshow(getText(R.string.chmsg_str20).toString());
				}else{
					aniimage.setImageBitmap(check_round_error);
					maintext2.setText(getText(R.string.chmsg_str12).toString());
				}
			} catch (JSONException e) {
				Log.e("hana",e.getMessage());
			}	
          }
          @SuppressWarnings("deprecation")
          @Override
          public void onFailure(int statusCode, Header[] headers,byte[] errorResponse, Throwable e) {
          	toastshow(getText(R.string.all_message1).toString());	
			finish();
          }

        });
	}
	
	@Override
  	public void onResume() {
		super.onResume();

		// Restores the cookie store before getchchk so the status request carries the saved
		// session.
		if (Xidstory_main.myCookieStoremain == null) {
			XidPreference pref = new XidPreference(getApplicationContext());
			pref.get_cookie();
		}
		// Runs on every resume, so coming back from location settings or the login screen queries
		// the status again.
		getchchk();
		
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);    // GPS ON/OFF 여부 상태 얻기
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Location being off opens a dialog that leads to the location settings. The status
		// request above has already been sent, so a scan may start before the user answers.
		if (isGPSEnabled == false) {
			AlertDialog.Builder builderalert = new AlertDialog.Builder(this);
			builderalert.setTitle("위치")
				.setMessage("위치 옵션이 켜져 있어야 출석체크가 가능합니다. (확인을 누르면 위치옵션으로 이동합니다.)")
				.setIcon(R.drawable.icon)
				.setPositiveButton("확 인",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent GPSintent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							GPSintent.addCategory(Intent.CATEGORY_DEFAULT);
							startActivity(GPSintent);
						}
					}).show();
		}
  	}
}
