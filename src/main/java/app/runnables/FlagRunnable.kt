/*
 * Delivers one boolean to a target chosen by kind, casting commandPrefix in run to the type that
 * kind expects. Kinds 2, 3 and the fallback apply one pattern to three player stacks: the flag is
 * stored only when it changes, and only then is event 23 sent with a FlagEvent holding the flag
 * and a stack code of 2, 3 or 6. Kind 1 pushes the flag into a StateController's session tracker
 * and reports failures to ErrorLog.
 */
package app.runnables

import android.content.Context

import audio.EventDispatcher
import bridge.ReplyHandler
import controller.StateController
import engine.EnginePlatform
import legacy.LegacyPlatform
import legacyaudio.LegacyEventDispatcher
import logging.ErrorLog
import media.Platform
import player.FlagEvent
import support.EngineEventDispatcher
import tasks.FlagTask

import com.applovin.impl.n4_2
import com.inmobi.media.ch
import com.ironsource.Kf
import com.vungle.ads.internal.ui.VungleWebClient

/**
 * commandPrefix may be null only for kind 9; every other branch casts it to a non-null type and
 * throws on null.
 */
class FlagRunnable(val kind: Int, val commandPrefix: Any?, val argument: Boolean) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> ch.a(
                commandPrefix as Context,
                argument,
            )
            1 -> {
                val owner = commandPrefix as StateController

                // One try covers the whole update, so a failure in the tracker, toggle or
                // notifyChange is logged and not rethrown.
                try {
                    val session = owner.session
                    if (session != null) {
                        val tracker = session.tracker
                        // active changes before the monitor is checked, so the tracker holds the
                        // new value on every path.
                        tracker.active = argument
                        val monitor = tracker.monitor
                        if (monitor != null) {
                            val toggle = monitor.toggle
                            if (argument) {
                                toggle.on()
                            } else {
                                toggle.off()
                            }
                            // Until the monitor has started, only the toggle follows the flag and
                            // no change is reported.
                            if (monitor.started.get()) {
                                monitor.notifyChange(argument)
                            }
                        } else {
                            tracker.refresh()
                        }
                    }
                } catch (e: Throwable) {
                    ErrorLog.report(e)
                }
            }
            2 -> {
                val dispatcher = commandPrefix as EventDispatcher
                val sdkInt = Platform.sdkInt
                val player = dispatcher.listener.player

                val isEnabled = argument

                // Comparing first keeps repeats silent: posting true twice sends event 23 once.
                if (player.enabledFlag != isEnabled) {
                    player.enabledFlag = isEnabled

                    val repeatMode = FlagEvent(
                        argument,
                        2,
                    )

                    player.listeners.sendEvent(23, repeatMode)
                }
            }
            3 -> {
                val dispatcher = commandPrefix as LegacyEventDispatcher
                val sdkInt = LegacyPlatform.sdkInt
                val player = dispatcher.listener.player

                val isEnabled = argument

                if (player.enabledFlag != isEnabled) {
                    player.enabledFlag = isEnabled

                    val repeatMode = FlagEvent(
                        argument,
                        3,
                    )

                    player.listeners.sendEvent(23, repeatMode)
                }
            }
            4 -> (commandPrefix as ReplyHandler).success(argument)
            5 -> n4_2.r(
                commandPrefix as n4_2,
                argument,
            )
            6 -> Kf.c(
                commandPrefix as Runnable,
                argument,
            )
            7 ->
                com.mbridge.msdk.system.a_2.d(
                    commandPrefix as com.mbridge.msdk.system.a_2,
                    argument,
                )
            8 ->
                VungleWebClient.b(
                    argument,
                    commandPrefix as VungleWebClient,
                )
            9 -> {
                // The nullable cast lets a null task make this branch a no-op.
                val task = commandPrefix as FlagTask?

                task?.execute(argument)
            }
            else -> {
                // Any kind not listed, 10 and above or negative, ends here.
                val dispatcher = commandPrefix as EngineEventDispatcher
                val sdkInt = EnginePlatform.sdkInt
                val player = dispatcher.listener.player

                val isEnabled = argument

                if (player.enabledFlag != isEnabled) {
                    player.enabledFlag = isEnabled

                    val repeatMode = FlagEvent(
                        argument,
                        6,
                    )

                    player.listeners.sendEvent(23, repeatMode)
                }
            }
        }
    }

    /**
     * The flag comes first, the same order in which kind 8 passes it to VungleWebClient.b.
     */
    constructor(flag: Boolean, target: VungleWebClient) : this(
        kind = 8,
        commandPrefix = target,
        argument = flag,
    )
}
