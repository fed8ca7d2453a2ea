package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  told the receivers of a radio provider and their data. */
public class IRadioProviderListener {
    public void receiverAvailable(RadioReceiver receiver) {
    }

    public void receiverUnavailable(int receiverId) {
    }

    public void gotData(RadioData data, int receiverId) {
    }

    public void scanFinished(int receiverId) {
    }

    public void receiverSwitchedRadioPriority(RadioPriority priority, int receiverId) {
    }
}
