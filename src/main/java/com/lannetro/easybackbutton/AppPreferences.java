/*
 * Stores the app's settings in the private SharedPreferences file "MyPref", with static getter and
 * setter methods for four keys: open count, vibration, animation and notification flag. Each call
 * looks the file up again from the given Context, so callers keep no state and may pass any
 * Context of the app. Setters write synchronously with commit(), so the value is on disk before
 * the setter returns.
 */
package com.lannetro.easybackbutton;

import android.content.Context;
import android.content.SharedPreferences;

class AppPreferences {


    /**
     * Stores count as given; HomeActivity passes the previous value plus one on each onCreate, so
     * the stored count grows by one per creation.
     */
    static public void setOpenCount(Context context, int count){
        SharedPreferences settings = context.getSharedPreferences("MyPref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("open_count",count);
        editor.commit();
    }

    static public void setVibration(Context context, boolean b){
        SharedPreferences settings = context.getSharedPreferences("MyPref", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("set_vibration",b);
        editor.commit();
    }

    static public boolean getVibration(Context context){
        SharedPreferences settings = context.getSharedPreferences("MyPref", context.MODE_PRIVATE);
        // Returns false until the style switch has written the key at least once.
        return settings.getBoolean("set_vibration", false);
    }

    static public void setAnimation(Context context, boolean b){
        SharedPreferences settings =context.getSharedPreferences("MyPref",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("set_animation",b);
        editor.commit();
    }

    static public boolean getAnimation(Context context){
        SharedPreferences settings =context.getSharedPreferences("MyPref",context.MODE_PRIVATE);
        return settings.getBoolean("set_animation",false);
    }

    static public int getOpenCount(Context context){
        SharedPreferences settings =context.getSharedPreferences("MyPref",context.MODE_PRIVATE);
        // Default 0 when the key was never written.
        return settings.getInt("open_count",0);
    }


    static public void setShowNotification(Context c,boolean b){
        SharedPreferences settings = c.getSharedPreferences("MyPref", c.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("show_notification",b);
        editor.commit();
    }

    static public boolean getShowNotification(Context c){
        SharedPreferences settings =c.getSharedPreferences("MyPref",c.MODE_PRIVATE);
        return settings.getBoolean("show_notification",false);
    }
}
