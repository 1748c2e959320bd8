package pl.braralix.mobiledirect.services;

/**
 * Receives the MIME type found by ServedFileType; the value may be null.
 */
public interface IOnServedFileTypeGotListener {
    void got(String mimeType);
}
