package uk.co.norviria.common.log

import co.touchlab.kermit.Logger
import co.touchlab.kermit.mutableLoggerConfigInit
import co.touchlab.kermit.platformLogWriter

/**
 * The shared log: Kermit's Logger with the short names the app's code calls.
 */
object Log : Logger(mutableLoggerConfigInit(listOf(platformLogWriter())), "Norviria") {
    fun info(msg: String) = i(msg)

    fun debug(msg: String) = d(msg)

    /**
     * Kermit takes the message first and the throwable second; this swaps them.
     */
    fun error(throwable: Throwable, msg: String) = e(msg, throwable)
}
