/*
 * SdkBase subclass whose methods do nothing. init, login, logout, checkOrder, upLoadUserInfo and
 * openManager are empty, and getChannel, getLoginUid and getLoginSession return null. Only the
 * constructor does work, passing the context to SdkBase.
 */
package com.netease.ntunisdk.netease_mcount;

import android.content.Context;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

public class StubSdkBase extends SdkBase {

	public StubSdkBase(Context mContext) {
		super(mContext);
	}

	public void init(OnFinishInitListener listener) {

	}

	@Override
	public String getChannel() {
		return null;
	}

	public void login() {

	}

	public String getLoginUid() {
		return null;
	}

	public String getLoginSession() {
		return null;
	}

	public void logout() {

	}

	@Override
	public void checkOrder(OrderInfo oInfo) {

	}

	public void upLoadUserInfo() {

	}

	public void openManager() {

	}

}
