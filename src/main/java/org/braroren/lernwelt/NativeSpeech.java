/*
 * Wraps the Android TextToSpeech engine behind callback-style requests that answer with JSON
 * records carrying the caller's id, an ok flag and the provider name. Every public call posts its
 * work to the main looper, so the engine, readiness flags, epoch counter, waiting callbacks and
 * the single active utterance are only touched on that thread. availability and speak both go
 * through ensureReady, which creates the engine lazily and queues waiters until it reports back.
 * speak then picks an installed local voice, takes transient audio focus and feeds the text in
 * chunks through next, driven by the listener's onDone, and every started utterance ends in
 * finish.
 */
package org.braroren.lernwelt;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeSpeech {
    /**
     * Reported as the provider of every record and used as the prefix of every voice URI.
     */
    private static final String PROVIDER = "android-tts";

    /**
     * State of the one utterance in progress; offset and end delimit the chunk currently handed to
     * the engine, and internalId ties listener callbacks to that chunk.
     */
    private static final class Active {
        final String id;
        final String text;
        final String language;
        final String voiceURI;
        final float rate;
        final float pitch;
        final float volume;
        final BooleanSupplier permitted;
        final Consumer<JSONObject> output;
        /**
         * Start index of the current chunk in text; end is its exclusive end, and offset advances
         * to end after each onDone.
         */
        int offset;
        int end;
        int part;
        String internalId;
        AudioFocusRequest focus;
        /**
         * started is set once per utterance so only one start event is emitted, while chunkStarted
         * is reset for every chunk and must be set before onDone or range events are accepted.
         */
        boolean started;
        boolean chunkStarted;
        Runnable startDeadline;
        Runnable endDeadline;

        Active(String id, String text, String language, String voiceURI, float rate, float pitch, float volume, BooleanSupplier permitted, Consumer<JSONObject> output) {
            this.id = id; this.text = text; this.language = language; this.voiceURI = voiceURI; this.rate = rate; this.pitch = pitch; this.volume = volume; this.permitted = permitted; this.output = output;
        }
    }

    private final Context context;
    /**
     * All posted work runs here, which serializes requests, engine callbacks, timeouts and focus
     * changes.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    /**
     * Callbacks waiting for engine initialization; ensureReady accepts at most four, and each is
     * called exactly once with null on success or an error code.
     */
    private final List<Consumer<String>> initialization = new ArrayList<>();

    private TextToSpeech engine;
    private boolean initializing;
    private boolean ready;
    /**
     * Raised on every initialization attempt, on failed initialization and on close; callbacks
     * compare the epoch they captured and do nothing when it has moved on.
     */
    private long engineEpoch;
    /**
     * Counter shared by all utterances, so chunk ids from an earlier utterance never match the
     * current one.
     */
    private long sequence;
    private Runnable initDeadline;
    private Active active;

    /**
     * Only the application context is kept, which outlives any single activity that passes itself
     * in.
     */
    public NativeSpeech(Context context) { this.context = context.getApplicationContext(); }

    public void availability(String id, BooleanSupplier permitted, Consumer<JSONObject> output) {
        main.post(() -> {
            // Permission is checked here and again after initialization, because waiting for the
            // engine can take up to three seconds.
            if (!permitted.getAsBoolean()) {
                output.accept(failure(id, "canceled"));
                return;
            }
            ensureReady(reason -> {
                if (!permitted.getAsBoolean()) { output.accept(failure(id, "canceled")); return; }
                if (reason != null) { output.accept(failure(id, reason)); return; }
                JSONArray voices = new JSONArray();
                List<Voice> local = localVoices();
                int defaultIndex = 0;
                String current = "";
                // If the engine has no voice or throws, current stays empty, which matches no
                // listed voice because installedLocal rejects empty names.
                try { Voice v = engine.getVoice(); if (v != null) current = v.getName(); } catch (Exception ignored) { }
                // The engine's current voice is reported as default, otherwise the first one.
                for (; defaultIndex < local.size(); defaultIndex++) if (local.get(defaultIndex).getName().equals(current)) break;
                // With three voices and none matching, the loop stops at 3 and this resets the
                // default to the first voice.
                if (defaultIndex >= local.size()) defaultIndex = 0;
                for (int index = 0; index < Math.min(64, local.size()); index++) {
                    Voice voice = local.get(index);
                    JSONObject record = new JSONObject();
                    put(record, "voiceURI", uri(voice));
                    put(record, "name", voice.getName());
                    put(record, "lang", voice.getLocale().toLanguageTag());
                    put(record, "localService", true);
                    put(record, "default", index == defaultIndex);
                    voices.put(record);
                }
                JSONObject success = success(id);
                put(success, "voices", voices);
                // An empty voice list is still a success; only speechState tells the caller there
                // is nothing to speak with.
                put(success, "speechState", voices.length() > 0 ? "ready" : "no-local-voice");
                put(success, "final", true);
                output.accept(success);
            });
        });
    }

    public void speak(String id, String text, String language, String voiceURI, float rate, float pitch, float volume, BooleanSupplier permitted, Consumer<JSONObject> output) {
        main.post(() -> {
            if (!permitted.getAsBoolean()) { output.accept(failure(id, "canceled")); return; }
            // One utterance at a time; a second request is rejected instead of queued.
            if (active != null) { output.accept(failure(id, "audio-busy")); return; }
            String normalized = text == null ? "" : text.replace('\u00A0', ' ').trim();
            // Limits apply to the raw text, and normalized is used only for the emptiness test:
            // 6001 characters give text-too-long, a text of only spaces and no-break spaces gives
            // invalid-argument, and the untrimmed text is what gets spoken.
            if (text == null || text.length() > 6000 || normalized.isEmpty()) {
                output.accept(failure(id, text != null && text.length() > 6000 ? "text-too-long" : "invalid-argument"));
                return;
            }
            Active speech = new Active(id, text, language, voiceURI, rate, pitch, volume, permitted, output);
            // The slot is taken before initialization so concurrent speak calls see audio-busy and
            // cancel can find it; the end limit therefore also covers initialization.
            active = speech;
            speech.endDeadline = () -> finish(speech, "end-timeout");
            main.postDelayed(speech.endDeadline, endLimit(text, rate));
            ensureReady(reason -> {
                // The utterance may have been canceled or timed out while the engine was starting,
                // in which case the slot no longer holds it.
                if (active != speech) return;
                if (!speech.permitted.getAsBoolean()) { finish(speech, "canceled"); return; }
                if (reason != null) { finish(speech, reason); return; }
                Voice voice = selectVoice(speech);
                if (voice == null) { finish(speech, "voice-unavailable"); return; }
                // A successful setVoice is not enough; the engine's current voice is read back and
                // must be the same installed local voice.
                if (engine.setVoice(voice) != TextToSpeech.SUCCESS || !sameInstalledVoice(voice)) { finish(speech, "voice-unavailable"); return; }
                if (engine.setAudioAttributes(attributes) != TextToSpeech.SUCCESS) { finish(speech, "synthesis-failed"); return; }
                if (engine.setSpeechRate(speech.rate) != TextToSpeech.SUCCESS || engine.setPitch(speech.pitch) != TextToSpeech.SUCCESS) { finish(speech, "synthesis-failed"); return; }
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (audio == null) { finish(speech, "audio-hardware"); return; }
                speech.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(attributes).setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(focus -> { if (focus < 0 && active == speech) finish(speech, "interrupted"); }, main).build();
                // Delayed focus gain is disabled, so any result other than granted is final and
                // reported as busy.
                if (audio.requestAudioFocus(speech.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    finish(speech, "audio-busy");
                    return;
                }
                next(speech);
            });
        });
    }

    public void cancel(String id) {
        // Ids that do not match the active utterance are ignored, including ones still waiting on
        // availability.
        main.post(() -> { if (active != null && active.id.equals(id)) finish(active, "canceled"); });
    }

    public void close() {
        main.post(() -> {
            if (active != null) finish(active, "canceled");
            // Moving the epoch makes a pending onInit shut down its own engine and turns the
            // pending deadline into a no-op; waiters are then told canceled, and a later request
            // starts a fresh engine because ready is false.
            engineEpoch++;
            ready = false;
            initializing = false;
            if (initDeadline != null) main.removeCallbacks(initDeadline);
            TextToSpeech old = engine;
            engine = null;
            if (old != null) try { old.shutdown(); } catch (Exception ignored) { }
            List<Consumer<String>> waiting = new ArrayList<>(initialization);
            initialization.clear();
            for (Consumer<String> callback : waiting) callback.accept("canceled");
        });
    }

    private void ensureReady(Consumer<String> callback) {
        // The engine is already usable, so the callback runs synchronously.
        if (ready && engine != null) { callback.accept(null); return; }
        // A fifth concurrent waiter fails at once instead of growing the list.
        if (initialization.size() >= 4) { callback.accept("audio-busy"); return; }
        initialization.add(callback);
        // Only the first waiter starts an engine; the others just wait on the same attempt.
        if (initializing) return;
        initializing = true;
        // Each initialization attempt gets its own epoch so stale callbacks are ignored.
        long epoch = ++engineEpoch;
        // If onInit never arrives, initialization fails after three seconds.
        initDeadline = () -> completeInitialization(epoch, "synthesis-unavailable");
        main.postDelayed(initDeadline, 3_000L);
        // The listener cannot name the instance being constructed, so it reads it from this slot;
        // it posts back to the main thread, so by the time it runs the slot is filled.
        TextToSpeech[] created = new TextToSpeech[1];
        try {
            engine = created[0] = new TextToSpeech(context, status -> main.post(() -> {
                // An engine from a superseded attempt is shut down rather than kept.
                if (epoch != engineEpoch) { if (created[0] != null) try { created[0].shutdown(); } catch (Exception ignored) { } return; }
                if (status != TextToSpeech.SUCCESS) { completeInitialization(epoch, "synthesis-unavailable"); return; }
                engine = created[0];
                // An engine that refuses the progress listener would never report chunks, so that
                // counts as failed initialization.
                if (engine == null || engine.setOnUtteranceProgressListener(listener) != TextToSpeech.SUCCESS) completeInitialization(epoch, "synthesis-unavailable");
                else completeInitialization(epoch, null);
            }));
        } catch (Exception ignored) {
            // A constructor that throws fails all waiters right away.
            completeInitialization(epoch, "synthesis-unavailable");
        }
    }

    private void completeInitialization(long epoch, String failure) {
        // Example: the deadline fails first and raises the epoch, so a later onInit from that
        // engine takes the stale branch and shuts it down instead of completing twice.
        if (epoch != engineEpoch) return;
        if (initDeadline != null) main.removeCallbacks(initDeadline);
        initializing = false;
        ready = failure == null;
        if (failure != null) {
            // Raising the epoch again makes any late callback of the discarded engine stale.
            engineEpoch++;
            TextToSpeech old = engine;
            engine = null;
            if (old != null) try { old.shutdown(); } catch (Exception ignored) { }
        }
        // The list is copied and cleared before callbacks run, so a callback that reaches
        // ensureReady again starts from an empty list.
        List<Consumer<String>> waiting = new ArrayList<>(initialization);
        initialization.clear();
        for (Consumer<String> callback : waiting) callback.accept(failure);
    }

    /**
     * Time allowed for a whole utterance: 90 seconds for initialization and short texts, plus
     * 100 milliseconds per character at normal rate, which is slower than engines speak, so the
     * longest accepted text at the slowest accepted rate can be spoken to the end.
     */
    static long endLimit(String text, float rate) { return 90_000L + (long) (text.length() * 100L / rate); }

    private static String uri(Voice voice) { return PROVIDER + ":" + voice.getName(); }

    /**
     * Accepts only named voices (at most 200 characters) with a real language, not the
     * undetermined und tag, that need no network and are not marked as not yet installed.
     */
    private static boolean installedLocal(Voice voice) {
        return voice != null && voice.getLocale() != null && voice.getName() != null && !voice.getName().isEmpty()
                && voice.getName().length() <= 200 && !voice.isNetworkConnectionRequired() && voice.getFeatures() != null
                && !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
                && !voice.getLocale().getLanguage().isEmpty() && !"und".equals(voice.getLocale().getLanguage());
    }

    /**
     * Any engine exception yields an empty list rather than an error.
     */
    private List<Voice> localVoices() {
        List<Voice> result = new ArrayList<>();
        try {
            Set<Voice> voices = engine.getVoices();
            if (voices != null) for (Voice voice : voices) if (installedLocal(voice)) result.add(voice);
        } catch (Exception ignored) { }
        String device = Locale.getDefault().getLanguage();
        // Voices in the device language first, then by language tag and name.
        result.sort(Comparator.<Voice, Boolean>comparing(v -> !v.getLocale().getLanguage().equals(device)).thenComparing(v -> v.getLocale().toLanguageTag()).thenComparing(Voice::getName));
        return result;
    }

    private Voice selectVoice(Active speech) {
        // Expects non-null language and voiceURI; an empty voiceURI means choose by language.
        Locale requested = Locale.forLanguageTag(speech.language);
        List<Voice> local = localVoices();
        if (!speech.voiceURI.isEmpty()) {
            for (Voice voice : local) if (uri(voice).equals(speech.voiceURI) && voice.getLocale().getLanguage().equals(requested.getLanguage())) return voice;
        }
        // An explicit URI that does not match, or whose language differs from the requested one,
        // gives no voice; there is no fallback.
        if (!speech.voiceURI.isEmpty()) return null;
        // Exact tag first, ignoring case, then any voice of the same language: for en-GB, an
        // installed en-GB wins, otherwise en-US is taken.
        for (Voice voice : local) if (voice.getLocale().toLanguageTag().equalsIgnoreCase(speech.language)) return voice;
        for (Voice voice : local) if (voice.getLocale().getLanguage().equals(requested.getLanguage())) return voice;
        return null;
    }

    private boolean sameInstalledVoice(Voice selected) {
        try { Voice current = engine.getVoice(); return installedLocal(current) && current.getName().equals(selected.getName()); }
        catch (Exception ignored) { return false; }
    }

    private void next(Active speech) {
        if (active != speech) return;
        if (!speech.permitted.getAsBoolean()) { finish(speech, "canceled"); return; }
        Voice voice = selectVoice(speech);
        // Selection is repeated for every chunk, so a voice removed or switched mid-utterance ends
        // it as voice-unavailable.
        if (voice == null || !sameInstalledVoice(voice)) { finish(speech, "voice-unavailable"); return; }
        int limit = Math.min(4000, TextToSpeech.getMaxSpeechInputLength());
        if (limit < 1) { finish(speech, "synthesis-unavailable"); return; }
        // Split long text into chunks, preferably after a space and never inside a surrogate pair.
        speech.end = Math.min(speech.text.length(), speech.offset + limit);
        if (speech.end < speech.text.length()) {
            int boundary = speech.text.lastIndexOf(' ', speech.end - 1);
            if (boundary > speech.offset + limit / 2) speech.end = boundary + 1;
            // A high surrogate just before the cut is moved to the next chunk together with its
            // low surrogate.
            if (speech.end > speech.offset && Character.isHighSurrogate(speech.text.charAt(speech.end - 1))) speech.end--;
        }
        // A fresh id per chunk makes events from earlier chunks miss the internalId comparison in
        // the listener.
        speech.internalId = "noah-" + (++sequence) + "-" + (++speech.part);
        speech.chunkStarted = false;
        speech.startDeadline = () -> finish(speech, "start-timeout");
        // Each chunk must report onStart within five seconds; onStart and onDone remove this
        // timer.
        main.postDelayed(speech.startDeadline, 5_000L);
        Bundle parameters = new Bundle();
        parameters.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, speech.volume);
        parameters.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
        try {
            // QUEUE_FLUSH drops anything else still queued in the engine before this chunk.
            int queued = engine.speak(speech.text.substring(speech.offset, speech.end), TextToSpeech.QUEUE_FLUSH, parameters, speech.internalId);
            if (queued != TextToSpeech.SUCCESS) finish(speech, "synthesis-failed");
        } catch (Exception ignored) { finish(speech, "synthesis-failed"); }
    }

    private void finish(Active speech, String error) {
        // Guarded by the slot, so timers, focus loss, errors and cancel can race and only the
        // first one reports.
        if (active != speech) return;
        active = null;
        if (speech.startDeadline != null) main.removeCallbacks(speech.startDeadline);
        if (speech.endDeadline != null) main.removeCallbacks(speech.endDeadline);
        // The engine is only stopped on errors; after a normal end nothing is playing.
        if (engine != null && error != null) try { engine.stop(); } catch (Exception ignored) { }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null && speech.focus != null) try { audio.abandonAudioFocusRequest(speech.focus); } catch (Exception ignored) { }
        // Failure records already carry event error and final; success records get event end here.
        JSONObject result = error == null ? success(speech.id) : failure(speech.id, error);
        put(result, "event", error == null ? "end" : "error");
        put(result, "final", true);
        speech.output.accept(result);
    }

    /**
     * Engine callbacks are posted to the main thread and ignored unless the id matches the active
     * chunk.
     */
    private final UtteranceProgressListener listener = new UtteranceProgressListener() {
        @Override public void onStart(String id) {
            main.post(() -> {
                Active speech = active;
                if (speech == null || !id.equals(speech.internalId)) return;
                if (!speech.permitted.getAsBoolean()) { finish(speech, "canceled"); return; }
                main.removeCallbacks(speech.startDeadline);
                speech.chunkStarted = true;
                if (!speech.started) {
                    speech.started = true;
                    JSONObject result = success(speech.id);
                    put(result, "event", "start");
                    speech.output.accept(result);
                }
            });
        }
        @Override public void onDone(String id) {
            main.post(() -> {
                Active speech = active;
                if (speech == null || !id.equals(speech.internalId)) return;
                if (!speech.permitted.getAsBoolean()) { finish(speech, "canceled"); return; }
                // A chunk reported done without having started is treated as a failed synthesis.
                if (!speech.chunkStarted) { finish(speech, "synthesis-failed"); return; }
                main.removeCallbacks(speech.startDeadline);
                speech.offset = speech.end;
                // More text left starts the next chunk; otherwise finish with no error emits the
                // end event.
                if (speech.offset < speech.text.length()) next(speech);
                else finish(speech, null);
            });
        }
        // The one-argument overload is mapped to a general synthesis error.
        @Override public void onError(String id) { onError(id, TextToSpeech.ERROR_SYNTHESIS); }
        @Override public void onError(String id, int code) {
            main.post(() -> { Active speech = active; if (speech != null && id.equals(speech.internalId)) finish(speech, errorCode(code)); });
        }
        @Override public void onStop(String id, boolean interrupted) {
            // The stop that finish issues arrives after the slot was cleared, so it reports
            // nothing.
            main.post(() -> { Active speech = active; if (speech != null && id.equals(speech.internalId)) finish(speech, "interrupted"); });
        }
        @Override public void onRangeStart(String id, int start, int end, int frame) {
            main.post(() -> {
                Active speech = active;
                // Ranges are relative to the chunk and must lie inside it: with offset 3501, start
                // 10 and end 15 report charIndex 3511 and charLength 5.
                if (speech == null || !id.equals(speech.internalId) || !speech.chunkStarted || start < 0 || end <= start || end > speech.end - speech.offset) return;
                if (!speech.permitted.getAsBoolean()) { finish(speech, "canceled"); return; }
                JSONObject result = success(speech.id);
                put(result, "event", "boundary");
                put(result, "charIndex", speech.offset + start);
                put(result, "charLength", end - start);
                speech.output.accept(result);
            });
        }
    };

    /**
     * Known engine error codes map to caller error codes; any other code becomes synthesis-failed.
     */
    private static String errorCode(int code) {
        if (code == TextToSpeech.ERROR_NOT_INSTALLED_YET) return "voice-unavailable";
        if (code == TextToSpeech.ERROR_INVALID_REQUEST) return "invalid-argument";
        if (code == TextToSpeech.ERROR_SERVICE) return "synthesis-unavailable";
        if (code == TextToSpeech.ERROR_OUTPUT) return "audio-hardware";
        return "synthesis-failed";
    }

    static JSONObject success(String id) {
        JSONObject result = new JSONObject();
        put(result, "id", id);
        put(result, "ok", true);
        put(result, "provider", PROVIDER);
        return result;
    }

    static JSONObject failure(String id, String code) {
        // Built on the success record so both shapes share id and provider, with ok overwritten to
        // false.
        JSONObject result = success(id);
        put(result, "ok", false);
        put(result, "error", code);
        put(result, "event", "error");
        put(result, "final", true);
        return result;
    }

    static void put(JSONObject object, String name, Object value) {
        // Exceptions from JSONObject.put are swallowed, so a rejected value leaves the key missing
        // instead of failing the response.
        try { object.put(name, value); } catch (Exception ignored) { }
    }
}
