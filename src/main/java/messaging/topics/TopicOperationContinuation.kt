/*
 * Wraps one string value and an integer mode to serve several callbacks: a flag-gated event parse,
 * a thrown exception, a gradient error message, and a task continuation that queues a topic
 * request. The mode only picks the branch; the value passes through unchanged.
 */
package messaging.topics

import com.facebook.appevents.g_2
import com.facebook.internal.p_2
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.gson.i_2
import events.ParsedEvent
import factory.ValueFactory
import messages.MessageSupplier

class TopicOperationContinuation(val value: String, val mode: Int) : SuccessContinuation<Any?, Any?>, p_2, ValueFactory, MessageSupplier {
    override fun d(enabled: Boolean) {
        if (enabled) {
            try {
                // Any parse failure is swallowed, so a malformed value sends nothing.
                val evt = ParsedEvent(value)
                if (evt.firstValue != null && evt.secondValue != null) {
                    g_2.n0(evt.key, evt.toString())
                }
            } catch (_: Exception) {
            }
        }
    }

    override fun throwSyntaxError(): Any {
        return when (mode) {
            // Both branches throw with the value, so mode never changes the outcome.
            3 -> throw i_2(value)
            else -> throw i_2(value)
        }
    }

    override fun get(): Any {
        return when (mode) {
            // Only mode 5 yields the type message; every other mode yields the direction message.
            5 -> "Incorrect gradient type parameter - $value"
            else -> "Incorrect gradient direction parameter - $value"
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun then(obj: Any?): Task<Any?> {
        val topic = value
        when (mode) {
            // Mode 0 queues a request coded S, any other mode one coded U; processQueue runs after
            // enqueueing, and the enqueue task is returned.
            0 -> {
                val client = obj as TopicRequestClient
                return (client.enqueue(TopicRequest("S", topic)) as Task<Any?>).also {
                    client.processQueue()
                }
            }
            else -> {
                val client = obj as TopicRequestClient
                return (client.enqueue(TopicRequest("U", topic)) as Task<Any?>).also {
                    client.processQueue()
                }
            }
        }
    }
}
