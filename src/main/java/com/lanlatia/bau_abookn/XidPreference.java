package com.lanlatia.bau_abookn;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

/** What the app keeps on this device between starts. */
public class XidPreference {
	private final Context context;

	public XidPreference(Context context) {
		this.context = context;
	}

	/** Puts the cookies saved on this device into Xidstory_main.myCookieStoremain. */
	public void get_cookie() {
		Xidstory_main.myCookieStoremain = new PersistentCookieStore(context);
	}
}
