/*
 * Static helpers that convert between Bitmap, raw bytes and base64 data URIs, crop and scale
 * square thumbnails, shrink images to a maximum side, read the EXIF rotation and write JPEG files.
 * Encoding always goes through JPEG compression, and the extension given only chooses the MIME
 * type written into the data URI prefix. byteToBase64String builds its result in one static
 * StringBuilder that is reused across calls.
 */
package pl.braralix.mobiledirect.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapManager {
    private static final int DEFAULT_THUMBNAIL_SIZE = 150;
    /**
     * Shared by all byteToBase64String calls and emptied at the start of each one.
     */
    private static final StringBuilder AttributeStringBuilder = new StringBuilder();

    @NonNull
    public static Bitmap base64StringToBitmap(@NonNull String string) {
        // ";base64," is eight characters long, so for "data:image/png;base64,<data>" the substring
        // starts at <data>. A bare base64 string is decoded unchanged.
        int dataIndex = string.indexOf(";base64,");

        // Strip the data URI prefix only when it is present
        if(dataIndex >= 0)
            string = string.substring(dataIndex + 8);

        // NO_WRAP matches the flag used when encoding in byteToBase64String.
        byte[] decodedBytes = Base64.decode(string, Base64.NO_WRAP);

        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    @NonNull
    public static String bitmapToBase64String(@NonNull String extension, @NonNull Bitmap bitmap){
        // 100 is the highest JPEG quality.
        return  bitmapToBase64String(extension, bitmap, 100);
    }

   @NonNull
    public static String bitmapToBase64String(@NonNull String extension, @NonNull Bitmap bitmap, int quality){
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

        // Quality runs from 0 to 100, and the output goes to memory only.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOS);

        byte[] byteArray = byteArrayOS.toByteArray();

        return byteToBase64String(extension, byteArray);
    }

    @NonNull
    public static String byteToBase64String(@NonNull String extension, @NonNull byte[] bytes) {
        // The extension must hold at least one character. A leading dot is dropped, so ".jpg" and
        // "jpg" both look up "jpg".
        if(extension.charAt(0) == '.'){
            extension = extension.substring(1);
        }

        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        // MimeTypeMap returns null for an extension it does not know.
        String mimeType = mimeMap.getMimeTypeFromExtension(extension);

        AttributeStringBuilder.setLength(0);
        AttributeStringBuilder.append("data:");
        AttributeStringBuilder.append(mimeType);
        AttributeStringBuilder.append(";base64,");
        AttributeStringBuilder.append(Base64.encodeToString(bytes, Base64.NO_WRAP));

        return AttributeStringBuilder.toString();
    }

    public static Bitmap createThumbnail(Bitmap bitmap) {
        return createThumbnail(bitmap, DEFAULT_THUMBNAIL_SIZE, DEFAULT_THUMBNAIL_SIZE);
    }

    public static Bitmap createThumbnail(Bitmap bitmap, int width, int height) {
        Matrix matrix = new Matrix();

        int newPixel,
            bmpWidth = bitmap.getWidth(),
            bmpHeight = bitmap.getHeight(),
            cropWidth = 0,
            cropHeight = 0;

        // The scale is taken from the full bitmap, and max picks the larger ratio so the short
        // side reaches the target. For example, 300x200 to 150x150 gives scale = max(0.5, 0.75) =
        // 0.75; the crop then takes the centred 200x200 starting at x=50, and the matrix scales it
        // to 150x150.
        if(bmpWidth != width || bmpHeight != height) {
            float scale = Math.max((float)width / bmpWidth, (float)height / bmpHeight);

            matrix.setScale(scale, scale);
        }

        // The offset is half the size difference on the longer axis. For an odd difference,
        // integer division rounds down; 301x200, for example, gives an offset of 50.
        if(bmpWidth > bmpHeight) {
            newPixel = (bmpWidth - bmpHeight) / 2;
            cropWidth = newPixel;
        }else {
            newPixel = (bmpHeight - bmpWidth) / 2;
            cropHeight = newPixel;
        }

        int newWidth = Math.min(bmpWidth, bmpHeight);
        int newHeight = Math.min(bmpWidth, bmpHeight);

        // The final true enables filtering while the matrix scales the cropped square.
        return Bitmap.createBitmap(bitmap, cropWidth, cropHeight, newWidth, newHeight, matrix, true);
    }

    public static int findRotate(InputStream stream) throws IOException {
        // The ExifInterface(InputStream) constructor exists from API 24, hence the check above M.
        // Null streams and older devices report 0.
        if(stream != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ExifInterface newExif = new ExifInterface(stream);

            String orientString = newExif.getAttribute(ExifInterface.TAG_ORIENTATION);

            if(orientString != null) {
                // A non-numeric tag throws NumberFormatException. Orientation values other than
                // the three rotations, including the mirrored ones, give 0.
                int orient = Integer.valueOf(orientString);

                if(orient == ExifInterface.ORIENTATION_ROTATE_180) {
                    return 180;
                }else if(orient == ExifInterface.ORIENTATION_ROTATE_90) {
                    return 90;
                }else if(orient == ExifInterface.ORIENTATION_ROTATE_270) {
                    return 270;
                }
            }
        }

        return 0;
    }

    public static Bitmap resize(Bitmap bitmap, int maxHeightWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        //Resize after max side
        float scale = (float)maxHeightWidth / Math.max(width, height);

        // For example, 4000x3000 with maxHeightWidth 1000 gives scale 0.25 and a 1000x750 result.
        // Images already within the limit are never enlarged.
        if(scale < 1.0F) {
            width = Math.round(scale * width);
            height = Math.round(scale * height);

            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }else {
            // An immutable copy is returned rather than the input bitmap, so the caller gets a
            // separate object on this path too.
            return bitmap.copy(bitmap.getConfig(), false);
        }
    }

    public static void saveBitmap(@NonNull Bitmap bitmap,
                                  @NonNull String filePath) throws Exception {
        saveBitmap(bitmap, filePath, 100);
    }

    public static void saveBitmap(@NonNull Bitmap bitmap,
                                  @NonNull String filePath,
                                  @NonNull Integer quality) throws Exception {
        // Creates or overwrites the file at filePath.
        FileOutputStream fos = new FileOutputStream(filePath);

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        fos.flush();
        fos.close();
    }
}
