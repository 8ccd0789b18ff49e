/*
 * Holds an ordered list of processor names and carries it as repeated string field 1 in the
 * protobuf wire format. clear resets the list to empty and drops the cached size. writeTo and
 * computeSerializedSize skip null entries in the same way. mergeFrom appends decoded names to the
 * ones already held.
 */
package speech;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Nano protobuf message listing the semantic processors run on a recognizer's result, in order;
 * null entries are not written.
 */
public final class ProcessorConfig extends MessageNano
{
  public String[] processors;

  public ProcessorConfig()
  {
    clear();
  }

  public ProcessorConfig clear() {
    this.processors = WireFormatNano.EMPTY_STRING_ARRAY;

    // -1 marks the cached size as not computed, so the next size query calls computeSerializedSize
    // again.
    this.cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    for (String processor : this.processors) {
      if (processor != null) {
        output.writeString(1, processor);
      }
    }

    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize()
  {
    int size = super.computeSerializedSize();
    // The null test matches writeTo's, so the size counted equals the bytes written.
    for (String processor : this.processors) {
      if (processor != null) {
        size += CodedOutputByteBufferNano.computeStringSize(1, processor);
      }
    }

    return size;
  }

  @Override
  public ProcessorConfig mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      // Tag 10 is the repeated field 1; each run of it is appended to the entries read so far.
      switch (tag) {
      case 0:
        return this;
      case 10: {
        // count is the number of tag-10 strings that follow back to back; the loop reads the tag
        // after each string but the last, and the tag after the last is left for the outer
        // readTag. With 1 name held and 2 incoming, grown has 3 slots: slot 1 is filled in the
        // loop and slot 2 after it.
        int count = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
        int i = this.processors.length;
        String[] grown = new String[i + count];
        System.arraycopy(this.processors, 0, grown, 0, i);
        for (; i < grown.length - 1; i++) {
          grown[i] = input.readString();
          input.readTag();
        }
        grown[i] = input.readString();
        this.processors = grown;
        break;
      }
      default:
        if (WireFormatNano.parseUnknownField(input, tag))
          break;
        return this;
      }
    }
  }
}
