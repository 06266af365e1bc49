import kotlinx.coroutines.runBlocking
import unnamed.KeycloakOAuthClient
import unnamed.OAuthConfig
import uk.co.norviria.updater.AppUpdater
import kotlin.system.exitProcess

/**
 * What an app does with the library: sign in, take the back-channel logout, refresh, sign out,
 * then check for an update and install it. Arguments: Keycloak URL, update server URL, app name,
 * the app's version.
 */
fun main(args: Array<String>): Unit = runBlocking {
    // 8765 is the local port Keycloak redirects back to after sign-in.
    val client = KeycloakOAuthClient(OAuthConfig(args[0], "norviria", "desktop-app", 8765))
    val login = client.login()
    println("Signed in: ${login.name} <${login.email}>")
    // Listen before logout, because ending the session makes Keycloak post the back-channel
    // logout.
    client.startBackchannelLogout { sid -> println("Back-channel logout of session $sid") }
    val refreshed = client.refreshToken(login.token!!.refreshToken)
    println("Refreshed: ${refreshed?.validationResult?.isValid}")
    // refreshToken gives null once the refresh is refused, so fall back to the sign-in's id token.
    client.logout((refreshed ?: login).token!!.idToken)
    client.stopBackchannelLogout()

    // The signed-exe test passes the expected signer name and thumbprint where these strings are
    // empty.
    val updater = AppUpdater(args[1], "", "")
    updater.checkForUpdate(args[2], args[3])
    // getOrThrow rethrows a failed check, such as an unknown app.
    val updates = updater.updateDetailsFlow.value!!.getOrThrow()
    updates.forEach { println("Update ${it.latestVersion} (${it.userTrack}, mandatory ${it.mandatory}): ${it.releaseNotes}") }
    // first throws when the list is empty, which is what an up-to-date version gives.
    val update = updates.first { it.requiresUpdate }
    val result = updater.installUpdate(update) { done, total -> println("Downloaded $done of $total bytes") }
    // A successful install ends the process; only a failure comes back here.
    println("Install failed: ${result.exceptionOrNull()?.message}")
    exitProcess(1)
}
