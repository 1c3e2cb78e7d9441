/*
 * Gathers many unrelated callback and factory interfaces in one class, where the integer `variant`
 * picks the behaviour of the few members whose result depends on it (`get` on 13, `createEngine`
 * on 20). Most callbacks are no-ops, and most track or offset readers throw. The members that do
 * real work are: a once-only start-time setup guarded by the two locks in `TimingState`, a
 * priority-to-config table for scheduling, codec lookups through `MediaCodecList`, logging of
 * profile-install result codes, and Base64 label images turned into `LabelData`. The companion
 * holds a prebuilt instance and a mutable shared slot.
 */
package app.compat

import media.FormatInfo
import loading.LoadCallback
import subtitle.Loadable
import subtitle.SubtitleParserFactory
import results.ResultListener
import lifecycle.LifecycleOwner
import bundling.Bundler
import callbacks.Callback
import callbacks.Manager
import observers.Observer
import replies.ResultWrapper
import timing.TimingState
import scheduling.Config
import scheduling.Flag
import scheduling.PriorityConfig
import settings.Settings
import priority.Priority
import topics.TopicHandler
import topics.TopicRequest
import topics.TrackHandle
import features.Feature
import charsets.CharsetHolder
import decoding.Decoder
import rendering.Renderer
import registry.Registry
import extraction.ExtractorOutput
import sinks.AttachListener
import sinks.Sink
import sinks.TrackGroup
import reporting.Reporter
import methods.MethodCall
import methods.MethodHandler
import methods.MethodResult
import components.Callbacks
import components.ComponentRegistrar

import android.graphics.BitmapFactory
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import androidx.preference.ListPreference
import androidx.preference.Preference

import com.explorestack.protobuf.adcom.Ad_2
import com.explorestack.protobuf.adcom.NativeAssetPosition
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar
import com.google.firebase.perf.config.RemoteConfigManager

import io.bidmachine.LabelData
import io.bidmachine.PositionData

import java.io.Serializable
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.util.Arrays
import java.util.Collections
import java.util.HashSet

/**
 * Implements several unrelated callback interfaces in one class; [variant] selects the
 * behaviour of the members whose work differs between instances.
 */
class CompositeStub(@JvmField val variant: Int) : Callbacks, Loadable, Registry, Feature, ResultListener, TopicHandler, Renderer, MethodHandler, Sink, OnUserEarnedRewardListener, Reporter, Decoder, Observer, LoadCallback, Manager, Bundler, ExtractorOutput {

    /**
     * Discards `dummy`; only `variant` is kept.
     */
    constructor(dummy: Any?, variant: Int) : this(variant)

    /**
     * Casts to `ListPreference`, so any other preference type throws `ClassCastException`. When no
     * entry is selected (empty or null), it falls back to a string resource read through `pref.b`.
     */
    override fun getSummary(preference: Preference): CharSequence? {
        val pref = preference as ListPreference
        return if (TextUtils.isEmpty(pref.entry)) pref.b.getString(2131951989) else pref.entry
    }

    /**
     * Records the start time at most once. The outer lock keeps concurrent callers from both
     * passing the check before either sets the flag. `TimingState.now()` runs outside the inner
     * lock, so that lock is only held for the flag check and the final writes.
     */
    override fun load() {
        synchronized(TimingState.outerLock) {
            val innerLock = TimingState.innerLock
            synchronized(innerLock) {
                // Returning here leaves both synchronized blocks and releases both locks, so a
                // second call changes nothing.
                if (TimingState.initialized) return
            }
            val startTime = TimingState.now()
            synchronized(innerLock) {
                SystemClock.elapsedRealtime()
                TimingState.startTime = startTime
                TimingState.initialized = true
            }
        }
    }

    override fun onLogged(request: Any?, event: String?) = Unit

    /**
     * Ignores `capabilities` and the variant. For example, ("secure-playback", "video/avc") gives
     * true, while ("tunneled-playback", "video/avc") gives false.
     */
    override fun getCap(feature: String, id: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean {
        return when (variant) {
            3 -> "secure-playback" == feature && "video/avc" == id
            else -> "secure-playback" == feature && "video/avc" == id
        }
    }

    /**
     * Reads the platform codec list directly; both branches make the same call.
     */
    override fun getCodecCount(): Int {
        return when (variant) {
            3 -> MediaCodecList.getCodecCount()
            else -> MediaCodecList.getCodecCount()
        }
    }

    override fun getRegistrar(context: ComponentRegistrar): Any {
        return AnalyticsConnectorRegistrar.zza(context)
    }

    override fun getCodecInfoAt(index: Int): MediaCodecInfo {
        return when (variant) {
            3 -> MediaCodecList.getCodecInfoAt(index)
            else -> MediaCodecList.getCodecInfoAt(index)
        }
    }

    override fun onTagged(tag: String) = Unit

    override fun attachListener(listener: Callback) = Unit

    /**
     * Variant 13 builds a scheduling `Config` with a fresh map on each call. Every other variant
     * returns the `RemoteConfigManager` singleton after passing it to `j_2.e`.
     */
    override fun get(): Any {
        return when (variant) {
            13 -> {
                val settings = Settings(17, false)
                val map = HashMap<Priority, PriorityConfig>()
                val flags: Set<Flag>? = Collections.emptySet()
                if (flags == null) throw NullPointerException("Null flags")
                // `DEFAULT` and `HIGHEST` share the empty flag set and differ only in their first
                // value, 30000 against 1000.
                map[Priority.DEFAULT] = PriorityConfig(30000L, 86400000L, flags)
                if (flags == null) throw NullPointerException("Null flags")
                map[Priority.HIGHEST] = PriorityConfig(1000L, 86400000L, flags)
                if (flags == null) throw NullPointerException("Null flags")
                // `VERY_LOW` alone carries a flag, a one-element unmodifiable set holding
                // `DEVICE_IDLE`.
                val idleFlags: Set<Flag>? = Collections.unmodifiableSet(HashSet(Arrays.asList(Flag.DEVICE_IDLE)))
                if (idleFlags == null) throw NullPointerException("Null flags")
                map[Priority.VERY_LOW] = PriorityConfig(86400000L, 86400000L, idleFlags)
                // Three priorities are put above. If `Priority` gains a constant without a
                // matching entry, the key count falls short and this throws.
                if (map.keys.size < Priority.values().size) throw IllegalStateException("Not all priorities have been configured")
                HashMap<Priority, PriorityConfig>()
                Config(settings, map)
            }

            else -> {
                val inst = RemoteConfigManager.getInstance()
                com.facebook.appevents.j_2.e(inst)
                inst
            }
        }
    }

    override fun next(): Boolean = false

    override fun track(trackIndex: Int, sessionKey: Int): TrackGroup {
        throw UnsupportedOperationException()
    }

    override fun isSecureDecoding(feature: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean {
        return when (variant) {
            3 -> false
            else -> false
        }
    }

    override fun reportFailure(delta: TopicRequest) {
        throw UnsupportedOperationException()
    }

    override fun openTrack(trackIndex: Int, trackType: Int): TrackHandle {
        throw UnsupportedOperationException()
    }

    /**
     * Throws for variant 15 and for every other variant alike.
     */
    override fun endTracks() {
        when (variant) {
            15 -> throw UnsupportedOperationException()

            else -> throw UnsupportedOperationException()
        }
    }

    override fun onFailed(request: Any?, error: Throwable?) = Unit

    override fun cancelLoad() = Unit

    /**
     * Has no value to return, so any caller reading the offset gets `NoSuchElementException`.
     */
    override fun readOffset(): Long {
        throw NoSuchElementException()
    }

    override fun onStarted(owner: LifecycleOwner) = Unit

    override fun onStopped(owner: LifecycleOwner) = Unit

    /**
     * Answers every call with a null reply. This requires `result` to be a `ResultWrapper`, or the
     * cast throws.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        (result as ResultWrapper).reply(null)
    }

    private fun onRewardPending(item: RewardItem) = Unit

    private fun onRewardGranted(item: RewardItem) = Unit

    private fun onRewardClaimed(item: RewardItem) = Unit

    /**
     * Uses time since boot, which keeps counting in deep sleep and is not moved by wall-clock
     * changes.
     */
    override fun getTime(): Long {
        return SystemClock.elapsedRealtime()
    }

    override fun onRelease(source: Any?, owner: LifecycleOwner) = Unit

    override fun readTimestamp(): Long {
        throw NoSuchElementException()
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes 9 and above 11 map to an empty message. Code 7, for example, is logged through `Log.e`
     * as "RESULT_IO_EXCEPTION" with `diagnostic`, while code 2 goes to `Log.d`.
     */
    override fun onResultReceived(resultCode: Int, diagnostic: Serializable?) {
        val message = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only the failure results carry a throwable.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", message)
            return
        }
        // Here `diagnostic` must be null or a `Throwable`, or the cast throws
        // `ClassCastException`.
        Log.e("ProfileInstaller", message, diagnostic as Throwable?)
    }

    override fun onUserEarnedReward(reward: RewardItem) {
    }

    /**
     * `supports` returns false for every format, so a caller that checks it first never reaches
     * this throw.
     */
    override fun createParser(format: FormatInfo): SubtitleParserFactory {
        throw IllegalStateException("This SubtitleParser.Factory doesn't support any formats.")
    }

    override fun onMessage(message: String) = Unit

    /**
     * Safe cast that returns null for null or for any other type.
     */
    fun asString(value: Any?): String? {
        return value as? String
    }

    fun asFloat(value: Any?): Float? {
        return value as? Float
    }

    /**
     * Matches only a boxed `Int`, so a `Long` of 5 gives null. Likewise `asFloat` gives null for a
     * `Double`.
     */
    fun asInteger(value: Any?): Int? {
        return value as? Int
    }

    /**
     * Returns 1 whatever the format.
     */
    override fun getFlags(format: FormatInfo): Int = 1

    override fun secureDecodersExplicit(): Boolean {
        return when (variant) {
            3 -> false
            else -> false
        }
    }

    override fun onException(throwable: Throwable) = Unit

    override fun onInitialized() = Unit

    override fun onUnbind(source: Any?, owner: LifecycleOwner) = Unit

    override fun onBind(source: Any?, owner: LifecycleOwner) = Unit

    override fun onError(error: String) = Unit

    override fun supports(primary: FormatInfo): Boolean = false

    /**
     * Variant 20 creates a `KeyFactory`, and every other variant a `MessageDigest`. A null
     * provider lets the platform choose one. An algorithm that no provider offers throws
     * `NoSuchAlgorithmException`, so on variant 0, "SHA-256" yields a digest but an unknown name
     * throws.
     */
    @Throws(NoSuchAlgorithmException::class)
    override fun createEngine(algorithm: String, provider: Provider?): Any {
        return when (variant) {
            20 -> if (provider == null) KeyFactory.getInstance(algorithm) else KeyFactory.getInstance(algorithm, provider)
            else -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
        }
    }

    override fun setAttachListener(listener: AttachListener) {
        throw UnsupportedOperationException()
    }

    /** Builds label data from the asset's Base64 image; any failure yields null. */
    fun parseLabel(data: Ad_2.Display.Native.Asset.LabelAsset): LabelData? {
        // Stays null unless every step below succeeds; the outer catch swallows any failure.
        var labelData: LabelData? = null
        try {
            val pos = data.pos
            // Only the four corner positions map to a `PositionData`. Any other value, or an
            // exception here, gives null, and then no label is built.
            val position: PositionData? = try {
                when (pos) {
                    NativeAssetPosition.ASSET_POSITION_TOP_LEFT -> PositionData.TopLeft
                    NativeAssetPosition.ASSET_POSITION_TOP_RIGHT -> PositionData.TopRight
                    NativeAssetPosition.ASSET_POSITION_BOTTOM_LEFT -> PositionData.BottomLeft
                    NativeAssetPosition.ASSET_POSITION_BOTTOM_RIGHT -> PositionData.BottomRight
                    else -> null
                }
            } catch (e: Throwable) {
                null
            }
            if (position != null) {
                val content = data.content
                // Encodes the text content with `CharsetHolder.DEFAULT` before Base64 decoding it
                // without line wrapping.
                val bytes = content.toByteArray(CharsetHolder.DEFAULT)
                var decoded: ByteArray? = null
                try {
                    // Malformed Base64 throws `IllegalArgumentException`, which is caught here and
                    // leaves `decoded` null.
                    decoded = Base64.decode(bytes, Base64.NO_WRAP)
                } catch (e: Throwable) {
                }
                if (decoded != null) {
                    // `BitmapFactory` returns null for bytes that are not an image, so the label
                    // can be built with a null image.
                    val image = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                    labelData = LabelData(data.w, data.h, image, position)
                }
            }
        } catch (e: Throwable) {
        }
        return labelData
    }

    companion object {
        @JvmField
        val defaultInstance = CompositeStub(28)

        @JvmField
        var sharedInstance: CompositeStub? = null
    }
}
