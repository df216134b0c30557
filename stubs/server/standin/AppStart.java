// Stands in for a phone and its launcher: starts the app in Robolectric against the stand-in Backend, follows the
// screens it opens and shows the one it reaches (its texts, and a PNG under target/). Run: mvn -q test -Dtest=AppStart
// The tests use its helpers to go on from there.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.elvitor.easylife.R;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** The screen in front. */
	private static ActivityController<? extends Activity> front;
	/** The screens under it that have not ended, the last opened first. */
	private static final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
	private static long lastTap;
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
	 * passed as on a first log-in; returns MainActivity.
	 */
	public static Activity startLoggedIn(String account, String password) throws Exception {
		start();
		Backend.get().addAccount(account, password, "pay12345");
		logIn(account, password);
		Activity whatsnew = next();
		((ViewPager) whatsnew.findViewById(R.id.whatsnew_viewpager)).setCurrentItem(3);
		click(null, "立即体验");
		return next();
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
		Backend.get().reset();
		for (String singleton : SINGLETONS) {
			ReflectionHelpers.setStaticField(Class.forName("com.elvitor.easylife." + singleton), "instance", null);
		}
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
		front = null;
		below.clear();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Waits until the app starts an activity, opens it in front and sends the old one back (or ends it when it finished). */
	public static Activity next() throws Exception {
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ActivityController<? extends Activity> back = front;
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity screen = open(intent);
		back.pause().stop();
		if (back.get().isFinishing()) {
			back.destroy();
		} else {
			below.push(back);
		}
		// CLEAR_TOP: the screens over the named one's last instance end, and that one too (it was opened anew)
		for (boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && below.stream()
				.anyMatch(c -> c.get().getClass() == screen.getClass()); clear; ) {
			ActivityController<? extends Activity> ended = below.pop();
			clear = ended.get().getClass() != screen.getClass();
			ended.destroy();
		}
		return screen;
	}

	/**
	 * Once the screen in front has finished (its back button, or a result it set), brings back the one under it,
	 * with the result when it had asked for one, and returns it.
	 */
	public static Activity back() throws Exception {
		idleUntil(() -> front.get().isFinishing());
		ActivityController<? extends Activity> done = front;
		done.pause().stop().destroy();
		front = below.pop();
		if (shadowOf(done.get()).getResultIntent() != null) {
			shadowOf(front.get()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
		}
		front.restart().resume();
		return front.get();
	}

	private static Activity open(Intent intent) throws Exception {
		front = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		return front.get();
	}

	/** Runs the main looper (its clock along with the real one) while the app's threads work, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on " + describe(front.get()) + "\nrequests: " + Backend.get().requests());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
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
	 * second after what came before (as a person would; the app drops taps that come faster).
	 */
	public static void click(Dialog dialog, String text) throws Exception {
		idleUntil(() -> System.currentTimeMillis() > lastTap + 1000);
		lastTap = System.currentTimeMillis();
		View view = find(dialog != null ? dialog.getWindow().getDecorView() : front.get().getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + describe(front.get()));
		}
		shadowOf(view).checkedPerformClick();
	}

	/** Taps the view with the given id on the screen in front (its tabs' views included), as click does. */
	public static void tap(int id) throws Exception {
		idleUntil(() -> System.currentTimeMillis() > lastTap + 1000);
		lastTap = System.currentTimeMillis();
		View view = find(front.get(), id);
		if (view == null) {
			throw new AssertionError("no shown view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) + " on "
					+ describe(front.get()));
		}
		shadowOf(view).checkedPerformClick();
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
