/*
 * Holds a string key, a string value and a nullable Boolean flag.
 */
package app.topics.model;

public class KeyValue {
    public String key;
    public String value;
    public Boolean flag;

    public KeyValue(String key, String value, Boolean flag) {
        this.key = key;
        this.value = value;
        this.flag = flag;
    }

}
