/*
 * Runs each test like RobolectricTestRunner, but builds a changed instrumentation configuration so
 * the app's javax.microedition lcdui, midlet, rms and media classes are loaded by the sandbox
 * class loader along with the Android classes they call. The rest of the default configuration is
 * copied field by field from a builder seeded with Robolectric's own, and only shouldAcquire is
 * overridden. Every test class here runs under this runner.
 */
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, but loading the app's J2ME bridge (javax.microedition.*) inside the
 * sandbox with the Android classes it runs on; Robolectric leaves every javax. class outside.
 */
public class BridgeRunner extends RobolectricTestRunner {

    public BridgeRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
                b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire,
                b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
                b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Only names under the four listed subpackages match, e.g.
                // javax.microedition.lcdui.Image; all other names fall back to Robolectric's own
                // rule.
                return name.matches("javax\\.microedition\\.(lcdui|midlet|rms|media)\\..*")
                        || super.shouldAcquire(name);
            }
        };
    }
}
