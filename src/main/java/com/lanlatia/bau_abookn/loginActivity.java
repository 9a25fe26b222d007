package com.lanlatia.bau_abookn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the app's sign-in screen, which is not rebuilt here. The attendance screens open
 * it with the extra mode=prelogin when the server answers NoLogin; it only shows that mode.
 */
public class loginActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("login: " + getIntent().getStringExtra("mode"));
		setContentView(text);
	}
}
