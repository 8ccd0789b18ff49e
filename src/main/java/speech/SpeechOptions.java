/*
 * Protocol buffer nano message with nine fields, numbered 1 to 9, built on MessageNano. writeTo
 * and computeSerializedSize encode the same fields under the same conditions, and the base class
 * caches the size, which reset invalidates by setting cachedSize to -1. readFields, also reached
 * through mergeFrom, decodes tags until the input ends and merges into the current field values
 * without clearing them first.
 */
package speech;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class SpeechOptions extends MessageNano {
    public int id;
    public int kind;
    /**
     * Repeated field 3; null elements are skipped both when writing and when sizing.
     */
    public VoiceEvent[] items;
    /**
     * Encoded as sint64, the zigzag form, so small negative values stay short on the wire; length
     * uses the same encoding.
     */
    public long offset;
    public long length;
    public NetworkState head;
    public NetworkState tail;
    public boolean enabled;
    public int flags;
    
    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano codedInputByteBufferNano) throws IOException {
        return readFields(codedInputByteBufferNano);
    }
    
    public SpeechOptions() {
        reset();
    }
    
    /**
     * Returns this for chaining; cachedSize of -1 forces the next size query to recompute.
     */
    public SpeechOptions reset() {
        id = 0;
        kind = 0;
        items = VoiceEvent.emptyArray();
        offset = 0;
        length = 0;
        head = null;
        tail = null;
        enabled = false;
        flags = 0;
        cachedSize = -1;
        return this;
    }
    
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Field 1 is written even when id is 0, so every encoded message carries at least this
        // field; computeSerializedSize counts it the same way.
        output.writeInt32(1, id);
        if (kind != 0)
            output.writeInt32(2, kind);
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                VoiceEvent element = items[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        if (offset != 0)
            output.writeSInt64(4, offset);
        if (length != 0)
            output.writeSInt64(5, length);
        if (head != null)
            output.writeMessage(6, head);
        if (tail != null)
            output.writeMessage(7, tail);
        if (enabled)
            output.writeBool(8, enabled);
        if (flags != 0)
            output.writeInt32(9, flags);
        super.writeTo(output);
    }
    
    @Override
    protected int computeSerializedSize() {
        // Every condition here must match writeTo; a mismatch would make the cached size disagree
        // with the bytes actually written.
        int size = super.computeSerializedSize();
        
        size += CodedOutputByteBufferNano.computeInt32Size(1, id);
        if (kind != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, kind);
        }
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                VoiceEvent element = items[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        if (offset != 0) {
            size += CodedOutputByteBufferNano.computeSInt64Size(4, offset);
        }
        if (length != 0) {
            size += CodedOutputByteBufferNano.computeSInt64Size(5, length);
        }
        if (head != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(6, head);
        }
        if (tail != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(7, tail);
        }
        if (enabled) {
            size += CodedOutputByteBufferNano.computeBoolSize(8, enabled);
        }
        if (flags != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(9, flags);
        }
        return size;
    }
    
    public SpeechOptions readFields(CodedInputByteBufferNano codedInputByteBufferNano) throws IOException {
        while (true) {
            // A tag is the field number shifted left three bits plus the wire type: 8 is field 1
            // as a varint, 26 is field 3 length-delimited (3 << 3 | 2), and 50 and 58 are fields 6
            // and 7 as embedded messages. readTag returns 0 at the end of input.
            int tag = codedInputByteBufferNano.readTag();
            switch (tag) {
                case 0:
                    // Leaves only the switch; the break after the switch then ends the loop, which
                    // every case ending in continue skips.
                    break;
                
                case 8:
                    id = codedInputByteBufferNano.readInt32();
                    continue;
                
                case 16:
                    int val = codedInputByteBufferNano.readInt32();
                    // values outside the known enum range are ignored
                    switch (val) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            // An out-of-range value such as 13 leaves kind at its previous value
                            // rather than resetting it to 0.
                            kind = val;
                            break;
                        default:
                            break;
                    }
                    continue;
                
                case 26:
                    // Counts the consecutive field 3 entries starting at this one, then rewinds,
                    // so the array grows once for the whole run; existing items are kept and new
                    // ones appended.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(
                            codedInputByteBufferNano, 26);
                    int i = items == null ? 0 : items.length;
                    VoiceEvent[] newItems = new VoiceEvent[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(items, 0, newItems, 0, i);
                    }
                    // Between elements the next tag, known to be 26, is consumed by hand; the last
                    // element is read after the loop so its following tag is left for readTag at
                    // the loop top. Example: 2 stored items and a run of 3 give a length-5 array,
                    // with indices 2 and 3 read here and 4 below.
                    for (; i < newItems.length - 1; i++) {
                        newItems[i] = new VoiceEvent();
                        codedInputByteBufferNano.readMessage(newItems[i]);
                        codedInputByteBufferNano.readTag();
                    }
                    newItems[i] = new VoiceEvent();
                    codedInputByteBufferNano.readMessage(newItems[i]);
                    items = newItems;
                    continue;
                
                case 32:
                    offset = codedInputByteBufferNano.readSInt64();
                    continue;
                
                case 40:
                    length = codedInputByteBufferNano.readSInt64();
                    continue;
                
                case 50:
                    // An existing head is reused, so repeated occurrences merge into one message
                    // instead of replacing it; tail works the same way.
                    if (head == null) {
                        head = new NetworkState();
                    }
                    codedInputByteBufferNano.readMessage(head);
                    continue;
                
                case 58:
                    if (tail == null) {
                        tail = new NetworkState();
                    }
                    codedInputByteBufferNano.readMessage(tail);
                    continue;
                
                case 64:
                    enabled = codedInputByteBufferNano.readBool();
                    continue;
                
                case 72:
                    int value = codedInputByteBufferNano.readInt32();
                    // Only 0 to 3 are accepted for flags; other values are dropped as with kind.
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            flags = value;
                            break;
                        default:
                            break;
                    }
                    continue;
                
                default:
                    // Skips a field with an unrecognized tag; false means an end-group tag was
                    // met, which ends parsing.
                    if (!WireFormatNano.parseUnknownField(codedInputByteBufferNano, tag)) {
                        break;
                    }
                    continue;
            }
            break;
        }
        return this;
    }
}
