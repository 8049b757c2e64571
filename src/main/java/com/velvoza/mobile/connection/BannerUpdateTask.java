/*
 * Refreshes the banner when run, but only while the application has banner settings.
 */
package com.velvoza.mobile.connection;

import com.velvoza.mobile.ux.BannerScrollView;

class BannerUpdateTask implements Runnable {
	BannerScrollView banner;
	ServerCommunication server;

	@Override
	public void run() {
		if(server.application.getBannerSettings() != null) {
			banner.updateBanner(true);
		}
	}
}
