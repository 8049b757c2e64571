/*
 * Parses the fixed header and optional extension blocks of incoming channel packets into typed
 * fields, and writes the header of outgoing packets. The reading constructor takes fixed offsets
 * and fills the sizes, dimensions, codec and playback fields, while writeHeader uses extHeader to
 * set the header size and the location flag. setPayload stores the bytes after the header, and
 * getType and getDescription summarise a parsed frame from the fields.
 */
package com.velvoza.mipsdkmobile.communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * One frame or packet of a video or audio channel. All numbers are little-endian.
 *
 * <pre>
 * offset size
 *   0    16  VideoId (UUID: most then least significant long, each big-endian)
 *  16     8  time stamp, ms since epoch
 *  24     4  sequence number, from 1
 *  28     4  payload size
 *  32     2  header size: 36 + the extension blocks
 *  34     2  flags: which extension blocks follow, in this order
 *            0x0001 SIZES       9 ints: src w/h, dest w/h, left, top, right, bottom, resampling tag
 *            0x0002 DIMENSIONS  4 ints: primary w/h (w carries the status bits), secondary w/h
 *            0x0004 CODEC       int codec (0 JPEG, 1 H264, 2 H265), int frame count, long duration
 *            0x0008 PLAYBACK    int playback event bits
 *            0x0010 LOCATION    the {@link ExtHeader} of a pushed frame
 *            0x0100             a reply: int at 36 is the whole reply's length, its body holds an error
 * </pre>
 * The payload (JPEG, H264 or H265, or PCM audio when pushed) follows the header.
 */
public class VideoCommand {
    /**
     * The fixed part only; the extension blocks start at this offset.
     */
    public static final int HEADER_SIZE = 36;
    public static final int FLAG_SIZES = 0x0001;
    public static final int FLAG_DIMENSIONS = 0x0002;
    public static final int FLAG_CODEC = 0x0004;
    public static final int FLAG_PLAYBACK = 0x0008;
    public static final int FLAG_LOCATION = 0x0010;

    /**
     * Indexed by the codec number of the CODEC block.
     */
    private static final String[] CODECS = {"JPEG", "H264", "H265"};

    private String videoId;
    private long timeStamp;
    /**
     * Payload size from offset 28 of a parsed header; stays 0 with the id-only constructor.
     */
    private int frameSize;
    /**
     * Raw bits from offset 34. As a short, bit 0x8000 makes it negative, but masking with the int
     * flag constants still tests the right bits.
     */
    private short flags;
    private byte[] payload;

    /**
     * Each block field stays null when its flag is clear or the header is too short to hold it.
     */
    public VideoSizes sizes;
    public Dimensions primaryDimensions;
    public Dimensions secondaryDimensions;
    public CodecInfo codecInfo;
    public PlaybackEvents headerPlaybackEvents;
    /**
     * When set, writeHeader counts its size into the header and sets FLAG_LOCATION; the reading
     * constructor never fills it.
     */
    public ExtHeader extHeader;

    /**
     * For outgoing packets: only the id is known until writeHeader fills a packet.
     */
    public VideoCommand(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Reads the header and the extension blocks it holds; blocks past the end of header are left out.
     */
    public VideoCommand(String videoId, byte[] header) {
        this.videoId = videoId;
        // header must hold at least 36 bytes, or the absolute reads below throw. The id at 0 and
        // the sequence number and header size at 24 and 32 are not read; videoId comes from the
        // caller.
        ByteBuffer in = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        timeStamp = in.getLong(16);
        frameSize = in.getInt(28);
        flags = in.getShort(34);
        // Blocks are read back to back in flag order, e.g. flags 0x0005 reads SIZES from bytes 36
        // to 71 and CODEC from 72 to 87.
        in.position(HEADER_SIZE);
        // 36 bytes: nine ints.
        if ((flags & FLAG_SIZES) != 0 && in.remaining() >= 36) {
            sizes = new VideoSizes(in.getInt(), in.getInt(), in.getInt(), in.getInt(), in.getInt(), in.getInt(),
                    in.getInt(), in.getInt(), in.getInt());
        }
        if ((flags & FLAG_DIMENSIONS) != 0 && in.remaining() >= 16) {
            primaryDimensions = new Dimensions(in.getInt(), in.getInt());
            secondaryDimensions = new Dimensions(in.getInt(), in.getInt());
        }
        // 16 bytes: two ints and a long.
        if ((flags & FLAG_CODEC) != 0 && in.remaining() >= 16) {
            codecInfo = new CodecInfo(in.getInt(), in.getInt(), in.getLong());
        }
        // A set LOCATION bit is not read here.
        if ((flags & FLAG_PLAYBACK) != 0 && in.remaining() >= 4) {
            headerPlaybackEvents = new PlaybackEvents(in.getInt());
        }
    }

    public int readInt(byte[] data, int offset) {
        // An absolute little-endian read, e.g. bytes 2A 00 00 00 at offset give 42; data needs
        // offset + 4 bytes.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
    }

    /**
     * Fills the 36 placeholder bytes at the start of an outgoing packet; the location block, when
     * there is one, must already follow them.
     */
    public void writeHeader(byte[] packet, int sequence, long time) {
        // E.g. with an ExtHeader: 36 + 56 = 92 bytes of header.
        int headerSize = HEADER_SIZE + (extHeader != null ? extHeader.size() : 0);
        // videoId must be a UUID string, or fromString throws.
        UUID id = UUID.fromString(videoId);
        ByteBuffer out = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        // order() switches the same buffer, so the id goes big-endian and everything after it
        // little-endian.
        out.order(ByteOrder.BIG_ENDIAN).putLong(0, id.getMostSignificantBits()).putLong(8, id.getLeastSignificantBits());
        // The payload size is whatever follows the header: a 1092-byte packet with an ExtHeader
        // records 1000. Bytes from 36 on are not written here.
        out.order(ByteOrder.LITTLE_ENDIAN).putLong(16, time).putInt(24, sequence).putInt(28, packet.length - headerSize)
                .putShort(32, (short) headerSize).putShort(34, (short) (extHeader != null ? FLAG_LOCATION : 0));
    }

    void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public short getFlags() {
        return flags;
    }

    public String getVideoId() {
        return videoId;
    }

    /** What the frame is, for statistics: its codec, its size when the header gives it, and its bytes. */
    public String getDescription() {
        // E.g. H264 with destination 1280x720 and 5000 bytes gives "H264 1280x720 5000 B"; without
        // SIZES the size part is left out.
        return getType() + (sizes != null ? " " + sizes.getDestWidth() + "x" + sizes.getDestHeight() : "") + " "
                + frameSize + " B";
    }

    /** The codec of the payload: "JPEG" unless the header names H264 or H265. */
    public String getType() {
        // No CODEC block counts as codec 0; a number outside 0 to 2, e.g. 7, also falls back to
        // JPEG.
        int codec = codecInfo != null ? codecInfo.codec : 0;
        return codec >= 0 && codec < CODECS.length ? CODECS[codec] : CODECS[0];
    }

    public static class Dimensions {
        private final int width;
        private final int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class VideoSizes {
        private final int srcWidth, srcHeight, destWidth, destHeight, left, top, right, bottom, resampTag;

        public VideoSizes(int srcWidth, int srcHeight, int destWidth, int destHeight, int left, int top, int right,
                          int bottom, int resampTag) {
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.destWidth = destWidth;
            this.destHeight = destHeight;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.resampTag = resampTag;
        }

        public int getSrcWidth() {
            return srcWidth;
        }

        public int getSrcHeight() {
            return srcHeight;
        }

        public int getDestWidth() {
            return destWidth;
        }

        public int getDestHeight() {
            return destHeight;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        public int getRight() {
            return right;
        }

        public int getBottom() {
            return bottom;
        }

        public int getResampTag() {
            return resampTag;
        }

        // The reported width and height of the header are the destination (scaled) size.
        public int getWidth() {
            return destWidth;
        }

        public int getHeight() {
            return destHeight;
        }
    }

    public static class CodecInfo {
        private final int codec;
        private final int count;
        private final long duration;

        public CodecInfo(int codec, int count, long duration) {
            this.codec = codec;
            this.count = count;
            this.duration = duration;
        }

        public int getCount() {
            return count;
        }

        public long getDuration() {
            return duration;
        }
    }

    public static class PlaybackEvents {
        /**
         * Public and mutable, holding the raw bits of the PLAYBACK block.
         */
        public int flags;

        public PlaybackEvents(int flags) {
            this.flags = flags;
        }
    }

    /**
     * The location block of a pushed frame: version, location state, which fields are set (1
     * position, 2 speed, 4 altitude, 8 bearing), longitude, latitude, accuracy, speed, altitude,
     * altitude accuracy and bearing.
     */
    public class ExtHeader {
        /**
         * Matches toBytes: three ints (12), two doubles (16), two floats (8), a double (8), a
         * float (4) and a double (8) give 56.
         */
        private static final int SIZE = 56;
        private final int version;
        private final int locationState;
        /**
         * Bits set by the setters below; values never set are written as zero by toBytes.
         */
        private int fields;
        private double longitude, latitude, altitude, bearing;
        private float accuracy, speed, altitudeAccuracy;

        /**
         * An inner class, so it is created through a VideoCommand instance, e.g. command.new
         * ExtHeader(1, 0).
         */
        public ExtHeader(int version, int locationState) {
            this.version = version;
            this.locationState = locationState;
        }

        public int size() {
            return SIZE;
        }

        public void setPosition(double longitude, double latitude, float accuracy) {
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            fields |= 1;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
            fields |= 2;
        }

        public void setAltitude(double altitude, float accuracy) {
            this.altitude = altitude;
            this.altitudeAccuracy = accuracy;
            fields |= 4;
        }

        public void setBearing(double bearing) {
            this.bearing = bearing;
            fields |= 8;
        }

        public byte[] toBytes() {
            // Written in field order with no padding; allocate gives exactly SIZE bytes, so
            // array() returns the whole block.
            return ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(version).putInt(locationState)
                    .putInt(fields).putDouble(longitude).putDouble(latitude).putFloat(accuracy).putFloat(speed)
                    .putDouble(altitude).putFloat(altitudeAccuracy).putDouble(bearing).array();
        }
    }
}
