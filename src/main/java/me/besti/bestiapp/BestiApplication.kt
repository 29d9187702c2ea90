package me.besti.bestiapp

import android.app.Application
import com.google.android.gms.maps.MapsInitializer
import me.besti.bestiapp.core.config.AppConfig
import me.besti.bestiapp.core.di.AppContainer

/** Composition root — builds the app container once per process and starts OneSignal and pending place uploads. */
class BestiApplication : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Requests the latest Maps renderer before any map is shown; failures are ignored.
        runCatching {
            MapsInitializer.initialize(
                applicationContext,
                MapsInitializer.Renderer.LATEST,
            ) { /* latest renderer ready (or unavailable) for this process */ }
        }
        // Must be assigned before the OneSignal and upload calls below, which reach their managers
        // through it; activities read it later through this lateinit property.
        container = AppContainer(applicationContext)
        container.oneSignalManager.initialize(AppConfig.onesignalAppId)
        container.placeUploadManager.reconcilePendingWork()
    }
}
