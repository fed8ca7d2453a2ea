package com.norlavik.radio;

import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.collect.ConcurrentHashMultiset;
import com.norlavik.event.EventBus;
import com.norlavik.event.Measurement;
import com.norlavik.event.SampleCache;
import com.norlavik.radio.protocol.ProducerEvent;
import com.norlavik.radio.protocol.PriorityMessage;

/**
 * Transforms MAC addresses to device names, and maintains the set of producers (i.e. beacons) that are currently
 * active, see {@link #getActiveDevices()}.
 */
public class ProducerRegistry {

    private final static Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /** a threadsafe list of all name translators */
    private final CopyOnWriteArrayList<NameTranslator> translators = new CopyOnWriteArrayList<>();
    /** a threadsafe list of all listeners ready to be informed upon an updated list of active devices */
    private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    /** the current set of active devices */
    private ConcurrentHashMultiset<String> activeDevices = ConcurrentHashMultiset.create();
    /** handler for producer events */
    private final ProducerEventHandler eventHandler = new ProducerEventHandler();



    ProducerRegistry(EventBus<Measurement, PriorityMessage> registry) {
        // Only ProducerEvent is registered, which the unchecked cast in handleEvent relies on.
        eventHandler.register(registry, ProducerEvent.class);
    }


    /**
     * Adds a listener to be informed whenever the set of active devices changes.
     * 
     * @param listener
     *            the listener to add
     */
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener added by {@link #addChangeListener(ChangeListener)}.
     * 
     * @param listener
     *            the listener to remove
     */
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds a translator, asked by {@link #translate(String)} after those added before it.
     * 
     * @param translator
     *            the translator to add
     */
    public void addNameTranslator(NameTranslator translator) {
        translators.add(translator);
    }

    /**
     * Removes a translator added by {@link #addNameTranslator(NameTranslator)}.
     * 
     * @param translator
     *            the translator to remove
     */
    public void removeNameTranslator(NameTranslator translator) {
        translators.remove(translator);
    }


    /**
     * Transforms a MAC address into a human readable name, or returns the address itself if no translator knows it.
     * 
     * @param address
     *            the MAC address to translate
     * @return the human readable name
     */
    public String translate(String address) {
        // Translators are asked in list order and the first non-null name wins. If no translator
        // knows the address, the raw address is returned unchanged.
        String logicalName = null;
        for (NameTranslator translator : translators) {
            logicalName = translator.translate(address);
            if (logicalName != null)
                return logicalName;
        }
        return logicalName != null ? logicalName : address;
    }


    /**
     * Call all listeners and inform them about having a new list of active beacons.
     */
    private void notifyListeners() {
        for (ChangeListener listener : listeners) {
            listener.onChange();
        }
    }

    /**
     * Returns the set of active devices' addresses.
     * 
     * @return the latest set of active beacons
     */
    public ConcurrentHashMultiset<String> getActiveDevices() {
    	return activeDevices;
    }


    final class ProducerEventHandler extends SampleCache{

        private ProducerRegistry owner = ProducerRegistry.this;

        /**
         * Tracks arriving and leaving producers and notifies the listeners when the set of active devices changes.
         */
        @Override
        public final boolean handleEvent(Measurement d) {
            ProducerEvent event = (ProducerEvent) d;
            String address = event.getAddress();
    
            switch (event.type) {
            case PRODUCER_ARRIVED:
                // Checked before adding, so listeners are notified only on the first arrival. A
                // repeated arrival still returns true but notifies no one.
                boolean existed = owner.getActiveDevices().contains(address);
                owner.getActiveDevices().add(address);
    
                if (!existed) {
                    owner.notifyListeners();
                    return true;
                }
                break;
            case PRODUCER_LEFT:
                // A leave event may carry no address. It is then resolved from the producer id
                // through the platform.
                if (address == null)
                    address = Platform.INSTANCE.getDeviceName(event.getProducerId());
                if (!owner.getActiveDevices().remove(address)){
                    logger.warn("PRODUCER_LEFT for device that should not be there.");
                }
                // Listeners are notified only when the address is no longer contained after the
                // removal.
                if (!owner.getActiveDevices().contains(address)){
                    owner.notifyListeners();
                    return true;
                }
                break;
            // Event types other than arrival and leave are not handled and report false.
            default:
                return false;
            }
            return true;
        }

    }
}
