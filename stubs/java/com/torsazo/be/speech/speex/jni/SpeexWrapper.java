// Stand-in for the vendor's native Speex codec wrapper: hands on to Debian's libjspeex-java (org.xiph.speex).
package com.torsazo.be.speech.speex.jni;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * One Speex encoder or decoder, frame by frame. Encoding: the input frame is 16-bit PCM samples
 * (160 narrowband, 320 wideband) and the output frame is the encoded bytes of the given quality.
 * Decoding: the other way round.
 */
public class SpeexWrapper {
  private final SpeexWrapperMode mode;
  private final int samplesPerFrame;
  private final int bytesPerFrame;
  private SpeexEncoder encoder;
  private SpeexDecoder decoder;

  public SpeexWrapper(SpeexBand band, int quality, SpeexWrapperMode mode) {
    this.mode = mode;
    int rate = band == SpeexBand.WIDEBAND ? 16000 : 8000;
    SpeexEncoder sizer = new SpeexEncoder();
    sizer.init(band.swigValue(), quality, rate, 1);
    samplesPerFrame = sizer.getFrameSize();
    // A constant bit rate frame has the same size whatever it holds: encode one of silence.
    sizer.processData(new short[samplesPerFrame], 0, samplesPerFrame);
    bytesPerFrame = sizer.getProcessedDataByteSize();
    if (mode == SpeexWrapperMode.ENCODE) {
      encoder = new SpeexEncoder();
      encoder.init(band.swigValue(), quality, rate, 1);
    } else {
      decoder = new SpeexDecoder();
      decoder.init(band.swigValue(), rate, 1, false);
    }
  }

  public int GetInputFrameSize() {
    return mode == SpeexWrapperMode.ENCODE ? samplesPerFrame : bytesPerFrame;
  }

  public int GetOutputFrameSize() {
    return mode == SpeexWrapperMode.ENCODE ? bytesPerFrame : samplesPerFrame;
  }

  /**
   * Encodes the frame of little-endian 16-bit PCM that starts at sample {@code offset} of
   * {@code pcm} into {@code out}, which has room for {@code outLength} bytes (one output frame);
   * returns the number of bytes written.
   */
  public int Encode(byte[] pcm, byte[] out, int offset, int outLength) {
    encoder.processData(pcm, offset * 2, samplesPerFrame * 2);
    return encoder.getProcessedData(out, 0);
  }

  /**
   * Decodes one encoded frame of {@code length} bytes into {@code out} (one frame of samples).
   */
  public SpeexDecodingStatus Decode(byte[] in, int length, short[] out) {
    try {
      decoder.processData(in, 0, length);
    } catch (StreamCorruptedException e) {
      return SpeexDecodingStatus.ERROR;
    }
    decoder.getProcessedData(out, 0);
    return SpeexDecodingStatus.SUCCESS;
  }
}
