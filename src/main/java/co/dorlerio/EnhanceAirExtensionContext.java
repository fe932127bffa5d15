package co.dorlerio;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.sysafen.enhance.Enhance;

import java.util.HashMap;
import java.util.Map;

/**
 * The functions that an AIR app calls. Purchase and consume outcomes come back to the app as
 * status events whose code is the callback's name and whose level is the product id.
 */
public class EnhanceAirExtensionContext extends FREContext {

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<>();
        functions.put("logCustomEvent", (context, args) -> {
            Enhance.logCustomEvent(args[0].getAsString());
            return null;
        });
        functions.put("attemptPurchase", (context, args) -> {
            String productId = args[0].getAsString();
            Enhance.attemptPurchase(productId, new StatusEventCallbacks(productId));
            return null;
        });
        functions.put("consume", (context, args) -> {
            String productId = args[0].getAsString();
            Enhance.consume(productId, new StatusEventCallbacks(productId));
            return null;
        });
        return functions;
    }

    @Override
    public void dispose() {
        Log.d(EnhanceAirExtension.TAG, "dispose");
    }

    private class StatusEventCallbacks extends Enhance.OutcomeCallbacks {

        StatusEventCallbacks(String productId) {
            super(productId);
        }

        @Override
        protected void tell(String outcome) {
            dispatchStatusEventAsync(outcome, productId);
        }
    }
}
