package model;

/**
 * One remote config item: key, value, type, extra and group (k, v, t, e, g in the stored JSON).
 */
public class ConfigEntry {
    public String key;
    public String value;
    public String type;
    public String extra;
    public String group;

    @Override
    public String toString() {
        return "ConfigEntry{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", type='" + type + '\'' +
                ", extra='" + extra + '\'' +
                ", group='" + group + '\'' +
                '}';
    }
}
