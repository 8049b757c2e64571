/*
 * Video frames of the stand-in for the video-management server: the server that commands the
 * cameras and other machines, so it is not rebuilt here; VmsStandIn plays it for the tests and the
 * start command, speaking the wire protocol described at the top of VmsStandIn.java.
 *
 * This class renders a live frame, or a playback frame of a recorded moment, as a JPEG (plain
 * background colour per camera, the camera name, the time HH:mm:ss (of the moment, for playback) and
 * the frame counter; a PTZ camera also its position, which turns the colour: pan the hue, tilt the
 * brightness, zoom the saturation; a live frame of a camera that is not connected only its name and
 * "No signal") of the region of the camera's picture the stream shows, at the stream's size, and puts
 * it behind the binary frame header; a video push camera's frame is its last pushed JPEG at its own
 * size. It also renders the server's co-branding logos as PNGs (the server name on a plain colour).
 * Frame layout, ALL integers little-endian:
 *   offset size
 *   0      16  VideoId (UUID most significant long big-endian, then least significant long big-endian)
 *   16     8   timestamp, ms since epoch (of the recorded moment, for playback)
 *   24     4   sequence number, from 1
 *   28     4   payload size in bytes
 *   32     2   header size = 36 + extension blocks (88 here)
 *   34     2   flags: 0x1 SIZES | 0x2 DIMENSIONS (the blocks below, in this order)
 *   36     36  SIZES: srcW, srcH, destW, destH, left, top, right, bottom (the region shown, in source
 *              pixels; all of it unless ChangeStream asked for less), resampTag 1
 *   72     16  DIMENSIONS: primaryWidth = status bits (0x1 motion, 0x2 recording, 0x4 connection lost;
 *              playback: 0x2, and 0x1 in the camera's motion spans),
 *              primaryHeight 0, secondaryWidth destW, secondaryHeight destH
 *   88     ..  payload (JPEG)
 */
package com.velvoza.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class VideoFrame {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static final int HEADER_SIZE = 36;
    static final int FLAG_SIZES = 0x0001;
    static final int FLAG_DIMENSIONS = 0x0002;
    static final int STATUS_MOTION = 0x1;
    static final int STATUS_RECORDING = 0x2;
    static final int STATUS_CONNECTION_LOST = 0x4;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    // 3x5 bitmap glyphs (one octal digit per row), used only if the JDK cannot draw with its fonts
    private static final String GLYPH_CHARS = "0123456789:#-ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String[] GLYPHS = ("75557 26227 71747 71717 55711 74717 74757 71111 75757 75717 02020 57575 00700 "
            + "25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 "
            + "65655 34216 72222 55557 55552 55775 55255 55222 71247").split(" ");
    private static volatile boolean fontsBroken = false;

    private VideoFrame() {
    }

    /**
     * A complete live frame of the camera: header, SIZES, DIMENSIONS and the JPEG of the region (left,
     * top, right, bottom in source pixels) rendered at destWidth x destHeight.
     */
    static byte[] live(UUID videoId, VmsData.Camera camera, int sequence, int[] region, int destWidth, int destHeight,
                       float quality) throws IOException {
        int status = (camera.recording ? STATUS_RECORDING : 0)
                | (camera.motion && sequence % 10 == 0 ? STATUS_MOTION : 0)
                | (camera.connected ? 0 : STATUS_CONNECTION_LOST);
        return frame(videoId, camera, sequence, region, destWidth, destHeight, quality, System.currentTimeMillis(), status);
    }

    /** A playback frame of the recorded moment (ms since the epoch, its timestamp), with motion or not. */
    static byte[] playback(UUID videoId, VmsData.Camera camera, int sequence, int[] region, int destWidth, int destHeight,
                           float quality, long time, boolean motion) throws IOException {
        return frame(videoId, camera, sequence, region, destWidth, destHeight, quality, time,
                STATUS_RECORDING | (motion ? STATUS_MOTION : 0));
    }

    private static byte[] frame(UUID videoId, VmsData.Camera camera, int sequence, int[] region, int destWidth,
                                int destHeight, float quality, long time, int status) throws IOException {
        int rgb = camera.color != null ? camera.color : Color.HSBtoRGB((camera.id.hashCode() & 0xFF) / 255f, 0.5f, 0.55f);
        String[] lines = {camera.name, TIME.format(Instant.ofEpochMilli(time)), "#" + sequence};
        if (camera.ptz) {
            synchronized (camera) {
                float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
                rgb = Color.HSBtoRGB(hsb[0] + (float) camera.pan / 360f, hsb[1] / (float) Math.sqrt(camera.zoom),
                        Math.max(0.1f, Math.min(1f, hsb[2] * (1f + (float) camera.tilt / 90f))));
                lines = new String[] {lines[0], lines[1], lines[2],
                        String.format(Locale.ROOT, "PAN %.0f TILT %.0f ZOOM %.1f", camera.pan, camera.tilt, camera.zoom)};
            }
        }
        if ((status & STATUS_CONNECTION_LOST) != 0) {
            lines = new String[] {camera.name, "No signal"};
        }
        byte[] jpeg = camera.lastFrame;
        if (jpeg != null) {
            destWidth = camera.srcWidth;
            destHeight = camera.srcHeight;
        } else {
            jpeg = renderJpeg(rgb, lines, camera.srcWidth, camera.srcHeight, region, destWidth, destHeight, quality);
        }

        int headerSize = HEADER_SIZE + 36 + 16;
        ByteBuffer b = ByteBuffer.allocate(headerSize + jpeg.length);
        b.order(ByteOrder.BIG_ENDIAN).putLong(videoId.getMostSignificantBits()).putLong(videoId.getLeastSignificantBits());
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(time).putInt(sequence).putInt(jpeg.length);
        b.putShort((short) headerSize).putShort((short) (FLAG_SIZES | FLAG_DIMENSIONS));
        // SIZES
        b.putInt(camera.srcWidth).putInt(camera.srcHeight).putInt(destWidth).putInt(destHeight);
        b.putInt(region[0]).putInt(region[1]).putInt(region[2]).putInt(region[3]).putInt(1);
        // DIMENSIONS
        b.putInt(status).putInt(0).putInt(destWidth).putInt(destHeight);
        b.put(jpeg);
        return b.array();
    }

    /** A co-branding logo: the lines centred on the colour, as a PNG. */
    static byte[] renderPng(int rgb, String[] lines, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(render(rgb, lines, width, height, new int[] {0, 0, width, height}, width, height), "png", out);
        return out.toByteArray();
    }

    /** The picture (width x height, the lines centred on the colour) cut to the region and scaled to destWidth x destHeight. */
    static byte[] renderJpeg(int rgb, String[] lines, int width, int height, int[] region, int destWidth, int destHeight,
                             float quality) throws IOException {
        BufferedImage image = render(rgb, lines, width, height, region, destWidth, destHeight);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** The lines centred on the colour, in black or white, whichever reads better, cut to the region and scaled. */
    private static BufferedImage render(int rgb, String[] lines, int width, int height, int[] region, int destWidth,
                                        int destHeight) {
        BufferedImage image = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        try {
            g.scale((double) destWidth / (region[2] - region[0]), (double) destHeight / (region[3] - region[1]));
            g.translate(-region[0], -region[1]);
            Color background = new Color(rgb);
            g.setColor(background);
            g.fillRect(0, 0, width, height);
            int luminance = (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000;
            g.setColor(luminance > 140 ? Color.BLACK : Color.WHITE);
            if (!fontsBroken) {
                try {
                    drawWithFont(g, lines, width, height);
                } catch (Throwable t) {     // headless JDK without usable fonts
                    fontsBroken = true;
                }
            }
            if (fontsBroken) {
                drawWithBitmap(g, lines, width, height);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static void drawWithFont(Graphics2D g, String[] lines, int width, int height) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int size = Math.max(6, height / (lines.length * 2 + 1));
        FontMetrics fm;
        while (true) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            fm = g.getFontMetrics();
            int widest = 0;
            for (String line : lines) {
                widest = Math.max(widest, fm.stringWidth(line));
            }
            if (widest <= width * 9 / 10 || size <= 6) {
                break;
            }
            size = Math.max(6, size * 9 / 10);
        }
        int lineHeight = fm.getHeight();
        int y = (height - lineHeight * lines.length) / 2 + fm.getAscent();
        for (String line : lines) {
            g.drawString(line, (width - fm.stringWidth(line)) / 2, y);
            y += lineHeight;
        }
    }

    private static void drawWithBitmap(Graphics2D g, String[] lines, int width, int height) {
        int longest = 1;
        for (String line : lines) {
            longest = Math.max(longest, line.length());
        }
        int scale = Math.max(1, Math.min(width * 9 / 10 / (longest * 4), height / (lines.length * 8)));
        int y = (height - lines.length * 7 * scale) / 2;
        for (String line : lines) {
            String text = line.toUpperCase(Locale.ROOT);
            int x = (width - text.length() * 4 * scale) / 2;
            for (char ch : text.toCharArray()) {
                int index = GLYPH_CHARS.indexOf(ch);
                for (int row = 0; index >= 0 && row < 5; row++) {
                    int bits = GLYPHS[index].charAt(row) - '0';
                    for (int col = 0; col < 3; col++) {
                        if ((bits & (4 >> col)) != 0) {
                            g.fillRect(x + col * scale, y + row * scale, scale, scale);
                        }
                    }
                }
                x += 4 * scale;
            }
            y += 7 * scale;
        }
    }
}
