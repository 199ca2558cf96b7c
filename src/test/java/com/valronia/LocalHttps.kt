/*
 * Starts an HTTPS server on the loopback address at a free port, and the test JVM's TLS clients
 * accept its certificate. It loads the key store named by the javax.net.ssl trust store
 * properties, with that store's password, and uses it as the server's key material. Every path is
 * served by handler, which by default answers 204 with no body. The server is already started when
 * it is returned.
 */
package com.valronia

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * An HTTPS server on 127.0.0.1 whose certificate the test JVM trusts: its key is the one in the
 * trust store that surefire names (src/test/resources/localhost.p12).
 */
fun localHttpsServer(handler: HttpHandler = HttpHandler { it.sendResponseHeaders(204, -1); it.close() }): HttpsServer {
    // Both trust store properties must be set, or the calls here throw before any server exists.
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply {
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
    }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    // Port 0 lets the system choose a free port; read it from the returned server's address.
    return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext("/", handler)
        start()
    }
}
