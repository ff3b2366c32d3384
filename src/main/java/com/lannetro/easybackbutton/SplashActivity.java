/*
 * Shows a splash screen: it hides one image, fades in the logo, and after a fixed delay opens
 * ActivateSettings. Crash reporting is set up through Fabric before the layout is set.
 */
package com.lannetro.easybackbutton;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import io.fabric.sdk.android.Fabric;

public class SplashActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called first in onCreate, so reporting is in place before the rest of the setup runs.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.splash);
        ImageView img = (ImageView)findViewById(R.id.imageView);
        Animation anim = AnimationUtils.loadAnimation(this,R.anim.fade_in_splash);
        // The imageView view is hidden and the Logo view made visible; the fade animation is
        // attached only to Logo.
        img.setVisibility(View.GONE);
        img = (ImageView)findViewById(R.id.Logo);
        img.setVisibility(View.VISIBLE);
        img.setAnimation(anim);

        // After 2000 ms (2 s), ActivateSettings is opened, unless the user has already left with
        // back. The splash then finishes, so going back does not return to it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (SplashActivity.this.isFinishing()) {
                    return;
                }
                Intent mainIntent = new Intent(SplashActivity.this,ActivateSettings.class);
                SplashActivity.this.startActivity(mainIntent);
                SplashActivity.this.finish();
            }
        }, 2000);
    }

}
