package uk.co.norviria.updater

import kotlinx.coroutines.runBlocking

/**
 * Runs an install as an app does, in a JVM of its own, since a successful install ends the
 * process. Arguments: update URL, app name, current version. Exits 2 when the install fails.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val updater = AppUpdater(args[0], "", "")
    updater.checkForUpdate(args[1], args[2])
    // first throws if no release needs an update.
    val ud = updater.updateDetailsFlow.value!!.getOrThrow().first { it.requiresUpdate }
    val result = updater.installUpdate(ud) { done, total -> println("progress $done/$total") }
    println("failed: ${result.exceptionOrNull()}")
    // Reached only when the install fails; exit 2 fails the caller's exit-0 check.
    kotlin.system.exitProcess(2)
}
