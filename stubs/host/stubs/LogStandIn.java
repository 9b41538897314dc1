// Working replacement of the terminal logging server.
package stubs;

import static stubs.SdkServer.empty;
import static stubs.SdkServer.error;
import static stubs.SdkServer.ok;
import static stubs.SdkServer.tags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small working replacement of the terminal logging server (ps/..., log/...): terminals register
 * by deviceId; the reports of registered terminals are recorded in memory, those of others are
 * refused (errorcode 300002). The strategy list answers from the records: logVersion is the number
 * of reports, and each logId reported is listed as switched on.
 */
final class LogStandIn implements SdkServer.Service {

    private final Set<String> terminals = new LinkedHashSet<>();
    private final List<Map<String, String>> reports = new ArrayList<>();

    @Override
    public String answer(String path, Map<String, String> params) {
        String device = params.get("deviceId");
        if (path.equals("/ps/register")) {
            if (empty(device)) {
                return error("300001", "deviceId is needed");
            }
            terminals.add(device);
            return ok("");
        }
        if (!terminals.contains(device)) {
            return error("300002", "terminal not registered");
        }
        if (path.equals("/log/get_strategy")) {
            return ok("");
        }
        if (!path.equals("/log/get_strategy_all")) {
            Map<String, String> report = new HashMap<>(params);
            report.put("path", path);
            reports.add(report);
            return ok("");
        }
        StringBuilder xml = new StringBuilder(tags("logVersion", reports.size(), "totalSwitch", 1));
        Set<String> logIds = new LinkedHashSet<>();
        for (Map<String, String> report : reports) {
            if (report.get("logId") != null && logIds.add(report.get("logId"))) {
                xml.append("<strategy>").append(tags("logId", report.get("logId"), "logControl", 1))
                        .append("</strategy>");
            }
        }
        return ok(xml.toString());
    }
}
