/*
 * Runs one of three deferred actions on an ad host, chosen by type. Types 0 and 1 reach the
 * AdLoader through the host's MultiRoleAdapter handle and do nothing when that handle is null; any
 * other type clears the host's child views.
 */
package ui

import requests.AdRequest
import ads.AdLoader
import adapters.MultiRoleAdapter
import model.LoadException

/**
 * 延迟任务处理器
 */
class DeferredTask(
    host: Host,
    type: Int
) : Runnable {
    @JvmField
    val type: Int = type
    @JvmField
    val host: Host = host

    override fun run() {
        when (type) {
            0 -> {
                host.handle?.let { handle ->
                    val adLoader = (handle as MultiRoleAdapter).delegate as AdLoader
                    // tryFire gates the timeout, so onTimedOut runs only when the gate accepts
                    // this firing.
                    if (adLoader.timeoutGate.tryFire(true)) {
                        adLoader.callbacks.onTimedOut(adLoader)
                    }
                }
            }
            1 -> {
                host.handle?.let { handle ->
                    val adLoader = (handle as MultiRoleAdapter).delegate as AdLoader
                    val request = adLoader.callbacks.request.get() as AdRequest?
                    if (request != null) {
                        // Fails the pending request with a timeout error and then cancels it; when
                        // no request is held, nothing happens.
                        request.fail(LoadException("Ad loading timeout after display"))
                        AdRequest.cancel(request)
                    }
                }
            }
            else -> {
                host.removeAllViews()
            }
        }
    }
}
