/*
 * Static helpers around android.app.Person: newBuilder returns a fresh Person.Builder and init
 * does nothing.
 */
package com.gallalio.app;

/** android.app.Person 相关的辅助方法。 */
public abstract class PersonHelper {
    public static android.app.Person.Builder newBuilder() { return new android.app.Person.Builder(); }
    public static void init() {}
}
