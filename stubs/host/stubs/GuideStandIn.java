// Working replacement of the channel and programme guide (EPG) server.
package stubs;

import static stubs.SdkServer.error;
import static stubs.SdkServer.escape;
import static stubs.SdkServer.ok;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small working replacement of the channel and programme guide (EPG) server: serves the records of
 * guide.txt (beside this file; its head says how) by the request's action and parameters, and keeps
 * reported channels in memory. Reply: response / resultcode 0 and one element per record, named
 * by its kind, with the record's fields as attributes.
 */
final class GuideStandIn implements SdkServer.Service {

    private static final String DATA = "stubs/host/stubs/guide.txt";

    private final Map<String, String> actions = new HashMap<>();
    /** Each record: its kind under "", then its fields. */
    private final List<Map<String, String>> records = new ArrayList<>();

    GuideStandIn() {
        try {
            for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
                String[] words = line.trim().split("\\s+", 2);
                if (words.length < 2 || words[0].startsWith("#")) {
                    continue;
                } else if (words[0].startsWith("@")) {
                    actions.put(words[0].substring(1), words[1]);
                } else {
                    Map<String, String> record = new LinkedHashMap<>();
                    record.put("", words[0]);
                    for (String field : words[1].split("\\s+")) {
                        String[] kv = field.split("=", 2);
                        record.put(kv[0], kv[1].replace('_', ' '));
                    }
                    records.add(record);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String answer(String path, Map<String, String> params) {
        String kinds = actions.get(params.get("action"));
        if (kinds == null) {
            return error("100001", "unknown action: " + params.get("action"));
        }
        if (kinds.startsWith("+")) {
            return ok(element(report(kinds.substring(1), params)));
        }
        StringBuilder xml = new StringBuilder();
        for (Map<String, String> record : records) {
            if (Arrays.asList(kinds.split(" ")).contains(record.get("")) && matches(record, params)) {
                xml.append(element(record));
            }
        }
        return ok(xml.toString());
    }

    /** Adds a record of the kind with the posted values of the fields that kind has. */
    private Map<String, String> report(String kind, Map<String, String> params) {
        Map<String, String> added = new LinkedHashMap<>();
        added.put("", kind);
        for (Map<String, String> record : new ArrayList<>(records)) {
            if (kind.equals(record.get(""))) {
                for (String field : record.keySet()) {
                    if (!field.isEmpty() && params.containsKey(field)) {
                        added.put(field, params.get(field));
                    }
                }
            }
        }
        records.add(added);
        return added;
    }

    private static boolean matches(Map<String, String> record, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = record.get(param.getKey());
            if (param.getKey().equals("keyword")) {
                String name = String.valueOf(record.get("name")).toLowerCase(Locale.ROOT);
                if (!name.contains(param.getValue().toLowerCase(Locale.ROOT))) {
                    return false;
                }
            } else if (value != null && !value.equals(param.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static String element(Map<String, String> record) {
        StringBuilder xml = new StringBuilder("<").append(record.get(""));
        for (Map.Entry<String, String> field : record.entrySet()) {
            if (!field.getKey().isEmpty()) {
                xml.append(' ').append(field.getKey()).append("=\"").append(escape(field.getValue())).append('"');
            }
        }
        return xml.append("/>").toString();
    }
}
