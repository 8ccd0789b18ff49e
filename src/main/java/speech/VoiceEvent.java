/*
 * Protocol-buffer nano message for one timestamped voice event with a type, a code and an optional
 * byte payload. writeTo and computeSerializedSize follow the same rules: the three numeric fields
 * are written even when zero, and the payload only when non-empty. mergeFrom keeps type and code
 * only when they fall inside their accepted ranges.
 */
package speech;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

public final class VoiceEvent extends MessageNano
{
  /**
   * Shared zero-length array, created on first use under the library's lazy-init lock; the double
   * check avoids taking the lock once it is set.
   */
  private static volatile VoiceEvent[] _emptyArray;
  public int type;
  public long timestampMs;
  public int code;
  public byte[] payload;

  public static VoiceEvent[] emptyArray()
  {
    if (_emptyArray == null) {
      synchronized (InternalNano.LAZY_INIT_LOCK) {
        if (_emptyArray == null) {
          _emptyArray = new VoiceEvent[0];
        }
      }
    }
    return _emptyArray;
  }

  public VoiceEvent()
  {
    clear();
  }

  public VoiceEvent clear()
  {
    this.type = 0;

    this.timestampMs = 0L;

    this.code = 0;

    // The empty payload is the marker that writeTo and computeSerializedSize use to leave field 4
    // out.
    this.payload = WireFormatNano.EMPTY_BYTES;

    this.cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    output.writeInt32(1, this.type);

    output.writeInt64(2, this.timestampMs);

    output.writeInt32(3, this.code);

    // Arrays.equals compares contents, so any zero-length payload is left out, not only the shared
    // empty array.
    if (!Arrays.equals(this.payload, WireFormatNano.EMPTY_BYTES)) {
      output.writeBytes(4, this.payload);
    }
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize()
  {
    int size = super.computeSerializedSize();

    size += CodedOutputByteBufferNano.computeInt32Size(1, this.type);

    size += CodedOutputByteBufferNano.computeInt64Size(2, this.timestampMs);

    size += CodedOutputByteBufferNano.computeInt32Size(3, this.code);

    if (!Arrays.equals(this.payload, WireFormatNano.EMPTY_BYTES)) {
      size += CodedOutputByteBufferNano.computeBytesSize(4, this.payload);
    }

    return size;
  }

  @Override
  public VoiceEvent mergeFrom(CodedInputByteBufferNano input) throws IOException
  {
    while (true) {
      int tag = input.readTag();
      switch (tag) {
      case 0:
        return this;
      case 8:
        int value = input.readInt32();
        // Accepts 0 to 8; any other value is read and dropped, so type keeps what it held before
        // (a 9 leaves the earlier type).
        switch (value) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
          this.type = value;
        }

        break;
      case 16:
        this.timestampMs = input.readInt64();
        break;
      case 24:
        value = input.readInt32();
        // Codes 0 to 20 are kept; other values are consumed and ignored in the same way as
        // out-of-range types.
        switch (value) {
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
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
          this.code = value;
        }

        break;
      // 34 is field 4 with wire type 2, a length-delimited byte string.
      case 34:
        this.payload = input.readBytes();
        break;
      default:
        if (WireFormatNano.parseUnknownField(input, tag))
          break;
        return this;
      }
    }
  }
}
