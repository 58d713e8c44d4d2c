-- Source of src/main/assets/briefly_queries_sqlitedb, made with:
--   sqlite3 src/main/assets/briefly_queries_sqlitedb < src/main/sql/briefly_queries.sql
PRAGMA user_version = 17;
CREATE TABLE queries (id INTEGER, suggest_text_1 TEXT, suggest_intent_data TEXT, suggest_text_2 TEXT,
    hash TEXT, target_type INTEGER, visits INTEGER, updated INTEGER);
CREATE VIRTUAL TABLE queries_fts USING fts3(hash);

INSERT INTO queries VALUES
    (1, 'Мастер и Маргарита', '/bulgakov/master-i-margarita', 'Михаил Булгаков', 'мастер и маргарита булгаков', 1, 120, 1400000000),
    (2, 'Собачье сердце', '/bulgakov/sobache-serdtse', 'Михаил Булгаков', 'собачье сердце булгаков', 1, 80, 1400000000),
    (3, 'Михаил Булгаков', '/bulgakov', 'Автор', 'михаил булгаков', 2, 40, 1400000000),
    (4, 'Мёртвые души', '/gogol/mertvye-dushi', 'Николай Гоголь', 'мёртвые души гоголь', 1, 95, 1400000000),
    (5, 'Николай Гоголь', '/gogol', 'Автор', 'николай гоголь', 2, 30, 1400000000),
    (6, 'Мцыри', '/lermontov/mtsyri', 'Михаил Лермонтов', 'мцыри лермонтов', 1, 60, 1400000000);

INSERT INTO queries_fts (docid, hash) SELECT rowid, hash FROM queries;
