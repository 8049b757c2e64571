/*
 * Holds server settings read from a JSON configuration document and finds a reachable server among
 * several candidate addresses. discoverServer probes every address in parallel; each thread
 * fetches the configuration path and passes the text to parseConfiguration, which trims it with
 * extractJsonObject before reading optional keys. The first thread to get a response claims the
 * result and wakes the caller, which waits on a shared lock for about five seconds at most. A
 * connection that fails only on its certificate is kept as a fallback marked invalid, and it is
 * used when no configuration was parsed.
 */
package com.velvoza.mobile.serverconfig

import com.velvoza.mipsdkmobile.Logger
import com.velvoza.mipsdkmobile.communication.Transport
import com.velvoza.mobile.connection.ConnectionHelper
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONException
import org.json.JSONObject

class ServerConfiguration internal constructor() {
    /**
     * Only discoverServer sets this, to the candidate address that produced the configuration;
     * parseConfiguration never does.
     */
    var serverAddress: String? = null
        private set
    private var version: String? = null
    var basicUserManagementEnabled = false
        private set
    /**
     * True only when the JSON contained BasicUserManagementEnabled, which tells a false value
     * apart from a missing key.
     */
    private var basicUserManagementKnown = false
        private set
    private var footages = false
    private var collectUsageData = false
    private var communicationChannel: String? = null
    private var videoChannel: String? = null
    private var audioChannel: String? = null
    var changePasswordRelativePath: String? = null
        private set
    /**
     * Stays true for parsed configurations. Only the certificate-error fallback sets it false.
     */
    var certificateValid = true
        private set

    companion object {
        @JvmStatic
        fun discoverServer(connections: MutableCollection<String>): ServerConfiguration? {
            if (connections.isEmpty()) {
                return null
            }
            val asyncWorkCompleted = AtomicBoolean(false)
            var finishedAsyncWork = false
            val lock = Object()
            // [0] holds the first parsed configuration, [1] a fallback for a connection with a certificate error
            val serverConfigurations = arrayOfNulls<ServerConfiguration>(2)
            // Counts finished attempts, successful reads and failures alike, so the failure path
            // can tell when the last attempt has ended.
            val noResultCompleted = AtomicInteger()
            for (connection in connections) {
                Thread {
                    var transport: Transport? = null
                    try {
                        transport = ConnectionHelper.createConnection("$connection/Configuration", 0)
                        if (transport != null) {
                            transport.setContentTypeCheck(false)
                            val configuration = ConnectionHelper.readStreamAsString(transport.inputStream)
                            noResultCompleted.incrementAndGet()
                            // A null read is counted but neither claims the result nor wakes the
                            // caller. After a claim, later responses are ignored. If parsing
                            // fails, slot 0 stays null and discovery still ends, which leaves only
                            // the fallback.
                            if (configuration != null && !asyncWorkCompleted.get()) {
                                asyncWorkCompleted.set(true)
                                Logger.logDebug("ServerConfiguration", "Successful connection: $connection")
                                val serverConfiguration = parseConfiguration(configuration)
                                serverConfigurations[0] = serverConfiguration
                                serverConfiguration?.serverAddress = connection
                                finishedAsyncWork = true
                                synchronized(lock) { lock.notifyAll() }
                            }
                        }
                    } catch (ex: Exception) {
                        // Only these TLS and certificate failures create a fallback, which holds
                        // just the address and certificateValid false. Other exceptions are only
                        // counted.
                        if (ex is SSLHandshakeException || ex is CertificateNotYetValidException || ex is CertificateExpiredException || ex is CertificateException || ex is SSLPeerUnverifiedException) {
                            Logger.logDebug("ServerConfiguration", "Certificate error with successful connection: $connection")
                            val serverConfiguration = ServerConfiguration()
                            serverConfiguration.serverAddress = connection
                            serverConfiguration.certificateValid = false
                            serverConfigurations[1] = serverConfiguration
                        }
                        // A failure wakes the caller early only when no success was claimed and it
                        // was the last attempt to finish.
                        if (!asyncWorkCompleted.get() && noResultCompleted.incrementAndGet() == connections.size) {
                            finishedAsyncWork = true
                            synchronized(lock) { lock.notifyAll() }
                        }
                    } finally {
                        transport?.discard();
                    }
                }.start()
            }

            synchronized(lock) {
                val start = System.currentTimeMillis()
                // The flag is rechecked after every wake-up, and the total wait is bounded by 5000
                // ms from start. An interrupt ends the wait at once and returns whatever slots are
                // filled.
                while (!finishedAsyncWork && System.currentTimeMillis() - start <= 5000) {
                    try {
                        (lock as Object).wait(5000)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
            }
            // The fallback is returned only when no configuration was parsed. With neither, the
            // result is null.
            if (serverConfigurations[0] == null && serverConfigurations[1] != null) {
                serverConfigurations[0] = serverConfigurations[1]
            }
            return serverConfigurations[0]
        }

        fun parseConfiguration(configurationString: String?): ServerConfiguration? {
            // Null or empty text gives null. So does text that is not valid JSON, or a key whose
            // value has the wrong type, because the JSONException discards the whole
            // configuration.
            if (configurationString.isNullOrEmpty())
                return null
            val configuration = ServerConfiguration()
            try {
                val json = JSONObject(extractJsonObject(configurationString))
                // Every key is optional, so a missing key leaves the field at its default. Key
                // strings are matched exactly as written here.
                if (json.has("BasicUserManagementEnabled")) {
                    configuration.basicUserManagementKnown = true
                    configuration.basicUserManagementEnabled = json
                            .getBoolean("BasicUserManagementEnabled")
                }
                if (json.has("ChangePasswordRelativePath")) {
                    configuration.changePasswordRelativePath = json.getString("ChangePasswordRelativePath")
                }
                if (json.has("CollectUsageData")) {
                    configuration.collectUsageData = json.getBoolean("CollectUsageData")
                }
                if (json.has("Version")) {
                    configuration.version = json.getString("Version")
                }
                if (json.has("Footages")) {
                    configuration.footages = json.getBoolean("Footages")
                }
                if (json.has("CommunicationChanel")) {
                    configuration.communicationChannel = json.getString("CommunicationChanel")
                }
                if (json.has("VideoChanel")) {
                    configuration.videoChannel = json.getString("VideoChanel")
                }
                if (json.has("AudioChannel")) {
                    configuration.audioChannel = json.getString("AudioChannel")
                }
                return configuration
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Extracts the part between the first '{' and the last '}' so that
         * surrounding non-JSON data is ignored.
         */
        private fun extractJsonObject(configurationData: String): String {
            // Example: "x{\"Version\":\"1\"}y" becomes "{\"Version\":\"1\"}". With no '{' the
            // start is index 0, and with no '}' the text runs to its end.
            if (configurationData.startsWith("{") && configurationData.endsWith("}")) {
                return configurationData;
            }
            var indexStart = configurationData.indexOf("{");
            if (indexStart == -1) {
                indexStart = 0;
            }
            var indexEnd = configurationData.lastIndexOf("}");
            if (indexEnd == -1) {
                indexEnd = configurationData.length - 1;
            }
            return configurationData.substring(indexStart, indexEnd + 1);
        }
    }

}
