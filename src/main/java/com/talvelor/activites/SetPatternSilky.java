/*
 * Takes the user through two draws of a pattern. The first completed draw waits for OK, which
 * copies it into first and sets again. The next draw is compared with first, and a match shows
 * Confirm, which writes the pattern through MySettings. Turning the pattern on also turns the
 * passcode off. Cancel puts every field back to its starting state.
 */
package com.talvelor.activites;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.patternlockview.PatternLockView;
import com.patternlockview.listener.PatternLockViewListener;
import com.patternlockview.utils.PatternLockUtils;
import com.patternlockview.utils.ResourceUtils;
import com.talvelor.R;
import com.talvelor.utils.MySettings;

import java.util.List;

/**
 * Sets a new pattern: draw, OK, draw again to confirm, Confirm stores it and turns the pattern on.
 * Cancel starts over.
 */
public class SetPatternSilky extends Activity {
    private PatternLockView mPatternLockView;
    private TextView help_txt;
    private Button ok_button, confrm_button;
    /**
     * String form of the latest completed draw, as made by PatternLockUtils.
     */
    private String pattern = "";
    private String first = "";
    /**
     * False during the first draw and true during confirmation; onComplete branches on it.
     */
    private boolean again = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_set_pattern);
        help_txt = findViewById(R.id.help_txt);
        help_txt.setText("Draw an unlock pattern");
        ok_button = findViewById(R.id.ok_button);
        confrm_button = findViewById(R.id.confrm_button);
        ok_button.setVisibility(View.GONE);
        confrm_button.setVisibility(View.GONE);

        // Cancel also clears first and again, so the next draw counts as a new first draw.
        findViewById(R.id.cancel_button).setOnClickListener(view -> {
            mPatternLockView.clearPattern();
            help_txt.setText("Draw an unlock pattern");
            pattern = "";
            first = "";
            again = false;
            ok_button.setVisibility(View.GONE);
            confrm_button.setVisibility(View.GONE);
        });
        // OK shows only after a first draw completes, so pattern holds that draw when it is
        // copied.
        ok_button.setOnClickListener(view -> {
            mPatternLockView.clearPattern();
            help_txt.setText("Draw the Pattern again to confirm");
            first = pattern;
            again = true;
            // Confirm stays hidden until the second draw matches.
            ok_button.setVisibility(View.GONE);
        });
        confrm_button.setOnClickListener(view -> {
            // Stores first, which equals the last matching draw.
            MySettings.setPattern(first, this);
            MySettings.setPatternEnable(true, this);
            // The passcode goes off because the lock screen checks it before the pattern and would
            // show the PIN pad instead.
            MySettings.setPasscodeEnable(false, this);
            setResult(RESULT_OK);
            finish();
        });

        mPatternLockView = findViewById(R.id.patter_lock_view);
        // Three dots per side, so the pattern is drawn on a three-by-three grid.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.white));
        mPatternLockView.setWrongStateColor(ResourceUtils.getColor(this, R.color.pomegranate));
        mPatternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
                // The hint clears as soon as the finger moves over the grid.
                help_txt.setText("");
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> drawn) {
                // Every completed draw replaces pattern, during confirmation too.
                pattern = PatternLockUtils.patternToString(mPatternLockView, drawn);
                // Before OK is pressed, each new draw replaces the last one and OK stays visible.
                if (!again) {
                    help_txt.setText("Press OK to continue");
                    ok_button.setVisibility(View.VISIBLE);
                } else if (pattern.equals(first)) {
                    help_txt.setText("Press Confirm to save the pattern");
                    confrm_button.setVisibility(View.VISIBLE);
                } else {
                    help_txt.setText("Patterns do not match, draw again");
                    confrm_button.setVisibility(View.GONE);
                    mPatternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                }
            }

            @Override
            public void onCleared() {
            }
        });
    }
}
