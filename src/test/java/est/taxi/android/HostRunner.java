package est.taxi.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric as the host, which also does what Android does before Application.onCreate and Robolectric 4.18.1
 * leaves off by default: it creates the manifest's content providers (FirebaseInitProvider starts Firebase's
 * default app). Every Robolectric test runs with it.
 */
public class HostRunner extends RobolectricTestRunner {
    /**
     * The runner is built per test class; the content-provider switch is flipped per test in
     * beforeTest.
     */
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The environment's class belongs to the sandbox's class loader, so it is reached by
        // reflection: a cast to the runner's own copy of that class would fail.
        Object host = ((AndroidSandbox) sandbox).getTestEnvironment(); // an AndroidTestEnvironment of the sandbox's loader
        host.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(host, true);
        // Set before super.beforeTest, which sets up the application; set afterwards, this test
        // would start without the providers.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
