/*
 * Splash screen that decides how the app enters MainTabActivity. A launch carrying a "NOTIFY"
 * extra records that fact in the "MyPreferences" store and opens the main screen at once. Any
 * other launch first asks for notification permission where needed, waits three seconds through
 * the Handler, and ends the stored session if auto-login is off. It then opens the main screen and
 * finishes itself.
 */
package com.ixdebex.saboten;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

public class LaunchActivity extends Activity {
    private TextView textBuild = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_launch);

        textBuild = (TextView) findViewById(R.id.text_build);
        textBuild.setText("Build. 7");

        // The notification path skips both the permission prompt and the delay.
        if (getIntent().getStringExtra("NOTIFY") != null){
            SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("notify", "yes");
            // commit writes synchronously, so the flag is saved before MainTabActivity is started.
            editor.commit();

            Intent intent = new Intent(LaunchActivity.this, MainTabActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainTabActivity and removes activities
            // above it, instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
        else checkPermissions();
    }

    private void checkPermissions() {
        // POST_NOTIFICATIONS exists only from API 33; earlier versions go straight to the delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2345130);
            }
            else goNext();
        }
        else goNext();
    }

    private void goNext() {
        // 3000 ms gives a 3 s splash before navigation; onDestroy removes it if the user leaves.
        mainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The navigation itself runs in handleMessage; this runnable only queues message 1
                // on the same handler.
                Message message = new Message();
                message.what = 1;
                mainThread.sendMessage(message);
            }
        }, 3000);
    }

    private Handler mainThread = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Without auto-login, a stored session is cleared on launch
                if (AccountManager.isLogin(LaunchActivity.this)) {
                    if(!AccountManager.getEnableAutoLogin(LaunchActivity.this)) {
                        Log.e("Casey", "login = " + AccountManager.getEnableAutoLogin(LaunchActivity.this));
                        // The callback is empty and doLogout calls it before returning, so the
                        // navigation below proceeds at once with the session keys already cleared.
                        AccountManager.instance().doLogout(LaunchActivity.this, new AccountManager.AccountManagerCallback() {
                            public void doLogout(boolean islogout, final String reason) {

                            }
                        });
                    }
                }
                Intent intent = new Intent(LaunchActivity.this, MainTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                LaunchActivity.this.finish();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainThread.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // goNext runs whether the user granted or denied notifications, so a denial does not block
        // the launch.
        if (requestCode == 2345130) {
            goNext();
        }
    }
}
