package com.minonix.iportal;

import android.app.Application;

import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Sets up what every screen needs: the image loader, the server address, the signed-in
 * state and, when signed in, the IM connection, the friend list and the address book. */
public class IPortalApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before any screen is created, so every image request finds the loader set up.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		Urls.init(this);
		SeuHttpClient.init(this);
		SeuMobileUtil.init(this);
		// Signed in means a stored login user id other than 0. The IM connection, friend list and
		// address book are set up at start only in that case; otherwise LoginActivity starts them
		// after a successful sign-in.
		MainActivity.isLogin = SeuMobileUtil.getLoginUserId(this) != 0;
		if (MainActivity.isLogin) {
			XMPPManager.getInstance().connect(this);
			FriendUtil.initFriendFomeNet(this);
			ContactUtilNew.initContactFomeNet(this, false);
		}
	}
}
