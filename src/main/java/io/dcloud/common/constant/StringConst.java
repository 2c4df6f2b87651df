package io.dcloud.common.constant;

import android.net.Uri;
import android.text.TextUtils;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.PlatformUtil;

public class StringConst {
    /** Folder of the apps, under the storage root. */
    public static final String STREAMAPP_KEY_ROOTPATH = "apps/";

    /** The service's base url (ends with "/"): "pdr" setting streamapp_service_url, else the meta-data of that name. */
    public static String STREAMAPP_KEY_BASESERVICEURL() {
        String url = PlatformUtil.getBundleData("pdr", "streamapp_service_url");
        return TextUtils.isEmpty(url) ? AndroidResources.getMetaValue("streamapp_service_url") : url;
    }

    /** True when a backup host is set ("pdr" streamapp_backup_host) and url is not on it already. */
    public static boolean canChangeHost(String url) {
        String backup = PlatformUtil.getBundleData("pdr", "streamapp_backup_host");
        // The origins are compared by prefix, so a url on the backup host is not switched again.
        return !TextUtils.isEmpty(backup) && !url.startsWith(origin(backup));
    }

    /** url with the backup's scheme://host:port in place of its own. */
    public static String changeHost(String url) {
        // Call this only after canChangeHost returned true; the backup host must be set. Example:
        // "<scheme>://<host>:<port>/apps/A1/icon.png" keeps "/apps/A1/icon.png".
        return origin(PlatformUtil.getBundleData("pdr", "streamapp_backup_host")) + url.substring(origin(url).length());
    }

    private static String origin(String url) {
        Uri uri = Uri.parse(url);
        // The encoded authority keeps the user info and the port.
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }
}
