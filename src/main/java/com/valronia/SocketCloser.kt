package com.valronia

import java.net.Socket
import kotlinx.coroutines.CoroutineScope

/** Closes [socket] when invoked, ignoring any failure while closing. */
internal fun SocketCloser(scope: CoroutineScope, socket: Socket) = object : (Throwable?) -> Unit {
    // Fits the (Throwable?) -> Unit handler shape; cause is not inspected.
    override fun invoke(cause: Throwable?) {
        try { socket.close() } catch (_: Throwable) {}
    }
}
