import java.net.ServerSocket

/** A local port that is free now. */
fun freePort(): Int = ServerSocket(0).use { it.localPort }
