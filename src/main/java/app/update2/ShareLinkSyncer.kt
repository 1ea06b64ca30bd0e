/*
 * Serves a download link cached in preferences, with a token-based default, and refreshes the
 * cache at most once per expiry window. A refresh fetches only when no fetch time is stored or it
 * is stale; success stores link and time together, while failures are only reported and leave the
 * cache unchanged.
 */
package app.update2

import api.ApiResult
import app.config.AppTokenProvider
import app.config.DefaultPreferenceStore
import app.registry2.ServiceRegistry
import logging.ErrorReporter

class ShareLinkSyncer {

    companion object {
        private const val KEY_SHARE_LINK = "share_link"
        private const val KEY_CONFIG_LATEST_TIME = "config_latest_time"
        /**
         * Seven hours in milliseconds, 25,200,000.
         */
        private const val CONFIG_EXPIRED_TIME = 7 * 60 * 60 * 1000
    }

    private val settings by lazy { ServiceRegistry.getServices()[DefaultPreferenceStore::class.java.name] as DefaultPreferenceStore }

    private val appInfo by lazy { ServiceRegistry.getServices()[AppTokenProvider::class.java.name] as AppTokenProvider }

    private var shareLinkFetcher: ShareLinkFetcher = ShareLinkFetcher()

    val shareLink: String
        get() {
            val defaultLink = "https://api.example/download/link/" + appInfo.getAppToken()
            return settings.get(KEY_SHARE_LINK, defaultLink)
        }

    suspend fun refreshShareLink() {
        // -1 means no successful fetch is recorded, forcing a fetch.
        val lastFetchTime = settings.get(KEY_CONFIG_LATEST_TIME, -1L)
        val now = System.currentTimeMillis()
        // The cached link is still fresh enough; skip the network refresh
        if (lastFetchTime != -1L && now - lastFetchTime < CONFIG_EXPIRED_TIME) {
            return
        }

        when (val result = shareLinkFetcher.fetchShareLink(appInfo.getAppToken())) {
            is ApiResult.Success -> {
                val config = result.value
                settings.put(KEY_SHARE_LINK, config.shareLink)
                // Stores the pre-request time; fetched at 0, calls before 25,200,000 return early.
                settings.put(KEY_CONFIG_LATEST_TIME, now)
            }
            is ApiResult.Failure -> {
                ErrorReporter.report(result.error)
            }
        }
    }
}
