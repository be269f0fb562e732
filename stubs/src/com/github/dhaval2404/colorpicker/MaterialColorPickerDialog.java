/* Stand-in for the material colour picker library (not served here): a working picker of the Material 500 colours. */
package com.github.dhaval2404.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.github.dhaval2404.colorpicker.model.ColorShape;
import com.github.dhaval2404.colorpicker.model.ColorSwatch;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Shows the swatch as a grid of colour chips; a tap on a chip calls the listener and closes. */
public class MaterialColorPickerDialog extends DialogFragment {
    public static final String TAG = "MaterialColorPickerDialog";
    private String title = "";
    private ColorShape colorShape = ColorShape.CIRCLE;
    private ColorSwatch colorSwatch = ColorSwatch._500;
    private String defaultColor;
    private Function2<Integer, String, Unit> listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (16 * dp));
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(18);
        root.addView(titleView);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        for (String hex : colorSwatch.getColors()) {
            int color = Color.parseColor(hex);
            View chip = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(colorShape == ColorShape.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            shape.setColor(color);
            if (hex.equalsIgnoreCase(defaultColor)) shape.setStroke((int) (3 * dp), Color.BLACK);
            chip.setBackground(shape);
            chip.setContentDescription(hex);
            chip.setOnClickListener(v -> {
                if (listener != null) listener.invoke(color, hex);
                dismiss();
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = lp.height = (int) (44 * dp);
            lp.setMargins((int) (6 * dp), (int) (6 * dp), (int) (6 * dp), (int) (6 * dp));
            grid.addView(chip, lp);
        }
        root.addView(grid);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(root);
        return dialog;
    }

    public static class Builder {
        private final MaterialColorPickerDialog dialog = new MaterialColorPickerDialog();

        public Builder(Context context) {
        }

        public Builder setTitle(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setColorShape(ColorShape colorShape) {
            dialog.colorShape = colorShape;
            return this;
        }

        public Builder setColorSwatch(ColorSwatch colorSwatch) {
            dialog.colorSwatch = colorSwatch;
            return this;
        }

        public Builder setDefaultColor(String color) {
            dialog.defaultColor = color;
            return this;
        }

        public Builder setColorListener(Function2<Integer, String, Unit> listener) {
            dialog.listener = listener;
            return this;
        }

        /**
         * Shows a plain centred dialog rather than the bottom sheet that the library's
         * showBottomSheet opens.
         */
        public void showBottomSheet(FragmentManager fragmentManager) {
            dialog.show(fragmentManager, TAG);
        }
    }
}
