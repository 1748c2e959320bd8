// Stand-in for Play Services Vision's Frame (not served by a registry): the picture handed to a
// detector.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private Bitmap _bitmap;

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public static class Builder {
        private final Frame _frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            _frame._bitmap = bitmap;
            return this;
        }

        public Frame build() {
            // Unlike Vision's builder, which throws when no image is set, this one builds with no
            // bitmap.
            return _frame;
        }
    }
}
