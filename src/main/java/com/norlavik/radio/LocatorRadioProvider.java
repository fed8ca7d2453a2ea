/*
 * Connects the platform's radio sources to locator listeners. initialize maps the WiFi and
 * Bluetooth LE sources by radio type, builds one RadioReceiver per producer id, holds a single
 * claim and asks for opportunistic priority for each type. setRadioPriority turns locator
 * priorities into claim requests. Granted priorities arrive in PriorityListener, which stores the
 * shared currentPriority and reports it for every receiver. Measurements from the event bus arrive
 * in RadioEventHandler and become listener calls. Every listener traversal locks the listeners
 * list. setRadioPriority and shutdown dereference the claim and handler that only initialize
 * creates.
 */
package com.norlavik.radio;

import android.content.Context;
import android.content.pm.PackageManager;

import com.norlavik.locator.IRadioProvider;
import com.norlavik.locator.IRadioProviderListener;
import com.norlavik.locator.RadioData;
import com.norlavik.locator.RadioPriority;
import com.norlavik.locator.RadioReceiver;
import com.norlavik.locator.RadioScanType;
import com.norlavik.locator.RadioStatus;
import com.norlavik.locator.RadioType;
import com.norlavik.model.Networktype;
import com.norlavik.event.Measurement;
import com.norlavik.event.SampleCache;
import com.norlavik.radio.protocol.PriorityMessage;
import com.norlavik.radio.protocol.ProducerEvent;
import com.norlavik.j.protocol.ScanMessages.ScanConfig.Priority;
import com.norlavik.radio.protocol.ScanSample;
import com.norlavik.service.ReceiverNames;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Radio provider for the locator that exposes the device's WiFi and Bluetooth LE sources as receivers.
 */
public final class LocatorRadioProvider extends IRadioProvider {

    private final static Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /** list of all listeners to this radio provider */
    private List<IRadioProviderListener> listeners;
    /** mapping from radio type to actual radio */
    private Map<RadioType, RadioSource> radioByType;
    /** the cached claim on behalf of this radio provider */
    private Claim claim;
    /** a lookup-map for receiver properties */
    private Map<Long, RadioReceiver> receiversById;

    /** the current receiver's priority */
    private RadioPriority currentPriority;

    /**
     * Created and registered with the platform's event bus in initialize, and cleared in shutdown.
     */
    private RadioEventHandler radioEventHandler;

    private Context context;
    private Platform platform;
    private PriorityListener priorityListener;
    private TimeSource androidWifiSource;
    private DeviceInfo androidBluetoothSource;

    /**
     * Either source may be null. initialize then leaves that radio out of radioByType.
     */
    public LocatorRadioProvider(Context ctx, Platform platform, DeviceInfo androidBluetoothSource,
            TimeSource androidWifiSource) {
        this.context = ctx;
        this.platform = platform;
        this.androidWifiSource = androidWifiSource;
        this.androidBluetoothSource = androidBluetoothSource;

        listeners = new LinkedList<>();
        radioByType = new HashMap<>();
        receiversById = new HashMap<>();
        priorityListener = new PriorityListener();
    }

    /**
     * Make sure the radios are observed for their state changes.
     */
    @Override
    public RadioStatus initialize() {
        // Turns false if any type fails to take opportunistic priority. The loop still sets up the
        // remaining types.
        boolean success = true;
        boolean contributesBluetoothSource = false;
        PackageManager packageManager = context.getPackageManager();

        // WiFi is used only when the device reports the feature and a source was given.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI) && androidWifiSource != null) {
            logger.debug("device supports WiFi");
            radioByType.put(RadioType.RADIO_WIFI, androidWifiSource);
        }

        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && androidBluetoothSource != null) {
            logger.debug("device supports BLE");
            contributesBluetoothSource = true;
            radioByType.put(RadioType.RADIO_BLUETOOTH_LE, androidBluetoothSource);
            // iBeacon shares the Bluetooth source; its receiver id is the Bluetooth producer id plus one
            radioByType.put(RadioType.RADIO_IBEACON, androidBluetoothSource);
        }
        // Requested before the loop, because setRadioPriority returns RADIO_FAIL_PERMANENT while
        // the claim is not registered.
        claim = platform.requestClaim(5000, Priority.PRIORITY_OPPORTUNISTIC);
        radioEventHandler = new RadioEventHandler();
        // Registered for Measurement, so handleEvent sees both scan samples and producer events.
        radioEventHandler.register(platform.getEventBus(), Measurement.class);

        // initialize receiverList and set opportunistic priority to adjust priority to this
        for (Map.Entry<RadioType, RadioSource> entry : radioByType.entrySet()) {
            RadioType t = entry.getKey();
            RadioSource src = entry.getValue();
            // The -1 default never reaches a receiver, because a source of any other kind throws
            // below.
            long producerId = -1;
            RadioReceiver recv = null;
            RadioScanType type = RadioScanType.RADIO_PLATFORM_SCANS;
            String receiverName = ReceiverNames.getPlatformReceiverName();
            // The Bluetooth LE and iBeacon entries share one DeviceInfo, but each gets its own
            // receiver. For example, producer id 7 gives Bluetooth receiver 7 and iBeacon receiver
            // 8.
            if (contributesBluetoothSource && src instanceof DeviceInfo) {
                DeviceInfo source = (DeviceInfo) src;
                producerId = source.getProducerId();
                // Bluetooth and iBeacon receivers perform no scans of their own
                type = RadioScanType.RADIO_NO_SCANS;
                receiverName = ReceiverNames.getBluetoothReceiverName();
                if (t == RadioType.RADIO_IBEACON)
                    producerId++;
                // Sources start out ignoring claims, which matches the opportunistic priority
                // requested below.
                source.setIgnoreClaims(true);
            } else if (src instanceof TimeSource) {
                TimeSource source = (TimeSource) src;
                producerId = source.getProducerId();
                source.setIgnoreClaims(true);
            } else {
                // A source that is neither kind aborts initialize with an exception.
                throw new RuntimeException("unknown WifiSource added");
            }
            recv = new RadioReceiver();
            // The id is narrowed to int for the receiver, while the map key keeps the full long
            // that events carry.
            recv.setReceiverId((int) producerId);
            recv.setRadioType(t);
            recv.setScanType(type);
            recv.setReceiverName(receiverName);
            receiversById.put(producerId, recv);

            // On the first pass currentPriority is still null, so the equality check fails and
            // each type issues its own claim request.
            RadioStatus status = setRadioPriority(entry.getKey(), RadioPriority.RADIO_PRIORITY_OPPORTUNISTIC);
            if (status != RadioStatus.RADIO_OK) {
                logger.debug("failed to initialize type: {} with error code: {}", t, status);
                success = false;
            }
        }
        return success ? RadioStatus.RADIO_OK : RadioStatus.RADIO_FAIL_NOT_INITIALIZED;
    }

    /**
     * Add a listener to our list of observers. This listener will receive all updates from all known receivers.
     *
     * @param listener
     *            {@link IRadioProviderListener} the listener to add
     * @return success
     */
    @Override
    public RadioStatus addListener(IRadioProviderListener listener) {
        boolean success = false;
        // The listener is added and told of all known receivers under the same lock that event
        // delivery takes, so no event reaches it before its receiverAvailable calls.
        synchronized (listeners) {
            success = listeners.add(listener);

            for (Map.Entry<Long, RadioReceiver> entry : receiversById.entrySet()) {
                listener.receiverAvailable(entry.getValue());
            }
        }
        // LinkedList.add always returns true, so adding the same listener twice makes it receive
        // every event twice.
        return success ? RadioStatus.RADIO_OK : RadioStatus.RADIO_FAIL_PERMANENT;
    }

    /**
     * Removes the given listener.
     *
     * @param listener
     *            {@link IRadioProviderListener} the listener to remove
     * @return {@link RadioStatus#RADIO_FAIL_ILLEGAL_PARAMETER} if the listener was not registered
     */
    @Override
    public RadioStatus removeListener(IRadioProviderListener listener) {
        boolean successful = false;
        synchronized (listeners) {
            // Removes one occurrence, so a listener added twice stays registered once.
            successful = listeners.remove(listener);
        }
        if (!successful) {
            logger.error("Listener to be removed was not removed!");
            return RadioStatus.RADIO_FAIL_ILLEGAL_PARAMETER;
        } else {
            return RadioStatus.RADIO_OK;
        }
    }

    /**
     * @param type
     *            {@link RadioType} to set the priority for
     * @param priority
     *            the desired {@link RadioPriority}
     * @return the resulting Status
     */
    @Override
    public RadioStatus setRadioPriority(RadioType type, RadioPriority priority) {
        // Before initialize, or for a type the device lacks, the map has no entry.
        final RadioSource scanner = radioByType.get(type);
        if (scanner == null)
            return RadioStatus.RADIO_FAIL_NO_SUCH_RADIO;

        // Also stops requests once the claim has left the platform's reservations.
        if (!claim.isRegistered()) {
            return RadioStatus.RADIO_FAIL_PERMANENT;
        }
        // currentPriority is shared by all radio types and only changes in PriorityListener. A
        // repeated request made before that callback arrives issues another claim request, and so
        // does one for a type whose source does not yet obey claims as that priority asks.
        if (currentPriority == priority
                && scanner.isIgnoringClaims() == (priority == RadioPriority.RADIO_PRIORITY_OPPORTUNISTIC)) {
            // Example: currentPriority NORMAL and a request for NORMAL on WiFi whose source still
            // ignores claims gives true != false, so the call goes to the else branch and issues a
            // new request.
            logger.debug("equal priority: {} requested again for type: {}; doing nothing", priority, type);
            return RadioStatus.RADIO_OK;
        } else {
            // Only the opportunistic priority lets the source ignore claims.
            boolean ignoreClaims = priority == RadioPriority.RADIO_PRIORITY_OPPORTUNISTIC;
            // Both Bluetooth types share one source, so changing either flips the flag for the
            // other as well.
            if (type == RadioType.RADIO_BLUETOOTH_LE || type == RadioType.RADIO_IBEACON) {
                androidBluetoothSource.setIgnoreClaims(ignoreClaims);
            } else if (type == RadioType.RADIO_WIFI) {
                androidWifiSource.setIgnoreClaims(ignoreClaims);
            }
            final Priority claimPriority = toClaimPriority(priority);
            // The future is completed on Platform.priorityRequester's thread. directExecutor runs
            // priorityListener on that same thread.
            Futures.addCallback(claim.requestPriority(claimPriority), priorityListener, MoreExecutors.directExecutor());
        }
        // Returns OK while the grant is still pending. A failed request is only logged in
        // onFailure.
        return RadioStatus.RADIO_OK;
    }

    /**
     * Maps one to one. The default case throws, which covers a null priority.
     */
    private Priority toClaimPriority(RadioPriority priority) {
        switch (priority) {
        case RADIO_PRIORITY_HIGH:
            return Priority.PRIORITY_HIGH;
        case RADIO_PRIORITY_NORMAL:
            return Priority.PRIORITY_NORMAL;
        case RADIO_PRIORITY_OPPORTUNISTIC:
            return Priority.PRIORITY_OPPORTUNISTIC;
        default:
            throw new IllegalArgumentException("unknown RadioPriority: " + priority);
        }
    }

    /**
     * The three lowest claim priorities all collapse to opportunistic, so a granted BACKGROUND or
     * OFF is reported to listeners as RADIO_PRIORITY_OPPORTUNISTIC.
     */
    private RadioPriority toRadioPriority(Priority priority) {
        switch (priority) {
        case PRIORITY_HIGH:
            return RadioPriority.RADIO_PRIORITY_HIGH;
        case PRIORITY_NORMAL:
            return RadioPriority.RADIO_PRIORITY_NORMAL;
        case PRIORITY_OPPORTUNISTIC:
        case PRIORITY_BACKGROUND:
        case PRIORITY_OFF:
            return RadioPriority.RADIO_PRIORITY_OPPORTUNISTIC;
        default:
            throw new IllegalArgumentException("unknown Priority: " + priority);
        }
    }

    /**
     * A missing source shows as null instead of its flag.
     */
    public String describeState() {
        return "[currentPriority=" + currentPriority + ", androidWifiSource-ignoreClaims="
                + (androidWifiSource == null ? null : androidWifiSource.isIgnoringClaims())
                + ", androidBluetoothSource-ignoreClaims="
                + (androidBluetoothSource == null ? null : androidBluetoothSource.isIgnoringClaims())
                + "]";
    }

    /**
     * Clears the listeners, stops handling radio events, closes the claim and lets the sources obey claims again.
     */
    public void shutdown() {
        // Listeners still registered are logged and dropped, so none receives calls afterwards.
        synchronized (listeners) {
            if (listeners.size() > 0) {
                logger.error("{} listeners still registered!", listeners.size());
                listeners.clear();
            }
        }

        // Only logs. Shutdown goes on anyway, and also logs when no grant has ever arrived and
        // currentPriority is still null.
        if (currentPriority != RadioPriority.RADIO_PRIORITY_OPPORTUNISTIC) {
            logger.error("radio still running with a priority higher than opportunistic");
        }

        // Event handling stops first, so no listener call follows the claim being closed.
        radioEventHandler.clear();
        // Sets the claim to PRIORITY_OFF and releases it through the platform.
        claim.close();
        // Sources go back to obeying claims once this provider no longer holds one.
        if (androidBluetoothSource != null)
            androidBluetoothSource.setIgnoreClaims(false);
        if (androidWifiSource != null)
            androidWifiSource.setIgnoreClaims(false);
    }

    /** Handler for updated priorities */
    private class PriorityListener implements FutureCallback<Priority> {

        @Override
        public void onFailure(Throwable throwable) {
            // currentPriority keeps its previous value and listeners are not told.
            logger.error("priority request failed", throwable);
        }

        @Override
        public void onSuccess(Priority priority) {
            // One claim covers all types, so every receiver is reported with the same priority.
            // For example, 2 listeners and 3 receivers give 6 calls.
            currentPriority = toRadioPriority(priority);
            synchronized (listeners) {
                for (IRadioProviderListener listener : listeners) {
                    for (RadioReceiver receiver : receiversById.values()) {
                        logger.debug("calling receiverSwitchedRadioPriority");
                        listener.receiverSwitchedRadioPriority(currentPriority, receiver.getReceiverId());
                    }
                }
            }
        }
    }

    /** Handler for updated Scan data */
    private final class RadioEventHandler extends SampleCache<Measurement, PriorityMessage> {
        @Override
        public final boolean handleEvent(Measurement data) {
            // With no listeners the event is not handled, and no receiver lookup happens.
            synchronized (listeners) {
                if (listeners.isEmpty())
                    return false;
            }

            final long producerId = data.getProducerId();
            // Events from producer ids that initialize did not register are rejected.
            RadioReceiver receiver = receiversById.get(producerId);
            if (receiver == null) {
                logger.debug("unknown producerId: {}", producerId);
                return false;
            }

            if (data instanceof ScanSample) {
                final ScanSample sample = (ScanSample) data;
                RadioData radioData = new RadioData();
                // ssid and bssid are copied even when null.
                radioData.setSsid(sample.ssid);

                // iBeacon samples carry the Bluetooth producer id and are redirected to the
                // receiver at id + 1 that initialize created.
                if (sample.networkType == Networktype.IBEACON) {
                    receiver = receiversById.get(producerId + 1);
                }

                radioData.setBssid(sample.bssid);
                radioData.setRssi(sample.rssi);
                radioData.setTimestamp(sample.timestamp);
                synchronized (listeners) {
                    for (IRadioProviderListener listener : listeners) {
                        listener.gotData(radioData, receiver.getReceiverId());
                    }
                }
            } else if (data instanceof ProducerEvent) {
                final ProducerEvent event = (ProducerEvent) data;
                // Producer events always go to the receiver found by the event's own id, never to
                // the iBeacon one.
                switch (event.type) {
                case PRODUCER_ARRIVED:
                    synchronized (listeners) {
                        for (IRadioProviderListener listener : listeners) {
                            listener.receiverAvailable(receiver);
                        }
                    }
                    break;
                case PRODUCER_LEFT:
                    synchronized (listeners) {
                        for (IRadioProviderListener listener : listeners) {
                            listener.receiverUnavailable(receiver.getReceiverId());
                        }
                    }
                    break;
                case SCAN_FINISHED:
                    synchronized (listeners) {
                        for (IRadioProviderListener listener : listeners) {
                            listener.scanFinished(receiver.getReceiverId());
                        }
                    }
                    break;
                default:
                    // Other event types are reported as not handled.
                    return false;
                }
            }
            // A Measurement that is neither a sample nor a producer event also ends here and
            // counts as handled.
            return true;
        }
    }
}
