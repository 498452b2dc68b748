package dk.lansabex.dgws_idws_proxy.util;

import com.google.gson.Gson;

import dk.lansabex.dgws_idws_proxy.security.ProxyData;

public class ProxyUtil {

    /**
     * Deserialize json representation of the ProxyData into Java object
     * @param json The string representation of ProxyData
     * @return ProxyData object
     */
    public static ProxyData deserialize(String json) {
        // A missing header yields null rather than an exception, so callers must check for null.
        if (json == null) return null;

        Gson gson = new Gson();
        // Gson fills fields by reflection, so requestId and the timestamp come from the json and
        // are not regenerated.
        return gson.fromJson(json, ProxyData.class);
    }

    /**
     * Serialize the ProxyData object into its json representation
     * @param proxyData ProxyData object
     * @return ProxyData's json representation
     */
    public static String serialize(ProxyData proxyData) {
        // Mirrors deserialize: null in, null out.
        if (proxyData == null) return null;

        Gson gson = new Gson();
        // Null fields are left out of the json by default Gson settings.
        return gson.toJson(proxyData);
    }
}
