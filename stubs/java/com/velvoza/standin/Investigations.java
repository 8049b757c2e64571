/*
 * The stand-in's investigations and exports (VmsStandIn hands it these commands; the wire protocol is
 * written at the top of VmsStandIn.java). An investigation is a span of cameras' recordings a user
 * had exported: StartExport makes one of a camera and a span, whose export then runs for EXPORT_MS
 * (State InProgress, StatusProgress 0..100 as it goes) and is then Done, with its export file: a ZIP
 * of JPEG frames of the recordings in the span, one every 10 s (at most MAX_FRAMES, rendered as the
 * playback frames are), served by GET /exports/{ExportId}.zip. The seeds come from the data file's
 * Investigations element (Investigation Id, Name, CreatedBy, Cameras: ids, comma-separated;
 * HoursAgo, Start, Length: the span starts Start seconds into the whole hour HoursAgo hours before
 * now and lasts Length seconds); they are done. Kept in memory; times are ms since the epoch.
 *
 *   GetInvestigations In Type: 00000000-0000-0000-0000-000000000000 = the user's own, A3B9C5FB-FAAD-
 *                  42C8-AB73-B79D6FFFDBC1 = every user's, or an investigation's id (that one; none
 *                  such: error -10). Items Type "Investigation": Id, Name, Properties CreatedBy, State
 *                  (InProgress | Done), StatusProgress, CreatedAt, ModifiedAt, StartTime, EndTime and,
 *                  once done, JpegExportId; children: its Camera items and, once done, its Export item
 *                  (Id the ExportId, Name the file's name, Properties Type Jpeg, Link the file's path,
 *                  Size in bytes).
 *   StartExport    In Name, CameraId, StartTime, EndTime. Out InvestigationId (the user's new
 *                  investigation of that camera and span). Errors, the codes the app knows: -1 no
 *                  name, no such camera or the span ends before it starts; -109 a span over an hour;
 *                  -105 the camera recorded nothing in the span.
 *   DeleteInvestigation In InvestigationId. Error -10: none such; -11: another user's.
 */
package com.velvoza.standin;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Investigations {
    static final UUID MINE = new UUID(0, 0);
    static final UUID EVERYONES = UUID.fromString("A3B9C5FB-FAAD-42C8-AB73-B79D6FFFDBC1");
    static final long EXPORT_MS = 5000;
    static final int MAX_FRAMES = 30;
    static final int ERR_NOT_CREATED = -1;
    static final int ERR_NOT_FOUND = -10;
    static final int ERR_NOT_YOURS = -11;
    static final int ERR_NO_RECORDINGS = -105;
    static final int ERR_TOO_LARGE = -109;
    private static final long HOUR = 3600_000L;

    static final class Investigation {
        UUID id = UUID.randomUUID();
        final UUID exportId = UUID.randomUUID();
        String name;
        String user;
        final List<VmsData.Camera> cameras = new ArrayList<>();
        long start;
        long end;
        long createdAt;
        byte[] file;    // the export's, made once it is done
    }

    private final VmsData data;
    private final Map<UUID, Investigation> all = new ConcurrentHashMap<>();

    Investigations(VmsData data, Element seeds) {
        this.data = data;
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        for (Element e : seeds == null ? List.<Element>of() : VmsData.children(seeds, "Investigation")) {
            Investigation i = new Investigation();
            i.id = VmsData.uuid(e, "Id");
            i.name = e.getAttribute("Name");
            i.user = e.getAttribute("CreatedBy");
            for (String id : e.getAttribute("Cameras").split(",")) {
                i.cameras.add(data.findCamera(UUID.fromString(id.trim())));
            }
            i.start = hour - Long.parseLong(e.getAttribute("HoursAgo")) * HOUR + 1000 * Long.parseLong(e.getAttribute("Start"));
            i.end = i.start + 1000 * Long.parseLong(e.getAttribute("Length"));
            i.createdAt = i.end;
            all.put(i.id, i);
        }
    }

    void register(Map<String, VmsStandIn.Handler> handlers) {
        handlers.put("GetInvestigations", this::getInvestigations);
        handlers.put("StartExport", this::startExport);
        handlers.put("DeleteInvestigation", this::deleteInvestigation);
    }

    /** The export file at the path (/exports/{ExportId}.zip), or null when there is none (yet). */
    byte[] file(String path) throws IOException {
        for (Investigation i : all.values()) {
            if (path.equalsIgnoreCase("/exports/" + i.exportId + ".zip")) {
                return exported(i);
            }
        }
        return null;
    }

    private void getInvestigations(VmsStandIn.Connection conn, Map<String, String> in, VmsStandIn.Reply out) throws IOException {
        UUID type = VmsStandIn.parseUuid(in.get("Type"));
        if (type != null && !MINE.equals(type) && !EVERYONES.equals(type) && !all.containsKey(type)) {
            out.error(ERR_NOT_FOUND, "Investigation not found");
            return;
        }
        for (Investigation i : all.values()) {
            if (EVERYONES.equals(type) || i.id.equals(type) || (MINE.equals(type) && i.user.equalsIgnoreCase(conn.user.name))) {
                out.items.add(toItem(i));
            }
        }
    }

    private void startExport(VmsStandIn.Connection conn, Map<String, String> in, VmsStandIn.Reply out) {
        Investigation i = new Investigation();
        i.name = in.getOrDefault("Name", "");
        i.user = conn.user.name;
        VmsData.Camera camera = data.findCamera(VmsStandIn.parseUuid(in.get("CameraId")));
        try {
            i.start = Long.parseLong(in.get("StartTime"));
            i.end = Long.parseLong(in.get("EndTime"));
        } catch (NumberFormatException e) {
            i.end = i.start;
        }
        if (i.name.isEmpty() || camera == null || i.end <= i.start) {
            out.error(ERR_NOT_CREATED, "The investigation could not be created");
        } else if (i.end - i.start > HOUR) {
            out.error(ERR_TOO_LARGE, "The export is too large");
        } else if (recorded(camera, i.start, i.end).isEmpty()) {
            out.error(ERR_NO_RECORDINGS, "No recordings in the span");
        } else {
            i.cameras.add(camera);
            i.createdAt = System.currentTimeMillis();
            all.put(i.id, i);
            out.params.put("InvestigationId", VmsData.id(i.id));
        }
    }

    private void deleteInvestigation(VmsStandIn.Connection conn, Map<String, String> in, VmsStandIn.Reply out) {
        UUID id = VmsStandIn.parseUuid(in.get("InvestigationId"));
        Investigation i = id == null ? null : all.get(id);
        if (i == null) {
            out.error(ERR_NOT_FOUND, "Investigation not found");
        } else if (!i.user.equalsIgnoreCase(conn.user.name)) {
            out.error(ERR_NOT_YOURS, "Another user's investigation");
        } else {
            all.remove(i.id);
        }
    }

    private VmsData.Item toItem(Investigation i) throws IOException {
        long elapsed = Math.min(System.currentTimeMillis() - i.createdAt, EXPORT_MS);
        boolean done = elapsed >= EXPORT_MS;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("CreatedBy", i.user);
        p.put("State", done ? "Done" : "InProgress");
        p.put("StatusProgress", Long.toString(elapsed * 100 / EXPORT_MS));
        p.put("CreatedAt", Long.toString(i.createdAt));
        p.put("ModifiedAt", Long.toString(i.createdAt + elapsed));
        p.put("StartTime", Long.toString(i.start));
        p.put("EndTime", Long.toString(i.end));
        if (done) {
            p.put("JpegExportId", VmsData.id(i.exportId));
        }
        VmsData.Item item = new VmsData.Item("Investigation", i.id, i.name, p);
        for (VmsData.Camera c : i.cameras) {
            item.add(new VmsData.Item("Camera", c.id, c.name, Map.of()));
        }
        if (done) {
            item.add(new VmsData.Item("Export", i.exportId, i.name + ".zip", Map.of("Type", "Jpeg",
                    "Link", "/exports/" + i.exportId + ".zip", "Size", Integer.toString(exported(i).length))));
        }
        return item;
    }

    /** The export's file, made when first asked for once the export is done; null before. */
    private byte[] exported(Investigation i) throws IOException {
        synchronized (i) {
            if (i.file == null && System.currentTimeMillis() - i.createdAt >= EXPORT_MS) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    int n = 0;
                    for (VmsData.Camera c : i.cameras) {
                        int[] region = {0, 0, c.srcWidth, c.srcHeight};
                        for (long t : recorded(c, i.start, i.end)) {
                            if (n++ < MAX_FRAMES) {
                                byte[] frame = VideoFrame.playback(i.exportId, c, n, region, 320, 320 * c.srcHeight / c.srcWidth,
                                        0.7f, t, false);
                                zip.putNextEntry(new ZipEntry(String.format("%s/%03d.jpg", c.name, n)));
                                zip.write(Arrays.copyOfRange(frame, VideoFrame.HEADER_SIZE + 52, frame.length));
                            }
                        }
                    }
                }
                i.file = bytes.toByteArray();
            }
            return i.file;
        }
    }

    /** The recorded moments of the camera in the span, 10 s apart. */
    private List<Long> recorded(VmsData.Camera c, long start, long end) {
        List<long[]> spans = data.sequences(c, false);
        List<Long> times = new ArrayList<>();
        for (long t = start; t <= end; t += 10_000) {
            if (VmsData.within(spans, t)) {
                times.add(t);
            }
        }
        return times;
    }
}
