/*
 * Key taps add digits to passcode and the four dots are redrawn after every change. The first
 * four-digit entry is held in first, and the second is compared with it. A match is written
 * through MySettings; Delete trims the last digit, and Cancel leaves without storing anything.
 */
package com.talvelor.activites;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvelor.R;
import com.talvelor.utils.MySettings;
import com.talvelor.utils.Utils;

/**
 * Sets a new four-digit passcode, typed twice. A match stores it and turns the passcode on; a
 * mismatch shakes the dots and starts over.
 */
public class SetPasswordSilky extends Activity implements View.OnClickListener {
    /**
     * The position in this array is the digit the key enters, so the order of the ids must stay as
     * it is.
     */
    private static final int[] KEYS = {R.id.lnum0, R.id.lnum1, R.id.lnum2, R.id.lnum3, R.id.lnum4,
            R.id.lnum5, R.id.lnum6, R.id.lnum7, R.id.lnum8, R.id.lnum9};
    /**
     * One dot per digit; the four-digit length is checked in onClick.
     */
    private static final int[] DOTS = {R.id.imgpass1, R.id.imgpass2, R.id.imgpass3, R.id.imgpass4};
    private String passcode = "";
    /**
     * Empty while the first entry is typed; holds that entry during confirmation.
     */
    private String first = "";
    private TextView txt_enter_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_change_password);
        txt_enter_password = findViewById(R.id.txt_enter_password);
        txt_enter_password.setText("Enter New Password");
        findViewById(R.id.txt_emergency).setVisibility(View.INVISIBLE);
        findViewById(R.id.txt_cancel).setOnClickListener(v -> finish());
        for (int key : KEYS) findViewById(key).setOnClickListener(this);
        findViewById(R.id.txt_delete).setOnClickListener(v -> {
            // Drops the last typed digit through Utils.removeChars, then redraws the dots.
            passcode = Utils.removeChars(passcode, 1);
            drawDots();
        });
    }

    @Override
    public void onClick(View view) {
        for (int digit = 0; digit < KEYS.length; digit++) {
            // Checking all ten ids maps the tapped view to its digit; lnum7, for example, appends
            // 7.
            if (view.getId() == KEYS[digit]) passcode += digit;
        }
        drawDots();
        // With fewer than four digits only the dots change.
        if (passcode.length() < 4) return;
        // The first full entry is kept in first, and the pad clears for the confirmation.
        if (first.isEmpty()) {
            first = passcode;
            passcode = "";
            txt_enter_password.setText("Confirm Password");
        } else if (first.equals(passcode)) {
            // Both entries match: the code is stored, the passcode lock is turned on, and
            // RESULT_OK tells the caller it was set.
            MySettings.setPassword(passcode, this);
            MySettings.setPasscodeEnable(true, this);
            setResult(RESULT_OK);
            finish();
            // Returns early so the finishing activity does not redraw its dots.
            return;
        } else {
            findViewById(R.id.shakelayout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            txt_enter_password.setText("Passwords do not match, enter a new password");
            // A mismatch clears both entries, so the user starts again from the first entry.
            first = "";
            passcode = "";
        }
        drawDots();
    }

    private void drawDots() {
        for (int i = 0; i < DOTS.length; i++) {
            // Filled dots for typed digits and open dots for the rest; with two digits typed, the
            // first two are filled.
            int drawable = i < passcode.length() ? R.drawable.feelpass : R.drawable.openpass;
            ((ImageView) findViewById(DOTS[i])).setImageBitmap(((BitmapDrawable) getResources().getDrawable(drawable)).getBitmap());
        }
    }
}
