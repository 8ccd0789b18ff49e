/*
 * Nano protobuf message with three optional string fields: 1 resourceType, 2 graphPath, 3
 * modelPath. writeTo and computeSerializedSize must skip exactly the same null fields, so the size
 * that is computed and cached matches the bytes that are written. mergeFrom reads tags until 0 and
 * fills the matching fields.
 */
package speech;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Nano protobuf message naming the decoding graph of a recognizer model; a null field is not
 * written, and on decode a missing field reads as null.
 */
public final class DecoderResource extends MessageNano
{
  public String resourceType;
  public String graphPath;
  public String modelPath;

  public DecoderResource()
  {
    // Starts from the cleared state, with every field null and the size unknown.
    clear();
  }

  public DecoderResource clear() {
    this.resourceType = null;

    this.graphPath = null;

    this.modelPath = null;

    // -1 marks the cached size as stale, so the next getSerializedSize recomputes it.
    this.cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    if (this.resourceType != null) {
      output.writeString(1, this.resourceType);
    }

    if (this.graphPath != null) {
      output.writeString(2, this.graphPath);
    }

    if (this.modelPath != null) {
      output.writeString(3, this.modelPath);
    }

    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize()
  {
    int size = super.computeSerializedSize();
    if (this.resourceType != null) {
      // Each present string costs a tag byte, a length varint and its UTF-8 bytes; for example,
      // "hclg" in field 1 takes 1 + 1 + 4 = 6 bytes.
      size += CodedOutputByteBufferNano.computeStringSize(1, this.resourceType);
    }

    if (this.graphPath != null) {
      size += CodedOutputByteBufferNano.computeStringSize(2, this.graphPath);
    }

    if (this.modelPath != null) {
      size += CodedOutputByteBufferNano.computeStringSize(3, this.modelPath);
    }

    return size;
  }

  @Override
  public DecoderResource mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      // Tags 10, 18 and 26 are the length-delimited fields 1 to 3; unknown fields are skipped.
      switch (tag) {
      case 0:
        // Tag 0 means the input is exhausted.
        return this;
      // Field number shifted left by three, joined with wire type 2: (1 << 3) | 2 = 10, and
      // likewise 18 and 26.
      case 10:
        // If a tag repeats, the later value overwrites the earlier one.
        this.resourceType = input.readString();
        break;
      case 18:
        this.graphPath = input.readString();
        break;
      case 26:
        this.modelPath = input.readString();
        break;
      default:
        // parseUnknownField returns false on an end-group tag, which ends this message.
        if (WireFormatNano.parseUnknownField(input, tag))
          break;
        return this;
      }
    }
  }
}
