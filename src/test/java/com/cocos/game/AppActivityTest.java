/*
 * Robolectric tests that launch AppActivity and drive NativeMedia by sending it JSON commands
 * through NativeMedia.dispatch. They read back what reached the game from log lines under the tag
 * "CocosBridge". Each test gets a freshly set-up activity, and finish destroys it afterwards. Work
 * posted to the main looper advances only through idle. Results made on worker threads, such as
 * the avatar's scaled picture, are polled for with await. NativeMediaTest reuses the same static
 * helpers.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The start: Android launches AppActivity, and the game drives NativeMedia through it. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * setup() runs create, start and resume, so onCreate has already installed NativeMedia when a
     * test body starts; JUnit makes a new test instance, and so a new activity, for each test.
     */
    final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
    final AppActivity activity = controller.get();

    /** NativeMedia's state is static: each test ends with the game activity destroyed. */
    @After
    public void finish() { destroy(controller); }

    /**
     * Tests that destroy the activity themselves are skipped here, so the lifecycle is never
     * driven past destroy a second time.
     */
    static void destroy(ActivityController<AppActivity> controller) {
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** Runs the commands and timers due within the given time on the main looper. */
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The payloads that reached the engine's JavaScript for one command id, in order. */
    static List<JSONObject> events(String id) throws Exception {
        // For a logged script of the form __buyuNativeMedia("a1",{"type":"empty"}), the prefix
        // ends after the quoted id and its comma, and the text up to the last ')' is parsed as the
        // payload, here {"type":"empty"}.
        String call = "__buyuNativeMedia(" + JSONObject.quote(id) + ",";
        List<JSONObject> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CocosBridge")) {
            // Because the quoted id is part of the prefix, the entries for id "a10" never match a
            // search for "a1".
            int at = item.msg.indexOf(call);
            if (at >= 0) found.add(new JSONObject(item.msg.substring(at + call.length(), item.msg.lastIndexOf(')'))));
        }
        return found;
    }

    static List<String> types(String id) throws Exception {
        List<String> found = new ArrayList<>();
        for (JSONObject event : events(id)) found.add(event.getString("type"));
        return found;
    }

    /** Waits up to five seconds for an event that a worker thread sends. */
    static JSONObject await(String id, String type) throws Exception {
        // 100 tries 50 ms apart give the five seconds; the log is read again on each try, since a
        // worker thread may log the event at any moment.
        for (int tries = 0; tries < 100; tries++) {
            for (JSONObject event : events(id)) if (event.getString("type").equals(type)) return event;
            Thread.sleep(50);
        }
        // The failure lists every event that did arrive for the id.
        throw new AssertionError("no " + type + " for " + id + ": " + events(id));
    }

    @Test
    public void startsAndPlaysMusicForTheGame() throws Exception {
        // Registers a 30 000 ms track with no preparation delay for that URL, so idle(0) is enough
        // for it to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://music.test/theme.mp3"), new ShadowMediaPlayer.MediaInfo(30_000, 0));
        NativeMedia.dispatch("{\"op\":\"play\",\"id\":\"m1\",\"channel\":\"music\",\"url\":\"https://music.test/theme.mp3\",\"volume\":0.5}");
        idle(0);
        // The game first hears that music is not suspended, then that the track is prepared, then
        // its first progress report.
        assertEquals(List.of("suspended", "prepared", "progress"), types("m1"));
        assertEquals(false, events("m1").get(0).getBoolean("active"));
        assertEquals(30_000, events("m1").get(1).getInt("duration"));
    }

    @Test
    public void picksAScaledAvatar() throws Exception {
        NativeMedia.dispatch("{\"op\":\"avatar\",\"id\":\"a1\"}");
        idle(0);
        // The op must have started the system picker for a result, asking for any image type.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        File picture = new File(activity.getCacheDir(), "picked.png");
        // 600x300 gives a scale of min(1, 256/600, 256/300) = 0.4267, so round(600 x 0.4267) = 256
        // by round(300 x 0.4267) = 128, as asserted below.
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The result reaches AvatarPicker.onResult through AppActivity.onActivityResult, and the
        // decoding runs on its own thread, so await polls for the event.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        JSONObject avatar = await("a1", "avatar");
        assertEquals("image/jpeg", avatar.getString("mime"));
        byte[] jpeg = Base64.decode(avatar.getString("data"), Base64.DEFAULT);
        // 0xD8 is the second byte of the JPEG start-of-image marker; Base64.DEFAULT also decodes
        // the unwrapped NO_WRAP text.
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(256, scaled.getWidth());
        assertEquals(128, scaled.getHeight());
    }

    @Test
    public void avatarWithoutAPictureIsEmptyAndAnUnreadableOneAnError() throws Exception {
        NativeMedia.dispatch("{\"op\":\"avatar\",\"id\":\"a1\"}");
        idle(0);
        // A cancelled picker with no data sends "empty" at once on this thread, so no await is
        // needed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("empty"), types("a1"));
        NativeMedia.dispatch("{\"op\":\"avatar\",\"id\":\"a2\"}");
        idle(0);
        // This file is never written, so opening it fails on the worker thread and the catch sends
        // the error.
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals("头像读取失败，请重试", await("a2", "error").getString("message"));
    }
}
