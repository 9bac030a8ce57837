/*
 * Bridges audio commands from the game's JavaScript side to Android media APIs, runs each command
 * on the main looper and reports results back as JavaScript callbacks. dispatch parses a JSON
 * payload, and handle routes it by "op" either to microphone recording (MediaRecorder into a cache
 * file, returned as Base64) or to playback on two channels, "music" and "voice", each holding at
 * most one Track in the shared map. Every event goes through emit, which calls a global JavaScript
 * function on the game thread with the command id and a JSON payload. install must run before
 * commands can work, and the lifecycle callbacks plus the background flag pause music when the app
 * leaves the foreground.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.cocos.lib.CocosEditBoxActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class NativeMedia {
    /**
     * Request code passed to requestPermissions and matched in onPermissions to pick out the
     * microphone result.
     */
    private static final int MICROPHONE_REQUEST = 4681;
    /**
     * Commands, progress ticks and background checks are all posted to the main looper, so the
     * static state below is read and written from that one thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one Track per channel key; listeners compare tracks.get(channel) with their
     * own track so callbacks from a replaced or stopped player are ignored.
     */
    private static final Map<String, Track> tracks = new HashMap<>();
    /**
     * Only the installed game activity and the edit box activity are watched; pausing either
     * schedules a delayed background check, and resuming either clears the background state.
     */
    private static final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == NativeMedia.activity || activity instanceof CocosEditBoxActivity) {
                resumedActivity = activity;
                onResume();
                if (activity instanceof CocosEditBoxActivity) logKeyboardMusic();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared before the check is scheduled, so the delayed check treats the app as
            // backgrounded unless a watched activity resumes within the delay.
            if (resumedActivity == activity) resumedActivity = null;
            if (activity == NativeMedia.activity || activity instanceof CocosEditBoxActivity) scheduleBackgroundCheck();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (resumedActivity == activity) resumedActivity = null;
        }
    };
    /**
     * Set by install and cleared by onDestroy; handle refuses every command while this is null or
     * finishing.
     */
    private static Activity activity;
    private static Application observedApplication;
    private static Activity resumedActivity;
    private static MediaRecorder recorder;
    private static File recording;
    /**
     * Id of the recording in progress; empty means none, and because emit drops empty ids, events
     * aimed at "no recording" are silently skipped.
     */
    private static String recordingId = "";
    /**
     * Id waiting for the microphone permission result; while non-empty, a second record request
     * gets an error instead of another prompt.
     */
    private static String permissionId = "";
    private static long recordedAt;
    /**
     * Set only by pauseForBackground and cleared by onResume; while true, new playback is not
     * started and new recordings are refused.
     */
    private static boolean background;
    /**
     * Generation counter: each schedule, onResume and onDestroy bumps it, so only the most
     * recently scheduled check may act.
     */
    private static int backgroundCheck;

    /**
     * One player per channel; tempFile holds inline clip data and is deleted with the track,
     * prepared gates start, pause and seek, and wantsPlay keeps the last pause/resume choice for
     * use after prepare or on return to the foreground.
     */
    private static final class Track {
        MediaPlayer player;
        File tempFile;
        String id;
        float volume;
        boolean prepared;
        boolean wantsPlay = true;
        long lastLogAt;
    }

    /**
     * The activity is updated on every call, but callbacks are registered only once per
     * Application; a different Application first unregisters the old one so the callback is never
     * registered twice.
     */
    static void install(Activity value) {
        activity = value;
        Application app = value.getApplication();
        if (observedApplication == app) return;
        if (observedApplication != null) observedApplication.unregisterActivityLifecycleCallbacks(lifecycle);
        observedApplication = app;
        app.registerActivityLifecycleCallbacks(lifecycle);
    }

    public static int version() { return 1; }

    /**
     * Callable from any thread. If the JSON does not parse, command stays null and no error is
     * sent because no id is known; exceptions thrown inside handle reach the command's id as a
     * generic error.
     */
    public static void dispatch(final String payload) {
        main.post(() -> {
            JSONObject command = null;
            try {
                command = new JSONObject(payload);
                handle(command);
            } catch (Exception ignored) {
                if (command != null) emit(command.optString("id"), "error", "message", "音频操作失败，请重试");
            }
        });
    }

    private static void handle(JSONObject command) {
        final String op = command.optString("op");
        final String id = command.optString("id");
        if (activity == null || activity.isFinishing()) { emit(id, "error", "message", "音频尚未就绪"); return; }
        if (op.equals("avatar")) {
            AvatarPicker.pick(activity, command);
            return;
        }
        if (op.equals("record")) {
            beginRecording(id);
            return;
        }
        if (op.equals("cancelRecord")) {
            // Cancel only acts on a matching id; clearing permissionId makes the later permission
            // result go nowhere, since emit drops the empty id.
            if (id.equals(recordingId)) discardRecording();
            if (id.equals(permissionId)) permissionId = "";
            return;
        }
        if (op.equals("finishRecord")) {
            // An unknown or stale id still gets "empty" so the caller is not left waiting.
            if (id.equals(recordingId)) finishRecording(); else emit(id, "empty");
            return;
        }
        // Channel defaults to "voice"; any other channel name is dropped with no event sent.
        String channel = command.optString("channel", "voice");
        if (!channel.equals("music") && !channel.equals("voice")) return;
        Track current = tracks.get(channel);
        if (op.equals("play")) {
            // Replaces the channel's current track, releasing its player and temp file; the
            // replaced id gets no "ended" event.
            stopTrack(channel);
            Track track = new Track();
            track.id = id;
            track.player = new MediaPlayer();
            track.volume = (float) command.optDouble("volume", 1.0);
            tracks.put(channel, track);
            if (channel.equals("music")) log("music " + id + " prepare");
            // Tells the caller straight away whether playback starts suspended because the app is
            // in the background.
            emit(id, "suspended", "active", background);
            try {
                track.player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(channel.equals("music") ? AudioAttributes.CONTENT_TYPE_MUSIC : AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                if (command.has("data")) {
                    byte[] data = Base64.decode(command.getString("data"), Base64.DEFAULT);
                    // Decoded clips must be 1 to 300000 bytes; the throw is caught below and
                    // reported as a load error after the track is removed.
                    if (data.length == 0 || data.length > 300_000) throw new IllegalArgumentException("voice size");
                    String mime = command.optString("mime");
                    // Chosen by MIME prefix: "audio/mp4;codecs=mp4a" gives ".m4a", "audio/ogg"
                    // gives ".ogg", and anything else, including an empty mime, gives ".webm".
                    String extension = mime.startsWith("audio/mp4") ? ".m4a" : mime.startsWith("audio/ogg") ? ".ogg" : ".webm";
                    track.tempFile = File.createTempFile("chat-", extension, activity.getCacheDir());
                    try (FileOutputStream output = new FileOutputStream(track.tempFile)) { output.write(data); }
                    track.player.setDataSource(track.tempFile.getAbsolutePath());
                } else track.player.setDataSource(command.getString("url"));
                track.player.setVolume(track.volume, track.volume);
                // Starts playback only if no pause arrived before preparing finished and the app
                // is in the foreground; otherwise the player waits for resume or onResume. Either
                // way the one-second progress loop begins here.
                track.player.setOnPreparedListener(player -> {
                    if (tracks.get(channel) != track) return;
                    track.prepared = true;
                    if (channel.equals("music")) log("music " + id + " prepared duration=" + player.getDuration());
                    emit(id, "prepared", "duration", player.getDuration());
                    if (track.wantsPlay && !background) player.start();
                    progress(channel, track);
                });
                // Returns false in every case so other info handling still runs.
                track.player.setOnInfoListener((player, what, extra) -> {
                    if (tracks.get(channel) != track) return false;
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        boolean active = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
                        emit(id, "buffering", "active", active);
                        if (channel.equals("music")) log("music " + id + " buffering=" + active);
                    }
                    return false;
                });
                track.player.setOnSeekCompleteListener(player -> {
                    if (tracks.get(channel) != track) return;
                    emit(id, "seeked", "position", player.getCurrentPosition());
                    if (channel.equals("music")) log("music " + id + " seeked position=" + player.getCurrentPosition());
                });
                // After "ended", stopTrack removes the track, so the next progress tick finds a
                // mismatch and stops rescheduling.
                track.player.setOnCompletionListener(player -> { if (tracks.get(channel) == track) { emit(id, "ended"); stopTrack(channel); } });
                track.player.setOnErrorListener((player, what, extra) -> {
                    if (tracks.get(channel) == track) {
                        Log.w("BuyuMedia", channel + " " + id + " error what=" + what + " extra=" + extra);
                        emit(id, "error", "message", "音频加载失败，请重试", "what", what, "extra", extra);
                        stopTrack(channel);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener and send a second event.
                    return true;
                });
                // Returns at once; duration and playback start arrive later in the prepared
                // listener.
                track.player.prepareAsync();
            } catch (Exception error) {
                Log.w("BuyuMedia", channel + " " + id + " prepare failed: " + error.getClass().getSimpleName());
                stopTrack(channel);
                emit(id, "error", "message", "音频加载失败，请重试");
            }
            return;
        }
        // Control ops act only on the channel's current track with the same id, so commands aimed
        // at a replaced track do nothing.
        if (current == null || !id.equals(current.id)) return;
        // Pause before prepare just clears wantsPlay so the prepared listener will not start;
        // volume applies immediately. Seek clamps to [0, duration-100]: with duration 30000, ms
        // 45000 becomes 29900 and -5 becomes 0; a duration below 100, such as -1, gives 0.
        if (op.equals("stop")) stopTrack(channel);
        else if (op.equals("pause")) { current.wantsPlay = false; if (current.prepared) current.player.pause(); }
        else if (op.equals("resume")) { current.wantsPlay = true; if (current.prepared && !background) current.player.start(); }
        else if (op.equals("volume")) { current.volume = (float) command.optDouble("volume", 1.0); current.player.setVolume(current.volume, current.volume); }
        else if (op.equals("seek") && current.prepared) current.player.seekTo(Math.max(0, Math.min(command.optInt("ms"), Math.max(0, current.player.getDuration() - 100))));
    }

    /**
     * Any earlier recording is discarded without an event. On API 23+ without permission it only
     * asks and returns, so the user must press again after the result message.
     */
    private static void beginRecording(String id) {
        discardRecording();
        if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionId.isEmpty()) { emit(id, "error", "message", "请先允许麦克风权限，再按住说话"); return; }
            permissionId = id;
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
            return;
        }
        if (background) { emit(id, "error", "message", "请回到游戏后录音"); return; }
        recordingId = id;
        try {
            // Mono AAC in MPEG-4 at 22.05 kHz and 32 kbps; 60 s at 32000 bit/s is about 240000
            // bytes, under the 300000-byte cap checked in finishRecording.
            recording = File.createTempFile("record-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(22_050);
            recorder.setAudioEncodingBitRate(32_000);
            recorder.setMaxDuration(60_000);
            recorder.setOutputFile(recording.getAbsolutePath());
            // Hitting the 60 s limit ends the recording as if finishRecord had been sent.
            recorder.setOnInfoListener((value, what, extra) -> { if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) finishRecording(); });
            recorder.prepare();
            recorder.start();
            recordedAt = SystemClock.elapsedRealtime();
            emit(id, "recording");
        } catch (Exception ignored) {
            // Releases the recorder, deletes the partial file and clears recordingId before
            // reporting.
            discardRecording();
            emit(id, "error", "message", "无法启动录音，请检查系统麦克风权限或是否被其他应用占用");
        }
    }

    /**
     * With no active recorder or file, this only clears recordingId. stop can throw when nothing
     * was captured, so it is caught and release still runs.
     */
    private static void discardRecording() {
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        if (recording != null) { recording.delete(); recording = null; }
        recordingId = "";
    }

    private static void finishRecording() {
        if (recorder == null) return;
        // Id and file are taken before the shared fields are cleared, so a new recording can start
        // while this clip is being encoded.
        String id = recordingId;
        File file = recording;
        // Rounded to tenths and capped at 60: 12345 ms gives round(123.45) = 123, so 12.3 seconds.
        double seconds = Math.min(60.0, Math.round((SystemClock.elapsedRealtime() - recordedAt) / 100.0) / 10.0);
        boolean stopped = true;
        try { recorder.stop(); } catch (Exception ignored) { stopped = false; }
        recorder.release();
        recorder = null; recording = null; recordingId = "";
        // A failed stop, a missing or empty file, or one over 300000 bytes yields "empty" and the
        // file is deleted.
        if (!stopped || file == null || file.length() == 0 || file.length() > 300_000) {
            if (file != null) file.delete();
            emit(id, "empty");
            return;
        }
        // Encode the clip off the main thread; the file is removed either way.
        new Thread(() -> {
            // Reads the whole clip into memory and sends it as unwrapped Base64; emit only builds
            // the script and hands it to the game thread.
            try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                emit(id, "clip", "data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP), "mime", "audio/mp4", "seconds", seconds);
            } catch (Exception ignored) {
                emit(id, "empty");
            } finally { file.delete(); }
        }, "ChatRecording").start();
    }

    /**
     * Reschedules itself every 1000 ms while the track is still current; in the background it
     * keeps ticking without emitting, and exceptions are swallowed so the loop continues.
     */
    private static void progress(String channel, Track track) {
        if (tracks.get(channel) != track || !track.prepared) return;
        try {
            if (!background) {
                int position = track.player.getCurrentPosition();
                emit(track.id, "progress", "position", position);
                long now = SystemClock.elapsedRealtime();
                // Logs at most once per 15 s per track; lastLogAt starts at 0, so the first
                // comparison uses elapsed time since boot.
                if (channel.equals("music") && now - track.lastLogAt >= 15_000) {
                    track.lastLogAt = now;
                    log("music " + track.id + " progress position=" + position + " playing=" + track.player.isPlaying());
                }
            }
        } catch (Exception ignored) {}
        main.postDelayed(() -> progress(channel, track), 1000);
    }

    private static void stopTrack(String channel) {
        // Removing first means listeners that fire during release see a mismatch and do nothing.
        Track track = tracks.remove(channel);
        if (track == null) return;
        if (channel.equals("music")) log("music " + track.id + " release");
        try { track.player.release(); } catch (Exception ignored) {}
        if (track.tempFile != null) track.tempFile.delete();
    }

    /**
     * Extra values are key/value pairs and an odd trailing value is dropped. For example,
     * emit("a1", "progress", "position", 1500) sends {"type":"progress","position":1500}; an empty
     * id sends nothing.
     */
    static void emit(String id, String type, Object... values) {
        if (id.isEmpty()) return;
        try {
            JSONObject payload = new JSONObject().put("type", type);
            for (int i = 0; i + 1 < values.length; i += 2) payload.put(String.valueOf(values[i]), values[i + 1]);
            String call = "globalThis.__buyuNativeMedia && globalThis.__buyuNativeMedia(" + JSONObject.quote(id) + "," + payload + ");";
            CocosHelper.runOnGameThread(() -> CocosJavascriptJavaBridge.evalString(call));
        } catch (Exception ignored) {}
    }

    /**
     * Cancels any recording with an error (skipped when none, via the empty id) and ends voice
     * playback with "ended"; music is left to the delayed background check.
     */
    static void onPause() {
        String recording = recordingId;
        discardRecording();
        emit(recording, "error", "message", "录音已取消");
        Track voice = tracks.get("voice");
        if (voice != null) emit(voice.id, "ended");
        stopTrack("voice");
        scheduleBackgroundCheck();
    }

    /**
     * Bumping the counter cancels any pending background check. "suspended false" is sent whenever
     * a music track exists, but playback restarts only if it is prepared and was not paused.
     */
    static void onResume() {
        backgroundCheck++;
        background = false;
        Track music = tracks.get("music");
        if (music != null) emit(music.id, "suspended", "active", false);
        if (music != null && music.prepared && music.wantsPlay) {
            try { music.player.start(); } catch (Exception ignored) {}
        }
    }

    /**
     * Full teardown: the counter bump stops a pending check, and clearing permissionId drops any
     * pending permission result.
     */
    static void onDestroy() {
        backgroundCheck++;
        if (observedApplication != null) observedApplication.unregisterActivityLifecycleCallbacks(lifecycle);
        observedApplication = null;
        resumedActivity = null;
        discardRecording();
        permissionId = "";
        stopTrack("voice");
        stopTrack("music");
        activity = null;
    }

    // Delayed so that switching to the edit box activity is not treated as going to the background.
    private static void scheduleBackgroundCheck() {
        // Example: the game pauses and the edit box resumes within 200 ms, so resumedActivity is
        // the edit box and music keeps playing.
        final int check = ++backgroundCheck;
        main.postDelayed(() -> {
            if (check == backgroundCheck && resumedActivity != activity && !(resumedActivity instanceof CocosEditBoxActivity)) {
                pauseForBackground();
            }
        }, 200);
    }

    private static void pauseForBackground() {
        // wantsPlay is left unchanged so onResume can restart music that was playing.
        background = true;
        Track music = tracks.get("music");
        if (music != null) emit(music.id, "suspended", "active", true);
        if (music != null && music.prepared) try { music.player.pause(); } catch (Exception ignored) {}
    }

    private static void logKeyboardMusic() {
        Track music = tracks.get("music");
        if (music != null && music.prepared) {
            try { log("keyboard music position=" + music.player.getCurrentPosition() + " playing=" + music.player.isPlaying() + " volume=" + music.volume); } catch (Exception ignored) {}
        }
    }

    private static void log(String message) { Log.i("BuyuMedia", message); }

    /**
     * Returns false for other request codes so the caller can handle them. Even when permission is
     * granted no recording starts; the message asks the user to press again.
     */
    static boolean onPermissions(int requestCode, int[] results) {
        if (requestCode != MICROPHONE_REQUEST) return false;
        String id = permissionId;
        permissionId = "";
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        emit(id, "error", "message", granted ? "已允许麦克风，请再次按住说话" : "麦克风权限未允许，请到系统设置中开启");
        return true;
    }
}
