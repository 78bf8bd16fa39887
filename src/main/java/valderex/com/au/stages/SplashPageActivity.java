package valderex.com.au.stages;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import valderex.com.au.api.UserManager;
import valderex.com.au.services.GlobalService;
import valderex.com.au.services.SharedFileService;
import valderex.com.au.utils.Config;

/*
The app starts with this Splash activity.
It starts the background service and opens the main page once the service is bound.
 */

public class SplashPageActivity extends Activity {
    public static final String TAG = SplashPageActivity.class.getSimpleName();

    public boolean  mBinding = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_page);

        // initialise the shared config and user manager singletons
        Context c = getApplicationContext();

        // Created only once per process; the application context is used so the singletons do not
        // hold on to this activity.
        if (Config.SINGLETON == null) {
            Config.SINGLETON = new Config(c);
        }
        if (UserManager.SINGLETON == null) {
            UserManager.SINGLETON = new UserManager(c);
        }

        // start the background service and bind to it
        Intent intent = new Intent(this, GlobalService.class);
        // Started as well as bound so the service keeps running after this activity unbinds in
        // onDestroy.
        startService(intent);
        // With flags 0, the bind does not create the service by itself; it relies on the
        // startService call above. A false result means no unbind is needed.
        mBinding = bindService(intent, mServiceConnection, 0);
    }

    @Override
    public void onDestroy() {
        if (mBinding) {
            unbindService(mServiceConnection);
            mBinding = false;
        }

        super.onDestroy();
    }

    // handle any file shared to the app through the launching intent
    @Override
    public void onStart() {
        try {
            // Runs on every start, before the main page opens; a read failure is only logged, so
            // the launch still goes ahead.
            SharedFileService.handleSharedFileIntent(this, getIntent());

        } catch (IOException e) {
            Log.e(TAG, "Failed to handle shared file intent", e);
        }
        super.onStart();
    }

    public final android.content.ServiceConnection mServiceConnection = new ServiceConnection() {

        // open the main page once the service is bound
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // HybridPageActivity needs GlobalService.getInstance to be set in onCreate, which is
            // why it is opened only after the bind succeeds.
            Intent i = new Intent(getApplicationContext(), HybridPageActivity.class);
            startActivity(i);
            finish();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
}
