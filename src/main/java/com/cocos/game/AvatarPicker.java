/*
 * The "avatar" op: opens the system's picture picker for the game and hands the picked picture to
 * the game's JavaScript, scaled down to fit 256x256 and JPEG-encoded as Base64, through
 * NativeMedia.emit, the way a recorded clip is handed back.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

final class AvatarPicker {
    /** Request code passed to startActivityForResult and matched in onResult. */
    private static final int AVATAR_REQUEST = 4682;
    private static final int AVATAR_SIZE = 256;
    /** Id of the command waiting for the picker's result; empty means none. */
    private static String pendingId = "";

    static void pick(Activity activity, JSONObject command) {
        pendingId = command.optString("id");
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), AVATAR_REQUEST);
    }

    /** Returns false for other request codes so the caller can handle them. */
    static boolean onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != AVATAR_REQUEST) return false;
        String id = pendingId;
        pendingId = "";
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (uri == null) { NativeMedia.emit(id, "empty"); return true; }
        // Reading, scaling and encoding run off the main thread.
        new Thread(() -> {
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                Bitmap picture = BitmapFactory.decodeStream(input);
                float scale = Math.min(1f, Math.min((float) AVATAR_SIZE / picture.getWidth(), (float) AVATAR_SIZE / picture.getHeight()));
                Bitmap scaled = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)), Math.max(1, Math.round(picture.getHeight() * scale)), true);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, output);
                NativeMedia.emit(id, "avatar", "data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP), "mime", "image/jpeg");
            } catch (Exception ignored) {
                NativeMedia.emit(id, "error", "message", "头像读取失败，请重试");
            }
        }, "AvatarPicture").start();
        return true;
    }
}
