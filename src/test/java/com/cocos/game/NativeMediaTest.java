/*
 * Robolectric tests of NativeMedia's jobs: music, voice clips, microphone recording, and what
 * happens when the game activity pauses, is covered by the edit box or is destroyed. Each command
 * is sent as JSON, and each test checks the events that then reached the game. Every MediaPlayer
 * that is created is collected in players and plays the track info held in media, which a test may
 * replace before sending a play command. Permission answers come back through the activity's
 * results. Time passes only through idle or await, which come from AppActivityTest.
 */
package com.cocos.game;

import static com.cocos.game.AppActivityTest.await;
import static com.cocos.game.AppActivityTest.events;
import static com.cocos.game.AppActivityTest.idle;
import static com.cocos.game.AppActivityTest.types;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;

import com.cocos.lib.CocosEditBoxActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** NativeMedia's jobs, driven through AppActivity as the game drives them. */
@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
    /**
     * The music command for id m1 on the music channel; tests that need a volume add it by string
     * replace or through control.
     */
    static final String MUSIC = "{\"op\":\"play\",\"id\":\"m1\",\"channel\":\"music\",\"url\":\"https://music.test/theme.mp3\"}";
    static final byte[] CLIP = "clip bytes".getBytes(StandardCharsets.UTF_8);

    final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
    final AppActivity activity = controller.get();
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first player
     * created in a test.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    /** What the device's decoder finds in every source that is played. */
    ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(30_000, 0);

    {
        // Shadow listeners are static, so each test instance installs its own; the provider lambda
        // reads the media field when it is asked, so replacing media before a send changes the
        // track that plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
    }

    @After
    public void finish() { AppActivityTest.destroy(controller); }

    /**
     * idle(0) runs what the dispatched command posted to the main looper without moving the clock.
     */
    static void send(String command) { NativeMedia.dispatch(command); idle(0); }

    /**
     * A play command that carries the clip itself as Base64, with its mime type and no channel.
     */
    static String voice(String id, byte[] data, String mime) {
        return "{\"op\":\"play\",\"id\":\"" + id + "\",\"data\":\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\",\"mime\":\"" + mime + "\"}";
    }

    /**
     * extra is spliced in raw before the closing brace, so it must begin with a comma.
     */
    static String control(String op, String id, String extra) {
        return "{\"op\":\"" + op + "\",\"id\":\"" + id + "\",\"channel\":\"music\"" + extra + "}";
    }

    /** One field of each event of a type that reached the game for an id. */
    static List<Object> values(String id, String type, String key) throws Exception {
        List<Object> found = new ArrayList<>();
        for (JSONObject event : events(id)) if (event.getString("type").equals(type)) found.add(event.get(key));
        return found;
    }

    static String message(String id) throws Exception { return await(id, "error").getString("message"); }

    /**
     * Files in the activity's cache directory whose names start with prefix; chat- is used for
     * voice clips and record- for recordings.
     */
    File[] cached(String prefix) { return activity.getCacheDir().listFiles((dir, name) -> name.startsWith(prefix)); }

    @Test
    public void versionAndCommandsThatSendNothingOrFail() throws Exception {
        // Neither the truncated JSON nor the play on the effects channel sends anything to the
        // game, so the log stays empty.
        assertEquals(1, NativeMedia.version());
        send("{\"op\":\"play\",");
        send("{\"op\":\"play\",\"id\":\"x1\",\"channel\":\"effects\",\"url\":\"https://music.test/theme.mp3\"}");
        assertTrue(ShadowLog.getLogsForTag("CocosBridge").isEmpty());
        send(MUSIC);
        // EMULATE makes calls on the released player act as they would on a device, so the pause
        // below fails and an error event is expected for m1.
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        players.get(0).release();
        send(control("pause", "m1", ""));
        assertEquals("音频操作失败，请重试", message("m1"));
    }

    @Test
    public void musicReportsProgressBufferingAndItsEnd() throws Exception {
        // A 3 000 ms track that stalls for 500 ms at 1 500 ms, which gives one buffering start and
        // one buffering end.
        media = new ShadowMediaPlayer.MediaInfo(3_000, 0);
        media.scheduleBufferUnderrunAtOffset(1_500, 500);
        send(MUSIC.replace("}", ",\"volume\":0.5}"));
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0);
        // 5 000 ms is past the track's end, so every event of the run has been sent by now.
        idle(5_000);
        List<String> types = types("m1");
        int sent = types.size();
        types.removeIf(type -> type.equals("progress"));
        assertEquals(List.of("suspended", "prepared", "buffering", "buffering", "ended"), types);
        assertEquals(List.of(true, false), values("m1", "buffering", "active"));
        assertEquals(3_000, await("m1", "prepared").getInt("duration"));
        // At least three progress reports arrived during the three seconds of playback.
        assertTrue(sent - types.size() >= 3);
        // Two more seconds after the end add no events, so progress reports stop once the track
        // has ended.
        idle(2_000);
        assertEquals(sent, types("m1").size());
    }

    @Test
    public void aPlayerErrorEndsTheTrack() throws Exception {
        // The player reports an I/O error 500 ms into the track, with MEDIA_ERROR_IO as its extra
        // code.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        send(MUSIC);
        idle(3_000);
        JSONObject error = await("m1", "error");
        assertEquals("音频加载失败，请重试", error.getString("message"));
        assertEquals(MediaPlayer.MEDIA_ERROR_IO, error.getInt("extra"));
        // Nothing follows the error event, so the error ends the track.
        assertEquals("error", types("m1").get(types("m1").size() - 1));
    }

    @Test
    public void controlsActOnTheChannelsCurrentTrackOnly() throws Exception {
        send(MUSIC);
        MediaPlayer player = players.get(0);
        // Controls for m2 leave m1 playing, because m2 is not the channel's current track.
        send(control("pause", "m2", ""));
        send(control("stop", "m2", ""));
        assertTrue(player.isPlaying());
        send(control("pause", "m1", ""));
        // The position must not move during two seconds of paused time.
        int held = player.getCurrentPosition();
        idle(2_000);
        assertFalse(player.isPlaying());
        assertEquals(held, player.getCurrentPosition());
        send(control("resume", "m1", ""));
        idle(1_000);
        assertTrue(player.getCurrentPosition() > held);
        send(control("volume", "m1", ",\"volume\":0.25"));
        assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
        // 45 000 ms is past the 30 000 ms end and is expected to land at 29 900; the -5 sent next
        // is expected to land at 0.
        send(control("seek", "m1", ",\"ms\":45000"));
        // The 100 ms seek delay keeps the second seek pending, so getPendingSeek shows the clamped
        // target before the seeked event arrives.
        shadowOf(player).setSeekDelay(100);
        send(control("seek", "m1", ",\"ms\":-5"));
        assertEquals(0, shadowOf(player).getPendingSeek());
        idle(100);
        assertEquals(List.of(29_900, 0), values("m1", "seeked", "position"));
        send(control("stop", "m1", ""));
        int sent = events("m1").size();
        idle(3_000);
        // stop leaves the player released, and in the following three seconds no further events,
        // progress included, reach the game.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(sent, events("m1").size());
    }

    @Test
    public void voiceClipsPlayFromATempFileNamedForTheirMime() throws Exception {
        // The extension follows the base mime type, with or without a codecs parameter.
        String[][] mimes = {{"audio/ogg", ".ogg"}, {"audio/mp4;codecs=mp4a", ".m4a"}, {"audio/webm;codecs=opus", ".webm"}};
        for (String[] mime : mimes) {
            send(voice("v1", CLIP, mime[0]));
            File[] files = cached("chat-");
            // Only one chat- file exists after each play, so the previous clip's file is gone when
            // v1 plays again.
            assertEquals(1, files.length);
            assertTrue(files[0].getName().endsWith(mime[1]));
            assertArrayEquals(CLIP, Files.readAllBytes(files[0].toPath()));
        }
        // The player of the third clip is the one still playing.
        assertTrue(players.get(2).isPlaying());
        // For a voice clip, stop needs only the id, and it removes the temp file.
        send("{\"op\":\"stop\",\"id\":\"v1\"}");
        assertEquals(0, cached("chat-").length);
        // An empty clip fails to load and is reported as an error for v2.
        send(voice("v2", new byte[0], "audio/ogg"));
        assertEquals("音频加载失败，请重试", message("v2"));
    }

    /** The player answers the system's permission dialog, which Android hands back to the activity. */
    void answer(int result) {
        // requestPermissions started the system dialog for a result; returning names and results
        // through receiveResult reaches AppActivity.onRequestPermissionsResult.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void recordAsksForTheMicrophoneOnceAndReportsTheAnswer() throws Exception {
        send("{\"op\":\"record\",\"id\":\"r1\"}");
        // With no grant yet, the first record asks for RECORD_AUDIO alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // While that question is open, a second record is refused with a message instead of asking
        // again.
        send("{\"op\":\"record\",\"id\":\"r2\"}");
        assertEquals("请先允许麦克风权限，再按住说话", message("r2"));
        answer(PackageManager.PERMISSION_GRANTED);
        // The grant does not start recording; r1 gets a message asking the player to press and
        // hold again.
        assertEquals("已允许麦克风，请再次按住说话", message("r1"));
        send("{\"op\":\"record\",\"id\":\"r3\"}");
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("麦克风权限未允许，请到系统设置中开启", message("r3"));
        // Cancelling before the answer leaves r4 with no event, even after a grant.
        send("{\"op\":\"record\",\"id\":\"r4\"}");
        send("{\"op\":\"cancelRecord\",\"id\":\"r4\"}");
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(events("r4").isEmpty());
    }

    /** The microphone: writes what it heard into the recording file. */
    void speak() throws Exception {
        // Writes CLIP into the first record- file, which a record command must already have
        // created.
        try (FileOutputStream output = new FileOutputStream(cached("record-")[0])) { output.write(CLIP); }
    }

    @Test
    public void recordingsFinishAsClips() throws Exception {
        // Granting beforehand lets record start at once, with a single "recording" event.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send("{\"op\":\"record\",\"id\":\"r1\"}");
        assertEquals(List.of("recording"), types("r1"));
        speak();
        // 12 345 ms of recording is reported as 12.3 seconds in the clip event.
        idle(12_345);
        send("{\"op\":\"finishRecord\",\"id\":\"r1\"}");
        JSONObject clip = await("r1", "clip");
        assertArrayEquals(CLIP, Base64.decode(clip.getString("data"), Base64.DEFAULT));
        assertEquals("audio/mp4", clip.getString("mime"));
        assertEquals(12.3, clip.getDouble("seconds"), 0);
        // A second finish for the same id finds no recording and sends "empty".
        send("{\"op\":\"finishRecord\",\"id\":\"r1\"}");
        assertEquals(List.of("recording", "clip", "empty"), types("r1"));
        send("{\"op\":\"record\",\"id\":\"r2\"}");
        // Finishing r2 with nothing written to its file gives "empty", not a clip.
        send("{\"op\":\"finishRecord\",\"id\":\"r2\"}");
        assertEquals(List.of("recording", "empty"), types("r2"));
        // The device's recorder reaches the 60 s limit.
        send("{\"op\":\"record\",\"id\":\"r3\"}");
        speak();
        // The recorder is a private static field of NativeMedia; it is read by reflection so its
        // shadow's info listener can be fired the way a device fires it at the limit.
        Field field = NativeMedia.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(null);
        // Recording is capped at 60 000 ms.
        assertEquals(60_000, shadowOf(recorder).getMaxDuration());
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        await("r3", "clip");
    }

    @Test
    public void cancelRecordDropsTheRecording() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send("{\"op\":\"record\",\"id\":\"r1\"}");
        speak();
        send("{\"op\":\"cancelRecord\",\"id\":\"r1\"}");
        assertEquals(0, cached("record-").length);
        send("{\"op\":\"finishRecord\",\"id\":\"r1\"}");
        assertEquals(List.of("recording", "empty"), types("r1"));
    }

    @Test
    public void leavingTheGameEndsVoiceCancelsRecordingAndSuspendsMusic() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send(MUSIC);
        send(voice("v1", CLIP, "audio/ogg"));
        send("{\"op\":\"record\",\"id\":\"r1\"}");
        MediaPlayer music = players.get(0);
        // Pausing the game cancels the recording with a message and ends the voice clip at once,
        // while the music stops only after a delay.
        controller.pause();
        assertEquals("录音已取消", message("r1"));
        assertEquals("ended", types("v1").get(types("v1").size() - 1));
        // The music still plays at 199 ms and stops at 200 ms.
        idle(199);
        assertTrue(music.isPlaying());
        idle(1);
        assertFalse(music.isPlaying());
        // Recording is refused while the game is paused.
        send("{\"op\":\"record\",\"id\":\"r2\"}");
        assertEquals("请回到游戏后录音", message("r2"));
        controller.resume();
        assertTrue(music.isPlaying());
        // The suspended flag goes from inactive at the start, to active on pause, and back to
        // inactive on resume.
        assertEquals(List.of(false, true, false), values("m1", "suspended", "active"));
    }

    @Test
    public void theEditBoxKeepsMusicPlaying() throws Exception {
        send(MUSIC);
        controller.pause();
        // When the edit box opens over the paused game, the music is not suspended, even past the
        // 200 ms delay.
        ActivityController<CocosEditBoxActivity> editBox = Robolectric.buildActivity(CocosEditBoxActivity.class).setup();
        idle(1_000);
        assertTrue(players.get(0).isPlaying());
        editBox.pause().stop().destroy();
        controller.resume();
        // No suspended event with active true was ever sent.
        assertFalse(values("m1", "suspended", "active").contains(true));
    }

    @Test
    public void commandsAfterTheGameIsDestroyedAreRefused() throws Exception {
        // Once the activity is destroyed, a play command is refused with an error message.
        controller.pause().stop().destroy();
        send(MUSIC);
        assertEquals("音频尚未就绪", message("m1"));
    }
}
