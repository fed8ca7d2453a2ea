package com.norlavik.radio;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
     * type matches the packet type.
     */
    @Override
    public boolean writePacket(Measurement packet, OutputStream out) throws IOException {
        // The envelope type follows the packet class, checked in this order.
        ScanMessages.Envelope.EnvelopeBuilder builder = ScanMessages.Envelope.newBuilder();
        if(packet instanceof ScanSample)
            builder.setType(ScanMessages.EnvelopeType.DATA);
        else if(packet instanceof ProducerEvent){
            builder.setType(ScanMessages.EnvelopeType.META_DATA);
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
        }
        // Cannot send other types than DATA, META_DATA, PRIORITY_META_DATA
        else {
            logger.warn("Can not send packet type. " + packet);
            return false;
        }
       // The envelope is written without a length prefix.
       builder.build().writeTo(out);
       return true;
    }

    @Override
    public List<? extends Measurement> getPendingPackets() {
        // Pending packets are taken from the platform, not from this writer.
        return Platform.INSTANCE.getPackets();
    }

}
