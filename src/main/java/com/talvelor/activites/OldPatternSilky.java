/*
 * Asks the user to draw the current unlock pattern on a 3 x 3 grid and compares its string form
 * with MySettings.getPattern. A wrong pattern shows a message, vibrates and clears the grid. A
 * correct one either finishes at once after setting SecurityOptionsActivity.changeDone, or, when
 * the "my_boolean_key" extra is true, shows a confirm button that opens SetPatternSilky. The
 * profile image is loaded from the stored path, and image results that come back update it.
 */
package com.talvelor.activites;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talvelor.R;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;
import com.patternlockview.PatternLockView;
import com.patternlockview.listener.PatternLockViewListener;
import com.patternlockview.utils.PatternLockUtils;
import com.patternlockview.utils.ResourceUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class OldPatternSilky extends Activity  {
    private PatternLockView mPatternLockView;
    /**
     * Together with again, holds the state for a draw-twice confirmation flow that the ok and
     * cancel buttons set and reset.
     */
    String first = "";
    boolean again = false;
    private CircleImageView profile_icon;
    private TextView user_name;
    boolean changeRequested;
    TextView help_txt;
    Button ok_button;
    String pattern = "";

    Button confrm_button;
    Button cancel_button;
    Context mContxt;
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContxt = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_set_pattern);

        user_name = findViewById(R.id.user_name);
        profile_icon = findViewById(R.id.profile_icon);
        help_txt = findViewById(R.id.help_txt);
        // The layout is shared with pattern setting, so the label is changed to ask for the
        // current pattern and the cancel button is hidden.
        help_txt.setText("Draw current pattern");
        cancel_button = findViewById(R.id.cancel_button);
        cancel_button.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The extras must be present for this read to succeed; a missing key gives false, which
        // means "finish after a correct pattern".
        changeRequested = extras.getBoolean("my_boolean_key");

        if (Constants.getUserImage(mContxt) == null) {
            profile_icon.setImageResource(R.drawable.profile_icon);
        } else if (new File(Constants.getUserImage(mContxt)).exists()) {
            Glide.with(mContxt).load(Constants.getUserImage(mContxt)).into(profile_icon);
        } else {
            profile_icon.setImageResource(R.drawable.profile_icon);
        }
        profile_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the grid, the label and the confirmation state, and puts the ok button
                // back in place of the confirm button.
                mPatternLockView.clearPattern();
                help_txt.setText("Draw an unlock pattern");
                pattern = "";
                again = false;
                ok_button.setVisibility(View.VISIBLE);
                confrm_button.setVisibility(View.GONE);
            }
        });

        ok_button = findViewById(R.id.ok_button);
        ok_button.setVisibility(View.GONE);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPatternLockView.clearPattern();
                help_txt.setText("Draw the Pattern again to confirm");
                // Copies the pattern field into first and sets again, marking the next drawing as
                // the confirmation attempt.
                first = pattern;
                again = true;
            }
        });

        confrm_button = findViewById(R.id.confrm_button);
        confrm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does nothing unless a change was requested; otherwise this screen is
                // replaced by SetPatternSilky.
                if (changeRequested) {
                    Intent intent = new Intent(mContxt, SetPatternSilky.class);
                    startActivity(intent);

                    finish();
                }
            }
        });

        mPatternLockView = findViewById(R.id.patter_lock_view);
        // patternToString is computed from this view, so the stored pattern must have been saved
        // from a grid of the same size for the comparison below to match.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS);
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.white));
        mPatternLockView.setWrongStateColor(ResourceUtils.getColor(this, R.color.pomegranate));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(true);
        mPatternLockView.setInputEnabled(true);
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);
    }

    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
            Log.d(getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            Log.d(getClass().getName(), "Pattern progress: " + progressPattern.size() + " dots");
            help_txt.setText("");
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            Log.d(getClass().getName(), "Pattern complete: " + pattern.size() + " dots");

            // Both sides are string encodings of the dot sequence, so the same dots drawn in a
            // different order count as wrong. getPattern must not return null here.
            if (!MySettings.getPattern(mContxt).equals(PatternLockUtils.patternToString(mPatternLockView, pattern))) {
                help_txt.setText("Wrong pattern, please retry");
                Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
                mPatternLockView.clearPattern();
            } else {
                // Writes back the same string that just matched, so the stored pattern is left
                // unchanged.
                MySettings.setPattern(PatternLockUtils.patternToString(mPatternLockView, pattern), mContxt);
                ok_button.setVisibility(View.GONE);
                confrm_button.setVisibility(View.GONE);
                // Without a change request, correct verification ends the screen and leaves the
                // flag for SecurityOptionsActivity. With one, the confirm button becomes the next
                // step.
                if (!changeRequested) {
                    SecurityOptionsActivity.changeDone = true;
                    finish();
                } else {
                    help_txt.setText("");
                    confrm_button.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared");
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. Any result with a data URI is loaded into the profile
        // icon, and its path is stored only when a file exists at that path.
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String filePath = uri.getPath();

                Glide.with(mContxt).
                        load(filePath).into(profile_icon);
                if (new File(filePath).exists()) {
                    Constants.setUserImage(this, data.getData().getPath());
                }
            }
        }
    }// end onActivityResult
}
