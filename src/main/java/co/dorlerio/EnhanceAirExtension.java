/*
 * Entry point of an Adobe AIR native extension: the runtime calls initialize, which logs the
 * connector version, then createContext, which returns a new EnhanceAirExtensionContext whatever
 * context type is asked for; dispose only logs.
 */
package co.dorlerio;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class EnhanceAirExtension implements FREExtension {

    public static final String TAG = "EnhanceAirExtension";

    private final static String AIR_CONNECTOR_VERSION = "3.1.0"; // the version of the standard connector

    @Override
    public FREContext createContext(String contextType) {
        Log.d(TAG, "createContext");
        return new EnhanceAirExtensionContext();
    }

    @Override
    public void dispose() {
        Log.d(TAG, "dispose");
    }

    @Override
    public void initialize() {
        Log.d(TAG, "initialize Enhance AIR connector version " + AIR_CONNECTOR_VERSION);
    }
}
