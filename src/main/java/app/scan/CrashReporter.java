/*
 * Builds a crash report when an uncaught exception reaches this handler, then passes the exception
 * on to the handler that was the default when this object was constructed. The report holds device
 * fields, the package name and version code, the native heap size and the stack trace. It is
 * written to stacktrace.txt when a report directory is set. The package details are read once, in
 * the constructor.
 */
package app.scan;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
  public final Thread.UncaughtExceptionHandler defaultHandler;
  public File reportDir = null;
  public String packageName = "";
  public int versionCode = 0;

  public CrashReporter(Activity activity, File reportDir) {
    this.reportDir = reportDir;
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    try {
      packageName = activity.getApplication().getPackageName();
      PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
      // If the lookup throws, packageName keeps the value already read and versionCode stays 0.
      versionCode = packageInfo.versionCode;
    } catch(PackageManager.NameNotFoundException e) {}
  }

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    String deviceInfo;
    deviceInfo = Build.DEVICE + ", " +
        Build.MODEL + ", " +
        Build.BRAND + ", " +
        Build.PRODUCT + ", " +
        Build.VERSION.SDK_INT + ": " +
        Build.VERSION.CODENAME;

    Writer result = new StringWriter();
    PrintWriter printWriter = new PrintWriter(result);
    long heap = -1;
    try {
      // If the query throws, the report shows a heap of -1.
      heap = Debug.getNativeHeapSize();
    } catch(Exception e2){}

    e.printStackTrace(printWriter);
    String stacktrace = deviceInfo + "\n" +
        "droid scan version: " + packageName + " v " + versionCode + " " + "\n" +
        "heap: " + heap + "\n" +
        result.toString();
    printWriter.close();
    // With no directory set, nothing is written, but the exception is still forwarded below.
    if(reportDir != null) {
      File file = new File(reportDir, "stacktrace.txt");
      Angles.writeStringToFile(stacktrace, file.getAbsolutePath());
    }

    // Forwarding last lets the earlier handler's usual crash handling run after the report is
    // saved.
    defaultHandler.uncaughtException(t, e);
  }
}
