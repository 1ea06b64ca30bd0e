/*
 * Declares the Retrofit endpoints for the update server: both POST calls send the same
 * UpdateInfoRequestDto body, while getConfig carries the app token in the URL path.
 */
package app.update2

import app.update.request.UpdateInfoRequestDto
import app.update.response.Response
import app.update.response.UpdateCheckResponse
import manifest.UpdateManifest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface UpdateService {

    @POST(value = "check-app-update/")
    suspend fun checkUpdate(
        @Body updateInfoRequestDto: UpdateInfoRequestDto
    ): UpdateCheckResponse

    @POST(value = "download-update/")
    suspend fun downloadUpdate(
        @Body updateInfoRequestDto: UpdateInfoRequestDto
    ): UpdateManifest

    /**
     * The Path name must match the {APP_TOKEN} placeholder exactly.
     */
    @GET(value = "config/{APP_TOKEN}")
    suspend fun getConfig(
        @Path(value = "APP_TOKEN") appToken: String
    ): Response

}
