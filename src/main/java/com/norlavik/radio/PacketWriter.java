package com.norlavik.radio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.norlavik.event.Measurement;
import com.norlavik.event.PacketSerializer;
import com.norlavik.radio.protocol.ProducerEvent;
import com.norlavik.radio.protocol.PriorityMessage;
import com.norlavik.j.protocol.ScanMessages;
import com.norlavik.radio.protocol.ScanSample;

public class PacketWriter implements PacketSerializer {

    private final static Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Does not write back the PriorityMessage with producerId==0. Writes the remaining messages as an envelope whose
     * type matches the packet type, then the packet as the message that type names (ScanResult, ScanEvent or
     * ScanConfig), length-delimited.
     */
    @Override
    public boolean writePacket(Measurement packet, OutputStream out) throws IOException {
        // The envelope type follows the packet class, checked in this order.
        ScanMessages.Envelope.EnvelopeBuilder builder = ScanMessages.Envelope.newBuilder();
        GeneratedMessageLite scanMessage;
        if(packet instanceof ScanSample) {
            builder.setType(ScanMessages.EnvelopeType.DATA);
            scanMessage = toScanResult((ScanSample) packet);
        }
        else if(packet instanceof ProducerEvent){
            builder.setType(ScanMessages.EnvelopeType.META_DATA);
            scanMessage = toScanEvent((ProducerEvent) packet);
        }
        else if(packet instanceof PriorityMessage){
            PriorityMessage message = (PriorityMessage) packet;
            // Priority messages with producer id 0 are never written, and false tells the caller
            // nothing was sent.
            if(message.getProducerId() == 0){
                // discard it, see javadoc
                return false;
            }
            builder.setType(ScanMessages.EnvelopeType.PRIORITY_META_DATA);
            scanMessage = ScanMessages.ScanConfig.newBuilder().setPriority(message.priority).build();
        }
        // Cannot send other types than DATA, META_DATA, PRIORITY_META_DATA
        else {
            logger.warn("Can not send packet type. " + packet);
            return false;
        }
       // The envelope is written without a length prefix, the message after it with one.
       builder.build().writeTo(out);
       CodedOutputStream coded = CodedOutputStream.newInstance(out);
       coded.writeRawVarint32(scanMessage.getSerializedSize());
       scanMessage.writeTo(coded);
       coded.flush();
       return true;
    }

    /** The sample's level is its rssi, as Android's scan results give it. */
    private static ScanMessages.ScanResult toScanResult(ScanSample sample) {
        ScanMessages.ScanResult.ScanResultBuilder result = ScanMessages.ScanResult.newBuilder()
                .setTimestamp(sample.timestamp).setRssi(sample.rssi).setLevel(sample.rssi)
                .setFrequency(sample.frequency).setRadioType(ScanMessages.RadioType.valueOf(sample.networkType.name()));
        if (sample.ssid != null)
            result.setSsid(sample.ssid);
        if (sample.bssid != null)
            result.setBssid(sample.bssid);
        return result.build();
    }

    private static ScanMessages.ScanEvent toScanEvent(ProducerEvent event) {
        ScanMessages.ScanEvent.ScanEventBuilder result = ScanMessages.ScanEvent.newBuilder()
                .setType(ScanMessages.ScanEvent.EventType.valueOf(event.type.name())).setTimestamp(System.currentTimeMillis());
        if (event.getAddress() != null)
            result.setLabel(event.getAddress());
        return result.build();
    }

    @Override
    public List<? extends Measurement> getPendingPackets() {
        // Pending packets are taken from the platform, not from this writer.
        return Platform.INSTANCE.getPackets();
    }

}
