/*
 * Fetches one server's configuration over HTTPS on a background thread and reports it through an
 * AddressBookCallback. startQuery returns at once and posts the result to a context's main thread.
 * queryServer blocks until the thread ends and gathers the result in a ServerQueryResult. run
 * builds an XML GetServerConfiguration request, posts it and reads the reply; parseResponse turns
 * the reply into a JSONObject, and handleResponse picks the error to report.
 */
package com.velvoza.mobile.addressbook;

import android.content.Context;
import android.os.Handler;

import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AddressBookService extends Thread {
    /**
     * Null means the callback is called directly on the worker thread instead of being posted to a
     * main looper.
     */
    private Context context = null;
    private String deviceId;
    private String serverId;
    private AddressBookCallback callback;
    /**
     * Addresses listed in the request; null, as set by the context constructor, sends an empty
     * endpoint list.
     */
    private Collection<ServerAddress> endpoints;

    // Parse variables
    private String elementText;
    /**
     * Keeps the latest start tag name between parser events, just as elementText keeps the latest
     * text event, so both outlive the tag they came from.
     */
    private String currentTag;

    /**
     * Used by startQuery: no endpoints are sent, and the context routes the callback to its main
     * looper.
     */
    private AddressBookService(Context context, String deviceId, String serverId, AddressBookCallback callback) {
        this.context = context;
        this.deviceId = deviceId;
        this.serverId = serverId;
        this.endpoints = null;
        this.callback = callback;
    }

    /**
     * Used by queryServer: context stays null, so the callback runs on the worker thread, and the
     * server's endpoints go into the request.
     */
    private AddressBookService(String deviceId, ServerInfo serverInfo, AddressBookCallback callback) {
        this.deviceId = deviceId;
        this.serverId = serverInfo.getServerId();
        this.endpoints = serverInfo.getEndpoints();
        this.callback = callback;
    }

    /**
     * Returns at once; the result arrives later on the main thread of the given context.
     */
    public static void startQuery(Context context, String deviceId, String serverId, AddressBookCallback callback) {
        AddressBookService service = new AddressBookService(context, deviceId, serverId, callback);
        service.start();
    }

    /**
     * The callback runs inside run on the worker thread, so the result is filled before join
     * returns, and join makes those writes visible here. If the caller is interrupted, join throws
     * while the query thread keeps running.
     */
    public static ServerQueryResult queryServer(String deviceId, ServerInfo serverInfo) throws InterruptedException {
        final ServerQueryResult result = new ServerQueryResult();
        Logger.logDebug("AddressBookService", "Start query for server " + serverInfo.getServerId());
        AddressBookService service = new AddressBookService(deviceId, serverInfo, new AddressBookCallback() {
            @Override
            public void onResult(JSONObject response, ErrorCode error) {
                result.setResponse(response);
                result.setError(error);
            }
        });
        service.start();
        service.join();
        return result;
    }

    /**
     * Pull-parses the reply into JSON: each ConnectionString attribute of any Properties element
     * goes into Connections, Param elements with two or more attributes become top-level keys, and
     * the text of Result and ErrorCode is stored under those names.
     */
    private JSONObject parseResponse(String responseString) throws IOException, JSONException, XmlPullParserException {
        XmlPullParserFactory pullParserFactory;
        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();

        parser.setInput(new StringReader(responseString));

        Logger.logDebug("AddressBookService", "Response: " + responseString);

        JSONObject responseNode = new JSONObject();
        JSONArray connections = new JSONArray();
        // The array is added first and filled in place, so Connections exists even when the reply
        // has no Properties elements.
        responseNode.put("Connections", connections);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){

            // currentTag keeps the name of the most recent start tag, so the tag branch below
            // acts on that name, not on the tag being closed; attributes exist only on start tags.
            if (eventType == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            }
            else if (eventType == XmlPullParser.TEXT) {
                elementText = parser.getText();
            }
            if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
                if (eventType == XmlPullParser.START_TAG && currentTag.compareToIgnoreCase("Properties") == 0) {
                    int attrCount = parser.getAttributeCount();
                    if (attrCount > 0) {
                        for (int i = 0; i < attrCount; i++) {
                            if (parser.getAttributeName(i).compareToIgnoreCase("ConnectionString") == 0) {
                                connections.put(parser.getAttributeValue(i));
                            }
                        }
                    }
                }

                else if (eventType == XmlPullParser.START_TAG && currentTag.compareToIgnoreCase("Param") == 0) {
                    int attrCount = parser.getAttributeCount();
                    // A Param with fewer than two attributes is skipped.
                    if (attrCount > 1) {
                        HashMap<String, String> hm = new HashMap<String, String>(2);
                        for (int i = 0; i < attrCount; i++) {
                            if (parser.getAttributeName(i).compareToIgnoreCase("Name") == 0) {
                                hm.put("Name", parser.getAttributeValue(i));
                            }
                            else if (parser.getAttributeName(i).compareToIgnoreCase("IsAlive") == 0) {
                                hm.put("Name", parser.getAttributeValue(i));
                            }
                            else if (parser.getAttributeName(i).compareToIgnoreCase("Value") == 0) {
                                // The greedy group removes everything up to the last "Mobile
                                // Server - " that has at least one character before it, e.g. "Site
                                // A Mobile Server - Lobby" becomes "Lobby"; a value starting with
                                // that text is unchanged.
                                hm.put("Value", parser.getAttributeValue(i).replaceFirst("(.+)Mobile Server - ", ""));
                            }
                        }
                        responseNode.put(hm.get("Name"), hm.get("Value"));
                    }
                }
                else if (currentTag.compareToIgnoreCase("Result") == 0) {
                    responseNode.put("Result", elementText);
                }
                else if (currentTag.compareToIgnoreCase("ErrorCode") == 0) {
                    responseNode.put("ErrorCode", elementText);
                }
            }

            eventType = parser.next();
        }
        return responseNode;
    }

    /**
     * With a context, the callback runs later on that context's main looper; without one it runs
     * at once on the calling thread.
     */
    private void notifyCallback(final JSONObject responseObject, final ErrorCode error) {
        if (this.context != null) {
            Handler mainHandler = new Handler(this.context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(responseObject, error);
                }
            });
        } else
            callback.onResult(responseObject, error);
    }

    /**
     * A Result of Error becomes an ErrorCode parsed from the ErrorCode text; any other Result
     * reports a null error. A missing key or a non-numeric code throws, and run then reports error
     * code 7.
     */
    private void handleResponse(String responseString) throws IOException, JSONException, XmlPullParserException {
        JSONObject responseObject = parseResponse(responseString);

        // Tag the response with the queried server id
        responseObject.put("UDN", serverId);

        // Handling error responses
        if (responseObject.getString("Result").compareToIgnoreCase("Error") == 0) {
            ErrorCode error = new ErrorCode(Integer.parseInt(responseObject.getString("ErrorCode")));
            notifyCallback(responseObject, error);
        }
        else {
            notifyCallback(responseObject, null);
        }
    }

    // Escapes a value for use inside an XML attribute
    private static String escapeXml(Object value) {
        // The ampersand goes first so entities added by later steps are not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;". String.valueOf turns null into the text "null".
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Each endpoint adds up to two Items, one for buildBaseUrl(true) and one for
     * buildBaseUrl(false), each only when that URL is non-null; they are nested inside the
     * command's folder item.
     */
    private String buildRequest() {
        String xml = "";
        if (endpoints != null) {
            for (ServerAddress serverAddress : endpoints) {
                if (serverAddress.buildBaseUrl(true) != null) {
                    xml += "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\">\n";
                    xml += "<Properties ConnectionString=\"" + escapeXml(serverAddress.buildBaseUrl(true)) + "\" EndpointType=\"AutomaticUrl\" />\n";
                    xml += "<Items />\n";
                    xml += "</Item>\n";
                }
                if (serverAddress.buildBaseUrl(false) != null) {
                    xml += "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\">\n";
                    xml += "<Properties ConnectionString=\"" + escapeXml(serverAddress.buildBaseUrl(false)) + "\" EndpointType=\"AutomaticUrl\" />\n";
                    xml += "<Items />\n";
                    xml += "</Item>\n";
                }
            }
        }
        String commandXml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n";
        commandXml += "<Communication xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n";
        commandXml += "<Command SequenceId=\"1\">\n";
        commandXml += "<Type>Request</Type>\n";
        commandXml += "<Name>GetServerConfiguration</Name>\n";
        commandXml += "<InputParams>";
        commandXml += "<Param Name=\"ServerId\" Value=\"" + escapeXml(serverId) + "\" />\n";
        commandXml += "<Param Name=\"DeviceId\" Value=\"" + escapeXml(deviceId) + "\" />\n";
        commandXml += "</InputParams>\n";
        commandXml += "<OutputParams />\n";
        commandXml += "<Items>\n";
        commandXml += "<Item Id=\"00000000-0000-0000-0000-000000000000\" Type=\"Endpoint\" Folder=\"Yes\">\n";
        commandXml += "<Properties />\n";
        commandXml += "<Items>\n";
        commandXml += xml;
        commandXml += "</Items>\n";
        commandXml += "</Item>\n";
        commandXml += "</Items>\n";
        commandXml += "<Result>OK</Result>\n";
        commandXml += "</Command>\n";
        commandXml += "</Communication>\n";
        return commandXml;
    }

    @Override
    public void run() {
        HttpsURLConnection urlConnection;
        String url;

        try {
            // The resource string is joined directly to the path, so it needs a trailing slash; a
            // non-HTTPS address fails the cast and is reported like any other error.
            url = MainApplication.getAppContext().getString(R.string.address_book_service_address) + "api/v1/GetServerConfiguration";
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            // Only connecting is limited to 10 seconds; with no read timeout set, a stalled reply
            // keeps the thread waiting.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            String postData = buildRequest();

            urlConnection.setRequestProperty("Content-type", "text/xml");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            try {
                wr.writeBytes(postData);
            } finally {
                wr.close();
            }

            StringBuilder result = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so the XML arrives as one joined string, which
                    // the pull parser accepts.
                    result.append(line);
                }
            } finally {
                reader.close();
            }
            handleResponse(result.toString());

        } catch (Exception e) {
            e.printStackTrace();
            notifyCallback(null, new ErrorCode(7));
        }
    }
}
