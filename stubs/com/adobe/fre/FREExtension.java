package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime's extension interface: AIR calls initialize, createContext
 * and, at the end, dispose.
 */
public interface FREExtension {
    FREContext createContext(String contextType);
    void dispose();
    void initialize();
}
