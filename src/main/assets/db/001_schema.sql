-- Local data of the device store. DeviceStore.migrate splits this script at each semicolon.

CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT);

CREATE TABLE outbox (
  seq INTEGER PRIMARY KEY AUTOINCREMENT,
  operation_id TEXT NOT NULL UNIQUE,
  lane TEXT NOT NULL DEFAULT 'main',
  kind TEXT NOT NULL,
  customer_id TEXT,
  entity_id TEXT,
  depends_on TEXT,
  replaces TEXT,
  method TEXT NOT NULL,
  path TEXT NOT NULL,
  body TEXT,
  state TEXT NOT NULL DEFAULT 'pending',
  attempts INTEGER NOT NULL DEFAULT 0,
  next_attempt_at TEXT,
  http_status INTEGER,
  last_error TEXT,
  response TEXT,
  created_at TEXT NOT NULL,
  accepted_at TEXT,
  done_at TEXT
);
CREATE INDEX outbox_lane ON outbox(lane, state, seq);

CREATE TABLE operation_status (
  operation_id TEXT PRIMARY KEY,
  status TEXT,
  document_1c TEXT,
  message TEXT,
  updated_at TEXT
);

CREATE TABLE sync_rows (
  s TEXT NOT NULL,
  k TEXT NOT NULL,
  data TEXT NOT NULL,
  row_id TEXT GENERATED ALWAYS AS (json_extract(data, '$.id')) VIRTUAL,
  customer_id TEXT GENERATED ALWAYS AS (json_extract(data, '$.customerId')) VIRTUAL,
  party_id TEXT GENERATED ALWAYS AS (json_extract(data, '$.partyId')) VIRTUAL,
  PRIMARY KEY (s, k)
);
CREATE INDEX sync_rows_row ON sync_rows(s, row_id);
CREATE INDEX sync_rows_customer ON sync_rows(customer_id);
CREATE INDEX sync_rows_party ON sync_rows(party_id);

CREATE TABLE sync_sections (s TEXT PRIMARY KEY, path TEXT, key TEXT, rows INTEGER);
CREATE TABLE sync_orders (id TEXT PRIMARY KEY, customer_id TEXT, data TEXT NOT NULL);

CREATE TABLE client_history (
  customer_id TEXT PRIMARY KEY,
  snapshot_id TEXT,
  saved_at TEXT NOT NULL,
  data TEXT NOT NULL
);

CREATE TABLE extra_rows (
  section TEXT NOT NULL,
  row_key TEXT NOT NULL,
  customer_id TEXT,
  data TEXT NOT NULL,
  PRIMARY KEY (section, row_key)
);

CREATE TABLE customers (id TEXT PRIMARY KEY, name TEXT, search TEXT, data TEXT NOT NULL);
CREATE TABLE products (id TEXT PRIMARY KEY, group_id TEXT, sku TEXT, name TEXT, search TEXT, data TEXT NOT NULL);
CREATE TABLE product_groups (id TEXT PRIMARY KEY, parent_id TEXT, data TEXT NOT NULL);
CREATE TABLE transactions (id TEXT PRIMARY KEY, customer_id TEXT, product_id TEXT, at TEXT, data TEXT NOT NULL);
CREATE TABLE open_orders (id TEXT PRIMARY KEY, customer_id TEXT, data TEXT NOT NULL);
CREATE TABLE tasks (id TEXT PRIMARY KEY, customer_id TEXT, data TEXT NOT NULL);
CREATE TABLE parties (id TEXT PRIMARY KEY, data TEXT NOT NULL);
CREATE TABLE points (customer_id TEXT, party_id TEXT, data TEXT NOT NULL, PRIMARY KEY (customer_id, party_id));
CREATE TABLE contracts (id TEXT PRIMARY KEY, party_id TEXT, price_type_id TEXT, data TEXT NOT NULL);
CREATE TABLE warehouses (id TEXT PRIMARY KEY, data TEXT NOT NULL);
CREATE TABLE units (product_id TEXT PRIMARY KEY, data TEXT NOT NULL);
CREATE TABLE inventory (product_id TEXT, warehouse_id TEXT, data TEXT NOT NULL, PRIMARY KEY (product_id, warehouse_id));
CREATE TABLE prices (id TEXT PRIMARY KEY, product_id TEXT, contract_id TEXT, price_type_id TEXT, warehouse_id TEXT, customer_id TEXT, data TEXT NOT NULL);
CREATE TABLE promotions (id TEXT PRIMARY KEY, product_id TEXT, contract_id TEXT, price_type_id TEXT, warehouse_id TEXT, customer_id TEXT, data TEXT NOT NULL);
CREATE TABLE price_type_overrides (id TEXT PRIMARY KEY, customer_id TEXT, contract_id TEXT, data TEXT NOT NULL);
CREATE TABLE discounts (id TEXT PRIMARY KEY, document_id TEXT, party_id TEXT, contract_id TEXT, data TEXT NOT NULL);
CREATE TABLE price_group_discounts (id TEXT PRIMARY KEY, price_group_id TEXT, party_id TEXT, contract_id TEXT, data TEXT NOT NULL);
CREATE TABLE discount_documents (id TEXT PRIMARY KEY, data TEXT NOT NULL);
CREATE TABLE product_terms (product_id TEXT PRIMARY KEY, data TEXT NOT NULL);
CREATE TABLE warehouse_stock (product_id TEXT, warehouse_id TEXT, data TEXT NOT NULL, PRIMARY KEY (product_id, warehouse_id));
CREATE TABLE warehouse_groups (group_id TEXT, warehouse_id TEXT, trade_kind TEXT NOT NULL DEFAULT '', data TEXT NOT NULL, PRIMARY KEY (group_id, warehouse_id, trade_kind));
CREATE TABLE org_stock (organization_id TEXT, product_id TEXT, data TEXT NOT NULL, PRIMARY KEY (organization_id, product_id));
CREATE TABLE visit_plan (agent_id TEXT, customer_id TEXT, at TEXT, data TEXT NOT NULL, PRIMARY KEY (agent_id, customer_id, at));
CREATE TABLE matrix (customer_id TEXT, product_id TEXT, data TEXT NOT NULL, PRIMARY KEY (customer_id, product_id));
CREATE TABLE synonyms (product_id TEXT PRIMARY KEY, data TEXT NOT NULL);
CREATE TABLE alternatives (product_id TEXT, candidate_id TEXT, data TEXT NOT NULL, PRIMARY KEY (product_id, candidate_id));
CREATE TABLE balances (party_id TEXT, contract_id TEXT, data TEXT NOT NULL, PRIMARY KEY (party_id, contract_id));
CREATE TABLE invoices (id TEXT PRIMARY KEY, party_id TEXT, contract_id TEXT, issued_at TEXT, data TEXT NOT NULL);
CREATE TABLE payments (id TEXT PRIMARY KEY, party_id TEXT, contract_id TEXT, date TEXT, data TEXT NOT NULL);
