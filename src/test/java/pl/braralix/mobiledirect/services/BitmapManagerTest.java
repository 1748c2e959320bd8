/*
 * Checks BitmapManager's round trip between bitmaps and base64 data URLs, and the sizes its resize
 * and thumbnail produce for generated bitmaps.
 */
package pl.braralix.mobiledirect.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapManagerTest {

    @Test
    public void bitmapGoesToDataUrlAndBack() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        // The extension, given with its dot, selects JPEG, which the data URL's prefix names.
        String dataUrl = BitmapManager.bitmapToBase64String(".jpg", bitmap);
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));

        Bitmap back = BitmapManager.base64StringToBitmap(dataUrl);
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        int pixel = back.getPixel(20, 15);
        // JPEG is lossy, so the centre pixel is only checked to be mostly red.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
    }

    @Test
    public void resizeScalesTheLongerSideAndThumbnailCropsTheCentre() {
        Bitmap wide = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

        // 400x300 with a limit of 100 scales the longer side to 100 and the other in proportion,
        // 300*100/400 = 75.
        Bitmap resized = BitmapManager.resize(wide, 100);
        assertEquals(100, resized.getWidth());
        assertEquals(75, resized.getHeight());
        // A limit above the longer side leaves the width at 400.
        assertEquals(400, BitmapManager.resize(wide, 1000).getWidth());

        Bitmap thumbnail = BitmapManager.createThumbnail(wide, 150, 150);
        assertEquals(150, thumbnail.getWidth());
        assertEquals(150, thumbnail.getHeight());
    }
}
