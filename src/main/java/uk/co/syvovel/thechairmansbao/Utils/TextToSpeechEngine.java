/*
 * Speaks a string by building a new TextToSpeech instance on every call, after stopping and
 * shutting down the previous one so that only the newest request plays. Speaking waits for the
 * engine's asynchronous init to succeed, which then sets the locale, a 0.9 speech rate and flush
 * mode. An optional ProgressListener is attached right after construction and again once init
 * succeeds. isPlaying and shutdown act on whichever instance was created last.
 */
package uk.co.syvovel.thechairmansbao.Utils;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * Speaks text through a fresh TextToSpeech instance, shutting down any previous one first.
 */
public class TextToSpeechEngine {

    // Progress listener is called when audio plays
    private ProgressListener progressListener;

    private final Context context;
    /**
     * Replaced on every speak call and null until the first one.
     */
    private TextToSpeech textToSpeech;

    public TextToSpeechEngine(Context context){
        this.context = context;
    }

    /**
     * Speaks using the default language, simplified Chinese
     * @param text to be spoken
     */
    public void speak(String text){
        // Cuts off any earlier utterance before a new engine is built, so two engines never talk
        // at once.
        shutdown();

        speakText(text, Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * Speaks text in the given locale
     * @param rawText to be spoken
     */
    public void speak(String rawText, Locale locale){
        shutdown();

        speakText(rawText, locale);
    }

    /**
     * The TextToSpeech constructor returns before init finishes, so the text and locale are
     * captured for the callback that does the speaking.
     */
    private void speakText(final String text, final Locale locale){
        final HashMap<String, String> params = new HashMap<> ();
        // Only the pre-Lollipop speak call reads this map; it gives the utterance an ID so
        // progress callbacks can fire.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");

        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            public void onInit(final int initStatus) {
                // On a failed init nothing is set or spoken, and no progress callback follows.
                if (initStatus == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(locale);
                    textToSpeech.setSpeechRate(0.9f);

                    if (progressListener != null) {
                        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                progressListener.onStart();
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                progressListener.onDone();
                            }

                            @Override
                            public void onError(String utteranceId) {
                                progressListener.onError(utteranceId);
                            }
                        });
                    }

                    // API 21 added the overload that takes a Bundle and an explicit utterance ID.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utteranceId");
                    } else {
                        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                    }
                } }
        });

        // Registered before init completes; the copy inside onInit re-registers it once the engine
        // is ready.
        if (progressListener != null) {
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    progressListener.onStart();
                }

                @Override
                public void onDone(String utteranceId) {
                    progressListener.onDone();
                }

                @Override
                public void onError(String utteranceId) {
                    progressListener.onError(utteranceId);
                }
            });
        }
    }

    public void setProgressListener(ProgressListener textToSpeechProgressListener){
        this.progressListener = textToSpeechProgressListener;
    }

    public boolean isPlaying(){
        // False before any speak call, and false while the latest instance is idle.
        return textToSpeech != null && textToSpeech.isSpeaking();
    }

    public void shutdown(){
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    /**
     * Callbacks for the progress of the spoken utterance
     */
    public interface ProgressListener {
        void onStart();
        void onDone();
        /**
         * Receives the engine's utterance ID: "utteranceId" on API 21 and above, "stringId" below.
         */
        void onError(String utteranceId);
    }
}
