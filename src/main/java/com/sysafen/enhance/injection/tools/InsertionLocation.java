/*
 * Values for Inject.insertion(): where the injected call goes in the marked method.
 */
package com.sysafen.enhance.injection.tools;

public enum InsertionLocation {
    START_OF_METHOD,
    AFTER_SUPER
}
