/*
 * Static helpers for network state, toasts, the app version code, the soft keyboard, checking for
 * an installed activity, and dp-to-pixel conversion. The network and toast helpers take their
 * context from Application.getInstance(). The others take their context or Activity as a
 * parameter.
 */
package com.sytatro.bestrecipes2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.sytatro.bestrecipes.Application;

public class Utils {

    /**
     * Returns true whenever the system reports any active network. It does not check whether that
     * network is actually connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) Application.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    public static void showToast(int msgId){
        showToast(Application.getInstance().getResources().getString(msgId));
    }

    public static void showToast(String msg){
        Toast.makeText(Application.getInstance().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns -1 if the package manager cannot find this app's own package name.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = -1;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Does nothing unless some view in the activity has focus. Otherwise it flips the keyboard
     * between shown and hidden.
     */
    public static void toogleSoftKeyboard(Activity activity){
        if(activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Shows the keyboard for v only when the activity already has a focused view.
     */
    public static void showSoftKeyboard(Activity activity, View v){
        if(activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The v parameter is not used; the window token comes from the currently focused view. The
     * input mode is set to hidden even when nothing has focus.
     */
    public static void hideSoftKeyboard(Activity activity, View v){
        if(activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Resolves an ACTION_SEND intent whose class name equals the package name. It returns false
     * only when no activity resolves. If an exception is thrown, the result stays true.
     */
    public static boolean isPackageExists(Context ctx, String pkg) {
        Boolean result = true;
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setClassName(pkg, pkg);
            if (ctx.getPackageManager().resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The result is truncated to an int, so 10 dp at density 1.5 gives 15 and 10.5 dp gives 15
     * (15.75 truncated).
     */
    public static int  convertDpToPixel(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Width of the current display in pixels, not in dp.
     */
    public static int getWindowWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }



}
