CREATE TABLE shop.orders (
  id INTEGER,
  name VARCHAR(10),
  age INTEGER
);
