package app.callbacks;

public interface ResponseCallback {
    public void onSelected(String itemName, int position);
}
