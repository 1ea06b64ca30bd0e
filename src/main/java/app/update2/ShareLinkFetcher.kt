/*
 * Fetches the configuration for an app token on the IO dispatcher and returns it as an SdkConfig,
 * mapping any thrown error to a Failure.
 */
package app.update2

import api.ApiResult
import app.core.GlobalDispatchers
import app.install.model.SdkConfig
import app.registry2.ServiceRegistry
import app.update.info.toSdkConfig
import app.util.ErrorMapper
import kotlinx.coroutines.withContext

internal class ShareLinkFetcher {

    /**
     * Looked up on first use; the registry must hold this entry by then or the cast fails.
     */
    private val updateService by lazy { ServiceRegistry.getServices()[UpdateService::class.java.name] as UpdateService }
    private val dispatchers by lazy { ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers }

    suspend fun fetchShareLink(appToken: String): ApiResult<SdkConfig> {
        return withContext(dispatchers.io) {
            try {
                val config = updateService.getConfig(appToken)
                ApiResult.Success(config.toSdkConfig())
            } catch (e: Throwable) {
                ApiResult.Failure(ErrorMapper.map(e))
            }
        }
    }
}
