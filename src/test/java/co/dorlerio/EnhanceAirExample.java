package co.dorlerio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.adobe.air.StaticPageActivity;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) starts the app's activity, then this plays the Adobe AIR
 * runtime's part: it loads the extension, calls each function of its context with a value, and
 * disposes of it. Android's log goes to standard output.
 * Run with: mvn -q test -Dtest=EnhanceAirExample
 */
@RunWith(RobolectricTestRunner.class)
public class EnhanceAirExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(StaticPageActivity.class).setup();
        shadowOf(getMainLooper()).idle();

        FREExtension extension = new EnhanceAirExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        for (Map.Entry<String, FREFunction> function : context.getFunctions().entrySet()) {
            String value = function.getKey().equals("logCustomEvent") ? "level_complete" : "coins";
            System.out.println("AIR calls " + function.getKey() + "(\"" + value + "\")");
            function.getValue().call(context, new FREObject[] { FREObject.newObject(value) });
            shadowOf(getMainLooper()).idle();
        }
        context.dispose();
        extension.dispose();
    }
}
