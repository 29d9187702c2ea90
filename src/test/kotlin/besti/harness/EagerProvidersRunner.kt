/*
 * Hooks the per-test sandbox setup to switch on the test environment's content-provider
 * installation flag, then hands over to Robolectric's normal beforeTest.
 */
package besti.harness

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric runner that installs the manifest's content providers before `Application.onCreate`, as a device
 * does at process start (androidx.startup: WorkManager, ProcessLifecycle, the settings library supabase Auth uses).
 */
class EagerProvidersRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        // The setter is looked up by name through reflection, so if it is absent this throws
        // NoSuchMethodException when a test starts.
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        // The flag is set before this call, so it is already in place when the superclass sets up
        // the application.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
