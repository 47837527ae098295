/*
 * Routes to the passcode screen or to MainActivity based on the "type" extra. When a passcode flow
 * is needed it starts LockActivity for a result, using the type as the request code, and finishes
 * once that flow returns.
 */
package com.solrovio.solrovio.ui;

import android.content.Intent;
import android.os.Bundle;

import com.balram.locker.view.AppLocker;
import com.balram.locker.view.LockActivity;
import com.solrovio.solrovio.R;

public class ShowLockActivity extends LockActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // 0: set passcode, 1: disable passcode, 3: login
        int state =  getIntent().getIntExtra("type",0);

        // && binds tighter than ||, so login (3) shows the lock only when a passcode exists; 3
        // without a passcode, or any other type, goes straight to MainActivity.
        if(state==3 && AppLocker.getInstance().getAppLock().isPasscodeSet()|| state==0 || state==1){
            Intent intent = new Intent(ShowLockActivity.this,LockActivity.class);
            intent.putExtra("type",state);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent,state);
        }else {
            startActivity (new Intent(ShowLockActivity.this,MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The set and disable flows finish whatever the result; login moves on to MainActivity
        // only on RESULT_OK, otherwise this activity stays open.
        switch (requestCode){
            case 0:
            case 1:
                finish();
                break;
            case 3:
                if (resultCode==RESULT_OK){
                    startActivity (new Intent(ShowLockActivity.this,MainActivity.class));
                    finish();
                }
                break;
        }
    }
}
