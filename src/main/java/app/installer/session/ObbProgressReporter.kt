/*
 * Forwards OBB download progress from the registered FileDownloader to the current downloader in
 * DownloaderHolder. Construction looks up the FileDownloader in ServiceRegistry and subscribes
 * this object, so that service must already be registered.
 */
package app.installer.session

import app.installer.sai.DownloaderHolder
import app.registry2.ServiceRegistry
import download3.FileDownloader
import download3.ObbProgressCallback

class ObbProgressReporter : ObbProgressCallback {
    private val progressDataLazy = lazy {
        ServiceRegistry.getServices()[SaiInstallProgressDataSource::class.java.name] as SaiInstallProgressDataSource
    }
    private val modelLazy = lazy {
        ServiceRegistry.getServices()[DownloaderHolder::class.java.name] as DownloaderHolder
    }
    private val model: DownloaderHolder
        get() = modelLazy.value
    private val obbSourceLazy = lazy {
        ServiceRegistry.getServices()[FileDownloader::class.java.name] as FileDownloader
    }
    private val obbSource: FileDownloader
        get() = obbSourceLazy.value

    companion object;

    init {
        obbSource.addObserver(this)
    }

    override fun onProgress(progress: Int) {
        // The value passes through as is; when the holder has no downloader, it is dropped.
        model.getDownloader()?.progress = progress
    }
}
