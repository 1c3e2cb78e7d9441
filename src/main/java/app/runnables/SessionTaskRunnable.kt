/*
 * Runs one of many fixed maintenance tasks chosen by taskId; most ids call a single static entry
 * point, while the longer branches reset SDK state, query and log purchases, or restore a saved
 * session. Several branches follow one CrashGuard pattern: skip the work when a class key is
 * already marked as crashing, otherwise catch every Throwable and report it under that key so that
 * it does not reach the thread. Ids 26 and 27 hand purchase lists to PurchaseLogger, and the
 * fallback rebuilds SessionTracker's current session from default shared preferences only when
 * none is set. Id 13 exits the runtime with status 0 and id 25 throws a
 * FirebaseCrashlyticsTestCrash out of run.
 */
package app.runnables

import billing.BillingStartup
import billing.PurchaseLogger
import billing.PurchaseQuery
import events.AppEventQueue
import events.SourceApplicationInfo
import lifecycle.SessionTracker
import metadata.AccessTokenCache
import metadata.RuleIndexer
import parsing.RuleParser
import safety.CrashGuard
import session.SessionInfo
import support.TaskSource
import com.facebook.internal.A_2
import com.facebook.internal.E_2
import com.facebook.internal.i_2
import com.facebook.x_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver
import com.inmobi.media.A3_2
import com.inmobi.media.B5_2
import com.inmobi.media.Kk
import com.inmobi.media.Qk
import com.inmobi.media.Sh
import com.inmobi.sdk.InMobiSdk
import com.vungle.ads.AnalyticsClient
import android.preference.PreferenceManager
import android.util.Log
import com.applovin.impl.q7_2
import io.flutter.plugins.firebase.crashlytics.FirebaseCrashlyticsTestCrash
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * Any id above 28 or below 0 runs the session-restore fallback.
 */
class SessionTaskRunnable(val taskId: Int) : Runnable {
    constructor(source: TaskSource) : this(11)

    override fun run() {
        when (taskId) {
            // Ids 0 to 10 call their entry points with no guard, so whatever they throw leaves
            // run.
            0 -> A3_2.a()
            1 -> B5_2.H()
            2 -> B5_2.F()
            3 -> B5_2.J()
            4 -> B5_2.P()
            5 -> B5_2.L()
            6 -> B5_2.N()
            7 -> Kk.b()
            8 -> Qk.d()
            9 -> Sh.c()
            10 -> InMobiSdk.b()
            11 -> {
            }
            12 -> {
                // Static read only; the value is not used
                val receiverState = AlarmManagerSchedulerBroadcastReceiver.a
            }
            // Runtime.exit does not return normally; the process ends with status 0.
            13 -> Runtime.getRuntime().exit(0)
            14 -> com.mbridge.msdk.config.component.common.util.d_2.d()
            15 -> {
            }
            16 -> {
                // The outer guard is keyed by RuleIndexer's class and the inner one by the
                // RuleIndexer object; a failure in the inner block is reported and the task still
                // continues.
                if (!CrashGuard.isCrashing(RuleIndexer::class.java)) {
                    try {
                        val serverConfiguration = i_2.b(x_2.a())
                        // With a server configuration whose e is true, the task returns before
                        // reading rules and leaves enabled as it was.
                        if (serverConfiguration != null && serverConfiguration.e) {
                            return
                        }

                        val indexer = RuleIndexer
                        if (!CrashGuard.isCrashing(indexer)) {
                            try {
                                val settings = A_2.k(x_2.b(), false)
                                if (settings != null) {
                                    val rawRules = settings.j
                                    if (rawRules != null) {
                                        try {
                                            // The cache is cleared before parsing, so malformed
                                            // JSON leaves it empty; the JSONException is dropped
                                            // and the task carries on.
                                            AccessTokenCache.entries().clear()
                                            RuleParser.parseRules(JSONObject(rawRules))
                                        } catch (e: JSONException) {
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                CrashGuard.handleThrowable(indexer, e)
                            }
                        }

                        // Reached whenever the early return was not taken, even when no rules were
                        // parsed.
                        RuleIndexer.enabled = true
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(RuleIndexer::class.java, e)
                    }
                }
            }
            17 -> q7_2.c()
            18 -> com.facebook.appevents.c_2.a()
            19 -> {
                if (!CrashGuard.isCrashing(com.facebook.appevents.i_2::class.java)) {
                    try {
                        com.facebook.appevents.i_2.c = null
                        val loggerState = com.facebook.appevents.k.c
                        if (androidx.browser.customtabs.b_2.v() != 2) {
                            com.facebook.appevents.i_2.d(2)
                        }
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(com.facebook.appevents.i_2::class.java, e)
                    }
                }
            }
            20 -> {
                if (!CrashGuard.isCrashing(com.facebook.appevents.i_2::class.java)) {
                    try {
                        // The queue in place before the swap is the one passed to F; the new
                        // AppEventQueue collects anything queued afterwards.
                        com.facebook.appevents.j_2.F(com.facebook.appevents.i_2.a)
                        com.facebook.appevents.i_2.a = AppEventQueue()
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(com.facebook.appevents.i_2::class.java, e)
                    }
                }
            }
            21 -> {
                // A HashSet merges repeats, so two keys that share one b value lead to a single
                // A_2.k call.
                val keysToRemove = HashSet<String>()
                val currentQueue = com.facebook.appevents.i_2.a
                var requestKeys: Set<com.facebook.appevents.b_2>? = null

                if (!CrashGuard.isCrashing(com.facebook.appevents.i_2::class.java)) {
                    try {
                        // If the guard is tripped or keys() throws, requestKeys stays null and
                        // orEmpty makes both loops skip.
                        requestKeys = com.facebook.appevents.i_2.a.keys()
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(com.facebook.appevents.i_2::class.java, e)
                    }
                }

                for (requestResult in requestKeys.orEmpty()) {
                    keysToRemove.add(requestResult.b)
                }

                for (key in keysToRemove) {
                    A_2.k(key, true)
                }
            }
            22 -> {
                if (!CrashGuard.isCrashing(com.facebook.appevents.t_2::class.java)) {
                    try {
                        // An uninitialised store logs a warning and calls a.b() before anything is
                        // cleared.
                        if (!com.facebook.appevents.t_2.c.get()) {
                            Log.w("t", "initStore should have been called before calling setUserData")
                            com.facebook.appevents.t_2.a.b()
                        }

                        // Clears the in-memory entries, then writes null for the saved key, which
                        // removes it; apply saves asynchronously.
                        com.facebook.appevents.t_2.d.clear()
                        com.facebook.appevents.t_2.b.edit().putString(
                            "com.facebook.appevents.UserDataStore.userData",
                            null,
                        ).apply()
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(com.facebook.appevents.t_2::class.java, e)
                    }
                }
            }
            23 -> {
                // The flag is read before the guard, so it is fetched even when the guard skips
                // the work.
                val isInitialized = E_2.c

                if (!CrashGuard.isCrashing(E_2::class.java)) {
                    try {
                        try {
                            // Each element must be a D_2; the finally resets the flag to false
                            // even if a(true) throws partway, and that Throwable then goes to
                            // CrashGuard.
                            for (item in E_2.b) {
                                (item as com.facebook.internal.D_2).a(true)
                            }
                        } finally {
                            isInitialized.set(false)
                        }
                    } catch (e: Throwable) {
                        CrashGuard.handleThrowable(E_2::class.java, e)
                    }
                }
            }
            24 -> AnalyticsClient.b()
            25 -> throw FirebaseCrashlyticsTestCrash()
            26 -> {
                val context = x_2.a()
                val storedPurchases = PurchaseQuery.queryPurchases(context, PurchaseLogger.billingService)
                var productPurchases: ArrayList<String>? = storedPurchases

                // History is queried only when current purchases come back empty.
                if (storedPurchases.isEmpty()) {
                    val skuType = PurchaseLogger.billingService
                    var historyPurchases: ArrayList<String>? = null

                    if (!CrashGuard.isCrashing(PurchaseQuery::class.java)) {
                        try {
                            val validProductPurchases = ArrayList<String>()

                            // No billing service, or no IInAppBillingService class or
                            // getPurchaseHistory method, yields an empty list; a tripped guard or
                            // a thrown query leaves null, and null is what gets logged.
                            historyPurchases = if (skuType != null) {
                                val query = PurchaseQuery
                                val inAppBillingService = query.loadClass(
                                    context,
                                    "com.android.vending.billing.IInAppBillingService",
                                )

                                if (inAppBillingService != null && query.findMethod(inAppBillingService, "getPurchaseHistory") != null) {
                                    query.filterPurchases(query.queryPurchaseHistory(context, skuType))
                                } else {
                                    validProductPurchases
                                }
                            } else {
                                validProductPurchases
                            }
                        } catch (e: Throwable) {
                            CrashGuard.handleThrowable(PurchaseQuery::class.java, e)
                        }
                    }

                    productPurchases = historyPurchases
                }

                // The third argument is false here and for the first list of id 27; only the
                // subscription list in id 27 is logged with true.
                PurchaseLogger.logPurchases(context, productPurchases, false)
            }
            27 -> {
                val context = x_2.a()
                // Id 27 logs twice: current purchases first, then the filtered purchases of type
                // subs.
                PurchaseLogger.logPurchases(
                    context,
                    PurchaseQuery.queryPurchases(context, PurchaseLogger.billingService),
                    false,
                )
                val skuType = PurchaseLogger.billingService
                var productPurchasesForType: ArrayList<String>? = null

                if (!CrashGuard.isCrashing(PurchaseQuery::class.java)) {
                    try {
                        val query = PurchaseQuery
                        productPurchasesForType = query.filterPurchases(
                            query.queryPurchasesOfType(
                                context,
                                skuType,
                                "subs",
                            ),
                        )
                    } catch (e: Throwable) {
                        // On failure productPurchasesForType stays null and is still passed to
                        // logPurchases.
                        CrashGuard.handleThrowable(PurchaseQuery::class.java, e)
                    }
                }

                PurchaseLogger.logPurchases(context, productPurchasesForType, true)
            }
            28 -> BillingStartup.start()
            else -> {
                // Only an empty slot is filled, so an existing session is never replaced.
                if (SessionTracker.currentSession == null) {
                    val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(x_2.a())
                    val sessionStartTime = defaultSharedPreferences.getLong("com.facebook.appevents.SessionInfo.sessionStartTime", 0L)
                    val sessionEndTime = defaultSharedPreferences.getLong("com.facebook.appevents.SessionInfo.sessionEndTime", 0L)
                    val sessionIdText = defaultSharedPreferences.getString(
                        "com.facebook.appevents.SessionInfo.sessionId",
                        null,
                    )
                    var sessionInfo: SessionInfo? = null

                    // A missing key reads as 0 or null, so a session saved without an end time
                    // leaves sessionInfo null and currentSession stays null.
                    if (sessionStartTime != 0L && sessionEndTime != 0L && sessionIdText != null) {
                        sessionInfo = SessionInfo(sessionStartTime, sessionEndTime)
                        sessionInfo.interruptionCount = defaultSharedPreferences.getInt(
                            "com.facebook.appevents.SessionInfo.interruptionCount",
                            0,
                        )

                        val sourcePreferences = PreferenceManager.getDefaultSharedPreferences(x_2.a())
                        var sourceApplicationInfo: SourceApplicationInfo? = null
                        // Source info exists only when the package key is present; the package
                        // itself may still be null, and openedByApplink defaults to false.
                        if (sourcePreferences.contains("com.facebook.appevents.SourceApplicationInfo.callingApplicationPackage")) {
                            val callingApplicationPackage = sourcePreferences.getString(
                                "com.facebook.appevents.SourceApplicationInfo.callingApplicationPackage",
                                null,
                            )
                            val openedByAppLink = sourcePreferences.getBoolean(
                                "com.facebook.appevents.SourceApplicationInfo.openedByApplink",
                                false,
                            )
                            sourceApplicationInfo = SourceApplicationInfo(callingApplicationPackage, openedByAppLink)
                        }

                        sessionInfo.sourceApplicationInfo = sourceApplicationInfo
                        // restoreTime records when this restore ran, not a stored value.
                        sessionInfo.restoreTime = System.currentTimeMillis()
                        // A malformed stored id makes UUID.fromString throw
                        // IllegalArgumentException, which nothing here catches, so run ends before
                        // currentSession is assigned.
                        sessionInfo.sessionId = UUID.fromString(sessionIdText)
                    }

                    SessionTracker.currentSession = sessionInfo
                }
            }
        }
    }

    private fun performStartup() {
    }

    private fun performShutdown() {
    }
}
