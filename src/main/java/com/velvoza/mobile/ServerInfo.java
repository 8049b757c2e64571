/*
 * Holds one stored server row and derives its addresses from the JSON connections column.
 * getEndpoints() merges the entered addresses and the parsed connection strings into ServerAddress
 * objects, getAddresses() turns these into ordered base URLs, and setAddress() picks one for the
 * session, filling host and port. Flags and notification flags are bit masks tested by hasFlag and
 * the push getters. The filter columns are JSON strings, turned on demand into AlarmFilter,
 * AcEventFilter or the list of hidden views. Equality and hashing use only the row id.
 */
package com.velvoza.mobile;

import com.velvoza.mipsdkmobile.callbacks.ConnectionCallback;
import com.velvoza.mobile.serverconfig.ServerConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A server of the list, as ServerStore keeps it. Flags: 1 save credentials, 2 push registered,
 * 4 HTTP, 8 demo, 16 demo over the secure port, 32 access control, 64 the favourite (default) server. The connections column is JSON:
 * [ [connection strings the server or the address book gave], [{ "ConnectionHost", "ConnectionPort",
 * "ConnectionSecurePort" } the addresses entered for it] ].
 */
public class ServerInfo {
    public static final int FLAG_FAVORITE = 64;

    private long id;
    private String name;
    private String description;
    private String userName;
    private String password;
    private int flags;
    private String filters;
    private String serverId;
    private String connections;
    private String alarmFilters;
    private String acFilters;
    private int notificationsFlags;
    private String assignedToRecent;

    // the address chosen for this session
    private String address;
    /**
     * Filled only by setAddress(); it is null, and port is -1, until then or after a URL that does
     * not parse.
     */
    private String host;
    private int port = -1;

    public ServerInfo(long id, String name, String description, String userName, String password, int flags, String filters,
                      String serverId, String connections, String alarmFilters, String acFilters, int notificationsFlags,
                      String assignedToRecent) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.userName = userName;
        this.password = password;
        this.flags = flags;
        this.filters = filters;
        this.serverId = serverId;
        // A null column becomes "[[],[]]", so connectionPart() finds both parts.
        this.connections = connections != null ? connections : formatConnections(new ArrayList<>());
        this.alarmFilters = alarmFilters;
        this.acFilters = acFilters;
        this.notificationsFlags = notificationsFlags;
        this.assignedToRecent = assignedToRecent;
    }

    /** A server found on the network, not stored yet: its notifications on, as the demo server's. */
    public ServerInfo(String serverId, String name, String description, List<String> urls) {
        // Gives id 0, no credentials, flags 4 and notification flags 1, so isPushEnabled() is
        // true; since equals() compares ids, all such unsaved servers are equal to each other.
        this(0, name, description, "", "", 4, "", serverId, formatConnections(urls), "", "", 1, "");
    }

    public static String formatConnections(List<String> urls) {
        // Produces [[url, ...],[]]: the given strings in part 0 and no entered addresses in part
        // 1.
        return new JSONArray().put(new JSONArray(urls)).put(new JSONArray()).toString();
    }

    /** Connection strings ("http://host:port/") grouped into one address a host. */
    public static ArrayList<ServerAddress> parseAddresses(ArrayList<String> urls) {
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        for (String s : urls) {
            try {
                // Strings without a known protocol throw MalformedURLException and are skipped by
                // the catch below without being reported.
                URL url = new URL(s);
                boolean secure = "https".equalsIgnoreCase(url.getProtocol());
                // A URL without a port takes its scheme's default, 80 for http and 443 for https.
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                ServerAddress address = null;
                // Hosts match case-insensitively, and only one address per host is ever added, so
                // at most one can match.
                for (ServerAddress a : addresses) {
                    if (a.getHost().equalsIgnoreCase(url.getHost())) {
                        address = a;
                    }
                }
                if (address == null) {
                    address = new ServerAddress(url.getHost(), -1, -1);
                    addresses.add(address);
                }
                if (secure) {
                    address.setHttpsPort(port);
                } else {
                    address.setHttpPort(port);
                }
            } catch (MalformedURLException e) {
                // not an address
            }
        }
        return addresses;
    }

    private JSONArray connectionPart(int index) {
        try {
            // Malformed JSON, an index past the end and a non-array element all give an empty
            // array, so callers always get an array to read.
            return new JSONArray(connections).getJSONArray(index);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Every address of the server, entered ones first. */
    public Collection<ServerAddress> getEndpoints() {
        ArrayList<ServerAddress> endpoints = new ArrayList<>();
        JSONArray entered = connectionPart(1);
        for (int i = 0; i < entered.length(); i++) {
            JSONObject a = entered.optJSONObject(i);
            if (a != null) {
                // Ports are stored as strings; a missing one becomes -1, and one that is not a
                // number ends the call with NumberFormatException.
                endpoints.add(new ServerAddress(a.optString("ConnectionHost"), Integer.parseInt(a.optString("ConnectionPort", "-1")),
                        Integer.parseInt(a.optString("ConnectionSecurePort", "-1"))));
            }
        }
        JSONArray given = connectionPart(0);
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 0; i < given.length(); i++) {
            urls.add(given.optString(i));
        }
        // Given addresses come after the entered ones; a host listed in both appears twice here,
        // and the set in getAddresses() drops the repeated URLs.
        endpoints.addAll(parseAddresses(urls));
        return endpoints;
    }

    /** The base URLs to try, secure ones first. */
    public Collection<String> getAddresses() {
        // LinkedHashSet keeps first-seen order and drops duplicate URLs.
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        for (ServerAddress a : getEndpoints()) {
            // Secure comes first only within each endpoint: the overall order goes endpoint by
            // endpoint, and a null from buildBaseUrl skips that scheme.
            for (boolean secure : new boolean[]{true, false}) {
                String url = a.buildBaseUrl(secure);
                if (url != null) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /** Replaces the entered addresses. */
    public void setAddresses(ArrayList<ServerAddress> addresses) {
        JSONArray entered = new JSONArray();
        for (ServerAddress a : addresses) {
            try {
                entered.put(new JSONObject().put("ConnectionHost", a.getHost())
                        .put("ConnectionPort", String.valueOf(a.getHttpPort()))
                        .put("ConnectionSecurePort", String.valueOf(a.getHttpsPort())));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        // Part 0, the given strings, is carried over unchanged; only part 1 is rebuilt.
        connections = new JSONArray().put(connectionPart(0)).put(entered).toString();
    }

    /** Chooses the address of this session, a base URL of {@link #getAddresses()}. */
    public void setAddress(String url) {
        // The string is kept even when it does not parse; in that case host becomes null and port
        // -1.
        address = url;
        try {
            URL u = new URL(url);
            host = u.getHost();
            port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
        } catch (MalformedURLException e) {
            host = null;
            port = -1;
        }
    }

    /** Checks the chosen address before the session uses it. */
    public void prepareConnection() throws MalformedURLException {
        // Throws MalformedURLException for an address that does not parse, the same check that
        // setAddress() made without failing.
        new URL(address);
    }

    public String getServerUrl() {
        return address;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return address != null && address.startsWith("https");
    }

    // Addresses that the server reports replace the stored ones, except for the built-in demo server.
    public boolean isAddressUpdatable() {
        return !isDemoServer();
    }

    public boolean isAddressBookServer() {
        return serverId != null && !serverId.isEmpty() && !isDemoServer();
    }

    public boolean hasFlag(int flag) {
        // Every bit of the mask must be set: with flags 1, hasFlag(3) is false.
        return (flags & flag) == flag;
    }

    public void setFlag(int flag, boolean set) {
        // OR sets and AND-NOT clears the given bits and leaves the others: flags 65 with
        // setFlag(1, false) gives 64.
        flags = set ? flags | flag : flags & ~flag;
    }

    public boolean isFavorite() {
        return hasFlag(FLAG_FAVORITE);
    }

    public boolean isDemoServer() {
        return hasFlag(8);
    }

    public boolean isPushEnabled() {
        // Only bit 1 counts here, while hasPushNotificationsRegistration() accepts either bit:
        // notification flags 2 gives false here and true there.
        return (notificationsFlags & 1) != 0;
    }

    /** Notifications are on for this server (the bits ServerStore.queryUdnsWithNotifications counts); flag 2 marks its registration at the push service. */
    public boolean hasPushNotificationsRegistration() {
        return (notificationsFlags & 3) != 0;
    }

    public boolean hasCredentials() {
        return userName != null && !userName.isEmpty();
    }

    /** No token is stored for a server: logins use its credentials. */
    public boolean hasToken() {
        return false;
    }

    /** A server listed with its addresses can be connected to. */
    public boolean isActive() {
        // Parses the connections JSON on each call; true as soon as any endpoint yields a base
        // URL.
        return !getAddresses().isEmpty();
    }

    /** Credentials kept for a server that is not to remember them are dropped. */
    public boolean needsMigration() {
        return hasCredentials() && !hasFlag(1);
    }

    public void migrateCredentials() {
        // Leaves the flags as they were; afterwards hasCredentials(), and so needsMigration(), is
        // false.
        userName = "";
        password = "";
    }

    public void saveCredentials(String userName, String password, boolean remember) {
        this.userName = userName;
        this.password = password;
        // Bit 1 follows remember, so needsMigration() stays false for credentials saved with
        // remember set.
        setFlag(1, remember);
    }

    /** Tells the callback whether this server's connection is up or stopped. */
    public void connect(ConnectionCallback callback) {
        // Answers at once from ConnectionManager's state for this id, calling exactly one of the
        // two callbacks; it starts no connection.
        if (ConnectionManager.isConnected(id)) {
            callback.onConnected();
        } else {
            callback.onConnectionStopped();
        }
    }

    /** Probes /Configuration on each base URL (without its trailing "/", as the paths it answers start with one). */
    public ServerConfiguration fetchServerConfiguration() {
        ArrayList<String> urls = new ArrayList<>();
        for (String url : getAddresses()) {
            urls.add(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        }
        return ServerConfiguration.discoverServer(urls);
    }

    public boolean equalsConfig(ServerInfo other) {
        // Compares the stored columns but not the id, filters or notification flags, so two rows
        // with different ids can match here while equals() tells them apart.
        return other != null && name.equals(other.name) && description.equals(other.description)
                && userName.equals(other.userName) && password.equals(other.password) && flags == other.flags
                && connections.equals(other.connections);
    }

    public AlarmFilter getAlarmFilter() {
        // A new filter is parsed from the column on each call; changes to it reach the column only
        // through setAlarmFilter().
        return new AlarmFilter(alarmFilters);
    }

    public void setAlarmFilter(AlarmFilter filter) {
        alarmFilters = filter.toJson();
    }

    public AcEventFilter getAcEventFilter() {
        return new AcEventFilter(acFilters);
    }

    public void setAcEventFilter(AcEventFilter filter) {
        acFilters = filter.toJson();
    }

    public String getSmallLogoFileName() {
        return serverId + "_small.png";
    }

    public String getLargeLogoFileName() {
        return serverId + "_large.png";
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getFlags() {
        return flags;
    }

    public String getFilters() {
        return filters;
    }

    /** The views hidden from the lists are kept in the filters, as a JSON array of their ids. */
    public void setDisabledViews(ArrayList<String> viewIds) {
        // Replaces the whole list; an empty list stores "[]".
        filters = new JSONArray(viewIds).toString();
    }

    public boolean isViewEnabled(String viewId) {
        try {
            // A null or empty column counts as no hidden views, and a column that is not a JSON
            // array leaves every view enabled.
            JSONArray disabled = new JSONArray(filters == null || filters.isEmpty() ? "[]" : filters);
            for (int i = 0; i < disabled.length(); i++) {
                if (disabled.getString(i).equals(viewId)) {
                    return false;
                }
            }
        } catch (JSONException e) {
            return true;
        }
        return true;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getConnections() {
        return connections;
    }

    public void setConnections(String connections) {
        this.connections = connections;
    }

    public String getAlarmFilters() {
        return alarmFilters;
    }

    public String getAcFilters() {
        return acFilters;
    }

    public int getNotificationsFlags() {
        return notificationsFlags;
    }

    public String getAssignedToRecent() {
        return assignedToRecent;
    }

    public void setAssignedToRecent(String assignedToRecent) {
        this.assignedToRecent = assignedToRecent;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts, so an edited copy equals its stored row, and hashCode() follows the
        // same id.
        return other instanceof ServerInfo && ((ServerInfo) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        // Parses the connections column on every call, as getAddresses() does.
        return name + " " + getAddresses();
    }
}
