package com.lanlatia.bau_abookn;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

/** The app-wide state that the screens read: the signed-in student, this device and the session. */
public class Xidstory_main {
	static String xidid;
	static String did;
	static long logouttime = 0;
	static PersistentCookieStore myCookieStoremain;

	/** The server's address, from the setting server_url, followed by the given string. */
	public static String MainURL(Context context, String str) {
		return context.getString(R.string.server_url) + str;
	}
}
