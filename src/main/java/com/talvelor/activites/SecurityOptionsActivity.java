/*
 * Shows switches for a passcode lock and a pattern lock, loads their saved on/off state from
 * MySettings, and keeps the two locks mutually exclusive. Flipping either switch opens another
 * screen with its own request code, and onActivityResult maps each code to one of four helpers
 * that write MySettings and show or hide the related rows. For codes 5555 to 8888 the outcome
 * depends on the static changeDone flag. This class only reads that flag and clears it, so unless
 * it is true when the result arrives, those codes take their fallback branch. The hint row opens a
 * dialog that saves a trimmed, non-empty hint through Constants.
 */
package com.talvelor.activites;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.talvelor.R;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;

public class SecurityOptionsActivity extends AppCompatActivity {

    ToggleButton toggle_enablePasscode, toggle_enablePattern;
    Context context;
    Typeface typefaceBold;
    /**
     * Static, so every instance shares it, and it keeps its value while the launched screen runs.
     * It is cleared to false before acting, so a leftover true cannot decide the next result.
     */
    static boolean changeDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_options);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.app_txt_colr));
        getSupportActionBar().setTitle("Security Options");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        toggle_enablePasscode = findViewById(R.id.toggle_enablePasscode);
        toggle_enablePattern = findViewById(R.id.toggle_enablePattern);

        // The font file must exist in the app assets, or createFromAsset throws when the screen is
        // created.
        typefaceBold = Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf");
        ((TextView) findViewById(R.id.tv_enablePasscode)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_changePasscode)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_passcodeHint)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_enablePattern)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_changePattern)).setTypeface(typefaceBold);

        // Restores the enabled look from storage: the top-panel background plus the change and
        // hint rows. When the passcode is off, the layout's own defaults are left as they are.
        if (MySettings.getPasscodeEnable(context)) {
            toggle_enablePasscode.setChecked(true);
            findViewById(R.id.rl_enablePasscode).setBackground(ContextCompat.getDrawable(context, R.drawable.panel_bg_top));
            findViewById(R.id.rl_changePasscode).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_passcodeHint).setVisibility(View.VISIBLE);
        }
        toggle_enablePasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already shows the new state here, because a ToggleButton flips itself
                // before its click listener runs.
                if (toggle_enablePasscode.isChecked()) {
                    String password = MySettings.getPassword(context);
                    // An empty stored password leads to SetPasswordSilky under 2222. Otherwise
                    // OldPasswordSilky is opened under 5555.
                    if (password.equals("")) {
                        startActivityForResult(new Intent(context, SetPasswordSilky.class), 2222);
                    } else {
                        Intent pin = new Intent(getBaseContext(), OldPasswordSilky.class);
                        pin.putExtra("my_boolean_key", false);
                        startActivityForResult(pin, 5555);
                    }
                } else {
                    // Turning the passcode off also opens OldPasswordSilky, but under 6666, so
                    // onActivityResult can tell disabling apart from enabling.
                    Intent pin = new Intent(getBaseContext(), OldPasswordSilky.class);
                    pin.putExtra("my_boolean_key", false);
                    startActivityForResult(pin, 6666);
                }
            }
        });

        if (MySettings.getPatternEnable(context)) {
            findViewById(R.id.rl_enablePattern).setBackground(ContextCompat.getDrawable(context, R.drawable.panel_bg_top));
            toggle_enablePattern.setChecked(true);
            findViewById(R.id.rl_changePattern).setVisibility(View.VISIBLE);
        }
        toggle_enablePattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (toggle_enablePattern.isChecked()) {
                    String pattern = MySettings.getPattern(context);
                    // The same split as the passcode: an empty stored pattern goes to
                    // SetPatternSilky under 4444, and a stored one goes to OldPatternSilky under
                    // 7777.
                    if (pattern.equals("")) {
                        startActivityForResult(new Intent(context, SetPatternSilky.class), 4444);
                    } else {
                        MySettings.setPatternEnable(true, context);
                        Intent pattern1 = new Intent(getBaseContext(), OldPatternSilky.class);
                        pattern1.putExtra("my_boolean_key", false);
                        startActivityForResult(pattern1, 7777);
                    }
                } else {
                    // The off path uses code 8888, which onActivityResult handles as the reverse
                    // of 7777.
                    MySettings.setPatternEnable(true, context);
                    Intent pattern1 = new Intent(getBaseContext(), OldPatternSilky.class);
                    pattern1.putExtra("my_boolean_key", false);
                    startActivityForResult(pattern1, 8888);
                }
            }
        });

        // Both change rows pass true in the extra and use startActivity, so no result comes back
        // here and the switches stay as they are.
        findViewById(R.id.rl_changePasscode).setOnClickListener(view -> {
            Intent pin = new Intent(getBaseContext(), OldPasswordSilky.class);
            pin.putExtra("my_boolean_key", true);
            startActivity(pin);
        });

        findViewById(R.id.rl_changePattern).setOnClickListener(view -> {
            Intent pattern = new Intent(getBaseContext(), OldPatternSilky.class);
            pattern.putExtra("my_boolean_key", true);
            startActivity(pattern);
        });
        findViewById(R.id.rl_passcodeHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHintDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2222 and 4444 rely on whatever flag the set screen left in MySettings. For example, if
        // the passcode flag is still false on return, disablePin unchecks the switch that the
        // click had already turned on.
        if (requestCode == 2222) {
            if (MySettings.getPasscodeEnable(context)) {
                enablePin();
            } else {
                disablePin();
            }
        } else if (requestCode == 4444) {
            if (MySettings.getPatternEnable(context)) {
                enablePattern();
            } else {
                disablePattern();
            }
        } else if (requestCode == 5555) {
            // For 5555, changeDone true confirms enabling. False reverts to disabled and undoes
            // the user's tap.
            if (changeDone) {
                changeDone = false;
                enablePin();
            } else {
                disablePin();
            }
        } else if (requestCode == 6666) {
            // 6666 is the inverse case: a confirmed change disables the passcode, otherwise
            // enablePin restores the on state.
            if (changeDone) {
                changeDone = false;
                disablePin();
            } else {
                enablePin();
            }
        } else if (requestCode == 7777) {
            // 7777 and 8888 follow the same pattern for the pattern lock as 5555 and 6666 do for
            // the passcode.
            if (changeDone) {
                changeDone = false;
                enablePattern();
            } else {
                disablePattern();
            }
        } else if (requestCode == 8888) {
            if (changeDone) {
                changeDone = false;
                disablePattern();
            } else {
                enablePattern();
            }
        }
    }

    /**
     * Enabling the passcode also turns the pattern off, both on its switch and in storage, so the
     * two locks are never stored as on together by this call.
     */
    void enablePin() {
        toggle_enablePasscode.setChecked(true);
        toggle_enablePattern.setChecked(false);
        MySettings.setPasscodeEnable(true, context);
        findViewById(R.id.rl_enablePasscode).setBackground(ContextCompat.getDrawable(context, R.drawable.panel_bg_top));
        findViewById(R.id.rl_changePasscode).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_passcodeHint).setVisibility(View.VISIBLE);

        findViewById(R.id.rl_enablePattern).setBackground(ContextCompat.getDrawable(context, R.drawable.panel_bg_rounded));
        findViewById(R.id.rl_changePattern).setVisibility(View.GONE);
        MySettings.setPatternEnable(false, context);
    }

    /**
     * Switches the passcode off in storage, on the toggle and in the layout.
     */
    void disablePin() {
        // Unlike enablePin, this touches only the passcode side and leaves the pattern state and
        // rows unchanged.
        toggle_enablePasscode.setChecked(false);
        MySettings.setPasscodeEnable(false, context);
        findViewById(R.id.rl_enablePasscode).setBackground(ContextCompat.getDrawable(context, R.drawable.panel_bg_rounded));
        findViewById(R.id.rl_changePasscode).setVisibility(View.GONE);
        findViewById(R.id.rl_passcodeHint).setVisibility(View.GONE);
    }

    /**
     * Mirrors enablePin for the pattern side. It clears the passcode flag and hides the passcode
     * rows, but writes no pattern flag itself.
     */
    void enablePattern() {
        toggle_enablePattern.setChecked(true);
        toggle_enablePasscode.setChecked(false);
        findViewById(R.id.rl_enablePattern).setBackground(ContextCompat.getDrawable(context, R.drawable.panel_bg_top));
        findViewById(R.id.rl_changePattern).setVisibility(View.VISIBLE);
        MySettings.setPasscodeEnable(false, context);
        findViewById(R.id.rl_enablePasscode).setBackground(ContextCompat.getDrawable(context, R.drawable.panel_bg_rounded));
        findViewById(R.id.rl_changePasscode).setVisibility(View.GONE);
        findViewById(R.id.rl_passcodeHint).setVisibility(View.GONE);
    }

    /**
     * Only the pattern side changes here; the passcode state stays as it was.
     */
    void disablePattern() {
        toggle_enablePattern.setChecked(false);
        findViewById(R.id.rl_enablePattern).setBackground(ContextCompat.getDrawable(context, R.drawable.panel_bg_rounded));
        findViewById(R.id.rl_changePattern).setVisibility(View.GONE);
        MySettings.setPatternEnable(false, context);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow goes through back handling, so both ways of leaving behave the
        // same. Returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    /**
     * Builds a new dialog on each call. Cancel closes it without saving.
     */
    public void showHintDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.hint_dialoge);
        final TextView doneBtn = dialog.findViewById(R.id.done_username);
        final TextView cancelBtn = dialog.findViewById(R.id.cancel_username);
        final EditText editText = dialog.findViewById(R.id.user_name_et);
        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        // Prefills the stored hint when one exists, so the user edits it rather than retyping it.
        if (Constants.getUserHint(context)!=null)
        {
            editText.setText(Constants.getUserHint(context));
        }
        doneBtn.setOnClickListener(v -> {
            // The text is trimmed before checking, so a hint of only spaces counts as empty. In
            // that case the dialog stays open and a toast asks for input; otherwise the trimmed
            // text is saved and the dialog closes.
            if (!editText.getText().toString().trim().equals("")) {
                Constants.setUserHint(context,editText.getText().toString().trim());
                dialog.dismiss();
            }
            else {
                Toast.makeText(context,"Enter Hint",Toast.LENGTH_LONG).show();
            }

        });
        dialog.show();

    }
}
