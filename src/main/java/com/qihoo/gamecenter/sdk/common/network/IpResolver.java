package com.qihoo.gamecenter.sdk.common.network;

import android.content.Context;
import android.net.Uri;

import java.net.InetAddress;

/** The fallback address of a host whose name gave no answer: the IP the resolver reports for it now. */
public class IpResolver {
    private static IpResolver instance;

    private IpResolver() {
    }

    public static synchronized IpResolver getInstance(Context context) {
        if (instance == null) {
            instance = new IpResolver();
        }
        return instance;
    }

    public boolean canResolve(String url) {
        return getIp(url) != null;
    }

    /** The host's IP, or null when it is already an address or can't be resolved. */
    public String getIp(String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (host == null || host.matches("[0-9.]+") || host.contains(":")) {
                return null;
            }
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
