/*
 * Protocol-buffer nano message carrying three int32 network fields numbered 1 to 3, which writeTo,
 * computeSerializedSize and mergeFrom keep in step. Fields at zero are neither written nor
 * counted, so a zero reads back as the default set by clear.
 */
package speech;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class NetworkState extends MessageNano
{
  public int state;
  public int networkType;
  public int subtype;

  public NetworkState()
  {
    clear();
  }

  public NetworkState clear() {
    this.state = 0;

    this.networkType = 0;

    this.subtype = 0;

    // -1 marks the cached serialized size as unknown, so it is recomputed.
    this.cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    if (this.state != 0) {
      output.writeInt32(1, this.state);
    }

    if (this.networkType != 0) {
      output.writeInt32(2, this.networkType);
    }

    if (this.subtype != 0) {
      output.writeInt32(3, this.subtype);
    }

    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize()
  {
    // Must skip the same zero fields as writeTo, or the reported size would not match the bytes
    // written.
    int size = super.computeSerializedSize();
    if (this.state != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(1, this.state);
    }

    if (this.networkType != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(2, this.networkType);
    }

    if (this.subtype != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(3, this.subtype);
    }

    return size;
  }

  @Override
  public NetworkState mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      // Each tag is the field number shifted left three bits plus wire type 0 (varint): 8, 16 and
      // 24 for fields 1, 2 and 3. Tag 0 means end of input.
      switch (tag) {
      case 0:
        return this;
      case 8:
        this.state = input.readInt32();
        break;
      case 16:
        this.networkType = input.readInt32();
        break;
      case 24:
        this.subtype = input.readInt32();
        break;
      default:
        // Unrecognized fields are skipped; a false result ends the message.
        if (WireFormatNano.parseUnknownField(input, tag))
          break;
        return this;
      }
    }
  }
}
