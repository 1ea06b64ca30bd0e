/*
 * Builds one process-wide map from class names to service instances, which other code reads back
 * through getServices. initialize runs a fixed sequence of registration steps, and each step
 * writes entries keyed by a class's Java name, so a later write to the same key replaces the
 * earlier one. Order matters: registerUpdateService reads the AppTokenProvider put by
 * registerSupport, and registerAppInfo reads the SettingLocalDataSource from registerSupport and
 * the Context from registerDispatchers. If either runs before its source, the cast of the missing
 * null entry throws. The map is a plain HashMap with no locking.
 */
package app.registry2

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.Log
import api.DeviceInfoProvider
import app.config.AppTokenProvider
import app.config.DefaultPreferenceStore
import app.core.GlobalDispatchers
import app.core.PackageInfoHelper
import app.core.SdkVersionChecker
import app.core.ViewModelStoreHolder
import app.download.DownloadVerifier
import app.download2.DownloadController
import app.install.InstallStateEmitter
import app.installer.SaiInstallStateDataSource
import app.installer.SessionEventHub
import app.installer.SessionStateRepository
import app.installer.session.ObbProgressReporter
import app.installer.session.SaiInstallProgressDataSource
import app.installer.session.SessionProgressMonitor
import app.installer.sai.ApkSessionWriter
import app.installer.sai.DownloaderHolder
import app.installer.sai.InstallerSettings
import app.installer.sai.PackageSessionManager
import app.installer.sai.SaiInstallManager
import app.registry.ObjectRegistry
import app.settings.ApplicationVersionStore
import app.update2.DownloadManager
import app.update2.ShareLinkSyncer
import app.update2.UpdateService
import com.google.gson.GsonBuilder
import data.SettingLocalDataSource
import download3.FileDownloader
import download3.ObbRepository
import dto.InitRequestDto
import features.DeviceFeatureReader
import features.NativeLibraryScanner
import features.SharedInfoCollector
import features.SharedLibraryInfoProvider
import kotlinx.coroutines.Dispatchers
import logging.ErrorReporter
import logging.LoggerConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import storage2.FileManager
import java.util.Locale
import java.util.concurrent.TimeUnit

object ServiceRegistry {
    /**
     * Keys are fully qualified names from Class.name, and values are stored as Any, so every
     * reader must cast to the expected type.
     */
    private val services = HashMap<String, Any>()

    // === Core ObjectRegistry ===
    private fun registerCoreModules(ctx: Context) = services.run {
        ObjectRegistry.checkContext(ctx)
        // Core instances go in first, so any key that a later step writes with the same class name
        // overrides the copied entry.
        putAll(ObjectRegistry.instances)
    }

    private fun registerDefaults() = services.apply {
        this[DefaultPreferenceStore::class.java.name] = DefaultPreferenceStore()
        this[ApplicationVersionStore::class.java.name] = ApplicationVersionStore()
    }

    private fun registerTheme(ctx: Context) = services.apply {
        // Takes the theme of the context passed to initialize, not of its application context.
        this[Resources.Theme::class.java.name] = ctx.theme
    }

    private fun registerSupport() = services.apply {
        // registerSupport runs after registerDefaults, so this second DefaultPreferenceStore
        // replaces the one stored there under the same key.
        this[DefaultPreferenceStore::class.java.name] = DefaultPreferenceStore()
        this[SettingLocalDataSource::class.java.name] = SettingLocalDataSource()
        this[AppTokenProvider::class.java.name] = AppTokenProvider()
    }

    private fun registerJobs() = services.apply {
        this[FileManager::class.java.name] = FileManager()
    }

    private fun registerRepositories() = services.apply {
        this[DownloadVerifier::class.java.name] = DownloadVerifier()
        this[DownloadController::class.java.name] = DownloadController()
    }

    private fun registerDispatchers(ctx: Context) = services.apply {
        // Stores the application context rather than the given one, and registerAppInfo later
        // reads it back under this key.
        this[Context::class.java.name] = ctx.applicationContext
        this[SdkVersionChecker::class.java.name] = SdkVersionChecker()
        this[GlobalDispatchers::class.java.name] = GlobalDispatchers(
            Dispatchers.Main, Dispatchers.IO, Dispatchers.Default
        )
        this[ViewModelStoreHolder::class.java.name] = ViewModelStoreHolder()
    }

    private fun registerNetwork() = services.apply {
        this[FileDownloader::class.java.name] = FileDownloader()
        this[ObbRepository::class.java.name] = ObbRepository()
    }

    private fun registerLocal() = services.apply {
        this[DownloaderHolder::class.java.name] = DownloaderHolder()

        // Below API 21 this key is never written, so a lookup for SessionProgressMonitor returns
        // null on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this[SessionProgressMonitor::class.java.name] = SessionProgressMonitor()
        }

        this[SaiInstallProgressDataSource::class.java.name] = SaiInstallProgressDataSource()
        this[ObbProgressReporter::class.java.name] = ObbProgressReporter()
        this[SaiInstallStateDataSource::class.java.name] = SaiInstallStateDataSource()
        this[SessionStateRepository::class.java.name] = SessionStateRepository()
        this[PackageSessionManager::class.java.name] = PackageSessionManager()
        this[SessionEventHub::class.java.name] = SessionEventHub()
        this[ApkSessionWriter::class.java.name] = ApkSessionWriter()
        this[InstallerSettings::class.java.name] = InstallerSettings()
        this[SaiInstallManager::class.java.name] = SaiInstallManager()
    }

    private fun registerModels() = services.apply {
        this[DownloadManager::class.java.name] = DownloadManager()
        this[InstallStateEmitter::class.java.name] = InstallStateEmitter()
    }

    private fun registerMapper() = services.apply {
        this[ShareLinkSyncer::class.java.name] = ShareLinkSyncer()
    }

    private fun registerStores() = services.apply {
        this[DeviceFeatureReader::class.java.name] = DeviceFeatureReader()
        this[NativeLibraryScanner::class.java.name] = NativeLibraryScanner()
        this[SharedLibraryInfoProvider::class.java.name] = SharedLibraryInfoProvider()
        this[SharedInfoCollector::class.java.name] = SharedInfoCollector()
    }

    /**
     * Each call builds a separate client, with connect and read timeouts of 60 seconds each.
     */
    private fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS).build()

    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so any URL passed here must
     * end with one.
     */
    private fun createRetrofit(
        okHttp: OkHttpClient,
        baseUrl: String = "https://api.sdkvendor.example/sdk/"
    ): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
        .client(okHttp)
        .build()

    private fun registerUpdateService() = services.apply {
        val serverUrl = (this[AppTokenProvider::class.java.name] as AppTokenProvider).getServerUrl()
        // A non-null server URL becomes the base URL, while a null one falls back to
        // createRetrofit's default parameter; either path builds a new OkHttpClient.
        val retrofit = serverUrl?.let { createRetrofit(createHttpClient(), it) } ?: createRetrofit(createHttpClient())
        // Retrofit generates an implementation of the UpdateService interface backed by the client
        // above.
        this[UpdateService::class.java.name] = retrofit.create(UpdateService::class.java)
    }

    private fun initLogger() {
        ErrorReporter.configure(LoggerConfig(Log.WARN))
    }

    private fun registerAppInfo() = services.apply {
        val clientId = (this[SettingLocalDataSource::class.java.name] as SettingLocalDataSource).getClientId()

        val ctx = this[Context::class.java.name] as Context
        // The version code comes from the stored application context, not from the context passed
        // to initialize.
        val versionCode = PackageInfoHelper.getVersionCode(ctx)
        val sdk = Build.VERSION.SDK_INT
        val version = "0.9.1-alpha04"
        val lang = Locale.getDefault().language

        // Combines the stored client ID, the app version code, the device SDK level, the fixed
        // version string, the default locale's language and device info into one request object,
        // which is stored for later readers.
        val initRequest = InitRequestDto(clientId, versionCode, sdk, version, lang, DeviceInfoProvider.createDeviceInfo())
        this[InitRequestDto::class.java.name] = initRequest
    }

    // === Public ===
    fun getServices(): HashMap<String, Any> = services

    /**
     * Calling this again re-runs every step and replaces each entry with a newly created instance.
     */
    fun initialize(context: Context) {
        registerCoreModules(context)
        registerDefaults()
        registerDispatchers(context)
        registerSupport()
        registerJobs()
        registerRepositories()
        registerNetwork()
        registerLocal()
        registerModels()
        registerMapper()
        registerStores()
        registerUpdateService()
        initLogger()
        registerTheme(context)
        registerAppInfo()
    }
}
