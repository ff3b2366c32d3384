/*
 * Runs as an accessibility service that draws a draggable floating button over other apps and, on
 * a tap, swaps it for a full-screen action menu. Only one of the two overlay views is attached at
 * a time: menuShown records which, and toggleMenu, hideMenu and the menu's close handler remove
 * one and add the other through the shared windowManager. mainParams keeps the button's position
 * across these swaps. Menu buttons run global actions such as back, home and recents, change the
 * volume, toggle the torch or open settings, most of them first checking through
 * AccessibilityUtils that accessibility is enabled. onCreate builds the overlay and may post an
 * ongoing notification, and onDestroy takes both down.
 */
package com.lannetro.easybackbutton;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FloaterService extends AccessibilityService {

    /**
     * Both views are inflated once in createFloatingWidget and reused; floatingView holds the
     * button and dialogView the menu.
     */
    private View floatingView,dialogView;
    private WindowManager windowManager;
    /**
     * mainParams places the button with top-left gravity, so its x and y are pixel offsets from
     * the top-left corner. menuParams is rebuilt each time the menu opens.
     */
    WindowManager.LayoutParams mainParams,menuParams;
    DisplayMetrics displayMetrics;
    ImageView mainButton;
    LinearLayout actionsLayout;
    private ImageView flashlightImage;
    private NotificationManager notificationManager;
    /**
     * True while dialogView is attached instead of floatingView. Every swap updates it, and
     * onDestroy uses it to choose which view to remove.
     */
    private boolean menuShown=false;
    /**
     * Legacy camera opened for the torch below API 23.
     */
    private Camera cam;
    /**
     * Torch state as last set from the menu; the flashlight icon is flipped along with it.
     */
    private boolean flashlightOn=false;
    /**
     * Fixed id, so each showNotification call replaces the same notification and onDestroy's
     * cancel removes it.
     */
    private int notificationId=79;
    /**
     * Drags the button and detects taps. paramX and paramY keep the window position at
     * ACTION_DOWN, and downX and downY keep the raw touch point; each move adds the raw offset to
     * the starting position. For example, a press at raw (100, 500) with the button at (0, 300),
     * followed by a move to (150, 520), puts the button at (50, 320). Returning true consumes
     * every event, so the button gets no separate click.
     */
    View.OnTouchListener touchListener=new View.OnTouchListener() {
        private int paramX,paramY;
        private float downY,downX;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    paramX=mainParams.x;
                    paramY=mainParams.y;
                    downX=event.getRawX();
                    downY=event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    int distanceX = (int) (event.getRawX() - downX);
                    int distanceY = (int) (event.getRawY() - downY);
                    // Under 10 px of movement on each axis, whichever way, counts as a tap; for
                    // example, 4 px right and 3 px down opens the menu.
                    if (Math.abs(distanceX) < 10 && Math.abs(distanceY) < 10) {
                       toggleMenu();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mainParams.x = paramX + (int) (event.getRawX() - downX);
                    mainParams.y = paramY + (int) (event.getRawY() - downY);
                    // Pushes the new x and y to the attached window so the button follows the
                    // finger.
                    windowManager.updateViewLayout(floatingView, mainParams);
            }
            return true;
        }
    };

    /**
     * Events are ignored; the service uses its accessibility role only for performGlobalAction
     * from the menu.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }

    /**
     * The overlay is built as soon as the service is created, and the notification is posted only
     * when the stored preference allows it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        createFloatingWidget();

        if(AppPreferences.getShowNotification(this)) {
            showNotification();
        }
    }

    /**
     * No extra start handling. The overlay is set up once in onCreate, so repeated startService
     * calls add nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attaches click handlers to the menu buttons in view. toggleMenu calls this on every open,
     * and each setOnClickListener replaces the earlier handler, so handlers do not pile up. Every
     * handler except the open-app one calls vibrateOnPress, which also counts the press.
     */
    private void bindButtonActions(View view)
    {
        view.findViewById(R.id.openAppCv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openAppIntent = new Intent(FloaterService.this,ActivateSettings.class);
                // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
                // opens the setup screen in a fresh task.
                openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(openAppIntent);
                FloaterService.this.hideMenu();
            }
        });
        view.findViewById(R.id.startFlashlight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                // The flag and icon flip before the hardware call. On CameraAccessException the
                // catch puts both back, so the icon keeps matching the torch.
                if(!flashlightOn){
                    flashlightOn=true;
                    flashlightImage.setImageResource(R.drawable.flashlight_on);
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
                    {
                        // Below API 23 the torch goes through the legacy Camera, held in cam until
                        // the other branch or onDestroy releases it. Both rely on cam having been
                        // opened here.
                        cam=Camera.open();
                        Camera.Parameters parameters=cam.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(parameters);
                        cam.startPreview();

                    }
                    else
                    {
                        CameraManager cameraManager=(CameraManager)getSystemService(CAMERA_SERVICE);
                        try {
                            // Uses the first id in the camera list as the torch camera.
                            String cameraId=cameraManager.getCameraIdList()[0];
                            cameraManager.setTorchMode(cameraId,true);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                            flashlightOn=false;
                            flashlightImage.setImageResource(R.drawable.flashlight_off);
                        }
                    }
                }
                else{
                    // Turning off mirrors the on path. For the legacy camera, the flash mode is
                    // set to off, the preview is stopped and the camera is released, so the next
                    // turn-on opens it again.
                    flashlightOn=false;
                    flashlightImage.setImageResource(R.drawable.flashlight_off);
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)
                    {
                        Camera.Parameters parameters=cam.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(parameters);
                        cam.stopPreview();
                        cam.release();
                    }
                    else
                    {
                        CameraManager cameraManager=(CameraManager)getSystemService(CAMERA_SERVICE);
                        try {
                            String cameraId=cameraManager.getCameraIdList()[0];
                            cameraManager.setTorchMode(cameraId,false);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                            flashlightOn=true;
                            flashlightImage.setImageResource(R.drawable.flashlight_on);
                        }
                    }
                }

            }
        });
        view.findViewById(R.id.startNotificationBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                // Without accessibility, the menu closes and the user is sent to enable it. With
                // accessibility, the menu closes first and then the shade is pulled down; the
                // global action is skipped below API 21.
                if(!AccessibilityUtils.isAccessibilityEnabled(FloaterService.this)){
                    FloaterService.this.hideMenu();
                    AccessibilityUtils.requestAccessibilityPermission(FloaterService.this);
                }
                else
                {
                    FloaterService.this.hideMenu();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FloaterService.this.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                    }
                }
            }
        });
        view.findViewById(R.id.startSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                // Settings opens without a permission check and without closing the menu.
                Intent intent=new Intent(Settings.ACTION_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent); }
        });
        view.findViewById(R.id.startRecents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                if(!AccessibilityUtils.isAccessibilityEnabled(FloaterService.this)){
                    FloaterService.this.hideMenu();
                    AccessibilityUtils.requestAccessibilityPermission(FloaterService.this);
                }
                else
                {
                    FloaterService.this.hideMenu();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FloaterService.this.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                    }
                }

            }
        });
        view.findViewById(R.id.startMainScreen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                if(!AccessibilityUtils.isAccessibilityEnabled(FloaterService.this)){
                    FloaterService.this.hideMenu();
                    AccessibilityUtils.requestAccessibilityPermission(FloaterService.this);
                }
                else
                {
                    // Home and back leave the menu open, unlike notifications and recents, which
                    // call hideMenu first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FloaterService.this.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                    }
                }
            }
        });
        view.findViewById(R.id.startVolumeUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                if(!AccessibilityUtils.isAccessibilityEnabled(FloaterService.this)){
                   FloaterService.this.hideMenu();
                   AccessibilityUtils.requestAccessibilityPermission(FloaterService.this);
                }
                else
                {
                    // Volume changes leave the menu open.
                    increaseVolume();

                }
            }
        });
        view.findViewById(R.id.startVolumeDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                if(!AccessibilityUtils.isAccessibilityEnabled(FloaterService.this)){
                    FloaterService.this.hideMenu();
                    AccessibilityUtils.requestAccessibilityPermission(FloaterService.this);
                }
                else
                {
                    decreaseVolume();
                }
            }
        });
        view.findViewById(R.id.startClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                // Closes through hideMenu, which restores the button at its last position.
                FloaterService.this.hideMenu();
            }
        });
        view.findViewById(R.id.startBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vibrateOnPress();
                if(!AccessibilityUtils.isAccessibilityEnabled(FloaterService.this)){
                    FloaterService.this.hideMenu();
                    AccessibilityUtils.requestAccessibilityPermission(FloaterService.this);
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FloaterService.this.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    }
                }
            }
        });
    }
    /**
     * Builds an ongoing notification whose tap opens ActivateSettings in a new task, through a
     * PendingIntent with request code 0 and no flags. From API 26 a notification must name a
     * channel, so the high-importance channel my_channel_01 is created first; creating an existing
     * channel again does not change its importance. The notification is posted under
     * notificationId, replacing any earlier one.
     */
    private void showNotification(){
        Intent resultIntent=new Intent(this,ActivateSettings.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent=PendingIntent.getActivity(this,0,resultIntent,0);
        CharSequence name=getString(R.string.channel_name);
        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID="my_channel_01";
            int importance=NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel=new NotificationChannel(NOTIFICATION_CHANNEL_ID,name,importance);
            notificationManager.createNotificationChannel(mChannel);
            builder=new Notification.Builder(this)
                    .setContentTitle("Easy Back Button")
                    .setContentText("Click to open Home.")
                    .setSmallIcon(R.drawable.circular)
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent)
                    .setChannelId(NOTIFICATION_CHANNEL_ID);
        }
        else{
            builder=new Notification.Builder(this)
                    .setContentTitle("Easy Back Button")
                    .setOngoing(true)
                    .setContentIntent(resultPendingIntent)
                    .setContentText("Click to open Home.")
                    .setSmallIcon(R.drawable.circular);
        }
        Notification notification=builder.build();
        notificationManager.notify(notificationId,notification);
    }

    /**
     * Inflates both views, builds mainParams and attaches the button. The window type depends on
     * the API level: TYPE_APPLICATION_OVERLAY from 26, TYPE_TOAST on 23 exactly, and TYPE_PHONE on
     * 24 and 25 and below 23. FLAG_NOT_FOCUSABLE keeps key input going to the window underneath.
     */
    private void createFloatingWidget(){
        floatingView= LayoutInflater.from(this).inflate(R.layout.layout_floating_widget,null);
        dialogView=LayoutInflater.from(this).inflate(R.layout.dialog_view,null);
        flashlightImage=(ImageView)dialogView.findViewById(R.id.startFlashlightImage);

        displayMetrics = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainParams=new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            mainParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            mainParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }else {
            mainParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }

        // The start position is 0 px from the left and 300 px from the top. Dragging changes these
        // values, and showFloatingButton re-adds the button with them.
        mainParams.gravity = Gravity.TOP | Gravity.LEFT;
        mainParams.x = 0;
        mainParams.y = 300;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Attaching here is what lets the touch listener call updateViewLayout; it expects
        // floatingView to be in the window manager.
        windowManager.addView(floatingView,mainParams);
        mainButton = (ImageView) floatingView.findViewById(R.id.mainButton);
        mainButton.setImageResource(R.drawable.circular);
        actionsLayout = (LinearLayout) floatingView.findViewById(R.id.actionslayout);

        floatingView.findViewById(R.id.mainButton).setOnTouchListener(touchListener);
    }

    /**
     * Counts the press before the vibration check, so the count grows even with vibration off.
     * When the preference is on, it vibrates for 100 ms.
     */
    private void vibrateOnPress(){
        incrementClickCount();
        if(AppPreferences.getVibration(this)){
            Vibrator vibrator= (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator!=null){
                vibrator.vibrate(100);
            }
        }
    }

    /**
     * Read, increment and write of the stored counter; for example, 41 becomes 42.
     */
    private void incrementClickCount() {
        int open_count=AppPreferences.getOpenCount(this);
        open_count=open_count+1;
        AppPreferences.setOpenCount(this,open_count);
    }

    /**
     * Expects dialogView to be attached and floatingView not; it reverses the swap that toggleMenu
     * made.
     */
    private void hideMenu() {
        menuShown=false;
        windowManager.removeView(dialogView);
        showFloatingButton();
    }
    private void showFloatingButton(){
        windowManager.addView(floatingView,mainParams);
    }
    private void removeFloatingButton(){
        windowManager.removeView(floatingView);
    }

     /**
      * Opens or closes the menu according to menuShown. Opening builds full-screen, centered
      * menuParams with a window type chosen like mainParams, except that TYPE_TOAST covers API 23
      * to 25 here. The button is removed before the menu is added, so only one overlay is
      * attached. After either branch, it sets a click handler on the menu's actionslayout that
      * closes the menu the same way hideMenu does.
      */
     void toggleMenu() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (!menuShown) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                menuParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                menuParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }
            else
            {
                menuParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            }
            menuParams.gravity = Gravity.CENTER;
            menuParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            menuParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            menuShown = true;
            dialogView.requestFocus();
            removeFloatingButton();
            windowManager.addView(dialogView, menuParams);

            bindButtonActions(dialogView);

        } else {
            menuShown = false;
            windowManager.removeView(dialogView);
            showFloatingButton();
        }
        dialogView.findViewById(R.id.actionslayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //handle the hide of the view
                FloaterService.this.menuShown = false;
                FloaterService.this.windowManager.removeView(FloaterService.this.dialogView);
                FloaterService.this.showFloatingButton();
            }
        });

    }
    /**
     * Switches from silent to normal ringer mode first, then raises the volume by one step with
     * the system volume UI shown. adjustVolume picks the stream the system treats as most
     * relevant.
     */
    void increaseVolume() {
        AudioManager audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        int currentRingerMode=audioManager.getRingerMode();

        if(currentRingerMode==AudioManager.RINGER_MODE_SILENT)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        audioManager.adjustVolume(AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
    }
    /**
     * Lowers the volume by one step with the system UI shown; unlike increaseVolume, it leaves the
     * ringer mode as it is.
     */
    void decreaseVolume() {
        AudioManager audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        audioManager.adjustVolume(AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
    }

    @Override
    public void onDestroy() {
        // Only one of the two views is attached at this point, and menuShown says which; removing
        // the detached one would throw.
        try {
            windowManager.removeView(menuShown ? dialogView : floatingView);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // A legacy torch left on still holds the camera.
        if(flashlightOn && Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            cam.release();
        }

        // Cancels only when the preference is on, the same condition under which onCreate posted
        // the notification. cancelAll removes every notification this app has posted.
        if(AppPreferences.getShowNotification(this)){
            notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        super.onDestroy();
    }
}
