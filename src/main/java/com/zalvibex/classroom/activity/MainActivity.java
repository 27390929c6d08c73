/*
 * Shows a start screen that records whether the user is logged in, then hands over to
 * MainRealActivity. Login counts as true only when exactly one account of the sync type exists;
 * zero or several set it to false. After a 2000 ms delay, the launching intent is cloned and
 * redirected to MainRealActivity, so its action, data and extras carry over. It is started in a
 * new task, and the start screen then finishes.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;

public class MainActivity extends FragmentActivity {
    private AccountManager mAccountManager;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.start_layout);

        mAccountManager = AccountManager.get(this);

        Account[] availableAccounts = mAccountManager.getAccountsByType("com.zalvibex.lms.sync");

        if(availableAccounts.length==1)
        {
        	MainApplication.is_Login=true;
        }
        else
        {
        	MainApplication.is_Login=false;
        }        

        handler = new Handler();
        handler.postDelayed(new Runnable() {
        Intent intent;
        public void run() {


            // Cloning keeps the original intent untouched while its target class is changed.
            intent = (Intent) getIntent().clone();
            intent.setClass(MainActivity.this,
                    MainRealActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainActivity.this.startActivity(intent);

            // Finishing removes the start screen, so Back from the main screen does not return to
            // it.
            MainActivity.this.finish();

        }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the start screen (back, rotation) drops its pending start of the main screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
