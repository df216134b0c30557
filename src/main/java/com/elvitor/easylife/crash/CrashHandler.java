/*
 * Installs a process-wide uncaught-exception handler. After init supplies a context, it writes one
 * report per crash containing the time, package version, device model, SDK level, thread name and
 * stack trace. It then forwards the exception to whichever handler was the default before start.
 * The call order is getInstance, init, then start. Without init nothing is written, but forwarding
 * still happens. With no earlier handler, it kills its own process and exits with status 1.
 */
package com.elvitor.easylife.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃处理：未捕获的异常先写入应用 files 目录下的 crash 文件夹（每次一个文件），
 * 再交给原来的默认处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Lazily created singleton; creation is guarded by the synchronized getInstance.
	 */
	private static CrashHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler previousHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		// Prefers the application context so this long-lived singleton does not hold on to a
		// short-lived context such as an activity; it falls back to the given context if that is
		// null.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * 记下当前的默认处理器并把自己设为默认处理器；重复调用不会把自己记成上一个处理器。
	 */
	public void start() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while logging is printed and swallowed, so the forwarding below still runs.
		try {
			saveCrashLog(thread, ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	/**
	 * 写入 files/crash/crash-yyyyMMdd-HHmmss-SSS.log；没有 init 时不写。
	 */
	private void saveCrashLog(Thread thread, Throwable ex) throws IOException {
		if (context == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// One Date feeds both the report's time line and the file name, so the two always agree.
		Date now = new Date();
		sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now)).append('\n');
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("versionName=").append(info.versionName).append('\n');
			sb.append("versionCode=").append(info.versionCode).append('\n');
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sb.append("model=").append(Build.MODEL).append('\n');
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
		sb.append("thread=").append(thread.getName()).append('\n');
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		sb.append(writer.toString());

		File dir = new File(context.getFilesDir(), "crash");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Millisecond precision in the name keeps two crashes within the same second in separate
		// files.
		File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.CHINA).format(now) + ".log");
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(sb.toString().getBytes("UTF-8"));
		} finally {
			fos.close();
		}
	}
}
