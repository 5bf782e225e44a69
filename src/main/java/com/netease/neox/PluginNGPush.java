/*
 * Bridges native code to a push SDK. Lifecycle callbacks from the host activity pass notification
 * taps and foreground state to PushManager. The public methods are thin pass-throughs for tokens,
 * channels, account binding and locally scheduled alarms through NativePushManager. The activity
 * stored in onCreate is the context used for init and for opened-reports, so onCreate must run
 * before startNGPush. The mode set by setNiepushMode is read only when initialisation succeeds,
 * and the token getters return null until then.
 */
package com.netease.neox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.neox.ngpush.R;
import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushConstants;
import com.netease.pushclient.NativePushManager;
import com.netease.pushclient.PushManager;

import org.json.JSONObject;

public class PluginNGPush extends PluginBase {
	
	/**
	 * Set in onCreate; every method that hands it to PushManager (init, opened-reports, auto click
	 * reports) needs onCreate to have run first.
	 */
	private Activity m_context = null;
	/**
	 * Becomes true only inside onInitSuccess, so the token getters return null before init
	 * succeeds or after it fails.
	 */
	private boolean	 m_is_pushmanager_init = false;
	/**
	 * Read when onInitSuccess runs, not when startNGPush is called, so a setNiepushMode call made
	 * before the callback fires still takes effect.
	 */
	private int		 niepush_mode = 1;
	/**
	 * Starts from a resource default in onCreate and can be changed by setAutoClickReport; only
	 * onNewIntent consults it.
	 */
	private boolean	 m_auto_click_report = false;

	static public native void NativeOnBind(boolean bind);
	static public native void NativeOnUnbind(boolean unbind);
	static public native void NativeOnNotification(String title, String msg);
	
	/**
	 * Reports the tap only when the resource flag is on, then always forwards title and text to
	 * native code; a report that throws is logged and does not stop the forward.
	 */
	private void onPushNotification(NotifyMessage msg) {
		NXLog.i(0, "new intent title:"+msg.getTitle()+" msg:"+msg.getMsg()+" ext:"+msg.getExt());
		if(m_context.getResources().getBoolean(R.bool.nxngpush_report_notification)) {
			try {
				if(msg.getNgpushJson()!=null) {
					// When the message carries ngpush data it is wrapped as a one-key object,
					// {"ngpush": ...}, and sent as the extra alongside the request id.
					JSONObject jsonExtra = new JSONObject();
					jsonExtra.put("ngpush", msg.getNgpushJson());
                    PushManager.reportNotificationOpened(m_context, msg.getReqid(), jsonExtra.toString());
				}
				else {
	                PushManager.reportNotificationOpened(m_context, msg.getReqid());
				}
	        } catch (Exception e) {
				NXLog.logException(e);
	        }
		}

		NativeOnNotification(msg.getTitle(), msg.getMsg());
	}
	
	@Override
	public String getName() {
		return "ngpush";
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		m_context = activity;
		m_auto_click_report = m_context.getResources().getBoolean(R.bool.nxngpush_default_auto_click_report);
		
		try {
			// A notification that launched the app arrives in the starting activity, not through
			// onNewIntent; a re-created activity (saved state) has handled it already.
			NotifyMessage msg = savedInstanceState == null ? NotifyMessage.getFrom(activity) : null;
			if(msg!=null) {
				onPushNotification(msg);
			}
		} catch (Exception e) {
			NXLog.logException(e);
		}
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {		
		try {
			NotifyMessage msg = NotifyMessage.getFrom(intent);
			if(msg!=null) {
				onPushNotification(msg);
			}
		} catch (Exception e) {
			NXLog.logException(e);
		}

		// Runs for every new intent, whether or not it held a notification, and uses the stored
		// context rather than the activity argument.
		if(m_auto_click_report) {
	        try {
	        	PushManager.autoClickReport(m_context, intent);	
	        } catch (Exception e) {
				NXLog.logException(e);
	        }
		}
	}

	@Override
	public void onStart(Activity activity) {
		// onStart and onStop keep PushManager's foreground flag in step with whether the activity
		// is visible.
		PushManager.setOnFront(true);
	}
	
	@Override
	public void onStop(Activity activity) {
		PushManager.setOnFront(false);
	}
	
	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PushManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	public void startNGPush() {

		PushManager.init(m_context, new PushManager.PushManagerCallback() {

			@Override
			public void onInitSuccess() {
				NXLog.i(0, "onInitSuccess niepush_mode "+niepush_mode);
                PushManager.setNiepushMode(niepush_mode);
                PushManager.startService();
                PushManager.enableSound(true);
                PushManager.enableVibrate(false);
                String devId = PushManager.getDevId();
				// Set after the setup calls above, so the token getters unlock only once all of
				// them have run.
				m_is_pushmanager_init = true;
                NXLog.i(0, "devId=" + devId);
			}

			@Override
			public void onInitFailed(String err) {
				NXLog.e("onInitFailed:"+err);
			}			
		});

	}

	public String getDeviceToken()
	{
		return m_is_pushmanager_init ? PushManager.getDevId() : null;
	}

	public String getPushToken()
	{
		return m_is_pushmanager_init ? PushManager.getToken() : null;
	}

	public String getSDKVersion()
	{
		return PushManager.getSdkVersion();
	}

	public boolean checkNotificationPermit()
	{
		return PushManager.checkNotifySetting();
	}

	public void openNotificationSetting()
	{
		PushManager.goToNotificationSetting();
	}

	public void enableVibrate(boolean enable)
	{
		PushManager.enableVibrate(enable);
	}

	public void enableSound(boolean enable)
	{
		PushManager.enableSound(enable);
	}

	public void enableRepeatProtect(boolean enable)
	{
		PushManager.enableRepeatProtect(enable);
	}

	public void setRepeatProtectInterval(int seconds)
	{
		PushManager.setRepeatProtectInterval(seconds);
	}

	public void setNiepushMode(int mode)
	{
		niepush_mode = mode;
	}

	public void removePendingNotification(String alarmId)
	{
		NativePushManager.removeAlarm(alarmId);
	}

	public void removeAllPendingNotifications()
	{
		NativePushManager.removeAllAlarms();
	}

	public void newNotification(String alarmId, String title, String content, String payload)
	{
		NativePushManager.newAlarm(alarmId, title, content, payload);
	}

	public void startNotification(String alarmId)
	{
		boolean ret = NativePushManager.startAlarm(alarmId);
		// A false result is only logged, and the caller gets no return value.
		if(!ret) {
			NXLog.e("NativePushManager startAlarm err");
		}
	}

	public void setTime(String alarmId, int sec, int min, int hour, String ext)
	{
		NativePushManager.setAlarmTime(alarmId, sec, min, hour, ext);
	}

	public void setOnceLater(String alarmId, int seconds)
	{
		NativePushManager.setOnceLater(alarmId, seconds);
	}

	public void setOnceInYear(String alarmId, int hour, int month, int day)
	{
		// The month is shifted down by one, so a caller passing 12 reaches setOnce with 11.
		NativePushManager.setOnce(alarmId, hour, month-1, day);
	}

	public void setDayRepeat(String alarmId)
	{
		// all seven weekday bits set
		NativePushManager.setWeekRepeat(alarmId, 127);
	}

	public void setWeekRepeat(String alarmId, int day)
	{
		// maps day 1..7 to a single weekday bit
		int acc_day = 0;
		// Day 3, for example, gives 4; a day outside 1..7 matches no case and passes 0.
		switch(day) {
			case 1: acc_day = 1; break;
			case 2: acc_day = 2; break;
			case 3: acc_day = 4; break;
			case 4: acc_day = 8; break;
			case 5: acc_day = 16; break;
			case 6: acc_day = 32; break;
			case 7: acc_day = 64; break;
		}

		NativePushManager.setWeekRepeat(alarmId, acc_day);
	}

	public void setMonthRepeat(String alarmId, int day)
	{
		NativePushManager.setMonthRepeat(alarmId, PushConstants.MONTH_DAY(day));
	}

	public void createPushChannel(String channelId, String channelName, String channelDescription, String group, boolean badge, boolean vibrate, boolean enableLights, String sound)
	{
		// A null sound and an empty sound both become null, so an empty string never reaches
		// createPushChannel.
		PushManager.createPushChannel(channelId, channelName, channelDescription, group, badge, vibrate, enableLights, TextUtils.isEmpty(sound) ? null : sound);
	}

	public void setAutoClickReport(boolean enable)
	{
		m_auto_click_report = enable;
	}

	public boolean isAutoClickReport()
	{
		return m_auto_click_report;
	}

	public void bind(String account, boolean use_token)
	{
		// The second argument selects unbinding: it is false here and true in unbind.
		PushManager.bindAccount(account, false, use_token);
		// Native code is told true as soon as bindAccount returns, and no result is checked first.
		NativeOnBind(true);
	}

	public void unbind(String account)
	{
		PushManager.bindAccount(account, true, false);
		NativeOnUnbind(true);
	}
}
