// Working replacement of the upgrade server.
package stubs;

import static stubs.SdkServer.empty;
import static stubs.SdkServer.error;
import static stubs.SdkServer.ok;
import static stubs.SdkServer.tags;

import java.util.Map;

/**
 * Small working replacement of the upgrade server: it holds the newest device version and the
 * newest version of this app, and compares the version a request sends with it. Device check
 * (upgrade/check_version, currentVersion "1.2.3"): updateFlag 1 with the newer version, else 0.
 * App check (appstore_index.fcgi, appPkList "package:versionCode,..."): one AppLists per known
 * package with appUpdateFlag 1 or 0; an unknown package gets error_code.
 */
final class UpgradeStandIn implements SdkServer.Service {

    private static final String DEVICE_VERSION = "2.0";
    private static final String APP_PACKAGE = "com.zalmevik.cloud";
    private static final String APP_VERSION = "1.1";
    private static final int APP_VERSION_CODE = 2;

    @Override
    public String answer(String path, Map<String, String> params) {
        if (path.startsWith("/upgrade/")) {
            String current = params.get("currentVersion");
            if (empty(current)) {
                return error("500001", "currentVersion is needed");
            }
            int offered = compare(DEVICE_VERSION, current) > 0 ? 1 : 0;
            return ok(tags("latestVersion", offered == 1 ? DEVICE_VERSION : current, "updateFlag", offered,
                    "updateType", 0));
        }
        StringBuilder xml = new StringBuilder("<root>");
        for (String app : String.valueOf(params.get("appPkList")).split(",")) {
            String[] pkg = app.split(":");
            if (!APP_PACKAGE.equals(pkg[0]) || pkg.length < 2) {
                xml.append(tags("error_code", "500002", "error_name", "unknown app: " + app));
                continue;
            }
            int offered = APP_VERSION_CODE > Integer.parseInt(pkg[1]) ? 1 : 0;
            xml.append("<AppLists>").append(tags("AppPackageName", APP_PACKAGE, "appVersion", APP_VERSION,
                    "appVersionCode", APP_VERSION_CODE, "appUpdateFlag", offered)).append("</AppLists>");
        }
        return xml.append("</root>").toString();
    }

    /** Compares dotted versions part by part as numbers. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
