/*
 * Data model of the stand-in for the video-management server: the server that commands the cameras
 * and other machines, so it is not rebuilt here; VmsStandIn plays it for the tests and the start
 * command, speaking the wire protocol described at the top of VmsStandIn.java.
 *
 * This class reads the data file (stubs/vms-data.xml: server, features, users with their optional
 * second login step and their rights, cameras, their recordings, outputs and events, views,
 * bookmarks, scheduled banners, alarms with their states and priorities), works out the cameras'
 * recorded and motion spans (sequences) and builds the item trees the commands answer with
 * (GetViews, GetViewCameras, GetBookmarks, GetBanners, GetAlarms, GetAlarmSettings); the bookmarks,
 * the users' video push cameras and the alarms' states, priorities and assignees are kept and
 * changed in memory:
 *   <Item Id="uuid" Type="Folder|View|Camera|Microphone|Speaker|Bookmark|Banner|Alarm|..." Name="n">
 *       <Properties k="v" .../>   (absent when the item has none)
 *       <Items>...children...</Items>   (absent when the item has none)
 *   </Item>
 */
package com.velvoza.standin;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

final class VmsData {

    // Fixed ids of the protocol's top folders and the all-cameras view
    static final UUID ROOT_FOLDER = UUID.fromString("1B1496CB-1CC1-4486-961A-CC9D78542CFD");
    static final UUID ALL_CAMERAS_FOLDER = UUID.fromString("1926418B-893E-4AD6-A258-FB4A9AB57453");
    static final UUID ALL_CAMERAS_VIEW = UUID.fromString("BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5");
    static final UUID PRIVATE_FOLDER = UUID.fromString("33E315DA-12B0-487C-988F-704FC9E09C70");
    static final UUID PUBLIC_FOLDER = UUID.fromString("00000000-0000-0000-0000-000000000000");

    final String serverName;
    final UUID serverId;
    final Map<String, String> features = new LinkedHashMap<>();
    final Map<String, String> configuration; // the server's /Configuration answer
    final Map<UUID, Camera> cameras = new LinkedHashMap<>();
    final Map<UUID, Camera> pushCameras = new ConcurrentHashMap<>();  // a user's video push, from the first push on
    final List<User> users = new ArrayList<>();
    final List<OutputEvent> outputs = new ArrayList<>();
    final List<OutputEvent> events = new ArrayList<>();     // user-defined events
    final Map<UUID, Bookmark> bookmarks = new ConcurrentHashMap<>();
    final List<AlarmSetting> alarmStates = new ArrayList<>();
    final List<AlarmSetting> alarmPriorities = new ArrayList<>();
    final Map<UUID, Alarm> alarms = new LinkedHashMap<>();
    final AtomicInteger references = new AtomicInteger();  // the number of the last reference given
    long bookmarkBefore;    // seconds of a new bookmark's range before and after its event time
    long bookmarkAfter;
    final List<Banner> banners = new ArrayList<>();        // scheduled banner messages
    // the recordings (ms): a camera with Recording Yes has recorded the first recordFor of every
    // recordEvery (counted from the epoch) since recordSince; with Motion Yes it saw motion in the
    // first motionFor of every motionEvery of them; recordEvery 0: no recordings
    long recordEvery;
    long recordFor;
    long motionEvery;
    long motionFor;
    long recordSince;
    private final Element publicViews;
    final Element investigations;   // the seed investigations (Investigations reads them)
    final Element accessControl;   // the AccessControl section, read by AccessControl; may be null

    static final class Camera {
        UUID id;
        String name;
        Map<String, String> properties;
        int srcWidth;
        int srcHeight;
        boolean ptz;
        boolean recording;
        boolean motion;
        boolean connected;      // false: the camera sends nothing, its frames say the connection is lost
        Integer color;          // RGB, null = derived from the id
        volatile byte[] lastFrame;  // a video push camera: the JPEG last pushed, shown instead of a rendered one
        final List<Item> devices = new ArrayList<>();   // Microphone / Speaker items
        final Map<String, double[]> presets = new LinkedHashMap<>();    // PTZ presets: pan, tilt, zoom
        // where a PTZ camera looks: pan and tilt in degrees, zoom 1 to 10; moved by ControlPTZ and presets
        double pan;
        double tilt;
        double zoom = 1;

        /** The camera as a user sees it: its properties and the user's rights, which also set its devices' Live and Speak. */
        Item toItem(Map<String, String> rights) {
            Map<String, String> all = new LinkedHashMap<>(properties);
            all.putAll(rights);
            Item item = new Item("Camera", id, name, all);
            for (Item d : devices) {
                Map<String, String> allowed = new LinkedHashMap<>(d.properties);
                allowed.replaceAll((k, v) -> rights.getOrDefault(k, v));
                item.add(new Item(d.type, d.id, d.name, allowed));
            }
            return item;
        }
    }

    /** An output or a user-defined event; an output's state is kept here and switched by triggers. */
    static final class OutputEvent {
        UUID id;
        String name;
        String group;           // "" = in no group
        UUID cameraId;          // null = of no camera
        boolean enabled;        // false: listed, but not to be triggered
        boolean output;
        volatile boolean on;    // outputs only

        /** The protocol's OEItem element. */
        void toXml(StringBuilder sb) {
            sb.append("<OEItem ObjectId=\"").append(id(id)).append("\" Name=\"").append(esc(name))
                    .append("\" CameraId=\"").append(cameraId == null ? "" : id(cameraId))
                    .append("\" Enabled=\"").append(enabled).append('"');
            if (output) {
                sb.append(" State=\"").append(on ? "On" : "Off").append('"');
            }
            sb.append("/>");
        }
    }

    static final class User {
        String name;
        String password;
        UUID folderId;
        Element privateViews;   // may be null
        String secondStepProvider;  // null = no second login step
        String secondStepPin;
        Map<String, String> rights;     // BookmarkView, BookmarkAdd, BookmarkEdit, BookmarkDelete: "Yes"/"No"
    }

    static final class Bookmark {
        final UUID id;
        final Camera camera;
        final String username;
        String name = "";
        String description = "";
        String reference = "";
        long time;              // ms since the epoch
        long startTime;
        long endTime;

        Bookmark(UUID id, Camera camera, String username) {
            this.id = id;
            this.camera = camera;
            this.username = username;
        }

        Item toItem() {
            Map<String, String> properties = new LinkedHashMap<>();
            properties.put("Time", Long.toString(time));
            properties.put("StartTime", Long.toString(startTime));
            properties.put("EndTime", Long.toString(endTime));
            properties.put("Username", username);
            properties.put("Reference", reference);
            properties.put("Description", description);
            Item item = new Item("Bookmark", id, name, properties);
            item.add(new Item("Camera", camera.id, camera.name, Collections.emptyMap()));
            return item;
        }
    }

    /** A scheduled banner message, shown from start to end (ms since the epoch) to its users. */
    static final class Banner {
        UUID id;
        long start;
        long end;               // Long.MAX_VALUE = no end
        List<String> users;     // null = every user
        Map<String, String> properties;     // Entry, FGColour, BGColour, TextSize, TextStyle, speed, RefreshRate

        boolean isFor(User user) {
            return users == null || users.contains(user.name);
        }

        boolean shownAt(long now) {
            return start <= now && now < end;
        }

        /** The GetBanners item: the properties and MessageTime, the start in local time. */
        Item toItem() {
            Map<String, String> all = new LinkedHashMap<>(properties);
            all.put("MessageTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(start)));
            return new Item("Banner", id, "Banner", all);
        }
    }

    /** The user's banners shown now, in the data file's order. */
    List<Banner> bannersAt(long now, User user) {
        List<Banner> shown = new ArrayList<>();
        for (Banner b : banners) {
            if (b.isFor(user) && b.shownAt(now)) {
                shown.add(b);
            }
        }
        return shown;
    }

    /** How many starts and ends of the user's banners have passed: it changes whenever the banners shown change. */
    int bannerChangesAt(long now, User user) {
        int changes = 0;
        for (Banner b : banners) {
            changes += b.isFor(user) ? (b.start <= now ? 1 : 0) + (b.end <= now ? 1 : 0) : 0;
        }
        return changes;
    }

    /** An alarm state or priority: alarms carry its Level, the client sends its Id to set it. */
    static final class AlarmSetting {
        final UUID id;
        final String name;
        final int level;

        AlarmSetting(Element e) {
            id = uuid(e, "Id");
            name = e.getAttribute("Name");
            level = Integer.parseInt(e.getAttribute("Level"));
        }

        Item toItem() {
            Map<String, String> properties = new LinkedHashMap<>();
            properties.put("Id", id(id));
            properties.put("Name", name);
            properties.put("Level", Integer.toString(level));
            return new Item(name, id, name, properties);
        }
    }

    /** An alarm; its state, priority and assignee change in memory (UpdateItem). */
    static final class Alarm {
        final UUID id;
        final String name;              // the alarm definition
        final long time;                // ms since the epoch
        String message = "";
        String description = "";
        String source = "";             // name of what raised it
        Camera camera;                  // the source camera (its image), null = none
        final List<Camera> cameras = new ArrayList<>();   // the related cameras
        volatile AlarmSetting state;
        volatile AlarmSetting priority;
        volatile String assignedTo = "";    // a user's name, "" = no one

        Alarm(UUID id, String name, long time) {
            this.id = id;
            this.name = name;
            this.time = time;
        }

        /** The Alarm item; its one child holds the images: an item per related camera. */
        Item toItem(UUID serverId) {
            Map<String, String> properties = new LinkedHashMap<>();
            properties.put("Timestamp", Long.toString(time));
            properties.put("Message", message);
            properties.put("Description", description);
            properties.put("Source", source);
            properties.put("SourceId", id(serverId));
            properties.put("CameraId", id(camera == null ? PUBLIC_FOLDER : camera.id));
            properties.put("State", Integer.toString(state.level));
            properties.put("StateName", state.name);
            properties.put("Priority", Integer.toString(priority.level));
            properties.put("PriorityName", priority.name);
            properties.put("AssignedTo", assignedTo);
            Item item = new Item("Alarm", id, name, properties);
            Item images = item.add(new Item("Images", UUID.nameUUIDFromBytes(("images of " + id).getBytes()), "Images", Collections.emptyMap()));
            for (Camera c : cameras) {
                images.add(new Item("Camera", c.id, c.name, Collections.emptyMap()));
            }
            return item;
        }
    }

    /** One node of an item tree, written as the protocol's Item element. */
    static final class Item {
        final String type;
        final UUID id;
        final String name;
        final Map<String, String> properties;
        final List<Item> children = new ArrayList<>();

        Item(String type, UUID id, String name, Map<String, String> properties) {
            this.type = type;
            this.id = id;
            this.name = name;
            this.properties = properties;
        }

        Item add(Item child) {
            children.add(child);
            return child;
        }

        void toXml(StringBuilder sb) {
            sb.append("<Item Id=\"").append(id(id)).append("\" Type=\"").append(esc(type))
                    .append("\" Name=\"").append(esc(name)).append("\">");
            if (!properties.isEmpty()) {
                sb.append("<Properties");
                for (Map.Entry<String, String> p : properties.entrySet()) {
                    sb.append(' ').append(p.getKey()).append("=\"").append(esc(p.getValue())).append('"');
                }
                sb.append("/>");
            }
            if (!children.isEmpty()) {
                sb.append("<Items>");
                for (Item child : children) {
                    child.toXml(sb);
                }
                sb.append("</Items>");
            }
            sb.append("</Item>");
        }
    }

    private VmsData(Element root) {
        Element server = required(root, "Server");
        serverName = server.getAttribute("Name");
        serverId = uuid(server, "ServerId");
        configuration = properties(root);
        Element featureList = child(root, "Features");
        if (featureList != null) {
            for (Element f : children(featureList, "Feature")) {
                features.put(f.getAttribute("Name"), f.getAttribute("Value"));
            }
        }
        Element cameraList = child(root, "Cameras");
        if (cameraList != null) {
            for (Element e : children(cameraList, "Camera")) {
                Camera c = readCamera(e);
                cameras.put(c.id, c);
            }
        }
        Element recordings = child(root, "Recordings");
        if (recordings != null) {
            recordEvery = 1000 * Long.parseLong(recordings.getAttribute("Every"));
            recordFor = 1000 * Long.parseLong(recordings.getAttribute("For"));
            motionEvery = 1000 * Long.parseLong(recordings.getAttribute("MotionEvery"));
            motionFor = 1000 * Long.parseLong(recordings.getAttribute("MotionFor"));
            recordSince = System.currentTimeMillis() - 86400000L * Long.parseLong(recordings.getAttribute("Days"));
        }
        readOutputsAndEvents(child(root, "Outputs"), "Output", outputs);
        readOutputsAndEvents(child(root, "Events"), "Event", events);
        Element userList = child(root, "Users");
        if (userList != null) {
            for (Element e : children(userList, "User")) {
                User u = new User();
                u.name = e.getAttribute("Name");
                u.password = e.getAttribute("Password");
                u.privateViews = child(e, "PrivateViews");
                u.rights = attributes(child(e, "Rights"));
                Element step = child(e, "SecondStep");
                if (step != null) {
                    u.secondStepProvider = step.getAttribute("Provider");
                    u.secondStepPin = step.getAttribute("Pin");
                    if (u.secondStepPin.isEmpty()) {
                        throw new IllegalArgumentException("User " + u.name + " has a SecondStep without Pin");
                    }
                }
                u.folderId = u.privateViews != null && u.privateViews.hasAttribute("Id")
                        ? uuid(u.privateViews, "Id")
                        : UUID.nameUUIDFromBytes(("private views of " + u.name).getBytes());
                users.add(u);
            }
        }
        Element bookmarkList = child(root, "Bookmarks");
        if (bookmarkList != null) {
            bookmarkBefore = Long.parseLong(bookmarkList.getAttribute("Before"));
            bookmarkAfter = Long.parseLong(bookmarkList.getAttribute("After"));
            long now = System.currentTimeMillis();
            for (Element e : children(bookmarkList, "Bookmark")) {
                Bookmark b = new Bookmark(uuid(e, "Id"), camera(uuid(e, "CameraId")), e.getAttribute("Username"));
                b.name = e.getAttribute("Name");
                b.description = e.getAttribute("Description");
                b.reference = e.getAttribute("Reference");
                b.time = now - 1000 * Long.parseLong(e.getAttribute("Ago"));
                b.startTime = b.time - 1000 * Long.parseLong(e.getAttribute("Before"));
                b.endTime = b.time + 1000 * Long.parseLong(e.getAttribute("After"));
                bookmarks.put(b.id, b);
                references.incrementAndGet();
            }
        }
        Element bannerList = child(root, "Banners");
        if (bannerList != null) {
            long now = System.currentTimeMillis();
            for (Element e : children(bannerList, "Banner")) {
                Banner b = new Banner();
                b.id = uuid(e, "Id");
                b.start = now + 1000 * Long.parseLong(e.getAttribute("Start"));
                b.end = e.hasAttribute("End") ? now + 1000 * Long.parseLong(e.getAttribute("End")) : Long.MAX_VALUE;
                b.users = e.hasAttribute("Users") ? List.of(e.getAttribute("Users").split(",")) : null;
                b.properties = attributes(e);
                b.properties.keySet().removeAll(List.of("Id", "Start", "End", "Users"));
                banners.add(b);
            }
        }
        Element alarmList = child(root, "Alarms");
        if (alarmList != null) {
            readAlarms(alarmList);
        }
        publicViews = child(root, "PublicViews");
        investigations = child(root, "Investigations");
        accessControl = child(root, "AccessControl");
        // Fail on a dangling CameraRef now rather than in the middle of a test
        for (User u : users) {
            viewTree(u);
        }
    }

    static VmsData load(String file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        Element root = f.newDocumentBuilder().parse(new File(file)).getDocumentElement();
        return new VmsData(root);
    }

    private static Camera readCamera(Element e) {
        Camera c = new Camera();
        c.id = uuid(e, "Id");
        c.name = e.getAttribute("Name");
        c.properties = properties(e);
        c.srcWidth = Integer.parseInt(requiredProperty(c, "SrcWidth"));
        c.srcHeight = Integer.parseInt(requiredProperty(c, "SrcHeight"));
        c.ptz = yes(requiredProperty(c, "PTZ"));
        c.recording = yes(e.getAttribute("Recording"));
        c.motion = yes(e.getAttribute("Motion"));
        c.connected = !e.hasAttribute("Connected") || yes(e.getAttribute("Connected"));
        if (!e.getAttribute("Color").isEmpty()) {
            c.color = Integer.decode(e.getAttribute("Color")) & 0xFFFFFF;
        }
        for (Element d : children(e, null)) {
            if (d.getTagName().equals("Microphone") || d.getTagName().equals("Speaker")) {
                c.devices.add(new Item(d.getTagName(), uuid(d, "Id"), d.getAttribute("Name"), properties(d)));
            } else if (d.getTagName().equals("Preset")) {
                c.presets.put(d.getAttribute("Name"), new double[] {Double.parseDouble(d.getAttribute("Pan")),
                        Double.parseDouble(d.getAttribute("Tilt")), Double.parseDouble(d.getAttribute("Zoom"))});
            }
        }
        return c;
    }

    /** States and priorities first; an alarm with Repeat="n" came n times, Every seconds apart. */
    private void readAlarms(Element section) {
        for (Element e : children(section, "State")) {
            alarmStates.add(new AlarmSetting(e));
        }
        for (Element e : children(section, "Priority")) {
            alarmPriorities.add(new AlarmSetting(e));
        }
        long now = System.currentTimeMillis();
        for (Element e : children(section, "Alarm")) {
            int repeat = e.hasAttribute("Repeat") ? Integer.parseInt(e.getAttribute("Repeat")) : 1;
            for (int i = 0; i < repeat; i++) {
                long ago = Long.parseLong(e.getAttribute("Ago")) + i * (e.hasAttribute("Every") ? Long.parseLong(e.getAttribute("Every")) : 0);
                UUID id = i == 0 ? uuid(e, "Id") : UUID.nameUUIDFromBytes((e.getAttribute("Id") + "#" + i).getBytes());
                Alarm a = new Alarm(id, e.getAttribute("Name"), now - 1000 * ago);
                a.message = e.getAttribute("Message");
                a.description = e.getAttribute("Description");
                a.camera = e.hasAttribute("CameraId") ? camera(uuid(e, "CameraId")) : null;
                a.source = e.hasAttribute("Source") || a.camera == null ? e.getAttribute("Source") : a.camera.name;
                for (String ref : e.getAttribute("Cameras").split("\\s+")) {
                    if (!ref.isEmpty()) {
                        a.cameras.add(camera(UUID.fromString(ref)));
                    }
                }
                if (a.cameras.isEmpty() && a.camera != null) {
                    a.cameras.add(a.camera);
                }
                a.state = alarmSetting(alarmStates, e.getAttribute("State"));
                a.priority = alarmSetting(alarmPriorities, e.getAttribute("Priority"));
                a.assignedTo = e.getAttribute("AssignedTo");
                if (a.state == null || a.priority == null) {
                    throw new IllegalArgumentException("Alarm " + a.name + " has an unknown State or Priority");
                }
                alarms.put(a.id, a);
            }
        }
    }

    /** The state or priority of that name or id; null if there is none. */
    static AlarmSetting alarmSetting(List<AlarmSetting> list, String nameOrId) {
        for (AlarmSetting s : list) {
            if (s.name.equals(nameOrId) || id(s.id).equalsIgnoreCase(nameOrId)) {
                return s;
            }
        }
        return null;
    }

    /** The items of an Outputs or Events section: loose, or in a Group. */
    private void readOutputsAndEvents(Element section, String tag, List<OutputEvent> into) {
        if (section == null) {
            return;
        }
        for (Element e : children(section, null)) {
            if (e.getTagName().equals("Group")) {
                for (Element item : children(e, tag)) {
                    into.add(readOutputEvent(item, e.getAttribute("Name")));
                }
            } else if (e.getTagName().equals(tag)) {
                into.add(readOutputEvent(e, ""));
            }
        }
    }

    private OutputEvent readOutputEvent(Element e, String group) {
        OutputEvent o = new OutputEvent();
        o.id = uuid(e, "Id");
        o.name = e.getAttribute("Name");
        o.group = group;
        o.cameraId = e.hasAttribute("CameraId") ? camera(uuid(e, "CameraId")).id : null;
        o.enabled = !e.hasAttribute("Enabled") || yes(e.getAttribute("Enabled"));
        o.output = e.getTagName().equals("Output");
        o.on = "On".equalsIgnoreCase(e.getAttribute("State"));
        return o;
    }

    private static String requiredProperty(Camera c, String key) {
        String v = c.properties.get(key);
        if (v == null) {
            throw new IllegalArgumentException("Camera " + c.name + " has no property " + key);
        }
        return v;
    }

    /** The camera's recorded spans, or its motion spans, until now, oldest first: {start, end} in ms. */
    List<long[]> sequences(Camera c, boolean motion) {
        List<long[]> spans = new ArrayList<>();
        if (!c.recording || recordEvery <= 0 || (motion && (!c.motion || motionEvery <= 0))) {
            return spans;
        }
        long now = System.currentTimeMillis();
        for (long start = recordSince - recordSince % recordEvery; start < now; start += recordEvery) {
            long from = Math.max(start, recordSince);
            long end = Math.min(start + recordFor, now);
            if (!motion && from < end) {
                spans.add(new long[] {from, end});
            }
            for (long m = start; motion && m < end; m += motionEvery) {
                if (m >= from) {
                    spans.add(new long[] {m, Math.min(m + motionFor, end)});
                }
            }
        }
        return spans;
    }

    /** Whether the time lies in one of the spans. */
    static boolean within(List<long[]> spans, long time) {
        for (long[] span : spans) {
            if (span[0] <= time && time <= span[1]) {
                return true;
            }
        }
        return false;
    }

    User user(String name) {
        for (User u : users) {
            if (u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    /** The output or event of the list with the given id, or null. */
    static OutputEvent find(List<OutputEvent> list, UUID id) {
        for (OutputEvent o : list) {
            if (o.id.equals(id)) {
                return o;
            }
        }
        return null;
    }

    boolean feature(String name) {
        return yes(features.get(name));
    }

    /** The GetViews tree as the given user sees it. */
    Item viewTree(User user) {
        Item root = new Item("Folder", ROOT_FOLDER, serverName, Collections.emptyMap());
        Item all = root.add(new Item("Folder", ALL_CAMERAS_FOLDER, "All cameras", Collections.emptyMap()))
                .add(new Item("View", ALL_CAMERAS_VIEW, "All cameras", Collections.emptyMap()));
        for (Camera c : allCameras()) {
            all.add(c.toItem(user.rights));
        }
        Item mine = root.add(new Item("Folder", PRIVATE_FOLDER, "Private", Collections.emptyMap()))
                .add(new Item("Folder", user.folderId, user.name, Collections.emptyMap()));
        addViews(mine, user.privateViews, user.rights);
        addViews(root.add(new Item("Folder", PUBLIC_FOLDER, "Public", Collections.emptyMap())), publicViews, user.rights);
        return root;
    }

    /** The cameras of a view the user can see, or null when there is no such view. */
    List<Camera> viewCameras(User user, UUID viewId) {
        if (ALL_CAMERAS_VIEW.equals(viewId)) {
            return allCameras();
        }
        Element view = findView(publicViews, viewId);
        if (view == null) {
            view = findView(user.privateViews, viewId);
        }
        if (view == null) {
            return null;
        }
        List<Camera> result = new ArrayList<>();
        for (Element ref : children(view, "CameraRef")) {
            result.add(camera(uuid(ref, "Id")));
        }
        return result;
    }

    /** The cameras of the data file, then the video push cameras. */
    private List<Camera> allCameras() {
        List<Camera> all = new ArrayList<>(cameras.values());
        all.addAll(pushCameras.values());
        return all;
    }

    /** The camera a user's video push streams feed, a camera of its own: "Video push NAME". */
    Camera pushCamera(User user) {
        return pushCameras.computeIfAbsent(UUID.nameUUIDFromBytes(("video push " + user.name).getBytes()), id -> {
            Camera c = new Camera();
            c.id = id;
            c.name = "Video push " + user.name;
            c.properties = Collections.singletonMap("PTZ", "No");
            c.srcWidth = 640;
            c.srcHeight = 480;
            return c;
        });
    }

    /** A camera of the data file or a video push camera; null if there is none with the id. */
    Camera findCamera(UUID id) {
        return id == null ? null : cameras.getOrDefault(id, pushCameras.get(id));
    }

    private void addViews(Item parent, Element container, Map<String, String> rights) {
        if (container == null) {
            return;
        }
        for (Element e : children(container, null)) {
            switch (e.getTagName()) {
                case "Folder":
                case "View":
                    addViews(parent.add(new Item(e.getTagName(), uuid(e, "Id"), e.getAttribute("Name"), properties(e))), e, rights);
                    break;
                case "CameraRef":
                    parent.add(camera(uuid(e, "Id")).toItem(rights));
                    break;
                default:
                    break;
            }
        }
    }

    private Camera camera(UUID id) {
        Camera c = cameras.get(id);
        if (c == null) {
            throw new IllegalArgumentException("CameraRef to unknown camera " + id);
        }
        return c;
    }

    private static Element findView(Element container, UUID viewId) {
        if (container == null) {
            return null;
        }
        for (Element e : children(container, null)) {
            if (e.getTagName().equals("View") && viewId.equals(uuid(e, "Id"))) {
                return e;
            }
            if (e.getTagName().equals("Folder")) {
                Element found = findView(e, viewId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- small helpers, shared with VmsStandIn ----

    static boolean yes(String value) {
        return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }

    static String id(UUID id) {
        return id.toString().toUpperCase();
    }

    /** Escapes text for an XML attribute or element; line breaks survive as character references. */
    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    static UUID uuid(Element e, String attribute) {
        return UUID.fromString(e.getAttribute(attribute).trim());
    }

    static Element child(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Element required(Element parent, String tag) {
        Element e = child(parent, tag);
        if (e == null) {
            throw new IllegalArgumentException("Missing element " + tag);
        }
        return e;
    }

    /** Child elements with the given tag name, or all child elements when tag is null. */
    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** The attributes of the element's Properties child (empty map when it has none). */
    private static Map<String, String> properties(Element e) {
        return attributes(child(e, "Properties"));
    }

    /** The element's attributes (empty map for null). */
    private static Map<String, String> attributes(Element p) {
        Map<String, String> map = new LinkedHashMap<>();
        if (p != null) {
            NamedNodeMap attributes = p.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
        }
        return map;
    }
}
