/*
 * Stand-in for the host platform, no part of the product: the in-memory database behind the
 * stand-in's services. It holds each entity's metadata and rows, the document links, exchange
 * rates, app parameters and available services that the runner reads from its input, and a record
 * of what the host did for the plug-ins (operations, dispatched calls, saved links).
 *
 * A query reads property paths: a dotted path follows references and gives the referenced row's
 * id; a path that starts with an entry gives one row per entry row, the header repeated.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();
    /** Document links: source entity, source id, target entity, target id. */
    public static final List<Object[]> LINKS = new ArrayList<>();
    /** Exchange rates: from currency id, to currency id, rate, date it applies from. */
    public static final List<Object[]> RATES = new ArrayList<>();
    /** App parameters, keyed by app id, org id and parameter key joined with "/". */
    public static final Map<String, Object> PARAMETERS = new HashMap<>();
    /** Services that can be dispatched to, as "cloud/app/service". */
    public static final Set<String> SERVICES = new HashSet<>();
    /** What the host did for the plug-ins, one line each, in order. */
    public static final List<String> RECORD = new ArrayList<>();

    private Store() {
    }

    public static void reset() {
        TYPES.clear();
        ROWS.clear();
        LINKS.clear();
        RATES.clear();
        PARAMETERS.clear();
        SERVICES.clear();
        RECORD.clear();
    }

    public static void define(String entity, String mainOrg) {
        TYPES.put(entity, new MainEntityType(entity, mainOrg));
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, name -> new MainEntityType(name, null));
    }

    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, name -> new ArrayList<>());
    }

    public static DynamicObject find(String entity, Object pk) {
        return pk == null ? null : rows(entity).stream()
                .filter(row -> row.getPkValue() != null && compare(row.getPkValue(), pk) == 0).findFirst().orElse(null);
    }

    /**
     * Orders numbers by value, dates by time, and anything else by its text.
     */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /**
     * The names of a select list such as "id, bank.country as country, entry.amt amt"; an item
     * without an alias is named by its path.
     */
    public static List<String> aliases(String selectFields) {
        List<String> aliases = new ArrayList<>();
        selectItems(selectFields).forEach(words -> aliases.add(words[words.length - 1]));
        return aliases;
    }

    /**
     * The words of each item of a select list: its path, then its alias if it has one.
     */
    private static List<String[]> selectItems(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            items.add(item.trim().split("\\s+"));
        }
        return items;
    }

    /**
     * The values of the select list on each row that passes every filter, in the order asked for
     * (ascending on each field), at most top rows when top is positive.
     */
    public static List<Object[]> query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> paths = new ArrayList<>();
        selectItems(selectFields).forEach(words -> paths.add(words[0]));
        List<String> order = orderBy == null || orderBy.trim().isEmpty()
                ? Collections.emptyList() : Arrays.asList(orderBy.trim().split("\\s*,\\s*"));
        List<QFilter> conditions = filters == null ? Collections.emptyList() : Arrays.asList(filters);
        List<String> used = new ArrayList<>(paths);
        used.addAll(order);
        conditions.forEach(f -> used.addAll(f.getProperties()));
        String entry = entryOf(entity, used);

        List<Function<String, Object>> matches = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            List<DynamicObject> entryRows = entry == null ? null : row.getDynamicObjectCollection(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Function<String, Object> values = path -> value(row, entry, entryRow, path);
                if (conditions.stream().allMatch(f -> f.test(values))) {
                    matches.add(values);
                }
            }
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            String path = order.get(i);
            matches.sort(Comparator.comparing(v -> v.apply(path), Comparator.nullsFirst(Store::compare)));
        }
        List<Object[]> result = new ArrayList<>();
        for (Function<String, Object> values : matches) {
            if (top > 0 && result.size() == top) {
                break;
            }
            result.add(paths.stream().map(values).toArray());
        }
        return result;
    }

    private static String entryOf(String entity, List<String> paths) {
        for (String path : paths) {
            String first = path.split("\\.")[0];
            if (rows(entity).stream().anyMatch(row -> row.get(first) instanceof DynamicObjectCollection)) {
                return first;
            }
        }
        return null;
    }

    private static Object value(DynamicObject row, String entry, DynamicObject entryRow, String path) {
        Object value;
        if (entry != null && path.startsWith(entry + ".")) {
            value = entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1));
        } else {
            value = row.get(path);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
