/*
 * Static helpers built on App.instance, so they work only after App.onCreate has set that field;
 * startActivityForPackage is the exception and uses the context it is given.
 */
package com.zenrivo.sayanswer.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.zenrivo.sayanswer.App;

/**
 * Small helpers on the application context: installed packages, clipboard, toasts and launching
 * another app.
 */
public class CommonUtil {

    public static boolean isInstalled(String packageName) {
        try {
            // Flags 0 ask for basic package info only; the answer is whether the lookup succeeds,
            // since a missing package throws NameNotFoundException.
            App.instance.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void clipboard(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) App.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has no label, and it replaces whatever is currently on the clipboard.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void toast(int resId) {
        // Shown on the application context for the short duration; Toast must be created on a
        // thread with a Looper, normally the main thread.
        Toast.makeText(App.instance, resId, Toast.LENGTH_SHORT).show();
    }

    public static void startActivityForPackage(Context context, String packageName) {
        // Null when the package has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK is required when the context is not an Activity, such as a service or the
            // application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
