package pl.braralix.mobiledirect.services;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.braralix.mobiledirect.services.firebase.CrashlyticsManager;

/**
 * Files of the app: camera targets, bundled assets and temporary folders.
 */
public class FileManager {
    private final Context _context;

    public FileManager(@NonNull Context context) {
        _context = context;
    }

    /**
     * A new empty JPEG file in the app's pictures folder, named by the time it was made.
     */
    public static File createImageFile(@NonNull Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Null when external storage is unavailable; createTempFile then uses the default
        // temporary directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // createTempFile adds a random part between prefix and suffix, so files made in the same
        // second differ; the file exists and is empty on return.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Deletes the files directly inside the directory; the directory itself stays.
     */
    public static void deleteAllFilesInDirectory(@NonNull File directory) {
        File[] files = directory.listFiles();

        // listFiles gives null when the path is not a directory or can't be read.
        if (files != null) {
            for (File file : files) {
                // Subdirectories and their contents are left alone; a failed delete is ignored.
                if (file.isFile()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    /**
     * The whole text of an asset, or null when it cannot be read.
     */
    public String getDataFromAsset(@NonNull String fileName) {
        StringBuilder text = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(_context.getAssets().open(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, ends with '\n' whatever line ends the asset had:
                // "a\r\nb" gives "a\nb\n".
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            CrashlyticsManager.logException(e);
            // A read error is reported and gives null rather than the text read so far.
            return null;
        }

        return text.toString();
    }
}
