/*
 * Callback contract that receives an item name together with its int position.
 */
package app.callbacks;

public interface ResponseCallback {
    public void onResponse(String itemName, int position);
}
