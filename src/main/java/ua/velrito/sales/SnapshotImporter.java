/*
 * Streams a JSON snapshot into an SQLCipher database in one transaction, reading it once with
 * JsonReader rather than holding the whole document in memory. importStream first empties every
 * data table, then readObject walks the object tree by dotted path. Arrays whose path is in SPECS
 * go to their typed table via readRows; other arrays and the recommendations and suggestedDrafts
 * maps go to extra_rows; remaining values go to meta. After parsing, the source and time are
 * recorded, fillSearch builds lowercase search strings for customers and products, and the
 * transaction commits. Any exception rolls everything back, including the deletes.
 */
package ua.velrito.sales;

import android.database.Cursor;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Потоковий імпорт snapshot у SQLite одним проходом JsonReader:
 * - відомі секції-масиви їдуть у типізовані таблиці;
 * - усе решта — у extra_rows;
 * - скаляри snapshot — у meta.
 */
public final class SnapshotImporter {

    /**
     * Maps one snapshot section to its table: columns[i] is filled from the JSON field fields[i]
     * of each row, and readRows adds a trailing data column holding the whole row.
     */
    private static final class Spec {
        final String table;
        final String[] columns;
        final String[] fields;

        Spec(String table, String... pairs) {
            this.table = table;
            this.columns = new String[pairs.length / 2];
            this.fields = new String[pairs.length / 2];
            // Arguments alternate column name and field name, so their count must be even;
            // Spec("customers", "id", "id", "name", "name") yields columns [id, name] and fields
            // [id, name].
            for (int i = 0; i < pairs.length; i += 2) {
                columns[i / 2] = pairs[i];
                fields[i / 2] = pairs[i + 1];
            }
        }
    }

    /**
     * Keyed by the dotted path readObject builds: prices under the sales wrapper is sales.prices,
     * and balances under sales.receivables is sales.receivables.balances. Only these paths get
     * typed tables.
     */
    private static final Map<String, Spec> SPECS = new HashMap<>();

    static {
        SPECS.put("customers", new Spec("customers", "id", "id", "name", "name"));
        SPECS.put("products", new Spec("products", "id", "id", "group_id", "groupId",
            "sku", "sku", "name", "name"));
        SPECS.put("productGroups", new Spec("product_groups", "id", "id", "parent_id", "parentId"));
        SPECS.put("transactions", new Spec("transactions", "id", "id",
            "customer_id", "customerId", "product_id", "productId", "at", "date"));
        SPECS.put("openOrders", new Spec("open_orders", "id", "id", "customer_id", "customerId"));
        SPECS.put("tasks", new Spec("tasks", "id", "id", "customer_id", "customerId"));
        SPECS.put("sales.parties", new Spec("parties", "id", "id"));
        SPECS.put("sales.points", new Spec("points", "customer_id", "customerId",
            "party_id", "partyId"));
        SPECS.put("sales.contracts", new Spec("contracts", "id", "id",
            "party_id", "partyId", "price_type_id", "priceTypeId"));
        SPECS.put("sales.warehouses", new Spec("warehouses", "id", "id"));
        SPECS.put("sales.units", new Spec("units", "product_id", "productId"));
        SPECS.put("sales.inventory", new Spec("inventory", "product_id", "productId",
            "warehouse_id", "warehouseId"));
        SPECS.put("sales.prices", new Spec("prices", "id", "id", "product_id", "productId",
            "contract_id", "contractId", "price_type_id", "priceTypeId",
            "warehouse_id", "warehouseId", "customer_id", "customerId"));
        SPECS.put("sales.promotions", new Spec("promotions", "id", "id", "product_id", "productId",
            "contract_id", "contractId", "price_type_id", "priceTypeId",
            "warehouse_id", "warehouseId", "customer_id", "customerId"));
        SPECS.put("sales.priceTypeOverrides", new Spec("price_type_overrides", "id", "id",
            "customer_id", "customerId", "contract_id", "contractId"));
        SPECS.put("sales.discounts", new Spec("discounts", "id", "id", "document_id", "documentId",
            "party_id", "partyId", "contract_id", "contractId"));
        SPECS.put("sales.priceGroupDiscounts", new Spec("price_group_discounts", "id", "id",
            "price_group_id", "priceGroupId", "party_id", "partyId",
            "contract_id", "contractId"));
        SPECS.put("sales.discountDocuments", new Spec("discount_documents", "id", "id"));
        SPECS.put("sales.productTerms", new Spec("product_terms", "product_id", "productId"));
        SPECS.put("sales.warehouseStock", new Spec("warehouse_stock", "product_id", "productId",
            "warehouse_id", "warehouseId"));
        SPECS.put("sales.warehouseGroups", new Spec("warehouse_groups", "group_id", "groupId",
            "warehouse_id", "warehouseId", "trade_kind", "tradeKind"));
        SPECS.put("sales.orgStock", new Spec("org_stock", "organization_id", "organizationId",
            "product_id", "productId"));
        SPECS.put("sales.visitPlan", new Spec("visit_plan", "agent_id", "agentId",
            "customer_id", "customerId", "at", "at"));
        SPECS.put("sales.matrix", new Spec("matrix", "customer_id", "customerId",
            "product_id", "productId"));
        SPECS.put("sales.synonyms", new Spec("synonyms", "product_id", "productId"));
        SPECS.put("sales.alternatives", new Spec("alternatives", "product_id", "productId",
            "candidate_id", "candidateId"));
        SPECS.put("sales.receivables.balances", new Spec("balances", "party_id", "partyId",
            "contract_id", "contractId"));
        SPECS.put("sales.receivables.invoices", new Spec("invoices", "id", "id",
            "party_id", "partyId", "contract_id", "contractId", "issued_at", "issuedAt"));
        SPECS.put("sales.receivables.payments", new Spec("payments", "id", "id",
            "party_id", "partyId", "contract_id", "contractId", "date", "date"));
    }

    /**
     * Tables emptied before parsing: each table named in SPECS plus extra_rows and meta, so no
     * rows from a previous snapshot survive a successful import.
     */
    private static final String[] DATA_TABLES = {"customers", "products", "product_groups",
        "parties", "points", "contracts", "warehouses", "units", "inventory", "prices",
        "promotions", "price_type_overrides", "discounts", "price_group_discounts",
        "discount_documents", "product_terms", "warehouse_stock", "warehouse_groups",
        "org_stock", "visit_plan", "matrix", "synonyms", "alternatives", "balances",
        "invoices", "payments", "transactions", "open_orders", "tasks", "extra_rows", "meta"};

    /**
     * Called once per array or map section after all its rows are written, with that section's
     * path and row count.
     */
    public interface Progress {
        void onSection(String path, long rows);
    }

    private final SQLiteDatabase db;
    private final Progress progress;
    /**
     * Insert statements are compiled lazily per table and reused for any later section mapped to
     * the same table; they live for one importStream call.
     */
    private final Map<String, SQLiteStatement> statements = new HashMap<>();
    /**
     * Shared statements for extra_rows and meta; putExtra and putMeta are usable only after
     * importStream compiles these.
     */
    private SQLiteStatement extra;
    private SQLiteStatement meta;
    /**
     * Running total of rows written to typed tables and extra_rows. Meta entries are not counted,
     * and the field is never reset, so it keeps adding up across imports on the same instance.
     */
    public long rows;

    public SnapshotImporter(SQLiteDatabase db, Progress progress) {
        this.db = db;
        this.progress = progress;
    }

    public void importStream(InputStream in, String source) throws Exception {
        // Deletes, inserts and search updates share this transaction, so a failure anywhere leaves
        // the previous snapshot intact.
        db.beginTransaction();
        try {
            for (String table : DATA_TABLES) db.execSQL("DELETE FROM " + table);
            // extra and meta must be compiled before parsing, because readObject writes through
            // them as it goes.
            extra = db.compileStatement(
                "INSERT OR REPLACE INTO extra_rows(section,row_key,customer_id,data) VALUES(?,?,?,?)");
            meta = db.compileStatement("INSERT OR REPLACE INTO meta(key,value) VALUES(?,?)");
            // Input is decoded as UTF-8, and closing the reader also closes the stream.
            try (JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                readObject(reader, "");
            }
            putMeta("sync.source", source);
            // Instant.toString gives ISO-8601 text in UTC.
            putMeta("sync.at", Instant.now().toString());
            // Runs last because its queries read the customers, points, products and synonyms rows
            // just inserted.
            fillSearch();
            // Without this mark, endTransaction rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Statements are closed whether or not the import succeeded.
            for (SQLiteStatement st : statements.values()) st.close();
            // Closed statements are forgotten, so a second import on this importer compiles new ones.
            statements.clear();
            if (extra != null) extra.close();
            if (meta != null) meta.close();
        }
    }

    private void readObject(JsonReader reader, String path) throws Exception {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Example: name prices at path sales gives child sales.prices, while at the top level
            // the child is just the name.
            String child = path.isEmpty() ? name : path + "." + name;
            JsonToken token = reader.peek();
            // A SPECS entry is used only when its value is an array; any other token for that path
            // falls through to the later branches.
            Spec spec = SPECS.get(child);
            if (spec != null && token == JsonToken.BEGIN_ARRAY) {
                readRows(reader, child, spec);
            } else if ((child.equals("sales") || child.equals("sales.receivables")
                    || child.equals("receivables")) && token == JsonToken.BEGIN_OBJECT) {
                // Обгортки, що лише групують відомі спеки.
                readObject(reader, child);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                // Arrays with no spec are kept as raw rows in extra_rows under their path.
                readExtraArray(reader, child);
            } else if (token == JsonToken.BEGIN_OBJECT
                    && (child.equals("recommendations") || child.equals("suggestedDrafts"))) {
                // Словники, де ключ — customerId.
                readExtraMap(reader, child);
            } else {
                // Remaining scalars and unrecognised objects are stored in meta as JSON text. A
                // top-level "version": 3 becomes key snapshot.version with value 3, and a
                // top-level string is stored with its quotes. Values nested in a wrapper keep the
                // full dotted path as key.
                Object value = readValue(reader);
                putMeta(path.isEmpty() ? "snapshot." + name : child,
                    value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
            }
        }
        reader.endObject();
    }

    private void readRows(JsonReader reader, String path, Spec spec) throws Exception {
        // The first section for a table compiles, for customers, INSERT OR REPLACE INTO
        // customers(id,name,data) VALUES(?,?,?), with one placeholder per column plus one for
        // data.
        SQLiteStatement st = statements.get(spec.table);
        if (st == null) {
            StringBuilder sql = new StringBuilder("INSERT OR REPLACE INTO ").append(spec.table).append('(');
            for (String c : spec.columns) sql.append(c).append(',');
            sql.append("data) VALUES(");
            for (int i = 0; i <= spec.columns.length; i++) sql.append(i == 0 ? "?" : ",?");
            st = db.compileStatement(sql.append(')').toString());
            statements.put(spec.table, st);
        }
        reader.beginArray();
        long count = 0;
        while (reader.hasNext()) {
            // Each element must be a JSON object; any other element type throws, and the whole
            // import rolls back.
            JSONObject row = (JSONObject) readValue(reader);
            // Clearing stops a binding from the previous row leaking into this one.
            st.clearBindings();
            for (int i = 0; i < spec.fields.length; i++) {
                Object v = row.opt(spec.fields[i]);
                if (v == null || v == JSONObject.NULL) {
                    // Відсутній trade_kind записується порожнім рядком, решта — NULL.
                    if (spec.columns[i].equals("trade_kind")) st.bindString(i + 1, "");
                    else st.bindNull(i + 1);
                } else {
                    // Every present value is bound as text, so 42 is stored as "42" and nested
                    // objects as their JSON.
                    st.bindString(i + 1, String.valueOf(v));
                }
            }
            // The full row JSON goes to the last placeholder, after the mapped columns.
            st.bindString(spec.fields.length + 1, row.toString());
            // With OR REPLACE, a row that collides with an earlier one on a unique constraint of
            // the table replaces it.
            st.executeInsert();
            count++;
        }
        reader.endArray();
        rows += count;
        if (progress != null) progress.onSection(path, count);
    }

    private void readExtraArray(JsonReader reader, String path) throws Exception {
        reader.beginArray();
        long count = 0;
        while (reader.hasNext()) {
            Object value = readValue(reader);
            // The row key defaults to the element's index, so the third element without an id gets
            // key 2.
            String key = String.valueOf(count), customerId = null;
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                if (object.has("id")) key = String.valueOf(object.opt("id"));
                // An absent customerId gives null, which putExtra stores as SQL NULL.
                customerId = object.optString("customerId", null);
            }
            // Strings are quoted so that data always holds JSON text, like the other branches.
            if (value instanceof String) value = JSONObject.quote((String) value);
            putExtra(path, key, customerId, String.valueOf(value));
            count++;
        }
        reader.endArray();
        rows += count;
        if (progress != null) progress.onSection(path, count);
    }

    private void readExtraMap(JsonReader reader, String path) throws Exception {
        reader.beginObject();
        long count = 0;
        while (reader.hasNext()) {
            String key = reader.nextName();
            Object value = readValue(reader);
            // The map key, a customerId, serves as both row_key and customer_id.
            putExtra(path, key, key, String.valueOf(value));
            count++;
        }
        reader.endObject();
        rows += count;
        if (progress != null) progress.onSection(path, count);
    }

    private void putExtra(String section, String key, String customerId, String data) {
        extra.clearBindings();
        extra.bindString(1, section);
        extra.bindString(2, key);
        if (customerId == null) extra.bindNull(3); else extra.bindString(3, customerId);
        extra.bindString(4, data);
        extra.executeInsert();
    }

    /**
     * Every meta value is bound as text, and OR REPLACE keeps the last value written for a key.
     */
    private void putMeta(String key, String value) {
        meta.clearBindings();
        meta.bindString(1, key);
        meta.bindString(2, value);
        meta.executeInsert();
    }

    /**
     * coalesce turns missing JSON fields into empty strings, because in SQLite concatenating NULL
     * makes the whole string NULL. The LEFT JOINs keep customers without a point and products
     * without synonyms.
     */
    private void fillSearch() {
        // Стовпець search: рядок пошуку в нижньому регістрі, апострофи U+2019/U+02BC зведено до '.
        searchColumn("customers", "SELECT c.id, coalesce(json_extract(c.data,'$.name'),'') || ' ' || c.id || ' ' || coalesce(json_extract(c.data,'$.city'),'') || ' ' || coalesce(json_extract(c.data,'$.address'),'') || ' ' || coalesce(json_extract(c.data,'$.phone'),'') || ' ' || coalesce(json_extract(c.data,'$.contact'),'') || ' ' || coalesce(json_extract(p.data,'$.deliveryRoute'),'') FROM customers c LEFT JOIN points p ON p.customer_id = c.id");
        searchColumn("products", "SELECT pr.id, coalesce(pr.name,'') || ' ' || coalesce(pr.sku,'') || ' ' || pr.id || ' ' || coalesce(json_extract(pr.data,'$.brand'),'') || ' ' || coalesce(json_extract(pr.data,'$.barcodes'),'') || ' ' || coalesce(json_extract(pr.data,'$.profiles'),'') || ' ' || coalesce(json_extract(s.data,'$.terms'),'') FROM products pr LEFT JOIN synonyms s ON s.product_id = pr.id");
    }

    private void searchColumn(String table, String selectSql) {
        // Lowercasing follows Ukrainian locale rules rather than the device default.
        Locale uk = new Locale("uk");
        try (SQLiteStatement upd = db.compileStatement(
                "UPDATE " + table + " SET search = ? WHERE id = ?");
             Cursor cursor = db.rawQuery(selectSql, new String[0])) {
            // Column 0 is the row id and column 1 the concatenated text; each result row updates
            // the table row with that id.
            while (cursor.moveToNext()) {
                // Example: a name containing Кав’ярня is stored as кав'ярня.
                upd.bindString(1, cursor.getString(1).toLowerCase(uk)
                    .replace('’', '\'').replace('ʼ', '\''));
                upd.bindString(2, cursor.getString(0));
                upd.executeUpdateDelete();
            }
        }
    }

    /** Довільне значення JSON через JSONObject/JSONArray. */
    static Object readValue(JsonReader reader) throws Exception {
        // Consumes exactly one value from the reader, recursing into objects and arrays. It
        // returns JSONObject, JSONArray, String, Long, Double, Boolean or JSONObject.NULL.
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), readValue(reader));
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(readValue(reader));
                reader.endArray();
                return array;
            }
            case STRING:
                return reader.nextString();
            case NUMBER: {
                // Numbers are read as text to choose the type: "12" gives 12L, "1.5" gives 1.5 and
                // "1e3" gives 1000.0. An integer outside the long range throws
                // NumberFormatException.
                String raw = reader.nextString();
                if (raw.contains(".") || raw.toLowerCase(Locale.ROOT).contains("e"))
                    return Double.parseDouble(raw);
                return Long.parseLong(raw);
            }
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                // JSONObject.NULL is returned instead of null because JSONObject.put with null
                // removes the key, and this keeps it present.
                return JSONObject.NULL;
            // Any other token, such as the end of the document, is rejected.
            default:
                throw new JSONException("Неожиданный токен " + reader.peek());
        }
    }
}
