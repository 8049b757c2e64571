/*
 * Every public request method turns its arguments into alternating name and value strings and
 * hands them to request. request appends any extra map, calls send and passes the parsed reply to
 * deliver. send is synchronized, so requests from several threads go out one at a time over the
 * one transport. It writes the XML with the ConnectionId that sendCommand stored, reads the reply
 * to end of stream and parses it into a Command with its params, sub-items, item tree, output and
 * event groups and time ranges. sendCommand comes first: until its Connect answers OK, requests
 * carry no ConnectionId, and only a PublicKey in that answer reaches channel.setPeerKey. Unless
 * setPersistent(true) was called, the transport is closed after every reply.
 */
package com.velvoza.mipsdkmobile;

import android.content.Context;
import android.util.Xml;

import com.velvoza.mipsdkmobile.callbacks.ConnectionCallback;
import com.velvoza.mipsdkmobile.callbacks.ErrorCallback;
import com.velvoza.mipsdkmobile.callbacks.SuccessCallback;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.HttpTransport;
import com.velvoza.mipsdkmobile.communication.HttpsTransport;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mipsdkmobile.crypto.CryptoHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One session with the server: Connect with the Diffie-Hellman key exchange, then login and the
 * requests, each an XML &lt;Communication&gt; command posted to /{alias}/Communication. Every request
 * calls its callback before it returns (ok for Result OK, err otherwise, with null when nothing
 * came back); only executeCommandAsync answers later.
 */
public class Protocol {
    /**
     * Marks the end of a reply: readMessage keeps only the text before its first occurrence, so
     * any bytes after it are dropped.
     */
    public static final String MESSAGE_TERMINATOR = "\r\n\r\n";

    public enum SpanKind {
        RECORD
    }

    private static final String TAG = Protocol.class.getSimpleName();

    /**
     * Holds our key pair, and the server's key once sendCommand has passed it on; encrypt uses it
     * for user names, passwords and PINs. Being public, code outside this class reaches the same
     * instance.
     */
    public final CryptoHelper channel = new CryptoHelper(2048);

    /**
     * Built once in the constructor and reused by every send; transport.close() is called after
     * each reply unless persistent is set, and again by close.
     */
    private final HttpTransport<?> transport;
    private final boolean keyExchange;
    /**
     * When false, send closes the transport right after reading each reply.
     */
    private boolean persistent = false;
    /**
     * Null until a Connect answers OK; while set, serialize puts it in every request, and close
     * uses it to decide whether to send Disconnect.
     */
    private String connectionId = null;
    /**
     * Read each time a ping started by connect answers, not when connect is called, so the
     * callback set at answer time is the one told.
     */
    private ConnectionCallback connectionCallback = null;

    /**
     * @param keyExchange whether Connect sends our public key, so that passwords travel encrypted
     */
    public Protocol(Context context, URL address, String alias, String password, boolean keyExchange) throws IOException {
        // With alias "north" the path is "/north/Communication", and every command of this session
        // posts there.
        String path = "/" + alias + "/Communication";
        // The scheme is compared ignoring case, so "HTTPS" also picks HttpsTransport; any other
        // scheme gets the plain HttpTransport.
        this.transport = "https".equalsIgnoreCase(address.getProtocol())
                ? new HttpsTransport(address.getHost(), address.getPort(), path, 0)
                : new HttpTransport<>(address.getHost(), address.getPort(), path, 0);
        // Read only by sendCommand, to decide whether Connect carries PublicKey.
        this.keyExchange = keyExchange;
    }

    public void setPersistent(boolean persistent) {
        // Takes effect from the next send; a transport left open by earlier calls is not closed
        // here.
        this.persistent = persistent;
    }

    /** A disabled session leaves the global connectivity state alone when a request fails. */
    public void setEnabled(boolean enabled) {
        transport.setResetSuppressed(!enabled);
    }

    /** Sends Connect; on success the session has its ConnectionId and the shared AES key. */
    public void sendCommand(SuccessCallback ok, ErrorCallback err) {
        // With keyExchange the Connect request carries our encoded public key as PublicKey;
        // without it Connect has no parameters at all.
        Command response = send("Connect", keyExchange ? new String[]{"PublicKey", channel.getEncodedPublicKey()} : new String[0]);
        if (response != null && isOk(response)) {
            // Stored before deliver runs, so the ok callback can already issue follow-up requests
            // that carry the ConnectionId.
            connectionId = response.getOutputParams().get("ConnectionId");
            String peerKey = response.getOutputParams().get("PublicKey");
            // The server may answer without PublicKey; then channel is left as it was.
            if (peerKey != null) {
                channel.setPeerKey(peerKey);
            }
        }
        // A null response (send failed) and a non-OK Result both go to err.
        deliver(response, ok, err);
    }

    /** @return null when the Connect response accepts the session, otherwise its error */
    public ErrorCode checkLoginResponse(Command response) {
        // A null response, as send returns on any failure, becomes ErrorCode 1 with no message.
        if (response == null) {
            return new ErrorCode(1);
        }
        return isOk(response) ? null : new ErrorCode(response.getErrorCode(), response.getErrorString());
    }

    public void login(String user, String password, SuccessCallback ok, ErrorCallback err) {
        // Both values pass through encrypt, so they go unchanged while channel.isKeyMissing() is
        // true; a null user or password stays null and serialize then leaves that parameter out.
        request("LogIn", ok, err, "Username", encrypt(user), "Password", encrypt(password));
    }

    /** Asks the server to send the PIN of the second login step to the user. */
    public void requestSecondStepPin(SuccessCallback ok, ErrorCallback err) {
        request("RequestSecondStepPin", ok, err);
    }

    public void verifySecondStepPin(String user, String password, String pin, SuccessCallback ok, ErrorCallback err) {
        // The same LogIn command as login, with SecondStepPin added and encrypted the same way.
        request("LogIn", ok, err, "Username", encrypt(user), "Password", encrypt(password), "SecondStepPin", encrypt(pin));
    }

    public void ping(SuccessCallback ok, ErrorCallback err) {
        request("Ping", ok, err);
    }

    /** Tells the callback whether the session still answers, unless it is cleared before the answer. */
    public void connect(ConnectionCallback callback) {
        // ping runs synchronously, so one of the two lambdas below runs before connect returns.
        connectionCallback = callback;
        ping(command -> {
            // Copied to a local so a concurrent setConnectionCallback(null) between the check and
            // the call cannot cause a null dereference.
            ConnectionCallback current = connectionCallback;
            if (current != null) {
                current.onConnected();
            }
        }, command -> {
            ConnectionCallback current = connectionCallback;
            if (current != null) {
                current.onConnectionStopped();
            }
        });
    }

    public void setConnectionCallback(ConnectionCallback callback) {
        connectionCallback = callback;
    }

    public void close() {
        // Disconnect is sent only for a session that connected; its answer is ignored, and the id
        // is cleared either way, so later requests go out without a ConnectionId.
        if (connectionId != null) {
            send("Disconnect");
            connectionId = null;
        }
        // Runs on every close, connected or not.
        transport.close();
    }

    public void requestServerInfo(SuccessCallback ok, ErrorCallback err) {
        request("GetServerInfo", ok, err);
    }

    public void requestSession(String sessionId, SuccessCallback ok, ErrorCallback err) {
        request("ResumeSession", ok, err, "SessionId", sessionId);
    }

    // Views and cameras

    public void requestViews(SuccessCallback ok, ErrorCallback err) {
        request("GetViews", ok, err);
    }

    public void requestViewCameras(String viewId, SuccessCallback ok, ErrorCallback err) {
        request("GetViewCameras", ok, err, "ViewId", viewId);
    }

    public void requestOutputsAndEvents(String itemId, SuccessCallback ok, ErrorCallback err) {
        request("GetOutputsAndEvents", ok, err, "ItemId", itemId);
    }

    public void checkCameraAccess(String cameraId, SuccessCallback ok, ErrorCallback err) {
        request("CheckCameraAccess", ok, err, "CameraId", cameraId);
    }

    // Video and audio streams

    public void requestVideoStream(String cameraId, String fps, String compression, HashMap<String, String> imageProperties,
                                   String signalType, String methodType, String streamType, SuccessCallback ok, ErrorCallback err) {
        // imageProperties entries are appended after the fixed pairs: a null map adds nothing, a
        // null value in it drops that Param, and a key equal to a fixed name yields two Param
        // elements with that name.
        request("RequestStream", ok, err, imageProperties, "CameraId", cameraId, "Fps", fps, "ComprLevel", compression,
                "SignalType", signalType, "MethodType", methodType, "StreamType", streamType);
    }

    public void requestDirectStream(String cameraId, HashMap<String, String> params, SuccessCallback ok, ErrorCallback err) {
        // SignalType and StreamType are fixed to Live and Native here; params adds any further
        // pairs after them.
        request("RequestStream", ok, err, params, "CameraId", cameraId, "SignalType", "Live", "StreamType", "Native");
    }

    public void requestAudioStream(String itemId, String user, HashMap<String, String> params, String signalType,
                                   String methodType, SuccessCallback ok, ErrorCallback err) {
        request("RequestAudioStream", ok, err, params, "ItemId", itemId, "Username", user, "SignalType", signalType,
                "MethodType", methodType);
    }

    public void requestAudioStreams(String[] itemIds, String user, HashMap<String, String> params, String signalType,
                                    String methodType, SuccessCallback ok, ErrorCallback err) {
        // The ids are joined with commas into the one ItemId, e.g. {"a", "b"} goes as "a,b".
        requestAudioStream(String.join(",", itemIds), user, params, signalType, methodType, ok, err);
    }

    public void stopVideoStream(String videoId, SuccessCallback ok, ErrorCallback err) {
        request("CloseStream", ok, err, "VideoId", videoId);
    }

    public void requestOutputParams(String videoId, SuccessCallback ok, ErrorCallback err) {
        request("GetStreamParams", ok, err, "VideoId", videoId);
    }

    public void requestChannel(String itemId, String connectionToken, String signalType, String moment, String fps,
                               boolean immediate, SuccessCallback ok, ErrorCallback err) {
        // immediate always goes as Yes or No; null strings among the others are left out.
        request("RequestChannel", ok, err, "ItemId", itemId, "ConnectionToken", connectionToken, "SignalType", signalType,
                "Time", moment, "Fps", fps, "Immediate", yesNo(immediate));
    }

    public void removeCameraItem(String connectionToken, String itemId, SuccessCallback ok, ErrorCallback err) {
        request("RemoveChannelItem", ok, err, "ConnectionToken", connectionToken, "ItemId", itemId);
    }

    // PTZ and camera settings

    public void ptzMove(String videoId, int pan, int tilt, int zoom, int x, int y, int zoomLocation,
                        SuccessCallback ok, ErrorCallback err) {
        // Speeds and coordinates go as decimal ints, e.g. pan -5 as "-5".
        request("ControlPTZ", ok, err, "VideoId", videoId, "PanSpeed", str(pan), "TiltSpeed", str(tilt),
                "ZoomSpeed", str(zoom), "X", str(x), "Y", str(y), "ZoomLocation", str(zoomLocation));
    }

    public void ptzCommand(String videoId, int pan, int tilt, SuccessCallback ok, ErrorCallback err) {
        // Sends only the two speeds, with no ZoomSpeed, X, Y or ZoomLocation.
        request("ControlPTZ", ok, err, "VideoId", videoId, "PanSpeed", str(pan), "TiltSpeed", str(tilt));
    }

    public void sendCameraSetting(String videoId, String name, String value, SuccessCallback ok, ErrorCallback err) {
        request("SetCameraSetting", ok, err, "VideoId", videoId, "Name", name, "Value", value);
    }

    public void sendRawCameraSetting(String videoId, String rawCommand, String value, SuccessCallback ok, ErrorCallback err) {
        request("SetCameraSetting", ok, err, "VideoId", videoId, "RawCommand", rawCommand, "Value", value);
    }

    public void sendCameraValue(String videoId, String name, String value, double number, SuccessCallback ok, ErrorCallback err) {
        // number goes through String.valueOf, so 2 becomes "2.0" and 0.25 stays "0.25".
        request("SetCameraSetting", ok, err, "VideoId", videoId, "Name", name, "Value", value, "Number", str(number));
    }

    public void sendCameraZoom(String videoId, double ratio, SuccessCallback ok, ErrorCallback err) {
        // Name is fixed to Zoom, and only Number is sent, no Value.
        request("SetCameraSetting", ok, err, "VideoId", videoId, "Name", "Zoom", "Number", str(ratio));
    }

    public void sendCameraText(String videoId, String text, SuccessCallback ok, ErrorCallback err) {
        request("SetCameraSetting", ok, err, "VideoId", videoId, "Name", "Text", "Value", text);
    }

    public void setCameraParam(String videoId, String offsetMillis, SuccessCallback ok, ErrorCallback err) {
        request("ChangeStream", ok, err, "VideoId", videoId, "TimeOffset", offsetMillis);
    }

    // Playback

    public void requestTimeRanges(String seqType, String cameraId, long time, Long beforeCount, Long afterCount,
                                  String createdBy, String order, SuccessCallback ok, ErrorCallback err) {
        // time is a primitive and always sent; BeforeCount and AfterCount are left out when null,
        // e.g. beforeCount null and afterCount 10 send only AfterCount=10.
        request("GetSequences", ok, err, "SeqType", seqType, "CameraId", cameraId, "Time", str(time),
                "BeforeCount", str(beforeCount), "AfterCount", str(afterCount), "CreatedBy", createdBy, "Order", order);
    }

    public void requestTimeline(String videoId, String start, String steps, String interval, String mode,
                                SuccessCallback ok, ErrorCallback err) {
        request("GetTimeline", ok, err, "VideoId", videoId, "StartTime", start, "Steps", steps, "Interval", interval,
                "Mode", mode);
    }

    public void pausePlayback(String videoId, SuccessCallback ok, ErrorCallback err) {
        // Pausing is a ChangeStream with Speed 0, not a command of its own.
        request("ChangeStream", ok, err, "VideoId", videoId, "Speed", "0");
    }

    public void stopPlayback(String videoId, SuccessCallback ok, ErrorCallback err) {
        // Stop=Yes, also through ChangeStream rather than CloseStream.
        request("ChangeStream", ok, err, "VideoId", videoId, "Stop", "Yes");
    }

    /** Changes an open stream: its Speed, or the DestWidth/DestHeight and Src* region of its pictures. */
    public void changeStream(String videoId, Map<String, String> params, SuccessCallback ok, ErrorCallback err) {
        // params go after VideoId; a null map sends VideoId alone.
        request("ChangeStream", ok, err, params, "VideoId", videoId);
    }

    // Commands, items and settings

    public void executeCommand(String type, String name, String itemId, String authToken, String securityToken,
                               SuccessCallback ok, ErrorCallback err) {
        request("ExecuteCommand", ok, err, "Type", type, "Name", name, "ItemId", itemId, "AuthToken", authToken,
                "SecurityToken", securityToken);
    }

    public void executeCommandAsync(final String type, final String name, final String itemId, final String authToken,
                                    final String securityToken, final SuccessCallback ok, final ErrorCallback err) {
        // Runs executeCommand on a new thread named after the command, so ok or err is called on
        // that thread; the request still waits for send's lock behind any other request of this
        // Protocol.
        new Thread(() -> executeCommand(type, name, itemId, authToken, securityToken, ok, err), "ExecuteCommand " + name).start();
    }

    public void updateItem(String itemId, HashMap<String, String> values, SuccessCallback ok, ErrorCallback err) {
        // Each entry of values becomes its own Param after ItemId.
        request("UpdateItem", ok, err, values, "ItemId", itemId);
    }

    public void requestSettings(String itemId, String type, String sequence, String values, String targetDevice,
                                String securityToken, SuccessCallback ok, ErrorCallback err) {
        // Passes null as targetCamera, so TargetCamera is left out; requestSettingsExtended takes
        // securityToken before targetDevice, the reverse of this method's order.
        requestSettingsExtended(itemId, type, sequence, values, null, securityToken, targetDevice, ok, err);
    }

    public void requestSettingsExtended(String itemId, String type, String sequence, String values, String targetCamera,
                                        String securityToken, String targetDevice, SuccessCallback ok, ErrorCallback err) {
        request("GetSettings", ok, err, "ItemId", itemId, "Type", type, "Sequence", sequence, "Values", values,
                "TargetCamera", targetCamera, "SecurityToken", securityToken, "TargetDevice", targetDevice);
    }

    public void requestUsernames(String serverId, SuccessCallback ok, ErrorCallback err) {
        request("GetUsernames", ok, err, "ServerId", serverId);
    }

    // Queries and bookmarks

    public void queryCommand(String sequence, String name, String pipeline, String destination, Long start, Long step,
                             Long count, String mode, SuccessCallback ok, ErrorCallback err) {
        // start, step and count are boxed, so passing null leaves any of them out.
        request("Query", ok, err, "Sequence", sequence, "Name", name, "Pipeline", pipeline, "Destination", destination,
                "StartTime", str(start), "Step", str(step), "Count", str(count), "Mode", mode);
    }

    public void queryCommandRange(String sequence, String name, String pipeline, Long start, Long end, Long count,
                                  SuccessCallback ok, ErrorCallback err) {
        // The range form of Query: EndTime instead of Step, and no Destination or Mode.
        request("Query", ok, err, "Sequence", sequence, "Name", name, "Pipeline", pipeline, "StartTime", str(start),
                "EndTime", str(end), "Count", str(count));
    }

    public void queryItem(String name, SuccessCallback ok, ErrorCallback err) {
        request("QueryItem", ok, err, "Name", name);
    }

    public void queryEvents(String definitions, Integer stepMillis, Long from, Long to, Boolean ordered, String sequence,
                            String statePipe, SuccessCallback ok, ErrorCallback err) {
        // ordered null leaves Order out entirely, while true or false sends Yes or No.
        request("QueryEvents", ok, err, "Definitions", definitions, "Step", str(stepMillis), "StartTime", str(from),
                "EndTime", str(to), "Order", ordered == null ? null : yesNo(ordered), "Sequence", sequence,
                "StatePipe", statePipe);
    }

    public void queryItemDetails(String filter, SuccessCallback ok, ErrorCallback err) {
        request("QueryItemDetails", ok, err, "Filter", filter);
    }

    public void createBookmark(String videoId, String header, SuccessCallback ok, ErrorCallback err) {
        request("CreateBookmark", ok, err, "VideoId", videoId, "Header", header);
    }

    public void createBookmark(String cameraId, String description, String reference, String username, Long time,
                               Long startTime, Long endTime, String name, SuccessCallback ok, ErrorCallback err) {
        // This overload names a camera, not an open stream, and sends the times as decimal longs,
        // each left out when null.
        request("CreateBookmark", ok, err, "CameraId", cameraId, "Name", name, "Description", description,
                "Reference", reference, "Username", username, "Time", str(time), "StartTime", str(startTime),
                "EndTime", str(endTime));
    }

    /** cameraIds: one id or several, comma-separated; bookmarkId with maxCount: the page after that bookmark. */
    public void requestBookmarks(String bookmarkId, Integer maxCount, Long startTime, Long endTime, String cameraIds,
                                 String keyword, String username, String reference, SuccessCallback ok, ErrorCallback err) {
        // maxCount and the times are left out when null, so a request with only cameraIds set
        // sends CameraId alone.
        request("GetBookmarks", ok, err, "BookmarkId", bookmarkId, "MaxCount", str(maxCount), "StartTime", str(startTime),
                "EndTime", str(endTime), "CameraId", cameraIds, "Keyword", keyword, "Username", username,
                "Reference", reference);
    }

    /** itemId: a bookmark, or a camera for the range a new bookmark gets. */
    public void requestBookmarkRange(String itemId, SuccessCallback ok, ErrorCallback err) {
        request("GetBookmarkRange", ok, err, "ItemId", itemId);
    }

    public void deleteBookmark(String bookmarkId, SuccessCallback ok, ErrorCallback err) {
        request("DeleteBookmark", ok, err, "BookmarkId", bookmarkId);
    }

    // Investigations and exports

    public void requestExports(String type, SuccessCallback ok, ErrorCallback err) {
        request("GetExports", ok, err, "Type", type);
    }

    public void startExport(String name, String cameraId, String start, String end, SuccessCallback ok, ErrorCallback err) {
        request("StartExport", ok, err, "Name", name, "CameraId", cameraId, "StartTime", start, "EndTime", end);
    }

    public void createExport(String name, String type, String start, String end, SuccessCallback ok, ErrorCallback err) {
        request("CreateExport", ok, err, "Name", name, "Type", type, "StartTime", start, "EndTime", end);
    }

    public void checkExport(String type, String exportId, SuccessCallback ok, ErrorCallback err) {
        request("CheckExport", ok, err, "Type", type, "ExportId", exportId);
    }

    public void requestInvestigations(String type, boolean rebranded, SuccessCallback ok, ErrorCallback err) {
        // rebranded always goes as Yes or No.
        request("GetInvestigations", ok, err, "Type", type, "Rebranded", yesNo(rebranded));
    }

    public void deleteInvestigation(String investigationId, SuccessCallback ok, ErrorCallback err) {
        request("DeleteInvestigation", ok, err, "InvestigationId", investigationId);
    }

    public void requestRecordingSessions(String type, SuccessCallback ok, ErrorCallback err) {
        request("GetRecordingSessions", ok, err, "Type", type);
    }

    public void deleteRecordingSession(String sessionId, SuccessCallback ok, ErrorCallback err) {
        request("DeleteRecordingSession", ok, err, "SessionId", sessionId);
    }

    // Alarms

    public void requestAlarmSettings(SuccessCallback ok, ErrorCallback err) {
        request("GetAlarmSettings", ok, err);
    }

    public void requestAlarms(String maxCount, String skip, boolean backwards, boolean myAlarmsOnly, String states,
                              String priorities, String alarmId, SuccessCallback ok, ErrorCallback err) {
        // maxCount and skip go as the given strings; the two flags always go as Yes or No.
        request("GetAlarms", ok, err, "MaxCount", maxCount, "Skip", skip, "Backwards", yesNo(backwards),
                "MyAlarmsOnly", yesNo(myAlarmsOnly), "States", states, "Priorities", priorities, "AlarmId", alarmId);
    }

    // Access control

    public void requestAccessControlState(SuccessCallback ok, ErrorCallback err) {
        request("GetAccessControlState", ok, err);
    }

    public void requestAccessControlDoors(SuccessCallback ok, ErrorCallback err) {
        request("GetAccessControlDoors", ok, err);
    }

    public void requestAccessControlDoorState(String doorId, String securityToken, SuccessCallback ok, ErrorCallback err) {
        request("GetAccessControlDoorState", ok, err, "DoorId", doorId, "SecurityToken", securityToken);
    }

    public void requestAccessControlDoorDetails(String doorId, SuccessCallback ok, ErrorCallback err) {
        request("GetAccessControlDoorDetails", ok, err, "DoorId", doorId);
    }

    /** A door command that is not a rule: triggers the event kind on its source (DoorDetailsFragment). */
    public void requestAccessControlDoorList(String eventId, String triggerSourceObjectId, String kindId, SuccessCallback ok,
                                             ErrorCallback err) {
        request("TriggerAccessControlEvent", ok, err, "EventId", eventId, "TriggerSourceObjectId", triggerSourceObjectId,
                "KindId", kindId);
    }

    /** A door's rule command (DoorDetailsFragment): the command type on the system's operational instance. */
    public void requestAccessControlSettings(String systemId, String operationalInstanceId, String commandTypeId, SuccessCallback ok,
                                             ErrorCallback err) {
        request("ExecuteAccessControlCommand", ok, err, "SystemId", systemId, "OperationalInstanceId", operationalInstanceId,
                "CommandTypeId", commandTypeId);
    }

    /** The access requests (AccessControlFragment). */
    public void requestAccessControlEvents(SuccessCallback ok, ErrorCallback err) {
        request("GetAccessRequests", ok, err);
    }

    /** A page of the events at or before the time, leaving out the hidden categories (comma-separated ids). */
    public void requestAccessControlEventPage(String time, String page, String pageSize, String hiddenCategoryIds, SuccessCallback ok,
                                              ErrorCallback err) {
        request("GetAccessControlEvents", ok, err, "Time", time, "Page", page, "PageSize", pageSize,
                "HiddenCategoryIds", hiddenCategoryIds);
    }

    public void requestAccessControlEventDetails(String eventId, SuccessCallback ok, ErrorCallback err) {
        request("GetAccessControlEventDetails", ok, err, "EventId", eventId);
    }

    // The exchange

    private void request(String name, SuccessCallback ok, ErrorCallback err, String... params) {
        // Every public request ends here: send blocks for the reply, and deliver picks the
        // callback from it.
        deliver(send(name, params), ok, err);
    }

    private void request(String name, SuccessCallback ok, ErrorCallback err, Map<String, String> extra, String... params) {
        // Without a map the pairs go through as they are.
        String[] all = params;
        if (extra != null) {
            // Room for the fixed pairs plus one name and one value per entry: 2 fixed pairs (4
            // strings) and a 3-entry map give 10 slots.
            all = new String[params.length + 2 * extra.size()];
            System.arraycopy(params, 0, all, 0, params.length);
            int i = params.length;
            // Entries follow the fixed pairs in the map's own iteration order, so a HashMap gives
            // them no set order.
            for (Map.Entry<String, String> e : extra.entrySet()) {
                all[i++] = e.getKey();
                all[i++] = e.getValue();
            }
        }
        // all is a String[], so this resolves to the varargs overload above, not back to this one.
        request(name, ok, err, all);
    }

    private static void deliver(Command response, SuccessCallback ok, ErrorCallback err) {
        // Success needs both a reply and Result OK; either callback may be null, and that outcome
        // is then dropped.
        if (response != null && isOk(response)) {
            if (ok != null) {
                ok.onSuccess(response);
            }
        } else if (err != null) {
            // Receives null when send failed, so error callbacks must cope with a null Command.
            err.onErrorOccurred(response);
        }
    }

    private static boolean isOk(Command response) {
        // Case-insensitive, so "ok" and "Ok" also count; a null Result is simply not OK.
        return "OK".equalsIgnoreCase(response.getResult());
    }

    /** Sends one command (name/value pairs, null values left out) and reads the answer; null on failure. */
    private synchronized Command send(String name, String... params) {
        // Synchronized on this Protocol, so requests from different threads never interleave on
        // the shared transport.
        try {
            // A nonzero result from sendText ends the exchange: no reply is read, and new
            // Command(sent) is returned instead.
            int sent = transport.sendText(serialize(name, params));
            if (sent != 0) {
                return new Command(sent);
            }
            InputStream in = transport.getInputStream();
            // No stream means no reply, and the null leads the caller to its err path.
            if (in == null) {
                return null;
            }
            Command response = parse(readMessage(in));
            // The reply's HTTP headers are copied into a new map, so the Command does not share
            // the transport's map.
            response.setExtraParams(new HashMap<>(transport.getResponseHeaders()));
            // Closed only after the reply is read and its headers taken; a persistent session
            // keeps the transport open for the next send.
            if (!persistent) {
                transport.close();
            }
            return response;
        } catch (Exception e) {
            Logger.logError(TAG, "Command " + name + " failed", e);
            return null;
        }
    }

    private String serialize(String name, String[] params) throws IOException {
        // Builds the envelope Communication, then an optional ConnectionId, then Command with Type
        // Request, Name and InputParams.
        XmlSerializer ser = Xml.newSerializer();
        StringWriter out = new StringWriter();
        ser.setOutput(out);
        // The XML declaration names UTF-8 and standalone="yes".
        ser.startDocument("UTF-8", true);
        ser.startTag("", "Communication");
        // Left out before Connect has answered OK and after close.
        if (connectionId != null) {
            ser.startTag("", "ConnectionId").text(connectionId).endTag("", "ConnectionId");
        }
        ser.startTag("", "Command");
        ser.startTag("", "Type").text("Request").endTag("", "Type");
        ser.startTag("", "Name").text(name).endTag("", "Name");
        ser.startTag("", "InputParams");
        // Walks pairs: params[i] is the name and params[i + 1] the value. A trailing name without
        // a value is ignored, e.g. 5 strings give at most 2 Params.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // A null value drops the whole pair, which is how the public methods leave optional
            // parameters out.
            if (params[i + 1] != null) {
                ser.startTag("", "Param").attribute("", "Name", params[i]).attribute("", "Value", params[i + 1]).endTag("", "Param");
            }
        }
        ser.endTag("", "InputParams");
        ser.endTag("", "Command");
        ser.endTag("", "Communication");
        ser.endDocument();
        return out.toString();
    }

    private static String readMessage(InputStream in) throws IOException {
        // Reads to end of stream, not just to the terminator, so this returns only once the reply
        // body ends.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // Closes the stream once it is drained.
        in.close();
        // Decoded as a whole, so multi-byte UTF-8 characters split across buffer reads stay
        // intact.
        String message = bytes.toString("UTF-8");
        int end = message.indexOf(MESSAGE_TERMINATOR);
        // E.g. "<Communication>…</Communication>\r\n\r\nxyz" yields only the XML; with no
        // terminator the whole text is returned.
        return end >= 0 ? message.substring(0, end) : message;
    }

    /**
     * Static, so it works on any reply text without a session. Every section may be absent:
     * children of a null element is an empty list, so absent OutputParams, SubItems, Items or
     * Sequences simply add nothing.
     */
    static Command parse(String message) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(message))).getDocumentElement();
        // Null when there is no Command child; child and text then return null for everything
        // below it.
        Element xml = child(root, "Command");
        Command command = new Command(text(xml, "Type"), text(xml, "Name"));
        command.setResult(text(xml, "Result"));
        command.setErrorString(text(xml, "ErrorString"));
        String errorCode = text(xml, "ErrorCode");
        // An absent ErrorCode element reads as 0; surrounding whitespace is trimmed, but text that
        // is not an int throws and send returns null.
        command.setErrorCode(errorCode != null ? Integer.parseInt(errorCode.trim()) : 0);
        // Param Name and Value attributes go in as they stand, in document order.
        for (Element param : children(child(xml, "OutputParams"), "Param")) {
            command.addOutputParam(param.getAttribute("Name"), param.getAttribute("Value"));
        }
        for (Element item : children(child(xml, "SubItems"), "Item")) {
            Command.SubItem subItem = new Command.SubItem(item.getAttribute("Id"), item.getAttribute("Name"),
                    item.getAttribute("Type"), item.getAttribute("SubsCount"));
            // SrcWidth and SrcHeight are passed as their raw attribute text.
            subItem.setRange(item.getAttribute("SrcWidth"), item.getAttribute("SrcHeight"));
            command.addSubItem(subItem);
        }
        for (Element item : children(child(xml, "Items"), "Item")) {
            command.addItem(parseItem(item));
        }
        // OEHeaderGroup is looked for directly under Command, not under a wrapper element.
        for (Element header : children(xml, "OEHeaderGroup")) {
            parseOutputsAndEvents(command, header);
        }
        // Each Sequence becomes a TimeRange of its StartTime and EndTime parsed as longs; text
        // that is not a long throws, and the whole reply is lost.
        for (Element sequence : children(child(xml, "Sequences"), "Sequence")) {
            command.addGroup(new TimeRange(Long.parseLong(sequence.getAttribute("StartTime")),
                    Long.parseLong(sequence.getAttribute("EndTime"))));
        }
        return command;
    }

    /**
     * An OEHeaderGroup named "Outputs" holds outputs, any other events: each OEGroup, and the
     * OEItems outside a group, become one list whose first element names the group ("" for none).
     */
    private static void parseOutputsAndEvents(Command command, Element header) {
        // Groups are collected first and only then handed over, all to the one list kind chosen by
        // the header's Name.
        List<List<Command.CommandItem>> groups = new ArrayList<>();
        for (Element group : children(header, "OEGroup")) {
            groups.add(parseOutputGroup(command, group.getAttribute("Name"), group.getAttribute("CameraId"), children(group, "OEItem")));
        }
        // Loose OEItems come after all named groups, as one extra group.
        List<Element> ungrouped = children(header, "OEItem");
        if (!ungrouped.isEmpty()) {
            groups.add(parseOutputGroup(command, "", "", ungrouped));
        }
        for (List<Command.CommandItem> group : groups) {
            // E.g. a header named Outputs with two OEGroups and loose items gives three calls to
            // addOutputItems; any other Name, or none, sends them to addEventItems.
            if ("Outputs".equals(header.getAttribute("Name"))) {
                command.addOutputItems(group);
            } else {
                command.addEventItems(group);
            }
        }
    }

    /** An item's ObjectId goes in as its type: that is the id the outputs screens trigger it by. */
    private static List<Command.CommandItem> parseOutputGroup(Command command, String name, String cameraId, List<Element> items) {
        List<Command.CommandItem> group = new ArrayList<>();
        // The first entry is a header for the group, built from 0, the group's name and its
        // CameraId; the real items follow it.
        group.add(command.new CommandItem(0, null, name, cameraId, null));
        for (Element item : items) {
            group.add(command.new CommandItem(item.getAttribute("ObjectId"), item.getAttribute("Name"),
                    item.getAttribute("CameraId"), item.getAttribute("Enabled")));
        }
        return group;
    }

    private static ItemNode parseItem(Element xml) {
        // Id must be a valid UUID; otherwise fromString throws and the whole reply is lost.
        ItemNode item = new ItemNode(xml.getAttribute("Type"), xml.getAttribute("Name"), xml.getAttribute("Address"),
                UUID.fromString(xml.getAttribute("Id")));
        Element properties = child(xml, "Properties");
        if (properties != null) {
            // Every attribute of Properties becomes one property, keyed by the attribute name.
            NamedNodeMap attributes = properties.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                item.putProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
        }
        // Recurses into nested Items, so the tree is as deep as the XML.
        for (Element child : children(child(xml, "Items"), "Item")) {
            item.addChild(parseItem(child));
        }
        return item;
    }

    /**
     * The first matching direct child, or null; a null parent also gives null.
     */
    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        if (parent != null) {
            // Only direct children are checked, and names must match exactly, including case and
            // any prefix.
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    found.add((Element) n);
                }
            }
        }
        return found;
    }

    /**
     * Null when the element is absent; getTextContent also includes the text of nested elements.
     */
    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e != null ? e.getTextContent() : null;
    }

    private String encrypt(String text) {
        // Null passes through, and while channel.isKeyMissing() is true the text goes unchanged;
        // otherwise channel.encrypt's result is sent.
        return text == null || channel.isKeyMissing() ? text : channel.encrypt(text);
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    private static String str(Object value) {
        // Null stays null, so serialize leaves the parameter out; e.g. Long 1500 becomes "1500".
        return value != null ? String.valueOf(value) : null;
    }
}
