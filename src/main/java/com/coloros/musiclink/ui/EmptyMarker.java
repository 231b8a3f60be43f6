/*
 * Declares an empty final class that has no fields or methods.
 */
package com.coloros.musiclink.ui;

public final class EmptyMarker {
}
