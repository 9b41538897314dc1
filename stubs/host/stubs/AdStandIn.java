// Plain stand-in for the ad insertion server.
package stubs;

import static stubs.SdkServer.error;
import static stubs.SdkServer.ok;

import java.util.Map;

/**
 * Plain stand-in for the ad insertion server, which is not rebuilt: it has no ads, so the ad
 * strategy is "none" and an ad link request finds no link.
 */
final class AdStandIn implements SdkServer.Service {

    @Override
    public String answer(String path, Map<String, String> params) {
        if ("getadstrategy".equals(params.get("action"))) {
            return ok(SdkServer.tags("adstrategy", "none"));
        }
        return error("100002", "no ad");
    }
}
