package com.minonix.iportal;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import cn.edu.cumt.iportal.R;

/** The launcher: the app's main screen. */
public class MainActivity extends SherlockFragmentActivity {

	public static boolean isLogin;

	public static int From_Type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
}
