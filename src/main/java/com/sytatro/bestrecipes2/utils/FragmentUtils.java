/*
 * Opens screens in three ways: a host activity that shows a given fragment class, a fragment
 * swapped into a container of the current activity, or a plain activity. The showFragmentActivity
 * overloads all end in one method that passes the class and an optional settings bundle as intent
 * extras. showFragment reuses the fragment already in the container when it has the same class and
 * the back stack is not empty; otherwise it creates one through the class's static getInstance and
 * replaces the old one.
 */
package com.sytatro.bestrecipes2.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.sytatro.bestrecipes.FragmentContentActivity;
import com.sytatro.bestrecipes.fragments.AbstractFragment;

import java.lang.reflect.Method;

public class FragmentUtils {

    public static void showFragmentActivity(Context ctx, Class fragmentClass) {
        showFragmentActivity(ctx, fragmentClass, null, 0);
    }

    public static void showFragmentActivity(Context ctx, Class fragmentClass, Bundle fragmentSettings) {
        showFragmentActivity(ctx, fragmentClass, fragmentSettings, 0);
    }


    public static void showFragmentActivity(Context ctx, Class fragmentClass, int flags) {
        showFragmentActivity(ctx, fragmentClass, null, flags);
    }

    public static void showFragmentActivity(Context ctx, Class fragmentClass, Bundle fragmentSettings, int flags) {
        Intent intn       = new Intent();
        intn.setClass(ctx, FragmentContentActivity.class);
        // Zero means no flags, so the intent keeps its defaults.
        if (flags != 0) {
          intn.setFlags(flags);
        }
        // Class is Serializable, so the class itself travels as the extra.
        intn.putExtra("fragmentClass", fragmentClass);
        if (fragmentSettings != null) {
          intn.putExtra("fragmentSettings", fragmentSettings);
        }
        
        ctx.startActivity(intn);
    }

    public static AbstractFragment findFragmentByLayoutId(FragmentActivity fragmentActivity, int fragmentLayoutId) {
        return (AbstractFragment)fragmentActivity.getSupportFragmentManager().findFragmentById(fragmentLayoutId);
    }

    public static void showFragment(FragmentActivity fragmentActivity, int fragmentLayoutId, Class fragmentClass, Bundle fragmentSettings)
    {
        if (fragmentActivity != null)
        {
            AbstractFragment fragmentContent = findFragmentByLayoutId(fragmentActivity, fragmentLayoutId);

            // With an empty back stack, the current fragment is replaced even when its class
            // matches.
            if (fragmentContent != null && fragmentContent.getClass().equals(fragmentClass) && fragmentActivity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
                fragmentContent.setArguments(fragmentSettings);
                fragmentContent.init(true);

            } else {
                try {
                    // The class needs a public static no-argument getInstance; any failure here is
                    // printed and nothing is shown.
                    Method m = fragmentClass.getMethod("getInstance");
                    fragmentContent    = (AbstractFragment)m.invoke(null);

                    fragmentContent.setArguments(fragmentSettings);

                    FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
                    ft.replace(fragmentLayoutId, fragmentContent);
                    // Each replacement goes on the back stack, so Back returns to the previous
                    // fragment.
                    ft.addToBackStack(null);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void goToActivity(Context ctx, Class cls) {
        goToActivity(ctx, cls, null);
    }

    public static void goToActivity(Context ctx, Class cls, Bundle extras) {
        // A null context is ignored and nothing starts.
        if (ctx != null) {
          Intent intn       = new Intent();
          intn.setClass(ctx, cls);
          if (extras != null) {
            intn.putExtras(extras);
          }
          ctx.startActivity(intn);
        }
    }
}
