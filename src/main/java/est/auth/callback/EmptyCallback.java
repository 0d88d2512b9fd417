/*
 * Declares no methods, so any class can implement it without adding behaviour.
 */
package est.auth.callback;

public interface EmptyCallback {
}
