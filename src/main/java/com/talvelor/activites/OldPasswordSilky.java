/*
 * Asks for the current four-digit passcode on an on-screen keypad and checks it against
 * MySettings.getPassword. Each digit tap appends to the passcode field and FeelDot redraws four
 * dot images; on the fourth digit FeelDot also does the check. On a match, the boolean extra
 * "my_boolean_key" decides the next step: true opens SetPasswordSilky, false sets
 * SecurityOptionsActivity.changeDone and finishes with result 5555. Pressing back finishes with
 * 444. The header shows the stored user name and profile image, and the storage permission
 * callbacks, image result handler and two edit dialogs update those stored values.
 */
package com.talvelor.activites;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.talvelor.R;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;
import com.talvelor.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class OldPasswordSilky extends Activity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    CircleImageView profile_icon;
    RelativeLayout lnum0, lnum1, lnum2, lnum3, lnum4, lnum5, lnum6, lnum7, lnum8, lnum9;
    RelativeLayout txt_delete;
    TextView user_name;
    private Vibrator vibrator;
    /**
     * Digits typed so far, 0 to 4 characters; the keypad, the delete button and FeelDot all read
     * and rewrite it.
     */
    private String passcode = "";
    TextView txt_emergency,txt_enter_password;
    ImageView imgPass1, imgPass2, imgPass3, imgPass4;
    Context context;
    Typeface clock1;
    String password = "";
    String reTypePassword = "";
    /**
     * Copied from the launching intent; picks the action taken after a correct passcode.
     */
    boolean changeRequested;
    /**
     * Shared by both edit dialogs; their cancel and done listeners dismiss whichever dialog this
     * field holds at the time.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_change_password);
        context = this;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
         // getExtras() is used without a null check, so the starting Intent must carry extras; a
         // missing key reads as false.
         changeRequested = extras.getBoolean("my_boolean_key");

        profile_icon = findViewById(R.id.profile_icon);
        user_name = findViewById(R.id.user_name);

        lnum1 = findViewById(R.id.lnum1);
        lnum2 = findViewById(R.id.lnum2);
        lnum3 = findViewById(R.id.lnum3);
        lnum4 = findViewById(R.id.lnum4);
        lnum5 = findViewById(R.id.lnum5);
        lnum6 = findViewById(R.id.lnum6);
        lnum7 = findViewById(R.id.lnum7);
        lnum8 = findViewById(R.id.lnum8);
        lnum9 = findViewById(R.id.lnum9);
        lnum0 = findViewById(R.id.lnum0);

        imgPass1 = findViewById(R.id.imgpass1);
        imgPass2 = findViewById(R.id.imgpass2);
        imgPass3 = findViewById(R.id.imgpass3);
        imgPass4 = findViewById(R.id.imgpass4);

        txt_enter_password =  findViewById(R.id.txt_enter_password);
        txt_emergency = findViewById(R.id.txt_emergency);
        txt_delete =  findViewById(R.id.txt_delete);
        // The hidden emergency text and this label set the screen to verifying a code rather than
        // setting one.
        txt_enter_password.setText("Enter Current Password");
        txt_emergency.setTypeface(clock1);
        txt_emergency.setVisibility(View.INVISIBLE);

        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        if (!Constants.getUserName(context).equals("")) {
            user_name.setText(Constants.getUserName(context));
        }

        // A null stored path and a path with no file behind it both fall back to the bundled
        // profile_icon drawable; Glide is used only when the file exists.
        if (Constants.getUserImage(context) == null) {
            profile_icon.setImageResource(R.drawable.profile_icon);
        } else if (new File(Constants.getUserImage(context)).exists()) {
            Glide.with(context).load(Constants.getUserImage(context)).into(profile_icon);
        } else {
            profile_icon.setImageResource(R.drawable.profile_icon);
        }

        profile_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        txt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shortens the passcode through Utils.removeChars and then redraws the dots for
                // the new length; it vibrates only when the vibrate setting is on.
                passcode = Utils.removeChars(passcode, 1);
                FeelDot(passcode);
                if (MySettings.getVibrate(context)) {
                    vibrator.vibrate(20);
                }
            }

        });

        lnum1.setOnClickListener(this);
        lnum2.setOnClickListener(this);
        lnum3.setOnClickListener(this);
        lnum4.setOnClickListener(this);
        lnum5.setOnClickListener(this);
        lnum6.setOnClickListener(this);
        lnum7.setOnClickListener(this);
        lnum8.setOnClickListener(this);
        lnum9.setOnClickListener(this);
        lnum0.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Each key appends its digit as text, so taps on 1, 0, 7 give "107". Ids that match no
        // case leave the passcode as it is.
        switch (view.getId()) {
            case R.id.lnum0:
                this.passcode = this.passcode + "0";
                break;
            case R.id.lnum1:
                this.passcode = this.passcode + "1";
                break;
            case R.id.lnum2:
                this.passcode = this.passcode + "2";
                break;
            case R.id.lnum3:
                this.passcode = this.passcode + "3";
                break;
            case R.id.lnum4:
                this.passcode = this.passcode + "4";
                break;
            case R.id.lnum5:
                this.passcode = this.passcode + "5";
                break;
            case R.id.lnum6:
                this.passcode = this.passcode + "6";
                break;
            case R.id.lnum7:
                this.passcode = this.passcode + "7";
                break;
            case R.id.lnum8:
                this.passcode = this.passcode + "8";
                break;
            case R.id.lnum9:
                this.passcode = this.passcode + "9";
                break;
        }
        // Dots are drawn only for lengths up to four. FeelDot resets the passcode or finishes the
        // activity once four digits are in, so the length does not normally grow past four.
        if (this.passcode.length() <= 4) {
            FeelDot(passcode.trim());
        }

        if (MySettings.getVibrate(this.context)) {
            // Any exception from the vibrator is ignored so a keypress always completes.
            try {
                this.vibrator.vibrate(20);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any result that carries a data URI updates the
        // profile image.
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                // The URI's path component is used as a file path. Glide tries to load it in every
                // case, but it is stored as the user image only when a file exists at that path.
                String filePath = uri.getPath();
                Glide.with(context).
                        load(filePath).into(profile_icon);
                if (new File(filePath).exists()) {
                    Constants.setUserImage(this, data.getData().getPath());
                }
            }
        }
    }// end onActivityResult

    /**
     * Maps the passcode length to filled (feelpass) and open (openpass) dots. For example, length
     * 2 fills dots 1 and 2 and opens dots 3 and 4. The parameter hides the passcode field,
     * although the reset below writes to the field on purpose.
     */
    private void FeelDot(String passcode) {
        if (passcode.length() == 0) {
            Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.openpass)).getBitmap();
            imgPass1.setImageBitmap(bmp);
            imgPass2.setImageBitmap(bmp);
            imgPass3.setImageBitmap(bmp);
            imgPass4.setImageBitmap(bmp);
        }
        if (passcode.length() == 1) {
            Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.feelpass)).getBitmap();
            imgPass1.setImageBitmap(bmp);
            imgPass2.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.openpass)).getBitmap());
            imgPass3.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.openpass)).getBitmap());
            imgPass4.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.openpass)).getBitmap());
        }
        if (passcode.length() == 2) {
            imgPass1.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.feelpass)).getBitmap());
            imgPass2.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.feelpass)).getBitmap());
            imgPass3.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.openpass)).getBitmap());
            imgPass4.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.openpass)).getBitmap());
        }
        if (passcode.length() == 3) {
            imgPass1.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.feelpass)).getBitmap());
            imgPass2.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.feelpass)).getBitmap());
            imgPass3.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.feelpass)).getBitmap());
            imgPass4.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.openpass)).getBitmap());
        }
        // Only dot 4 is filled here. Dots 1 to 3 stay filled from the earlier call made at length
        // 3.
        if (passcode.length() == 4) {

            imgPass4.setImageBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.feelpass)).getBitmap());

            // Compares the four typed digits with the stored password as text, so "0123" matches
            // only "0123".
            if (passcode.equals(MySettings.getPassword(context))) {

                // finish() follows in both branches, so this screen is removed from the back stack
                // whether the next step is SetPasswordSilky or a return to the caller.
                if (changeRequested) {
                    Intent intent = new Intent(context, SetPasswordSilky.class);
                    startActivity(intent);
                    finish();
                } else {
                    // The static flag is set before finishing so the security options screen can
                    // see that verification passed.
                    SecurityOptionsActivity.changeDone = true;
                    setResult(5555);
                    finish();
                }
            } else {
                try {
                    // A failed attempt shakes the shakelayout view, vibrates for 100 ms when
                    // enabled, changes the label, then clears the passcode and calls FeelDot again
                    // with length 0 to empty all four dots.
                    findViewById(R.id.shakelayout).startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.shake));
                    if (MySettings.getVibrate(this.context)) {
                        this.vibrator.vibrate(100);
                    }
                    txt_enter_password.setText("Wrong Password");
                    this.passcode = "";
                    FeelDot(this.passcode);
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() so it is in place when the activity
        // finishes; 444 tells the caller the check was abandoned.
        setResult(444);
        super.onBackPressed();

    }

    /**
     * Blurs the bitmap with ScriptIntrinsicBlur, writing the result back into its own pixels. The
     * radius must be greater than 0 and at most 25. If RenderScript classes are missing or any
     * exception occurs, the bitmap is returned as it was.
     */
    private Bitmap createBitmapBlur(Bitmap bitmap, float radius) {
        try {
            // Scratch target with the same size as the bitmap. It is used only as the blur output
            // before the copy back.
            Bitmap blurredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            try {
                RenderScript rs = RenderScript.create(context);
                Allocation input = Allocation.createFromBitmap(rs, bitmap);
                Allocation output = Allocation.createFromBitmap(rs, blurredBitmap);
                try {
                    ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    script.setInput(input);
                    script.setRadius(radius);
                    script.forEach(output);
                } catch (NoClassDefFoundError n) {
                    n.printStackTrace();
                    return bitmap;
                }
                // Copies the blurred pixels back into the input bitmap. The caller therefore
                // receives the same object it passed in, now blurred, and that bitmap must be
                // mutable.
                output.copyTo(bitmap);
                rs.destroy();
            } catch (NoClassDefFoundError nd) {
                nd.printStackTrace();
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * EasyPermissions calls this method again once every permission for request code 13 is
     * granted, and it then opens the cropping image picker.
     */
    @AfterPermissionGranted(13)
    public void accessStoragePermision() {
        // The picker crops, compresses to about 1024 KB and limits the result to 300 x 300; its
        // result comes back through onActivityResult.
        ImagePicker.with(this)
                .crop()      //Crop image(Optional)
                .compress(1024)    //Final image size will be less than 1 MB(Optional)
                .maxResultSize(300, 300)  //Final image resolution will be at most 300 x 300(Optional)
                .start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to EasyPermissions, which routes them to onPermissionsGranted or
        // onPermissionsDenied and triggers the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 13: {
                // Permissions are checked again before launching, and the gallery pick uses
                // request code 1122. If no gallery app is installed, the error text is shown in a
                // toast instead of crashing.
                if (Constants.hasPermissions(context, Constants.STORAGE_PERMISSION)) {
                    try {
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, 1122);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A permanent denial can only be undone from system settings, so that case opens the app
        // settings dialog; other denials only show a toast.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            Toast.makeText(context, "Required permission is not granted.!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {
    }

    public void showHintDialog() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.hint_dialoge);
        TextView done_username = dialog.findViewById(R.id.done_username);
        EditText user_name_et = dialog.findViewById(R.id.user_name_et);
        TextView cancel_username = dialog.findViewById(R.id.cancel_username);
        cancel_username.setOnClickListener(v -> {
            dialog.dismiss();
        });
        // Pre-fills the field with the saved hint so that editing starts from the current value.
        if (Constants.getUserHint(context)!=null) {
            user_name_et.setText(Constants.getUserHint(context));
        }
        done_username.setOnClickListener(v -> {
            // Only a non-empty hint after trimming is saved, and the dialog then closes. Blank
            // input shows a toast and leaves the dialog open.
            if (!user_name_et.getText().toString().trim().equals("")) {
                Constants.setUserHint(context,user_name_et.getText().toString().trim());
                dialog.dismiss();
            } else {
                Toast.makeText(context, "Enter hint", Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    public void showUserNameDialoge() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.user_name_dialoge);
        TextView done_username = dialog.findViewById(R.id.done_username);
        EditText user_name_et = dialog.findViewById(R.id.user_name_et);
        TextView cancel_username = dialog.findViewById(R.id.cancel_username);
        cancel_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        done_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the trimmed name and updates the header at once. Whitespace-only input is
                // rejected with a toast and the dialog stays open.
                if (!user_name_et.getText().toString().trim().equals("")) {
                    Constants.setUserName(context, user_name_et.getText().toString().trim());
                    user_name.setText(user_name_et.getText().toString().trim());
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, "Enter Name First", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }
}
