/*
 * Runs one offline recognition session over a native SpeechRecognizer and reports to the callback
 * in RecognizerParams. start, writeAudio, stop and cancel only queue tasks on a single worker
 * thread, so they run in call order. The native recognizer reports silence and partial results
 * back through the listener methods. On stop, the final transcript goes through ActionParser,
 * ActionFactory and a ResultBuilder, and the callback receives the final transcription and then
 * the result JSON.
 */
package speech;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.be.speech.speex.jni.SpeexBand;
import com.torsazo.be.speech.speex.jni.SpeexWrapper;
import com.torsazo.be.speech.speex.jni.SpeexWrapperMode;
import com.torsazo.speech.RecognizerParams;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OfflineRecognizer  implements SpeechRecognizer.RecognizerListener, RecognitionControl {
        private final String logTag;
        ExecutorService executor;
        /**
         * Set only for Speex-encoded input; cleared when the session ends.
         */
        private SpeexWrapper decoder;
        /**
         * True from a started decode until it finishes or is cancelled; every queued task checks
         * it.
         */
        private volatile boolean running;
        /**
         * Set by cancel and never reset, so after a cancel no final result, silence or partial
         * result reaches the callback.
         */
        private volatile boolean cancelled;
        private SpeechRecognizer recognizer;
        private ActionParser resultProcessor;
        private boolean confidenceEnabled;
        private RecognizerParams params;
        private boolean silenceDetectionEnabled;
        private boolean endlessStreaming;

        /**
         * The recognizer's language comes from recognizerName. A factory with no model for it
         * returns null, and the checks below then throw NullPointerException; a missing callback
         * fails the same way.
         */
        public OfflineRecognizer(RecognizerFactory recognizerFactory, RecognizerParams recognizerParams) {
            this.logTag = "[SpeechSDK]" + this.hashCode() + "OfflineRecognizer";
            // One thread that ends once idle for a minute, so a finished session leaves none behind.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            pool.allowCoreThreadTimeOut(true);
            this.executor = pool;
            this.decoder = null;
            this.running = false;
            this.cancelled = false;
            this.recognizer = null;
            this.resultProcessor = null;
            this.confidenceEnabled = true;
            this.params = null;
            this.silenceDetectionEnabled = true;
            this.endlessStreaming = false;
            Logger.info(this.logTag, "TorsazoOfflineAsrRecognizer");
            this.recognizer = recognizerFactory.createRecognizer(this, recognizerParams.recognizerName);
            this.resultProcessor = recognizerFactory.createResultProcessor();
            this.params = recognizerParams;
            this.silenceDetectionEnabled = this.params.silenceDetection;
            this.endlessStreaming = this.params.endlessStreaming;
            // With encoded set, audio arrives Speex-encoded and is decoded frame by frame.
            if(recognizerParams.encoded) {
                // A bandMode of "wb" selects wideband; any other value selects narrowband.
                this.decoder = new SpeexWrapper(recognizerParams.bandMode.equals("wb")?SpeexBand.WIDEBAND:SpeexBand.NARROWBAND, recognizerParams.quality, SpeexWrapperMode.DECODE);
                Logger.info(this.logTag, "new Decoder " + recognizerParams.bandMode + " mQuality " + recognizerParams.quality + " input " + this.decoder.GetInputFrameSize() + " mOutput " + this.decoder.GetOutputFrameSize());
            }

            Preconditions.checkNotNull(this.params.callback, "Starting recognizer with no callback");
            Preconditions.checkNotNull(this.recognizer, "C++ speech recognizer is not available");
            Preconditions.checkNotNull(this.resultProcessor, "TorsazoOfflineAsrResultProcessor is null");
        }

        /**
         * Options must be set before startDecoding, so they are applied first in the same task,
         * and a second start while running does nothing. Confidence is always enabled, since
         * confidenceEnabled is never set to false.
         */
        @Override
        public void start() {
            Logger.info(this.logTag, "start");
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    if(!OfflineRecognizer.this.running) {
                        if(!OfflineRecognizer.this.silenceDetectionEnabled) {
                            Logger.info(OfflineRecognizer.this.logTag, "Disable silence detection!");
                            OfflineRecognizer.this.recognizer.disableSilenceDetection();
                        }

                        if(OfflineRecognizer.this.endlessStreaming) {
                            Logger.info(OfflineRecognizer.this.logTag, "Enable endless streaming!");
                            OfflineRecognizer.this.recognizer.enableEndlessStreaming();
                        }

                        if(OfflineRecognizer.this.confidenceEnabled) {
                            OfflineRecognizer.this.recognizer.enableConfidence();
                        }

                        OfflineRecognizer.this.recognizer.startDecoding();
                        OfflineRecognizer.this.running = true;
                    }

                }
            });
        }

        /**
         * The buffer is copied at once, so the caller may reuse it before the task runs. Audio is
         * dropped when running is false: if it was queued before start's task, or after stop or
         * cancel has run. Encoded input must be whole frames. If GetInputFrameSize() were 20, a
         * 60-byte buffer would decode as three frames sent in order. A 50-byte buffer would throw
         * inside the task, where submit keeps the exception in a Future that is never read. The
         * dump receives the bytes as they arrived.
         */
        @Override
        public void writeAudio(byte[] buffer) {
            final byte[] copy = Arrays.copyOf(buffer, buffer.length);
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    if(OfflineRecognizer.this.running && copy != null && copy.length > 0) {
                        int counter;
                        int i;
                        if(OfflineRecognizer.this.decoder != null) {
                            if(copy.length % OfflineRecognizer.this.decoder.GetInputFrameSize() != 0) {
                                throw new RuntimeException("Input encoded audio data size must be multiple of " + OfflineRecognizer.this.decoder.GetInputFrameSize() + " now it is " + copy.length);
                            }

                            short[] pcmFrame = new short[OfflineRecognizer.this.decoder.GetOutputFrameSize()];
                            byte[] input = new byte[OfflineRecognizer.this.decoder.GetInputFrameSize()];
                            counter = copy.length / OfflineRecognizer.this.decoder.GetInputFrameSize();

                            for(i = 0; i < counter; ++i) {
                                System.arraycopy(copy, i * OfflineRecognizer.this.decoder.GetInputFrameSize(), input, 0, input.length);
                                OfflineRecognizer.this.decoder.Decode(input, input.length, pcmFrame);
                                OfflineRecognizer.this.recognizer.sendShortFrames(pcmFrame);
                            }
                        } else {
                            OfflineRecognizer.this.recognizer.sendByteFrames(copy);
                        }

                        AudioUtils.dumpAudio(copy, "offline", OfflineRecognizer.this.params.encoded, OfflineRecognizer.this.params.quality, false);
                    }

                }
            });
        }

        /**
         * Finishes decoding on the worker after any audio already queued, then parses and reports
         * the result unless the session was cancelled. If cancel came first, the recognizer is
         * still released but nothing is reported.
         */
        @Override
        public void stop() {
            Logger.info(this.logTag, "stop");
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    if(OfflineRecognizer.this.running) {
                        String rawResult = OfflineRecognizer.this.finishRecognition();
                        if(!OfflineRecognizer.this.cancelled) {
                            OfflineRecognizer.this.processFinalTranscript(rawResult);
                            OfflineRecognizer.this.running = false;
                            if(OfflineRecognizer.this.decoder != null) {
                                OfflineRecognizer.this.decoder = null;
                            }
                        }

                    }
                }
            });
        }

        /**
         * cancelled is set on the caller's thread, so silence and partial callbacks stop at once
         * and a queued stop reports nothing. Interrupting here also breaks off a decode call
         * already running on the worker. The queued task then cancels, releases and calls onCancel
         * only if the session is still running, so a cancel after stop has finished produces no
         * onCancel.
         */
        @Override
        public void cancel() {
            Logger.info(this.logTag, "cancel");
            this.cancelled = true;
            // The executor releases the recognizer under this monitor too, so running here means
            // it is still there.
            synchronized (this) {
                if(this.running) {
                    this.recognizer.interruptDecoding();
                }
            }

            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    if(OfflineRecognizer.this.running) {
                        OfflineRecognizer.this.recognizer.interruptDecoding();
                        OfflineRecognizer.this.releaseRecognizer();
                        OfflineRecognizer.this.params.callback.onCancel();
                        OfflineRecognizer.this.running = false;
                        if(OfflineRecognizer.this.decoder != null) {
                            OfflineRecognizer.this.decoder = null;
                        }
                    }

                }
            });
        }

        /**
         * The native recognizer calls this; it reports silence and then queues stop, which runs
         * after any audio already queued.
         */
        @Override
        public void onSilenceDetected(int offset_ms) {
            Logger.info(this.logTag, "OnSilenceDetected");
            if(!this.cancelled) {
                this.params.callback.onSilence();
                this.stop();
            }

        }

        @Override
        public void onShortPauseDetected(int offset_ms) {
            Logger.info(this.logTag, "Currently we don\'t pop back OnShortPauseDetected through callback");
        }

        /**
         * Partial transcriptions are forwarded only in endless streaming mode; the fake partial
         * result is only logged.
         */
        @Override
        public void onPartialResult(String partial_result, String fake_partial_result) {
            Logger.info(this.logTag, "OnPartialResult partial_result: " + partial_result + " fake_partial_result: " + fake_partial_result);
            if(this.endlessStreaming && !this.cancelled) {
                this.params.callback.onPartialTranscription(partial_result);
            }

        }

        /**
         * A negative confidence turns the transcript into an empty string, which is still passed
         * on for parsing. The recognizer is released under the monitor that cancel holds while
         * interrupting, so cancel never reaches a released recognizer.
         */
        private String finishRecognition() {
            String result = this.recognizer.finishDecoding();
            float confidence = this.recognizer.getConfidence();
            Logger.debug(this.logTag, "Final result " + result + " Confidence: " + confidence);
            if(confidence < 0.0F) {
                result = "";
            }

            synchronized (this) {
                this.recognizer.release();
                this.recognizer = null;
                this.running = false;
            }
            if(this.decoder != null) {
                this.decoder = null;
            }

            return result;
        }

        /**
         * Used on cancel: it cancels decoding instead of finishing it, then releases the same way
         * as finishRecognition.
         */
        private void releaseRecognizer() {
            this.recognizer.cancelDecoding();
            synchronized (this) {
                this.recognizer.release();
                this.recognizer = null;
                this.running = false;
            }
            if(this.decoder != null) {
                this.decoder = null;
            }

        }

        /**
         * parseAction yields code, query and param; a null result, or no ActionHandler for them,
         * reports error 4. On success, the handler's query rather than the raw transcript is
         * reported as the final transcription, before the result JSON. It is also tracked as an
         * offline query event when an event builder is available.
         */
        private void processFinalTranscript(String finalTranscript) {
            Logger.debug(this.logTag, "Process mFinalTranscript: " + finalTranscript);
            JSONObject resultObject = this.resultProcessor.parseAction(finalTranscript);
            if(resultObject != null) {
                ActionCodeType code = (ActionCodeType) resultObject.get("code");
                String text = resultObject.getString("query");
                String params = resultObject.getString("param");
                ActionHandler actionHandler = ActionFactory.createAction(code, params, text);
                if(actionHandler != null) {
                    ResultBuilder resultBuilder = ResultBuilderFactory.create(actionHandler);
                    String query = (String) actionHandler.analyze("get_query");
                    this.notifyFinal(query);
                    this.notifyResult(resultBuilder.buildResult());
                    Logger.debug(this.logTag, resultBuilder.buildResult());
                    EventProperties eventProperties = new EventProperties();
                    eventProperties.put("key_offline_query", query);
                    TrackEvent.TrackBuilderFactory eventBuilder = LogTrackHelper.createEvent();
                    if(eventBuilder != null) {
                        eventBuilder.toSimpleBuilder().setKey("key_offline_query").setExtraProperties(eventProperties).track();
                    }
                } else {
                    this.notifyError(4);
                    Logger.error("error", "4");
                }
            } else {
                this.notifyError(4);
            }

        }

        private void notifyResult(String json) {
            Logger.info(this.logTag, "[OFFLINE RESULT] " + json);
            this.params.callback.onResult(json);
        }

        private void notifyFinal(String result) {
            Logger.info(this.logTag, "[OFFLINE FINAL] " + result);
            this.params.callback.onFinalTranscription(result);
        }

        private void notifyError(int errorCode) {
            Logger.info(this.logTag, "[OFFLINE ERROR] " + errorCode);
            this.params.callback.onError(errorCode);
        }
}
