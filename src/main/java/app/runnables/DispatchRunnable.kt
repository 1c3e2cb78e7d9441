/*
 * Holds one deferred call as a Runnable: kind picks the branch in run, where commandPrefix and
 * argument are cast to that branch's types, so a wrong pairing fails only when run executes. Kinds
 * 2, 3 and the fallback walk a set of listener holders with identical steps, most other kinds
 * forward the three values to one call, and kind 8 starts a subscription history query under
 * CrashGuard.
 */
package app.runnables

import billing.BillingClientWrapper
import billing.HistoryCallback
import billing.HistoryRequest
import billing.ProductType
import engine.EngineEvent
import engine.EngineListener
import legacy.DispatchFrame
import legacy.FrameEvent
import media.DispatchListener
import media.ListenerEvent
import results.ResultSink
import safety.CrashGuard
import support.DispatchHolder

import android.content.Context
import android.os.Bundle

import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacer
import com.inmobi.media.Ti
import com.inmobi.media.a2_2
import com.inmobi.media.pi
import com.inmobi.media.qa_2
import com.unity3d.ads.InitializationListener
import com.unity3d.services.core.properties.SdkProperties

import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

class DispatchRunnable(
    val commandPrefix: Any?,
    val value: Int,
    val argument: Any?,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val method = argument as pi
                val keys = value

                a2_2.a(commandPrefix as a2_2, method, keys)

                return
            }
            1 -> {
                val method = commandPrefix as qa_2
                val keys = value

                qa_2.a(argument as pi, method, keys)

                return
            }
            2 -> {
                // Iterating a CopyOnWriteArraySet walks a snapshot, so holders added or removed
                // while listeners run do not disturb this loop, and a holder already released when
                // reached is skipped.
                for (event in commandPrefix as CopyOnWriteArraySet<DispatchListener>) {
                    if (!event.released) {
                        // -1 means no flag: value 7 adds 7 to each live holder's flags, while -1
                        // adds nothing but still invokes the listener.
                        if (value != -1) {
                            event.flags.add(value)
                        }

                        // invoked is set before the event runs, so it is true even if the event
                        // throws.
                        event.invoked = true
                        (argument as ListenerEvent).invoke(event.listener)
                    }
                }

                return
            }
            3 -> {
                for (event in commandPrefix as CopyOnWriteArraySet<DispatchFrame>) {
                    if (!event.released) {
                        if (value != -1) {
                            event.flags.add(value)
                        }

                        event.invoked = true
                        (argument as FrameEvent).invoke(event.listener)
                    }
                }

                return
            }
            4 -> ((commandPrefix as DispatchHolder).target as ResultSink).send(
                value,
                argument as Serializable,
            )
            5 -> (commandPrefix as Ti).onGreatestScrollPercentageIncreased(
                value,
                argument as Bundle,
            )
            6 -> MaxAdPlacer.b(
                commandPrefix as MaxAdPlacer,
                value,
                argument as Collection<*>,
            )
            7 -> SdkProperties.d(
                commandPrefix as InitializationListener,
                value,
                argument as String,
            )
            8 -> {
                val clientRef = commandPrefix as kotlin.jvm.internal.A_2
                // In this branch value is read as a billing client version and argument as a
                // Context, and both are handed to the HistoryCallback.
                val billingClientVersion = value
                val context = argument as Context

                // When CrashGuard already marks HistoryRequest as crashing, no query is made and
                // nothing is reported.
                if (!CrashGuard.isCrashing(HistoryRequest::class.java)) {
                    try {
                        com.mbridge.msdk.video.signal.communication.b_2.t(billingClientVersion, "\$billingClientVersion")
                        (clientRef.b as BillingClientWrapper).queryPurchaseHistoryAsync(
                            ProductType.SUBS,
                            HistoryCallback(billingClientVersion, context, 1),
                        )
                    } catch (e: Throwable) {
                        // Any Throwable, Errors included, is reported under the same
                        // HistoryRequest key that the guard above checks.
                        CrashGuard.handleThrowable(HistoryRequest::class.java, e)
                    }
                }

                return
            }
            else -> {
                // Every kind outside 0 to 8 ends here, so commandPrefix must then be a set of
                // EngineListener holders.
                for (event in commandPrefix as CopyOnWriteArraySet<EngineListener>) {
                    if (!event.released) {
                        if (value != -1) {
                            event.flags.add(value)
                        }

                        event.invoked = true
                        (argument as EngineEvent).invoke(event.listener)
                    }
                }

                return
            }
        }
    }

    constructor(commandPrefix: a2_2, argument: pi, value: Int) : this(
        commandPrefix = commandPrefix,
        value = value,
        argument = argument,
        kind = 0,
    )

    /**
     * The argument comes first here, matching kind 1, which calls qa_2.a with the argument before
     * the qa_2 prefix.
     */
    constructor(argument: pi, commandPrefix: qa_2, value: Int):
        this(
            commandPrefix = commandPrefix,
            value = value,
            argument = argument,
            kind = 1,
        ) {
    }
}
