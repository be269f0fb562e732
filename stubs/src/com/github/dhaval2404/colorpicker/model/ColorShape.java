/* Stand-in for the material colour picker library (not served here): a working picker of the Material 500 colours. */
package com.github.dhaval2404.colorpicker.model;

public enum ColorShape {
    CIRCLE
}
