package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.WebViewProxy;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.RequestPermissionCallBack;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.SaveImageConfirmDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.BitmapUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.KeyboardUtil2;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LauangeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.MultiWindowModeAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.NetWorkUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.SizeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.device.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance, reached through getInstance, keeps the activity, the views and the
 * session flags in instance fields. onDestroy resets only some of them, such as wvParams, the
 * update state and the drag flags; rotation, isFistPortraitOpen, the screen size and the found
 * views keep their values, so a later openWebView on the same instance starts from them.
 */
@SuppressLint("StaticFieldLeak")
public class NgWebviewProxy2 {
    private static String TAG = "UniSDK NgWebviewProxy2";
    /**
     * These methodId values are matched case-insensitively in postMsgToNative;
     * ACTION_NOTIFY_NATIVE and ACTION_EXECUTE_EXTEND_FUNC are also matched exactly in
     * handleExtendFunc, and ACTION_CLOSEWEBVIEW is reused as the inner methodId of the close
     * notification that closeWebview sends.
     */
    public static final String ACTION_CLOSEWEBVIEW = "closeWebView";
    public static final String ACTION_COPE2PASTEBOARD = "copyToPasteboard";
    public static final String ACTION_OPENBROWSER = "openBrowser";
    public static final String ACTION_SAVEWEBIMAGE = "saveWebImage";
    public static final String ACTION_SHAREMODULE = "shareModule";
    public static final String ACTION_SURVEYSTATE = "surveyState";
    public static final String ACTION_SURVEYUSERACTION = "surveyUserAction";
    public static final String ACTION_DEBUG_JS_LOG = "debug_js_log";
    public static final String ACTION_NOTIFY_NATIVE = "ngwebview_notify_native";
    public static final String ACTION_EXECUTE_EXTEND_FUNC = "execute_extend_func";

    /**
     * Set by openWebView and set to null by onDestroy. Most methods read it without a null check,
     * so they may run only while a web view session is open; onConfigurationChanged and
     * onBackPressed are the ones that check it first.
     */
    private WebviewParams wvParams;
    /**
     * Receives true or false from the permission module callback when the location permission pair
     * is answered; it must be set before such a result arrives, because the callback calls it
     * unconditionally.
     */
    public RequestPermissionCallBack RPCallBack;

    private UniWebView uniWv;
    /**
     * Root of the inflated layout and the view that is added to and removed from the
     * WindowManager; its layout params are therefore WindowManager.LayoutParams, which is what
     * every cast in this class relies on.
     */
    private FrameLayout mUniWvRootView;
    private FrameLayout mUniWvContainer;
    private RelativeLayout mContentView;
    private ModulesManager modulesManager;

    private Activity mGameContext;
    private RelativeLayout qstLoadingView;
    private RelativeLayout mTopNavigationBar;
    private RelativeLayout mRightNavigationBar;
    private ImageView rClose;
    private ImageView rBack;
    private ImageView rForward;
    private ImageView rRefresh;
    private ImageView rRestore;
    private ImageView tClose;
    private ImageView tBack;
    private ImageView tForward;
    private ImageView tRefresh;
    private ImageView tMaxSize;
    private ImageView mNgwebviewClose;

    /**
     * Working copy of the root window's layout params. Most writers first re-read it from
     * mUniWvRootView.getLayoutParams(), mutate it, then pass it to updateViewLayout; the drag
     * handler and its snap animations use whatever this field holds at the time.
     */
    WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;
    /**
     * Layout params of the right-bar and top-bar buttons, fetched from the views by
     * initNavigationView and updateNavigationSizeAndLocation and mutated in place before being set
     * back.
     */
    RelativeLayout.LayoutParams rBackLayoutParams = null;
    RelativeLayout.LayoutParams rForwardLayoutParams = null;
    RelativeLayout.LayoutParams rRefreshLayoutParams = null;
    RelativeLayout.LayoutParams rCloseLayoutParams = null;
    RelativeLayout.LayoutParams rRestoreLayoutParams = null;
    RelativeLayout.LayoutParams tBackLayoutParams = null;
    RelativeLayout.LayoutParams tForwardLayoutParams = null;
    RelativeLayout.LayoutParams tRefreshLayoutParams = null;
    RelativeLayout.LayoutParams tCloseLayoutParams = null;
    RelativeLayout.LayoutParams tMaxSizeLayoutParams = null;
    RelativeLayout.LayoutParams mTopNavigationBarParams = null;
    RelativeLayout.LayoutParams mRightNavigationBarParams = null;

    private SensorManager mSensorManager;
    /**
     * Last display rotation handled by the sensor listener, as a Surface.ROTATION_* value;
     * openWebView sets it to 999 so that the first sensor event differs from any real rotation and
     * takes the first-event branch.
     */
    private int rotation;
    /**
     * Set when the sensor listener handles a rotation, then cleared by the next keyboard up or
     * down callback, which skips its close-button toggle once because of it.
     */
    private boolean isSensorChanged;
    private String brand = android.os.Build.BRAND;
    /**
     * Becomes false once Class.forName fails to find SdkBase; after that handleExtendFunc stops
     * asking SdkMgr and routes everything through ModulesManager.
     */
    private boolean isHasUnisdk = true;
    /**
     * Guards openWebView against re-entry: cleared when a session opens and set again by
     * closeWebview, so a second open while one is showing returns at once.
     */
    private boolean isFistOpen = true;
    /**
     * True until the sensor listener finishes its first handled event; the portrait branches use
     * it to size only the navigation bar on that first event instead of resizing the window.
     */
    private boolean isFistPortraitOpen = true;
    /**
     * Set when restoreX, restoreY, restoreWidth and restoreHeight hold a frame to return to; the
     * restore button does nothing until it is true and clears it after use.
     */
    private boolean isReadyToRestore = false;
    /**
     * Non-null while the refresh icon is spinning; the refresh click ignores repeat taps while it
     * exists, and cancelRotateAnimation nulls it, which also stops the restart loop in its end
     * listener.
     */
    private RotateAnimation mRefreshRotateAnimation;
    private FrameLayout gifLoadingLayout;
    private ProgressBar nativeProgressBar;
    /**
     * Page-controlled switch from the navigation_bar_func show and hide actions; the show-bar
     * methods display a bar only when both this and wvParams.isNavigationBarVisible() are true.
     */
    public boolean isShowNavigationBar = true;

    private int originalLayoutInDisplayCutoutMode = -1;

    /**
     * Image URL from the long-press hit test; written on the UI thread and read by the worker
     * thread started from the permission callback or the save button.
     */
    private String imagePath = "";
    /**
     * Saved window frame used by the restore button. The maximize button fills it from the current
     * window; the sensor listener and onConfigurationChanged fill it with a default drag frame,
     * for example 33% of the screen width and the screen height minus 40.
     */
    private int restoreWidth = 0;
    private int restoreHeight = 0;
    private int restoreX = 0;
    private int restoreY = 0;

    private int mTargetSdkVersion = 0;
    private boolean isShowBlackBorder = false;
    private boolean isCloseBlackBorderOfMultiWindow = false;
    /**
     * NO_UPDATE until updateSizeAndLocation runs, then UPDATE_OF_FULLSCREEN or
     * UPDATE_OF_NO_FULLSCREEN. It decides how isRealFullScreen is computed and whether the rotate
     * handlers swap the configured size or the last updated size.
     */
    private WebviewUpdateState mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
    /**
     * Whether the window currently counts as full screen for black-border and rotate handling;
     * recomputed on each sensor event and in updateSizeAndLocation from wvParams and
     * mWebviewUpdateState.
     */
    private boolean isRealFullScreen = false;
    /**
     * Last values parsed by updateSizeAndLocation. A location or size string that does not split
     * into exactly two parts leaves the previous values in place, and the rotate handlers swap
     * these when the state is UPDATE_OF_NO_FULLSCREEN.
     */
    private int updateLocationX = 0;
    private int updateLocationY = 0;
    private int updateSizeWidth = 0;
    private int updateSizeHeight = 0;
    /**
     * True when a draggable window has been expanded to full screen, by the maximize button or by
     * turning to portrait; the restore button and onDestroy clear it. While true, the sensor
     * listener stops applying the small default drag frame.
     */
    private boolean isDraggableFullScreen = false;

    private LinearLayout mBlackBorderRight;
    private LinearLayout mBlackBorderTop;
    /**
     * Real display size in pixels from updateScreenSize; the sensor listener may swap the two
     * values when the display is landscape but the stored width is the smaller one.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    SaveImageConfirmDialog saveImageConfirmDialog;

    private static NgWebviewProxy2 mProxy;

    private SdkBase sdkBase;
    /**
     * Identifier and image URL of a pending saveWebImage request, kept here so that the permission
     * callback can finish the request after the user answers.
     */
    private String mIdentifier;
    private String mIimageURL;
    /**
     * Lets the default drag frame (33% width, height minus 40) be applied only once per session;
     * the first drag layout clears it and onDestroy sets it back.
     */
    private boolean isSetDefaultDraggleSize = true;

    /**
     * The two parts of the configured background setting "color,alpha", for example "#000000,0.5"
     * gives color "#000000" and alpha "0.5"; both are cleared by onDestroy.
     */
    private String webviewBackgroundColor;
    private String webviewBackgroundAlpha;
    /**
     * Lazily creates the shared instance with a double-checked lock on the class, so concurrent
     * first callers end up with one object.
     */
    public static NgWebviewProxy2 getInstance() {
        if (mProxy == null) {
            synchronized (NgWebviewProxy2.class) {
                if (mProxy == null) {
                    mProxy = new NgWebviewProxy2();
                }
            }
        }
        return mProxy;
    }

    /**
     * Null unless the gif loading mode was chosen in initLoadingView.
     */
    public FrameLayout getGifLoadingLayout(){
        return gifLoadingLayout;
    }

    /**
     * Null unless the progress-bar loading mode was chosen and the layout has a view named
     * native_progressBar.
     */
    public ProgressBar getnativeProgressBar(){
        return nativeProgressBar;
    }

    /**
     * Cancelling alone is not enough, because the end listener restarts the spin while the field
     * is non-null; nulling the field ends that loop and lets the refresh button start a new spin.
     */
    public void cancelRotateAnimation() {
        if(mRefreshRotateAnimation != null){
            mRefreshRotateAnimation.cancel();
            mRefreshRotateAnimation = null;
        }
    }

    public void setRPCallBack(RequestPermissionCallBack cb){
        RPCallBack = cb;
    }

    /**
     * Casts the context, so a non-Activity context throws ClassCastException; every window
     * operation later goes through this activity's WindowManager and runOnUiThread.
     */
    public void init(Context context) {
        mGameContext = ((Activity) context);
    }

    /**
     * True only after handleViewDisplay has added the root view as a window; it reads
     * mUniWvRootView directly, so it must be called after openWebView has built the layout.
     */
    public boolean isDisplayedScreen(){
        NgWebviewLog.d(TAG,"isDisplayedScreen...");
        return mUniWvRootView.getParent() != null;
    }

    /**
     * Switches the window between two flag sets, chosen by whether the window is draggable and
     * whether it should take input focus. It compares with the current flags first and returns
     * without calling updateViewLayout when they already match. A touch down on the web view calls
     * it with true, and a touch reported outside the root view calls it with false.
     */
    public void changeFocus(boolean isfocus){
        NgWebviewLog.d(TAG,"changeFocus...");
        if(mUniWvRootView == null){
            return;
        }
        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
        if(isfocus){
            NgWebviewLog.d(TAG,   " Focus on the ngwebview window");
            // Both values for the focused case must equal the ones handleViewDisplay sets for a
            // float view, so that the early-return comparison recognises the initial window state.
            int attributes2 = wvParams.isDraggable() ? 262688 : 262176;
            if(mUniWvRootViewLayoutParams.flags == attributes2){
                NgWebviewLog.d(TAG,  "ngwebview window dont need to set Flags");
                return;
            }
            mUniWvRootViewLayoutParams.flags = attributes2;
        }else{
            NgWebviewLog.d(TAG,  "Focus on the game window");
            int attributes2 = wvParams.isDraggable() ? 262696 : 262184;
            if(mUniWvRootViewLayoutParams.flags == attributes2){
                return;
            }
            mUniWvRootViewLayoutParams.flags = attributes2;
        }
        mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
    }

    /**
     * GONE hides the window content but keeps it attached to the WindowManager, so showFloatView
     * can bring it back without re-adding.
     */
    public void showFloatView() {
        NgWebviewLog.d(TAG,"showFloatView...");
        if (mUniWvRootView != null) {
            mUniWvRootView.setVisibility(View.VISIBLE);
        }
    }

    public void hideFloatView() {
        NgWebviewLog.d(TAG, "hideFloatView...");
        if (mUniWvRootView != null) {
            mUniWvRootView.setVisibility(View.GONE);
        }
    }

    //openWebview Entry
    public void openWebView(WebviewParams wvParams) {
        // Returns when a session is already open; isFistOpen is set back to true only by
        // closeWebview.
        if(!isFistOpen) return;

        // Turns on hardware acceleration on the game activity's window before the web view is
        // created.
        mGameContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        isFistOpen = false;

        this.wvParams = wvParams;
        NgWebviewLog.d(TAG, "wvParams: " + this.wvParams.toString());

        // 999 is outside the Surface.ROTATION_* range, so the first accelerometer event always
        // counts as a change and runs the first-event branch of the sensor listener.
        rotation = 999;

        // The string is later sent as the showDialog field of every permission request built here.
        if(this.wvParams.isEnablePermissionTip()){
            LauangeUtil.enablePermissionTip = "true";
        }

        // Handles the answer of the permission module. result is a comma-separated list with one
        // code per requested permission, where "0" means granted: the location pair needs "0,0",
        // for example "0,-1" counts as refused, and storage or camera need exactly one "0". For
        // storage, extra tells a long-press save ("longClick") apart from a page request
        // ("webSave"). After any answer the immersive flags are applied again.
        ModulesManager.getInst().addModuleCallback("ngWebViewGeneral", "permission", new ModulesCallback() {
            @Override
            public void extendFuncCallback(String src, String dst, String content) {
                NgWebviewLog.d(TAG, "Source: " + src);
                NgWebviewLog.d(TAG, "Target: " + dst);
                NgWebviewLog.d(TAG, "permission extendFuncCallback: " + content);
                try {
                    JSONObject data = new JSONObject(content);
                    String result = data.optString("result");
                    String extra = data.optString("extra");//判断长按保存图片（longClick）/h5保存图片（webSave）
                    String permissionName = data.optString("permissionName");
                    String[] split = result.split(",");
                    if(permissionName.contains("android.permission.ACCESS_COARSE_LOCATION") && permissionName.contains("android.permission.ACCESS_FINE_LOCATION")){
                        //位置权限
                        if(split.length == 2 && "0".equals(split[0]) && "0".equals(split[1])){
                            NgWebviewLog.d(TAG, "request location Permission success..." );
                            RPCallBack.result(true);
                        }else{
                            NgWebviewLog.d(TAG,"request location Permission fail..." );
                            RPCallBack.result(false);
                        }
                    }else if(permissionName.contains("android.permission.WRITE_EXTERNAL_STORAGE") || permissionName.contains("android.permission.READ_MEDIA_IMAGES")){
                        //长按保存图片
                        if("longClick".equals(extra)){
                            if(split.length == 1 && "0".equals(split[0])){
                                NgWebviewLog.d(TAG, "request storage Permission success..." );
                                // Downloading the image is network I/O, so it runs on a new
                                // thread; save2Album and the tip then run from there, with the tip
                                // posted back to the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
                                    }
                                }).start();
                            }else{
                                NgWebviewLog.d(TAG,"request storage Permission fail..." );
                                showIsSaveImageSuccessTip(false);
                            }
                        }else if("webSave".equals(extra)){
                            //H5调用保存图片
                            if(split.length == 1 && "0".equals(split[0])){
                                NgWebviewLog.d(TAG, "request storage Permission success..." );
                                // The webSave path finishes the request stored by postMsgToNative;
                                // on refusal it still calls saveWebImg with false so that the page
                                // receives a "failed" reply.
                                saveWebImg(mIdentifier, mIimageURL, true);
                            }else{
                                NgWebviewLog.d(TAG,"request storage Permission fail..." );
                                saveWebImg(mIdentifier, mIimageURL, false);
                            }
                        }
                    }else if(permissionName.contains("android.permission.CAMERA")){
                        if(split.length == 1 && "0".equals(split[0])){
                            NgWebviewLog.d(TAG, "request camera Permission success..." );
                            uniWv.capture();
                        }else{
                            NgWebviewLog.d(TAG,"request camera Permission fail..." );
                            // On camera refusal the upload callback is answered with null only
                            // when the image pick came from the page.
                            if(UniWebView.mPickImgByHtml){
                                uniWv.uploadResultMessage(null, false);
                            }
                        }
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                }

                setImmersiveLayout();
            }
        });

        //添加屏幕方向监听器
        NgWebviewLog.d(TAG, "wvParams.isTurnOffSensor: " + this.wvParams.isTurnOffSensor());
        // Registers the accelerometer listener only when none is registered yet and the sensor is
        // not turned off in the parameters; rotation-driven layout depends entirely on this
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && this.mSensorManager == null
                && !this.wvParams.isTurnOffSensor())
        {
            this.mSensorManager = ((SensorManager) mGameContext.getSystemService(Context.SENSOR_SERVICE));
            this.mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }

        // Reads "color" or "color,alpha"; a value without a comma sets only the color and leaves
        // alpha null, so the window stays opaque.
        String webviewBackgroundColors =  this.wvParams.getWebviewBackgroundColor();
        if(!TextUtils.isEmpty(webviewBackgroundColors)){
            String[] webviewBackgroundColorSettings = webviewBackgroundColors.split(",");
            if(webviewBackgroundColorSettings.length < 1){
                NgWebviewLog.e(TAG, "webviewBackgroundColorSetting Format error, failed to set webview background color");
            }
            this.webviewBackgroundColor = webviewBackgroundColorSettings[0];
            this.webviewBackgroundAlpha = webviewBackgroundColorSettings.length > 1 ? webviewBackgroundColorSettings[1] : null;
            NgWebviewLog.d(TAG, "webviewBackgroundColor: " + webviewBackgroundColor);
            NgWebviewLog.d(TAG, "webviewBackgroundAlpha: " + webviewBackgroundAlpha);
        }

        // The target SDK is compared with Android M and Tiramisu to decide whether a runtime
        // permission is requested and which storage permission name is used.
        mTargetSdkVersion = DeviceUtil.getTargetSdkVersion(mGameContext);

        ModelAdapterUtil.init(wvParams);
        LauangeUtil.init(mGameContext,wvParams);

        // 初始化布局
        initLayout();

        // Runs after initLayout because it needs mUniWvRootView; the following init steps also
        // look up their views inside that root, so initLayout has to come first.
        setImmersiveLayout();

        // 初始化loading布局
        initLoadingView();

        // 初始化黑边布局
        initBlackBorder();

        // 初始化webview
        initWebview();

        // 初始化关闭按钮
        initNgwebviewCloseBtn();

        // 初始化导航栏布局
        initNavigationView();

        // The full-screen argument is true when both configured width and height are 0, the same
        // test handleViewDisplay uses for full screen.
        KeyboardUtil2.assistActivity(mUniWvRootView, uniWv, wvParams.getWidth() == 0 && wvParams.getHeight() == 0, mScreenHeight, mKeyboardListener);

        // 初始化时根据web View屏幕上的位置，来设置悬浮窗在窗体上的位置
        handleViewDisplay();

        // The sensor listener returns early on these devices, so the orientation-dependent layout
        // is applied once here instead, using width and height rather than rotation.
        if (ModelAdapterUtil.isProblemDeviceOrMulator()) {
            handleProblemDeviceOrMulator();
        }
    }

    /**
     * Builds fresh WindowManager.LayoutParams for the root view from wvParams and adds the view as
     * a window. Width and height both 0 mean full screen, which leaves the params at their
     * defaults apart from the cutout mode; any other size sets width, height and either centered
     * or top-left gravity with the origin. It then applies the float-view flags and the background
     * alpha before calling addView.
     */
    private void handleViewDisplay(){
        WindowManager.LayoutParams mBackgroundLayoutParams = new WindowManager.LayoutParams();
        // 根据是否全屏显示的属性对组件进行摆放
        mUniWvRootView.setPadding(0,0,0,0);
        if (wvParams.getWidth() == 0 && wvParams.getHeight() == 0) {
            if(wvParams.isFullScreenNoAdaptive()){
                try {
                    // Sets the cutout mode through reflection; any failure, such as a platform
                    // without that field, is swallowed and leaves the default mode.
                    @SuppressLint("SoonBlockedPrivateApi") Field field = mBackgroundLayoutParams.getClass().getField("layoutInDisplayCutoutMode");
                    field.setInt(mBackgroundLayoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                }catch (Exception e){

                }
            }else if(wvParams.isFullScreen()){

                //配置参数是否存在刘海屏
                NgWebviewLog.d(TAG, "isHasCutout=" + this.wvParams.isHasCutout());
                // With a cutout on Android P or later, Android R and later use ALWAYS and Android
                // P and Q use SHORT_EDGES so that the window may extend into the cutout area.
                if (this.wvParams.isHasCutout() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    NgWebviewLog.d(TAG, "brand: " + brand);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        //30以上使用这个模式
                        mBackgroundLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                    } else {
                        //28、29使用这个模式
                        mBackgroundLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                }
            }
        } else {
            //自定义了宽高
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (this.wvParams.isHasCutout()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        //30以上使用这个模式
                        mBackgroundLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                    } else {
                        //28、29使用这个模式
                        mBackgroundLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                }
            }

            //如果是问卷或者设置了位置，则根据起始点进行展示
            //有默认值的都算0
            if((wvParams.isSurvey()&&!wvParams.isSetSurveyXY()) || (wvParams.getOriginY() == mScreenHeight / 10 && wvParams.getOriginX() == mScreenWidth / 10)){
                // A survey without explicit coordinates, or an origin equal to one tenth of the
                // screen on both axes, counts as the default and is centered; for example on a
                // 1920x1080 screen an origin of (192,108) gives Gravity.CENTER and ignores x and
                // y.
                NgWebviewLog.d(TAG, "Centered by default");
                mBackgroundLayoutParams.gravity = Gravity.CENTER;
            }else{
                NgWebviewLog.d(TAG, "Centered by game");
                // Otherwise the origin is used as pixel offsets from the top-left corner.
                mBackgroundLayoutParams.x = wvParams.getOriginX();
                mBackgroundLayoutParams.y = wvParams.getOriginY();
                mBackgroundLayoutParams.gravity = Gravity.START | Gravity.TOP;
            }

            //对组件设置尺寸
            mBackgroundLayoutParams.width = wvParams.getWidth();
            mBackgroundLayoutParams.height = wvParams.getHeight();
        }
        // Only a float view, isFloatView "1", gets the explicit flag set; any other value keeps
        // the default flags of new LayoutParams, which changeFocus later replaces on its first
        // call.
        NgWebviewLog.d(TAG, "wvParams.getIsFloatView(): " + this.wvParams.getIsFloatView());
        //如果是浮动窗口
        if ("1".equals(this.wvParams.getIsFloatView())) {
            //确定是可拖动还是不可拖动
            mBackgroundLayoutParams.flags = wvParams.isDraggable() ? 262688 : 262176;
        }

        //设置页面透明度，默认不透明
        if(!TextUtils.isEmpty(webviewBackgroundAlpha)){
            // A translucent pixel format lets the lowered background alpha show the game behind.
            // The alpha is a 0..1 string scaled to 0..255, for example "0.5" gives 127; a
            // malformed value throws NumberFormatException, which the RuntimeException handler
            // catches, leaving the backgrounds opaque.
            mBackgroundLayoutParams.format = PixelFormat.TRANSPARENT;
            try {
                mUniWvRootView.getBackground().setAlpha((int) (Float.parseFloat(webviewBackgroundAlpha) * 255));
                mContentView.getBackground().setAlpha((int) (Float.parseFloat(webviewBackgroundAlpha) * 255));
                mUniWvContainer.getBackground().setAlpha((int) (Float.parseFloat(webviewBackgroundAlpha) * 255));
            } catch (RuntimeException e){
                e.printStackTrace();
                NgWebviewLog.e(TAG, "webviewBackgroundAlpha Format error");
            }
        }

        // After this the root view is a window and its getLayoutParams() returns these params,
        // which later code reads back and mutates through mUniWvRootViewLayoutParams.
        mGameContext.getWindowManager().addView(mUniWvRootView, mBackgroundLayoutParams);
    }

    /**
     * Measures the screen, inflates the root layout, finds the containers and navigation bars, and
     * creates the save-image dialog; every later init step depends on the views found here.
     */
    private void initLayout(){
        int sdk_int = Build.VERSION.SDK_INT;
        int targetSdkVersion = mGameContext.getApplicationInfo().targetSdkVersion;
        NgWebviewLog.d(TAG, "sdk_init=" + sdk_int + ", targetSdkVersion=" + targetSdkVersion);


        updateScreenSize();

        //加载view
        mUniWvRootView = (FrameLayout) LayoutInflater.from(mGameContext).inflate(R.layout.ng_wv_main_act, null);

        //初始化布局view
        mContentView = (RelativeLayout) mUniWvRootView.findViewById(R.id.content_view);
        mUniWvContainer = (FrameLayout) mUniWvRootView.findViewById(R.id.webview_Container);
        mTopNavigationBar = (RelativeLayout) mUniWvRootView.findViewById(R.id.top_navigation_bar);
        mRightNavigationBar = (RelativeLayout) mUniWvRootView.findViewById(R.id.right_navigation_bar);
        saveImageConfirmDialog = new SaveImageConfirmDialog(mGameContext);
        // 点击悬浮窗外部时把焦点交还给游戏窗口
        mUniWvRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NgWebviewLog.d("mUniWvRootView setOnTouchListener", "v: " + v);
                NgWebviewLog.d("mUniWvRootView setOnTouchListener", "event: " + event);
                if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                    changeFocus(false);
                }
                return false;
            }
        });
    }

    /**
     * Uses the real display metrics on Android 4.2 and later, which include the system bar areas,
     * and the older getWidth and getHeight before that; does nothing when init has not supplied an
     * activity.
     */
    private void updateScreenSize() {
        NgWebviewLog.d(TAG, "updateScreenSize...");
        if (mGameContext == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = mGameContext.getWindowManager().getDefaultDisplay();
            display.getRealMetrics(displayMetrics);
            mScreenWidth = displayMetrics.widthPixels;
            mScreenHeight = displayMetrics.heightPixels;
        } else {
            Display display = mGameContext.getWindowManager().getDefaultDisplay();
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
        }
        NgWebviewLog.d(TAG, "mScreenWidth=" + mScreenWidth + ", mScreenHeight=" + mScreenHeight);
    }

    /**
     * Shows at most one loading indicator, checked in this order: the survey loading view, then
     * the gif loading layer, then the native progress bar. The survey view is hidden when the page
     * reports "loaded" through nativeCall.
     */
    private void initLoadingView(){
        NgWebviewLog.d(TAG, "initLoadingView...");

        if (wvParams.isSurvey()) {
            qstLoadingView = (RelativeLayout) mUniWvRootView.findViewById(R.id.qst_loading_view);
            if (qstLoadingView != null) {
                NgWebviewLog.d(TAG, "qstLoadingView: VISIBLE");
                qstLoadingView.setVisibility(View.VISIBLE);
            } else {
                // A layout without the survey loading view skips the survey setup entirely,
                // including its close button.
                return;
            }

            ((ImageView) mUniWvRootView.findViewById(R.id.qst_loading_close)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The survey close button first reports a manual close to the page-side
                    // callback as an OnWebViewNativeCall, then tears the window down with "button"
                    // as the close source.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("methodId", "OnWebViewNativeCall");
                        jsonObject.put("action", "close");
                        jsonObject.put("data", "manual close");
                        handleExtendFunc(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    closeWebview("button");//手动点击关闭问卷
                }
            });
        }else if(wvParams.isShowGifLoading()){
            NgWebviewLog.d(TAG, "gifLoadingLayout: VISIBLE");
            gifLoadingLayout = (FrameLayout) mUniWvRootView.findViewById(R.id.loading_content_view);
            // An empty click listener still makes the layer clickable, so taps on the loading
            // layer are consumed and do not reach the page underneath.
            gifLoadingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            final ImageView imageView = mUniWvRootView.findViewById(R.id.gif_loading);

            // Posted so that the layer has been laid out and has a real size. The image gets 30%
            // of each dimension, or the configured loading scale instead when it is non-zero; for
            // example a 1000x600 layer with scale 0.5 gives a 500x300 image.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    int frameLayoutWidth = gifLoadingLayout.getWidth();
                    int frameLayoutHeight = gifLoadingLayout.getHeight();
                    int imageWidth = (int) (frameLayoutWidth * 0.3);
                    int imageHeight = (int) (frameLayoutHeight * 0.3);
                    if (wvParams.getLoadingScale() != 0) {
                        imageWidth = (int) (frameLayoutWidth * wvParams.getLoadingScale());
                        imageHeight = (int) (frameLayoutHeight * wvParams.getLoadingScale());
                    }
                    NgWebviewLog.d("GifLoadingDialog", "frameLayoutWidth: " + frameLayoutWidth);
                    NgWebviewLog.d("GifLoadingDialog", "frameLayoutHeight: " + frameLayoutHeight);
                    NgWebviewLog.d("GifLoadingDialog", "loadingScale(): " + wvParams.getLoadingScale());
                    FrameLayout.LayoutParams layoutParams =
                            (FrameLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = imageWidth;
                    layoutParams.height = imageHeight;
                    imageView.setLayoutParams(layoutParams);
                }
            });

            // A lookup by name returns 0 when the drawable is missing, in which case the gif is
            // not loaded and the image stays as the layout defines it.
            int gifResourceId = ResIdReader.getDrawableId(mGameContext, "ng_wv_gif_loading");
            NgWebviewLog.d("GifLoadingDialog", "mGIFResourceId: " + gifResourceId);
            if (gifResourceId > 0) {
                Glide.with(mGameContext)
                        .load(gifResourceId)
                        .into(imageView);
                imageView.setVisibility(View.VISIBLE);
            }

            // A missing custom background falls back to the platform dark background color.
            int bgResourceId = ResIdReader.getDrawableId(mGameContext, "ng_wv_loading_bg");
            NgWebviewLog.d("GifLoadingDialog", "mBGResourceId: " + bgResourceId);
            if (bgResourceId > 0) {
                gifLoadingLayout.setBackgroundResource(bgResourceId);
            } else {
                gifLoadingLayout.setBackgroundResource(android.R.color.background_dark);
            }
            gifLoadingLayout.setVisibility(View.VISIBLE);
        }else if(wvParams.isShowProgressbBar()){
            nativeProgressBar = (ProgressBar) mContentView.findViewById(ResIdReader.getId(mGameContext, "native_progressBar"));
            if (nativeProgressBar != null) {
                nativeProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the UniWebView inside the container, installs the key, long-press, touch and focus
     * listeners, applies colors, user agent and WebSettings, exposes this object to page script,
     * wires the scheme interceptor and finally loads the configured URL. The listeners call back
     * into this class, so it runs after initLayout and before the navigation bar setup.
     */
    private void initWebview() {


        // 设置webview的尺寸
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1500);

        // WebView requires a separate data directory per process from Android P, so a process
        // whose name differs from the package name gets a suffix based on its process name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if(!mGameContext.getPackageName().equals(Application.getProcessName())){
                NgWebviewLog.d("GifLoadingDialog", Application.getProcessName());
                UniWebView.setDataDirectorySuffix(Application.getProcessName());
            }
        }

        NgWebviewLog.d(TAG, "mGameContext is activity :  " + (mGameContext instanceof Activity));
        uniWv = new UniWebView(mGameContext,mUniWvRootView, wvParams);

        uniWv.setInitialScale(10);
        // Index 0 puts the web view beneath any other children of the container.
        mUniWvContainer.addView(uniWv, 0, layoutParams1);

        // Only a float view handles the back key here, and only on key up, through the shared
        // instance's onBackPressed; returning true stops the web view from handling the same key.
        uniWv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                NgWebviewLog.d("uniWv OnKeyListener", "uniWv keyCode: " + keyCode);
                NgWebviewLog.d("uniWv OnKeyListener", "uniWv event: " + event);
                if(("1".equals(wvParams.getIsFloatView())) && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                    NgWebviewProxy2.getInstance().onBackPressed();
                    return true;
                }
                return false;
            }
        });

        uniWv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                NgWebviewLog.d("uniWv OnFocusChangeListener", "View: " + v + " hasFocus: " + hasFocus);
            }
        });

        // Only image hits (plain image or image inside a link) open the save dialog and consume
        // the long press; any other hit type returns false so that the web view keeps its default
        // behaviour.
        uniWv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final WebView.HitTestResult htr = uniWv.getHitTestResult();//获取所点击的内容
                NgWebviewLog.d(TAG, "uniWv long Click, HitTestResult: " + htr);
                NgWebviewLog.d(TAG, "uniWv isfocus " + uniWv.isFocusable());
                int type;
                    //这里可以拦截很多类型，我们只处理图片就可以了
                        switch (htr.getType()) {
                            case WebView.HitTestResult.IMAGE_TYPE:
                                type = 1;
                                break;
                            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                                type = 2;
                                break;
                            default:
                                type = -1;
                        }
                if(type == 1 || type == 2){
                    saveImageConfirmDialog.showOfSaveImageDialog(new View.OnClickListener() {///保存
                                @Override
                                public void onClick(View v) {
                                    imagePath = htr.getExtra();
                                    // On Android M and later with a target SDK of M or later,
                                    // saving first asks the permission module; Tiramisu with a
                                    // matching target asks for READ_MEDIA_IMAGES and older ones
                                    // for WRITE_EXTERNAL_STORAGE. The answer returns through the
                                    // callback registered in openWebView with extra "longClick".
                                    // Older setups save at once on a worker thread.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {
                                        NgWebviewLog.d(TAG, "Long press to save the picture and apply for permission");
                                        LauangeUtil.getPermissionText(mGameContext, LauangeUtil.STORAGE, wvParams);
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("methodId","requestPermission");
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mTargetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                                                jsonObject.put("permissionName","android.permission.READ_MEDIA_IMAGES");
                                            }else{
                                                jsonObject.put("permissionName","android.permission.WRITE_EXTERNAL_STORAGE");
                                            }
                                            jsonObject.put("firstText", LauangeUtil.msg);
                                            jsonObject.put("retryText", LauangeUtil.msg);
                                            jsonObject.put("positiveText", LauangeUtil.sure);
                                            jsonObject.put("negativeText", LauangeUtil.cancel);
                                            jsonObject.put("refuseTip", LauangeUtil.refuseTip);
                                            jsonObject.put("firstTwoBtn", "true");
                                            jsonObject.put("shouldRetry", "false");
                                            jsonObject.put("showDialog", LauangeUtil.enablePermissionTip);
                                            jsonObject.put("gotoSetting", "true");
                                            jsonObject.put("gotoSettingReason", LauangeUtil.settingTip);
                                            jsonObject.put("extra", "longClick");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        ModulesManager.getInst().extendFunc("ngWebViewGeneral", "permission",jsonObject.toString());
                                    } else {
                                        NgWebviewLog.d(TAG, "Lower versions of Android do not require permissions");
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
                                            }
                                        }).start();
                                    }
                                    // The dialog closes as soon as save is pressed; the outcome is
                                    // reported later by a toast from showIsSaveImageSuccessTip.
                                    saveImageConfirmDialog.dismiss();
                                }
                            }, new View.OnClickListener() {///取消
                                @Override
                                public void onClick(View v) {
                                    saveImageConfirmDialog.dismiss();
                                }
                            }
                    );
                    return true;
                }
                return false;
            }
        });

        NgWebviewLog.d(TAG, "wvParams.isCallBackWhenClickWebview(): " + wvParams.isCallBackWhenClickWebview());

        // A touch down asks for window focus so the page can take keyboard input; on touch up,
        // when configured, an ngwebviewClickTips message is sent. Returning false leaves the event
        // to the web view.
        uniWv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NgWebviewLog.d("uniWv onTouch", "v: " + v);
                NgWebviewLog.d("uniWv onTouch", "event: " + event);
                NgWebviewLog.d("uniWv onTouchEvent", "uniWv event: " + event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        changeFocus(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (wvParams.isCallBackWhenClickWebview()) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("methodId", "ngwebviewClickTips");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            handleExtendFunc(jsonObject.toString());
                            break;
                        }
                }
                return false;
            }
        });

        // The web view itself is made transparent so that the color set on the root, content and
        // container views is what shows behind the page; an unparseable color leaves those views
        // unchanged.
        if (!TextUtils.isEmpty(webviewBackgroundColor)) {
            try{
                uniWv.setBackgroundColor(Color.TRANSPARENT);
                try {
                    mUniWvRootView.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
                    mContentView.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
                    mUniWvContainer.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
                }catch (RuntimeException e) {
                    e.printStackTrace();
                    NgWebviewLog.e(TAG, "webviewBackgroundColor Format error");
                }
            }catch (RuntimeException e) {
                e.printStackTrace();
                NgWebviewLog.e(TAG, "webviewBackgroundColor Format error");
            }

        }

        // Keeps the platform from applying automatic dark styling to the page on Android Q and
        // later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            uniWv.setForceDarkAllowed(false);
        }

        String yyGameId = wvParams.getYYGameID();
        String appVersionName = wvParams.getAppVersionName();
        String scriptVersionName = wvParams.getScriptVersion();
        // A script version, when present, is sent as the version part of the user agent instead of
        // the app version; for example app "1.2" with script "1.2.7" sends "1.2.7".
        String ver = TextUtils.isEmpty(scriptVersionName) ? appVersionName : scriptVersionName;
        String channelId = wvParams.getChannelID();
        String additionalUserAgent = wvParams.getAdditionalUserAgent();
        uniWv.setUserAgent(yyGameId, appVersionName, ver, channelId, additionalUserAgent);

        uniWv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        uniWv.getSettings().setTextZoom(100);
        // File access and file-URL cross access are turned off, while JavaScript, DOM storage, app
        // cache and database storage are turned on for the page.
        uniWv.getSettings().setAllowFileAccess(false);//去除file域访问权限
        uniWv.getSettings().setAllowFileAccessFromFileURLs(false);
        uniWv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        uniWv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        uniWv.getSettings().setJavaScriptEnabled(true);
        uniWv.getSettings().setSavePassword(false);
        uniWv.getSettings().setDomStorageEnabled(true);
        uniWv.getSettings().setAppCacheEnabled(true);
        uniWv.getSettings().setDatabaseEnabled(true);

        // The same object is exposed under two script names, so both reach the
        // @JavascriptInterface methods nativeCall and postMsgToNative. Those methods are called on
        // a background thread rather than the UI thread, which is why view work inside them is
        // posted with runOnUiThread.
        uniWv.addJavascriptInterface(this, "AndroidJSBridge");
        uniWv.addJavascriptInterface(this, "$CallbackInterface");

        uniWv.setUniWebViewCallback(new UniWebView.UniWebViewCallback() {
            @Override
            public void callback(String json, final String jsMethod) {
                NgWebviewLog.d(TAG, "UniWebview callback, json=" + json +
                        ", jsMethod=" + jsMethod);
                String interceptSchemes = wvParams.getIntercept_schemes();
                try {
                    JSONObject retJson = new JSONObject();
                    retJson.put("methodId", "NGWebViewOpenURL");
                    JSONObject jsonObject = new JSONObject(json);
                    String func = jsonObject.optString("func");
                    if (func.contains("GameMusic")) {
                        String params = jsonObject.optString("params");
                        retJson.put("func", func);
                        retJson.put("params", params);
                        retJson.put("callback", jsMethod);
                        handleExtendFunc(retJson.toString());
                    } else if (func.contains("interceptUrl")) {
                        if (!TextUtils.isEmpty(interceptSchemes)) {
                            String[] schemes = interceptSchemes.split(",");
                            boolean intercepted = false;
                            String gameHandleURL = jsonObject.optString("params");
                            for (String scheme: schemes) {
                                if (gameHandleURL.startsWith(scheme)) {
                                    intercepted = true;
                                    break;
                                }
                            }
                            if (intercepted) {
                                if (gameHandleURL.startsWith("idvurl://")) {
                                    retJson.put("gameHandleURL", gameHandleURL);
                                    handleExtendFunc(retJson.toString());
                                } else if (gameHandleURL.startsWith("unisdk-jsbridge://")) {
                                    String msg_id = gameHandleURL.substring(gameHandleURL.indexOf("://msg/") + 7, gameHandleURL.indexOf("?data="));
                                    String data = gameHandleURL.substring(gameHandleURL.indexOf("?data=") + 6, gameHandleURL.indexOf("&random="));
                                    nativeCall(msg_id, data);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        // On Android 3.0 to 4.1 these interface names are removed from the web view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            uniWv.removeJavascriptInterface("searchBoxJavaBridge_");
            uniWv.removeJavascriptInterface("accessibility");
            uniWv.removeJavascriptInterface("accessibilityTraversal");
        }

        // Remote inspection of web contents is enabled only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (mGameContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            UniWebView.setWebContentsDebuggingEnabled(true);
        }


        //加载URL
        uniWv.loadUrl(wvParams.getUrl());
    }



    /**
     * Routes one JSON message to the game side by methodId and source. ngwebview_notify_native
     * copies identifier into callback_id and sends the whole object, as an extend call when
     * reqData has a methodId and as a callback otherwise. execute_extend_func sends only reqData.
     * OnWebViewNativeCall goes to WebViewProxy's callback interface. Anything else is sent
     * unchanged. An empty source uses SdkBase when it exists, otherwise ModulesManager with source
     * as target.
     */
    private void handleExtendFunc(String jsonString){
        NgWebviewLog.d(TAG, "handleExtendFunc...");
        NgWebviewLog.d(TAG, "json: " + jsonString);
        String unisdkClass = "com.netease.ntunisdk.base.SdkBase";
        try{
            // The class check repeats on every call; once it fails, isHasUnisdk stays false for
            // the rest of the process.
            Class.forName(unisdkClass);
        }catch (ClassNotFoundException e){
            NgWebviewLog.e(TAG, "Didn't find unisdkClass , check the name again !");
            isHasUnisdk = false;
        }

        try {
            modulesManager = ModulesManager.getInst();
            if(isHasUnisdk){
                sdkBase = (SdkBase) SdkMgr.getInst();
            }
            // Without either route the message is dropped silently.
            if(null == modulesManager && null == sdkBase){
                return;
            }
            JSONObject popObj = new JSONObject(jsonString);
            String methodId = popObj.optString("methodId");
            String source = popObj.optString("source");
            if(ACTION_NOTIFY_NATIVE.equals(methodId)){
                // These two branches read reqData with optJSONObject and use it at once, so
                // messages with these methodIds must carry a reqData object.
                JSONObject reqData = popObj.optJSONObject("reqData");
                String reqDataStr = reqData.optString("methodId");
                String identifier = popObj.optString("identifier");
                popObj.put("callback_id", identifier);
                if(!TextUtils.isEmpty(reqDataStr)) {
                    if(TextUtils.isEmpty(source) && null != sdkBase){
                        sdkBase.ntExtendFunc(popObj.toString());
                    }else{
                        modulesManager.extendFunc("ngWebViewGeneral", source, popObj.toString());
                    }
                }else{
                    if(TextUtils.isEmpty(source) && null != sdkBase){
                        sdkBase.extendFuncCall(popObj.toString());
                    }else{
                        modulesManager.callback("ngWebViewGeneral", source, popObj.toString());
                    }
                }
            }else if(ACTION_EXECUTE_EXTEND_FUNC.equals(methodId)){
                JSONObject reqData = popObj.optJSONObject("reqData");
                String reqDataStr = reqData.optString("methodId");
                String channel = reqData.optString("channel");
                String identifier = popObj.optString("identifier");
                reqData.put("callback_id", identifier);
                if(!TextUtils.isEmpty(reqDataStr)){
                    if(TextUtils.isEmpty(source) && null != sdkBase){
                        // For the share channel the activity is passed as well, through the
                        // two-argument ntExtendFunc.
                        if("ngshare".equals(channel)){
                            sdkBase.ntExtendFunc(reqData.toString(), mGameContext);
                        }else{
                            sdkBase.ntExtendFunc(reqData.toString());
                        }
                    }else{
                        modulesManager.extendFunc("ngWebViewGeneral", source, reqData.toString());
                    }
                }
            }else  if("OnWebViewNativeCall".equals(methodId)){
                String action = popObj.optString("action");
                String data = popObj.optString("data");
                if(isHasUnisdk){
                    WebViewProxy.getInstance().getCallbackInterface().nativeCall(action,data);
                }
            }else{
                if(TextUtils.isEmpty(source) && null != sdkBase){
                    sdkBase.extendFuncCall(jsonString);
                }else{
                    modulesManager.callback("ngWebViewGeneral", source, jsonString);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //保存到相册
    private void save2Album(Bitmap bmp){
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ngwebview_"+System.currentTimeMillis()+".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100,fos);
            fos.flush();
            fos.close();
            onSaveSuccess(imageFile);
        } catch (IOException e) {
            showIsSaveImageSuccessTip(false);
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index the new file so that it appears in the gallery, then shows
     * the success toast.
     */
    private void onSaveSuccess(File imageFile){
        mGameContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(imageFile)));
        showIsSaveImageSuccessTip(true);
    }

    /**
     * Toasts must be shown on the UI thread, and the save paths call this from worker threads; an
     * empty localized text shows nothing.
     */
    private void showIsSaveImageSuccessTip(boolean isSaveFile) {
        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String tipMessage = "";
                if (isSaveFile) {
                    tipMessage = LauangeUtil.saveImageSuccessTip;
                } else {
                    tipMessage = LauangeUtil.saveImageFailTip;
                }
                if (!TextUtils.isEmpty(tipMessage)) {
                    Toast.makeText(mGameContext, tipMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Callbacks for the soft keyboard appearing and disappearing; an instance is passed to
     * KeyboardUtil2.assistActivity.
     */
    public interface KeyboardListener {
        void up();
        void down();
    }

    /**
     * Hides the right-bar close button when the keyboard is up and shows it again when the
     * keyboard goes down, re-applying immersive flags on down. A keyboard event that directly
     * follows a handled rotation skips the toggle once, because isSensorChanged is still set.
     */
    KeyboardListener mKeyboardListener = new KeyboardListener() {
        @Override
        public void up() {
            if (!isSensorChanged) {
                NgWebviewLog.d(TAG, "up()...");
                if (rClose == null) {
                    rClose = (ImageView) mUniWvRootView.findViewById(R.id.r_close);
                }
                rClose.setVisibility(View.GONE);
            }
            isSensorChanged = false;
        }

        @Override
        public void down() {
            if (!isSensorChanged) {
                NgWebviewLog.d(TAG, "down()...");
                if (rClose == null) {
                    rClose = (ImageView) mUniWvRootView.findViewById(R.id.r_close);
                }
                rClose.setVisibility(View.VISIBLE);
            }
            isSensorChanged = false;
            setImmersiveLayout();
        }
    };

    /**
     * Called from page script and from other methods here. "close" tears the window down and
     * "loaded" hides the survey loading view; every action, including those two, is then forwarded
     * to the game side as an OnWebViewNativeCall message.
     */
    @JavascriptInterface
    public void nativeCall(String action,String data){
        NgWebviewLog.d(TAG,"$NGRemoteService.callback.call2, action:"+action+", data:"+data);
        if(action.equals("close")){
            closeWebview("js");
        }
        if(action.equals("loaded")){
            if(qstLoadingView !=null){
                mGameContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qstLoadingView.setVisibility(View.GONE);
                    }
                });
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodId", "OnWebViewNativeCall");
            jsonObject.put("action", action);
            jsonObject.put("data", data);
            handleExtendFunc(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches page messages of the form {"methodId", "reqData", "identifier"}. Each branch
     * returns after handling its method, so one message triggers one action; an unknown methodId
     * does nothing. Replies to the page go through onJsCallback with the same identifier. A
     * malformed JSON string is only printed.
     */
    @JavascriptInterface
    public void postMsgToNative(final String json) {

        NgWebviewLog.d(TAG, "postMsgToNative, json=" + json);
        try {
            final JSONObject retJson = new JSONObject(json);

            String methodId = retJson.optString("methodId");
            final JSONObject reqData = retJson.optJSONObject("reqData");
            final String identifier = retJson.optString("identifier");

            JSONObject respJson = new JSONObject();

            //处理关闭状态
            if (ACTION_CLOSEWEBVIEW.equalsIgnoreCase(methodId)) {
                closeWebview("js");
                return;
            }
            //处理复制到剪切板状态
            if(ACTION_COPE2PASTEBOARD.equalsIgnoreCase(methodId)){
                String params = reqData.optString("copyText");
                ClipboardManager clip = (ClipboardManager) mGameContext.getSystemService(
                        Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText(TAG, params);
                clip.setPrimaryClip(data);
                boolean status = clip.hasPrimaryClip();
                respJson.put("result", (status ? "success" : "failed"));
                onJsCallback(identifier, respJson.toString());
                return;
            }

            //处理打开浏览器状态
            if (ACTION_OPENBROWSER.equalsIgnoreCase(methodId)) {
                String webURL = reqData.optString("webURL");
                if (!webURL.startsWith("http://") && !webURL.startsWith(
                        "https://")) {
                    webURL = "http://" + webURL;
                }
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(webURL));
                mGameContext.startActivity(intent);
                return;
            } else if (ACTION_SAVEWEBIMAGE.equalsIgnoreCase(methodId)) {
                mIimageURL = reqData.optString("imageURL");
                mIdentifier = identifier;
                //检测存储权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {
                    LauangeUtil.getPermissionText(mGameContext, LauangeUtil.STORAGE, wvParams);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("methodId","requestPermission");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mTargetSdkVersion >= Build.VERSION_CODES.TIRAMISU){
                            jsonObject.put("permissionName","android.permission.READ_MEDIA_IMAGES");
                        }else{
                            jsonObject.put("permissionName","android.permission.WRITE_EXTERNAL_STORAGE");
                        }

                        jsonObject.put("firstText", LauangeUtil.msg);
                        jsonObject.put("retryText", LauangeUtil.msg);
                        jsonObject.put("positiveText", LauangeUtil.sure);
                        jsonObject.put("negativeText", LauangeUtil.cancel);
                        jsonObject.put("refuseTip", LauangeUtil.refuseTip);
                        jsonObject.put("firstTwoBtn", "true");
                        jsonObject.put("shouldRetry", "false");
                        jsonObject.put("showDialog", LauangeUtil.enablePermissionTip);
                        jsonObject.put("gotoSetting", "true");
                        jsonObject.put("gotoSettingReason", LauangeUtil.settingTip);
                        jsonObject.put("extra", "webSave");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ModulesManager.getInst().extendFunc("ngWebViewGeneral", "permission",jsonObject.toString());

                } else {
                    NgWebviewLog.d(TAG, "no need to request storage Permission...");
                    saveWebImg(mIdentifier, mIimageURL, true);
                }
                return;
            } else if (ACTION_SHAREMODULE.equalsIgnoreCase(methodId)) {
                return;
            } else if (ACTION_SURVEYUSERACTION.equalsIgnoreCase(methodId)) {
                String action = reqData.optString("action");
                String data = reqData.optString("data");
                nativeCall(action, data);
                return;
            } else if(ACTION_SURVEYSTATE.equalsIgnoreCase(methodId)){
                String action = reqData.optString("state");
                String data = reqData.optString("data");
                nativeCall(action, data);
                return;
            } else if(ACTION_NOTIFY_NATIVE.equalsIgnoreCase(methodId)){
                handleExtendFunc(json);
                return;
            } else if(ACTION_DEBUG_JS_LOG.equalsIgnoreCase(methodId)){
                // The text is read from a nested reqData field inside reqData and only written to
                // the log.
                String jsLogStr = reqData.optString("reqData");
                NgWebviewLog.d(TAG, "jsLogStr: " + jsLogStr);
                return;
            } else if(ACTION_EXECUTE_EXTEND_FUNC.equalsIgnoreCase(methodId)){
                //原样透传json处理
                handleExtendFunc(json);
                return;
            } else if("navigation_bar_func".equalsIgnoreCase(methodId)){
                String action = reqData.optString("action");
                if("goBack".equals(action)){
                    mGameContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallbackOfGmbridge("","gmbridge_back");
                            if (uniWv != null && uniWv.canGoBack()) {
                                uniWv.goBack();
                                refreshNavigationBar();
                            }
                        }
                    });
                }else if ("goForward".equals(action)){
                    mGameContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallbackOfGmbridge("","gmbridge_forward");
                            if (uniWv != null && uniWv.canGoForward()) {
                                uniWv.goForward();
                                refreshNavigationBar();
                            }
                        }
                    });
                }else if ("close".equals(action)){
                    mGameContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallbackOfGmbridge("","gmbridge_close");
                            closeWebview("js");
                        }
                    });
                }else if ("show".equals(action)){
                    mGameContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isShowNavigationBar = true;
                            // Landscape rotations use the right-side bar and the others the top
                            // bar; before the sensor has reported a rotation the value is 999,
                            // which chooses the bottom bar.
                            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                                showRightNavigationBar();
                            } else {
                                showBottomNavigationBar();
                            }
                            mContentView.invalidate();
                        }
                    });
                }else if ("hide".equals(action)){
                    mGameContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isShowNavigationBar = false;
                            hideNavigationBar();
                            mContentView.invalidate();
                        }
                    });
                }else if ("refresh".equals(action)){
                    mGameContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            jsCallbackOfGmbridge("","gmbridge_refresh");
                            if (uniWv != null) {
                                uniWv.reload();
                            }
                        }
                    });
                }else if ("refreshBtnStatus".equals(action)){
                    //RunOnUi
                    Handler handler = new Handler(mGameContext.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshNavigationBar();
                        }
                    }, 100);
                }
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends up to four close notifications to the game side, then tears down on the UI thread. The
     * NGWebViewClose message is posted to the UI thread so it can read the page URL; the teardown
     * is posted after it, so when both are queued the URL is read before onDestroy clears the web
     * view. The other notifications read wvParams synchronously, before onDestroy nulls it.
     */
    public void closeWebview(final String webColse) {
        NgWebviewLog.d(TAG, "closeWebview...——closeSource :" +webColse);
        // Resetting this first lets openWebView start a new session as soon as this call returns,
        // even though the teardown runs later on the UI thread.
        isFistOpen = true;
        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("methodId", "NGWebViewClose");
                    jsonObject.put("func", "webview_close");
                    if(uniWv != null){
                        jsonObject.put("URL", uniWv.getUrl());
                    }
                    jsonObject.put("closeSource", webColse);
                    jsonObject.put("webviewCtx", wvParams.getWebviewCtx());
                    handleExtendFunc(jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Sent only for gmbridge pages.
        if(wvParams.isGmbridge()){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("methodId", "onWebClose");
                handleExtendFunc(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", "NtCloseWebView");
            jsonObject.put("result", "0");
            handleExtendFunc(jsonObject.toString());
        }catch (org.json.JSONException e){
            NgWebviewLog.i(TAG, "jsonException=" + e.toString());
            e.printStackTrace();
        }
        // The nested close notice carries the close source, for example "button", "js" or
        // "onBackPressed", and the page context given in the parameters.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodId", ACTION_NOTIFY_NATIVE);
            JSONObject reqData = new JSONObject();
            reqData.put("methodId", ACTION_CLOSEWEBVIEW);
            reqData.put("closeSource", webColse);
            reqData.put("webviewCtx", wvParams.getWebviewCtx());
            jsonObject.put("reqData", reqData);
            handleExtendFunc(jsonObject.toString());
        }catch (org.json.JSONException e){
            NgWebviewLog.i(TAG, "jsonException=" + e.toString());
            e.printStackTrace();
        }
        NgWebviewLog.d(TAG, "curThreadID: " + Thread.currentThread().getId());
        NgWebviewLog.d(TAG, "curThreadName: " + Thread.currentThread().getName());

        // onDestroy runs before the window is removed, and the attached check lets a second close
        // pass without a removeView on a view that is no longer a window.
        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDestroy();
                //移除悬浮窗
                if (mGameContext != null && mUniWvRootView != null && mUniWvRootView.isAttachedToWindow()) {
                    NgWebviewLog.i(TAG, "floatView remove()");
                    mGameContext.getWindowManager().removeView(mUniWvRootView);
                }
            }
        });

    }

    /**
     * Finds the buttons of both bars and gives each bar the same close, back, forward and refresh
     * handlers. Layout option "1" re-stacks the right bar: close is pinned to the top, restore
     * below it, refresh to the bottom, forward above refresh and back above forward.
     */
    private void initNavigationView() {
        /** 右侧导航栏bar **/
        rClose = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_close"));
        rBack = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_back"));
        rForward = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_forward"));
        rRefresh = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_refresh"));
        rRestore = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_restore"));
        // The first call runs before tMaxSize is assigned, so the maximize handler is attached
        // only by the second call; rRestore already exists here and gets its handler set twice,
        // once in each call.
        initNavigationItem(rClose, rBack, rForward, rRefresh);

        /** 顶部导航栏bar **/
        tClose = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_close"));
        tBack = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_back"));
        tForward = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_forward"));
        tRefresh = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_refresh"));
        tMaxSize = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_maxSize"));
        initNavigationItem(tClose, tBack, tForward, tRefresh);

        if (wvParams.isShowFullScreenBtn()) {
            tMaxSize.setVisibility(View.VISIBLE);
            rRestore.setVisibility(View.VISIBLE);
        }

        if ("1".equals(wvParams.getNavigationBarLayoutOption())) {
            rBackLayoutParams = (RelativeLayout.LayoutParams) rBack.getLayoutParams();
            rForwardLayoutParams = (RelativeLayout.LayoutParams) rForward.getLayoutParams();
            rRefreshLayoutParams = (RelativeLayout.LayoutParams) rRefresh.getLayoutParams();
            rCloseLayoutParams = (RelativeLayout.LayoutParams) rClose.getLayoutParams();
            rRestoreLayoutParams = (RelativeLayout.LayoutParams) rRestore.getLayoutParams();

            // addRule with an anchor of 0 clears that rule, which removes the rules the layout
            // file set before the new ones are added.
            rBackLayoutParams.addRule(RelativeLayout.BELOW,0);
            rBackLayoutParams.addRule(RelativeLayout.ABOVE,rForward.getId());
            rBackLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);

            rForwardLayoutParams.addRule(RelativeLayout.BELOW,0);
            rForwardLayoutParams.addRule(RelativeLayout.ABOVE,rRefresh.getId());
            rForwardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);

            rRefreshLayoutParams.addRule(RelativeLayout.BELOW,0);
            rRefreshLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            rCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
            rCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            rRestoreLayoutParams.addRule(RelativeLayout.ABOVE,0);
            rRestoreLayoutParams.addRule(RelativeLayout.BELOW,rClose.getId());
            rRestoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
        }


    }

    /**
     * Scales the bar heights and button margins to a window size. Both ratios start at 1 and the
     * width ratio is 0.33 in drag mode; any non-zero width or height replaces them with the size
     * divided by the screen size. For example 640x1080 on a 1920x1080 screen gives ratios 0.333
     * and 1, a right bar 14 dp wide and a 45 dp top bar. The new params are applied only to the
     * bar that matches the stored rotation.
     */
    private void updateNavigationSizeAndLocation(int width, int height) {

        NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation width: " + width);
        NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation height: " + height);

        rBackLayoutParams = (RelativeLayout.LayoutParams) rBack.getLayoutParams();
        rForwardLayoutParams = (RelativeLayout.LayoutParams) rForward.getLayoutParams();
        rRefreshLayoutParams = (RelativeLayout.LayoutParams) rRefresh.getLayoutParams();
        rCloseLayoutParams = (RelativeLayout.LayoutParams) rClose.getLayoutParams();
        rRestoreLayoutParams = (RelativeLayout.LayoutParams) rRestore.getLayoutParams();

        tBackLayoutParams = (RelativeLayout.LayoutParams) tBack.getLayoutParams();
        tForwardLayoutParams = (RelativeLayout.LayoutParams) tForward.getLayoutParams();
        tRefreshLayoutParams = (RelativeLayout.LayoutParams) tRefresh.getLayoutParams();
        tCloseLayoutParams = (RelativeLayout.LayoutParams) tClose.getLayoutParams();
        tMaxSizeLayoutParams = (RelativeLayout.LayoutParams) tMaxSize.getLayoutParams();
        mTopNavigationBarParams = (RelativeLayout.LayoutParams) mTopNavigationBar.getLayoutParams();
        mRightNavigationBarParams = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();

        double navigationWidthRatio = 1;
        double navigationHeightRatio = 1;

        //判断是否使用激活拖拽模式
        if (wvParams.isDraggable()) {
            navigationWidthRatio = 0.33;
            navigationHeightRatio = 1;
        }

        //自定义尺寸
        if (width != 0 || height != 0) {
            navigationWidthRatio = width / (double) mScreenWidth;
            navigationHeightRatio = height / (double) mScreenHeight;
            mRightNavigationBarParams.width = SizeUtil.dpToPx(mGameContext, (int) (45 * navigationWidthRatio));
        }

        NgWebviewLog.d(TAG, "navigationWidthRatio: " + navigationWidthRatio);
        NgWebviewLog.d(TAG, "navigationHeightRatio: " + navigationHeightRatio);

        //首次拉取web为标准模式固定尺寸,其他为默认全屏或按照激活拖拽模式进行尺寸处理
        if (isDraggableFullScreen || wvParams.getWidth() != 0 || wvParams.getHeight() != 0){
            mTopNavigationBarParams.height = SizeUtil.dpToPx(mGameContext, (int) (45 * navigationHeightRatio));
            tBackLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            tBackLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tForwardLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            tForwardLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tRefreshLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            tRefreshLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tCloseLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            tCloseLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            tMaxSizeLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            tMaxSizeLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            tBackLayoutParams.setMargins(SizeUtil.dpToPx(mGameContext, (int) (20 * navigationWidthRatio)), 0, 0, 0);
            tForwardLayoutParams.setMargins(SizeUtil.dpToPx(mGameContext, (int) (40 * navigationWidthRatio)), 0, 0, 0);
            tRefreshLayoutParams.setMargins(SizeUtil.dpToPx(mGameContext, (int) (40 * navigationWidthRatio)), 0, 0, 0);
            tCloseLayoutParams.setMargins(0, 0, SizeUtil.dpToPx(mGameContext, (int) (40 * navigationWidthRatio)), 0);
            tMaxSizeLayoutParams.setMargins(0, 0, SizeUtil.dpToPx(mGameContext, (int) (40 * navigationWidthRatio)), 0);
        } else {
            mTopNavigationBarParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 96);

            tBackLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tBackLayoutParams.width = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tForwardLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tForwardLayoutParams.width = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tRefreshLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tRefreshLayoutParams.width = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tCloseLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tCloseLayoutParams.width = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tMaxSizeLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);
            tMaxSizeLayoutParams.width = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 48);

            tBackLayoutParams.setMargins((int) (SizeUtil.getHeightPxOfG10(mScreenHeight, 14.399999999999999)), 0, 0, 0);
            tForwardLayoutParams.setMargins((int) (SizeUtil.getHeightPxOfG10(mScreenHeight, 14.399999999999999)), 0, 0, 0);
            tRefreshLayoutParams.setMargins((int) (SizeUtil.getHeightPxOfG10(mScreenHeight, 14.399999999999999)), 0, 0, 0);
            tCloseLayoutParams.setMargins(0, 0, (int) (SizeUtil.getHeightPxOfG10(mScreenHeight, 14.399999999999999)), 0);
            tMaxSizeLayoutParams.setMargins(0, 0, (int) (SizeUtil.getHeightPxOfG10(mScreenHeight, 14.399999999999999)), 0);
        }

        NgWebviewLog.d(TAG, "mTopNavigationBarParams.height " + SizeUtil.dpToPx(mGameContext, (int) (45 * navigationHeightRatio)));
        NgWebviewLog.d(TAG, "mRightNavigationBarParams.width " + SizeUtil.dpToPx(mGameContext, (int) (45 * navigationWidthRatio)));

        // Margins follow the stacking chosen in initNavigationView: with option "1" back, forward
        // and refresh are spaced by bottom margins and close and restore by top margins, and the
        // reverse otherwise.
        if ("1".equals(wvParams.getNavigationBarLayoutOption())) {
            rBackLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, (int) (40 * navigationHeightRatio)));
            rForwardLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, (int) (40 * navigationHeightRatio)));
            rRefreshLayoutParams.setMargins(0,0,0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)));
            rCloseLayoutParams.setMargins(0,SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)),0,0);
            rRestoreLayoutParams.setMargins(0,SizeUtil.dpToPx(mGameContext, (int) (40 * navigationHeightRatio)),0,0);
        } else {
            rBackLayoutParams.setMargins(0,SizeUtil.dpToPx(mGameContext, (int) (40 * navigationHeightRatio)),0,0);
            rForwardLayoutParams.setMargins(0,SizeUtil.dpToPx(mGameContext, (int) (40 * navigationHeightRatio)),0,0);
            rRefreshLayoutParams.setMargins(0,SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)),0,0);
            rCloseLayoutParams.setMargins(0,0,0,SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)));
            rRestoreLayoutParams.setMargins(0,0,0,SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)));
        }

        // Only the bar matching the stored rotation gets the new params, the right bar for
        // rotation 0 or 180 and the top bar for 90 or 270; at the initial value 999 neither is
        // applied and the changes stay in the params objects until a later setLayoutParams.
        if (wvParams.isNavigationBarVisible() &&
                (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0)) {
            mRightNavigationBar.setLayoutParams(mRightNavigationBarParams);
            rBack.setLayoutParams(rBackLayoutParams);
            rForward.setLayoutParams(rForwardLayoutParams);
            rRefresh.setLayoutParams(rRefreshLayoutParams);
            rClose.setLayoutParams(rCloseLayoutParams);
            rRestore.setLayoutParams(rRestoreLayoutParams);
        }

        if (wvParams.isNavigationBarVisible() &&
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            mTopNavigationBar.setLayoutParams(mTopNavigationBarParams);
            tClose.setLayoutParams(tCloseLayoutParams);
            tBack.setLayoutParams(tBackLayoutParams);
            tForward.setLayoutParams(tForwardLayoutParams);
            tRefresh.setLayoutParams(tRefreshLayoutParams);
            tMaxSize.setLayoutParams(tMaxSizeLayoutParams);
        }
    }

    /**
     * 初始化黑边界面
     */
    private void initBlackBorder() {
        // Sizes the two cutout mask strips to the smaller of the configured cutout width and
        // height. For example a cutout of 80x120 gives 80-pixel strips; both 0 with a cutout flag
        // gives isShowBlackBorder and 90-pixel strips. The strips start hidden and are shown by
        // the rotation and update paths.
        mBlackBorderRight = (LinearLayout) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "black_border_right"));
        mBlackBorderTop = (LinearLayout) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "black_border_top"));

        NgWebviewLog.d(TAG, "wvParams.getCutoutWidth(): " + wvParams.getCutoutWidth());
        NgWebviewLog.d(TAG, "wvParams.getCutoutHeight(): " + wvParams.getCutoutHeight());

        int cutoutWidth = wvParams.getCutoutWidth() < wvParams.getCutoutHeight() ?
                wvParams.getCutoutWidth() : wvParams.getCutoutHeight();
        isShowBlackBorder = (cutoutWidth == 0 && wvParams.isHasCutout());

        // An unparseable border color is logged and leaves the strips with the color from the
        // layout.
        if (!TextUtils.isEmpty(wvParams.getBlackBorderColor())) {
            try {
                mBlackBorderRight.setBackgroundColor(Color.parseColor(wvParams.getBlackBorderColor()));
                mBlackBorderTop.setBackgroundColor(Color.parseColor(wvParams.getBlackBorderColor()));
            } catch (Exception e) {
                e.printStackTrace();
                NgWebviewLog.e(TAG, "Failed to set color for BlackBorder, params: " + wvParams.getBlackBorderColor());
            }
        }

        mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(isShowBlackBorder ? 90 : cutoutWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
        mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, isShowBlackBorder ? 90 : cutoutWidth));
    }

    /**
     * Called once for each bar. The back and forward handlers swap roles when right-to-left is
     * enabled, and every action is skipped while a PDF view is showing, after which the PDF view
     * is hidden and the web view shown again.
     */
    private void initNavigationItem(ImageView closeView, final ImageView backView, final ImageView forwardView, final ImageView refreshIv) {

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jsCallbackOfGmbridge("","gmbridge_close");
                closeWebview("button");
            }
        });

        if(rRestore != null){
            rRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores the frame saved in restoreX, restoreY, restoreWidth and
                    // restoreHeight with top-left gravity, resizes the bars for it, switches to
                    // the draggable top bar and hides the cutout strips; without a saved frame the
                    // click does nothing.
                    if(isReadyToRestore){

                        isDraggableFullScreen = false;

                        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
                        mUniWvRootViewLayoutParams.width = restoreWidth;
                        mUniWvRootViewLayoutParams.height = restoreHeight;
                        mUniWvRootViewLayoutParams.x = restoreX;
                        mUniWvRootViewLayoutParams.y = restoreY;
                        mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
                        mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);

                        updateNavigationSizeAndLocation(restoreWidth, restoreHeight);
                        showTopNavigationBar();

                        hideAllBlackBorder();

                        isReadyToRestore = false;

                        NgWebviewLog.d(TAG, "restoreX: " + restoreX);
                        NgWebviewLog.d(TAG, "restoreY: " + restoreY);
                        NgWebviewLog.d(TAG, "restoreWidth: " + restoreWidth);
                        NgWebviewLog.d(TAG, "restoreHeight: " + restoreHeight);
                    }
                }
            });
        }

        if(tMaxSize != null){
            // Saves the current window frame for the restore button, then expands the window.
            // "9999,9999" is at least as large as any stored screen size, so updateSizeAndLocation
            // takes its full-screen branch.
            tMaxSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
                    restoreWidth = layoutParams.width;
                    restoreHeight = layoutParams.height;
                    restoreX = layoutParams.x;
                    restoreY = layoutParams.y;

                    isDraggableFullScreen = true;

                    isReadyToRestore = true;

                    updateSizeAndLocation("0,0", "9999,9999");
                }
            });
        }


        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With right-to-left enabled the left-side button goes forward in history,
                // matching the swapped icons set by refreshNavigationBar.
                if(wvParams.isEnableRtl()){
                    if (uniWv != null && uniWv.canGoForward()) {
                        if( !wvParams.isHasPdfView() || !(uniWv.mPdfViewRoot.getVisibility() == View.VISIBLE)){
                            uniWv.goForward();
                            jsCallbackOfGmbridge("","gmbridge_forward");
                            refreshNavigationBar();
                        }
                    }
                }else{
                    if (uniWv != null && uniWv.canGoBack()) {
                        if( !wvParams.isHasPdfView() || !(uniWv.mPdfViewRoot.getVisibility() == View.VISIBLE)){
                            uniWv.goBack();
                            jsCallbackOfGmbridge("","gmbridge_back");
                            refreshNavigationBar();
                        }
                    }
                }
                if(wvParams.isHasPdfView() && uniWv != null ){
                    uniWv.showWebview();
                    uniWv.mPdfViewRoot.setVisibility(View.GONE);
                }
            }
        });

        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(wvParams.isEnableRtl()){
                    if (uniWv != null && uniWv.canGoBack()) {
                        if( !wvParams.isHasPdfView() || !(uniWv.mPdfViewRoot.getVisibility() == View.VISIBLE)){
                            uniWv.goBack();
                            jsCallbackOfGmbridge("","gmbridge_back");
                            refreshNavigationBar();
                        }
                    }
                }else{
                    if (uniWv != null && uniWv.canGoForward()) {
                        if( !wvParams.isHasPdfView() || !(uniWv.mPdfViewRoot.getVisibility() == View.VISIBLE)){
                            uniWv.goForward();
                            jsCallbackOfGmbridge("","gmbridge_forward");
                            refreshNavigationBar();
                        }
                    }
                }
                if(wvParams.isHasPdfView() && uniWv != null ){
                    uniWv.showWebview();
                    uniWv.mPdfViewRoot.setVisibility(View.GONE);
                }
            }
        });

        refreshIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NgWebviewLog.d(TAG, "networkType: " + NetWorkUtil.getNetworkType());
                // Starts a one-second spin that restarts itself from onAnimationEnd until
                // cancelRotateAnimation clears the field, and reloads the page; a tap while the
                // spin is running returns at once, which also skips the PDF reset below.
                if (uniWv != null && (!wvParams.isHasPdfView() || !(uniWv.mPdfViewRoot.getVisibility() == View.VISIBLE))) {
                    if (mRefreshRotateAnimation != null) {
                        return;
                    }
                    jsCallbackOfGmbridge("", "gmbridge_refresh");
                    mRefreshRotateAnimation = new RotateAnimation(0, 360,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    mRefreshRotateAnimation.setDuration(1000);//设置动画持续时间

                    mRefreshRotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mRefreshRotateAnimation != null) {
                                refreshIv.startAnimation(mRefreshRotateAnimation);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    refreshIv.setAnimation(mRefreshRotateAnimation);
                    refreshIv.startAnimation(mRefreshRotateAnimation);
                    uniWv.reload();
                }
                if(wvParams.isHasPdfView() && uniWv != null ){
                    uniWv.showWebview();
                    uniWv.mPdfViewRoot.setVisibility(View.GONE);
                }
            }
        });
    }


    /*
     *  显示顶部导航栏，并支持拖动悬浮窗
     */
    private void showTopNavigationBar() {

        // Puts the bar at the top with the web container below it and makes the bar the drag
        // handle of the window. The touch handler moves the window by raw finger deltas and on
        // release either snaps it to a side edge or pulls it back on screen. It writes to
        // mUniWvRootViewLayoutParams, so that field must already hold the root view's params.
        NgWebviewLog.d(TAG, "showTopNavigationBar...");

        mTopNavigationBar.setOnTouchListener(new View.OnTouchListener() {
            private float tempX;
            private float tempY;

            private float startX;
            private float endX;


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                NgWebviewLog.d("mTopNavigationBar onTouchEvent", "mTopNavigationBar event: " + event);

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // startX keeps the press position for the snap direction on release, while
                        // tempX and tempY follow the finger so that each move adds only the delta
                        // since the previous event.
                        startX = event.getRawX();
                        tempX = event.getRawX();
                        tempY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        float deltaX = x - tempX;
                        float deltaY = y - tempY;
                        tempX = x;
                        tempY = y;

                        // For example a window at x=400 and a finger moving from raw x 1000 to
                        // 1030 gives deltaX 30 and a new x of 430.
                        float scrollX = mUniWvRootViewLayoutParams.x + deltaX;
                        float scrollY = mUniWvRootViewLayoutParams.y + deltaY;

                        mUniWvRootViewLayoutParams.x = (int)scrollX;
                        mUniWvRootViewLayoutParams.y = (int)scrollY;

                        NgWebviewLog.d(TAG, "move X: " + scrollX);
                        NgWebviewLog.d(TAG, "move Y: " + scrollY);
                        mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 滑动结束处理

                        int cutoutLeft = 50;
                        int cutoutRight = 50;
                        if (rotation == Surface.ROTATION_90 && wvParams.isHasCutout()) {
                            // 横屏的时候
                            cutoutLeft = 100;
                        }
                        if (rotation == Surface.ROTATION_270 && wvParams.isHasCutout()) {
                            cutoutRight = 100;
                        }

                        // The snap side follows the overall drag direction and the window
                        // position. For example on a 1920-wide screen a 640-wide window at x=400
                        // dragged right has x+width=1040, at least 960, so it animates over 300 ms
                        // to 1920-640-50=1230; every animated step also resets y to 20.
                        if (wvParams.isAdsorbable()) {

                            //滑动处理
                            endX = event.getRawX();
                            deltaX = endX - startX;
                            NgWebviewLog.d(TAG, "deltaX: " + deltaX);
                            if (deltaX > 0) {
                                //滑动的距离向右边进行

                                //吸附到右端
                                if (mUniWvRootViewLayoutParams.x + mUniWvRootViewLayoutParams.width >= mScreenWidth / 2) {
                                    ValueAnimator animator = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x,
                                            mScreenWidth - mUniWvRootViewLayoutParams.width - cutoutRight);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            mUniWvRootViewLayoutParams.x = (int) animation.getAnimatedValue();
                                            mUniWvRootViewLayoutParams.y = 20;
                                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                        }
                                    });
                                    animator.setDuration(300);
                                    animator.start();
                                } else {
                                    //吸附到左端
                                    ValueAnimator animator = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x,
                                            cutoutLeft);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            mUniWvRootViewLayoutParams.x = (int) animation.getAnimatedValue();
                                            mUniWvRootViewLayoutParams.y = 20;
                                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                        }
                                    });
                                    animator.setDuration(300);
                                    animator.start();
                                }

                            } else {
                                //滑动的距离向左边进行
                                if (mUniWvRootViewLayoutParams.x < mScreenWidth / 2) {
                                    //吸附到左端
                                    ValueAnimator animator = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x,
                                            cutoutLeft);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            mUniWvRootViewLayoutParams.x = (int) animation.getAnimatedValue();
                                            mUniWvRootViewLayoutParams.y = 20;
                                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                        }
                                    });
                                    animator.setDuration(300);
                                    animator.start();
                                } else {
                                    //吸附到右端
                                    ValueAnimator animator = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x,
                                            mScreenWidth - mUniWvRootViewLayoutParams.width - cutoutRight);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            mUniWvRootViewLayoutParams.x = (int) animation.getAnimatedValue();
                                            mUniWvRootViewLayoutParams.y = 20;
                                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                        }
                                    });
                                    animator.setDuration(300);
                                    animator.start();
                                }
                            }
                        } else {
                            // Without snapping, a window fully on screen stays where it was
                            // dropped; otherwise x and y are clamped back on screen. For example
                            // x=-100 with a 640-wide window on 1920 animates to max(50, min(-100,
                            // 1230)) = 50, and y is clamped between 20 and the screen height minus
                            // the window height minus 20.
                            if (mUniWvRootViewLayoutParams.x >= 0 && mUniWvRootViewLayoutParams.y >= 0 &&
                                    mUniWvRootViewLayoutParams.x <= mScreenWidth - mUniWvRootView.getWidth() &&
                                    mUniWvRootViewLayoutParams.y <= mScreenHeight - mUniWvRootView.getHeight()) {
                                return true;
                            }
                            ValueAnimator animator = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x,
                                    Math.max(cutoutLeft, Math.min(mUniWvRootViewLayoutParams.x,
                                            mScreenWidth - mUniWvRootView.getWidth() - cutoutRight)));
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    mUniWvRootViewLayoutParams.x = (int) animation.getAnimatedValue();
                                    mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                }
                            });
                            animator.setDuration(300);
                            animator.start();
                            ValueAnimator animator2 = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.y,
                                    Math.max(20, Math.min(mUniWvRootViewLayoutParams.y,
                                            mScreenHeight - mUniWvRootView.getHeight() - 20)));
                            animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    mUniWvRootViewLayoutParams.y = (int) animation.getAnimatedValue();
                                    mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                }
                            });
                            animator2.setDuration(300);
                            animator2.start();
                        }
                        break;
                    default:
                        break;
                }
                // Consumes every event on the bar, so touches on the bar area move the window
                // instead of reaching the bar itself.
                return true;
            }
        });

        // The maximize button appears only with the top bar and only when full-screen buttons are
        // enabled; the bottom bar hides it again.
        if (tMaxSize != null && tMaxSize.getVisibility() == View.GONE && wvParams.isShowFullScreenBtn()) {
            tMaxSize.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) mTopNavigationBar.getLayoutParams();
        // Any non-zero value turns a parent alignment rule on and 0 turns it off, so these two
        // calls move the bar from bottom to top.
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        mTopNavigationBar.setLayoutParams(relativeLayoutParams);

        RelativeLayout.LayoutParams nslParams = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
        nslParams.addRule(RelativeLayout.BELOW, R.id.top_navigation_bar);
        nslParams.addRule(RelativeLayout.ABOVE, 0);
        // In multi-window mode the container is also stretched to the bottom of the parent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGameContext.isInMultiWindowMode()) {
            nslParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        mUniWvContainer.setLayoutParams(nslParams);

        if (wvParams.isNavigationBarVisible() && isShowNavigationBar) {
            mTopNavigationBar.setVisibility(View.VISIBLE);
        } else {
            mTopNavigationBar.setVisibility(View.GONE);
        }
        mRightNavigationBar.setVisibility(View.GONE);
    }

    /**
     * Detaches the drag handler so the window can no longer be dragged by its bar. In drag mode
     * expanded to full screen, the bar moves to the bottom and the container sits between the top
     * cutout strip and the bar; otherwise the bar keeps its current placement.
     */
    private void showBottomNavigationBar() {
        NgWebviewLog.d(TAG, "showBottomNavigationBar...");

        if (wvParams.isDraggable() && mTopNavigationBar != null) {
            mTopNavigationBar.setOnTouchListener(null);
        }

        //拖拽模式全屏时导航栏置于底部
        if (wvParams.isDraggable() && isDraggableFullScreen) {
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) mTopNavigationBar.getLayoutParams();
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            mTopNavigationBar.setLayoutParams(relativeLayoutParams);

            RelativeLayout.LayoutParams nslParams = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
            nslParams.addRule(RelativeLayout.BELOW, R.id.black_border_top);
            nslParams.addRule(RelativeLayout.ABOVE, R.id.top_navigation_bar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGameContext.isInMultiWindowMode()) {
                nslParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            mUniWvContainer.setLayoutParams(nslParams);
        }

        if (tMaxSize != null && tMaxSize.getVisibility() == View.VISIBLE) {
            tMaxSize.setVisibility(View.GONE);
        }

        if (wvParams.isNavigationBarVisible() && isShowNavigationBar) {
            mTopNavigationBar.setVisibility(View.VISIBLE);
        } else {
            mTopNavigationBar.setVisibility(View.GONE);
        }
        mRightNavigationBar.setVisibility(View.GONE);
    }

    /*
     *  显示右侧导航栏
     */
    private void showRightNavigationBar() {
        // Detaches the drag handler and shows the side bar in place of the top bar; in drag mode
        // the restore button is shown when full-screen buttons are enabled.
        NgWebviewLog.d(TAG, "showRightNavigationBar...");

        if (wvParams.isDraggable() && mTopNavigationBar != null) {
            mTopNavigationBar.setOnTouchListener(null);
        }

        if (wvParams.isDraggable() && rRestore != null) {
            if (wvParams.isShowFullScreenBtn()) {
                rRestore.setVisibility(View.VISIBLE);
            }
        }

        if (wvParams.isNavigationBarVisible() && isShowNavigationBar) {
            mRightNavigationBar.setVisibility(View.VISIBLE);
        } else {
            mRightNavigationBar.setVisibility(View.GONE);
        }

        mTopNavigationBar.setVisibility(View.GONE);
    }

    private void hideNavigationBar() {
        mTopNavigationBar.setVisibility(View.GONE);
        mRightNavigationBar.setVisibility(View.GONE);
    }

    /**
     * Only one cutout strip is shown at a time: the side strip for landscape rotations and the top
     * strip for portrait ones.
     */
    private void showRightBlackBorder() {
        NgWebviewLog.d(TAG, "showRightBlackBorder...");
        mBlackBorderRight.setVisibility(View.VISIBLE);
        mBlackBorderTop.setVisibility(View.GONE);
    }

    private void showTopBlackBorder() {
        NgWebviewLog.d(TAG, "showTopBlackBorder...");
        mBlackBorderTop.setVisibility(View.VISIBLE);
        mBlackBorderRight.setVisibility(View.GONE);
    }

    private void hideAllBlackBorder(){
        NgWebviewLog.d(TAG, "hideAllBlackBorder...");
        mBlackBorderTop.setVisibility(View.GONE);
        mBlackBorderRight.setVisibility(View.GONE);
    }

    /**
     * Leaving multi-window shows the strip for the current rotation again, but only for a real
     * full-screen non-survey window with a cutout; entering multi-window hides both strips. The
     * flag set here also keeps the rotation paths from showing the strips while in multi-window.
     */
    public void handleOnBlackBorderOfMultiWindow(boolean isInMultiWindowMode) {
        NgWebviewLog.d(TAG, "handleOnBlackBorderOfMultiWindow...");
        if (!isInMultiWindowMode) {
            //退出分屏
            NgWebviewLog.d(TAG, "out MultiWindow...");
            if (wvParams.isHasCutout()) {
                if(isRealFullScreen && !wvParams.isSurvey()){
                    if(rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90){
                        showRightBlackBorder();
                    }
                }
                if(isRealFullScreen && !wvParams.isSurvey()){
                    if(rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0){
                        showTopBlackBorder();
                    }
                }
            }
            isCloseBlackBorderOfMultiWindow = false;
        } else {
            //进入分屏
            NgWebviewLog.d(TAG, "enter MultiWindow...");
            if (wvParams.isHasCutout()) {
                hideAllBlackBorder();
            }
            isCloseBlackBorderOfMultiWindow = true;
        }
    }

    /**
     * Between Android 3.x and 4.3 the value View.GONE is passed as the visibility flags; from
     * Android 4.4 the sticky immersive and full-screen flags hide the status and navigation bars
     * while the layout still spans the whole screen.
     */
    public void setImmersiveLayout() {
        NgWebviewLog.d(TAG, "setImmersiveLayout...");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mUniWvRootView.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION ;
            mUniWvRootView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Runs on every accelerometer sample but acts only when the display rotation differs from the
     * stored one, and never on devices flagged as problematic. The first event after open only
     * checks multi-window border sizing and records the rotation; later events also compute a
     * default restore frame in drag mode. Each handled event then positions the cutout strips,
     * navigation bar and window for the new rotation.
     */
    SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (rotation == ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() || ModelAdapterUtil.isProblemDeviceOrMulator()) {
                return;
            }

            isSensorChanged = true;
            int newRotation = ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

            // Both branches end with rotation equal to the current display rotation, so the
            // per-rotation block below sees the new value.
            if (rotation != 999) {
                rotation = ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

                //判断激活的拖动模式
                if (wvParams.isDraggable() && wvParams.isNavigationBarVisible()) {
                    NgWebviewLog.d(TAG, "set Drag mode default restore size...");
                    //判断激活的拖动模式
                    if (wvParams.isDraggable()) {
                        // The default restore x is 50, or 100 when a cutout sits on the left at
                        // rotation 90.
                        int leftX = 50;

                        //判断是否存在刘海
                        if (rotation == Surface.ROTATION_90 && wvParams.isHasCutout()) {
                            leftX = 100;
                        }
                        if (rotation == Surface.ROTATION_270 && wvParams.isHasCutout()) {
                            leftX = 50;
                        }

                        //旋转后的屏幕宽高与横竖版本不适配，旋转后的屏幕宽高颠倒
                        if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (mScreenWidth < mScreenHeight)) {
                            int tempSize = mScreenHeight;
                            mScreenHeight = mScreenWidth;
                            mScreenWidth = tempSize;
                        }

                        if (wvParams.getWidth() == 0) {
                            NgWebviewLog.d(TAG, "mScreenWidth: " + mScreenWidth);
                            restoreWidth = (int) (mScreenWidth * 0.33);
                        } else {
                            restoreWidth = wvParams.getWidth();
                        }

                        if (wvParams.getHeight() == 0) {
                            NgWebviewLog.d(TAG, "mScreenHeight: " + mScreenHeight);
                            restoreHeight = mScreenHeight - 40;
                        } else {
                            restoreHeight = wvParams.getHeight();
                        }

                        if (wvParams.getOriginX() == 0) {
                            restoreX = leftX;
                        } else {
                            restoreX = wvParams.getOriginX();
                        }

                        if (wvParams.getOriginY() == 0) {
                            restoreY = 20;
                        } else {
                            restoreY = wvParams.getOriginY();
                        }

                        NgWebviewLog.d(TAG, "restoreX: " + restoreX);
                        NgWebviewLog.d(TAG, "restoreY: " + restoreY);
                        NgWebviewLog.d(TAG, "restoreWidth: " + restoreWidth);
                        NgWebviewLog.d(TAG, "restoreHeight: " + restoreHeight);

                        isReadyToRestore = true;
                    }
                }
            } else {
                // The multi-window helper is asked with true for rotations 180 and 270 and false
                // otherwise; when it reports true, both strips get a fixed 90-pixel thickness.
                if(newRotation == Surface.ROTATION_180 || newRotation == Surface.ROTATION_270 ){
                    isCloseBlackBorderOfMultiWindow = MultiWindowModeAdapterUtil.isCloseBlackBorderOfMultiWindow(mGameContext,true);
                } else {
                    isCloseBlackBorderOfMultiWindow = MultiWindowModeAdapterUtil.isCloseBlackBorderOfMultiWindow(mGameContext,false);
                }
                if(isCloseBlackBorderOfMultiWindow){
                    //修改黑边尺寸
                    mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(90, RelativeLayout.LayoutParams.MATCH_PARENT));
                    mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 90));
                }
                rotation = ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            }

            NgWebviewLog.d(TAG, "onSensorChanged success, rotation: " + rotation);
            NgWebviewLog.d(TAG, "onSensorChanged success, isCloseBlackBorderOfMultiWindow: " + isCloseBlackBorderOfMultiWindow);
            NgWebviewLog.d(TAG, "onSensorChanged success, WebviewUpdateState: " + mWebviewUpdateState);

            // Before any updateSizeAndLocation call, full screen follows the configuration. After
            // one, it is true only when the last update filled the screen, the window was
            // configured full screen or with a custom size, and not in no-adaptive full-screen
            // mode.
            if(WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)){
                isRealFullScreen = wvParams.isFullScreen();
            }else{
                isRealFullScreen = (wvParams.isFullScreen() || wvParams.getWidth() != 0 || wvParams.getHeight() != 0)
                        && WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState)
                        && !wvParams.isFullScreenNoAdaptive();
            }

            NgWebviewLog.d(TAG, "onSensorChanged success, isRealFullScreen: " + isRealFullScreen);

            // 右侧黑边
            if (rotation == Surface.ROTATION_270) {
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.black_border_right);
                mBlackBorderRight.setLayoutParams(relativeLayoutParams);

                RelativeLayout.LayoutParams relativeLayoutParams3 = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
                relativeLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                relativeLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.right_navigation_bar);
                mRightNavigationBar.setLayoutParams(relativeLayoutParams3);


                RelativeLayout.LayoutParams nslParams = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
                nslParams.addRule(RelativeLayout.LEFT_OF, R.id.black_border_right);
                nslParams.addRule(RelativeLayout.RIGHT_OF, R.id.right_navigation_bar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGameContext.isInMultiWindowMode()) {
                    nslParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                mUniWvContainer.setLayoutParams(nslParams);

                // A side strip is shown only for a real full-screen, non-survey window that is not
                // a small drag window and not in multi-window mode.
                if(isRealFullScreen
                        && !wvParams.isSurvey()
                        && (!wvParams.isDraggable()||isDraggableFullScreen)
                        && !isCloseBlackBorderOfMultiWindow){
                    showRightBlackBorder();
                }

                //处理非全屏的左右对调
                if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0)
                        && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                    handleNoFullScreenRotateOfLandscape();
                }

                //处理导航栏
                if (wvParams.isNavigationBarVisible()) {
                    if (wvParams.isDraggable() && !isDraggableFullScreen) {
                        showTopNavigationBar();
                    } else {
                        showRightNavigationBar();
                    }
                }

                //处理组件布局
                if (wvParams.isDraggable() && !isDraggableFullScreen) {
                    mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
                    //激活的拖动模式
                    if (wvParams.getWidth() == 0 && wvParams.getHeight() == 0 && isSetDefaultDraggleSize) {
                        NgWebviewLog.d(TAG, "Drag mode default size");
                        updateNavigationSizeAndLocation((int) (mScreenWidth * 0.33), mScreenHeight - 40);
                        mUniWvRootViewLayoutParams.width = (int) (mScreenWidth * 0.33);
                        mUniWvRootViewLayoutParams.height = mScreenHeight - 40;
                        mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
                        NgWebviewLog.d(TAG, "width: " + mUniWvRootViewLayoutParams.width);
                        NgWebviewLog.d(TAG, "height: " + mUniWvRootViewLayoutParams.height);
                    }
                    isSetDefaultDraggleSize = false;
                    if (wvParams.getOriginX() == 0) {
                        mUniWvRootViewLayoutParams.x = 50;
                    } else {
                        mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                    }

                    if (wvParams.getOriginY() == 0) {
                        mUniWvRootViewLayoutParams.y = 20;
                    } else {
                        mUniWvRootViewLayoutParams.y = wvParams.getOriginY();
                    }
                    mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                }
            } else if (rotation == Surface.ROTATION_90) {
                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.black_border_right);
                mBlackBorderRight.setLayoutParams(relativeLayoutParams);

                RelativeLayout.LayoutParams relativeLayoutParams3 = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
                relativeLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                relativeLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.right_navigation_bar);
                mRightNavigationBar.setLayoutParams(relativeLayoutParams3);

                RelativeLayout.LayoutParams nslParams = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
                nslParams.addRule(RelativeLayout.LEFT_OF, R.id.right_navigation_bar);
                nslParams.addRule(RelativeLayout.RIGHT_OF, R.id.black_border_right);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGameContext.isInMultiWindowMode()) {
                    nslParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                mUniWvContainer.setLayoutParams(nslParams);

                if(isRealFullScreen
                        && !wvParams.isSurvey()
                        && (!wvParams.isDraggable()||isDraggableFullScreen)
                        && !isCloseBlackBorderOfMultiWindow){
                    showRightBlackBorder();
                }

                if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0)
                        && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                    handleNoFullScreenRotateOfLandscape();
                }

                if (wvParams.isNavigationBarVisible()) {
                    if (wvParams.isDraggable() && !isDraggableFullScreen) {
                        showTopNavigationBar();
                    } else {
                        showRightNavigationBar();
                    }
                }

                if (wvParams.isDraggable() && !isDraggableFullScreen) {
                    mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();

                    //激活的拖动模式
                    if (wvParams.getWidth() == 0 && wvParams.getHeight() == 0 && isSetDefaultDraggleSize) {
                        NgWebviewLog.d(TAG, "Drag mode default size");
                        updateNavigationSizeAndLocation((int) (mScreenWidth * 0.33), mScreenHeight - 40);
                        mUniWvRootViewLayoutParams.width = (int) (mScreenWidth * 0.33);
                        mUniWvRootViewLayoutParams.height = mScreenHeight - 40;
                        mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
                        NgWebviewLog.d(TAG, "width: " + mUniWvRootViewLayoutParams.width);
                        NgWebviewLog.d(TAG, "height: " + mUniWvRootViewLayoutParams.height);
                    }
                    isSetDefaultDraggleSize = false;
                    if (wvParams.getOriginX() == 0) {
                        mUniWvRootViewLayoutParams.x = wvParams.isHasCutout() ? 100 : 50;
                    } else {
                        mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                    }

                    if (wvParams.getOriginY() == 0) {
                        mUniWvRootViewLayoutParams.y = 20;
                    } else {
                        mUniWvRootViewLayoutParams.y = wvParams.getOriginY();
                    }
                    mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                }
            } else if (rotation == Surface.ROTATION_0) {
                //添加黑边蒙板
                if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
                    showTopBlackBorder();
                }

                if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0)
                        && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                    handleNoFullScreenRotateOfPortrait();
                }
                if (wvParams.isNavigationBarVisible()) {
                    showBottomNavigationBar();
                }

                if (wvParams.isDraggable() && !isDraggableFullScreen) {
                    isDraggableFullScreen = true;

                    if (isFistPortraitOpen == false) {
                        updateSizeAndLocation("0,0","9999,9999");
                    } else {
                        updateNavigationSizeAndLocation(mScreenWidth,mScreenHeight);
                    }
                }

            } else if (rotation == Surface.ROTATION_180) {
                //添加黑边蒙板
                if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
                    showTopBlackBorder();
                }

                if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0)
                        && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                    handleNoFullScreenRotateOfPortrait();
                }
                if (wvParams.isNavigationBarVisible()) {
                    showBottomNavigationBar();
                }

                if (wvParams.isDraggable() && !isDraggableFullScreen) {
                    isDraggableFullScreen = true;

                    if (isFistPortraitOpen == false) {
                        updateSizeAndLocation("0,0","9999,9999");
                    } else {
                        updateNavigationSizeAndLocation(mScreenWidth,mScreenHeight);
                    }
                }
            }
            isFistPortraitOpen = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 更新尺寸
     * @param location
     * @param size
     */
    public void updateSizeAndLocation(String location, String size){

        // Moves and resizes the root window from "x,y" and "w,h" strings. The split is inside the
        // try, but the numbers are parsed outside it, so a non-numeric part throws
        // NumberFormatException to the caller, while a wrong part count keeps the previous values.
        // An origin of 0,0 with a size at least the screen size takes the full-screen path;
        // anything else becomes a custom frame.
        NgWebviewLog.d(TAG, "updateSizeAndLocation, location: " + location);
        NgWebviewLog.d(TAG, "updateSizeAndLocation, size: " + size);

        String[] locationParams = null;
        String[] sizeParams = null;
        try {
            locationParams = location.split(",");
            sizeParams = size.split(",");
        } catch (Exception e) {
            e.printStackTrace();
            NgWebviewLog.d(TAG, "location or size setting formatting exception");
        }

        if (locationParams != null && locationParams.length == 2) {
            updateLocationX = Integer.parseInt(locationParams[0]);
            updateLocationY = Integer.parseInt(locationParams[1]);
        }

        if (sizeParams != null && sizeParams.length == 2) {
            updateSizeWidth = Integer.parseInt(sizeParams[0]);
            updateSizeHeight = Integer.parseInt(sizeParams[1]);
        }

        //更新配置组件尺寸
        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
        //更新组件
        mUniWvRootViewLayoutParams.x = updateLocationX;
        mUniWvRootViewLayoutParams.y = updateLocationY;
        mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
        //与设备全屏尺寸相同
        if(updateLocationX == 0 && updateLocationY ==0 && mScreenWidth <= updateSizeWidth && mScreenHeight <= updateSizeHeight){

            //更新导航栏尺寸/位置/按钮间隔
            updateNavigationSizeAndLocation(mScreenWidth,mScreenHeight);

            // The keyboard helper is set up again for a full-screen window with the current screen
            // height.
            KeyboardUtil2.assistActivity(mUniWvRootView, uniWv,true, mScreenHeight,mKeyboardListener);

            //处理导航栏
            if (wvParams.isNavigationBarVisible()) {
                if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                    showRightNavigationBar();
                } else if(ModelAdapterUtil.isProblemDeviceOrMulator() && mScreenWidth > mScreenHeight) {
                    showRightNavigationBar();
                }else {
                    showBottomNavigationBar();
                }
            }else{
                showBottomNavigationBar();
            }

            // The window fills the screen through MATCH_PARENT rather than the given numbers, so
            // oversized values such as 9999 never reach the WindowManager.
            mUniWvRootViewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mUniWvRootViewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            //更新组件时处理异形屏尺寸
            if(wvParams.isHasCutout()){
                if(!wvParams.isFullScreenNoAdaptive()){
                    //处理左右黑边
                    if(!wvParams.isSurvey() && (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) && !isCloseBlackBorderOfMultiWindow){
                        showRightBlackBorder();
                    }
                    //处理上下黑边
                    if(!wvParams.isSurvey() && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) && !isCloseBlackBorderOfMultiWindow){
                        showTopBlackBorder();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            //30以上使用这个模式
                            mUniWvRootViewLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                        } else {
                            //28、29使用这个模式
                            mUniWvRootViewLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        }
                    }
                }else{
                    try {
                        @SuppressLint("SoonBlockedPrivateApi") Field field = mUniWvRootViewLayoutParams.getClass().getField("layoutInDisplayCutoutMode");
                        field.setInt(mUniWvRootViewLayoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                    }catch (Exception e){

                    }
                }
            }

            // With the state now UPDATE_OF_FULLSCREEN, isRealFullScreen becomes true when the
            // window was configured full screen or with a custom size and no-adaptive mode is off.
            mWebviewUpdateState = WebviewUpdateState.UPDATE_OF_FULLSCREEN;

            isRealFullScreen = WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState) ?
                    wvParams.isFullScreen() :
                    (wvParams.isFullScreen() || wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState)
                            && !wvParams.isFullScreenNoAdaptive();
            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
            setImmersiveLayout();
        }else{

            // A custom frame turns off the keyboard helper's full-screen handling, sizes the bars
            // for the new frame and applies it; with UPDATE_OF_NO_FULLSCREEN the full-screen
            // expression below always evaluates to false.
            KeyboardUtil2.assistActivity(mUniWvRootView, uniWv,false, mScreenHeight,mKeyboardListener);

            //更新导航栏尺寸
            updateNavigationSizeAndLocation(updateSizeWidth, updateSizeHeight);
            mUniWvRootViewLayoutParams.width = updateSizeWidth;
            mUniWvRootViewLayoutParams.height = updateSizeHeight;

            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);

            NgWebviewLog.d(TAG, "mUniWvRootViewLayoutParams.x: " + mUniWvRootViewLayoutParams.x);
            NgWebviewLog.d(TAG, "mUniWvRootViewLayoutParams.y: " + mUniWvRootViewLayoutParams.y);
            NgWebviewLog.d(TAG, "mUniWvRootViewLayoutParams.width: " +  mUniWvRootViewLayoutParams.width);
            NgWebviewLog.d(TAG, "mUniWvRootViewLayoutParams.height: " +  mUniWvRootViewLayoutParams.height);

            mWebviewUpdateState = WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN;

            isRealFullScreen = WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState) ?
                    wvParams.isFullScreen() :
                    (wvParams.isFullScreen() || wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState)
                            && !wvParams.isFullScreenNoAdaptive();

            //隐藏黑边
            hideAllBlackBorder();
        }
    }

    /**
     * Re-reads the screen size on every configuration change but re-lays out only on problem
     * devices, whose sensor events are ignored; other devices rely on the sensor listener. Returns
     * when no session is open.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        NgWebviewLog.d(TAG, "onConfigurationChanged...");

        if (wvParams == null) {
            return;
        }

        updateScreenSize();

        if (ModelAdapterUtil.isProblemDeviceOrMulator()) {
            if (wvParams.isDraggable()
                    && wvParams.isNavigationBarVisible()) {
                NgWebviewLog.d(TAG, "set Drag mode default restore size...");
                //判断激活的拖动模式
                if (wvParams.isDraggable()) {
                    if (wvParams.getWidth() == 0) {
                        NgWebviewLog.d(TAG, "mScreenWidth: " + mScreenWidth);
                        restoreWidth = (int) (mScreenWidth * 0.33);
                    } else {
                        restoreWidth = wvParams.getWidth();
                    }

                    if (wvParams.getHeight() == 0) {
                        NgWebviewLog.d(TAG, "mScreenHeight: " + mScreenHeight);
                        restoreHeight = mScreenHeight - 40;
                    } else {
                        restoreHeight = wvParams.getHeight();
                    }

                    if (wvParams.getOriginX() == 0) {
                        restoreX = 50;
                    } else {
                        restoreX = wvParams.getOriginX();
                    }

                    if (wvParams.getOriginY() == 0) {
                        restoreY = 20;
                    } else {
                        restoreY = wvParams.getOriginY();
                    }

                    NgWebviewLog.d(TAG, "restoreX: " + restoreX);
                    NgWebviewLog.d(TAG, "restoreY: " + restoreY);
                    NgWebviewLog.d(TAG, "restoreWidth: " + restoreWidth);
                    NgWebviewLog.d(TAG, "restoreHeight: " + restoreHeight);

                    isReadyToRestore = true;
                }
            }

            handleProblemDeviceOrMulator();
        }
    }

    /**
     * Re-applies immersive flags while a session is open and registers the accelerometer listener
     * again when a sensor manager exists, then resumes the web view.
     */
    public void onResume() {

        NgWebviewLog.d(TAG, "onResume...");

        NgWebviewLog.d(TAG, "mSensorManager: " + mSensorManager);
        NgWebviewLog.d(TAG, "rotation: " + rotation);

        if(!isFistOpen){
            setImmersiveLayout();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                (mSensorManager != null) && !wvParams.isTurnOffSensor()) {
            // 添加屏幕方向监听器
            mSensorManager = (SensorManager) mGameContext.getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }

        if (uniWv != null) {
            uniWv.onResume();
        }
    }

    /**
     * Unregisters the accelerometer listener while stopped so no rotation layout runs in the
     * background, and stops the web view.
     */
    public void onStop() {
        NgWebviewLog.d(TAG, "onStop...");

        NgWebviewLog.d(TAG, "mSensorManager: " + mSensorManager);
        NgWebviewLog.d(TAG, "rotation: " + rotation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                (mSensorManager != null) && !wvParams.isTurnOffSensor()) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }

        if (uniWv != null) {
            uniWv.onStop();
        }
    }

    /**
     * Does nothing for surveys, pages without back-key support or secure-verification pages.
     * Otherwise it goes back in page history, closing any open PDF view, and closes the window
     * with source "onBackPressed" when there is no history left.
     */
    public void onBackPressed(){
        NgWebviewLog.d(TAG, "onBackPressed...");
        if(uniWv != null && wvParams != null && !wvParams.isSurvey() && wvParams.isSupportBackKey()){
            if (wvParams.isSecureVerify()){
                return;
            }
            NgWebviewLog.d(TAG, "uniWv.canGoBack(): " + uniWv.canGoBack());
            NgWebviewLog.d(TAG, "wvParams.isSurvey(): " + wvParams.isSurvey());
            NgWebviewLog.d(TAG, "wvParams.isSupportBackKey(): " + wvParams.isSupportBackKey());
            if (uniWv.canGoBack()) {
                if (uniWv != null && uniWv.canGoBack()) {
                    if( !wvParams.isHasPdfView() || !(uniWv.mPdfViewRoot.getVisibility() == View.VISIBLE)){
                        uniWv.goBack();
                    }
                }
                if(wvParams.isHasPdfView() && uniWv != null ){
                    uniWv.showWebview();
                    uniWv.mPdfViewRoot.setVisibility(View.GONE);
                }
            }else{
                closeWebview("onBackPressed");
            }
        }
    }

    /**
     * Unregisters the sensor listener, blanks the page and clears its history before detaching and
     * destroying the web view, then resets the session flags. wvParams is cleared last, so the
     * sensor check above still has it; after this, code that reads wvParams must not run until the
     * next openWebView.
     */
    public void onDestroy() {
        NgWebviewLog.d(TAG, "onDestroy...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (mSensorManager != null) && !wvParams.isTurnOffSensor()) {
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensorManager = null;
        }
        if (originalLayoutInDisplayCutoutMode != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams layoutParams = mGameContext.getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = originalLayoutInDisplayCutoutMode;
            mGameContext.getWindow().setAttributes(layoutParams);
        }

        if (uniWv != null) {
            uniWv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            uniWv.clearHistory();
            ((ViewGroup) uniWv.getParent()).removeView(uniWv);
            uniWv.onDestroy();
            uniWv.destroy();
            uniWv = null;
        }
        mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
        webviewBackgroundColor = null;
        webviewBackgroundAlpha = null;
        isSetDefaultDraggleSize = true;
        isDraggableFullScreen = false;
        isReadyToRestore = false;
        wvParams = null;
    }

    /**
     * Passes activity results to the web view, which needs them for the pick and capture flows it
     * starts.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        NgWebviewLog.d(TAG, "onActivityResult...");
        if(uniWv != null){
            uniWv.onActivityResult(requestCode,resultCode,intent);
        }
    }

    /**
     * Sets the back and forward icons from the web view's history, looking up any missing button
     * views first. Each button gets the _s drawable when its direction is available and the _d
     * drawable otherwise; with right-to-left enabled the two buttons swap, so the forward button
     * shows the back-history state.
     */
    public void refreshNavigationBar(){

        NgWebviewLog.d(TAG, "refresh navigationBar status...");

        if(rForward == null){
            rForward = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_forward"));
        }

        if(rBack == null){
            rBack = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_back"));
        }

        if(tForward == null){
            tForward = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_forward"));
        }

        if(tBack == null){
            tBack = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_back"));
        }

        if(uniWv == null){
            return;
        }

        NgWebviewLog.d(TAG, "isCanGoBack : " + uniWv.canGoBack());
        NgWebviewLog.d(TAG, "isCanGoForward : " + uniWv.canGoForward());

        if (uniWv.canGoBack()){
            if(wvParams.isEnableRtl()){
                tForward.setImageResource(R.drawable.ng_wv_p_q_s);
                rForward.setImageResource(R.drawable.ng_wv_p_q_s);
            }else{
                tBack.setImageResource(R.drawable.ng_wv_p_b_s);
                rBack.setImageResource(R.drawable.ng_wv_p_b_s);
            }
        }else{
            if(wvParams.isEnableRtl()){
                tForward.setImageResource(R.drawable.ng_wv_p_q_d);
                rForward.setImageResource(R.drawable.ng_wv_p_q_d);
            }else{
                tBack.setImageResource(R.drawable.ng_wv_p_b_d);
                rBack.setImageResource(R.drawable.ng_wv_p_b_d);
            }
        }
        if (uniWv.canGoForward()){
            if(wvParams.isEnableRtl()){
                tBack.setImageResource(R.drawable.ng_wv_p_b_s);
                rBack.setImageResource(R.drawable.ng_wv_p_b_s);
            }else{
                tForward.setImageResource(R.drawable.ng_wv_p_q_s);
                rForward.setImageResource(R.drawable.ng_wv_p_q_s);
            }
        }else{
            if(wvParams.isEnableRtl()){
                tBack.setImageResource(R.drawable.ng_wv_p_b_d);
                rBack.setImageResource(R.drawable.ng_wv_p_b_d);
            }else{
                tForward.setImageResource(R.drawable.ng_wv_p_q_d);
                rForward.setImageResource(R.drawable.ng_wv_p_q_d);
            }
        }
    }

    /**
     * Calls a named page function only when it is defined, and only for gmbridge pages. For
     * example name "gmbridge_back" with an empty result runs "javascript:typeof gmbridge_back !==
     * 'undefined' && gmbridge_back('')". Android 4.4 and later evaluate it without loading; older
     * versions load it as a javascript: URL.
     */
    public void jsCallbackOfGmbridge(String resultJson,String gmbridgeJsCallbackMethodName){
        if(uniWv != null && wvParams.isGmbridge()){
            String format = String.format("javascript:typeof %s !== 'undefined' && %s('%s')",
                    gmbridgeJsCallbackMethodName, gmbridgeJsCallbackMethodName, resultJson);
            NgWebviewLog.d(TAG, "call js  :  %s", format);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uniWv.evaluateJavascript(format, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            } else {
                uniWv.loadUrl(format);
            }
        }
    }

    /**
     * Replies to a page request on the UI thread through UniWebView's two-argument
     * evaluateJavascript, passing both values as single-quoted arguments. For example identifier
     * "42" and {"result":"success"} give "'42', '{"result":"success"}'". Nothing happens after the
     * web view has been destroyed.
     */
    public void onJsCallback(final String identifier, final String respJSONString) {

        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (uniWv != null) {
                    uniWv.evaluateJavascript("window.UniSDKNativeCallback",
                            "'" + identifier + "', '" + respJSONString + "'");
                }
            }
        });
        
    }

    /**
     * Runs arbitrary script on the UI thread: Android 4.4 and older load it as a javascript: URL,
     * newer versions evaluate it and log the returned value.
     */
    public void onExecuteJsText(final String JSText){

        NgWebviewLog.i(TAG, "onLoadNewUrl JSText: " + JSText);

        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                    uniWv.loadUrl("javascript:" + JSText);
                } else {
                    uniWv.evaluateJavascript(JSText, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            NgWebviewLog.i(TAG, "onExecuteJsText onReceiveValue: " + s);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads a new URL on the UI thread; ignored after the web view has been destroyed.
     */
    public void onLoadNewUrl(final String url){

        NgWebviewLog.i(TAG, "onLoadNewUrl url: " + url);

        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (uniWv != null) {
                    uniWv.loadUrl(url);
                }
            }
        });
    }

    /**
     * Downloads and stores the image on a worker thread and replies "success" only when a path
     * came back; a refused permission, a failed download or a failed write all reply "failed" to
     * the same identifier.
     */
    private void saveWebImg(final String identifier, final String imageUrl, final boolean hasPermission){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "failed";
                if(hasPermission){
                    Bitmap bitmap = getRemoteBitmap(imageUrl);
                    String savedPath = saveImageToPhotos(mGameContext, bitmap);
                    if(!TextUtils.isEmpty(savedPath)){
                        result = "success";
                    } else {
                        result = "failed";
                    }
                }else{
                    result = "failed";
                }

                JSONObject respJson = new JSONObject();
                try {
                    respJson.put("result", result);
                    onJsCallback(identifier, respJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the saved file's path, or null when there is no bitmap or the write fails. The file
     * goes into a ngwebview folder under the public DCIM directory, created when missing, with a
     * millisecond timestamp name, and the media scanner is notified so that it appears in the
     * gallery.
     */
    private String saveImageToPhotos(Context context, Bitmap bmp) {

        //图片下载失败时不保存
        if (bmp == null) {
            return null;
        }

        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ngwebview");
        if(!appDir.exists()){
            NgWebviewLog.d(TAG, "appDir.mkdir(): " + appDir.mkdir());
        }

        String filename = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, filename);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);

        //返回保存路径
        return file.getPath();
    }

    /**
     * Fetches the image with a plain HTTP GET and decodes the stream; returns null on a malformed
     * URL, any I/O error or data that BitmapFactory cannot decode. The connection is always
     * disconnected and the stream closed.
     */
    private Bitmap getRemoteBitmap(String imageUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Size and margins of the close button come from the parameters, and the button is shown only
     * when enabled; its click handler is attached either way and closes with source "button".
     */
    private void initNgwebviewCloseBtn(){
        mNgwebviewClose = (ImageView) mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "ngwebview_close"));
        if (wvParams.isCloseButtonVisible()) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mNgwebviewClose.getLayoutParams();
            layoutParams.width = wvParams.getCloseBtnWidth();
            layoutParams.height = wvParams.getCloseBtnHeight();
            layoutParams.setMargins(wvParams.getCloseBtnOriginX(),
                    wvParams.getCloseBtnOriginY(), 0, 0);
            mNgwebviewClose.setLayoutParams(layoutParams);
            mNgwebviewClose.setVisibility(View.VISIBLE);
        } else {
            mNgwebviewClose.setVisibility(View.GONE);
        }

        mNgwebviewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWebview("button");
            }
        });
    }

    /**
     * Swaps a fixed-size window that was shaped for portrait when the display is landscape. For
     * example a configured 600x900 window at origin (100,200) becomes 900x600 at (200,100). Before
     * any update the configured values are used, after a custom update the last updated ones; real
     * full-screen windows are left alone, and default-centered windows keep their gravity.
     */
    private void handleNoFullScreenRotateOfLandscape(){

        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfLandscape...");

        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();

        mUniWvRootView.setPadding(0,0,0,0);

        //全屏不进行处理
        if(isRealFullScreen){
            return;
        }

        if((wvParams.isSurvey()&&!wvParams.isSetSurveyXY()) || (wvParams.getOriginY() == mScreenHeight / 10 && wvParams.getOriginX() == mScreenWidth / 10)){
            NgWebviewLog.d(TAG, "Centered by default");
            mUniWvRootViewLayoutParams.gravity = Gravity.CENTER;
        }else{
            NgWebviewLog.d(TAG, "Centered by game");

            //自定义竖屏的方式进行左右对调坐标
            if(WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)){
                if(wvParams.getWidth() < wvParams.getHeight()){
                    mUniWvRootViewLayoutParams.x = wvParams.getOriginY();
                    mUniWvRootViewLayoutParams.y = wvParams.getOriginX();
                }
            }

            if(WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState)) {
                if (updateSizeWidth < updateSizeHeight) {
                    mUniWvRootViewLayoutParams.x = updateLocationY;
                    mUniWvRootViewLayoutParams.y = updateLocationX;
                }
            }

            mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
        }

        if(WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)){
            if(wvParams.getWidth() < wvParams.getHeight()){
                mUniWvRootViewLayoutParams.width = wvParams.getHeight();
                mUniWvRootViewLayoutParams.height = wvParams.getWidth();
            }
        }

        if(WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState)) {
            //自定义竖屏的方式进行左右对调size
            if (updateSizeWidth < updateSizeHeight) {
                mUniWvRootViewLayoutParams.width = updateSizeHeight;
                mUniWvRootViewLayoutParams.height = updateSizeWidth;
            }
        }

        mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
    }

    /**
     * Mirror of the landscape handler: a window shaped for landscape, such as 900x600 at
     * (200,100), becomes 600x900 at (100,200) in portrait, using the configured or last updated
     * values by update state.
     */
    private void handleNoFullScreenRotateOfPortrait(){

        NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfPortrait...");

        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();

        mUniWvRootView.setPadding(0,0,0,0);

        //全屏不进行处理
        if(isRealFullScreen){
            return;
        }

        if((wvParams.isSurvey()&&!wvParams.isSetSurveyXY()) || (wvParams.getOriginY() == mScreenHeight / 10 && wvParams.getOriginX() == mScreenWidth / 10)){
            NgWebviewLog.d(TAG, "Centered by default");
            mUniWvRootViewLayoutParams.gravity = Gravity.CENTER;
        }else{
            NgWebviewLog.d(TAG, "Centered by game");

            //自定义横屏的方式，进行左右对调坐标
            if(WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)){
                if(wvParams.getWidth() > wvParams.getHeight()){
                    mUniWvRootViewLayoutParams.x = wvParams.getOriginY();
                    mUniWvRootViewLayoutParams.y = wvParams.getOriginX();
                }
            }
            if(WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState)) {
                if (updateSizeWidth > updateSizeHeight) {
                    mUniWvRootViewLayoutParams.x = updateLocationY;
                    mUniWvRootViewLayoutParams.y = updateLocationX;
                }
            }

            mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;

        }

        if(WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)) {

            if (wvParams.getWidth() > wvParams.getHeight()) {
                //自定义横屏的方式进行左右对调size
                mUniWvRootViewLayoutParams.width = wvParams.getHeight();
                mUniWvRootViewLayoutParams.height = wvParams.getWidth();
            }
        }

        if(WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState)) {
            //自定义横屏的方式进行左右对调size
            if (updateSizeWidth > updateSizeHeight) {
                mUniWvRootViewLayoutParams.width = updateSizeHeight;
                mUniWvRootViewLayoutParams.height = updateSizeWidth;
            }
        }

        mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
    }

    /**
     * Applies the rotation layout on devices whose sensor events are ignored, choosing landscape
     * or portrait from the screen width and height instead of the display rotation. The landscape
     * half matches the sensor's landscape branches without the strips; the portrait half expands
     * drag windows. isFistPortraitOpen stays true on these devices because only the sensor handler
     * clears it, so the portrait half sizes only the bars.
     */
    private void handleProblemDeviceOrMulator(){

        UniSdkUtils.d(TAG, "handleProblemDeviceOrMulator...");

        if (mScreenWidth > mScreenHeight) {

            //处理非全屏的左右对调
            if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0)
                    && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                handleNoFullScreenRotateOfLandscape();
            }

            //处理导航栏
            if (wvParams.isNavigationBarVisible()) {
                if (wvParams.isDraggable() && !isDraggableFullScreen) {
                    showTopNavigationBar();
                } else {
                    showRightNavigationBar();
                }
            }

            //处理组件布局
            if (wvParams.isDraggable() && !isDraggableFullScreen) {
                mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();

                //激活的拖动模式
                if (wvParams.getWidth() == 0 && wvParams.getHeight() == 0 && isSetDefaultDraggleSize) {
                    NgWebviewLog.d(TAG, "Drag mode default size");
                    updateNavigationSizeAndLocation((int) (mScreenWidth * 0.33), mScreenHeight - 40);
                    mUniWvRootViewLayoutParams.width = (int) (mScreenWidth * 0.33);
                    mUniWvRootViewLayoutParams.height = mScreenHeight - 40;
                    mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
                    NgWebviewLog.d(TAG, "width: " + mUniWvRootViewLayoutParams.width);
                    NgWebviewLog.d(TAG, "height: " + mUniWvRootViewLayoutParams.height);
                    // Sizes the bars for the default drag frame once more, with the same values as
                    // the call above.
                    updateNavigationSizeAndLocation(mUniWvRootViewLayoutParams.width, mUniWvRootViewLayoutParams.height);
                }
                isSetDefaultDraggleSize = false;
                if (wvParams.getOriginX() == 0) {
                    mUniWvRootViewLayoutParams.x = 50;
                } else {
                    mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                }

                if (wvParams.getOriginY() == 0) {
                    mUniWvRootViewLayoutParams.y = 20;
                } else {
                    mUniWvRootViewLayoutParams.y = wvParams.getOriginY();
                }
                mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
            }
        }else{
            //添加黑边蒙板
            if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
                showTopBlackBorder();
            }

            if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0)
                    && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                handleNoFullScreenRotateOfPortrait();
            }

            if (wvParams.isNavigationBarVisible()) {
                showBottomNavigationBar();
            }

            if (wvParams.isDraggable() && !isDraggableFullScreen) {
                isDraggableFullScreen = true;

                if (isFistPortraitOpen == false) {
                    updateSizeAndLocation("0,0","9999,9999");
                } else {
                    updateNavigationSizeAndLocation(mScreenWidth,mScreenHeight);
                }
            }
        }
    }
}
