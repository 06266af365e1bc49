/*
 * Suspends until the callback handler posts the next authorization result to the shared channel,
 * then returns it.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

class ChannelResultReceiver(private val channel: Channel<Result<String>>) {
    suspend fun receiveResult(scope: CoroutineScope): Result<String> {
        return channel.receive()
    }
}
