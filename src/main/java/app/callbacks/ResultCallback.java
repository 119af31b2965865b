/*
 * Callback contract that returns one untyped result, which the receiver has to cast.
 */
package app.callbacks;

public interface ResultCallback {
    void onResult(Object result);
}
