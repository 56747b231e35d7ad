// Stand-in for the UniMag card reader SDK, which no registry serves: only what UniMagPlugin calls.
// The reader itself is a device in the headphone jack; this stand-in keeps its listener and state,
// and the reader's events reach the listener through its callbacks.
package IDTech.MSR.uniMag;

import android.content.Context;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class uniMagReader {
    private final uniMagReaderMsg listener;
    private final Context context;
    private boolean saveLogEnable;
    private String xmlFileName;
    private boolean configurationLoaded;
    private boolean listening;
    private int swipeTimeoutSeconds;
    private boolean swiping;
    private boolean released;

    public uniMagReader(uniMagReaderMsg listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setSaveLogEnable(boolean enable) {
        saveLogEnable = enable;
    }

    public void setXMLFileNameWithPath(String path) {
        xmlFileName = path;
    }

    /** True when the file that was set exists and parses as XML. */
    public boolean loadingConfigurationXMLFile(boolean updateFromServer) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFileName));
            configurationLoaded = true;
        } catch (Exception e) {
            configurationLoaded = false;
        }
        return configurationLoaded;
    }

    public void registerListen() {
        listening = true;
    }

    public void unregisterListen() {
        listening = false;
    }

    public boolean setTimeoutOfSwipeCard(int seconds) {
        swipeTimeoutSeconds = seconds;
        return true;
    }

    public boolean startSwipeCard() {
        swiping = listening && !released;
        return swiping;
    }

    public void stopSwipeCard() {
        swiping = false;
    }

    public void release() {
        listening = false;
        swiping = false;
        released = true;
    }
}
