/*
 * Settings screen for the lock screen's look and feedback. onCreate fills the views from stored
 * values: tile colors come from PrefManager, the material-color flag from Constants, and the sound
 * and vibration switches from MySettings. It then attaches listeners that write each change
 * straight back. The tile rows share the activity's onClick, which opens a
 * MaterialColorPickerDialog per row and saves the chosen color. The profile name is set through a
 * dialog, and the profile picture goes through ImagePicker and returns in onActivityResult. A
 * reset row restores the main tile color, the material-color flag, the profile values and both
 * feedback switches.
 */
package com.talvelor.activites;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.dhaval2404.colorpicker.MaterialColorPickerDialog;
import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.talvelor.PrferenceActivities.SettingsPreference;
import com.talvelor.R;
import com.talvelor.background.PrefManager;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;
import com.talvelor.utils.RatingDialog;
import com.skydoves.colorpickerview.ColorEnvelope;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Implements View.OnClickListener so the tile-color rows can share one click handler that branches
 * on the view id.
 */
public class CustomizeLockActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate; the main tile color callback casts it back to
     * CustomizeLockActivity to build the rating dialog.
     */
    Context context;
    ToggleButton toggle_use_material_color,toggle_unlockSound,toggle_vibration;
    Typeface typefaceBold;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customize_lockscreen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.app_txt_colr));
        getSupportActionBar().setTitle("Customize Lockscreen");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
       context=this;
       // This single PrefManager supplies the initial tile colors and is used by the reset
       // handler, while the color callbacks each create their own instance.
       final PrefManager prefManager=new PrefManager(context);

        toggle_use_material_color=findViewById(R.id.toggle_use_material_color);
        toggle_unlockSound=findViewById(R.id.toggle_unlockSound);
        toggle_vibration=findViewById(R.id.toggle_vibration);

        // The listener is attached before the stored flag is applied below. If the stored value
        // differs from the toggle's layout state, the initial setChecked therefore calls
        // Constants.setUseMaterialColor with it. The toggle is then set to whatever that call
        // returns.
        toggle_use_material_color.setOnCheckedChangeListener((buttonView, isChecked)-> toggle_use_material_color.setChecked(Constants.setUseMaterialColor(context,isChecked)));

        if (Constants.isUseMaterialColor(context)) {
            toggle_use_material_color.setChecked(true);
        } else {
            toggle_use_material_color.setChecked(false);
        }

        typefaceBold = Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf");
        ((TextView) findViewById(R.id.tv_changeTileColor)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_changeTorchTileColor)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_changeDataTileColor)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_changeWifiBtTileColor)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_use_material_color)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_changeProfileName)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_changeProfilePic)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_unlockSound)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_vibration)).setTypeface(typefaceBold);
        ((TextView) findViewById(R.id.tv_resetAll)).setTypeface(typefaceBold);

        // All four rows route to onClick; rl_dataTileColor has no case there, so it falls to the
        // default branch and opens SettingsPreference.
        findViewById(R.id.rl_tileColor).setOnClickListener(this);
        findViewById(R.id.rl_torchTileColor).setOnClickListener(this);
        findViewById(R.id.rl_dataTileColor).setOnClickListener(this);
        findViewById(R.id.rl_wifiTileColor).setOnClickListener(this);

        ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(prefManager.getDefaultColor());
        ((ImageView) findViewById(R.id.torch_iv_tile_color)).setColorFilter(prefManager.getTorchDefaultColor());
        ((ImageView) findViewById(R.id.wifi_iv_tile_color)).setColorFilter(prefManager.getWifiDefaultColor());

        findViewById(R.id.rl_changeProfileName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserNameDialoge();

            }
        });

        // The picker is limited to a cropped image under 1024 KB and at most 300 by 300 pixels;
        // its result returns through onActivityResult.
        findViewById(R.id.rl_changeProfilePic).setOnClickListener(view-> ImagePicker.with(this)
                .crop()                    //Crop image(Optional)
                .compress(1024)            //Final image size will be less than 1 MB(Optional)
                .maxResultSize(300, 300)    //Final image resolution will be less than 300 x 300(Optional)
                .start());



        // Each switch is loaded from MySettings before its listener is attached, so loading does
        // not write the value back; after that, every change is saved at once.
        toggle_unlockSound.setChecked(MySettings.getSound(context));
        toggle_unlockSound.setOnCheckedChangeListener((buttonView, isChecked) -> MySettings.setSound(isChecked, context));

        toggle_vibration.setChecked(MySettings.getVibrate(context));
        toggle_vibration.setOnCheckedChangeListener((buttonView, isChecked) -> MySettings.setVibrate(isChecked, context));

        findViewById(R.id.rl_resetAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset puts the main tile color and its preview back to
                // PrefManager.DEFAULT_COLOR; the torch and wifi colors are left as they are.
                prefManager.setKeyDefaultColor(PrefManager.DEFAULT_COLOR);
                ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(PrefManager.DEFAULT_COLOR);

                // Unchecking runs the material-color listener only when the toggle was on; the
                // direct call after it also stores false when the toggle was already off.
                toggle_use_material_color.setChecked(false);
                Constants.setUseMaterialColor(context,false);

                Constants.setUserName(context,null);
                Constants.setUserImage(context,null);

                // Sound and vibration are stored as on before their switches are set, and a switch
                // that was off then fires its listener, which stores the same true value again.
                MySettings.setSound(true,context);
                toggle_unlockSound.setChecked(true);

                MySettings.setVibrate(true,context);
                toggle_vibration.setChecked(true);

                Toast.makeText(context, "Reset all to default", Toast.LENGTH_LONG).show();




            }
        });




    }

    @Override
    public void onClick(View view) {
    // The intent is built on every click but used only by the default branch.
    Intent intent=new Intent(context, SettingsPreference.class);
        switch (view.getId()) {
            case R.id.rl_tileColor:
                // Each color case opens a bottom-sheet picker of circular 500-shade swatches
                // preset to #1690fe; its listener tints that row's preview and saves the color
                // under the matching PrefManager key.
                new MaterialColorPickerDialog
                        .Builder(context)
                        .setTitle("Pick tiles color")
                        .setColorShape(ColorShape.CIRCLE)
                        .setColorSwatch(ColorSwatch._500)
                        .setDefaultColor("#1690fe")         // Pass Default Color
                        .setColorListener(new Function2<Integer, String, Unit>() {
                            @Override
                            public Unit invoke(Integer color, String colorHex) {
                                ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(color);
                                new PrefManager(context).setKeyDefaultColor(color);
                                // Only the main tile color can lead to the rating dialog, which is
                                // shown after the color is saved whenever
                                // Constants.getRatingDailoge returns true.
                                if (Constants.getRatingDailoge(context))
                                {
                                    new RatingDialog((CustomizeLockActivity) context).showDialog();
                                }
                                return null;
                            }
                        }).showBottomSheet(getSupportFragmentManager());


                break;
            case R.id.rl_torchTileColor:
                new MaterialColorPickerDialog
                        .Builder(context)
                        .setTitle("Pick torch tile color")
                        .setColorShape(ColorShape.CIRCLE)
                        .setColorSwatch(ColorSwatch._500)
                        .setDefaultColor("#1690fe")         // Pass Default Color
                        .setColorListener(new Function2<Integer, String, Unit>() {
                            @Override
                            public Unit invoke(Integer color, String colorHex) {
                                ((ImageView) findViewById(R.id.torch_iv_tile_color)).setColorFilter(color);
                                // Stored with setTorchDefaultColor, which onCreate reads back
                                // through getTorchDefaultColor to tint the torch preview on the
                                // next launch.
                                new PrefManager(context).setTorchDefaultColor(color);
                                return null;
                            }
                        }).showBottomSheet(getSupportFragmentManager());
                break;
            case R.id.rl_wifiTileColor:
                new MaterialColorPickerDialog
                        .Builder(context)
                        .setTitle("Pick wifi tile color")
                        .setColorShape(ColorShape.CIRCLE)
                        .setColorSwatch(ColorSwatch._500)
                        .setDefaultColor("#1690fe")         // Pass Default Color
                        .setColorListener(new Function2<Integer, String, Unit>() {
                            @Override
                            public Unit invoke(Integer color, String colorHex) {
                                ((ImageView) findViewById(R.id.wifi_iv_tile_color)).setColorFilter(color);
                                // Stored with setWifiDefaultColor, which onCreate reads back
                                // through getWifiDefaultColor for the wifi preview.
                                new PrefManager(context).setWifiDefaultColor(color);
                                return null;
                            }
                        })
                        .showBottomSheet(getSupportFragmentManager());
                break;
            default:
                startActivity(intent);
                break;
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result with a data URI is handled, whatever its request or result code; the URI path
        // is used as a local file path and must point to an existing file.
        super.onActivityResult(requestCode,resultCode,data);
        if(data!= null){
            Uri uri = data.getData();
            if(uri != null) {
                String str=uri.getPath();
                File file=new File(str);
                if(file.exists())
                {
                    // The bitmap Glide decodes is not kept; only when loading succeeds is the URI
                    // path stored as the user image, so a file that fails to decode stores
                    // nothing.
                    Glide.with(context).asBitmap().load(str).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                            Constants.setUserImage(context,uri.getPath());
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Applies an envelope's color to the main tile preview and saves it in PrefManager, the same
     * two steps the rl_tileColor picker performs.
     */
    private void setLayoutColor(ColorEnvelope envelope) {
        ((ImageView) findViewById(R.id.iv_tile_color)).setColorFilter(envelope.getColor());
        new PrefManager(context).setKeyDefaultColor(envelope.getColor());
    }

    /**
     * Builds and shows a dialog with a text field: Done stores the trimmed name and closes it,
     * while Cancel closes it without saving.
     */
    public void showUserNameDialoge()
    {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.user_name_dialoge);


        TextView ok_button = dialog.findViewById(R.id.done_username);
        final EditText et_user_name = dialog.findViewById(R.id.user_name_et);

        TextView cancel = dialog.findViewById(R.id.cancel_username);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input that is empty after trimming is refused with a toast and the dialog stays
                // open; for example, "  x  " is saved as "x".
                if (!et_user_name.getText().toString().trim().equals(""))
                {
                    Constants.setUserName(context,et_user_name.getText().toString().trim());
                    dialog.dismiss();

                }else  {
                    Toast.makeText(context,"Enter Name First",Toast.LENGTH_LONG).show();
                }

            }
        });
        dialog.show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
