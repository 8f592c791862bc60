/*
 * Static helpers used across the framework: string settings in the default SharedPreferences,
 * number parsing with a fallback, the hash of the signing key, image download, PNG-to-Base64
 * encoding, circular cropping, Glide loading into ImageViews, HTML text, intent logging and URL
 * encoding. The nested aes256hmac class encrypts a string and authenticates it with one
 * passphrase, and its decode accepts only data that encode produced with the same passphrase. The
 * helpers keep no state of their own; settings live in the preferences and images in Glide's
 * cache.
 */
package com.jalrania.platyFramework;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers of the framework: the app's preferences, images, HTML text, URL encoding, the
 * aes256hmac encoding of posted data and notifications.
 */
public class ptyUtils {

    /**
     * Every setting shares the app's default preferences file, so keys must not clash between
     * callers.
     */
    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The stored value, or "" when the key is absent. */
    public static String getConfig(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void setConfig(Context context, String key, String value) {
        // commit writes synchronously, so the value is on disk when setConfig returns, at the cost
        // of blocking the calling thread.
        preferences(context).edit().putString(key, value).commit();
    }

    public static int getInt(String value, int defaultValue) {
        try {
            // Trimming lets " 42 " parse as 42; null, empty or non-numeric text and values beyond
            // the int range return defaultValue.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Base64 of the SHA hash of the app's signing key, as Kakao asks for it; "" when there is none. */
    @SuppressWarnings("deprecation")
    public static String getHashKey() {
        try {
            ptyApplication app = ptyApplication.get();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null) return "";
            // Only the first signature is hashed, because the loop returns on it.
            for (Signature signature : info.signatures) {
                // The SHA algorithm name means SHA-1, which gives a 20-byte digest, or 28 Base64
                // characters.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            ptyLog.debug("getHashKey() " + e);
        }
        return "";
    }

    /** Downloads and decodes an image; null when that fails. */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            // This is blocking network I/O, so it must run off the main thread, where Android
            // throws NetworkOnMainThreadException.
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            ptyLog.debug("getBitmapFromURL() " + e);
            return null;
        }
    }

    /** The bitmap as a PNG in Base64; "" for no bitmap. */
    public static String getBase64EncodedPngFromBitmap(Bitmap bitmap) {
        if (bitmap == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The bitmap cut to the largest circle it holds, transparent outside it. */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        // The side is the shorter edge: a 300×200 bitmap gives a 200×200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first; SRC_IN then keeps the bitmap's pixels only where the circle
        // is opaque.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the crop: for 300×200, left = (300 − 200) / 2 = 50 and top = 0, so
        // columns 50 to 250 are used.
        int left = (bitmap.getWidth() - size) / 2, top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static void setImageFromUrl(Context context, String url, ImageView imageView) {
        // SOURCE caches the downloaded original rather than the resized result.
        Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
    }

    public static void setImageFromUrl(Context context, String url, ImageView imageView, int placeHolderImage) {
        Glide.with(context).load(url).placeholder(placeHolderImage).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
    }

    public static void setCircularImageFromUrl(Context context, String url, final ImageView imageView) {
        // asBitmap hands the target a Bitmap that can be cropped, and the overridden setResource
        // shows the circle instead of the square image.
        Glide.with(context).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                imageView.setImageBitmap(getCircularBitmap(resource));
            }
        });
    }

    public static Spanned ptyFromHtml(String html) {
        // This two-argument Html.fromHtml needs API 24 or newer.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** Shows the HTML with its links tappable. */
    public static void ptySetTextViewHTML(TextView textView, String html) {
        textView.setText(ptyFromHtml(html));
        // LinkMovementMethod is what makes the text's links respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Logs the intent's action and extras. */
    public static void ptyIntentDebug(Intent intent, String tag) {
        ptyLog.ptyDebug(tag + " action = " + intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        for (String key : extras.keySet()) {
            // extras.get returns any value type, and each value is printed through its toString.
            ptyLog.ptyDebug(tag + " extra " + key + " = " + extras.get(key));
        }
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES-256-CBC with an HMAC-SHA256 check: Base64 of IV, cipher text and the HMAC of both. The
     * AES and HMAC keys are the SHA-256 hashes of "enc:" and "mac:" joined to the key.
     */
    public static class aes256hmac {
        /**
         * 16 bytes is the AES block size, used for the IV; 32 bytes is the HMAC-SHA256 output.
         */
        private static final int IV_LENGTH = 16, MAC_LENGTH = 32;

        private static byte[] derive(String purpose, String key) throws Exception {
            // The different prefixes give the cipher and the HMAC different 32-byte keys from one
            // passphrase, and a 32-byte key selects AES-256.
            return MessageDigest.getInstance("SHA-256").digest((purpose + key).getBytes(StandardCharsets.UTF_8));
        }

        private static byte[] mac(String key, byte[] data, int length) throws Exception {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(derive("mac:", key), "HmacSHA256"));
            // Only the first length bytes are signed, which lets encode sign the IV and cipher
            // text inside the output array before the tag is written there.
            mac.update(data, 0, length);
            return mac.doFinal();
        }

        public static String encode(String plain, String key) {
            try {
                byte[] iv = new byte[IV_LENGTH];
                // A new random IV for each call makes the same text under the same key encode
                // differently each time.
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive("enc:", key), "AES"), new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
                // The IV comes first, then the cipher text, then the tag. Example: 5 bytes of text
                // pad to 16, so out is 16 + 16 + 32 = 64 bytes, which is 88 Base64 characters.
                byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length + MAC_LENGTH);
                System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
                // The tag covers both the IV and the cipher text, so a change to either one fails
                // decode's check.
                System.arraycopy(mac(key, out, IV_LENGTH + encrypted.length), 0, out, IV_LENGTH + encrypted.length, MAC_LENGTH);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (Exception e) {
                // Any failure here, including null text, is rethrown unchecked, whereas decode
                // returns "" instead.
                throw new IllegalStateException(e);
            }
        }

        /** The plain text; "" when the data is not of this scheme or its HMAC does not match the key. */
        public static String decode(String encoded, String key) {
            try {
                byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
                int body = in.length - MAC_LENGTH;
                // There must be at least one byte of cipher text between the IV and the tag;
                // shorter input returns "".
                if (body <= IV_LENGTH) return "";
                // The tag is checked before anything is decrypted, and MessageDigest.isEqual takes
                // the same time wherever the bytes differ.
                if (!MessageDigest.isEqual(mac(key, in, body), Arrays.copyOfRange(in, body, in.length))) return "";
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derive("enc:", key), "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
                // A padding error from doFinal is caught below and also gives "".
                return new String(cipher.doFinal(in, IV_LENGTH, body - IV_LENGTH), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Cancelling an id that is not showing does nothing.
     */
    public static class notification {
        public static void cancelNotification(Context context, int id) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        }
    }
}
