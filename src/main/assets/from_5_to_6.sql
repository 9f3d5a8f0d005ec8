CREATE TABLE product_image (
    product_id TEXT PRIMARY KEY,
    data BLOB,
    is_deleted INTEGER DEFAULT 0,
    updated INTEGER,
    is_dirty INTEGER DEFAULT 0
);
ALTER TABLE product ADD COLUMN has_image INTEGER DEFAULT 0;
