/*
 * Supplies a String on demand through its single get method.
 */
package app.common;

public interface Provider<T> {
    String get();
}
