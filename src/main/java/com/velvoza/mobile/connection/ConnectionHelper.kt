/*
 * Static helpers for building HTTP transports and handling URLs. createConnection parses the
 * address and uses isSecureUrl to choose between HttpsTransport and HttpTransport. It returns null
 * on empty input or any caught failure, logging the failure. withDefaultPort and hasExplicitPort
 * rewrite or inspect the port, and readStreamAsString drains a stream into memory. Every helper
 * parses through java.net.URL, so a bad address surfaces as MalformedURLException.
 */
package com.velvoza.mobile.connection

import com.velvoza.mipsdkmobile.Logger
import com.velvoza.mipsdkmobile.communication.HttpTransport
import com.velvoza.mipsdkmobile.communication.HttpsTransport
import com.velvoza.mipsdkmobile.communication.Transport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL

class ConnectionHelper {

    companion object {

        @JvmStatic
        fun createConnection(address: String?, timeout: Int): Transport? {

            // A null or empty address returns null without logging anything.
            if (!address.isNullOrEmpty()) {
                try {
                    // A missing or unknown protocol raises MalformedURLException, caught below;
                    // the address is parsed a second time inside isSecureUrl.
                    val url = URL(address)

                    return if (isSecureUrl(address)) {
                        HttpsTransport(url, timeout)
                    } else HttpTransport<HttpURLConnection>(url, timeout)

                } catch (e: SocketTimeoutException) {
                    // SocketTimeoutException and MalformedURLException are both IOException
                    // subclasses, so the narrower clauses must come before the IOException one;
                    // each failure is logged and falls through to null.
                    Logger.logError("ConnectionHelper", "SocketTimeoutException has occurred while creating connection!\n ${e.message}")
                } catch (e: InterruptedIOException) {
                    Logger.logError("ConnectionHelper", "InterruptedIOException has occurred while creating connection!\n ${e.message}")
                } catch (e: MalformedURLException) {
                    Logger.logError("ConnectionHelper", "MalformedURLException has occurred while creating connection!\n ${e.message}")
                } catch (e: IOException) {
                    Logger.logError("ConnectionHelper", "IOException has occurred while creating connection!\n ${e.message}")
                }

            }

            return null
        }

        @JvmStatic
        @Throws(MalformedURLException::class)
        fun isSecureUrl(vAddress: String): Boolean {
            val protocol = URL(vAddress)
            // The comparison ignores case, and any other protocol, http included, counts as not
            // secure.
            return protocol.protocol.equals("https", true)
        }

        @JvmStatic
        @Throws(MalformedURLException::class)
        fun withDefaultPort(vAddress: String): String {
            val url = URL(vAddress)

            with(if (isSecureUrl(vAddress)) {
                URL(url.protocol, url.host, 443, url.file)
            } else {
                URL(url.protocol, url.host, 80, url.file)
            }) {
                return toString()
            }
        }

        @JvmStatic
        @Throws(MalformedURLException::class)
        fun hasExplicitPort(vAddress: String): Boolean {
            val url = URL(vAddress)
            return url.port != -1
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readStreamAsString(vInputStream: InputStream?): String? {
            // A null stream gives null; the stream is read to its end but is not closed here, so
            // closing it stays with the caller.
            val bytes = readBytes(vInputStream) ?: return null

            // ByteArrayOutputStream.toString decodes the collected bytes with the platform's
            // default charset.
            return bytes.toString()
        }

        @Throws(IOException::class)
        private fun readBytes(vInputStream: InputStream?): ByteArrayOutputStream? {
            vInputStream ?: return null

            return ByteArrayOutputStream().apply {

                val data = ByteArray(1024)

                while (true) {

                    // read blocks until data arrives and returns up to 1024 bytes per pass, or -1
                    // at end of stream, so memory use grows with the whole response.
                    val bytesReadCount = vInputStream.read(data)

                    if (bytesReadCount == -1) {
                        break
                    }

                    write(data, 0, bytesReadCount)
                }
            }
        }
    }
}
