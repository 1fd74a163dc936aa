/*
 * Declares an empty abstract class with no members, so it holds no constants.
 */
package com.gallalio.app;

public abstract class Constants {
}
