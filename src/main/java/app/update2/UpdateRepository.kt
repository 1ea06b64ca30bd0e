/*
 * Fetches update data by running each public call on the IO dispatcher, building one request that
 * describes the installed app and device, sending it through UpdateService, and wrapping the
 * outcome in ApiResult. The services are resolved lazily on first use, so they must already be
 * registered before the first call, or the cast throws.
 */
package app.update2

import android.content.Context
import android.os.Build
import api.ApiResult
import app.core.GlobalDispatchers
import app.core.PackageFiles
import app.core.PackageInfoHelper
import app.install.model.InstallRequest
import app.install.model.toObbInfoDto
import app.install.model.toSplitDto
import app.registry2.ServiceRegistry
import app.update.info.toDownloadInfo
import app.update.request.UpdateInfoRequestDto
import app.update.response.UpdateCheckResponse
import app.util.toNetworkError
import dto.InitRequestDto
import features.SharedInfoCollector
import features.SystemInfo
import features.UpdateClientInfoRequestDto
import kotlinx.coroutines.withContext

class UpdateRepository {

    // Dependencies are looked up in the service registry by class name
    private val updateService: UpdateService by lazy {
        ServiceRegistry.getServices()[UpdateService::class.java.name] as UpdateService
    }

    private val context: Context by lazy {
        ServiceRegistry.getServices()[Context::class.java.name] as Context
    }

    private val dispatchers: GlobalDispatchers by lazy {
        ServiceRegistry.getServices()[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }

    private val sharedSystemInfo: SharedInfoCollector by lazy {
        ServiceRegistry.getServices()[SharedInfoCollector::class.java.name] as SharedInfoCollector
    }

    suspend fun checkUpdate(
        appToken: String
    ): ApiResult<UpdateCheckResponse> = withContext(dispatchers.io) {
        // Failures from building the request and from the call both become ApiResult.Failure, so
        // callers never get a thrown exception.
        runCatching {
            val request = buildRequest(appToken)
            ApiResult.Success(updateService.checkUpdate(request))
        }.getOrElse { ApiResult.Failure(it.toNetworkError()) }
    }

    suspend fun downloadUpdate(
        appToken: String
    ): ApiResult<InstallRequest> = withContext( dispatchers.io ) {
        runCatching {
            val request = buildRequest( appToken )
            val response = updateService.downloadUpdate( request )
            ApiResult.Success(response.toDownloadInfo())
        }.getOrElse { ApiResult.Failure(it.toNetworkError()) }
    }


    /**
     * Builds a new request on every call, so each request carries the current version code,
     * signatures, split APKs and OBB files.
     */
    private suspend fun buildRequest(
        appToken: String,
    ): UpdateInfoRequestDto {


        val systemInfo: SystemInfo = sharedSystemInfo.getSystemInfo()
        // Split APKs are only queried on API 21 and above; below that, or when getSplitApks
        // returns null, splitApks is null rather than an empty list.
        val splitApks = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageFiles.getSplitApks()?.map { it.toSplitDto() }
        } else {
            null
        }

        // Unlike the lazy fields, this registry entry is looked up again on every request build.
        val baseProps : InitRequestDto =
            ServiceRegistry.getServices()[InitRequestDto::class.java.name] as InitRequestDto

        val currentVersion : Long = PackageInfoHelper.getVersionCode( context )
        // A null result stays null in the request; otherwise the array becomes a list that keeps
        // any null entries.
        val currentHash: Array<String?>? = SignatureUtils.getSignatureHashes( context )

        val clientInfo : UpdateClientInfoRequestDto = systemInfo.toRequestDto()
        // OBB files are listed with no API-level check, unlike split APKs.
        val obbInfo = PackageFiles.getObbFiles().map { it.toObbInfoDto() }

        return UpdateInfoRequestDto(
            baseProps= baseProps,
            appToken= appToken,
            currentVersion= currentVersion,
            currentHash= currentHash?.toList(),
            clientInfo= clientInfo,
            obbInfo= obbInfo,
            splitApks= splitApks
        )
    }

}
