/*
 * Posts the typed account and password to the login address. On a result of "1" it saves the
 * returned user, session and IM port in shared preferences, marks the app signed in, and starts
 * the IM connection and the friend and contact syncs. Any other result shows the server's reason,
 * a network failure shows a toast, and an unparsable reply is only logged. Finishing with
 * RESULT_OK is what lets MainActivity reload its messages tab.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import cn.edu.cumt.iportal.R;

/**
 * Signs a user in with account and password. On success it stores "login_user" (JSON with userId
 * and username) and the session, brings the friend list and address book to the device and
 * returns RESULT_OK to the screen that asked.
 */
public class LoginActivity extends SherlockActivity {

	private EditText accountView;
	private EditText passwordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		accountView = (EditText) findViewById(R.id.login_account);
		passwordView = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		RequestParams params = new RequestParams();
		// The account is trimmed of surrounding spaces, but the password is sent exactly as typed.
		params.put("loginName", accountView.getText().toString().trim());
		params.put("password", passwordView.getText().toString());
		SeuHttpClient.getClient().post(Urls.Login_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Toast.makeText(LoginActivity.this, "登录失败，请检查网络", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only the string "1" counts as success; a missing result key throws and lands
					// in the catch below.
					if (response.getString("result").equals("1")) {
						JSONObject data = response.getJSONObject("data");
						// Only userId and username are copied out of data into the stored
						// login_user object.
						JSONObject user = new JSONObject();
						user.put("userId", data.getLong("userId"));
						user.put("username", data.getString("username"));
						SeuMobileUtil.putStringFromSharedPreferences(LoginActivity.this, "login_user", user.toString());
						SeuMobileUtil.putStringFromSharedPreferences(LoginActivity.this, "login_session",
								data.getString("sessionId"));
						SeuMobileUtil.putStringFromSharedPreferences(LoginActivity.this, "im_port", data.getString("imPort"));
						MainActivity.isLogin = true;
						XMPPManager.getInstance().connect(LoginActivity.this);
						FriendUtil.initFriendFomeNet(getApplicationContext());
						ContactUtilNew.initContactFomeNet(getApplicationContext(), false);
						// MainActivity checks for this result together with its login request code
						// before it replaces the messages tab.
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(LoginActivity.this, response.getString("reason"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败", e);
				}
			}
		});
	}
}
