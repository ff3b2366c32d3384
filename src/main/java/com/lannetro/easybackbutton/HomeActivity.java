/*
 * Runs the main screen: a three-page ViewPager whose pages hold a plain home layout, vibration and
 * animation switches, and app settings, kept in step with a BottomNavigationView. Menu taps move
 * the pager through navigationListener, and swipes check the matching menu item through the page
 * listener, so the two agree in either direction. On each creation the activity raises the stored
 * open count, may show a periodic prompt, and tries to start FloaterService. Before that start, it
 * goes through the overlay and accessibility requests from AccessibilityUtils. Switch states are
 * read from AppPreferences when a fragment view is built and written back when the user flips
 * them.
 */
package com.lannetro.easybackbutton;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

public class HomeActivity extends android.support.v7.app.AppCompatActivity {

    private BottomNavigationView bottomNavigation;
    private ViewPager viewPager;

    /**
     * Maps each menu id to pager index 0, 1 or 2; these indices must match
     * HomePagerAdapter.getItem. Returning false for any other id tells the BottomNavigationView
     * not to select that item.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    viewPager.setCurrentItem(0);
                    return true;
                case R.id.navigation_dashboard:
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.navigation_notifications:
                    viewPager.setCurrentItem(2);
                    return true;
            }
            return false;
        }

    };

    /**
     * Walks every running service the ActivityManager reports, with Integer.MAX_VALUE as the list
     * limit, and compares fully qualified class names, returning true on the first match. Callers
     * use it so that startService is only called when FloaterService is not already listed.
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
     * Checks happen in a fixed order: on API 23 and up, the overlay permission comes first, then
     * accessibility, and the service starts only when both pass. A call makes at most one request
     * and then returns, so a later call, for example on the next onCreate, is what moves on to the
     * next step.
     */
    public void startFloaterService() {
        // Settings.canDrawOverlays exists only from API 23 (M); on older versions the && stops
        // before calling it and the overlay step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            AccessibilityUtils.requestOverlayPermission(this);
        } else if (!AccessibilityUtils.isAccessibilityEnabled(this))
            AccessibilityUtils.requestAccessibilityPermission(this);
        else {
            // The application context is used so that the intent is not bound to this activity
            // instance.
            Intent intent = new Intent(getApplicationContext(), FloaterService.class);
            if (!isServiceRunning(FloaterService.class))
                startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10101 is handled; results for other codes, and any result on API
        // levels below 23, do nothing here.
        if (requestCode == 10101) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Once the overlay permission is granted, the service is started here directly;
                // unlike startFloaterService, this path makes no accessibility check.
                if (Settings.canDrawOverlays(this)) {

                    Intent intent = new Intent(getApplicationContext(), FloaterService.class);
                    if (!isServiceRunning(FloaterService.class))
                        startService(intent);

                } else {
                    Toast.makeText(this, "permisiion not granted", Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getSupportActionBar().setTitle("   "+getString(R.string.app_name));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_new_launcher);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.navigation);

        // Position 0, 1 or 2 checks the menu item with the same index; any other position leaves
        // the menu as it is.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        bottomNavigation.getMenu().getItem(0).setChecked(true);
                        break;
                    case 1:
                        bottomNavigation.getMenu().getItem(1).setChecked(true);
                        break;
                    case 2:
                        bottomNavigation.getMenu().getItem(2).setChecked(true);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Attached after the adapter is set, since this listener drives viewPager.setCurrentItem.
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        // The stored count plus one. On the first launch the stored value is 0, so openCount is 1.
        int openCount = AppPreferences.getOpenCount(this)+1;


        // Written back before the modulo test, so every creation is counted whether or not the
        // prompt appears.
        AppPreferences.setOpenCount(this,openCount);
        // True on every 11th open: openCount = 11, 22, 33 and so on.
        if(openCount%11 == 0) {
            AccessibilityUtils.showPeriodicPrompt(this);
        }
        // Runs on every creation, including re-creation after a configuration change;
        // isServiceRunning keeps a running service from being started again.
        startFloaterService();

    }

    /**
     * Static with an empty public constructor, because the FragmentManager re-creates fragments
     * through that constructor after a restore; it only inflates frag_home.
     */
    public static class HomeFragment extends Fragment {

        public HomeFragment() {
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.frag_home, container, false);
            return v;
        }
    }

    /**
     * Page with two switches that mirror the vibration and animation flags in AppPreferences.
     */
    public static class StyleFragment extends Fragment {
        SwitchCompat vibrateSwitch,animationSwitch;

        public StyleFragment() {
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {



            View v = inflater.inflate(R.layout.frag_style, container, false);
            vibrateSwitch = (SwitchCompat) v.findViewById(R.id.vibrateClick);
            animationSwitch = (SwitchCompat) v.findViewById(R.id.animationStyles);

            // Initial states are set before the listeners are attached, so restoring the saved
            // value neither shows a toast nor rewrites the preference.
            if(AppPreferences.getVibration(getActivity())){
                vibrateSwitch.setChecked(true);
            }else{
                vibrateSwitch.setChecked(false);
            }
            if(AppPreferences.getAnimation(getActivity())){
                animationSwitch.setChecked(true);
            }else{
                animationSwitch.setChecked(false);
            }


            // Each flip shows a toast and then stores the new value at once through a synchronous
            // write.
            vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    String s;
                    if(b){
                        s = "Vibration enabled";
                    }else {
                        s = "Vibration disabled";
                    }

                    Toast.makeText(getActivity(),s, Toast.LENGTH_SHORT).show();
                    AppPreferences.setVibration(getActivity(),b);

                }
            });

            animationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    String s;
                    if(b){
                        s = "Animation style enabled";
                    }else {
                        s = "Animation style disabled";
                    }

                    Toast.makeText(getActivity(),s,Toast.LENGTH_SHORT).show();
                    AppPreferences.setAnimation(getActivity(),b);
                }
            });
            return v;
        }
    }

    /**
     * Settings page with the notification and buttons switches, plus share, rate and more-apps
     * links. The buttons switch shows whether FloaterService is running, not a stored flag.
     */
    public static class SettingsFragment extends Fragment {

        SwitchCompat showNotificationSwitch,enableButtonsSwitch;

        public SettingsFragment() {
        }

        /**
         * Same lookup as HomeActivity.isServiceRunning, done through getActivity() instead of the activity
         * itself.
         */
        private boolean isServiceRunning(Class<?> serviceClass) {
            ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Posts an ongoing notification that opens ActivateSettings when tapped. From API 26 (O),
         * a notification needs a channel, so the channel is created on each call and its id is set
         * on the builder; older versions build without one.
         */
        private void showNotification(){

            String channelName = getString(R.string.channel_name);
            NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification.Builder builder;
            // Request code 0 and flags 0; the same PendingIntent is used by both builder branches.
            PendingIntent settingsIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), ActivateSettings.class), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the channel for the notification

                NotificationChannel mChannel = new NotificationChannel( "my_channel_01",
                    channelName,NotificationManager.IMPORTANCE_HIGH);

                mNotificationManager.createNotificationChannel(mChannel);

                builder = new Notification.Builder(getActivity())
                        .setContentTitle("Easy Back Button")
                        .setContentText("Click to open settings.")
                        .setSmallIcon(R.drawable.circular)
                        .setOngoing(true)
                        .setContentIntent(settingsIntent)
                        .setChannelId("my_channel_01");

            }else {
                builder = new Notification.Builder(getActivity())
                        .setContentTitle("Easy Back Button")
                        .setOngoing(true)
                        .setContentIntent(settingsIntent)
                        .setContentText("Click to open settings.")
                        .setSmallIcon(R.drawable.circular);

            }

            // With the fixed id 79, a repeat call replaces the earlier notification instead of
            // adding a second one.
            mNotificationManager.notify(79, builder.build());

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.frag_settings, container, false);
            showNotificationSwitch = (SwitchCompat) v.findViewById(R.id.shownotification) ;
            enableButtonsSwitch  = (SwitchCompat) v.findViewById(R.id.enablebuttons);

            // As in StyleFragment, states are set before the listeners are attached, so no toast
            // or write happens here.
            if(AppPreferences.getShowNotification(getActivity())){
                showNotificationSwitch.setChecked(true);
            }else {
                showNotificationSwitch.setChecked(false);
            }

            // Reads the live service state each time the view is built, so the switch follows
            // starts and stops made elsewhere, such as from HomeActivity.
            if(!isServiceRunning(FloaterService.class)){
                enableButtonsSwitch.setChecked(false);
            }else{
                enableButtonsSwitch.setChecked(true);
            }

            // Starts or stops FloaterService directly; unlike startFloaterService, no permission
            // checks are made on this path.
            enableButtonsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Intent intent = new Intent(getActivity(), FloaterService.class);
                    if(b){
                        Toast.makeText(getActivity(), "Smart buttons Enabled", Toast.LENGTH_SHORT).show();
                        getActivity().startService(intent);
                    }else{
                        Toast.makeText(getActivity(), "Smart buttons disabled", Toast.LENGTH_SHORT).show();
                        getActivity().stopService(intent);
                    }
                }
            });

            // The preference is saved after either branch, so the stored flag matches the switch
            // whichever way it was flipped.
            showNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        Toast.makeText(getActivity(), "Notifications enabled", Toast.LENGTH_SHORT).show();
                        showNotification();
                    }else {
                        NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        // cancelAll removes every notification this app has posted, not only id
                        // 79.
                        nMgr.cancelAll();
                        Toast.makeText(getActivity(), "Notifications disabled", Toast.LENGTH_SHORT).show();
                    }
                    AppPreferences.setShowNotification(getActivity(),b);
                }
            });


            v.findViewById(R.id.shareApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareApp(getActivity());

                }
            });

            v.findViewById(R.id.rateApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    rateApp(getActivity());
                }
            });

            v.findViewById(R.id.moreApps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moreApps(getActivity());
                }
            });



            return v;
        }

        /**
         * Builds one plain-text message: a store link containing this package name, followed by
         * the feature list. It then opens the system chooser, titled with the app name, so the
         * user picks the app to share through.
         */
        public void shareApp(Context context) {
            String plain= "Download the Easy Back button app for free and enjoy https://play.google.com/store/apps/details?id=" + context.getPackageName() + "\n";
            String app_name = context.getString(R.string.app_name);

            String features = "Easy back button app is the best utility free with the following features\n" +
                    "Features:\n" +
                    "★ Show Back Button\n" +
                    "★ View Recent apps\n" +
                    "★ Show Settings Button\n" +
                    "★ View Notifications\n" +
                    "★ Show Back Button\n" +
                    "★ Turn On/Off flashlight\n" +
                    "★ Toggle Volume up/down\n" +
                    "★ And many more...";
            plain += features;

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, plain);

            context.startActivity(Intent.createChooser(sharingIntent, app_name));
        }

        /**
         * Opens this package's store page through a market: URI; if no installed app handles that
         * URI, the ActivityNotFoundException is caught and the tap does nothing.
         */
        public void rateApp(Context context) {
            try {
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                context.startActivity(rateIntent);
            } catch (ActivityNotFoundException e) {

            }
        }

        /**
         * Same pattern as rateApp, but with a market search for a publisher; with no handler, the
         * tap does nothing.
         */
        public void moreApps(Context context) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Studio"));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }
        }
    }
    /**
     * Inner class that supplies the three pages to the ViewPager. FragmentPagerAdapter calls
     * getItem only when the FragmentManager holds no fragment for that position yet, so each call
     * builds a new instance.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new StyleFragment();
                case 2:
                    return new SettingsFragment();
            }
            // Any position outside 0 to 2 falls back to the home page; since getCount returns 3,
            // the pager does not ask for one.
            return new HomeFragment();
        }

        /**
         * Must stay equal to the number of cases handled in getItem(int) and to the three menu items.
         */
        @Override
        public int getCount() {
            // get item count - equal to number of tabs
            return 3;
        }

    }
}
