/*
 * An immutable value holding the device and app facts the Atlas SDK sends: app id, store, undi and
 * a root flag.
 */
package net.talveren.atlas.model;

/**
 * Atlas SDKで送信するデバイス・ユーザ情報
 */
public class DeviceInfo {
    public final String appId;
    public final String store;
    public final String undi;
    public final boolean rooted;

    public DeviceInfo(String appId, String store, String undi, boolean rooted) {
        this.appId = appId;
        this.store = store;
        this.undi = undi;
        this.rooted = rooted;
    }
}
