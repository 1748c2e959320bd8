package pl.braralix.mobiledirect.controls.barcodescanner.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QR code util.
 */
public class QRCodeUtils {
    /**
     * Returns the text between the last pipe before "<tag>" and the tag itself, or null when
     * either argument is null or the tag is absent; e.g. "id:<A>|name:<B>" with tag "B" gives
     * "name:".
     */
    private static String findNameForTag(String qrCodeConfiguration, String tag) {
        String berofeTag = null;
        if (qrCodeConfiguration != null && tag != null) {
            int indexOfTag = qrCodeConfiguration.indexOf("<" + tag + ">");
            if (indexOfTag > -1) {
                // Name starts after the last pipe before the tag, or at the beginning if there is none
                int indexOfPipe = qrCodeConfiguration.substring(0, indexOfTag).lastIndexOf("|");
                berofeTag = qrCodeConfiguration.substring(indexOfPipe + 1, indexOfTag);
            }
        }
        return berofeTag;
    }

    /**
     * Finds the tag's name in the code and returns the text after it up to the next pipe or the
     * end; e.g. code "id:7|name:Bob" gives "Bob" for tag "name". The first occurrence of the name
     * anywhere in the code is used.
     */
    public static String getValueByTag(String qrCode, String qrCodeConfiguration, String tag) {
        String value = null;
        String searchedNameInCode = findNameForTag(qrCodeConfiguration, tag);
        if (searchedNameInCode != null) {
            int searchedNameLenght = searchedNameInCode.length();
            String codeeValue = null;
            // qrCode must not be null once a name was found, otherwise this throws.
            int indexOfName = qrCode.indexOf(searchedNameInCode);
            if (indexOfName > -1) {
                codeeValue = qrCode.substring(indexOfName + searchedNameLenght, qrCode.length());
            }
            if (codeeValue != null) {
                int indexOfPipe = codeeValue.indexOf("|");
                if (indexOfPipe > -1) {
                    value = codeeValue.substring(0, indexOfPipe);
                } else {
                    value = codeeValue;
                }
            }
        }
        return value;
    }

    /**
     * Any failure, including a null argument, is reported as false.
     */
    public static boolean isCodeCorrect(String code, String qrCodeConfiguration) {

        boolean correct = false;
        try {
            Pattern p = Pattern.compile(preparePattern(qrCodeConfiguration));
            Matcher m = p.matcher(code);
            correct = m.matches();
        } catch (Exception e) {
            correct = false;
            e.printStackTrace();
        }
        return correct;
    }

    private static String preparePattern(String qrCodeConfiguration) {
        // Every "<...>" placeholder becomes a lazy wildcard; the rest of the configuration is
        // matched literally, so characters like "|" stand for themselves.
        return Pattern.quote(qrCodeConfiguration).replaceAll("<.*?>", "\\\\E.*?\\\\Q");
    }
}
