/*
 * Runs one deferred action chosen by kind, taking its receiver and inputs from three untyped slots
 * that each branch casts to the types it expects. A mismatched combination therefore fails with a
 * ClassCastException only when run is called, not when the task is built. The load and show
 * branches set a state code first, then report any throwable and pass it back to the same listener
 * as an AdError. The two queue branches replace the tracker's items, resolve the current item once
 * and then push the engine state. The envelope branches each wrap one entry in a new builder and
 * send it together with the delivery state.
 */
package ads.callback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Pair
import android.view.SurfaceControl
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.e_2

import app.runnables.SessionTaskRunnable
import app.runnables.SurfaceSyncGroups

import callbacks.MessageSupplier
import callbacks.ValueHandler

import checks.Checks

import collect.TopicRequestClient
import collect.TopicRequests

import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.perf.session.SessionManager
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.media.C3_2
import com.inmobi.media.Ca_2
import com.inmobi.media.Kj
import com.inmobi.media.Mo
import com.inmobi.media.Nj
import com.inmobi.media.Uk
import com.inmobi.media.core.config.models.AdConfig
import com.inmobi.media.fl
import com.inmobi.media.l1_2
import com.inmobi.media.pi
import com.inmobi.media.qa_2
import com.inmobi.media.sa_2
import com.inmobi.media.to
import com.inmobi.unifiedId.InMobiUnifiedIdInterface

import common.CallbackHolder
import common.ItemSource

import dispatchers.ActionDispatcher

import emitters.ActionEmitter

import engine.SurfaceTransactions

import envelope.DeliveryState
import envelope.Envelope
import envelope.RequestEntry
import envelope.TopicRequest
import envelope.TraceEntry

import errors.AdError

import events.MediaEvent

import gam.GamLoadListener

import images.ImageSource

import internalad.InternalAdLoadListener
import internalad.InternalAdLoader
import internalad.InternalAdPresenter
import internalad.InternalAdShowCallback
import internalad.InternalAdShowListener

import io.bidmachine.AdProcessCallback
import io.bidmachine.AdsFormat

import keys.EventKey

import media.MediaEventSink
import media.QueueItem

import messaging.topics.IntentHandler

import observe.Subscription

import org.json.JSONObject

import payload.EventPayload

import playback.PlaybackListenerSet
import playback.PlaybackQueueUpdater

import queue.QueueEvent
import queue.SessionQueueItem

import reporting.ErrorReporter

import requests.DisplayRequest

import session.SessionItemSource
import session.SessionQueueUpdater

import sessionengine.SessionHolder

import sessions.SessionSnapshot

import surface.SurfaceSyncer

import tracking.QueueTracker

import transport.EnvelopeSender

import values.ValueSnapshot

// Runs one of several deferred callbacks; [kind] selects which one and how the other values are read.
class AdCallbackTask(
    val target: Any?,
    val argument: Any?,
    val extra: Any?,
    val kind: Int,
): Runnable {

    /**
     * Kinds 0 through 28 each have a branch, and any other value falls to the last branch. That
     * branch ends the view transition on the ViewGroup before it calls into extra. Nothing is
     * returned: each branch acts only through the objects it was given.
     */
    override fun run() {
        when (kind) {
            // The callback runs first, and its key is removed from the per-format map only if run
            // returns normally. If run throws, the entry stays registered.
            0 -> {
                val instanceState = target as AdLoadRegistry
                val callback = argument as AdLoadTask
                val adsFormat = extra as AdsFormat
                callback.run()
                val adLoadObj = callback.key
                // The map is read and changed under the registry lock. A format with no map yields
                // null, and the safe call then skips the removal.
                synchronized(instanceState.lock) {
                    (instanceState.loadsByFormat.get(adsFormat) as MutableMap<Any?, Any?>?)?.remove(adLoadObj)
                }
            }
            1 -> {
                val instanceState = target as GamAdLoader
                val context = argument as Context
                val loadRequest = extra as GamLoadListener
                try {
                    // The state becomes 2 before load starts, so it is already 2 if load throws.
                    instanceState.state = 2
                    instanceState.load(context, loadRequest)
                } catch (th: Throwable) {
                    // The throwable is reported and then turned into onLoadFailed on the same
                    // listener. The caller learns of the failure through its callback, and no
                    // exception leaves run.
                    ErrorReporter.report(th)
                    loadRequest.onLoadFailed(instanceState, AdError.create("Exception loading InternalGAM object", th))
                }
            }
            2 -> {
                val instanceState = target as GamAdPresenter
                val activity = argument as Activity
                val showRequest = extra as GamShowListener
                try {
                    // The state becomes 4 before show, so it stays 4 even when show throws.
                    instanceState.state = 4
                    instanceState.show(activity, showRequest)
                } catch (th: Throwable) {
                    ErrorReporter.report(th)
                    // The failure reaches the caller through the listener's owner. The listener
                    // must be a GamShowCallback whose owner is a CallbackHolder holding an
                    // AdProcessCallback. Otherwise the cast inside this catch block throws out of
                    // run.
                    val adError = AdError.create("Exception showing InternalGAM object", th)
                    (((showRequest as GamShowCallback).owner as CallbackHolder).callback as AdProcessCallback).processShowFail(adError)
                }
            }
            // Kinds 3 through 12 have no logic of their own. They forward target, argument and
            // extra in that order to static helpers, after casting each one.
            3 -> C3_2.a(
                target as C3_2,
                argument as ViewGroup,
                extra as Mo
            )
            4 -> Ca_2.a(
                target as pi,
                argument as Ca_2,
                extra as String
            )
            5 -> Kj.a(
                target as Nj,
                argument as ImageView,
                extra as ImageSource
            )
            6 -> Uk.a(
                target as l1_2,
                argument as Uk,
                extra as InMobiAdRequestStatus
            )
            7 -> fl.b(
                target as InMobiUnifiedIdInterface,
                argument as JSONObject,
                extra as Error
            )
            8 -> l1_2.a(
                target as l1_2,
                argument as MessageSupplier,
                extra as ValueHandler
            )
            9 -> l1_2.a(
                target as l1_2,
                argument as pi,
                extra as String
            )
            10 -> qa_2.a(
                target as qa_2,
                argument as sa_2,
                extra as Activity
            )
            11 -> qa_2.a(
                target as qa_2,
                argument as pi,
                extra as Context
            )
            12 -> to.a(
                target as AdConfig.WebAssetCacheConfig,
                argument as to,
                extra as Context
            )
            // Kotlin evaluates the arguments of a safe call only when the receiver is non-null.
            // With no listener, the event is dropped and extra is never cast.
            13 -> {
                val instanceState = target as ActionEmitter
                val type = argument as DisplayRequest
                instanceState.listener?.n(instanceState, type, extra as EventPayload)
            }
            14 -> {
                val instanceState = target as InternalAdLoader
                val context = argument as Context
                val loadRequest = extra as InternalAdLoadListener
                try {
                    instanceState.state = 2
                    instanceState.load(context, loadRequest)
                } catch (th: Throwable) {
                    ErrorReporter.report(th)
                    // The handling matches kind 1: the throwable is reported, then passed to
                    // onLoadFailed on the listener that was given.
                    loadRequest.onLoadFailed(instanceState, AdError.create("Exception loading InternalAd object", th))
                }
            }
            15 -> {
                val instanceState = target as InternalAdPresenter
                val activity = argument as Activity
                val showRequest = extra as InternalAdShowListener
                try {
                    instanceState.state = 4
                    instanceState.show(activity, showRequest)
                } catch (th: Throwable) {
                    ErrorReporter.report(th)
                    // As in kind 2, the error is delivered through the listener's owner. The same
                    // chain of casts must hold.
                    val adError = AdError.create("Exception showing InternalAd object", th)
                    (((showRequest as InternalAdShowCallback).owner as CallbackHolder).callback as AdProcessCallback).processShowFail(adError)
                }
            }
            16 -> {
                val instanceState = target as ActionDispatcher
                val type = argument as DisplayRequest
                // As in kind 13, a null listener drops the event without casting extra.
                instanceState.listener?.onActionEvent(instanceState, type, extra as EventPayload)
            }
            17 -> {
                val instanceState = target as IntentHandler
                val intent = argument as Intent
                val taskCompletionSource = extra as TaskCompletionSource<Any?>
                try {
                    instanceState.handleIntent(intent)
                } finally {
                    // Inside finally, the task always completes with a null result, even when
                    // handleIntent throws. In that case the exception still propagates out of run
                    // after completion.
                    taskCompletionSource.setResult(null)
                }
            }
            18 -> {
                val instanceState = target as PlaybackQueueUpdater
                // The snapshot is taken once, so the copied items and the first item come from the
                // same list.
                val topicRequestList = (argument as TopicRequestClient).snapshot()
                val providersHolder = instanceState.holder
                val context = providersHolder.engine

                val shared = providersHolder.tracker
                // The items are replaced on every run, even when the snapshot is empty. first and
                // selected change only for a non-empty snapshot. For example, a snapshot [a, b]
                // with extra c gives items [a, b], first a and selected c. An empty snapshot keeps
                // the previous first and selected.
                shared.items = TopicRequests.copyOf(topicRequestList)
                if (!topicRequestList.isEmpty()) {
                    shared.first = topicRequestList.get(0) as QueueItem
                    shared.selected = extra as QueueItem
                }
                // The current item is looked up only while it is null. Once found, it is kept
                // across later updates, even if the items change.
                if (shared.current == null) {
                    shared.current = QueueTracker.findCurrent(
                        context,
                        shared.items as TopicRequests,
                        shared.first as QueueItem?,
                        shared.source as ItemSource?
                    )
                }
                // The engine's playback state is pushed last, after items, first, selected and
                // current are set.
                shared.update(context.playbackState())
            }
            19 -> {
                val instanceState = target as SurfaceSyncer
                // A view with no root surface control returns early. No sync group is created and
                // extra is never run.
                val surfaceControl =
                    (argument as SurfaceView).rootSurfaceControl ?: return

                // Each run creates a new sync group, replacing the one stored by an earlier run.
                instanceState.syncGroup = SurfaceSyncGroups.create()
                // checkState fails if the group rejects the surface control, and the extra
                // runnable is then never reached.
                Checks.checkState(instanceState.syncGroup.add(
                    surfaceControl,
                    SessionTaskRunnable(15)
                ))
                (extra as Runnable).run()
                // extra runs only after the surface has joined the group, and before the draw
                // transaction is applied.
                SurfaceTransactions.applyOnDraw(surfaceControl, SurfaceControl.Transaction())
            }
            20 -> {
                val instanceState = target as SessionQueueUpdater
                val topicRequestList = (argument as TopicRequestClient).snapshot()
                val providersHolder = instanceState.holder
                val context = providersHolder.engine

                val shared = providersHolder.tracker
                // This follows kind 18 with session types: the items are replaced on every run,
                // and first and selected change only for a non-empty snapshot.
                shared.items = TopicRequests.copyOf(topicRequestList)
                if (!topicRequestList.isEmpty()) {
                    shared.first = topicRequestList.get(0) as SessionQueueItem
                    shared.selected = extra as SessionQueueItem
                }
                if (shared.current == null) {
                    // The current item is resolved only once, while it is still null.
                    shared.current = QueueTracker.findCurrentItem(
                        context,
                        shared.items as TopicRequests,
                        shared.first as SessionQueueItem?,
                        shared.source as SessionItemSource?
                    )
                }

                shared.refresh(context.sessionState())
            }
            21 -> {
                val instanceState = (target as Subscription)
                // The Subscription's owner must be a PlaybackListenerSet whose handler is a
                // SessionHolder. The pair's first value is an Int? and its second a
                // SessionQueueItem?, and either may be null.
                val observable = instanceState.owner as PlaybackListenerSet
                (observable.handler as SessionHolder).dispatch(
                    (argument as Pair<*, *>).first as Int?,
                    argument.second as SessionQueueItem?,
                    extra as QueueEvent
                )
            }
            22 -> SessionManager.c(
                target as SessionManager,
                argument as Context,
                extra as SessionSnapshot
            )
            23 -> {
                val instanceState = target as EnvelopeSender
                // Kinds 23, 24 and 25 differ only in the setter used. Each builds a new Envelope,
                // so no entry from an earlier send carries over.
                val groundingMetadata = Envelope.newBuilder()
                groundingMetadata.setTrace(argument as TraceEntry)
                instanceState.send(groundingMetadata, extra as DeliveryState)
            }
            24 -> {
                val instanceState = target as EnvelopeSender
                val groundingMetadata = Envelope.newBuilder()
                groundingMetadata.setRequest(argument as RequestEntry)
                instanceState.send(groundingMetadata, extra as DeliveryState)
            }
            25 -> {
                val instanceState = target as EnvelopeSender
                val groundingMetadata = Envelope.newBuilder()
                groundingMetadata.setTopicRequest(argument as TopicRequest)
                instanceState.send(groundingMetadata, extra as DeliveryState)
            }
            // extra is forwarded uncast. This is the only branch that passes a slot through
            // without a cast.
            26 -> com.mbridge.msdk.config.dynamic.binddata.wrapper.a_2.c(
                target as com.mbridge.msdk.config.dynamic.binddata.wrapper.d_2,
                argument as String,
                extra
            )
            // Here the target itself is the consumer, called with the key and its snapshot.
            27 -> (target as BiConsumer<String, ValueSnapshot>).accept(
                argument as String,
                extra as ValueSnapshot
            )
            28 -> {
                // The key's index and id go to the sink together with the event taken from extra.
                val instanceState = target as EventKey
                (argument as MediaEventSink).dispatch(
                    instanceState.index,
                    instanceState.id,
                    extra as MediaEvent
                )
            }
            else -> {
                (target as ViewGroup).endViewTransition(argument as View)
                (extra as e_2).c.a.c((extra as e_2))
            }
        }
    }
}
