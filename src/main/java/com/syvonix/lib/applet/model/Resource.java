/*
 * Holds one resource record whose fields Gson fills from the JSON keys named in the annotations;
 * being Serializable, the same object can also pass through Java serialization.
 */
package com.syvonix.lib.applet.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Resource implements Serializable {

    @SerializedName("url")
    public String url;

    /**
     * algorithm and hash are kept as plain strings, and nothing in this class checks them against
     * the content at url.
     */
    @SerializedName("algorithm")
    public String algorithm;

    @SerializedName("hash")
    public String hash;

    @SerializedName("version")
    public String version;

    /**
     * The implicit no-argument constructor leaves this at 0, so a record without a res_type key
     * reads as type 0.
     */
    @SerializedName("res_type")
    public int res_type;

    @SerializedName("meta_id")
    public String meta_id;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getRes_type() {
        return res_type;
    }

    public void setRes_type(int res_type) {
        this.res_type = res_type;
    }

    public String getMeta_id() {
        return meta_id;
    }

    public void setMeta_id(String meta_id) {
        this.meta_id = meta_id;
    }
}
