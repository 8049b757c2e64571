/*
 * Access control part of the stand-in for the video-management server (see VmsStandIn.java for the
 * wire protocol and the other commands): the access control systems, their doors (state,
 * categories, commands, related cameras), the events with their categories, the access requests
 * and the cardholders of both, from the AccessControl section of the data file (stubs/vms-data.xml).
 * A door command changes the door's state, which is kept in memory.
 *
 * Commands (times are ms since the epoch; ids in properties are lower case, as the client's UUIDs
 * print them; an unknown DoorId or EventId: error 12):
 *   GetAccessControlDoors  Out AccessControlSystemsCount. Items: an AccessControlDoor per door, in
 *                  data file order: Id, Name, Properties AccessControlDoorName, AccessControlSystemName,
 *                  AccessControlSystemId, AccessControlDoorType; children (by Name)
 *                  AccessControlDoorCategories (an item per category), AccessControlCommands (an item
 *                  per command, Properties AccessControlCommandType RuleCommand, AccessControlCommandLabel,
 *                  AccessControlOperationalInstanceId = the door, AccessControlCommandTypeId) and
 *                  RelatedCameras (a Camera item per camera).
 *   GetAccessControlDoorDetails In DoorId. Items: that door alone.
 *   GetAccessControlDoorState In DoorId (SecurityToken ignored). Items: an AccessControlDoorStates
 *                  item, Properties AccessControlDoorStatesReceivedTime (when the state last changed);
 *                  its child AccessControlDoorStateNames holds an item per state, e.g. Closed, Locked.
 *   ExecuteAccessControlCommand In SystemId (the door's system, else error 12), OperationalInstanceId
 *                  (the door), CommandTypeId (one of the door's commands, else error 2): the door
 *                  takes the command's states, e.g. Unlock: Closed, Unlocked.
 *   GetAccessControlState Items: an AccessControlEventCategory per event category, Properties
 *                  AccessControlEventCategoryName.
 *   GetAccessControlEvents In Time (default now), Page (from 0), PageSize (default 30),
 *                  HiddenCategoryIds (comma-separated categories to leave out). Out
 *                  AccessControlEventsCount (the events at or before Time not left out),
 *                  AccessControlSystemsCount. Items: that page of them, newest first.
 *   GetAccessRequests Out AccessControlSystemsCount. Items: the access requests, newest first.
 *   GetAccessControlEventDetails In EventId (an event or access request). Items: it alone.
 *   An AccessControlEvent item (events and requests): Id, Name (its message), Properties Timestamp,
 *   Message, Source (the door's name), SourceId (the door), AccessControlDoorName,
 *   AccessControlSystemName, AccessControlSystemId, AccessControlReason; children RelatedCameras (the
 *   door's cameras), AccessControlCommands (empty) and, with a cardholder,
 *   AccessControlCredentialHolders: an item with Properties AccessControlCredentialHolderName,
 *   AccessControlCredentialHolderPictureData (Base64 PNG of the initials), and children
 *   AccessControlCredentialHolderRoles (an item per role) and AccessControlCredentialHolderProperties
 *   (an item per property, Properties AccessControlCredentialHolderPropertyName and ...Value).
 */
package com.velvoza.standin;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class AccessControl {

    private static final class Door {
        UUID id;
        String name;
        String type;
        Element system;
        final List<String> categories = new ArrayList<>();
        final List<Element> commands = new ArrayList<>();      // CommandType elements
        final List<VmsData.Camera> cameras = new ArrayList<>();
        List<String> states;        // changed by commands
        long stateTime;
    }

    private static final class Event {
        UUID id;
        long time;
        UUID category;          // null: an access request
        Door door;
        String message;
        String reason;
        Element cardholder;     // may be null
    }

    private final List<Element> systems;
    private final List<Element> categories;
    private final Map<UUID, Door> doors = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final List<Event> requests = new ArrayList<>();

    AccessControl(Element section, VmsData data) {
        systems = VmsData.children(section, "System");
        categories = VmsData.children(section, "Category");
        Map<String, Element> commandTypes = new LinkedHashMap<>();
        for (Element t : VmsData.children(section, "CommandType")) {
            commandTypes.put(t.getAttribute("Name"), t);
        }
        Map<String, Element> cardholders = new LinkedHashMap<>();
        for (Element c : VmsData.children(section, "Cardholder")) {
            cardholders.put(c.getAttribute("Name"), c);
        }
        long now = System.currentTimeMillis();
        for (Element e : VmsData.children(section, "Door")) {
            Door d = new Door();
            d.id = VmsData.uuid(e, "Id");
            d.name = e.getAttribute("Name");
            d.type = e.getAttribute("Type");
            d.system = find(systems, e.getAttribute("System"));
            for (String c : words(e.getAttribute("Categories"), ",")) {
                d.categories.add(c);
            }
            for (String c : words(e.getAttribute("Commands"), " ")) {
                d.commands.add(commandTypes.get(c));
            }
            for (String c : words(e.getAttribute("Cameras"), " ")) {
                d.cameras.add(data.cameras.get(UUID.fromString(c)));
            }
            d.states = words(e.getAttribute("State"), " ");
            d.stateTime = now;
            if (d.system == null || d.commands.contains(null) || d.cameras.contains(null)) {
                throw new IllegalArgumentException("Door " + d.name + " has an unknown System, Command or Camera");
            }
            doors.put(d.id, d);
        }
        for (Element e : VmsData.children(section, null)) {
            boolean request = e.getTagName().equals("Request");
            if (!request && !e.getTagName().equals("Event")) {
                continue;
            }
            int repeat = e.hasAttribute("Repeat") ? Integer.parseInt(e.getAttribute("Repeat")) : 1;
            for (int i = 0; i < repeat; i++) {
                Element category = find(categories, e.getAttribute("Category"));
                Event ev = new Event();
                ev.id = i == 0 ? VmsData.uuid(e, "Id") : UUID.nameUUIDFromBytes((e.getAttribute("Id") + "#" + i).getBytes());
                ev.time = now - 1000 * (Long.parseLong(e.getAttribute("Ago")) + i * (e.hasAttribute("Every") ? Long.parseLong(e.getAttribute("Every")) : 0));
                ev.category = request || category == null ? null : VmsData.uuid(category, "Id");
                ev.door = doors.get(UUID.fromString(e.getAttribute("Door")));
                ev.message = e.getAttribute("Message");
                ev.reason = e.getAttribute("Reason");
                ev.cardholder = e.hasAttribute("Cardholder") ? cardholders.get(e.getAttribute("Cardholder")) : null;
                if (ev.door == null || (!request && category == null) || (e.hasAttribute("Cardholder") && ev.cardholder == null)) {
                    throw new IllegalArgumentException("Event " + ev.message + " has an unknown Door, Category or Cardholder");
                }
                (request ? requests : events).add(ev);
            }
        }
        Comparator<Event> newestFirst = Comparator.comparingLong((Event ev) -> -ev.time).thenComparing(ev -> ev.id);
        events.sort(newestFirst);
        requests.sort(newestFirst);
    }

    void addTo(Map<String, VmsStandIn.Handler> handlers) {
        handlers.put("GetAccessControlDoors", (conn, in, out) -> {
            out.params.put("AccessControlSystemsCount", Integer.toString(systems.size()));
            for (Door d : doors.values()) {
                out.items.add(doorItem(d));
            }
        });
        handlers.put("GetAccessControlDoorDetails", (conn, in, out) -> {
            Door d = door(in.get("DoorId"), out);
            if (d != null) {
                out.items.add(doorItem(d));
            }
        });
        handlers.put("GetAccessControlDoorState", (conn, in, out) -> {
            Door d = door(in.get("DoorId"), out);
            if (d != null) {
                synchronized (d) {
                    VmsData.Item state = new VmsData.Item("AccessControlDoorStates", childId(d.id, "states"), "States",
                            Map.of("AccessControlDoorStatesReceivedTime", Long.toString(d.stateTime)));
                    out.items.add(state);
                    group(state, d.id, "AccessControlDoorStateNames", "AccessControlDoorState", d.states);
                }
            }
        });
        handlers.put("ExecuteAccessControlCommand", (conn, in, out) -> {
            Door d = door(in.get("OperationalInstanceId"), out);
            if (d == null) {
                return;
            }
            if (!d.system.getAttribute("Id").equalsIgnoreCase(in.getOrDefault("SystemId", ""))) {
                out.error(VmsStandIn.ERR_NOT_FOUND, "Item not found");
                return;
            }
            for (Element command : d.commands) {
                if (command.getAttribute("Id").equalsIgnoreCase(in.getOrDefault("CommandTypeId", ""))) {
                    synchronized (d) {
                        d.states = words(command.getAttribute("States"), " ");
                        d.stateTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
            out.error(VmsStandIn.ERR_BAD_INPUT, "Invalid input parameter CommandTypeId");
        });
        handlers.put("GetAccessControlState", (conn, in, out) -> {
            for (Element c : categories) {
                out.items.add(new VmsData.Item("AccessControlEventCategory", VmsData.uuid(c, "Id"), c.getAttribute("Name"),
                        Map.of("AccessControlEventCategoryName", c.getAttribute("Name"))));
            }
        });
        handlers.put("GetAccessControlEvents", (conn, in, out) -> {
            long time = (long) VmsStandIn.parseNumber(in.get("Time"), System.currentTimeMillis());
            int page = (int) VmsStandIn.parseNumber(in.get("Page"), 0);
            int size = (int) VmsStandIn.parseNumber(in.get("PageSize"), 30);
            Set<String> hidden = new HashSet<>();
            for (String id : words(in.get("HiddenCategoryIds"), ",")) {
                hidden.add(id.toUpperCase());
            }
            List<Event> found = new ArrayList<>();
            for (Event ev : events) {
                if (ev.time <= time && !hidden.contains(VmsData.id(ev.category))) {
                    found.add(ev);
                }
            }
            out.params.put("AccessControlEventsCount", Integer.toString(found.size()));
            out.params.put("AccessControlSystemsCount", Integer.toString(systems.size()));
            for (int i = Math.max(0, page * size); i < Math.min(found.size(), (page + 1) * size); i++) {
                out.items.add(eventItem(found.get(i)));
            }
        });
        handlers.put("GetAccessRequests", (conn, in, out) -> {
            out.params.put("AccessControlSystemsCount", Integer.toString(systems.size()));
            for (Event ev : requests) {
                out.items.add(eventItem(ev));
            }
        });
        handlers.put("GetAccessControlEventDetails", (conn, in, out) -> {
            for (Event ev : concat()) {
                if (VmsData.id(ev.id).equalsIgnoreCase(in.getOrDefault("EventId", ""))) {
                    out.items.add(eventItem(ev));
                    return;
                }
            }
            out.error(VmsStandIn.ERR_NOT_FOUND, "Item not found");
        });
    }

    private List<Event> concat() {
        List<Event> all = new ArrayList<>(requests);
        all.addAll(events);
        return all;
    }

    private Door door(String id, VmsStandIn.Reply out) {
        UUID doorId = VmsStandIn.parseUuid(id);
        Door d = doorId == null ? null : doors.get(doorId);
        if (d == null) {
            out.error(VmsStandIn.ERR_NOT_FOUND, "Item not found");
        }
        return d;
    }

    private VmsData.Item doorItem(Door d) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("AccessControlDoorName", d.name);
        properties.put("AccessControlSystemName", d.system.getAttribute("Name"));
        properties.put("AccessControlSystemId", d.system.getAttribute("Id").toLowerCase());
        properties.put("AccessControlDoorType", d.type);
        VmsData.Item door = new VmsData.Item("AccessControlDoor", d.id, d.name, properties);
        group(door, d.id, "AccessControlDoorCategories", "AccessControlDoorCategory", d.categories);
        VmsData.Item commands = group(door, d.id, "AccessControlCommands", null, List.of());
        for (Element c : d.commands) {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("AccessControlCommandType", "RuleCommand");
            p.put("AccessControlCommandLabel", c.getAttribute("Name"));
            p.put("AccessControlOperationalInstanceId", d.id.toString());
            p.put("AccessControlCommandTypeId", c.getAttribute("Id").toLowerCase());
            commands.add(new VmsData.Item("AccessControlCommand", childId(d.id, c.getAttribute("Name")), c.getAttribute("Name"), p));
        }
        door.add(cameras(d));
        return door;
    }

    private VmsData.Item eventItem(Event ev) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("Timestamp", Long.toString(ev.time));
        properties.put("Message", ev.message);
        properties.put("Source", ev.door.name);
        properties.put("SourceId", ev.door.id.toString());
        properties.put("AccessControlDoorName", ev.door.name);
        properties.put("AccessControlSystemName", ev.door.system.getAttribute("Name"));
        properties.put("AccessControlSystemId", ev.door.system.getAttribute("Id").toLowerCase());
        properties.put("AccessControlReason", ev.reason);
        VmsData.Item event = new VmsData.Item("AccessControlEvent", ev.id, ev.message, properties);
        event.add(cameras(ev.door));
        group(event, ev.id, "AccessControlCommands", null, List.of());
        if (ev.cardholder != null) {
            VmsData.Item holders = group(event, ev.id, "AccessControlCredentialHolders", null, List.of());
            holders.add(cardholder(ev.cardholder));
        }
        return event;
    }

    private static VmsData.Item cardholder(Element c) {
        String name = c.getAttribute("Name");
        StringBuilder initials = new StringBuilder();
        for (String word : name.split("\\s+")) {
            initials.append(word.isEmpty() ? "" : word.substring(0, 1));
        }
        String picture;
        try {
            picture = Base64.getEncoder().encodeToString(VideoFrame.renderPng(name.hashCode() & 0xFFFFFF,
                    new String[] {initials.toString()}, 64, 64));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        UUID id = VmsData.uuid(c, "Id");
        VmsData.Item holder = new VmsData.Item("AccessControlCredentialHolder", id, name,
                Map.of("AccessControlCredentialHolderName", name, "AccessControlCredentialHolderPictureData", picture));
        group(holder, id, "AccessControlCredentialHolderRoles", "AccessControlCredentialHolderRole", words(c.getAttribute("Roles"), ","));
        VmsData.Item properties = group(holder, id, "AccessControlCredentialHolderProperties", null, List.of());
        for (Element p : VmsData.children(c, "Property")) {
            properties.add(new VmsData.Item("AccessControlCredentialHolderProperty", childId(id, p.getAttribute("Name")),
                    p.getAttribute("Name"), Map.of("AccessControlCredentialHolderPropertyName", p.getAttribute("Name"),
                    "AccessControlCredentialHolderPropertyValue", p.getAttribute("Value"))));
        }
        return holder;
    }

    private static VmsData.Item cameras(Door d) {
        VmsData.Item group = new VmsData.Item("Group", childId(d.id, "RelatedCameras"), "RelatedCameras", Map.of());
        for (VmsData.Camera c : d.cameras) {
            group.add(new VmsData.Item("Camera", c.id, c.name, Map.of()));
        }
        return group;
    }

    /** A child group of the item, named name, with an item of the type for each name (none for a null type). */
    private static VmsData.Item group(VmsData.Item parent, UUID parentId, String name, String type, List<String> names) {
        VmsData.Item group = parent.add(new VmsData.Item("Group", childId(parentId, name), name, Map.of()));
        for (String n : names) {
            group.add(new VmsData.Item(type, childId(parentId, name + "/" + n), n, Map.of()));
        }
        return group;
    }

    private static UUID childId(UUID parent, String name) {
        return UUID.nameUUIDFromBytes((parent + "/" + name).getBytes());
    }

    private static Element find(List<Element> list, String name) {
        for (Element e : list) {
            if (e.getAttribute("Name").equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static List<String> words(String text, String separator) {
        List<String> words = new ArrayList<>();
        for (String w : text == null ? new String[0] : text.split(separator)) {
            if (!w.isBlank()) {
                words.add(w.trim());
            }
        }
        return words;
    }
}
