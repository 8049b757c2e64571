/*
 * Holds a server host with its HTTP and HTTPS ports and builds a base URL for either scheme.
 */
package com.velvoza.mobile;

public class ServerAddress {

    private String host = null;

    private int httpPort = -1;

    private int httpsPort = -1;

    public ServerAddress(String host, int httpPort, int httpsPort) {
        this.host = host;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public String getHost() {
        return host;
    }

    public void setHttpPort(int port) {
        httpPort = port;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int port) {
        httpsPort = port;
    }

    public String buildBaseUrl(Boolean secure) {
        String baseUrl = null;
        if (secure) {
            if (httpsPort > 0 && httpsPort <= 65535) {
                baseUrl = "https://" + host + ":" + httpsPort + "/";
            }
        } else {
            if (httpPort > 0 && httpPort <= 65535) {
                baseUrl = "http://" + host + ":" + httpPort + "/";
            }
        }
        return baseUrl;
    }

    @Override
    public String toString() {
        if (host != null) {
            return host;
        }
        return "(null)";
    }


}
