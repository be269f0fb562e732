/*
 * Robolectric tests that drive the security options screen and the passcode and pattern screens it
 * opens, checking what ends up in MySettings and which rows show. Most tests seed MySettings
 * first, open the options screen from home, click a toggle or row, and then act on the child
 * screen. A toggle starts its child for a result. The test inspects that pending request with
 * startedForResult, acts on the child, and then delivers the result with returnResult. The request
 * code shows which child the options screen chose: 2222 sets a passcode, 4444 sets a pattern, 5555
 * and 7777 check a stored passcode or pattern before switching it on, and 6666 and 8888 check it
 * before switching it off.
 */
package com.talvelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talvelor.activites.OldPasswordSilky;
import com.talvelor.activites.OldPatternSilky;
import com.talvelor.activites.SecurityOptionsActivity;
import com.talvelor.activites.SetPasswordSilky;
import com.talvelor.activites.SetPatternSilky;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /**
     * Application that every MySettings call here goes through; tests seed state with it before a
     * screen opens and read results back through it afterwards.
     */
    private final android.app.Application app = Host.app();

    /** Security options, opened from the home screen's row. */
    private SecurityOptionsActivity openSecurity() {
        // Accessibility is switched on before home is launched, and the security row is clicked
        // through the home window's root view.
        Host.enableAccessibility();
        Activity home = Host.launchHome();
        Host.click(home.getWindow().getDecorView(), R.id.rl_securityOptions);
        return Host.next(home);
    }

    /** The screen that security options started for a result, with the result handed back. */
    private <T extends Activity> T startedForResult(SecurityOptionsActivity security, int requestCode, Class<T> type) {
        // Both reads are peeks, which leave the request queued, so returnResult can later remove
        // that same request with getNextStartedActivityForResult; the request code and target
        // class are checked before the child is started from the intent.
        Intent intent = shadowOf(security).peekNextStartedActivityForResult().intent;
        assertEquals(requestCode, shadowOf(security).peekNextStartedActivityForResult().requestCode);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Host.start(intent);
    }

    private void returnResult(SecurityOptionsActivity security) {
        // Always delivers RESULT_OK with no data, even where the child was left with back, so
        // those tests show that RESULT_OK alone does not switch a setting; it must follow
        // startedForResult, whose request it consumes.
        Intent intent = shadowOf(security).getNextStartedActivityForResult().intent;
        shadowOf(security).receiveResult(intent, Activity.RESULT_OK, null);
    }

    private static boolean shown(Activity a, int id) {
        // Reads only the view's own visibility flag, so a VISIBLE view inside a hidden parent
        // still counts as shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void setPasscode(String code) {
        // Writes straight to settings without opening any screen, so it runs before openSecurity
        // for the options screen to start with the passcode on.
        MySettings.setPassword(code, app);
        MySettings.setPasscodeEnable(true, app);
    }

    private void setPattern(String pattern) {
        MySettings.setPattern(pattern, app);
        MySettings.setPatternEnable(true, app);
    }

    @Test
    public void passcodeOnTypedTwiceIsStored() {
        // The pattern is on first so the test can show that turning the passcode on switches the
        // pattern off.
        MySettings.setPatternEnable(true, app);
        SecurityOptionsActivity security = openSecurity();
        Host.click(security.getWindow().getDecorView(), R.id.toggle_enablePasscode);
        SetPasswordSilky set = startedForResult(security, 2222, SetPasswordSilky.class);
        // The eight digits are the four-digit code typed twice, entry then confirmation; "1234"
        // matches "1234", so the screen finishes and only the four digits are stored.
        Host.type(set.getWindow().getDecorView(), "12341234");
        assertTrue(set.isFinishing());
        returnResult(security);
        assertEquals("1234", MySettings.getPassword(app));
        assertTrue(MySettings.getPasscodeEnable(app));
        // Passcode and pattern exclude each other: enabling one cleared the other.
        assertFalse(MySettings.getPatternEnable(app));
        assertTrue(shown(security, R.id.rl_changePasscode) && shown(security, R.id.rl_passcodeHint));
    }

    @Test
    public void passcodeMismatchStoresNothingAndStartsOver() {
        // Started directly rather than for a result, to exercise this screen alone.
        Activity set = Host.start(new Intent(app, SetPasswordSilky.class));
        // "1234" then "4321" differ, so the screen stays open and MySettings keeps an empty
        // password with the passcode off.
        Host.type(set.getWindow().getDecorView(), "12344321");
        assertFalse(set.isFinishing());
        assertEquals("", MySettings.getPassword(app));
        assertFalse(MySettings.getPasscodeEnable(app));
        // Starting over: a matching pair is now taken.
        Host.type(set.getWindow().getDecorView(), "55665566");
        assertEquals("5566", MySettings.getPassword(app));
    }

    @Test
    public void passcodeOffNeedsTheRightCode() {
        setPasscode("1234");
        SecurityOptionsActivity security = openSecurity();
        // The toggle starts checked because the passcode was enabled in settings before the screen
        // opened.
        assertTrue(((ToggleButton) security.findViewById(R.id.toggle_enablePasscode)).isChecked());
        Host.click(security.getWindow().getDecorView(), R.id.toggle_enablePasscode);
        OldPasswordSilky old = startedForResult(security, 6666, OldPasswordSilky.class);
        // The extra is false here, where the check leads to switching off, and true in
        // changePasscodeAfterTheOldOne, where it leads on to a new code.
        assertFalse(old.getIntent().getBooleanExtra("my_boolean_key", true));
        // A wrong code is answered in the prompt text and leaves the screen open; the stored code
        // finishes it.
        Host.type(old.getWindow().getDecorView(), "1111");
        assertEquals("Wrong Password", ((TextView) old.findViewById(R.id.txt_enter_password)).getText().toString());
        assertFalse(old.isFinishing());
        Host.type(old.getWindow().getDecorView(), "1234");
        assertTrue(old.isFinishing());
        returnResult(security);
        assertFalse(MySettings.getPasscodeEnable(app));
        // Both passcode rows hide once the passcode is off.
        assertFalse(shown(security, R.id.rl_changePasscode) || shown(security, R.id.rl_passcodeHint));
    }

    @Test
    public void backWithoutTheCodeLeavesThePasscodeOn() {
        setPasscode("1234");
        SecurityOptionsActivity security = openSecurity();
        Host.click(security.getWindow().getDecorView(), R.id.toggle_enablePasscode);
        OldPasswordSilky old = startedForResult(security, 6666, OldPasswordSilky.class);
        // Back ends the check without the code; the RESULT_OK delivered next still leaves the
        // passcode on and its toggle checked.
        old.onBackPressed();
        returnResult(security);
        assertTrue(MySettings.getPasscodeEnable(app));
        assertTrue(((ToggleButton) security.findViewById(R.id.toggle_enablePasscode)).isChecked());
    }

    @Test
    public void backFromTheCheckWhenSwitchingOnLeavesTheToggleOff() {
        // A password and a pattern are stored but neither is enabled, so each toggle asks for the
        // stored one (5555, 7777) instead of setting a new one.
        MySettings.setPassword("1234", app);
        MySettings.setPattern("03678", app);
        SecurityOptionsActivity security = openSecurity();
        Host.click(security.getWindow().getDecorView(), R.id.toggle_enablePasscode);
        // Backing out of each check leaves the flag off and unchecks the toggle again, even though
        // the click itself had flipped it.
        startedForResult(security, 5555, OldPasswordSilky.class).onBackPressed();
        returnResult(security);
        assertFalse(MySettings.getPasscodeEnable(app));
        assertFalse(((ToggleButton) security.findViewById(R.id.toggle_enablePasscode)).isChecked());
        Host.click(security.getWindow().getDecorView(), R.id.toggle_enablePattern);
        startedForResult(security, 7777, OldPatternSilky.class).onBackPressed();
        returnResult(security);
        assertFalse(MySettings.getPatternEnable(app));
        assertFalse(((ToggleButton) security.findViewById(R.id.toggle_enablePattern)).isChecked());
    }

    @Test
    public void changePasscodeAfterTheOldOne() {
        setPasscode("1234");
        SecurityOptionsActivity security = openSecurity();
        Host.click(security.getWindow().getDecorView(), R.id.rl_changePasscode);
        // The change row starts the check as a plain activity, not for a result, and the right
        // code moves straight on to SetPasswordSilky.
        OldPasswordSilky old = Host.next(security);
        assertTrue(old.getIntent().getBooleanExtra("my_boolean_key", false));
        Host.type(old.getWindow().getDecorView(), "1234");
        SetPasswordSilky set = Host.next(old);
        // "5678" typed twice replaces "1234", and the passcode stays on.
        Host.type(set.getWindow().getDecorView(), "56785678");
        assertEquals("5678", MySettings.getPassword(app));
        assertTrue(MySettings.getPasscodeEnable(app));
    }

    @Test
    public void hintDialogRefusesBlankAndStoresTheHint() {
        setPasscode("1234");
        SecurityOptionsActivity security = openSecurity();
        Host.click(security.getWindow().getDecorView(), R.id.rl_passcodeHint);
        // The dialog the hint row opened is taken as the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_name_et)).setText("   ");
        // A hint of only spaces is refused with a toast, and the dialog stays up.
        dialog.findViewById(R.id.done_username).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Enter Hint", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.user_name_et)).setText(" blue door ");
        // Spaces around the hint are trimmed before it is stored, and the dialog closes.
        dialog.findViewById(R.id.done_username).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("blue door", Constants.getUserHint(app));
    }

    @Test
    public void patternOnDrawnTwiceIsStored() {
        // The passcode is on first so the test can show that enabling the pattern turns it off.
        MySettings.setPasscodeEnable(true, app);
        SecurityOptionsActivity security = openSecurity();
        Host.click(security.getWindow().getDecorView(), R.id.toggle_enablePattern);
        SetPatternSilky set = startedForResult(security, 4444, SetPatternSilky.class);
        View grid = set.findViewById(R.id.patter_lock_view);
        // Dots are grid indexes in draw order, stored as one string of those digits, so 0, 3, 6,
        // 7, 8 becomes "03678".
        Host.draw(grid, 0, 3, 6, 7, 8);
        // ok_button takes the first drawing; the confirm button shows only after a second drawing
        // that matches it.
        Host.click(set.getWindow().getDecorView(), R.id.ok_button);
        Host.draw(grid, 0, 3, 6, 7, 8);
        assertTrue(shown(set, R.id.confrm_button));
        Host.click(set.getWindow().getDecorView(), R.id.confrm_button);
        returnResult(security);
        assertEquals("03678", MySettings.getPattern(app));
        assertTrue(MySettings.getPatternEnable(app));
        assertFalse(MySettings.getPasscodeEnable(app));
        assertTrue(shown(security, R.id.rl_changePattern));
    }

    @Test
    public void differentSecondDrawingIsNotAccepted() {
        SetPatternSilky set = Host.start(new Intent(app, SetPatternSilky.class));
        View grid = set.findViewById(R.id.patter_lock_view);
        Host.draw(grid, 0, 3, 6, 7, 8);
        Host.click(set.getWindow().getDecorView(), R.id.ok_button);
        // The second drawing is 0, 1, 2, 5, 8 against 0, 3, 6, 7, 8, so confirm stays hidden and
        // nothing is stored.
        Host.draw(grid, 0, 1, 2, 5, 8);
        assertFalse(shown(set, R.id.confrm_button));
        assertEquals("", MySettings.getPattern(app));
    }

    @Test
    public void patternOffNeedsTheRightDrawing() {
        setPattern("03678");
        SecurityOptionsActivity security = openSecurity();
        Host.click(security.getWindow().getDecorView(), R.id.toggle_enablePattern);
        OldPatternSilky old = startedForResult(security, 8888, OldPatternSilky.class);
        View grid = old.findViewById(R.id.patter_lock_view);
        // A wrong drawing (0, 1, 2, 5) shows the retry message and keeps the screen open; the
        // stored drawing finishes it.
        Host.draw(grid, 0, 1, 2, 5);
        assertEquals("Wrong pattern, please retry", ((TextView) old.findViewById(R.id.help_txt)).getText().toString());
        assertFalse(old.isFinishing());
        Host.draw(grid, 0, 3, 6, 7, 8);
        assertTrue(old.isFinishing());
        returnResult(security);
        assertFalse(MySettings.getPatternEnable(app));
        assertFalse(shown(security, R.id.rl_changePattern));
    }

    @Test
    public void changePatternAfterTheOldOne() {
        setPattern("03678");
        SecurityOptionsActivity security = openSecurity();
        Host.click(security.getWindow().getDecorView(), R.id.rl_changePattern);
        OldPatternSilky old = Host.next(security);
        Host.draw(old.findViewById(R.id.patter_lock_view), 0, 3, 6, 7, 8);
        // Unlike the passcode check, the pattern check needs its confirm button pressed before
        // moving on to SetPatternSilky.
        Host.click(old.getWindow().getDecorView(), R.id.confrm_button);
        SetPatternSilky set = Host.next(old);
        View grid = set.findViewById(R.id.patter_lock_view);
        // A three-dot drawing, 2, 4, 6, is accepted and stored as "246".
        Host.draw(grid, 2, 4, 6);
        Host.click(set.getWindow().getDecorView(), R.id.ok_button);
        Host.draw(grid, 2, 4, 6);
        Host.click(set.getWindow().getDecorView(), R.id.confrm_button);
        assertEquals("246", MySettings.getPattern(app));
    }
}
