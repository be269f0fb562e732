/* Stand-in for the material colour picker library (not served here): a working picker of the Material 500 colours. */
package com.github.dhaval2404.colorpicker.model;

public enum ColorSwatch {
    /** The Material design 500 shades. */
    _500("#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4", "#009688",
            "#4CAF50", "#8BC34A", "#CDDC39", "#FFEB3B", "#FFC107", "#FF9800", "#FF5722", "#795548", "#9E9E9E", "#607D8B");

    private final String[] colors;

    ColorSwatch(String... colors) {
        this.colors = colors;
    }

    public String[] getColors() {
        return colors.clone();
    }
}
