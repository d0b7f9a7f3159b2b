-- The bundled samples database. Rebuild data.zip from this file (see README.md).
CREATE TABLE parameter (id INTEGER PRIMARY KEY, version REAL);
CREATE TABLE lang (id_lang INTEGER PRIMARY KEY, lang TEXT, is_ready INTEGER, page TEXT);
CREATE TABLE local (local TEXT PRIMARY KEY, language TEXT, is_ready INTEGER);
CREATE TABLE topic (id_topic INTEGER PRIMARY KEY, id_topic_parent INTEGER, need_pay INTEGER,
  topic_en TEXT, topic_ru TEXT);
CREATE TABLE topic_lang (id_topic INTEGER, id_lang INTEGER, topic_en TEXT, topic_ru TEXT);
CREATE TABLE example (id_topic INTEGER, id_lang INTEGER, example TEXT, url TEXT, img_url TEXT,
  img_title TEXT, start_url TEXT, result TEXT);
CREATE TABLE description (id_topic INTEGER, id_lang INTEGER, local TEXT, description TEXT);

INSERT INTO parameter VALUES (1, 1.0);
INSERT INTO lang VALUES (2, 'Java', 1, 'java');
INSERT INTO local VALUES ('en', 'English', 1), ('ru', 'Русский', 0);

-- Three levels: sections, topics, samples. A child's id starts with its parent's id.
INSERT INTO topic VALUES
  (1, 0, 0, 'Basics', 'Основы'),
  (11, 1, 0, 'Variables', 'Переменные'),
  (111, 11, 0, 'Declaring a variable', 'Объявление переменной'),
  (112, 11, 1, 'Constants', 'Константы'),
  (12, 1, 0, 'Loops', 'Циклы'),
  (121, 12, 0, 'For loop', 'Цикл for'),
  (2, 0, 0, 'Strings', 'Строки'),
  (21, 2, 0, 'Concatenation', 'Сцепление строк'),
  (22, 2, 0, 'Formatting', NULL);
INSERT INTO topic_lang VALUES (121, 2, 'The for loop', NULL);

INSERT INTO example VALUES
  (111, 2, 'int count = 10;
System.out.println(count);', 'https://docs.oracle.com/javase/tutorial/java/nutsandbolts/variables.html',
   NULL, NULL, 'https://ideone.com/variables', '10'),
  (112, 2, 'static final double PI = 3.14159;
System.out.println(PI);', NULL, NULL, NULL, NULL, '3.14159'),
  (121, 2, 'for (int i = 0; i < 3; i++) {
    System.out.println(i);
}', NULL, NULL, NULL, NULL, '0
1
2'),
  (21, 2, 'String s = "Hello, " + "world";
System.out.println(s);', NULL, 'https://example.com/concat.png', 'Joining two strings', NULL,
   'Hello, world'),
  (22, 2, 'System.out.println(String.format("%d items", 3));', NULL, NULL, NULL, NULL, '3 items');

INSERT INTO description VALUES
  (1, 2, 'en', 'The basic building blocks of a Java program.'),
  (1, 2, 'ru', 'Основные части программы на Java.'),
  (111, 2, 'en', 'A variable has a type and a name, and may be given a value.'),
  (111, 2, 'ru', 'У переменной есть тип и имя, ей можно дать значение.'),
  (112, 2, 'en', 'A final variable cannot change. This sample is part of the <a href="http://full_v.com">full version</a>.'),
  (11, 2, 'en', 'Variables keep values.'),
  (12, 2, 'en', 'A loop repeats its body.'),
  (21, 2, 'en', 'The + operator joins strings.'),
  (21, 2, 'ru', 'Оператор + сцепляет строки.');
