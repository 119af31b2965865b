/*
 * Serializable key/value pair that prints as "key  value", or as an arrow before the value when
 * the key is "0".
 */
package app.model;

import java.io.Serializable;

public class MemberItem implements Serializable {

    public String key;
    public String value;

    public MemberItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        if (key.equals("0")) return "↓  " + value;
        return (key + "  " + value);
    }
}
