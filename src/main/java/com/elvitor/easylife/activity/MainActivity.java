/*
 * Hosts the app's main screen: four child activities run inside a LocalActivityManager, a
 * ViewPager pages their decor views, and a bottom bar of four tabs switches between them. Tab
 * switches go through switchTab, which checks bind flags cached in CacheManager and opens a bind
 * screen instead of the page when a flag is missing. When no flag is cached yet,
 * BindStatusCallback first fetches the flags through an SSO session request. onCreate also starts
 * a daily update check that is gated on storage permission and verifies the downloaded package
 * before installing it. A broadcast receiver drives the IM tab's unread badge, and
 * onActivityResult creates group chats on worker threads that report back through the shared
 * Handler.
 */
package com.elvitor.easylife.activity;

import android.support.annotation.NonNull;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.elvitor.easylife.R;
import com.elvitor.easylife.activity.im.ChatActivity;
import com.elvitor.easylife.activity.im.MyIMActivity;
import com.elvitor.easylife.activity.login.BaseActivity;
import com.elvitor.easylife.activity.login.UnionLogin;
import com.elvitor.easylife.activity.myaccount.MyAccountActivity;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.ActInfo;
import com.elvitor.easylife.model.ChatSession;
import com.elvitor.easylife.model.MyIMManager;
import com.elvitor.easylife.model.SsoSessionManager;
import com.elvitor.easylife.service.session.AccountService;
import com.elvitor.easylife.util.ApkDownloader;
import com.elvitor.easylife.util.CacheManager;
import com.elvitor.easylife.util.DateUtils;
import com.elvitor.easylife.util.PreferenceUtils;
import com.elvitor.easylife.util.SignVerifier;
import com.elvitor.easylife.util.StringUtils;
import com.elvitor.easylife.util.UnionHttpConnection;
import com.elvitor.easylife.view.CustomViewPager;

import org.jxmpp.jid.impl.JidCreate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so the storage request started by
 * checkStoragePermission is answered through onPermissionsGranted and onPermissionsDenied.
 */
public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Broadcast actions this activity registers for in onCreate; the two friend actions show or
     * clear the unread badge on the IM tab.
     */
    public static final String LOCATION_SUCCESS_ACTION = "locationsuccess";
    public static final String FRIEND_UNREAD_MSG_NUM_ACTION = "friend_unread_msg_num_action";
    public static final String FRIEND_HIDE_UNREAD_MSG_NUM_ACTION = "friend_hide_unread_msg_num_action";

    /**
     * Set to the newest instance in onCreate, giving static access to the running activity.
     */
    public static MainActivity instance = null;
    public static boolean isStarted = false;
    /**
     * Read from the launching intent's "isGestureLogin" extra on each onCreate; false when the
     * extra is absent.
     */
    public static boolean isGestureLogin = false;

    private LinearLayout homeTab;
    private LinearLayout serviceTab;
    private LinearLayout wealthTab;
    private LinearLayout imTab;
    private ImageView homeImage;
    private ImageView serviceImage;
    private ImageView wealthImage;
    private ImageView imImage;
    private TextView homeLabel;
    private TextView serviceLabel;
    private TextView wealthLabel;
    private TextView imLabel;
    /**
     * Page index last reported by onPageSelected, from 0 to 3, starting at 0 for the home page.
     * onPageSelected reads its old value to un-highlight the tab being left, and only then
     * overwrites it.
     */
    private int currentTab = 0;
    /**
     * Decides what Back does in onKeyDown. While it is false, Back opens the home screen. When it
     * is true, it is reset and the default handling runs.
     */
    private boolean backPressedOnce = false;

    /**
     * Runs the four tab activities inside this one. It is created in onCreate before initViews
     * starts them, and is destroyed along with this activity.
     */
    LocalActivityManager localActivityManager = null;

    /**
     * Page indices of the first three tabs; the IM page is index 3, written as TAB_WEALTH + 1.
     * These must match the order in which initViews adds views to the pager list.
     */
    private final int TAB_HOME = 0;
    private final int TAB_SERVICE = 1;
    private final int TAB_WEALTH = 2;

    /**
     * Decor views of the pay and account tab activities, kept so updateRedEnvelopeBadge and
     * updateAccountInfo can find widgets inside them.
     */
    private View payView;
    private View accountView;

    public UnreadMsgReceiver receiver;
    private TextView unreadMsgText;
    private LocationClient locationClient;

    private Handler handler;
    /**
     * Shown while an update package downloads. It is set back to null when the download completes
     * or fails, so showDownloadProgress builds a new one next time.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code passed to EasyPermissions; onPermissionsGranted starts the update check only
     * when the returned code matches it.
     */
    private int permissionRequestCode = 998;
    /**
     * Today's date formatted as yyyy-MM-dd. It is compared with the stored "checkdate" value and
     * saved by checkUpdate, which limits the update check to one run per calendar day.
     */
    String checkDate;
    /**
     * Set to this activity in onCreate and used as the Context for the tab intents built in
     * initViews.
     */
    Context context2 = null;

    /**
     * Builds the screen and registers the badge receiver. It starts the permission-gated update
     * check only while today's date string differs from the stored one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset before super.onCreate, so the value is already false while the base class's
        // onCreate runs.
        AppConstant.networkEnabled = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_ecpay);

        // The second argument, true, puts the manager in single mode, where at most one embedded
        // activity is kept resumed.
        localActivityManager = new LocalActivityManager(this, true);
        // Must run before initViews calls startActivity on the manager, which refuses new
        // activities until its parent has been created; it also hands over the saved state.
        localActivityManager.dispatchCreate(savedInstanceState);

        isGestureLogin = getIntent().getBooleanExtra("isGestureLogin",
                false);
        context2 = this;

        // Keeps the soft keyboard hidden when this window gets focus, even if a hosted page has a
        // focused text field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        instance = this;

        receiver = new UnreadMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(LOCATION_SUCCESS_ACTION);
        filter.addAction(FRIEND_UNREAD_MSG_NUM_ACTION);
        filter.addAction(FRIEND_HIDE_UNREAD_MSG_NUM_ACTION);
        // Registered without a Handler, so onReceive runs on the main thread and can touch
        // unreadMsgText directly.
        registerReceiver(receiver, filter);
        initViews();
        //权限
        checkDate = DateUtils.formatNow("yyyy-MM-dd");
        // If the stored date equals today's string, the whole permission and update flow is
        // skipped. The stored value changes only when checkUpdate runs, so a launch whose
        // permission request was denied asks again on the next launch that day.
        if(!checkDate.equals(PreferenceUtils.getString(this,"checkdate")))
        {
            checkStoragePermission();
        }
    }

    private void checkStoragePermission()
    {
        // Runtime permissions exist only from API 23; below that, the storage permissions are
        // granted at install time, so the update check starts right away.
        if (Build.VERSION.SDK_INT >= 23)
        {
            String[] perm= {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
            if(EasyPermissions.hasPermissions(this,perm))
            {
                checkUpdate();
            }
            else
            {
                // Passes an empty rationale. The user's answer comes back through
                // onRequestPermissionsResult, which forwards it to onPermissionsGranted or
                // onPermissionsDenied.
                EasyPermissions.requestPermissions(this,"", permissionRequestCode, perm);
            }
        }
        else
        {
            checkUpdate();
        }
    }

    private void checkUpdate()
    {
        // The date is saved before the check is registered, so a failed or empty update check
        // still counts as today's check.
        PreferenceUtils.putString(this,"checkdate",checkDate);
        // Only an available update leads anywhere: its download URL is handed to showUpdateDialog.
        // "No update" and a failed check are both ignored silently.
        new com.pgyersdk.update.PgyUpdateManager.Builder().setDeleteHistroyApk(false).setUpdateManagerListener(new com.pgyersdk.update.UpdateManagerListener(){
            @Override
            public void onNoUpdateAvailable() {
            }
            @Override
            public void onUpdateAvailable(com.pgyersdk.update.javabean.AppBean appBean) {
                showUpdateDialog(appBean.getDownloadURL());
            }
            @Override
            public void checkUpdateFailed(Exception e) {

            }
        }).register();
    }

    /**
     * Asks whether to update now. The negative button only closes the dialog; the positive one
     * shows the progress dialog and starts downloading from downUrl.
     */
    private void showUpdateDialog(final String downUrl)
    {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("发现新版是否更新？")
                .setNegativeButton("以后再说",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDownloadProgress();
                // Each ApkDownloader callback checks progressDialog for null, because onComplete
                // and onFailure set it to null after dismissing it.
                ApkDownloader.getInstance().downloadApk(downUrl, new ApkDownloader.DownloadListener() {
                    @Override
                    public void onComplete(File file) {
                        if(progressDialog!=null)
                        {
                            progressDialog.dismiss();
                            progressDialog=null;
                        }
                        // The downloaded package is installed only if it has this app's package
                        // name and the same signing certificates as the installed copy. Otherwise
                        // the file is deleted and the same failure toast as onFailure is shown.
                        if (!matchesInstalledPackage(file)) {
                            file.delete();
                            Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        installApk(file);
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Progress is applied unchanged to a dialog whose maximum is 100, so the
                        // values are read as percentages.
                        Log.e("pgy", "下载进度："+progress);
                        if(progressDialog!=null)
                        {
                            progressDialog.setProgress(progress);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if(progressDialog!=null)
                        {
                            progressDialog.dismiss();
                            progressDialog=null;
                        }
                        Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }).show();
    }

    /**
     * Parses the archive at f and compares it with the running app. Null archive info (an
     * unparseable file), a different package name or missing signatures all return false.
     * Arrays.equals compares the two signature arrays element by element in order, so both must
     * hold the same certificates in the same order. A NameNotFoundException for this app's own
     * package is also mapped to false.
     */
    private boolean matchesInstalledPackage(File f)
    {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installApk(File f)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(this,"com.elvitor.easylife.easylifefileprovider",f);
        } else {
            uri = Uri.fromFile(f);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void showDownloadProgress()
    {
        // Reuses an existing dialog, but every call resets the style, the range, the progress to 0
        // and the message before showing it. The dialog can't be cancelled by Back or an outside
        // touch, so it stays until onComplete or onFailure dismisses it.
        if (progressDialog==null)
        {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.progress_dialog));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setMessage("正在下载中...");
        progressDialog.show();
    }

    @Override
    public void onPermissionsGranted(int i, @NonNull List<String> list) {
        // Other request codes are ignored here.
        if (permissionRequestCode==i)
        {
            checkUpdate();
        }
    }

    @Override
    public void onPermissionsDenied(int i, @NonNull List<String> list) {
        // Any denial only shows a toast. No update check runs and "checkdate" stays unsaved.
        Toast.makeText(this,"无法获得相关权限，部分功能无法正常使用!",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes the platform result into EasyPermissions, which calls back onPermissionsGranted
        // or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    // 检查本机有无可用的浏览器，并且启动浏览器访问指定地址
    private void openInBrowser(Context context, String type) {
        // The type argument is parsed as the URI to view.
        Intent intent = new Intent();

        //设置intent的action属性
        intent.setAction(Intent.ACTION_VIEW);

        //设置intent的data属性
        intent.setData(Uri.parse(type));

        // resolveActivity returns null when no installed activity handles ACTION_VIEW for this
        // URI; otherwise a chooser lets the user pick the app.
        if (intent.resolveActivity(context.getPackageManager()) != null){

            //获取默认浏览器的组件名称
            ComponentName componentName = intent.resolveActivity(context.getPackageManager());
            //打印浏览器的组件名称
            Log.e("android自带的浏览器访问：", componentName.getClassName());
            //启动浏览器选择
            context.startActivity(Intent.createChooser(intent,"请选择浏览器"));
        }else{
            Toast.makeText(context.getApplicationContext(), "请下载浏览器", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Wires up the tab bar, the message Handler, the four embedded activities and the pager. It
     * then starts the keep-login service, refreshes the cached account info for a union login and
     * draws the red-envelope badge. It relies on onCreate having created and dispatched
     * localActivityManager first.
     */
    private void initViews() {
        viewPager = (CustomViewPager) findViewById(R.id.tabpager);
        viewPager.setScanScroll(false);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        homeTab = (LinearLayout) findViewById(R.id.ll_home);
        serviceTab = (LinearLayout) findViewById(R.id.ll_service);
        wealthTab = (LinearLayout) findViewById(R.id.ll_wealth);
        imTab = (LinearLayout) findViewById(R.id.ll_im);
        homeImage = (ImageView) findViewById(R.id.img_ecpay);
        serviceImage = (ImageView) findViewById(R.id.img_address);
        wealthImage = (ImageView) findViewById(R.id.img_settings);
        imImage = (ImageView) findViewById(R.id.img_im);
        homeLabel = (TextView) findViewById(R.id.tv1);
        serviceLabel = (TextView) findViewById(R.id.tv2);
        wealthLabel = (TextView) findViewById(R.id.tv4);
        imLabel = (TextView) findViewById(R.id.tv5);
        unreadMsgText = (TextView) findViewById(R.id.tv_unread_msg_num);

        // The icon and its enclosing container both react to taps, each with its own listener
        // carrying the same index, 0 to 3.
        homeImage.setOnClickListener(new TabClickListener(TAB_HOME));
        serviceImage.setOnClickListener(new TabClickListener(TAB_SERVICE));
        wealthImage.setOnClickListener(new TabClickListener(TAB_WEALTH));
        imImage.setOnClickListener(new TabClickListener(TAB_WEALTH + 1));

        homeTab.setOnClickListener(new TabClickListener(TAB_HOME));
        serviceTab.setOnClickListener(new TabClickListener(TAB_SERVICE));
        wealthTab.setOnClickListener(new TabClickListener(TAB_WEALTH));
        imTab.setOnClickListener(new TabClickListener(TAB_WEALTH + 1));

        // msg.what 0 does nothing, 1 and 2 are the group-chat outcomes, and every other value is a
        // tab index. BindStatusCallback posts its tab switch as a Runnable, since its tab indices
        // 0 to 2 would land in the other cases.
        handler = new Handler() {
            // Created here on the main thread, so it is bound to the main looper. The worker
            // threads in onActivityResult use it to dismiss the loading dialog on the UI thread.
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        break;
                    case 1:
                        dismissLoadingDialog();
                        break;
                    case 2:
                        dismissLoadingDialog();
                        showToast("创建群组失败");
                        break;
                    default:
                        switchTab(msg.what);
                        break;
                }
            }

        };

        // Each tab activity gets a distinct id in the manager, and the decor view it returns
        // becomes one pager page.
        Intent ecIntent = new Intent(context2, PayMainActivity.class);
        payView = (View) startTabActivity("PayMainActivity",
                ecIntent);

        Intent serviceIntent = new Intent(context2,
                ServiceActivity.class);
        View serviceView = (View) startTabActivity("ServiceActivity",
                serviceIntent);

        Intent myAccountIntent = new Intent(context2,
                MyAccountActivity.class);
        accountView = (View) startTabActivity("MyAccountActivity",
                myAccountIntent);

        Intent intent = new Intent(context2, MyIMActivity.class);
        View pickView = startTabActivity("MyIMActivity", intent);

        // Insertion order fixes the page indices: 0 pay, 1 service, 2 account, 3 IM. These match
        // TAB_HOME, TAB_SERVICE, TAB_WEALTH and TAB_WEALTH + 1.
        final ArrayList<View> views = new ArrayList<View>();
        views.add(payView);
        views.add(serviceView);
        views.add(accountView);
        views.add(pickView);

        // All four views already exist, so instantiateItem just attaches the requested view and
        // returns it as the page key, and isViewFromObject is an identity check. destroyItem
        // detaches a view without discarding it, so it can be attached again later.
        PagerAdapter mPagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public void destroyItem(View container,
                                        int position, Object object) {
                ((ViewPager) container)
                        .removeView(views.get(position));
            }

            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container)
                        .addView(views.get(position));
                return views.get(position);
            }
        };

        // The adapter is set before the optional "update" extra is read, so setCurrentItem has
        // pages to select.
        viewPager.setAdapter(mPagerAdapter);
        // An "update" extra holding a page number selects that page directly, skipping the bind
        // checks switchTab applies. A non-numeric value makes parseInt throw
        // NumberFormatException.
        String update = this.getIntent().getStringExtra("update");
        if (update != null) {
            viewPager.setCurrentItem(Integer.parseInt(update));
        }

        // The action plus setPackage makes the service intent explicit, which startService
        // requires on newer Android versions.
        Intent mIntent = new Intent();
        mIntent.setAction("com.elvitor.esaylife.service.KeepLoginService");
        mIntent.setPackage(getPackageName());
        this.startService(mIntent);

        // A missing cache entry counts as false; every cached bind flag in this class is read with
        // the same null-to-false pattern.
        Boolean isunion = (Boolean) CacheManager.getInstance(MainActivity.this).getObject("IS_UNION_LOGIN") == null ? false : (Boolean) CacheManager.getInstance(MainActivity.this).getObject("IS_UNION_LOGIN");
        if (isunion) {
            try {
                AccountService ac = new AccountService(null, null);
                ac.getAccountInfo(this, new UnionHttpConnection.CallbackListener() {
                    @Override
                    public void callBack(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            SharedPreferences preferences = getSharedPreferences("pkinfo", MODE_PRIVATE);
                            String unionPublickey = preferences.getString("publickey", "");
                            // Any reply whose "sign" field does not verify against the raw result
                            // with the public key stored under "publickey" in the "pkinfo"
                            // preferences is dropped without effect.
                            if (!SignVerifier.verify(result, unionPublickey, json.optString("sign"))) {
                                return;
                            }
                            // Only a reply without an "error" key updates the shared loginModel,
                            // and only if a loginModel exists. Its new seed and accountCode are
                            // then written back to the cache under PRE_LOGIN_MODEL_KEY. If either
                            // field is missing, JSONException is caught and logged and loginModel
                            // stays unchanged.
                            if (!json.has("error")) {
                                String seed_ = json.getString("seed");
                                String accountCode_ = json.getString("accountCode");
                                if (BaseActivity.loginModel != null) {
                                    BaseActivity.loginModel.seed = seed_;
                                    BaseActivity.loginModel.accountCode = accountCode_;
                                    CacheManager.getInstance(MainActivity.this).putSerializable(AppConstant.PRE_LOGIN_MODEL_KEY, BaseActivity.loginModel);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Must run after payView has been assigned above, because it looks up the badge inside
        // that view.
        updateRedEnvelopeBadge();
    }

    /**
     * Starts the embedded activity under the given id and returns the decor view of its Window,
     * the root of its whole view tree.
     */
    private View startTabActivity(String id, Intent intent) {
        Window w = localActivityManager
                .startActivity(id, intent);
        View wd = w.getDecorView();
        return wd;
    }

    /**
     * Index 0 and any other index outside 1 to 3 go straight to the pager. Indices 1 and 2 need
     * IS_BIND_UNION. Index 3 needs IS_BIND_UNION and then IS_BIND_EASYLIFE, checked in that order,
     * so an unbound union account always goes to BindUnionActivity first. When a flag is missing,
     * the matching bind screen opens with the user id and a tip if the network is available, or a
     * toast is shown if it is not; the page does not change in either case.
     */
    public void switchTab(int currentItem) {
        if (currentItem == 1) {
            boolean isUnionBind = (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_UNION") == null ? false : (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_UNION");
            if (!isUnionBind) {
                if (SignVerifier.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, BindUnionActivity.class);
                    intent.putExtra("content", AppConstant.userId);
                    intent.putExtra("tip", getString(R.string.tip_for_ysh));
                    startActivity(intent);
                } else {
                    showToast(getString(R.string.no_network_connection));
                }
            } else {
                viewPager.setCurrentItem(currentItem);
            }
        } else if (currentItem == 2) {
            boolean isUnionBind = (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_UNION") == null ? false : (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_UNION");
            if (!isUnionBind) {
                if (SignVerifier.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, BindUnionActivity.class);
                    intent.putExtra("content", AppConstant.userId);
                    intent.putExtra("tip", getString(R.string.tip_for_ysh));
                    startActivity(intent);
                } else {
                    showToast(getString(R.string.no_network_connection));
                }
            } else {
                viewPager.setCurrentItem(currentItem);
            }
        } else if (currentItem == 3) {
            boolean isBind = (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE") == null ? false : (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_EASYLIFE");
            boolean isUnionBind = (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_UNION") == null ? false : (Boolean) CacheManager.getInstance(this).getObject("IS_BIND_UNION");
            if (!isUnionBind) {
                // cameraEnabled is set even without a network, but ACTIVITY_PACKAGE and sessionKey
                // are cleared only right before a bind screen actually launches.
                AppConstant.cameraEnabled = true;
                if (SignVerifier.isNetworkAvailable(MainActivity.this)) {
                    AppConstant.ACTIVITY_PACKAGE = "";
                    AppConstant.sessionKey = "";
                    Intent intent = new Intent(MainActivity.this, BindUnionActivity.class);
                    intent.putExtra("content", AppConstant.userId);
                    intent.putExtra("tip", getString(R.string.tip_for_ysh));
                    startActivity(intent);
                } else {
                    showToast(getString(R.string.no_network_connection));
                }

            } else if (!isBind) {
                AppConstant.cameraEnabled = true;
                if (SignVerifier.isNetworkAvailable(MainActivity.this)) {
                    AppConstant.ACTIVITY_PACKAGE = "";
                    AppConstant.sessionKey = "";
                    Intent intent = new Intent(MainActivity.this, BindElifeActivity.class);
                    intent.putExtra("content", AppConstant.userId);
                    intent.putExtra("tip", getString(R.string.tip_for_union));
                    startActivity(intent);
                } else {
                    showToast(getString(R.string.no_network_connection));
                }
            } else {
                viewPager.setCurrentItem(currentItem);
            }
        } else {
            viewPager.setCurrentItem(currentItem);
        }
    }

    /**
     * Returns the page last reported by onPageSelected, which never includes a tab that switchTab
     * refused to show.
     */
    public int getCurrentTab() {
        return currentTab;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While the flag is false, Back opens the home screen and consumes the event, so
                // this activity stays in the background instead of finishing; unionBindFlag is
                // raised on every such press.
                if (backPressedOnce == false) {
                    // 返回键时回到手机主页
                    Intent startMain = new Intent(
                            Intent.ACTION_MAIN);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startActivity(startMain);
                    AppConstant.unionBindFlag = true;
                    return true;
                } else {
                    backPressedOnce = false;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Updates the tab bar once the pager selects a page. The new tab gets its pressed icon and
     * highlight colour, and the tab recorded in currentTab, which still holds the old page, gets
     * its normal icon and colour. If the new page equals the old one, no reset branch matches.
     */
    public class PageChangeListener implements
            ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            switch (arg0) {
                case 0:
                    homeImage.setImageDrawable(getResources().getDrawable(R.drawable.homepage_pressed));
                    homeLabel.setTextColor(getResources().getColor(R.color.theme_light_blue));
                    if (currentTab == 1) {
                        serviceImage.setImageDrawable(getResources().getDrawable(R.drawable.service_normal));
                        serviceLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    } else if (currentTab == 2) {
                        wealthImage.setImageDrawable(getResources().getDrawable(R.drawable.wealth_normal));
                        wealthLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    } else if (currentTab == 3) {
                        imImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_friend_normal));
                        imLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    }
                    break;
                case 1:
                    serviceImage.setImageDrawable(getResources().getDrawable(R.drawable.service_pressed));
                    serviceLabel.setTextColor(getResources().getColor(R.color.theme_light_blue));
                    if (currentTab == 0) {
                        homeImage.setImageDrawable(getResources().getDrawable(R.drawable.homepage_normal));
                        homeLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    } else if (currentTab == 2) {
                        wealthImage.setImageDrawable(getResources().getDrawable(R.drawable.wealth_normal));
                        wealthLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    } else if (currentTab == 3) {
                        imImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_friend_normal));
                        imLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    }
                    break;
                case 2:
                    wealthImage.setImageDrawable(getResources().getDrawable(R.drawable.wealth_pressed));
                    wealthLabel.setTextColor(getResources().getColor(R.color.theme_light_blue));
                    // Entering the account page broadcasts com.elvitor.amount.change on every
                    // visit.
                    Intent intent = new Intent("com.elvitor.amount.change");
                    sendBroadcast(intent);

                    if (currentTab == 0) {
                        homeImage.setImageDrawable(getResources().getDrawable(R.drawable.homepage_normal));
                        homeLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    } else if (currentTab == 1) {
                        serviceImage.setImageDrawable(getResources().getDrawable(R.drawable.service_normal));
                        serviceLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    } else if (currentTab == 3) {
                        imImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_friend_normal));
                        imLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    }

                    break;
                case 3:
                    // Selecting the IM page clears its unread badge; UnreadMsgReceiver keeps the
                    // badge hidden while this page is current.
                    unreadMsgText.setText("");
                    unreadMsgText.setVisibility(View.GONE);
                    //如果有未连上的重连
                    Intent imintent = new Intent("xmpp_connection_reconnect_action");
                    sendBroadcast(imintent);
                    imImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_tab_friend_selected));
                    imLabel.setTextColor(getResources().getColor(R.color.theme_light_blue));
                    if (currentTab == 0) {
                        homeImage.setImageDrawable(getResources().getDrawable(R.drawable.homepage_normal));
                        homeLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    } else if (currentTab == 1) {
                        serviceImage.setImageDrawable(getResources().getDrawable(R.drawable.service_normal));
                        serviceLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    } else if (currentTab == 2) {
                        wealthImage.setImageDrawable(getResources().getDrawable(R.drawable.wealth_normal));
                        wealthLabel.setTextColor(getResources().getColor(R.color.main_below_text));
                    }
                    break;
            }
            // Updated last so the branches above still see the page being left.
            currentTab = arg0;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    }

    /**
     * Carries the tab index to open. With neither bind flag cached, it asks SsoSessionManager for
     * a session and lets BindStatusCallback cache the flags and switch tabs. Once either flag is
     * cached, it calls switchTab directly, which then checks each flag itself.
     */
    public class TabClickListener implements View.OnClickListener {

        private int tabIndex = 0;

        public TabClickListener(int i) {
            tabIndex = i;
        }

        public void onClick(View paramView) {
            boolean isBind = (Boolean) CacheManager.getInstance(MainActivity.this).getObject("IS_BIND_EASYLIFE") == null ? false : (Boolean) CacheManager.getInstance(MainActivity.this).getObject("IS_BIND_EASYLIFE");
            boolean isUnionBind = (Boolean) CacheManager.getInstance(MainActivity.this).getObject("IS_BIND_UNION") == null ? false : (Boolean) CacheManager.getInstance(MainActivity.this).getObject("IS_BIND_UNION");
            if (!isBind && !isUnionBind) {
                try {
                    // A failure to start the request is only logged, so the tap has no visible
                    // effect.
                    SsoSessionManager.getInstance(MainActivity.this).requestSession(new BindStatusCallback(tabIndex));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                switchTab(tabIndex);
            }
        }

    }

    /**
     * Handles the SSO session reply; viewId is the tab index to open once the flags are cached.
     */
    class BindStatusCallback implements UnionHttpConnection.CallbackListener {
        private int viewId = -1;

        public BindStatusCallback(int viewid) {
            this.viewId = viewid;
        }

        @Override
        public void callBack(String result) {
            // Only replies starting with "{" are parsed. The plain string "noNetwork" shows a
            // centred toast, and null or any other text is ignored.
            if (result != null && result.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (!json.has("sso_error")) {
                        // An account's systemId "ysh" sets IS_BIND_EASYLIFE and "ecpay" sets
                        // IS_BIND_UNION. Flags are only ever set to true here, never cleared, and
                        // an empty list still switches tabs with nothing cached. Example: accounts
                        // [{systemId:"ecpay"}] cache IS_BIND_UNION, so switchTab(1) then shows
                        // page 1 while switchTab(3) opens BindElifeActivity.
                        JSONArray array = json.getJSONArray("accounts");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            if ("ysh".equals(obj.getString("systemId"))) {
                                CacheManager.getInstance(MainActivity.this).putObject("IS_BIND_EASYLIFE", true);

                            }
                            if ("ecpay".equals(obj.getString("systemId"))) {
                                CacheManager.getInstance(MainActivity.this).putObject("IS_BIND_UNION", true);
                            }
                        }
                        // Switches to the tab passed to the constructor on the main thread once
                        // the bind flags are cached.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                switchTab(viewId);
                            }
                        });
                    } else {
                        // With sso_error present, only the codes 500, 201, 202, 203, 204 and 205
                        // open UnionLogin. Any other code, or a missing sso_code (a caught
                        // JSONException), leaves the screen as it is.
                        String ssoCode = json.getString("sso_code");
                        if ("500".equals(ssoCode) || "202".equals(ssoCode) || "201".equals(ssoCode) || "203".equals(ssoCode) || "204".equals(ssoCode) || "205".equals(ssoCode)) {
                            Intent intent = new Intent(MainActivity.this, UnionLogin.class);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (result != null && result.equals("noNetwork")) {
                Toast tost = Toast.makeText(
                        MainActivity.this.getApplicationContext(),
                        R.string.no_network_connection, Toast.LENGTH_SHORT);
                tost.setGravity(Gravity.CENTER, 0, 0);
                tost.show();
            }
        }
    }

    /**
     * Reads RED_ENVELOPE_COUNT from the cache, with a missing entry meaning 0, and shows it on the
     * pay page's badge. Counts 1 to 9 show the number and anything above 9 shows "9+", so 12 shows
     * "9+". A count of 0 or below hides the badge but keeps its space in the layout.
     */
    public void updateRedEnvelopeBadge() {
        TextView tv_redenvelope_num = (TextView) payView
                .findViewById(R.id.tv_redenvelope_num);
        tv_redenvelope_num.setVisibility(View.VISIBLE);
        int redenvelopeCnt = (Integer) CacheManager.getInstance(MainActivity.this).getObject("RED_ENVELOPE_COUNT") == null ? 0 : (Integer) CacheManager.getInstance(MainActivity.this).getObject("RED_ENVELOPE_COUNT");
        if (redenvelopeCnt > 0 && redenvelopeCnt <= 9) {
            tv_redenvelope_num.setText(redenvelopeCnt + "");
        } else if (redenvelopeCnt > 9) {
            tv_redenvelope_num.setText("9+");
        } else {
            tv_redenvelope_num.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the account page's widgets inside accountView. A null or empty argument leaves its
     * field's current text alone. Each value is formatted to two decimals with
     * StringUtils.formatDecimal, and only the balance gets a label prefix and a currency-unit
     * suffix.
     */
    public void updateAccountInfo(String balance, String assets,
                                  String yesterdayEarningsString, String allEarningsString) {
        TextView tvBalance = (TextView) accountView.findViewById(R.id.balance);
        TextView tvAllAsset = (TextView) accountView
                .findViewById(R.id.tv_all_asset);
        TextView tvYesterdayEarnings = (TextView) accountView
                .findViewById(R.id.tv_yesterday_earnings);
        TextView tvAllEarnings = (TextView) accountView
                .findViewById(R.id.tv_all_earnings);

        if (balance != null && !balance.equals("")) {
            tvBalance.setText("账户余额 :  " + StringUtils.formatDecimal(balance, 2) + "元");
        }
        if (assets != null && !assets.equals("")) {
            tvAllAsset.setText(StringUtils.formatDecimal(assets, 2));
        }

        if (yesterdayEarningsString != null
                && !yesterdayEarningsString.equals("")) {
            tvYesterdayEarnings.setText(StringUtils.formatDecimal(yesterdayEarningsString, 2));
        }

        if (allEarningsString != null && !allEarningsString.equals("")) {
            tvAllEarnings.setText(StringUtils.formatDecimal(allEarningsString, 2));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onCreate is unregistered here, and the hosted tab activities
        // are destroyed with this one.
        localActivityManager.dispatchDestroy(isFinishing());
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 with RESULT_OK carries the picked contacts as an ArrayList<ActInfo> under
        // "acclist"; a null list does nothing. A non-empty list names the group after its members,
        // and an empty one after the user's own nickname.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            final ArrayList<ActInfo> list = (ArrayList<ActInfo>) bundle.getSerializable("acclist");
            if (list != null) {
                if (list.size() > 0) {
                    final ChatSession imUserInfo = new ChatSession();
                    imUserInfo.setGroupChat(true);
                    // The name starts with the user's nickname and a comma, followed by each
                    // member's nickname joined by commas; the account id stands in when a nickname
                    // is "" or "-". Example: nickname "Al" with members "Bo" and "-" (id "c9")
                    // gives "Al,Bo,c9".
                    StringBuilder groupNameSb = new StringBuilder(MyIMManager.getInstance(this).getAccountNickname() + ",");
                    for (int i = 0; i < list.size(); i++) {
                        String nick = ((ActInfo) list.get(i)).getAccNick();
                        if (nick.equals("") || nick.equals("-")) {
                            nick = ((ActInfo) list.get(i)).getActId();
                        }
                        if (i == list.size() - 1) {
                            groupNameSb.append(nick);
                        } else {
                            groupNameSb.append(nick + ",");
                        }
                    }
                    String tmpGroupName = "";
                    tmpGroupName = groupNameSb.toString();
                    final StringBuilder groupName = new StringBuilder("");
                    // Names longer than 20 characters are cut to their first 20; "Al,Bo,c9" has 8
                    // and is kept whole. groupName is a final StringBuilder so the worker thread
                    // below can read it.
                    if (tmpGroupName.length() <= 20) {
                        groupName.append(tmpGroupName);
                    } else {
                        groupName.append(tmpGroupName.substring(0, 20));
                    }
                    showLoadingDialog();
                    // Group creation and room setup run on a worker thread. Every outcome ends
                    // with handler message 1 for success or 2 for failure, and the main-thread
                    // Handler then dismisses the loading dialog shown just before.
                    new Thread() {
                        public void run() {

                            // A null JID from createGroupChat means creation failed: only message
                            // 2 is sent and nothing is added to the group list.
                            final String groupJID = MyIMManager.getInstance(MainActivity.this).createGroupChat(groupName.toString(), list);
                            if (groupJID != null) {
                                Map<String, String> groupInfoMap = new HashMap<>();
                                groupInfoMap.put("account", MyIMManager.getInstance(MainActivity.this).toFullJid(loginModel.accountId) + "/Smack");
                                groupInfoMap.put("naturalName", groupName.toString());
                                groupInfoMap.put("owner", MyIMManager.getInstance(MainActivity.this).toFullJid(loginModel.accountId));
                                groupInfoMap.put("groupJID", groupJID);
                                // The new group's info map goes to the front of the group list
                                // before the room is resolved. If JID parsing then fails, the
                                // catch block removes the same map again.
                                MyIMManager.getInstance(MainActivity.this).getGroupInfoList().add(0, groupInfoMap);

                                try {
                                    // entityBareFrom throws XmppStringprepException when groupJID
                                    // is not a valid bare JID, which leads to the failure path
                                    // below.
                                    final MultiUserChat multiUserChat = MyIMManager.getInstance(MainActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(groupJID));
                                    // For each incoming room message, the listener records the
                                    // server time for this room and sends a receipt, logging any
                                    // connection errors. It then saves the message under the group
                                    // name unless isStoredGroupMessage reports it as already
                                    // stored, so a redelivered message is not saved twice.
                                    MessageListener listener = new MessageListener() {
                                        @Override
                                        public void processMessage(final org.jivesoftware.smack.packet.Message message) {
                                            //获取群聊的服务器时间
                                            MyIMManager.getInstance(MainActivity.this).updateServerTime(multiUserChat.getRoom().toString(), message);
                                            try {
                                                MyIMManager.getInstance(MainActivity.this).sendReceipt(message.getTo().toString(), message.getStanzaId());
                                            } catch (SmackException.NotConnectedException e) {
                                                e.printStackTrace();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (!MyIMManager.getInstance(MainActivity.this).isStoredGroupMessage(message)) {
                                                MyIMManager.getInstance(MainActivity.this).saveReceivedMessage(message, true, groupName.toString(), groupJID, false);
                                            }
                                        }
                                    };
                                    multiUserChat.addMessageListener(listener);
                                    // The chat and its listener are stored together under fixed
                                    // keys in the holder list kept by MyIMManager.
                                    Map<String, Object> multiUserChatHolder = new HashMap<>();
                                    multiUserChatHolder.put("multi_user_chat_flag", multiUserChat);
                                    multiUserChatHolder.put("message_listener_flag", listener);
                                    MyIMManager.getInstance(MainActivity.this).getMultiUserChatHolders().add(multiUserChatHolder);
                                    imUserInfo.setName(groupName.toString());
                                    // The session's sender is the group JID plus "/", and its user
                                    // id is the part before the last "@"; for "abc@xyz" that is
                                    // "abc".
                                    imUserInfo.setMsgFrom(groupJID + "/");
                                    imUserInfo.setUserId(groupJID.substring(0, groupJID.lastIndexOf("@")));

                                    Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                                    intent.putExtra("IM_User_Info", imUserInfo);
                                    startActivity(intent);
                                    // The "added_group_over" broadcast carries the new JID to
                                    // receivers elsewhere in the app. Message 1 is sent last,
                                    // after the chat screen has started.
                                    Intent groupIntent = new Intent("added_group_over");
                                    groupIntent.putExtra("groupJID", groupJID);
                                    sendBroadcast(groupIntent);
                                    handler.sendEmptyMessage(1);
                                } catch (org.jxmpp.stringprep.XmppStringprepException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(2);
                                    MyIMManager.getInstance(MainActivity.this).getGroupInfoList().remove(groupInfoMap);
                                }
                            } else {
                                handler.sendEmptyMessage(2);
                            }

                        }
                    }.start();

                } else {
                    // An empty selection still creates a group, named and saved under the user's
                    // own nickname with no 20-character cut; the rest mirrors the branch above.
                    final ChatSession imUserInfo = new ChatSession();
                    imUserInfo.setGroupChat(true);
                    showLoadingDialog();
                    new Thread() {
                        public void run() {
                            final String groupJID = MyIMManager.getInstance(MainActivity.this).createGroupChat(MyIMManager.getInstance(MainActivity.this).getAccountNickname(), list);
                            if (groupJID != null) {
                                Map<String, String> groupInfoMap = new HashMap<>();
                                groupInfoMap.put("account", MyIMManager.getInstance(MainActivity.this).toFullJid(loginModel.accountId) + "/Smack");
                                groupInfoMap.put("naturalName", MyIMManager.getInstance(MainActivity.this).getAccountNickname());
                                groupInfoMap.put("owner", MyIMManager.getInstance(MainActivity.this).toFullJid(loginModel.accountId));
                                groupInfoMap.put("groupJID", groupJID);
                                MyIMManager.getInstance(MainActivity.this).getGroupInfoList().add(0, groupInfoMap);
                                try {
                                    final MultiUserChat multiUserChat = MyIMManager.getInstance(MainActivity.this).getMultiUserChatManager().getMultiUserChat(JidCreate.entityBareFrom(groupJID));
                                    MessageListener listener = new MessageListener() {
                                        @Override
                                        public void processMessage(final org.jivesoftware.smack.packet.Message message) {
                                            //获取群聊的服务器时间
                                            MyIMManager.getInstance(MainActivity.this).updateServerTime(multiUserChat.getRoom().toString(), message);
                                            try {
                                                MyIMManager.getInstance(MainActivity.this).sendReceipt(message.getTo().toString(), message.getStanzaId());
                                            } catch (SmackException.NotConnectedException e) {
                                                e.printStackTrace();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (!MyIMManager.getInstance(MainActivity.this).isStoredGroupMessage(message)) {
                                                MyIMManager.getInstance(MainActivity.this).saveReceivedMessage(message, true, MyIMManager.getInstance(MainActivity.this).getAccountNickname(), groupJID, false);
                                            }
                                        }
                                    };
                                    multiUserChat.addMessageListener(listener);
                                    Map<String, Object> multiUserChatHolder = new HashMap<>();
                                    multiUserChatHolder.put("multi_user_chat_flag", multiUserChat);
                                    multiUserChatHolder.put("message_listener_flag", listener);
                                    MyIMManager.getInstance(MainActivity.this).getMultiUserChatHolders().add(multiUserChatHolder);
                                    imUserInfo.setName(MyIMManager.getInstance(MainActivity.this).getAccountNickname());
                                    imUserInfo.setMsgFrom(groupJID + "/");
                                    imUserInfo.setUserId(groupJID.substring(0, groupJID.lastIndexOf("@")));
                                    Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                                    intent.putExtra("IM_User_Info", imUserInfo);
                                    startActivity(intent);
                                    Intent groupIntent = new Intent("added_group_over");
                                    groupIntent.putExtra("groupJID", groupJID);
                                    sendBroadcast(groupIntent);

                                    handler.sendEmptyMessage(1);
                                } catch (org.jxmpp.stringprep.XmppStringprepException e) {
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(2);
                                    MyIMManager.getInstance(MainActivity.this).getGroupInfoList().remove(groupInfoMap);
                                }
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Registered in onCreate for the actions declared at the top; onReceive runs on the main
     * thread.
     */
    class UnreadMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The unread count string from "allUnreadMsgNum" is shown only when the IM page is not
            // current, because opening that page clears the badge itself.
            if (action.equals(FRIEND_UNREAD_MSG_NUM_ACTION)) {
                if (currentTab != 3) {
                    unreadMsgText.setText(intent.getStringExtra("allUnreadMsgNum"));
                    unreadMsgText.setVisibility(View.VISIBLE);
                }
            } else if (action.equals(FRIEND_HIDE_UNREAD_MSG_NUM_ACTION)) {
                // Hides the badge whichever page is shown.
                unreadMsgText.setText("");
                unreadMsgText.setVisibility(View.GONE);
            }

        }

    }

}
