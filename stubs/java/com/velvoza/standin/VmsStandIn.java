/*
 * Stand-in for the video-management server (VMS): the server that commands the cameras and other
 * machines, so it is not rebuilt here. The tests and the start command run this instead. It speaks
 * the wire protocol below and answers everything from its data file (stubs/vms-data.xml, see
 * VmsData) and the request; per-connection state (AES key, logged-in user, open streams and where
 * their playback stands), the
 * outputs' states, the triggers, the devices registered for notifications, the video pushes, the
 * footage uploads and the alarms' states, priorities and assignees are kept in memory. It also answers for the push-registration service (see the end
 * of the commands), plays the address-book service (startAddressBook) and answers UPnP searches
 * (startDiscovery), all on this machine.
 * Plain JDK 17: com.sun.net.httpserver, javax.xml DOM, javax.crypto, java.awt + ImageIO.
 *
 * Wire protocol (HTTP, 127.0.0.1 only; {alias} is the communication alias, default "mobile"):
 *
 * Command channel: POST /{alias}/Communication, body UTF-8 XML followed by "\r\n\r\n":
 *   <Communication>[<ConnectionId>ID</ConnectionId>]<Command><Type>Request</Type><Name>NAME</Name>
 *     <InputParams><Param Name="k" Value="v"/>...</InputParams></Command></Communication>
 * Response 200 "OK", Content-Type "text/xml; charset=utf-8", Server "VMS stand-in", body + "\r\n\r\n":
 *   <?xml version="1.0" encoding="utf-8"?><Communication><ConnectionId>ID</ConnectionId><Command>
 *     <Type>Response</Type><Name>NAME</Name><Result>OK|Error</Result>[<ErrorCode>n</ErrorCode><ErrorString>s</ErrorString>]
 *     <OutputParams><Param Name="k" Value="v"/>...</OutputParams>
 *     [<SubItems><Item Id Name Type="Camera" SubsCount SrcWidth SrcHeight/>...</SubItems>]
 *     [<Items><Item Id Type Name><Properties k="v"/><Items>...</Items></Item></Items>]
 *     [<OEHeaderGroup Name="Outputs|Events" SubsCount><OEGroup Name CameraId><OEItem .../>...</OEGroup>
 *       <OEItem ObjectId Name CameraId Enabled="true|false" [State="On|Off" (outputs)]/>...</OEHeaderGroup>]
 *   </Command></Communication>
 * An encrypted command (GetBanners) comes as <EncryptedCommand>Base64(AES(<Command>...</Command>))
 *   </EncryptedCommand> in place of the Command element, and its response's Command goes back the same way.
 * Errors: 12 "Unknown connection" (missing/unknown ConnectionId, any command but Connect: the app
 *   takes 12 for a session that is gone, e.g. after a server restart, and logs in again),
 *   9 "Unknown command", 25 "Insufficient rights" (not logged in; all but Connect, LogIn, Ping,
 *   Disconnect, RequestSecondStepPin; or a bookmark command without the user's right),
 *   15 "Incorrect username/password", 12 "Item not found" (or "No second step pending"),
 *   2 "Invalid input parameter", 34 "Second step authentication required", 36 "Wrong verification
 *   code".
 *
 * Key exchange: Diffie-Hellman, generator 2, the 2048-bit modulus of the app's DiffieHellman.java,
 * 160-bit private keys. A public key on the wire is Base64 of the REVERSED bytes of
 * BigInteger.toByteArray() (line breaks allowed). Shared secret s = peer^own mod p, b = s.toByteArray(),
 * k[i] = b[b.length-1-(i mod b.length)] for i < 48; IV = k[0..16), AES-256 key = k[16..48);
 * AES/CBC/PKCS5Padding on UTF-8 text, ciphertext in Base64.
 *
 * Commands:
 *   Connect        In PublicKey. Out ConnectionId (new), PublicKey (server's), ServerId (data file).
 *   LogIn          In Username, Password (AES, Base64). Out the data file's Features.
 *                  Users with a SecondStep in the data file: without SecondStepPin, error 34 with Out
 *                  SecondStepAuthenticationProvider (data file), the connection is not logged in but
 *                  the second step is pending for the user; with SecondStepPin (AES, Base64) while it
 *                  is pending: the data file's Pin logs in, another gives error 36 (still pending, may
 *                  retry), and with none pending, error 12 "No second step pending". Error 15 ends it.
 *   RequestSecondStepPin  OK while a second step is pending ("sends" the PIN: printed on stdout),
 *                  else error 12 "No second step pending".
 *   Ping           OK.
 *   Disconnect     OK; forgets the connection and ends its streams.
 *   GetViews       Items: root Folder (1B1496CB-..., server name) holding Folder 1926418B-... "All cameras"
 *                  (View BB16CC8F-... "All cameras" with every camera), Folder 33E315DA-... "Private"
 *                  (the user's folder and private views) and Folder 00000000-... "Public".
 *   GetViewCameras In ViewId. SubItems: the view's cameras.
 *   RequestStream  In CameraId, SignalType Live or Playback (Upload: error 9 for now), MethodType Push|Pull,
 *                  Fps (default 8, at most 30), ComprLevel (JPEG quality 1-100), DestWidth, DestHeight (a box
 *                  the picture is fitted in, keeping its aspect; one alone fixes that side; default the
 *                  camera's size). Out VideoId, SrcWidth, SrcHeight, StreamType, PTZ, Preset (Yes when the
 *                  camera has presets), Playback, Sequences, ExportAvi, ExportJpeg.
 *                  SignalType Upload (video push; needs the feature VideoPush, else error 25), no
 *                  CameraId: Out VideoId of an upload stream and VideoPushLocation (the feature's
 *                  value). Its frames (below) become the picture of the user's push camera "Video push
 *                  USER", a camera of its own in "All cameras" from the first push on (videoPushes()).
 *                  Playback, of the camera's recordings (VmsData.sequences; a camera without: error 12):
 *                  In also Time (ms since the epoch, default now: the moment it starts at, moved to the
 *                  nearest recorded one: itself, else the next recording's start, else the last one's
 *                  end) and Speed (recorded ms a ms, backward below 0, 0 paused; default 0); Out also
 *                  DbStartTime (the first recording's start).
 *   CloseStream    In VideoId. Ends the stream and its open video channel response.
 *   ChangeStream   In VideoId (a stream of this connection, else error 12) and any of: Speed (0 pauses a
 *                  push stream's frames, any other number lets them flow again; playback: its speed, as
 *                  in RequestStream); Time (playback: goes to that moment, as in RequestStream; the frame
 *                  of it is sent even while paused); SrcLeft, SrcTop, SrcRight,
 *                  SrcBottom (the region of the camera's picture the frames show, in source pixels; an
 *                  empty or outside region: error 2); DestWidth, DestHeight (as in RequestStream, for the
 *                  region); Stop Yes (ends the stream as CloseStream).
 *   GetSequences   In SeqType Recording (or RecordingWithTrigger) | Motion (else error 2), CameraId (none
 *                  such: error 12), Time (ms, default now), BeforeCount, AfterCount (default 0). The
 *                  camera's recorded (motion) spans: the last BeforeCount ending before Time and the
 *                  first AfterCount of the rest, oldest first, as
 *                  <Sequences><Sequence StartTime="ms" EndTime="ms"/>...</Sequences> after the Items.
 *   GetThumbnail   In CameraId (none such: error 12), Mode Live | Time | TimeOrAfter, Time, EndTime (ms),
 *                  Width, Height. Out Timestamp and <Thumbnail>Base64 JPEG</Thumbnail> of the camera's
 *                  picture now (Live), at the recorded moment Time (Time) or at the first recorded moment
 *                  from Time to EndTime (TimeOrAfter); none recorded: error 12.
 *   GetStreamParams In VideoId. Out the presets of the stream's camera: Preset1, Preset2, ... = their names.
 *   ControlPTZ     In VideoId of a PTZ camera's stream (a camera without PTZ: error 2), PanSpeed, TiltSpeed,
 *                  ZoomSpeed (-100..100; X, Y, ZoomLocation are ignored): the camera turns by speed / 10
 *                  degrees (pan -180..180, tilt -90..90) and zooms by 2^(speed / 100) (1..10). The camera's
 *                  position is kept in memory and shows in every stream of it (VideoFrame).
 *   SetCameraSetting In VideoId of a PTZ camera's stream, Name Preset, Value a preset's name (none of that
 *                  name: error 12; another Name: error 2): the camera goes to the preset's position.
 *   GetOutputsAndEvents  In ItemId: a camera's id, or empty for all. Two OEHeaderGroups, "Outputs"
 *                  and "Events", with the data file's outputs and user-defined events (of that camera
 *                  only, when given): an OEGroup per group, the ungrouped OEItems after them.
 *   ExecuteCommand In Type TriggerOutput|TriggerEvent (else error 2), ItemId of an output or event
 *                  (error 12 when there is none of that Type). Error 25 if it is not Enabled. Records
 *                  the trigger (triggers()); an output's State switches On/Off, Out State.
 *   RegisterForNotifications In DeviceId, DeviceName (AES, Base64), Settings (bit mask of the
 *                  notifications wanted); error 2 if one is missing or undecryptable. Records
 *                  "user DeviceId DeviceName Settings" (deviceRegistrations()).
 *   Bookmarks: times are ms since the epoch; each command needs the user's right in the data file
 *   (BookmarkView, BookmarkAdd, BookmarkEdit, BookmarkDelete = "Yes"), which GetViews also sends as
 *   properties of every Camera item. A Bookmark item: Id, Name (headline), Properties Time,
 *   StartTime, EndTime, Username (who added it), Reference, Description; one child: its Camera.
 *   CreateBookmark (BookmarkAdd) In CameraId, Name, Description, Reference (default the next
 *                  "BM-nnnn"), Time (default now), StartTime, EndTime (default Time minus/plus the
 *                  data file's Before/After seconds); the logged-in user is the one who added it.
 *                  Needs a Name and StartTime <= Time <= EndTime, else error 2. Out BookmarkId.
 *                  Or, on a video push, In VideoId of the user's upload stream (its push camera)
 *                  and Header (the Name; default the camera's name) instead of CameraId and Name.
 *   GetBookmarks   (BookmarkView) In CameraId (one or several, comma-separated), Keyword (in Name,
 *                  Description or Reference, any case), Username, Reference, StartTime, EndTime
 *                  (bounds of Time), MaxCount, BookmarkId. Items: the matching bookmarks, newest first.
 *                  BookmarkId with MaxCount: the page after that bookmark; without MaxCount: that
 *                  bookmark alone.
 *   GetBookmarkRange In ItemId: a bookmark (Out its BeforeTime, AfterTime in seconds around Time, and
 *                  Reference) or a camera (Out the data file's Before/After and the next Reference).
 *   UpdateItem     (BookmarkEdit) In ItemId of a bookmark and the CreateBookmark fields to change;
 *                  or In ItemId of an alarm (no right needed) and what to change: State, Priority (the
 *                  Id of a state or priority), AssignedTo (a user's name, "" = no one); else error 2.
 *   DeleteBookmark (BookmarkDelete) In BookmarkId.
 *   Bookmarks are kept in memory, from the data file's seed bookmarks on.
 *   RequestAudioStream, CloseStream of its streams and /{alias}/Audio/: see AudioStandIn.
 *   GetInvestigations, StartExport, DeleteInvestigation: the investigations and their exports, see
 *                  Investigations.java; GET /exports/{ExportId}.zip: an export's file.
 *   RequestFootageStream (feature Footages, else error 25) In FileName, FileSize (bytes, else error 2),
 *                  FootageName (default FileName). Out FootageId: where the file goes (footages()).
 *
 * Push-registration service (the service that hands the server's notifications to the phones):
 * POST /api/v1/register/, a Communication without ConnectionId, answered as a command (Result OK
 * or Error): RegisterForNotifications In Cloud, DeviceId, X (the device's push token), ServerId,
 * Settings 3 (register; needs X) or 0 (unregister); error 2 if one is missing. Records
 * "Register DeviceId ServerId X" or "Unregister DeviceId ServerId" (pushRegistrations()).
 *   GetBanners     (encrypted) Items: the logged-in user's banners scheduled now (data file order),
 *                  Type Banner, Properties Entry, FGColour, BGColour, MessageTime (their start,
 *                  yyyy-MM-dd HH:mm:ss local time), TextSize, TextStyle, speed, RefreshRate. Out
 *                  BannerChangesStateId: how many of the user's banner starts and ends have passed.
 *
 * Other HTTP GETs: /Configuration (the data file's Properties as one JSON object); the Features
 * CoBrandingLogoSmall / CoBrandingLogoLarge paths (repeated slashes collapsed): PNGs of the server
 * name's initials (64x64) and of the server name (320x120); /upnp/description.xml: the UPnP device
 * description (deviceType Basic:1, friendlyName "localhost Mobile Server - {server name}",
 * modelDescription = the ServerDescription feature, UDN "uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-"
 * + the server id in lower case, presentationURL = this server's "http://127.0.0.1:{port}/").
 *
 * Address book (startAddressBook, HTTPS with the self-signed certificate of stubs/addressbook.p12,
 * made with: keytool -genkeypair -alias addressbook -keyalg RSA -keysize 2048 -validity 36500
 * -dname "CN=127.0.0.1, O=Address-book stand-in" -ext san=ip:127.0.0.1,dns:localhost
 * -storetype PKCS12 -storepass standin -keystore stubs/addressbook.p12):
 *   POST /api/v1/GetServerConfiguration, <Communication><Command><Type>Request</Type><Name>
 *   GetServerConfiguration</Name><InputParams> ServerId, DeviceId ... </Command></Communication>.
 *   For this server's ServerId: OutputParams ServerName, IsAlive Yes, Items: a Folder Endpoint item
 *   holding one Endpoint item, Properties ConnectionString = this server's connection string, then
 *   <Result>OK</Result>; for another id <Result>Error</Result><ErrorCode>12</ErrorCode> (9 for
 *   another command). No whitespace between the elements.
 *
 * Discovery (startDiscovery, UDP on 127.0.0.1): an "M-SEARCH * HTTP/1.1" whose ST is
 *   urn:schemas-upnp-org:device:Basic:1 or ssdp:all is answered to its sender with "HTTP/1.1 200 OK",
 *   LOCATION: the description's URL, ST, USN: the UDN + "::" + the device type.
 *   Alarms: times are ms since the epoch.
 *   GetAlarmSettings Items "States" and "Priorities", each with an item per state or priority,
 *                  Properties Id, Name, Level.
 *   GetAlarms      In MaxCount, Skip (a time: the alarms before it; Backwards Yes: after it), MyAlarmsOnly
 *                  (Yes: those assigned to the user), States, Priorities (comma-separated ids of the
 *                  states and priorities to leave out). Items: the matching alarms, newest first (with
 *                  Backwards, the MaxCount nearest Skip). In AlarmId instead: that alarm alone (or
 *                  error 12). An Alarm item: Id, Name (its definition), Properties Timestamp, Message,
 *                  Description, Source, SourceId (the server's id), CameraId (the source camera, all
 *                  zeros for none), State, StateName, Priority, PriorityName (Level and Name),
 *                  AssignedTo; one child, "Images", with a Camera item per related camera.
 *   GetUsernames   In ServerId (an alarm's SourceId; another gives error 12). Items Type "Username",
 *                  Properties Username: the data file's users.
 *   Access control (doors, their state and commands, events, access requests): see AccessControl.java.
 *
 * Push-registration service (the service that hands the server's notifications to the phones):
 * POST /api/v1/register/, a Communication without ConnectionId, answered as a command (Result OK
 * or Error): RegisterForNotifications In Cloud, DeviceId, X (the device's push token), ServerId,
 * Settings 3 (register; needs X) or 0 (unregister); error 2 if one is missing. Records
 * "Register DeviceId ServerId X" or "Unregister DeviceId ServerId" (pushRegistrations()).
 *
 * Video channel: POST /{alias}/Video/{VideoId}/ (body ignored). Unknown VideoId: 404 "Not Found".
 * 200 "OK", Content-Type application/octet-stream, frames back to back: Push = chunked, one frame
 * every 1/Fps s until CloseStream / Disconnect / the client leaves (playback: only while it plays,
 * and once after it opens and after each seek; its moment moves on by the speed, over the gaps
 * between recordings, and stands at their end); Pull = exactly one frame.
 * Frame (ALL integers little-endian): 0 VideoId (16: UUID msb then lsb, each big-endian), 16 timestamp
 * ms (8; playback: the recorded moment), 24 sequence from 1 (4), 28 payload size (4), 32 header size 88 (2), 34 flags 0x3 (2),
 * 36 SIZES (9 ints: srcW, srcH, destW, destH, left, top, right, bottom of the region shown, resampTag 1),
 * 72 DIMENSIONS (4 ints: status bits 0x1 motion (every 10th frame if the camera has motion) | 0x2
 * recording | 0x4 connection lost (a camera that is not Connected); playback: 0x2, and 0x1 in the
 * camera's motion spans; 0, destW, destH), 88 payload: a JPEG
 * of the camera name, HH:mm:ss and frame counter on the camera's colour, which a PTZ camera's position
 * turns ("No signal" instead when the camera is not connected) (VideoFrame).
 * a push camera's frame is the JPEG last pushed, SIZES and DIMENSIONS with its own size.
 *
 * Video push: POST /{alias}/Video/{VideoId}/ of an upload stream, one frame a post: the header as
 * above (VideoId, timestamp, sequence, payload size, header size, flags) with flags 0x10 LOCATION or
 * none; LOCATION is a 56-byte block right after the 36 bytes: int version, int location state, int
 * fields set (1 position, 2 speed, 4 altitude, 8 bearing), double longitude, double latitude, float
 * accuracy, float speed, double altitude, float altitude accuracy, double bearing; then the JPEG.
 * 200 "OK" (application/octet-stream, no body); a frame whose sizes, VideoId or JPEG do not hold:
 * 400 "Bad Request"; an unknown or closed stream: 404.
 * Footage upload: POST /{alias}/Footage/{FootageId}/, the file's bytes in order over one post or
 * more: 200 "OK" (application/octet-stream, no body); past FileSize: 400; an unknown FootageId: 404.
 */
package com.velvoza.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public final class VmsStandIn {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static final int ERR_BAD_INPUT = 2;
    static final int ERR_UNKNOWN_COMMAND = 9;
    static final int ERR_NOT_FOUND = 12;
    static final int ERR_LOGIN = 15;
    static final int ERR_RIGHTS = 25;
    static final int ERR_SECOND_STEP = 34;
    static final int ERR_WRONG_PIN = 36;
    static final int ERR_UNKNOWN_CONNECTION = 12;

    private static final String SERVER_HEADER = "VMS stand-in";
    private static final String DESCRIPTION_PATH = "/upnp/description.xml";
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:Basic:1";
    // the mobile servers' UPnP id: this prefix, then the server id
    private static final String UPNP_UUID_PREFIX = "uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-";
    private static final int LOGO_RGB = 0x1F4E79;
    private static final Set<String> OPEN_COMMANDS = Set.of("Connect", "LogIn", "Ping", "Disconnect", "RequestSecondStepPin");

    // MODULUS_2048_BYTES of the app's crypto/DiffieHellman.java, unsigned big-endian
    private static final BigInteger MODULUS = new BigInteger(
            "87A8E61DB4B6663CFFBBD19C651959998CEEF608660DD0F25D2CEED4435E3B00"
            + "E00DF8F1D61957D4FAF7DF4561B2AA3016C3D91134096FAA3BF4296D830E9A7C"
            + "209E0C6497517ABD5A8A9D306BCF67ED91F9E6725B4758C022E0B1EF4275BF7B"
            + "6C5BFC11D45F9088B941F54EB1E59BB8BC39A0BF12307F5C4FDB70C581B23F76"
            + "B63ACAE1CAA6B7902D52526735488A0EF13C6D9A51BFA4AB3AD8347796524D8E"
            + "F6A167B5A41825D967E144E5140564251CCACB83E6B486F6B3CA3F7971506026"
            + "C0B857F689962856DED4010ABD0BE621C3A3960A54E710C375F26375D7014103"
            + "A4B54330C198AF126116D2276E11715F693877FAD7EF09CADB094AE91E1A1597", 16);
    private static final BigInteger GENERATOR = BigInteger.valueOf(2);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One command: reads the input params, fills the reply (conn is null only for Connect). */
    interface Handler {
        void handle(Connection conn, Map<String, String> in, Reply out) throws Exception;
    }

    static final class Connection {
        final UUID id = UUID.randomUUID();
        final BigInteger privateKey = new BigInteger(160, RANDOM).setBit(159);
        byte[] keyMaterial;                 // IV (16 bytes) then AES-256 key (32 bytes)
        volatile VmsData.User user;         // null until LogIn succeeds
        volatile VmsData.User secondStep;   // passed the password check, PIN pending (error 34)
        final Set<UUID> streamIds = ConcurrentHashMap.newKeySet();
    }

    static final class Stream {
        final UUID id = UUID.randomUUID();
        final Connection owner;
        final VmsData.Camera camera;
        final boolean push;
        final double fps;
        final float quality;
        final AtomicInteger sequence = new AtomicInteger();
        final CountDownLatch closed = new CountDownLatch(1);
        // what the frames show (ChangeStream changes it): the region of the source, at this size
        private int[] region;
        private int destWidth;
        private int destHeight;
        volatile boolean paused;        // Speed 0: no frames until Speed is not 0 again
        VideoPush videoPush;                // an upload stream: what was pushed; null for the others
        Playback playback;              // null: a live stream; set before the stream is listed

        Stream(Connection owner, VmsData.Camera camera, boolean push, double fps, float quality) {
            this.owner = owner;
            this.camera = camera;
            this.push = push;
            this.fps = fps;
            this.quality = quality;
            this.region = new int[] {0, 0, camera.srcWidth, camera.srcHeight};
        }

        /** The region (left, top, right, bottom; null = unchanged) fitted in DestWidth x DestHeight (<= 0: not given). */
        synchronized void show(int[] region, int width, int height) {
            if (region != null) {
                this.region = region;
            }
            int regionWidth = this.region[2] - this.region[0];
            int regionHeight = this.region[3] - this.region[1];
            if (width <= 0 && height <= 0) {
                width = regionWidth;
                height = regionHeight;
            } else if (width <= 0 || (height > 0 && (long) width * regionHeight > (long) height * regionWidth)) {
                width = (int) Math.round((double) height * regionWidth / regionHeight);
            } else {
                height = (int) Math.round((double) width * regionHeight / regionWidth);
            }
            destWidth = Math.max(16, Math.min(4096, width));
            destHeight = Math.max(16, Math.min(4096, height));
        }

        byte[] nextFrame() throws IOException {
            int[] shown;
            int width;
            int height;
            synchronized (this) {
                shown = region;
                width = destWidth;
                height = destHeight;
            }
            if (playback != null) {
                // a push stream sends a playback frame only when one is due, a pull one always
                Long time = playback.next(!push);
                return time == null ? null : VideoFrame.playback(id, camera, sequence.incrementAndGet(), shown, width,
                        height, quality, time, playback.motionAt(time));
            }
            return VideoFrame.live(id, camera, sequence.incrementAndGet(), shown, width, height, quality);
        }
    }

    /**
     * Where a playback stream stands in its camera's recordings: a recorded moment that moves on at
     * the stream's speed (recorded ms a ms, backward below 0), over the gaps between recordings, and
     * stands at their end; at speed 0 it stands, and only the frame of the opening moment and of each
     * seek is due.
     */
    static final class Playback {
        private final VmsData data;
        private final VmsData.Camera camera;
        private long time;
        private double speed;
        private long movedAt = System.nanoTime();
        private boolean frameDue;

        Playback(VmsData data, VmsData.Camera camera, long time, double speed) {
            this.data = data;
            this.camera = camera;
            this.speed = speed;
            seek(time);
        }

        /** To the recorded moment nearest the time: itself, else the next recording's start, else the last one's end. */
        synchronized void seek(long to) {
            advance();
            long t = recorded(to, true);
            t = t >= 0 ? t : recorded(to, false);
            if (t >= 0) {
                time = t;
            }
            frameDue = true;
        }

        synchronized void setSpeed(double speed) {
            advance();
            this.speed = speed;
        }

        /** The moment of the next frame; null when none is due (it stands, and has sent its seek's frame) unless always. */
        synchronized Long next(boolean always) {
            if (!advance() && !frameDue && !always) {
                return null;
            }
            frameDue = false;
            return time;
        }

        boolean motionAt(long moment) {
            return VmsData.within(data.sequences(camera, true), moment);
        }

        /** Moves the moment on by the speed since the last move; false if it stands (paused, or no recording further on). */
        private boolean advance() {
            long now = System.nanoTime();
            long t = speed == 0 ? -1 : recorded(time + Math.round(speed * (now - movedAt) / 1e6), speed > 0);
            movedAt = now;
            if (t >= 0) {
                time = t;
            }
            return t >= 0;
        }

        /** The recorded moment at or after the time (backward: at or before it); -1 if there is none. */
        private long recorded(long t, boolean forward) {
            long found = -1;
            for (long[] span : data.sequences(camera, false)) {
                if (span[0] <= t && t <= span[1]) {
                    return t;
                }
                if (forward && span[0] > t) {
                    return span[0];
                }
                if (!forward && span[1] < t) {
                    found = span[1];
                }
            }
            return found;
        }
    }

    /** The response of one command, written as the protocol's Communication element. */
    static final class Reply {
        final String name;
        String connectionId;
        int errorCode;                      // 0 = Result OK
        String errorString;
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Map<String, String>> subItems = new ArrayList<>();
        final List<VmsData.Item> items = new ArrayList<>();
        final StringBuilder outputsAndEvents = new StringBuilder();    // OEHeaderGroup elements
        final StringBuilder sequences = new StringBuilder();           // the Sequences element
        String thumbnail;                                               // Base64 JPEG

        Reply(String name, String connectionId) {
            this.name = name;
            this.connectionId = connectionId;
        }

        Reply error(int code, String text) {
            errorCode = code;
            errorString = text;
            return this;
        }

        /** The Communication element; for a connection, its Command goes AES-encrypted in an EncryptedCommand. */
        String toXml(Connection encryptedFor) throws GeneralSecurityException {
            String command = commandXml();
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Communication><ConnectionId>" + VmsData.esc(connectionId)
                    + "</ConnectionId>" + (encryptedFor == null ? command
                    : "<EncryptedCommand>" + encrypt(encryptedFor, command) + "</EncryptedCommand>") + "</Communication>";
        }

        private String commandXml() {
            StringBuilder sb = new StringBuilder("<Command><Type>Response</Type><Name>");
            sb.append(VmsData.esc(name)).append("</Name><Result>")
                    .append(errorCode == 0 ? "OK" : "Error").append("</Result>");
            if (errorCode != 0) {
                sb.append("<ErrorCode>").append(errorCode).append("</ErrorCode><ErrorString>")
                        .append(VmsData.esc(errorString)).append("</ErrorString>");
            }
            sb.append("<OutputParams>");
            for (Map.Entry<String, String> p : params.entrySet()) {
                sb.append("<Param Name=\"").append(VmsData.esc(p.getKey())).append("\" Value=\"")
                        .append(VmsData.esc(p.getValue())).append("\"/>");
            }
            sb.append("</OutputParams>");
            if (!subItems.isEmpty()) {
                sb.append("<SubItems>");
                for (Map<String, String> item : subItems) {
                    sb.append("<Item");
                    for (Map.Entry<String, String> a : item.entrySet()) {
                        sb.append(' ').append(a.getKey()).append("=\"").append(VmsData.esc(a.getValue())).append('"');
                    }
                    sb.append("/>");
                }
                sb.append("</SubItems>");
            }
            if (!items.isEmpty()) {
                sb.append("<Items>");
                for (VmsData.Item item : items) {
                    item.toXml(sb);
                }
                sb.append("</Items>");
            }
            sb.append(outputsAndEvents);
            sb.append(sequences);
            if (thumbnail != null) {
                sb.append("<Thumbnail>").append(thumbnail).append("</Thumbnail>");
            }
            return sb.append("</Command>").toString();
        }
    }

    /** A video push (an upload stream) as the stand-in received it. */
    public static final class VideoPush {
        public final String user;
        public final String cameraName;
        /** Frames taken so far. */
        public final AtomicInteger frames = new AtomicInteger();
        /** The last frame's JPEG, and its longitude, latitude and accuracy (null: it had no position). */
        public volatile byte[] lastJpeg;
        public volatile double[] lastPosition;
        /** CloseStream or Disconnect ended it. */
        public volatile boolean ended;

        VideoPush(String user, String cameraName) {
            this.user = user;
            this.cameraName = cameraName;
        }
    }

    /** A footage upload: what RequestFootageStream announced and the bytes posted so far. */
    public static final class Footage {
        public final String user;
        public final String name;
        public final String fileName;
        public final long size;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Footage(String user, String name, String fileName, long size) {
            this.user = user;
            this.name = name;
            this.fileName = fileName;
            this.size = size;
        }

        public synchronized byte[] data() {
            return data.toByteArray();
        }
    }

    private static final int FLAG_LOCATION = 0x10;
    private static final int LOCATION_SIZE = 56;

    private final VmsData data;
    private final String alias;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, Stream> streams = new ConcurrentHashMap<>();
    private final List<String> triggers = new CopyOnWriteArrayList<>();
    private final AtomicInteger sendingChannels = new AtomicInteger();
    private final List<String> deviceRegistrations = new CopyOnWriteArrayList<>();
    private final List<String> pushRegistrations = new CopyOnWriteArrayList<>();
    private final List<VideoPush> videoPushes = new CopyOnWriteArrayList<>();
    private final Map<UUID, Footage> footages = new ConcurrentHashMap<>();
    private final AudioStandIn audio;       // RequestAudioStream, /{alias}/Audio/: see AudioStandIn
    private final Investigations investigations;    // the investigations and their exports
    private volatile boolean stopped;
    private volatile long lateMillis;       // answerLate
    private HttpsServer addressBook;        // started by startAddressBook
    private DatagramSocket discovery;       // started by startDiscovery

    private VmsStandIn(VmsData data, String alias, int port) throws IOException {
        this.data = data;
        this.alias = alias;
        handlers.put("Connect", this::connect);
        handlers.put("LogIn", this::logIn);
        handlers.put("RequestSecondStepPin", this::requestSecondStepPin);
        handlers.put("Ping", (conn, in, out) -> { });
        handlers.put("Disconnect", (conn, in, out) -> closeConnection(conn));
        handlers.put("GetViews", this::getViews);
        handlers.put("GetViewCameras", this::getViewCameras);
        handlers.put("RequestStream", this::requestStream);
        handlers.put("CloseStream", this::closeStream);
        handlers.put("ChangeStream", this::changeStream);
        handlers.put("GetSequences", this::getSequences);
        handlers.put("GetStreamParams", this::getStreamParams);
        handlers.put("ControlPTZ", this::controlPtz);
        handlers.put("SetCameraSetting", this::setCameraSetting);
        handlers.put("GetOutputsAndEvents", this::getOutputsAndEvents);
        handlers.put("ExecuteCommand", this::executeCommand);
        handlers.put("RegisterForNotifications", this::registerForNotifications);
        handlers.put("CreateBookmark", this::createBookmark);
        handlers.put("GetBookmarks", this::getBookmarks);
        handlers.put("GetBookmarkRange", this::getBookmarkRange);
        handlers.put("UpdateItem", this::updateItem);
        handlers.put("DeleteBookmark", this::deleteBookmark);
        handlers.put("RegisterForNotifications", this::registerForNotifications);
        handlers.put("RequestFootageStream", this::requestFootageStream);
        handlers.put("GetBanners", this::getBanners);
        handlers.put("GetThumbnail", this::getThumbnail);
        handlers.put("GetAlarmSettings", this::getAlarmSettings);
        handlers.put("GetAlarms", this::getAlarms);
        handlers.put("GetUsernames", this::getUsernames);
        audio = new AudioStandIn(data);
        handlers.put("RequestAudioStream", audio::request);
        investigations = new Investigations(data, data.investigations);
        investigations.register(handlers);
        // doors, access control events and requests: AccessControl.java
        if (data.accessControl != null) {
            new AccessControl(data.accessControl, data).addTo(handlers);
        }

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vms-stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) with the given data file and alias. */
    public static VmsStandIn start(int port, String dataFile, String alias) throws IOException {
        VmsData data;
        try {
            data = VmsData.load(dataFile);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        return new VmsStandIn(data, alias, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** From now on each command and /Configuration is answered this much later, as a slow server answers. */
    public void answerLate(long millis) {
        lateMillis = millis;
    }

    /** How many video channels are sending their frames now. */
    public int sendingChannels() {
        return sendingChannels.get();
    }

    /** The triggers so far, oldest first: "user TriggerOutput|TriggerEvent name[ -> On|Off]". */
    public List<String> triggers() {
        return triggers;
    }

    /** The devices registered for the server's notifications, oldest first: "user DeviceId DeviceName Settings". */
    public List<String> deviceRegistrations() {
        return deviceRegistrations;
    }

    /** What the push-registration service was sent, oldest first: "Register DeviceId ServerId X" or "Unregister DeviceId ServerId". */
    public List<String> pushRegistrations() {
        return pushRegistrations;
    }

    /** The video pushes so far, oldest first. */
    public List<VideoPush> videoPushes() {
        return videoPushes;
    }

    /** The audio streams so far (listen and talk), oldest first. */
    public List<AudioStandIn.AudioStream> audioStreams() {
        return audio.streams();
    }

    /** The footage uploads so far, in no order. */
    public List<Footage> footages() {
        return new ArrayList<>(footages.values());
    }

    /** Ends all streams and connections and stops listening. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (Connection c : connections.values()) {
            closeConnection(c);
        }
        server.stop(0);
        if (addressBook != null) {
            addressBook.stop(0);
        }
        if (discovery != null) {
            discovery.close();
        }
        executor.shutdownNow();
    }

    /**
     * Starts the address-book service on 127.0.0.1:port (0 = any free port) over HTTPS, with the
     * key and self-signed certificate of the PKCS12 key store (password "standin"); returns its port.
     */
    public int startAddressBook(int port, String keyStoreFile) throws IOException, GeneralSecurityException {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        addressBook = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        addressBook.setHttpsConfigurator(new HttpsConfigurator(ssl));
        addressBook.createContext("/api/v1/GetServerConfiguration", this::addressBook);
        addressBook.setExecutor(executor);
        addressBook.start();
        return addressBook.getAddress().getPort();
    }

    /** Starts answering SSDP M-SEARCHes on UDP 127.0.0.1:port (0 = any free port); returns its port. */
    public int startDiscovery(int port) throws IOException {
        discovery = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        executor.execute(this::answerSearches);
        return discovery.getLocalPort();
    }

    /** Arguments: port [dataFile] [alias]; prints the port it listens on. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: VmsStandIn port [dataFile (stubs/vms-data.xml)] [alias (mobile)]");
            System.exit(2);
        }
        String alias = args.length > 2 ? args[2] : "mobile";
        VmsStandIn standIn = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/vms-data.xml", alias);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("VMS stand-in listening on 127.0.0.1:" + standIn.getPort() + " alias " + alias);
    }

    // ---- HTTP ----

    /** GET /Configuration: the data file's configuration as one JSON object. */
    private void configuration(HttpExchange ex) throws IOException, InterruptedException {
        Thread.sleep(lateMillis);
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : data.configuration.entrySet()) {
            String v = e.getValue();
            json.append(json.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":")
                    .append("true".equals(v) || "false".equals(v) ? v : '"' + v.replace("\"", "\\\"") + '"');
        }
        byte[] body = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().set("Server", SERVER_HEADER);
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String prefix = "/" + alias + "/";
            // the whole target: a path that starts with "//" would otherwise be read as an authority
            String target = ex.getRequestURI().getSchemeSpecificPart().replaceAll("/+", "/");
            byte[] logo = "GET".equals(ex.getRequestMethod()) ? logo(target) : null;
            byte[] export = "GET".equals(ex.getRequestMethod()) ? investigations.file(target) : null;
            if ("GET".equals(ex.getRequestMethod()) && path.equals("/Configuration")) {
                configuration(ex);
            } else if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/v1/register/")) {
                command(ex, body, true);
            } else if ("GET".equals(ex.getRequestMethod()) && path.equals(DESCRIPTION_PATH)) {
                send(ex, "text/xml; charset=utf-8", description().getBytes(StandardCharsets.UTF_8));
            } else if (logo != null) {
                send(ex, "image/png", logo);
            } else if (export != null) {
                send(ex, "application/zip", export);
            } else if (!path.startsWith(prefix)) {
                ex.sendResponseHeaders(404, -1);
            } else if (path.startsWith(prefix + "Audio/")) {
                audio.http(ex, path.substring(prefix.length() + "Audio/".length()).replace("/", ""), body);
            } else if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else if (path.equals(prefix + "Communication") || path.equals(prefix + "Communication/")) {
                command(ex, body, false);
            } else if (path.startsWith(prefix + "Video/")) {
                video(ex, path.substring(prefix.length() + "Video/".length()).replace("/", ""), body);
            } else if (path.startsWith(prefix + "Footage/")) {
                footage(ex, path.substring(prefix.length() + "Footage/".length()).replace("/", ""), body);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            if (!stopped) {
                e.printStackTrace();
            }
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException alreadySent) {
                // headers were already sent, nothing more to say
            }
        } finally {
            ex.close();
        }
    }

    private void command(HttpExchange ex, byte[] body, boolean pushService) throws Exception {
        Element root;
        Element command;
        Connection encryptedFor = null;
        try {
            root = parse(body);
            command = VmsData.child(root, "Command");
            Element encrypted = VmsData.child(root, "EncryptedCommand");
            if (command == null && encrypted != null) {
                UUID id = parseUuid(text(root, "ConnectionId"));
                encryptedFor = id == null ? null : connections.get(id);
                String plain = encryptedFor == null ? null : decrypt(encryptedFor, encrypted.getTextContent());
                if (plain == null) {
                    ex.sendResponseHeaders(400, -1);
                    return;
                }
                command = parse(plain.getBytes(StandardCharsets.UTF_8));
            }
        } catch (SAXParseException e) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        Map<String, String> in = inputParams(command);
        Thread.sleep(lateMillis);
        Reply reply = pushService ? pushRegistration(text(command, "Name"), in)
                : dispatch(text(root, "ConnectionId"), text(command, "Name"), in);

        send(ex, "text/xml; charset=utf-8", (reply.toXml(encryptedFor) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = f.newDocumentBuilder();
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
            }

            @Override
            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        return builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /** The Param Name/Value pairs of the command's InputParams. */
    private static Map<String, String> inputParams(Element command) {
        Map<String, String> in = new LinkedHashMap<>();
        Element inputs = command == null ? null : VmsData.child(command, "InputParams");
        if (inputs != null) {
            for (Element p : VmsData.children(inputs, "Param")) {
                in.put(p.getAttribute("Name"), p.getAttribute("Value"));
            }
        }
        return in;
    }

    private static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    Reply dispatch(String connectionId, String name, Map<String, String> in) throws Exception {
        Reply out = new Reply(name, connectionId);
        Connection conn = null;
        if (!"Connect".equals(name)) {
            UUID id = parseUuid(connectionId);
            conn = id == null ? null : connections.get(id);
            if (conn == null) {
                return out.error(ERR_UNKNOWN_CONNECTION, "Unknown connection");
            }
        }
        Handler handler = handlers.get(name);
        if (handler == null) {
            return out.error(ERR_UNKNOWN_COMMAND, "Unknown command");
        }
        if (!OPEN_COMMANDS.contains(name) && conn.user == null) {
            return out.error(ERR_RIGHTS, "Insufficient rights");
        }
        handler.handle(conn, in, out);
        return out;
    }

    private void video(HttpExchange ex, String videoId, byte[] posted) throws IOException {
        UUID id = parseUuid(videoId);
        Stream stream = id == null ? null : streams.get(id);
        if (stream == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        if (stream.videoPush != null) {
            pushedFrame(ex, stream, posted);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (!stream.push) {
            byte[] frame = stream.nextFrame();
            ex.sendResponseHeaders(200, frame.length);
            ex.getResponseBody().write(frame);
            return;
        }
        ex.sendResponseHeaders(200, 0);     // chunked
        OutputStream body = ex.getResponseBody();
        long period = (long) (1e9 / stream.fps);
        long next = System.nanoTime();
        sendingChannels.incrementAndGet();
        try {
            while (stream.closed.getCount() > 0) {
                byte[] frame = stream.paused ? null : stream.nextFrame();
                if (frame != null) {
                    body.write(frame);
                    body.flush();
                }
                next += period;
                long wait = next - System.nanoTime();
                if (wait < 0) {         // fell behind: do not try to catch up in a burst
                    next = System.nanoTime();
                    wait = 0;
                }
                if (stream.closed.await(wait, TimeUnit.NANOSECONDS)) {
                    break;
                }
            }
            body.close();               // the last chunk: the response ends
        } catch (IOException e) {
            // the client closed the video channel
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            sendingChannels.decrementAndGet();
        }
    }

    /** A frame of a video push: checked, then its JPEG is what the push camera shows. */
    private void pushedFrame(HttpExchange ex, Stream stream, byte[] frame) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int headerSize = frame.length >= VideoFrame.HEADER_SIZE ? in.getShort(32) : -1;
        boolean located = headerSize > 0 && (in.getShort(34) & FLAG_LOCATION) != 0;
        BufferedImage image = null;
        if (headerSize >= VideoFrame.HEADER_SIZE + (located ? LOCATION_SIZE : 0)
                && headerSize + in.getInt(28) == frame.length
                && stream.id.equals(new UUID(in.order(ByteOrder.BIG_ENDIAN).getLong(0), in.getLong(8)))) {
            image = ImageIO.read(new ByteArrayInputStream(frame, headerSize, frame.length - headerSize));
        }
        if (image == null) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        in.order(ByteOrder.LITTLE_ENDIAN);
        byte[] jpeg = Arrays.copyOfRange(frame, headerSize, frame.length);
        stream.camera.srcWidth = image.getWidth();
        stream.camera.srcHeight = image.getHeight();
        stream.camera.lastFrame = jpeg;
        VideoPush push = stream.videoPush;
        push.lastJpeg = jpeg;
        push.lastPosition = located && (in.getInt(44) & 1) != 0
                ? new double[]{in.getDouble(48), in.getDouble(56), in.getFloat(64)} : null;
        push.frames.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, -1);
    }

    /** Part of an uploaded footage file, appended to what came before. */
    private void footage(HttpExchange ex, String footageId, byte[] body) throws IOException {
        UUID id = parseUuid(footageId);
        Footage footage = id == null ? null : footages.get(id);
        if (footage == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        synchronized (footage) {
            if (footage.data.size() + body.length > footage.size) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            footage.data.write(body);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, -1);
    }

    // ---- commands ----

    private void connect(Connection unused, Map<String, String> in, Reply out) {
        BigInteger peer;
        try {
            peer = new BigInteger(reverse(Base64.getMimeDecoder().decode(in.get("PublicKey"))));
        } catch (RuntimeException e) {
            peer = null;
        }
        if (peer == null || peer.compareTo(BigInteger.ONE) <= 0 || peer.compareTo(MODULUS.subtract(BigInteger.ONE)) >= 0) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter PublicKey");
            return;
        }
        Connection conn = new Connection();
        byte[] b = peer.modPow(conn.privateKey, MODULUS).toByteArray();
        conn.keyMaterial = new byte[48];
        for (int i = 0; i < conn.keyMaterial.length; i++) {
            conn.keyMaterial[i] = b[b.length - 1 - (i % b.length)];
        }
        connections.put(conn.id, conn);
        out.connectionId = VmsData.id(conn.id);
        out.params.put("ConnectionId", out.connectionId);
        byte[] publicKey = GENERATOR.modPow(conn.privateKey, MODULUS).toByteArray();
        out.params.put("PublicKey", Base64.getEncoder().encodeToString(reverse(publicKey)));
        out.params.put("ServerId", VmsData.id(data.serverId));
    }

    private void logIn(Connection conn, Map<String, String> in, Reply out) {
        String username = decrypt(conn, in.get("Username"));
        String password = decrypt(conn, in.get("Password"));
        VmsData.User user = username == null ? null : data.user(username);
        conn.user = null;
        if (user == null || !user.password.equals(password)) {
            conn.secondStep = null;
            out.error(ERR_LOGIN, "Incorrect username/password");
            return;
        }
        if (user.secondStepPin != null) {
            if (!in.containsKey("SecondStepPin")) {
                conn.secondStep = user;
                out.error(ERR_SECOND_STEP, "Second step authentication required");
                out.params.put("SecondStepAuthenticationProvider", user.secondStepProvider);
                return;
            }
            if (conn.secondStep != user) {
                out.error(ERR_NOT_FOUND, "No second step pending");
                return;
            }
            if (!user.secondStepPin.equals(decrypt(conn, in.get("SecondStepPin")))) {
                out.error(ERR_WRONG_PIN, "Wrong verification code");
                return;
            }
        }
        conn.secondStep = null;
        conn.user = user;
        out.params.putAll(data.features);
    }

    private void requestSecondStepPin(Connection conn, Map<String, String> in, Reply out) {
        VmsData.User user = conn.secondStep;
        if (user == null) {
            out.error(ERR_NOT_FOUND, "No second step pending");
            return;
        }
        System.out.println("Second step PIN for " + user.name + " (" + user.secondStepProvider + "): " + user.secondStepPin);
    }

    private void getViews(Connection conn, Map<String, String> in, Reply out) {
        out.items.add(data.viewTree(conn.user));
    }

    private void getViewCameras(Connection conn, Map<String, String> in, Reply out) {
        UUID viewId = parseUuid(in.get("ViewId"));
        List<VmsData.Camera> cameras = viewId == null ? null : data.viewCameras(conn.user, viewId);
        if (cameras == null) {
            out.error(ERR_NOT_FOUND, "Item not found");
            return;
        }
        for (VmsData.Camera c : cameras) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("Id", VmsData.id(c.id));
            item.put("Name", c.name);
            item.put("Type", "Camera");
            item.put("SubsCount", Integer.toString(c.devices.size()));
            item.put("SrcWidth", Integer.toString(c.srcWidth));
            item.put("SrcHeight", Integer.toString(c.srcHeight));
            out.subItems.add(item);
        }
    }

    private void requestStream(Connection conn, Map<String, String> in, Reply out) {
        if ("Upload".equalsIgnoreCase(in.get("SignalType"))) {
            requestUploadStream(conn, out);
            return;
        }
        VmsData.Camera camera = camera(in, out);
        if (camera == null) {
            return;
        }
        String signal = in.getOrDefault("SignalType", "Live");
        boolean playback = "Playback".equalsIgnoreCase(signal);
        if (!"Live".equalsIgnoreCase(signal) && !playback) {
            out.error(ERR_UNKNOWN_COMMAND, "SignalType " + signal + " is not supported");
            return;
        }
        List<long[]> recordings = data.sequences(camera, false);
        if (playback && recordings.isEmpty()) {
            out.error(ERR_NOT_FOUND, "No recordings");
            return;
        }
        String method = in.getOrDefault("MethodType", "Push");
        if (!"Push".equalsIgnoreCase(method) && !"Pull".equalsIgnoreCase(method)) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter MethodType");
            return;
        }
        double fps = parseNumber(in.get("Fps"), 8);
        fps = fps > 0 ? Math.min(fps, 30) : 8;
        float quality = (float) Math.max(1, Math.min(100, parseNumber(in.get("ComprLevel"), 75))) / 100f;
        Stream stream = new Stream(conn, camera, "Push".equalsIgnoreCase(method), fps, quality);
        stream.show(null, (int) parseNumber(in.get("DestWidth"), 0), (int) parseNumber(in.get("DestHeight"), 0));
        if (playback) {
            stream.playback = new Playback(data, camera, (long) parseNumber(in.get("Time"), System.currentTimeMillis()),
                    parseNumber(in.get("Speed"), 0));
            out.params.put("DbStartTime", Long.toString(recordings.get(0)[0]));
        }
        streams.put(stream.id, stream);
        conn.streamIds.add(stream.id);
        out.params.put("VideoId", VmsData.id(stream.id));
        out.params.put("SrcWidth", Integer.toString(camera.srcWidth));
        out.params.put("SrcHeight", Integer.toString(camera.srcHeight));
        out.params.put("StreamType", "Transcoded");
        out.params.put("PTZ", camera.ptz ? "Yes" : "No");
        out.params.put("Preset", camera.presets.isEmpty() ? "No" : "Yes");
        out.params.put("Playback", "No");       // no recordings to play back yet
        out.params.put("Sequences", "No");
        out.params.put("ExportAvi", "No");
        out.params.put("ExportJpeg", "No");
    }

    /** A video push stream: the frames posted to it become the picture of the user's push camera. */
    private void requestUploadStream(Connection conn, Reply out) {
        if (!data.feature("VideoPush")) {
            out.error(ERR_RIGHTS, "Insufficient rights");
            return;
        }
        Stream stream = new Stream(conn, data.pushCamera(conn.user), false, 0, 0);
        stream.videoPush = new VideoPush(conn.user.name, stream.camera.name);
        videoPushes.add(stream.videoPush);
        streams.put(stream.id, stream);
        conn.streamIds.add(stream.id);
        out.params.put("VideoId", VmsData.id(stream.id));
        out.params.put("VideoPushLocation", data.feature("VideoPushLocation") ? "Yes" : "No");
    }

    private void closeStream(Connection conn, Map<String, String> in, Reply out) {
        Stream stream = audio.close(conn, in.get("VideoId")) ? null : stream(conn, in, out);
        if (stream != null) {
            endStream(stream);
        }
    }

    private void changeStream(Connection conn, Map<String, String> in, Reply out) {
        Stream stream = stream(conn, in, out);
        if (stream == null) {
            return;
        }
        if (VmsData.yes(in.get("Stop"))) {
            endStream(stream);
            return;
        }
        if (in.containsKey("Speed") && stream.playback != null) {
            stream.playback.setSpeed(parseNumber(in.get("Speed"), 1));
        } else if (in.containsKey("Speed")) {
            stream.paused = parseNumber(in.get("Speed"), 1) == 0;
        }
        if (in.containsKey("Time") && stream.playback != null) {
            stream.playback.seek((long) parseNumber(in.get("Time"), 0));
        }
        int[] region = null;
        if (in.containsKey("SrcLeft") || in.containsKey("SrcTop") || in.containsKey("SrcRight") || in.containsKey("SrcBottom")) {
            VmsData.Camera c = stream.camera;
            region = new int[] {(int) parseNumber(in.get("SrcLeft"), 0), (int) parseNumber(in.get("SrcTop"), 0),
                    (int) parseNumber(in.get("SrcRight"), c.srcWidth), (int) parseNumber(in.get("SrcBottom"), c.srcHeight)};
            if (region[0] < 0 || region[1] < 0 || region[2] > c.srcWidth || region[3] > c.srcHeight
                    || region[2] <= region[0] || region[3] <= region[1]) {
                out.error(ERR_BAD_INPUT, "Invalid input parameter Src");
                return;
            }
        }
        if (region != null || in.containsKey("DestWidth") || in.containsKey("DestHeight")) {
            stream.show(region, (int) parseNumber(in.get("DestWidth"), 0), (int) parseNumber(in.get("DestHeight"), 0));
        }
    }

    /** The camera's recorded or motion spans nearest the time: BeforeCount ending before it, AfterCount of the rest. */
    private void getSequences(Connection conn, Map<String, String> in, Reply out) {
        String type = in.getOrDefault("SeqType", "");
        boolean motion = type.equals("Motion");
        if (!motion && !type.equals("Recording") && !type.equals("RecordingWithTrigger")) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter SeqType");
            return;
        }
        VmsData.Camera camera = camera(in, out);
        if (camera == null) {
            return;
        }
        long time = (long) parseNumber(in.get("Time"), System.currentTimeMillis());
        List<long[]> spans = data.sequences(camera, motion);
        int split = 0;
        while (split < spans.size() && spans.get(split)[1] < time) {
            split++;
        }
        int from = (int) Math.max(0, split - parseNumber(in.get("BeforeCount"), 0));
        int to = (int) Math.min(spans.size(), split + parseNumber(in.get("AfterCount"), 0));
        out.sequences.append("<Sequences>");
        for (long[] span : spans.subList(from, Math.max(from, to))) {
            out.sequences.append("<Sequence StartTime=\"").append(span[0]).append("\" EndTime=\"").append(span[1]).append("\"/>");
        }
        out.sequences.append("</Sequences>");
    }

    /** The camera's picture now or at a recorded moment, as a JPEG of the size asked for. */
    private void getThumbnail(Connection conn, Map<String, String> in, Reply out) throws IOException {
        VmsData.Camera camera = camera(in, out);
        if (camera == null) {
            return;
        }
        String mode = in.getOrDefault("Mode", "");
        long time = (long) parseNumber(in.get("Time"), System.currentTimeMillis());
        long until = mode.equals("TimeOrAfter") ? (long) parseNumber(in.get("EndTime"), time) : time;
        long found = mode.equals("Live") ? System.currentTimeMillis() : -1;
        for (long[] span : data.sequences(camera, false)) {
            if (found < 0 && span[1] >= time && span[0] <= until) {
                found = Math.max(span[0], time);
            }
        }
        if (found < 0) {
            out.error(ERR_NOT_FOUND, "No recording");
            return;
        }
        int width = (int) parseNumber(in.get("Width"), camera.srcWidth);
        int height = (int) parseNumber(in.get("Height"), camera.srcHeight);
        byte[] frame = VideoFrame.playback(UUID.randomUUID(), camera, 1, new int[] {0, 0, camera.srcWidth, camera.srcHeight},
                width, height, 0.8f, found, false);
        int headerSize = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getShort(32);
        out.params.put("Timestamp", Long.toString(found));
        out.thumbnail = Base64.getEncoder().encodeToString(Arrays.copyOfRange(frame, headerSize, frame.length));
    }

    /** The stream's camera's presets. */
    private void getStreamParams(Connection conn, Map<String, String> in, Reply out) {
        Stream stream = stream(conn, in, out);
        int i = 0;
        for (String preset : stream == null ? List.<String>of() : stream.camera.presets.keySet()) {
            out.params.put("Preset" + ++i, preset);
        }
    }

    private void controlPtz(Connection conn, Map<String, String> in, Reply out) {
        VmsData.Camera c = ptzCamera(conn, in, out);
        if (c != null) {
            synchronized (c) {
                c.pan = Math.max(-180, Math.min(180, c.pan + parseNumber(in.get("PanSpeed"), 0) / 10));
                c.tilt = Math.max(-90, Math.min(90, c.tilt + parseNumber(in.get("TiltSpeed"), 0) / 10));
                c.zoom = Math.max(1, Math.min(10, c.zoom * Math.pow(2, parseNumber(in.get("ZoomSpeed"), 0) / 100)));
            }
        }
    }

    private void setCameraSetting(Connection conn, Map<String, String> in, Reply out) {
        if (!"Preset".equals(in.get("Name"))) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter Name");
            return;
        }
        VmsData.Camera c = ptzCamera(conn, in, out);
        double[] preset = c == null ? null : c.presets.get(in.getOrDefault("Value", ""));
        if (c != null && preset == null) {
            out.error(ERR_NOT_FOUND, "Item not found");
        } else if (c != null) {
            synchronized (c) {
                c.pan = preset[0];
                c.tilt = preset[1];
                c.zoom = preset[2];
            }
        }
    }

    /** The camera of the CameraId; null (error 12) if there is none. */
    private VmsData.Camera camera(Map<String, String> in, Reply out) {
        UUID cameraId = parseUuid(in.get("CameraId"));
        VmsData.Camera camera = data.findCamera(cameraId);
        if (camera == null) {
            out.error(ERR_NOT_FOUND, "Item not found");
        }
        return camera;
    }

    /** The connection's stream of the VideoId; null (error 12) if it has none. */
    private Stream stream(Connection conn, Map<String, String> in, Reply out) {
        UUID videoId = parseUuid(in.get("VideoId"));
        Stream stream = videoId == null ? null : streams.get(videoId);
        if (stream == null || stream.owner != conn) {
            out.error(ERR_NOT_FOUND, "Item not found");
            return null;
        }
        return stream;
    }

    /** The PTZ camera of the connection's stream of the VideoId; null (error 12, or 2 if it has no PTZ) if none. */
    private VmsData.Camera ptzCamera(Connection conn, Map<String, String> in, Reply out) {
        Stream stream = stream(conn, in, out);
        if (stream != null && !stream.camera.ptz) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter VideoId");
            return null;
        }
        return stream == null ? null : stream.camera;
    }

    private void requestFootageStream(Connection conn, Map<String, String> in, Reply out) {
        if (!data.feature("Footages")) {
            out.error(ERR_RIGHTS, "Insufficient rights");
            return;
        }
        String fileName = in.getOrDefault("FileName", "");
        long size = (long) parseNumber(in.get("FileSize"), -1);
        if (fileName.isBlank() || size < 0) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter");
            return;
        }
        UUID id = UUID.randomUUID();
        footages.put(id, new Footage(conn.user.name, in.getOrDefault("FootageName", fileName), fileName, size));
        out.params.put("FootageId", VmsData.id(id));
    }

    private void getOutputsAndEvents(Connection conn, Map<String, String> in, Reply out) {
        String itemId = in.getOrDefault("ItemId", "");
        UUID cameraId = itemId.isBlank() ? null : parseUuid(itemId);
        if (!itemId.isBlank() && (cameraId == null || !data.cameras.containsKey(cameraId))) {
            out.error(ERR_NOT_FOUND, "Item not found");
            return;
        }
        outputsAndEvents(out.outputsAndEvents, "Outputs", data.outputs, cameraId);
        outputsAndEvents(out.outputsAndEvents, "Events", data.events, cameraId);
    }

    /** One OEHeaderGroup: the items (of the camera, unless it is null), grouped, the ungrouped last. */
    private static void outputsAndEvents(StringBuilder sb, String name, List<VmsData.OutputEvent> all, UUID cameraId) {
        Map<String, List<VmsData.OutputEvent>> groups = new LinkedHashMap<>();
        List<VmsData.OutputEvent> ungrouped = new ArrayList<>();
        for (VmsData.OutputEvent o : all) {
            if (cameraId == null || cameraId.equals(o.cameraId)) {
                (o.group.isEmpty() ? ungrouped : groups.computeIfAbsent(o.group, g -> new ArrayList<>())).add(o);
            }
        }
        sb.append("<OEHeaderGroup Name=\"").append(name).append("\" SubsCount=\"")
                .append(groups.size() + (ungrouped.isEmpty() ? 0 : 1)).append("\">");
        for (Map.Entry<String, List<VmsData.OutputEvent>> group : groups.entrySet()) {
            sb.append("<OEGroup Name=\"").append(VmsData.esc(group.getKey())).append("\" CameraId=\"")
                    .append(cameraId == null ? "" : VmsData.id(cameraId)).append("\">");
            for (VmsData.OutputEvent o : group.getValue()) {
                o.toXml(sb);
            }
            sb.append("</OEGroup>");
        }
        for (VmsData.OutputEvent o : ungrouped) {
            o.toXml(sb);
        }
        sb.append("</OEHeaderGroup>");
    }

    private void executeCommand(Connection conn, Map<String, String> in, Reply out) {
        String type = in.getOrDefault("Type", "");
        List<VmsData.OutputEvent> list = type.equals("TriggerOutput") ? data.outputs
                : type.equals("TriggerEvent") ? data.events : null;
        if (list == null) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter Type");
            return;
        }
        VmsData.OutputEvent target = VmsData.find(list, parseUuid(in.get("ItemId")));
        if (target == null) {
            out.error(ERR_NOT_FOUND, "Item not found");
            return;
        }
        if (!target.enabled) {
            out.error(ERR_RIGHTS, "Insufficient rights");
            return;
        }
        String trigger = conn.user.name + " " + type + " " + target.name;
        if (target.output) {
            synchronized (target) {
                target.on = !target.on;
                out.params.put("State", target.on ? "On" : "Off");
            }
            trigger += " -> " + out.params.get("State");
        }
        triggers.add(trigger);
    }

    private void registerForNotifications(Connection conn, Map<String, String> in, Reply out) {
        String deviceName = decrypt(conn, in.get("DeviceName"));
        if (in.get("DeviceId") == null || deviceName == null || !in.getOrDefault("Settings", "").matches("\\d+")) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter");
            return;
        }
        deviceRegistrations.add(conn.user.name + " " + in.get("DeviceId") + " " + deviceName + " " + in.get("Settings"));
    }

    /** The push-registration service's one command. */
    private Reply pushRegistration(String name, Map<String, String> in) {
        Reply out = new Reply(name, "");
        if (!"RegisterForNotifications".equals(name)) {
            return out.error(ERR_UNKNOWN_COMMAND, "Unknown command");
        }
        String settings = in.getOrDefault("Settings", "");
        boolean register = settings.equals("3");
        if (in.get("Cloud") == null || in.get("DeviceId") == null || in.get("ServerId") == null
                || (register ? in.get("X") == null : !settings.equals("0"))) {
            return out.error(ERR_BAD_INPUT, "Invalid input parameter");
        }
        pushRegistrations.add((register ? "Register " : "Unregister ") + in.get("DeviceId") + " " + in.get("ServerId")
                + (register ? " " + in.get("X") : ""));
        return out;
    }

    private void getBanners(Connection conn, Map<String, String> in, Reply out) {
        long now = System.currentTimeMillis();
        for (VmsData.Banner b : data.bannersAt(now, conn.user)) {
            out.items.add(b.toItem());
        }
        out.params.put("BannerChangesStateId", Integer.toString(data.bannerChangesAt(now, conn.user)));
    }

    // ---- co-branding, address book, discovery ----

    /** The PNG of a co-branding logo path the Features name (small: initials, large: the server name), or null. */
    private byte[] logo(String path) throws IOException {
        StringBuilder initials = new StringBuilder();
        for (String word : data.serverName.split("\\s+")) {
            initials.append(word.isEmpty() ? "" : word.substring(0, 1));
        }
        if (path.equals(data.features.get("CoBrandingLogoSmall"))) {
            return VideoFrame.renderPng(LOGO_RGB, new String[]{initials.toString()}, 64, 64);
        }
        if (path.equals(data.features.get("CoBrandingLogoLarge"))) {
            return VideoFrame.renderPng(LOGO_RGB, new String[]{data.serverName}, 320, 120);
        }
        return null;
    }

    /** POST GetServerConfiguration: this server's name and connection strings, for its ServerId only. */
    private void addressBook(HttpExchange ex) throws IOException {
        try {
            Element command = VmsData.child(parse(ex.getRequestBody().readAllBytes()), "Command");
            String name = text(command, "Name");
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Communication><Command><Type>Response</Type><Name>")
                    .append(VmsData.esc(name)).append("</Name>");
            if (!"GetServerConfiguration".equals(name)) {
                sb.append("<Result>Error</Result><ErrorCode>").append(ERR_UNKNOWN_COMMAND).append("</ErrorCode>");
            } else if (!data.serverId.equals(parseUuid(inputParams(command).get("ServerId")))) {
                sb.append("<Result>Error</Result><ErrorCode>").append(ERR_NOT_FOUND).append("</ErrorCode>");
            } else {
                sb.append("<OutputParams><Param Name=\"ServerName\" Value=\"").append(VmsData.esc(data.serverName))
                        .append("\"/><Param Name=\"IsAlive\" Value=\"").append(stopped ? "No" : "Yes").append("\"/></OutputParams>")
                        .append("<Items><Item Id=\"").append(VmsData.id(data.serverId)).append("\" Type=\"Endpoint\" Folder=\"Yes\"><Properties/><Items>")
                        .append("<Item Id=\"").append(VmsData.id(VmsData.PUBLIC_FOLDER)).append("\" Type=\"Endpoint\"><Properties ConnectionString=\"")
                        .append(baseUrl()).append("\" EndpointType=\"AutomaticUrl\"/><Items/></Item></Items></Item></Items><Result>OK</Result>");
            }
            send(ex, "text/xml; charset=utf-8", sb.append("</Command></Communication>").toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    /** Answers each M-SEARCH for basic devices (or all) with this server's description LOCATION. */
    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!stopped) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                discovery.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                String target = "";
                for (String line : search.split("\r\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                        target = line.substring(3).trim();
                    }
                }
                if (!search.startsWith("M-SEARCH ") || !(target.equals(DEVICE_TYPE) || target.equals("ssdp:all"))) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + baseUrl()
                        + DESCRIPTION_PATH.substring(1) + "\r\nSERVER: " + SERVER_HEADER + "\r\nST: " + DEVICE_TYPE + "\r\nUSN: "
                        + udn() + "::" + DEVICE_TYPE + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;     // closed by stop()
            }
        }
    }

    /** The UPnP device description the M-SEARCH answers point at. */
    private String description() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + DEVICE_TYPE + "</deviceType>"
                + "<friendlyName>" + VmsData.esc(InetAddress.getLoopbackAddress().getHostName() + " Mobile Server - " + data.serverName)
                + "</friendlyName><modelDescription>" + VmsData.esc(data.features.getOrDefault("ServerDescription", ""))
                + "</modelDescription><UDN>" + udn() + "</UDN><presentationURL>" + baseUrl() + "</presentationURL></device></root>";
    }

    private String udn() {
        return UPNP_UUID_PREFIX + data.serverId.toString().toLowerCase();
    }

    /** The connection string of the command channel's server. */
    private String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    // ---- bookmarks ----

    private static final Comparator<VmsData.Bookmark> NEWEST_FIRST =
            Comparator.comparingLong((VmsData.Bookmark b) -> -b.time).thenComparing(b -> b.id);

    private void createBookmark(Connection conn, Map<String, String> in, Reply out) {
        if (denied(conn, "BookmarkAdd", out)) {
            return;
        }
        UUID cameraId = parseUuid(in.get("CameraId"));
        VmsData.Camera camera = cameraId == null ? null : data.cameras.get(cameraId);
        UUID videoId = parseUuid(in.get("VideoId"));
        Stream pushed = videoId == null ? null : streams.get(videoId);
        if (pushed != null && pushed.videoPush != null && pushed.owner == conn) {
            camera = pushed.camera;
            in.put("Name", in.getOrDefault("Header", "").isBlank() ? camera.name : in.get("Header"));
        }
        if (camera == null) {
            return;
        }
        VmsData.Bookmark b = new VmsData.Bookmark(UUID.randomUUID(), camera, conn.user.name);
        b.time = (long) parseNumber(in.get("Time"), System.currentTimeMillis());
        b.startTime = b.time - 1000 * data.bookmarkBefore;
        b.endTime = b.time + 1000 * data.bookmarkAfter;
        b = edited(b, in, out);
        if (b != null) {
            if (b.reference.isEmpty()) {
                b.reference = reference(data.references.incrementAndGet());
            }
            data.bookmarks.put(b.id, b);
            out.params.put("BookmarkId", VmsData.id(b.id));
        }
    }

    private void getBookmarks(Connection conn, Map<String, String> in, Reply out) {
        if (denied(conn, "BookmarkView", out)) {
            return;
        }
        Set<UUID> cameras = null;
        if (in.get("CameraId") != null) {
            cameras = new HashSet<>();
            for (String id : in.get("CameraId").split(",")) {
                cameras.add(parseUuid(id));
            }
        }
        String keyword = in.getOrDefault("Keyword", "").toLowerCase();
        long from = (long) parseNumber(in.get("StartTime"), Long.MIN_VALUE);
        long to = (long) parseNumber(in.get("EndTime"), Long.MAX_VALUE);
        List<VmsData.Bookmark> found = new ArrayList<>();
        for (VmsData.Bookmark b : data.bookmarks.values()) {
            if ((cameras == null || cameras.contains(b.camera.id)) && b.time >= from && b.time <= to
                    && (b.name + "\n" + b.description + "\n" + b.reference).toLowerCase().contains(keyword)
                    && (!in.containsKey("Username") || b.username.equalsIgnoreCase(in.get("Username")))
                    && (!in.containsKey("Reference") || b.reference.equals(in.get("Reference")))) {
                found.add(b);
            }
        }
        found.sort(NEWEST_FIRST);
        int max = (int) parseNumber(in.get("MaxCount"), Integer.MAX_VALUE);
        UUID cursorId = parseUuid(in.get("BookmarkId"));
        if (cursorId != null) {
            VmsData.Bookmark cursor = data.bookmarks.get(cursorId);
            if (cursor == null) {
                out.error(ERR_NOT_FOUND, "Item not found");
                return;
            }
            if (!in.containsKey("MaxCount")) {
                found = List.of(cursor);
            } else {
                found.removeIf(b -> NEWEST_FIRST.compare(b, cursor) <= 0);
            }
        }
        for (VmsData.Bookmark b : found.subList(0, Math.max(0, Math.min(max, found.size())))) {
            out.items.add(b.toItem());
        }
    }

    private void getBookmarkRange(Connection conn, Map<String, String> in, Reply out) {
        UUID id = parseUuid(in.get("ItemId"));
        VmsData.Bookmark b = id == null ? null : data.bookmarks.get(id);
        if (b != null) {
            out.params.put("BeforeTime", Long.toString((b.time - b.startTime) / 1000));
            out.params.put("AfterTime", Long.toString((b.endTime - b.time) / 1000));
            out.params.put("Reference", b.reference);
        } else if (id != null && data.cameras.containsKey(id)) {
            out.params.put("BeforeTime", Long.toString(data.bookmarkBefore));
            out.params.put("AfterTime", Long.toString(data.bookmarkAfter));
            out.params.put("Reference", reference(data.references.get() + 1));
        } else {
            out.error(ERR_NOT_FOUND, "Item not found");
        }
    }

    private void updateItem(Connection conn, Map<String, String> in, Reply out) {
        UUID id = parseUuid(in.get("ItemId"));
        VmsData.Bookmark b = id == null ? null : data.bookmarks.get(id);
        if (id != null && data.alarms.containsKey(id)) {
            updateAlarm(data.alarms.get(id), in, out);
        } else if (b == null) {
            out.error(ERR_NOT_FOUND, "Item not found");
        } else if (!denied(conn, "BookmarkEdit", out)) {
            b = edited(b, in, out);
            if (b != null) {
                data.bookmarks.put(b.id, b);
            }
        }
    }

    private void deleteBookmark(Connection conn, Map<String, String> in, Reply out) {
        UUID id = parseUuid(in.get("BookmarkId"));
        if (!denied(conn, "BookmarkDelete", out) && (id == null || data.bookmarks.remove(id) == null)) {
            out.error(ERR_NOT_FOUND, "Item not found");
        }
    }

    // ---- alarms ----

    private static final Comparator<VmsData.Alarm> NEWEST_ALARM_FIRST =
            Comparator.comparingLong((VmsData.Alarm a) -> -a.time).thenComparing(a -> a.id);

    private void getAlarmSettings(Connection conn, Map<String, String> in, Reply out) {
        out.items.add(settingsItem("States", data.alarmStates));
        out.items.add(settingsItem("Priorities", data.alarmPriorities));
    }

    private static VmsData.Item settingsItem(String name, List<VmsData.AlarmSetting> settings) {
        VmsData.Item item = new VmsData.Item(name, UUID.nameUUIDFromBytes(name.getBytes()), name, Map.of());
        for (VmsData.AlarmSetting s : settings) {
            item.add(s.toItem());
        }
        return item;
    }

    private void getAlarms(Connection conn, Map<String, String> in, Reply out) {
        if (in.get("AlarmId") != null) {
            VmsData.Alarm alarm = data.alarms.get(parseUuid(in.get("AlarmId")));
            if (alarm == null) {
                out.error(ERR_NOT_FOUND, "Item not found");
            } else {
                out.items.add(alarm.toItem(data.serverId));
            }
            return;
        }
        Set<UUID> hiddenStates = uuids(in.get("States"));
        Set<UUID> hiddenPriorities = uuids(in.get("Priorities"));
        long skip = (long) parseNumber(in.get("Skip"), Long.MAX_VALUE);
        boolean newer = VmsData.yes(in.get("Backwards"));
        List<VmsData.Alarm> found = new ArrayList<>();
        for (VmsData.Alarm a : data.alarms.values()) {
            if ((newer ? a.time > skip : a.time < skip) && !hiddenStates.contains(a.state.id)
                    && !hiddenPriorities.contains(a.priority.id)
                    && (!VmsData.yes(in.get("MyAlarmsOnly")) || a.assignedTo.equalsIgnoreCase(conn.user.name))) {
                found.add(a);
            }
        }
        found.sort(NEWEST_ALARM_FIRST);
        int max = (int) Math.min(found.size(), parseNumber(in.get("MaxCount"), Integer.MAX_VALUE));
        for (VmsData.Alarm a : newer ? found.subList(found.size() - max, found.size()) : found.subList(0, max)) {
            out.items.add(a.toItem(data.serverId));
        }
    }

    /** In State, Priority: the id of one; AssignedTo: a user's name or "" (no one). Error 2 for others. */
    private void updateAlarm(VmsData.Alarm alarm, Map<String, String> in, Reply out) {
        synchronized (alarm) {
            VmsData.AlarmSetting state = in.containsKey("State") ? VmsData.alarmSetting(data.alarmStates, in.get("State")) : alarm.state;
            VmsData.AlarmSetting priority = in.containsKey("Priority") ? VmsData.alarmSetting(data.alarmPriorities, in.get("Priority")) : alarm.priority;
            String assignee = in.getOrDefault("AssignedTo", alarm.assignedTo);
            VmsData.User user = data.user(assignee);
            if (state == null || priority == null || (!assignee.isEmpty() && user == null)) {
                out.error(ERR_BAD_INPUT, "Invalid input parameter");
                return;
            }
            alarm.state = state;
            alarm.priority = priority;
            alarm.assignedTo = user == null ? "" : user.name;
        }
    }

    /** The users alarms can be assigned to, on the server the alarm came from (ServerId). */
    private void getUsernames(Connection conn, Map<String, String> in, Reply out) {
        if (!data.serverId.equals(parseUuid(in.get("ServerId")))) {
            out.error(ERR_NOT_FOUND, "Item not found");
            return;
        }
        for (VmsData.User u : data.users) {
            out.items.add(new VmsData.Item("Username", UUID.nameUUIDFromBytes(u.name.getBytes()), u.name, Map.of("Username", u.name)));
        }
    }

    private static Set<UUID> uuids(String list) {
        Set<UUID> ids = new HashSet<>();
        for (String id : list == null ? new String[0] : list.split(",")) {
            ids.add(parseUuid(id));
        }
        return ids;
    }

    /** A copy of the bookmark with the fields the input gives; null (error 2) unless it has a name and start <= time <= end. */
    private static VmsData.Bookmark edited(VmsData.Bookmark b, Map<String, String> in, Reply out) {
        VmsData.Bookmark e = new VmsData.Bookmark(b.id, b.camera, b.username);
        e.name = in.getOrDefault("Name", b.name);
        e.description = in.getOrDefault("Description", b.description);
        e.reference = in.getOrDefault("Reference", b.reference);
        e.time = (long) parseNumber(in.get("Time"), b.time);
        e.startTime = (long) parseNumber(in.get("StartTime"), b.startTime);
        e.endTime = (long) parseNumber(in.get("EndTime"), b.endTime);
        if (e.name.isBlank() || e.startTime > e.time || e.time > e.endTime) {
            out.error(ERR_BAD_INPUT, "Invalid input parameter");
            return null;
        }
        return e;
    }

    /** Refuses (error 25) a user without the right "Yes" in the data file. */
    private static boolean denied(Connection conn, String right, Reply out) {
        if (VmsData.yes(conn.user.rights.get(right))) {
            return false;
        }
        out.error(ERR_RIGHTS, "Insufficient rights");
        return true;
    }

    private static String reference(int number) {
        return String.format("BM-%04d", number);
    }

    // ---- state and helpers ----

    private void endStream(Stream stream) {
        streams.remove(stream.id);
        stream.owner.streamIds.remove(stream.id);
        stream.closed.countDown();
        if (stream.videoPush != null) {
            stream.videoPush.ended = true;
        }
    }

    private void closeConnection(Connection conn) {
        connections.remove(conn.id);
        audio.closeAll(conn);
        for (UUID id : conn.streamIds) {
            Stream stream = streams.get(id);
            if (stream != null) {
                endStream(stream);
            }
        }
    }

    /** Decrypts an AES/Base64 input param with the connection's key; null if absent or undecryptable. */
    private static String decrypt(Connection conn, String text) {
        if (text == null || conn.keyMaterial == null) {
            return null;
        }
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(conn.keyMaterial, 16, 32, "AES"),
                    new IvParameterSpec(conn.keyMaterial, 0, 16));
            return new String(aes.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Encrypts text with the connection's key, AES/Base64. */
    private static String encrypt(Connection conn, String text) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(conn.keyMaterial, 16, 32, "AES"),
                new IvParameterSpec(conn.keyMaterial, 0, 16));
        return Base64.getEncoder().encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] reverse(byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            byte t = bytes[i];
            bytes[i] = bytes[bytes.length - 1 - i];
            bytes[bytes.length - 1 - i] = t;
        }
        return bytes;
    }

    private static String text(Element parent, String tag) {
        Element e = parent == null ? null : VmsData.child(parent, tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    static UUID parseUuid(String text) {
        try {
            return text == null ? null : UUID.fromString(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static double parseNumber(String text, double fallback) {
        try {
            double value = text == null || text.isBlank() ? fallback : Double.parseDouble(text.trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
