/* Stand-in for the image picker library (not served here): picks an image through the system picker, scales and compresses it, and returns a file:// URI. */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {
    public static final int REQUEST_CODE = 2404;
    static final String EXTRA_MAX_WIDTH = "extra.max_width";
    static final String EXTRA_MAX_HEIGHT = "extra.max_height";
    static final String EXTRA_MAX_SIZE_KB = "extra.max_size_kb";

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private int maxWidth, maxHeight, maxSizeKb;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /** Cropping is left to the system picker; the chosen image is kept whole. */
        public Builder crop() {
            return this;
        }

        public Builder compress(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb;
            return this;
        }

        public Builder maxResultSize(int width, int height) {
            maxWidth = width;
            maxHeight = height;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, ImagePickerActivity.class)
                    .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                    .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
                    .putExtra(EXTRA_MAX_SIZE_KB, maxSizeKb);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
