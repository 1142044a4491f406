-- The product's data for the tests and the example, loaded by stubs/server-home.sh as the product's user
CREATE TABLE customer (id serial PRIMARY KEY, name text NOT NULL);
CREATE TABLE "OrderItem" (id int PRIMARY KEY, customer_id int REFERENCES customer (id), quantity int);
CREATE INDEX orderitem_quantity_idx ON "OrderItem" (quantity);
CREATE TABLE eventlog (id int, message text);
CREATE SEQUENCE invoice_seq;
SELECT setval('invoice_seq', 42);
INSERT INTO customer (name) VALUES ('alpha'), ('beta'), ('gamma');
INSERT INTO "OrderItem" VALUES (1, 1, 5), (2, 1, 7), (3, 3, 1);
INSERT INTO eventlog SELECT g, 'event ' || g FROM generate_series(1, 5) g;
CREATE FUNCTION start_backup() RETURNS void LANGUAGE plpgsql AS $$
BEGIN
    PERFORM pg_start_backup('nightly');
END
$$;
-- The upgrade repairs an audit row that does not hold the super user password
UPDATE DBCredentialsAudit SET PASSWORD = NULL;
