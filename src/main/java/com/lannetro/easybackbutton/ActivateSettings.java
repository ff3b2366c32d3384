/*
 * Shows the setup screen where the user grants the overlay and accessibility permissions and can
 * start FloaterService. Each check method reports a permission and also syncs its switch and flag,
 * so onCreate, getStarted and onActivityResult all call them to refresh the screen. Taps on the
 * overlay and accessibility switches open a confirm dialog that sends the user to system settings,
 * and the result comes back through onActivityResult. When both permissions are granted, onCreate
 * (at once) and getStarted (on a tap) finish this screen and open HomeActivity. On first run
 * onCreate also stores default preferences.
 */
package com.lannetro.easybackbutton;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

public class ActivateSettings extends AppCompatActivity {

    /**
     * Bound in onCreate. The overlay and accessibility switches mirror permission state, not user
     * choice: a tap toggles the switch, but the check method called from its click handler then
     * sets it back to the real state.
     */
    SwitchCompat overlaySwitch,accessibilitySwitch,enableButtonsSwitch;
    /**
     * accessibilityEnabled and overlayEnabled are written together with their switches by the
     * check methods, onCreate and onActivityResult.
     */
    private boolean accessibilityEnabled=false, overlayEnabled =false, pendingFlag =false;

    /**
     * Scans every service the ActivityManager reports (Integer.MAX_VALUE places no cap on the
     * count) and matches on the fully qualified class name; an empty list gives false.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bound to the homeBtr button in onCreate. Both checks run before any branch, so both switches
     * are refreshed even when the overlay check already fails. Overlay is reported first: with
     * neither granted, the toast asks for overlay settings. With both granted it finishes this
     * screen and opens HomeActivity without a toast.
     */
    public void getStarted(View v)
    {
        boolean overlay_permission=checkOverlayPermission();

        boolean accessibility_permission=checkAccessibilityPermission();

        String message=null;
        if(overlay_permission==false)
        {
            message="Please enable overlay settings first";
        }
        else if(accessibility_permission==false)
        {
            message="Please enable Accessibility settings first";
        }
        else if(accessibility_permission==true || overlay_permission==true)
        {
            Intent intent_start_home=new Intent(getApplicationContext(),HomeActivity.class);
            // finish() only marks the activity to close, so startActivity on the next line still
            // runs.
            finish();
            startActivity(intent_start_home);
            return;
        }
        else
        {
            message="Please enable the above permissions first";
        }
        Toast.makeText(ActivateSettings.this,message,Toast.LENGTH_SHORT).show();
    }
    /**
     * Returns the overlay state and updates overlaySwitch and overlayEnabled to match. Below API
     * 23 there is no runtime overlay permission, so the switch is disabled and the result is true.
     * From API 23 it follows Settings.canDrawOverlays: false unchecks the switch and returns
     * early, and true checks it and falls through to the shared true path.
     */
    boolean checkOverlayPermission()
    {
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            if(!Settings.canDrawOverlays(ActivateSettings.this))
            {
                overlaySwitch.setChecked(false);
                overlayEnabled =false;
                return false;
            }
            else
            {
                overlaySwitch.setChecked(true);
            }
        }else{
            overlaySwitch.setEnabled(false);
        }
        overlayEnabled =true;
        return true;
    }
    /**
     * Same contract as checkOverlayPermission: the value from AccessibilityUtils drives the
     * switch, the flag and the return value together.
     */
    boolean checkAccessibilityPermission()
    {
        boolean enabled=AccessibilityUtils.isAccessibilityEnabled(ActivateSettings.this);
        if(enabled){
            accessibilitySwitch.setChecked(true);
            accessibilityEnabled=true;
            return true;
        }else{
            accessibilitySwitch.setChecked(false);
            accessibilityEnabled=false;
            return false;
        }
    }

    /**
     * Starts FloaterService only when isServiceRunning finds no running instance; otherwise it
     * only shows a toast.
     */
    public void startFloaterService(View view)
    {
        Intent startIntent = new Intent(getApplicationContext(), FloaterService.class);
        if(!isServiceRunning(FloaterService.class)){
            startService(startIntent);
        }
        else{
            Toast.makeText(this, "Service is already running", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Runs on every overlaySwitch tap. The check first resets the switch to the real permission
     * state, and only when the permission is missing does a dialog appear whose Continue hands off
     * to AccessibilityUtils.requestOverlayPermission.
     */
    public void requestOverlayPermission(View view)
    {
        boolean has_overlay_permission=checkOverlayPermission();

        if(!has_overlay_permission)
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {
                new android.support.v7.app.AlertDialog.Builder(ActivateSettings.this)
                        .setTitle("Enable Overlay Setting")
                        .setMessage("Please enable Overlay permission from Settings in order to draw to over apps")
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AccessibilityUtils.requestOverlayPermission(ActivateSettings.this);
                                Toast.makeText(ActivateSettings.this,"Please permit drawing over other apps",Toast.LENGTH_SHORT).show();
                            }

                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();


            }
            else
            {
                Toast.makeText(ActivateSettings.this,"this permission is only for API 23 and above",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Runs on every accessibilitySwitch tap. When accessibility is off, Continue opens the system
     * accessibility settings with request code 10221, so that onActivityResult can re-read the
     * state when the user returns.
     */
    public void requestAccessibilityPermission(View view)
    {
        boolean has_accessibilty_permission=checkAccessibilityPermission();
        if(!has_accessibilty_permission){
            new android.support.v7.app.AlertDialog.Builder(ActivateSettings.this)
                    .setTitle("Enable Accessibility Setting")
                    .setMessage("Please enable Accessibility permission from Settings in order to perform the Back,Recent,Home Actions")
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(ActivateSettings.this,"Please find Easy Back Button and enable it to continue.",Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivityForResult(intent,10221);

                        }

                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * resultCode is ignored because the state is read directly. A result with code 10101 re-runs
     * checkOverlayPermission, and 10221 repeats the accessibility check inline.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==10101){
            checkOverlayPermission();
        }
        else if(requestCode==10221){
            boolean has_permission=AccessibilityUtils.isAccessibilityEnabled(ActivateSettings.this);
            accessibilitySwitch.setChecked(has_permission);
            accessibilityEnabled =has_permission;
        }
    }

    /**
     * The overlay switch is set as a side effect of checkOverlayPermission in the condition, and
     * the accessibility switch in each branch. If both permissions are granted it goes straight to
     * HomeActivity. finish() does not return from onCreate, so the listeners below are still
     * attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_settings);


        overlaySwitch = (SwitchCompat) findViewById(R.id.overlaySwitch);
        accessibilitySwitch = (SwitchCompat) findViewById(R.id.accessibilitySwitch);
        enableButtonsSwitch = (SwitchCompat) findViewById(R.id.enablebuttons);

        if(checkOverlayPermission()){
            if(AccessibilityUtils.isAccessibilityEnabled(ActivateSettings.this)){
                //All are set
                Intent intent_start_home=new Intent(getApplicationContext(),HomeActivity.class);
                accessibilitySwitch.setChecked(true);
                accessibilityEnabled=true;
                finish();
                startActivity(intent_start_home);
            }
            else
            {
                accessibilitySwitch.setChecked(false);
                accessibilityEnabled=false;
            }
        }else{
            if(AccessibilityUtils.isAccessibilityEnabled(ActivateSettings.this)){
                accessibilitySwitch.setChecked(true);
                accessibilityEnabled=true;
            }
            else
            {
                accessibilitySwitch.setChecked(false);
                accessibilityEnabled=false;
            }
        }

        // A tap that turns the switch on fires this listener and the click listener below; both
        // call isServiceRunning before starting FloaterService. Unchecking stops nothing.
        enableButtonsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Intent startIntent = new Intent(getApplicationContext(), FloaterService.class);
                    if(!isServiceRunning(FloaterService.class)){
                        startService(startIntent);
                    }
                }
            }
        });

        findViewById(R.id.homeBtr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getStarted(view);
            }
        });
        enableButtonsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enableButtonsSwitch.isChecked()) {
                    ActivateSettings.this.startFloaterService(v);
                }
            }
        });
        overlaySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivateSettings.this.requestOverlayPermission(v);
            }
        });
        accessibilitySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivateSettings.this.requestAccessibilityPermission(v);
            }
        });

        // Notification, vibration and animation start on; once saved, the user's choices are kept.
        if(!getSharedPreferences("MyPref",MODE_PRIVATE).contains("show_notification")) {
            AppPreferences.setShowNotification(this,true);
            AppPreferences.setVibration(this,true);
            AppPreferences.setAnimation(this,true);
        }

    }
}
