-- Writes three rows to a DataHub tuple topic and reads them back.
-- Runs against the in-memory DataHub stand-in (keyed by the endpoint string; no network).
-- SqlRunner creates the topic demo.orders for the first table and sets its subid on both.
-- The source's far-future endTime makes the read bounded, so the query ends by itself.

CREATE TABLE orders_sink (
    id INT,
    user_id BIGINT,
    product VARCHAR,
    price DOUBLE,
    amount DECIMAL(10, 2),
    paid BOOLEAN,
    order_time TIMESTAMP(3)
) WITH (
    'connector' = 'datahub',
    'endpoint' = 'http://datahub.local',
    'project' = 'demo',
    'topic' = 'orders',
    'accessId' = 'local',
    'accessKey' = 'local'
);

CREATE TABLE orders_source (
    id INT,
    user_id BIGINT,
    product VARCHAR,
    price DOUBLE,
    amount DECIMAL(10, 2),
    paid BOOLEAN,
    order_time TIMESTAMP(3)
) WITH (
    'connector' = 'datahub',
    'endpoint' = 'http://datahub.local',
    'project' = 'demo',
    'topic' = 'orders',
    'accessId' = 'local',
    'accessKey' = 'local',
    'endTime' = '2099-01-01 00:00:00'
);

INSERT INTO orders_sink VALUES
    (1, 1001, 'apple', 1.5, CAST(3.00 AS DECIMAL(10, 2)), TRUE, TIMESTAMP '2024-01-01 10:00:00.123'),
    (2, 1002, 'pear', 2.25, CAST(4.50 AS DECIMAL(10, 2)), FALSE, TIMESTAMP '2024-01-02 11:30:00.000'),
    (3, CAST(NULL AS BIGINT), CAST(NULL AS VARCHAR), CAST(NULL AS DOUBLE), CAST(NULL AS DECIMAL(10, 2)), CAST(NULL AS BOOLEAN), CAST(NULL AS TIMESTAMP(3)));

SELECT * FROM orders_source;
