package app.installer.session

import app.installer.sai.SaiInstallModelHolder
import app.registry2.ServiceRegistry
import download3.ObbFileDataSource
import download3.ObbProgressCallback

class ObbProgressReporter : ObbProgressCallback {
    private val progressDataLazy = lazy {
        ServiceRegistry.getServices()[SaiInstallProgressDataSource::class.java.name] as SaiInstallProgressDataSource
    }
    private val modelLazy = lazy {
        ServiceRegistry.getServices()[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
    }
    private val model: SaiInstallModelHolder
        get() = modelLazy.value
    private val obbSourceLazy = lazy {
        ServiceRegistry.getServices()[ObbFileDataSource::class.java.name] as ObbFileDataSource
    }
    private val obbSource: ObbFileDataSource
        get() = obbSourceLazy.value

    companion object;

    /**
     * Registering here resolves obbSource eagerly and subscribes as soon as an instance is built.
     */
    init {
        obbSource.addObserver(this)
    }

    /**
     * The value is passed on unscaled, and nothing happens while the model has no downloader.
     */
    override fun onProgress(progress: Int) {
        model.downloader?.setProgress(progress)
    }
}
