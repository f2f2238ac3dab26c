package model;

/**
 * One stored config record. queryLatest fills content, active and timestamp (__c, __a, __ts);
 * getConfig fills code (__a) and data (__c). Fields stay null when there is no record.
 */
public class RemoteConfigResponse {
    public String content;
    public String active;
    public String timestamp;
    public String code;
    public String data;
}
