/*
 * Checks that the AppInfo constants reach JavaScript as one JSON line with the package name,
 * version and build number.
 */
package eu.telrivik.seduo;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoModuleTest {
    @Rule
    public final JsHost js = new JsHost();

    @Test
    public void constantsCarryPackageVersionAndBuildNumber() throws Exception {
        js.play("{\"constants\":\"AppInfo\"}");
        // The whole line is compared, so the keys must also come out in this order.
        assertEquals("constants AppInfo {\"currentBuildNumber\":2097217,\"packageName\":\"eu.telrivik.seduo\",\"currentVersion\":\"2.0.1\"}",
                js.await("constants AppInfo"));
    }
}
