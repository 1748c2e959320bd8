/*
 * Process-wide singleton holding two pieces of shared state: a list of URLs for links that open
 * with target blank, and a one-shot pending-script flag with its URL. The expected order is
 * runScript, then checks of scriptIsRun and getUrl, then endScript.
 */
package pl.braralix.mobiledirect.html;

import java.util.ArrayList;
import java.util.List;

public class ResultCubeHelper {

    private final List<String> _linkWithTargetBlank = new ArrayList<>();
    private String _url;
    private static volatile ResultCubeHelper _instance;
    private boolean _runScript;

    private ResultCubeHelper() {

    }

    /**
     * Double-checked locking on a volatile field: the lock is taken only while _instance is null,
     * and the second check stops two threads from each creating an instance.
     */
    public static ResultCubeHelper getInstance() {
        if (_instance == null) {
            synchronized (ResultCubeHelper.class) {
                if (_instance == null) {
                    _instance = new ResultCubeHelper();
                }
            }
        }
        return _instance;
    }

    public void addLinkWithTargetBlank(String url) {
        _linkWithTargetBlank.add(url);
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter the stored links.
     */
    public List<String> getLinkWithTargetBlank() {
        return _linkWithTargetBlank;
    }

    public void runScript(String url) {
        _url = url;
        _runScript = true;
    }

    public boolean scriptIsRun() {
        return _runScript;
    }

    public String getUrl() {
        return _url;
    }

    /**
     * Lowers the flag but keeps the URL, so getUrl still returns the last value afterwards.
     */
    public void endScript() {
        _runScript = false;
    }

    /**
     * Empties only the link list; the script flag and URL are left unchanged.
     */
    public void clear() {
        _linkWithTargetBlank.clear();
    }
}
