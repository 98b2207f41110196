/*
 * A single shared instance, installed by init as the default handler for uncaught exceptions. On a
 * crash, it writes the thread name and stack trace to a timestamped file under Config.DATA_PATH,
 * then passes the same exception to whatever handler was installed before it. Any failure while
 * writing is printed and does not stop the hand-off.
 */
package cn.dorvodex.activity;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.dorvodex.config.Config;

/** 未捕获异常写入 Config.DATA_PATH 下的 crash 文件, 再交给原来的处理器 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		// Calling init again keeps the earlier handler instead of recording this instance as its
		// own predecessor, which would make it call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File dir = new File(Config.DATA_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// File names have one-second resolution, so a second crash in the same second
			// overwrites the first file.
			String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			PrintWriter pw = new PrintWriter(new File(dir, "crash-" + time + ".log"), "UTF-8");
			pw.println(thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The earlier handler runs only after the file has been written or the write has failed.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
