/*
 * Stand-in for the host platform, no part of the product: plays the host's part for one plug-in.
 * It reads a JSON file, fills the stand-in's store, calls the plug-in named in "run" the way the
 * host does, and prints the outcome: each indicator item, each bill's errors and messages, or the
 * data upgrade's result, then what the host did for the plug-in (operations, dispatched calls,
 * links). The README describes the input.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.tmc.tmbrm.extpoint.IEvaluationRefData;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataItem;
import kd.sdk.tmc.tmbrm.extpoint.bean.RefDataRequest;
import kd.tmc.fbp.common.init.ITmcSyncData;
import kd.tmc.fbp.common.init.SyncDataResult;

public class HostRunner {

    /** A reference read from the input, {"ref": entity, "id": n}, until the rows are all there. */
    private static final class Ref {
        final String entity;
        final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner INPUT.json");
            System.exit(2);
        }
        System.out.print(run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)));
    }

    /**
     * Loads the input, runs its plug-in and returns what the runner prints.
     */
    public static String run(String json) throws Exception {
        JsonObject input = JsonParser.parseString(json).getAsJsonObject();
        load(input);
        JsonObject run = input.getAsJsonObject("run");
        Object plugin = Class.forName(run.get("plugin").getAsString()).getDeclaredConstructor().newInstance();
        StringBuilder out = new StringBuilder();
        if (plugin instanceof IEvaluationRefData) {
            for (RefDataItem item : ((IEvaluationRefData) plugin).getDataItemValue(request(run.getAsJsonObject("request")))) {
                out.append("item ").append(item.getFinOrgId()).append(' ').append(item.getKey()).append(" = ").append(item.getValue());
                if (item.getCountryData() != null) {
                    out.append(" countries ").append(new TreeMap<>(item.getCountryData()));
                }
                out.append('\n');
            }
        } else if (plugin instanceof AbstractValidator) {
            validate((AbstractValidator) plugin, run, out);
        } else if (plugin instanceof ITmcSyncData) {
            SyncDataResult result = ((ITmcSyncData) plugin).syncData();
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            out.append("begin ").append(time.format(result.getBeginDate())).append(", end ").append(time.format(result.getEndDate()))
                    .append(", success count ").append(result.getSuccessCount()).append('\n')
                    .append("result: ").append(result.getResult()).append('\n');
        } else {
            throw new IllegalArgumentException(plugin.getClass().getName() + " is no plug-in the host can run");
        }
        Store.RECORD.forEach(line -> out.append("host: ").append(line).append('\n'));
        return out.toString();
    }

    private static void validate(AbstractValidator validator, JsonObject run, StringBuilder out) {
        String entity = run.get("entity").getAsString();
        List<ExtendedDataEntity> bills = new ArrayList<>();
        for (JsonElement id : run.getAsJsonArray("ids")) {
            DynamicObject bill = Store.find(entity, value(id));
            if (bill == null) {
                throw new IllegalArgumentException(entity + " has no bill " + id);
            }
            bills.add(new ExtendedDataEntity(bill));
        }
        OperateOption option = OperateOption.create();
        if (run.has("variables")) {
            run.getAsJsonObject("variables").entrySet().forEach(v -> option.setVariableValue(v.getKey(), v.getValue().getAsString()));
        }
        validator.initialize(run.has("operateKey") ? run.get("operateKey").getAsString() : "save", option,
                bills.toArray(new ExtendedDataEntity[0]));
        validator.validate();
        for (ExtendedDataEntity bill : bills) {
            String name = "bill " + bill.getDataEntity().getPkValue() + " " + bill.getDataEntity().getString("billno") + ": ";
            validator.getErrors().getOrDefault(bill, new ArrayList<>()).forEach(e -> out.append(name).append("error: ").append(e).append('\n'));
            validator.getMessages().getOrDefault(bill, new ArrayList<>()).forEach(m -> out.append(name).append("message: ").append(m).append('\n'));
            if (!validator.getErrors().containsKey(bill) && !validator.getMessages().containsKey(bill)) {
                out.append(name).append("passed\n");
            }
        }
    }

    private static RefDataRequest request(JsonObject request) {
        JsonObject ext = request.getAsJsonObject("extMap");
        Map<String, Object> extMap = new HashMap<>();
        extMap.put("allOrgIds", longs(ext.get("allOrgIds")));
        Map<Long, Set<Long>> finOrgIdMap = new HashMap<>();
        ext.getAsJsonObject("finOrgIdMap").entrySet()
                .forEach(e -> finOrgIdMap.put(Long.valueOf(e.getKey()), new HashSet<>(longs(e.getValue()))));
        extMap.put("finOrgIdMap", finOrgIdMap);
        return new RefDataRequest(request.get("key").getAsString(), longs(request.get("finOrgIds")), longs(request.get("countrys")),
                (Date) value(request.get("fromDate")), (Date) value(request.get("toDate")), extMap);
    }

    private static List<Long> longs(JsonElement array) {
        List<Long> longs = new ArrayList<>();
        if (array != null) {
            array.getAsJsonArray().forEach(e -> longs.add(e.getAsLong()));
        }
        return longs;
    }

    /**
     * Fills the store: entities with their rows, then links, exchange rates, parameters and
     * services.
     */
    static void load(JsonObject input) {
        Store.reset();
        JsonObject entities = input.has("entities") ? input.getAsJsonObject("entities") : new JsonObject();
        for (Map.Entry<String, JsonElement> entity : entities.entrySet()) {
            JsonObject data = entity.getValue().getAsJsonObject();
            Store.define(entity.getKey(), data.has("mainOrg") ? data.get("mainOrg").getAsString() : null);
            Map<String, DynamicObjectType> entryTypes = new HashMap<>();
            for (JsonElement row : data.getAsJsonArray("rows")) {
                Store.rows(entity.getKey()).add(row(Store.type(entity.getKey()), row.getAsJsonObject(), entryTypes));
            }
        }
        for (String entity : entities.keySet()) {
            Store.rows(entity).forEach(HostRunner::resolve);
        }
        for (JsonElement link : array(input, "links")) {
            JsonObject l = link.getAsJsonObject();
            Store.LINKS.add(new Object[]{l.get("source").getAsString(), l.get("sourceId").getAsLong(),
                    l.get("target").getAsString(), l.get("targetId").getAsLong()});
        }
        for (JsonElement rate : array(input, "exchangeRates")) {
            JsonObject r = rate.getAsJsonObject();
            Store.RATES.add(new Object[]{r.get("from").getAsLong(), r.get("to").getAsLong(), r.get("rate").getAsBigDecimal(),
                    value(r.get("date"))});
        }
        for (JsonElement parameter : array(input, "parameters")) {
            JsonObject p = parameter.getAsJsonObject();
            Store.PARAMETERS.put(p.get("app").getAsString() + "/" + p.get("org").getAsLong() + "/" + p.get("key").getAsString(),
                    value(p.get("value")));
        }
        array(input, "services").forEach(s -> Store.SERVICES.add(s.getAsString()));
    }

    private static JsonArray array(JsonObject input, String name) {
        return input.has(name) ? input.getAsJsonArray(name) : new JsonArray();
    }

    private static DynamicObject row(DynamicObjectType type, JsonObject json, Map<String, DynamicObjectType> entryTypes) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, JsonElement> property : json.entrySet()) {
            if (property.getValue().isJsonArray()) {
                DynamicObjectType entryType = entryTypes.computeIfAbsent(property.getKey(), DynamicObjectType::new);
                DynamicObjectCollection entry = new DynamicObjectCollection();
                property.getValue().getAsJsonArray().forEach(e -> entry.add(row(entryType, e.getAsJsonObject(), entryTypes)));
                row.set(property.getKey(), entry);
            } else {
                row.set(property.getKey(), value(property.getValue()));
            }
        }
        return row;
    }

    /**
     * Integers are longs, decimals BigDecimal, "yyyy-MM-dd" strings dates, {"ref": entity, "id": n}
     * a reference.
     */
    private static Object value(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            JsonObject ref = json.getAsJsonObject();
            return new Ref(ref.get("ref").getAsString(), value(ref.get("id")));
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        String text = primitive.getAsString();
        if (primitive.isNumber()) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        return text;
    }

    /**
     * Replaces the row's references, and those of its entry rows, by the rows they name; a
     * reference to a row that is not there keeps only its id.
     */
    private static void resolve(DynamicObject row) {
        for (String name : new ArrayList<>(row.getDataEntityType().getProperties())) {
            Object value = row.get(name);
            if (value instanceof Ref) {
                Ref ref = (Ref) value;
                DynamicObject target = Store.find(ref.entity, ref.id);
                if (target == null) {
                    target = new DynamicObject(Store.type(ref.entity));
                    target.set("id", ref.id);
                }
                row.set(name, target);
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(HostRunner::resolve);
            }
        }
    }
}
