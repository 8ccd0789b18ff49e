/*
 * Holds the paths and options for one offline recognizer model, with DecoderResource and
 * ProcessorConfig nested as messages in fields 2 and 13. writeTo and computeSerializedSize check
 * each field under the same condition in the same field order, so the computed size always matches
 * the bytes written. mergeFrom overwrites each scalar field it meets and merges into a nested
 * message already held. An enclosing message prefixes this one with the size, so the two methods
 * must change together.
 */
package speech;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Nano protobuf message that configures one offline recognizer model; a null, zero or false field
 * is not written, and on decode a missing field reads as that default.
 */
public final class RecognizerConfig extends MessageNano
{
  public String modelPath;
  public DecoderResource decoderResource;
  public String wordsSymbPath;
  public String nnetType;
  public String nnetConfigPath;
  public String name;
  public String cmvnPath;
  public String vadConfigPath;
  public int decodeLevel;
  public boolean enableCache;
  public boolean enableRescore;
  public String confidenceModelPath;
  public ProcessorConfig processorConfig;

  public RecognizerConfig()
  {
    clear();
  }

  public RecognizerConfig clear() {
    this.modelPath = null;
    this.decoderResource = null;
    this.wordsSymbPath = null;
    this.nnetType = null;
    this.nnetConfigPath = null;
    this.name = null;
    this.cmvnPath = null;
    this.vadConfigPath = null;
    this.decodeLevel = 0;
    this.enableCache = false;
    this.enableRescore = false;
    this.confidenceModelPath = null;
    this.processorConfig = null;
    // -1 marks the cached size as not computed, so the next size query recomputes it after the
    // reset.
    this.cachedSize = -1;
    return this;
  }

  @Override
  public void writeTo(CodedOutputByteBufferNano output) throws IOException {
    if (this.modelPath != null) {
      output.writeString(1, this.modelPath);
    }
    if (this.decoderResource != null) {
      // The nested message is written length-delimited, its length taken from its own size
      // computation.
      output.writeMessage(2, this.decoderResource);
    }
    if (this.wordsSymbPath != null) {
      output.writeString(3, this.wordsSymbPath);
    }
    if (this.nnetType != null) {
      output.writeString(4, this.nnetType);
    }
    if (this.nnetConfigPath != null) {
      output.writeString(5, this.nnetConfigPath);
    }
    if (this.name != null) {
      output.writeString(6, this.name);
    }
    if (this.cmvnPath != null) {
      output.writeString(7, this.cmvnPath);
    }
    if (this.vadConfigPath != null) {
      output.writeString(8, this.vadConfigPath);
    }
    // A decodeLevel of 0 is not written and so cannot be told apart from an absent field; a
    // negative value takes ten varint bytes.
    if (this.decodeLevel != 0) {
      output.writeInt32(9, this.decodeLevel);
    }
    // The booleans are written only when true, so false reads back as the default.
    if (this.enableCache) {
      output.writeBool(10, this.enableCache);
    }
    if (this.enableRescore) {
      output.writeBool(11, this.enableRescore);
    }
    if (this.confidenceModelPath != null) {
      output.writeString(12, this.confidenceModelPath);
    }
    if (this.processorConfig != null) {
      output.writeMessage(13, this.processorConfig);
    }
    super.writeTo(output);
  }

  @Override
  protected int computeSerializedSize()
  {
    // Every condition below must match its twin in writeTo, or an enclosing message's length
    // prefix disagrees with the bytes written.
    int size = super.computeSerializedSize();
    if (this.modelPath != null) {
      size += CodedOutputByteBufferNano.computeStringSize(1, this.modelPath);
    }
    if (this.decoderResource != null) {
      size += CodedOutputByteBufferNano.computeMessageSize(2, this.decoderResource);
    }
    if (this.wordsSymbPath != null) {
      size += CodedOutputByteBufferNano.computeStringSize(3, this.wordsSymbPath);
    }
    if (this.nnetType != null) {
      size += CodedOutputByteBufferNano.computeStringSize(4, this.nnetType);
    }
    if (this.nnetConfigPath != null) {
      size += CodedOutputByteBufferNano.computeStringSize(5, this.nnetConfigPath);
    }
    if (this.name != null) {
      size += CodedOutputByteBufferNano.computeStringSize(6, this.name);
    }
    if (this.cmvnPath != null) {
      size += CodedOutputByteBufferNano.computeStringSize(7, this.cmvnPath);
    }
    if (this.vadConfigPath != null) {
      size += CodedOutputByteBufferNano.computeStringSize(8, this.vadConfigPath);
    }
    if (this.decodeLevel != 0) {
      size += CodedOutputByteBufferNano.computeInt32Size(9, this.decodeLevel);
    }
    if (this.enableCache) {
      size += CodedOutputByteBufferNano.computeBoolSize(10, this.enableCache);
    }
    if (this.enableRescore) {
      size += CodedOutputByteBufferNano.computeBoolSize(11, this.enableRescore);
    }
    if (this.confidenceModelPath != null) {
      size += CodedOutputByteBufferNano.computeStringSize(12, this.confidenceModelPath);
    }
    if (this.processorConfig != null) {
      size += CodedOutputByteBufferNano.computeMessageSize(13, this.processorConfig);
    }
    return size;
  }

  @Override
  public RecognizerConfig mergeFrom(CodedInputByteBufferNano input) throws IOException {
    while (true) {
      int tag = input.readTag();
      // Field n has tag 8n for the varint fields and 8n + 2 for the others; unknown fields are
      // skipped.
      switch (tag) {
      case 0:
        return this;
      case 10:
        // If a string field occurs more than once in the input, the last value read wins.
        this.modelPath = input.readString();
        break;
      // 18 is field 2 as a length-delimited value: 2 * 8 + 2.
      case 18:
        // A second occurrence of field 2 is merged into the message already held instead of
        // replacing it.
        if (this.decoderResource == null) {
          this.decoderResource = new DecoderResource();
        }
        input.readMessage(this.decoderResource);
        break;
      case 26:
        this.wordsSymbPath = input.readString();
        break;
      case 34:
        this.nnetType = input.readString();
        break;
      case 42:
        this.nnetConfigPath = input.readString();
        break;
      case 50:
        this.name = input.readString();
        break;
      case 58:
        this.cmvnPath = input.readString();
        break;
      case 66:
        this.vadConfigPath = input.readString();
        break;
      // 72 is field 9 as a varint: 9 * 8 + 0; 80 and 88 are fields 10 and 11 the same way.
      case 72:
        this.decodeLevel = input.readInt32();
        break;
      case 80:
        this.enableCache = input.readBool();
        break;
      case 88:
        this.enableRescore = input.readBool();
        break;
      // 98 is field 12 as a length-delimited value: 12 * 8 + 2.
      case 98:
        this.confidenceModelPath = input.readString();
        break;
      case 106:
        // Merging reuses the held ProcessorConfig, so names from a repeated field 13 are appended
        // to its list.
        if (this.processorConfig == null) {
          this.processorConfig = new ProcessorConfig();
        }
        input.readMessage(this.processorConfig);
        break;
      default:
        // parseUnknownField returns false on an end-group tag, which ends this message's decoding.
        if (WireFormatNano.parseUnknownField(input, tag))
          break;
        return this;
      }
    }
  }
}
