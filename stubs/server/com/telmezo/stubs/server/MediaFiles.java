/*
 * Stand-in for the Telmezo servers (API, realtime, Twitter OAuth, media/images), used by tests and
 * the start command. This file: the media and image files its data names, made in code.
 */
package com.telmezo.stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * GET /media/episode/{id}.mp3, /media/preroll/{id}.mp3 and /download/episode/{id}.mp3: a few
 * frames of silent MPEG-1 Layer III audio (longer for episodes than for prerolls);
 * GET /images/{name}.png?w&h: a solid-colour PNG whose colour comes from the name.
 * Ids are not looked up here: the API only hands out URLs of episodes it has.
 */
final class MediaFiles {

    private static final Pattern AUDIO = Pattern.compile("/(media/episode|media/preroll|download/episode)/(\\d+)\\.mp3");
    private static final Pattern IMAGE = Pattern.compile("/images/([\\w.-]+)\\.png");
    private final Map<String, byte[]> _cache = new ConcurrentHashMap<String, byte[]>();

    boolean handle(StandInRequest req) throws IOException {
        Matcher m;
        if ((m = AUDIO.matcher(req.path)).matches()) {
            req.requireMethod("GET", "HEAD");
            if (m.group(1).startsWith("download")) {
                req.http.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"episode-" + m.group(2) + ".mp3\"");
            }
            req.send(200, "audio/mpeg", _mp3(m.group(1).endsWith("preroll") ? 40 : 160));
        } else if ((m = IMAGE.matcher(req.path)).matches()) {
            req.requireMethod("GET", "HEAD");
            int width = Math.min(2000, Math.max(1, req.intParam("w", 600)));
            int height = Math.min(2000, Math.max(1, req.intParam("h", width)));
            req.send(200, "image/png", _png(m.group(1), width, height));
        } else {
            return false;
        }
        return true;
    }

    /** Frames of 128 kbit/s, 44.1 kHz mono; zeroed side info decodes as silence (26 ms a frame). */
    private byte[] _mp3(int frames) {
        String key = "mp3:" + frames;
        byte[] bytes = _cache.get(key);
        if (bytes == null) {
            int frameLength = 144 * 128000 / 44100;
            bytes = new byte[frames * frameLength];
            for (int f = 0; f < frames; f++) {
                int at = f * frameLength;
                bytes[at] = (byte) 0xFF;
                bytes[at + 1] = (byte) 0xFB;
                bytes[at + 2] = (byte) 0x90;
                bytes[at + 3] = (byte) 0xC4;
            }
            _cache.put(key, bytes);
        }
        return bytes;
    }

    private byte[] _png(String name, int width, int height) throws IOException {
        String key = name + ":" + width + "x" + height;
        byte[] bytes = _cache.get(key);
        if (bytes == null) {
            float hue = (name.replaceAll("\\d", "").hashCode() & 0xffff) / 65536f + (name.hashCode() & 0xff) / 1024f;
            int rgb = Color.HSBtoRGB(hue, 0.45f, 0.7f);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int[] row = new int[width];
            Arrays.fill(row, rgb);
            for (int y = 0; y < height; y++) {
                image.setRGB(0, y, width, 1, row, 0, width);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            bytes = out.toByteArray();
            _cache.put(key, bytes);
        }
        return bytes;
    }
}
