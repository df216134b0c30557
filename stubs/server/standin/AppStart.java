// Stands in for a phone and its launcher: starts the app in Robolectric against the stand-in Backend, follows the
// screens it opens and shows the one it reaches (its texts, and a PNG under target/). Run: mvn -q test -Dtest=AppStart
// The tests use its helpers to go on from there.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.elvitor.easylife.R;
import com.elvitor.easylife.constant.AppConstant;
import com.elvitor.easylife.model.MyIMManager;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** The screen in front. */
	private static ActivityController<? extends Activity> front;
	/** The screens under it, the last opened on top. */
	private static final Deque<ActivityController<? extends Activity>> under = new ArrayDeque<>();
	private static long lastTap;
	/** The app's services that run, by class. */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The app's singletons that keep the context and state of a run; Robolectric keeps the app's classes from one
	 * test to the next, so a fresh install (a fresh process) drops them.
	 */
	private static final String[] SINGLETONS = { "model.UnionLoginManager", "model.SsoSessionManager", "util.CacheManager",
			"model.ImageCache", "model.MyIMManager", "database.ChatDataManager", "model.RedEnvelopeManager",
			"model.ProductManager", "util.network.RequestManager", "activity.MainActivity",
			"model.ServerUrls" };

	@Test
	public void run() throws Exception {
		Activity screen = start();
		System.out.println(describe(screen));
		System.out.println("picture: " + screenshot(screen));
	}

	/** The start on a fresh install: the launcher opens the app, the privacy dialog is agreed, the splash runs out. */
	public static Activity start() throws Exception {
		launch();
		click(dialog(), "同意");
		return next();
	}

	/**
	 * The start of a person who has an account (the Backend opens it): a fresh install, log-in by password, Whatsnew
	 * passed as on a first log-in; returns MainActivity. The phone lets the app at its storage (else MainActivity asks for
	 * it, and that request would come first among the screens the app opens).
	 */
	public static Activity startLoggedIn(String account, String password) throws Exception {
		return startLoggedIn(account, password, null);
	}

	/** As startLoggedIn, for a person whose real name the wallet has certified (a null name: not certified). */
	public static Activity startLoggedIn(String account, String password, String realName) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		Backend.get().addAccount(account, password, "pay12345");
		if (realName != null) {
			Backend.get().accounts.get(account).put("checkId", "1").put("realName", realName);
		}
		logIn(account, password);
		return passWhatsnew();
	}

	/**
	 * On UnionLogin: registers a new account in the three register steps, up to the dialog that offers to set a
	 * gesture; returns step three.
	 */
	public static Activity register(String account, String password, String payPassword) throws Exception {
		Backend backend = Backend.get();
		click(null, "注册新用户");
		next();
		idleUntil(() -> backend.captcha() != null);
		type(R.id.username, account);
		type(R.id.loginpwd, password);
		type(R.id.imagecode, backend.captcha());
		click(null, "下一步");
		next();
		type(R.id.smgcode_edit, backend.sms(account));
		click(null, "下一步");
		Activity three = next();
		type(R.id.et_pay_pwd, payPassword);
		type(R.id.et_sure_pay_pwd, payPassword);
		click(null, "完成");
		idleUntil(() -> describe(three).contains("注册成功"));
		return three;
	}

	/** Passes Whatsnew, as on a first log-in; returns MainActivity. */
	public static Activity passWhatsnew() throws Exception {
		Activity whatsnew = next();
		((ViewPager) whatsnew.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(3);
		click(null, "立即体验");
		return next();
	}

	/** The screen in front, to pause and resume it as the phone does. */
	public static ActivityController<? extends Activity> front() {
		return front;
	}

	/** On UnionLogin: opens the password form, fills it in and taps 登录. */
	public static void logIn(String account, String password) throws Exception {
		click(null, "密码登录");
		type(R.id.login_user_edit, account);
		type(R.id.login_passwd_edit, password);
		click(null, "登录");
	}

	/** Opens the manifest's launcher activity as the home screen does, with the Backend in place. */
	public static Activity launch() throws Exception {
		endScreens();
		// the last run's chat ends before the Backend closes its sessions: a session the server drops is to the app a lost
		// connection, which it retries a second later on its handler, in this run
		endChat();
		// the replies that the screens of a run before still had coming arrive before the app's state is dropped; those
		// screens' windows are gone, so what they do with them fails, and belongs to the run before
		for (long drained = System.currentTimeMillis() + 500; System.currentTimeMillis() < drained; Thread.sleep(10)) {
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			} catch (RuntimeException lateReplyOfTheRunBefore) {
				lateReplyOfTheRunBefore.printStackTrace();
			}
		}
		Backend.get().reset();
		// the last run's services end with its process (their application is gone, so some fail on the way)
		for (ServiceController<? extends Service> service : services.values()) {
			try {
				service.destroy();
			} catch (RuntimeException applicationGone) {
				// it was ended as far as it went
			}
		}
		services.clear();
		// a crash of the app's threads is the phone's to report and ends no test run (the app's crash handler hands a
		// crash on to the handler that was there before it)
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crash.printStackTrace());
		return restart();
	}

	/**
	 * Opens the launcher again in a new process (the app's singletons dropped, its files and preferences kept), as a
	 * person does after leaving the app; the Backend keeps what it holds.
	 */
	public static Activity restart() throws Exception {
		endChat();
		// a new process starts with the chat's flags as the app declares them; the last run's would carry on its chat: a
		// chat that ended closed or in conflict leaves cameraEnabled set, and the 好友 tab's reconnect broadcast then starts
		// a second log-in over the one that is online
		AppConstant.cameraEnabled = false;
		AppConstant.isReconnecting = false;
		AppConstant.isImOffline = false;
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		// the receivers that the last run's screens registered end with its process
		shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// FileProvider keeps its paths, which name the data folder of the run that asked first
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		for (String singleton : SINGLETONS) {
			ReflectionHelpers.setStaticField(Class.forName("com.elvitor.easylife." + singleton), "instance", null);
		}
		ReflectionHelpers.setStaticField(Class.forName("com.elvitor.easylife.activity.MainActivity"), "isStarted", false);
		Context app = RuntimeEnvironment.getApplication();
		// MainActivity's tabs (LocalActivityManager) launch through ActivityThread, which would ask the SDK sandbox of
		// Android 14+ about them; this phone has none (Robolectric's package manager cannot answer)
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// Robolectric's native runtime sets up its JNI class references on the first use of a file descriptor; two of
		// the app's image threads doing that at once hang or abort the JVM, so the phone does it once first
		try (FileInputStream in = new FileInputStream(File.createTempFile("descriptor", null))) {
			BitmapFactory.decodeFileDescriptor(in.getFD());
		}
		endScreens();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * The last run's process ends: its chat connection closes, its ping timer stops and its handler's retries are dropped
	 * (a killed process waits for no closing stream); a connection still stuck in its log-in is left behind.
	 */
	private static void endChat() throws Exception {
		MyIMManager chat = ReflectionHelpers.getStaticField(MyIMManager.class, "instance");
		if (chat != null) {
			XMPPConnection connection = ReflectionHelpers.getField(chat, "connection");
			if (connection != null) {
				connection.setPacketReplyTimeout(100);
			}
			Thread release = new Thread(chat::release);
			release.setDaemon(true);
			release.start();
			release.join(3000);
			// what its handler had queued goes with the process, and so does what a connection of its that closes late
			// (one a reconnect left behind) still hands it
			ReflectionHelpers.<Handler>getField(chat, "handler").removeCallbacksAndMessages(null);
			ReflectionHelpers.setField(chat, "handler", new Handler(Looper.getMainLooper(), message -> true));
			ReflectionHelpers.setStaticField(MyIMManager.class, "instance", null);
		}
	}

	/**
	 * The last run's screens end with its process, and their timers with them (a screen's onDestroy stops its own;
	 * those of a run before fail where their application is gone).
	 */
	private static void endScreens() {
		if (front != null) {
			under.push(front);
		}
		for (ActivityController<? extends Activity> screen : under) {
			try {
				screen.destroy();
			} catch (RuntimeException applicationGone) {
				// it was ended as far as it went
			}
		}
		front = null;
		under.clear();
	}

	/**
	 * Waits until the app starts one of its activities, opens it in front and sends the old one back (or ends it when
	 * it finished); the phone's own screens that it asks for (home) are passed over.
	 */
	public static Activity next() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent;
		do {
			idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (intent.getComponent() == null && info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
				intent.setClassName(app, info.activityInfo.name);
			}
		} while (intent.getComponent() == null);
		ActivityController<? extends Activity> back = front;
		// A phone pauses the old screen before it creates the new one; here the new screen is
		// created and resumed first, and only then is the old one paused and stopped.
		Activity screen = open(intent);
		back.pause().stop();
		if (back.get().isFinishing()) {
			back.destroy();
		} else {
			under.push(back);
		}
		// CLEAR_TOP: the screens over the named one's last instance end, and that one too (it was opened anew)
		for (boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && under.stream()
				.anyMatch(c -> c.get().getClass() == screen.getClass()); clear; ) {
			ActivityController<? extends Activity> ended = under.pop();
			clear = ended.get().getClass() != screen.getClass();
			ended.destroy();
		}
		return screen;
	}

	/** The person presses the phone's back key; returns the screen that comes back. */
	public static Activity pressBack() throws Exception {
		front.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		front.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return back();
	}

	/**
	 * Waits until the screen in front finishes, ends it and brings back the screen under it, which gets the result
	 * when it had asked for one.
	 */
	public static Activity back() throws Exception {
		idleUntil(() -> front.get().isFinishing());
		Activity done = front.get();
		front.pause().stop().destroy();
		front = under.pop();
		front.restart();
		Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
		Map<Intent.FilterComparison, ?> asked = ReflectionHelpers.getField(instrumentation, "intentRequestCodeMap");
		if (asked.containsKey(new Intent.FilterComparison(done.getIntent()))) {
			shadowOf(front.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		}
		front.resume();
		idleUntil(() -> true);
		return front.get();
	}

	private static Activity open(Intent intent) throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = intent.getComponent();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		front = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		return front.get();
	}

	/** Runs the services that the app started, as the phone does: each is created once, then handed every start. */
	private static void runServices() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
			if (!services.containsKey(type)) {
				services.put(type, Robolectric.buildService(type, intent).create());
			}
			// Every start is handed start id 0, where a phone hands each start a new, increasing
			// id.
			services.get(type).withIntent(intent).startCommand(0, 0);
		}
	}

	/** Runs the main looper (its clock along with the real one) while the app's threads work, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + describe(front.get()) + "\nrequests: " + Backend.get().requests());
			}
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/**
	 * Lets the time pass: the main looper's clock runs on, and the app's threads asleep in Thread.sleep (the real
	 * clock, which Robolectric can't move) are woken as at the end of their sleep, by an interrupt.
	 */
	public static void later(Duration time) throws Exception {
		// a thread that has just made its calls goes to sleep first
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(time);
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = thread.getValue();
			int i = 0;
			while (i < stack.length && stack[i].getClassName().equals("java.lang.Thread")) {
				i++;
			}
			if (i > 0 && i < stack.length && stack[i - 1].getMethodName().equals("sleep") && stack[i].getClassName().startsWith("com.elvitor.easylife.")) {
				// The woken thread gets an InterruptedException from its sleep, where on a phone
				// the sleep would just return.
				thread.getKey().interrupt();
			}
		}
		idleUntil(() -> true);
	}

	/** The last dialog showing over the screen in front, or null. */
	public static Dialog dialog() {
		Dialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context context = dialog.getContext();
			while (context instanceof ContextWrapper && context != front.get()) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (dialog.isShowing() && context == front.get()) {
				shown = dialog;
			}
		}
		return shown;
	}

	/**
	 * Taps the shown clickable view whose text is the given one, in the dialog if one shows, else on the screen, a
	 * second after the tap before it ended (as a person would; the app drops taps that come faster).
	 */
	public static void click(Dialog dialog, String text) throws Exception {
		idleUntil(() -> System.currentTimeMillis() > lastTap + 1000);
		View view = find(dialog != null ? dialog.getWindow().getDecorView() : front.get().getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + describe(front.get()));
		}
		shadowOf(view).checkedPerformClick();
		lastTap = System.currentTimeMillis();
	}

	/** Taps the shown view with the given id on the screen in front (its tabs' views included), as click does. */
	public static void tap(int id) throws Exception {
		idleUntil(() -> System.currentTimeMillis() > lastTap + 1000);
		View view = find(front.get(), id);
		if (view == null) {
			throw new AssertionError("no shown view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + " on "
					+ describe(front.get()));
		}
		shadowOf(view).checkedPerformClick();
		lastTap = System.currentTimeMillis();
	}

	/** Taps the row of the list (by id) that shows the text: its clickable part, else the row as a list item. */
	public static void tapRow(int listId, String text) throws Exception {
		idleUntil(() -> System.currentTimeMillis() > lastTap + 1000);
		ListView list = (ListView) front.get().findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			StringBuilder shown = new StringBuilder();
			texts(row, shown);
			if (shown.append('\n').indexOf("\n  " + text + "\n") >= 0) {
				View part = clickable(row);
				if (part != null) {
					shadowOf(part).checkedPerformClick();
				} else {
					int position = list.getPositionForView(row);
					list.performItemClick(row, position, list.getItemIdAtPosition(position));
				}
				lastTap = System.currentTimeMillis();
				return;
			}
		}
		throw new AssertionError("no row \"" + text + "\" on " + describe(front.get()));
	}

	private static View clickable(View view) {
		if (view.hasOnClickListeners()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = clickable(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Types the text into the screen's field (sets it, as the secure keyboard would). */
	public static void type(int id, String text) {
		((EditText) front.get().findViewById(id)).setText(text);
	}

	/** The screen's shown view with the id, its tabs' views included (findViewById stops at their windows), or null. */
	public static View find(Activity screen, int id) {
		return find(screen.getWindow().getDecorView(), id);
	}

	private static View find(View view, int id) {
		if (view.getId() == id && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown() && view.isClickable()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The screen as text: the activity's name, the texts it shows (a hint in brackets) and those of a dialog over it. */
	public static String describe(Activity screen) {
		StringBuilder out = new StringBuilder(screen.getClass().getName());
		texts(screen.getWindow().getDecorView(), out);
		if (dialog() != null) {
			out.append("\n  -- dialog --");
			texts(dialog().getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			if (!TextUtils.isEmpty(text.getText())) {
				out.append("\n  ").append(text.getText());
			} else if (!TextUtils.isEmpty(text.getHint())) {
				out.append("\n  [").append(text.getHint()).append(']');
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Draws the screen into target/<activity>.png. */
	public static File screenshot(Activity screen) throws Exception {
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
