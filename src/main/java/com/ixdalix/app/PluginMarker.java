/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.ixdalix.app;

public abstract class PluginMarker {}
