/*
 * Asks the update endpoint for an app what updates exist for its current version, and decodes the
 * reply into one UpdateDetails or a list of them. Both methods run the same steps: build a path
 * from the app name, send a GET with the version as a query parameter, check the status, then
 * decode the body.
 */
package uk.co.norviria.updater

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import uk.co.norviria.common.log.Log

/**
 * Wraps the update endpoints so that callers get a Result instead of an exception; a cancellation
 * is rethrown. The path is relative, so the HttpClient must already have a base URL.
 */
class UpdaterApi(private val httpClient: HttpClient) {

    suspend fun checkForUpdate(
        appName : String,
        version: String
    ): Result<UpdateDetails> {
        try {
            // For example, appName "foo" gives the relative path "foo_update".
            val url = "${appName}_update"
            val response = httpClient.prepareGet(url) {
                parameter("version", version)
            }.execute()
            if (!response.status.isSuccess()) {
                val msg = "Failed to getUpdate detail ${response.status}"
                Log.w( msg)
                return Result.failure(Exception(msg))
            }
            // body() decodes the response into UpdateDetails, and if that decoding throws, the
            // error is caught by the generic catch below.
            return Result.success(response.body())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Failed to getUpdate detail", e)
            return Result.failure(e)
        }
    }

    suspend fun checkForUpdates(
        appName : String,
        version: String
    ): Result<List<UpdateDetails>> {
        try {
            // For example, appName "foo" gives "foo_updates", which is decoded as a list.
            val url = "${appName}_updates"
            val response = httpClient.prepareGet(url) {
                parameter("version", version)
            }.execute()
            if (!response.status.isSuccess()) {
                val msg = "Failed to getUpdate details ${response.status}"
                Log.w( msg)
                return Result.failure(Exception(msg))
            }
            return Result.success(response.body())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Failed to getUpdate details", e)
            return Result.failure(e)
        }
    }
}
