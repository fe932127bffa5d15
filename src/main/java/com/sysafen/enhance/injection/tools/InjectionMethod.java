/*
 * Values for Inject.method(); INSERT_OR_APPEND is the only one.
 */
package com.sysafen.enhance.injection.tools;

public enum InjectionMethod {
    INSERT_OR_APPEND
}
