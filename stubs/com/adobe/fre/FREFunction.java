package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's native function: AIR calls it with the app's arguments.
 */
public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
