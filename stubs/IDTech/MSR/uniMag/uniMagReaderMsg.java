// Stand-in for the UniMag card reader SDK, which no registry serves: only what UniMagPlugin calls.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/** What the reader tells its listener. */
public interface uniMagReaderMsg {
    boolean getUserGrant(int type, String message);

    @Deprecated
    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgAutoConfigProgress(int progress);

    void onReceiveMsgCardData(byte flag, byte[] cardData);

    void onReceiveMsgCommandResult(int commandId, byte[] result);

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToConnect();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters parameters);

    void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgToCalibrateReader();
}
