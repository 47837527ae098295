/* Stand-in for the LockActivity of the locker library (com.balram.locker.view), which no registry serves: a small
 * passcode screen built in code. Extra "type": 0 sets a passcode (asked twice), 1 removes it, 3 unlocks. */
package com.balram.locker.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Asks for the passcode and finishes with RESULT_OK only when the step asked for succeeded.
 */
public class LockActivity extends AppCompatActivity {
    private int type;
    private TextView prompt;
    private EditText input;
    private String firstEntry;

    /** Only builds the screen and reads the type. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 3);
        prompt = new TextView(this);
        prompt.setText(type == 0 ? "Enter a new passcode" : "Enter your passcode");
        input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(v -> onPasscode(input.getText().toString()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(prompt);
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
    }

    private void onPasscode(String code) {
        input.setText("");
        AppLock lock = AppLocker.getInstance().getAppLock();
        if (code.isEmpty()) {
            refuse("Enter a passcode");
        } else if (type == 0 && firstEntry == null) {
            firstEntry = code;
            prompt.setText("Enter the passcode again");
        } else if (type == 0 && firstEntry.equals(code)) {
            lock.setPasscode(code);
            done();
        } else if (type == 0) {
            firstEntry = null;
            refuse("The passcodes did not match. Enter a new passcode");
        } else if (!lock.checkPasscode(code)) {
            refuse("Wrong passcode, try again");
        } else {
            if (type == 1) {
                lock.setPasscode(null);
            }
            done();
        }
    }

    private void refuse(String message) {
        prompt.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
