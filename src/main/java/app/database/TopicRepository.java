/*
 * Reads topics, examples, languages and locales from a prebuilt SQLite database that is opened
 * lazily through AssetDatabaseHelper. The public fields parentId, topicId and pageOffset choose
 * the current node and language, and each query is built as a string from them. Topic listing and
 * search put placeholders into their SQL, and expandLevels fills these in to reach up to maxDepth
 * ancestor levels. readTopic and readName then turn each row into TopicData, unscrambling stored
 * text with Scrambler. The database handle, the language list and the locale list are each kept
 * after the first read.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.topics.model.KeyValue;
import app.topics.model.TopicData;
import app.topics.model.TopicItem;
import app.ui.AppContext;
import app.ui.AppHelpers;
import app.ui.Prefs;
import app.ui.SampleLanguage;
import app.ui.Scrambler;

import util.PathBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class TopicRepository {
    public Context context;
    public String dbName;
    public String assetName;
    public List<TopicItem> languages;
    public SQLiteDatabase database;
    public SampleLanguage type;
    public Map<String, String> labels;
    public List<KeyValue> locales;
    /**
     * Topic whose children loadTopics lists; the value 1000 stands for the favourites list held in
     * Prefs rather than a real parent.
     */
    public int parentId = 0;
    public int topicId = 0;
    /**
     * Subtracted from AppContext.defaultCode in getLanguageId, and added back in loadTopics when
     * favourites are looked up.
     */
    public int pageOffset = 0;
    /**
     * Number of topic levels walked. expandLevels emits ancestor columns for levels 2..maxDepth,
     * loadTopics joins descendants for levels 1..maxDepth, and readTopic reads up to maxDepth - 1
     * ancestor names.
     */
    public int maxDepth = 10;

    public TopicRepository(Context context, String dbName, SampleLanguage type, String assetName) {
        this.context = context;
        this.dbName = dbName;
        this.assetName = assetName;
        this.type = type;
    }

    /**
     * Each level ii adds a column topicII from alias tII, plus a left join that makes tII the
     * parent of tII-1, so the aliases climb the ancestry. With maxDepth 3 and "en" the fields are
     * ", t2.topic_en topic2, t3.topic_en topic3", where t2 is t1's parent and t3 is t2's parent. A
     * missing ancestor yields null columns.
     */
    public final String expandLevels(String sql, String langCode) {
        String fields = "";
        String joins = fields;
        for (int ii = 2; ii <= this.maxDepth; ii++) {
            fields = fields + ", t" + ii + ".topic_" + langCode + " topic" + ii;
            joins = joins + "left join topic t" + ii + " on \n  t" + ii + ".id_topic = t" + (ii - 1) + ".id_topic_parent \n";
        }
        return sql.replace("[fieldList]", fields).replace("[leftJoinList]", joins);
    }

    public final String formatHexId(int value) {
        // Uppercase hex, left-padded with zeros to six digits: 255 gives "FF", and the loop then
        // runs for 3..6, adding four zeros to give "0000FF". Values that already have six or more
        // digits are returned unchanged.
        String hexString = Integer.toString(value, 16).toUpperCase();
        for (int ii = hexString.length() + 1; ii <= 6; ii += 1) {
            hexString = PathBuilder.concat("0", hexString);
        }
        return hexString;
    }

    /**
     * Returns the example of topicId for the language id from getLanguageId. With no matching row,
     * returns "" when DatabaseRegistry.needsRefresh() is true, and otherwise
     * AppHelpers.buildSamplePage called with all-empty arguments.
     */
    public String loadExample(boolean formatObject) {
        String str;
        int languageId = getLanguageId();
        String langCode = AppContext.localeKey;
        StringBuilder sb = new StringBuilder();
        // img_url_all and img_title_all take the smallest image url and title over every example
        // row of this topic, in any language, as a fallback when this language's row has none.
        sb.append("select example.example, example.url,        example.img_url, example.img_title, example.start_url, (  select min(example.img_url)  from example   where       example.id_topic = ");
        sb.append(topicId);
        sb.append(") as img_url_all, ");
        sb.append("(");
        sb.append("  select min(example.img_title)");
        sb.append("  from example ");
        sb.append("  where ");
        sb.append("      example.id_topic = ");
        sb.append(topicId);
        // Four description joins: the topic's text in the current locale, its English text, and
        // the parent topic's text in the locale and in English, all for the example's language.
        PathBuilder.appendAll(sb, ") as img_title_all, ", "  description.description, ", "  description_en.description AS description_en, ", "  description_p.description AS description_p, ");
        PathBuilder.appendAll(sb, "  description_p_en.description AS description_p_en, ", "  example.result ", "from example ", "inner join topic on ");
        PathBuilder.appendAll(sb, "  topic.id_topic = example.id_topic ", "left join description on ", "  description.id_topic = example.id_topic and ", "  description.id_lang = example.id_lang and ");
        PathBuilder.appendAll(sb, "  description.local = '", langCode, "' ", "left join description AS description_en on ");
        PathBuilder.appendAll(sb, "  description_en.id_topic = example.id_topic and ", "  description_en.id_lang = example.id_lang and ", "  description_en.local = 'en' ", "left join description AS description_p on ");
        PathBuilder.appendAll(sb, "  description_p.id_topic = topic.id_topic_parent and ", "  description_p.id_lang = example.id_lang and ", "  description_p.local = '", langCode);
        PathBuilder.appendAll(sb, "' ", "left join description AS description_p_en on ", "  description_p_en.id_topic = topic.id_topic_parent and ", "  description_p_en.id_lang = example.id_lang and ");
        sb.append("  description_p_en.local = 'en' ");
        sb.append("where ");
        sb.append("  example.id_topic = ");
        sb.append(topicId);
        sb.append(" and ");
        sb.append("  example.id_lang = ");
        sb.append(languageId);
        Cursor query = getDatabase().rawQuery(sb.toString(), null);
        // Only the first matching row is used.
        if (query != null && query.getCount() != 0) {
            query.moveToFirst();
            String example = query.getString(0);
            String url = query.getString(1);
            String imgUrl = query.getString(2);
            String imgTitle = query.getString(3);
            String startUrl = query.getString(4);
            String imgUrlAll = query.getString(5);
            String imgTitleAll = query.getString(6);
            String description = query.getString(7);
            String descriptionEn = query.getString(8);
            String descriptionParent = query.getString(9);
            String descriptionParentEn = query.getString(10);
            String result = query.getString(11);
            if (imgUrl == null) {
                imgUrl = imgUrlAll;
            }
            if (imgTitle == null) {
                imgTitle = imgTitleAll;
            }
            // Null example and result texts become "" before unscrambling, so a row with no text
            // still yields a page.
            if (example == null) {
                example = "";
            }
            if (result == null) {
                result = "";
            }
            String text = Scrambler.unscramble(example);
            // first non-empty of: local, English, parent local, parent English description
            String descriptionText = Scrambler.unscramble(description);
            if (descriptionText.length() == 0) {
                descriptionText = Scrambler.unscramble(descriptionEn);
            }
            if (descriptionText.length() == 0) {
                descriptionText = Scrambler.unscramble(descriptionParent);
            }
            if (descriptionText.length() == 0) {
                descriptionText = Scrambler.unscramble(descriptionParentEn);
            }
            String resultText = Scrambler.unscramble(result);
            // When formatObject is false the caller gets just the unscrambled example text, and
            // url, images, result and description are dropped.
            if (formatObject) {
                text = AppHelpers.buildSamplePage(text, resultText, url, imgUrl, imgTitle, startUrl, descriptionText);
            }
            str = text;
        } else if (DatabaseRegistry.needsRefresh()) {
            str = "";
        } else {
            str = AppHelpers.buildSamplePage("", "", "", "", "", "", "");
        }
        if (query != null) {
            query.close();
        }
        return str;
    }

    /**
     * This database's own id of the current language: defaultCode 3 and pageOffset 1 give 3.
     */
    public final int getLanguageId() {
        return AppContext.defaultCode - pageOffset + 1;
    }

    public final String getLangCode() {
        // The returned code is used as the suffix of the topic_<code> name columns in every query
        // built from it.
        String langCode = AppContext.localeKey;
        return langCode == "-" ? "en" : langCode;
    }

    /**
     * Lists the children of parentId, or the favourites when parentId is 1000, one TopicData per
     * row. Outside favourites a child is kept only if it or some descendant within maxDepth levels
     * has an example in the current language.
     */
    public List<TopicData> loadTopics() {
        int idTopicParent = parentId;
        int idLang = getLanguageId();
        String langCode = getLangCode();
        // getLanguageId gives -1 only when defaultCode equals pageOffset - 2. The app-wide
        // language code is tried next, and then 1.
        if (idLang == -1) {
            idLang = AppContext.getLanguageCode();
            if (idLang == -1) {
                idLang = 1;
            }
        }
        String topicIds;
        if (idTopicParent == 1000) {
            topicIds = "";
            // pageOffset + idLang - 1 equals defaultCode unless the fallback above applied.
            for (String topicId : Prefs.getBestList(pageOffset + idLang - 1)) {
                // Favourite ids are joined with ", " into an IN list, for example "12, 15".
                topicIds = PathBuilder.concatThree(PathBuilder.newBuilder(topicIds), topicIds == "" ? "" : ", ", topicId);
            }
        } else {
            String joins = "";
            String conditions = "";
            // The subquery joins levels downward (tII.id_topic_parent = tII-1.id_topic), the
            // opposite direction to expandLevels, and eII is level ii's example in idLang. The
            // ORed conditions accept a child when any level down to maxDepth has an example. Its
            // aliases stay inside the IN subquery, so they do not clash with the outer t2..tN.
            for (int ii = 1; ii <= this.maxDepth; ii++) {
                if (ii > 1) {
                    joins = joins + "left join topic t" + ii + " on \n   t" + ii + ".id_topic_parent = t" + (ii - 1) + ".id_topic \n";
                }
                joins = joins + "left join example e" + ii + " on \n   e" + ii + ".id_topic = t" + ii + ".id_topic and \n   e" + ii + ".id_lang = " + idLang + " \n";
                conditions = PathBuilder.newBuilder(conditions).append(conditions == "" ? "" : " or ").append(" e").append(ii).append(".example is not null").toString();
            }
            topicIds = PathBuilder.concatThree(new StringBuilder("select distinct t1.id_topic \nfrom topic t1 \n").append(joins).append("where t1.id_topic_parent = ").append(idTopicParent).append("   and \n("), conditions, ")");
        }
        ArrayList topicList = new ArrayList();
        StringBuilder sb = new StringBuilder();
        sb.append("select t1.id_topic, t1.id_topic_parent, t1.need_pay, t1.topic_");
        sb.append(langCode);
        sb.append(", \n");
        sb.append("  topic_lang.topic_");
        sb.append(langCode);
        // Column layout that readTopic expects: 0 id, 1 parent id, 2 need_pay, 3..6 the name
        // columns read by readName, 7 whether the topic's own example is longer than 10
        // characters, 8 the descendant example count, and from 9 the ancestor names added by
        // [fieldList].
        PathBuilder.appendAll(sb, ", t1.topic_en, topic_lang.topic_en, \n", "  (example.example is not null and LENGTH(example.example) > 10), \n", "( \n", "  select count(*) \n");
        PathBuilder.appendAll(sb, "  from example \n", "  inner join topic on \n", "    topic.id_topic = example.id_topic \n", "  where \n");
        sb.append("    example.id_lang = ");
        sb.append(idLang);
        sb.append(" and \n");
        // Descendants are counted as examples whose topic id, as text, starts with this topic's id
        // and whose topic has a larger parent id than this topic's parent.
        sb.append("    example.id_topic like (t1.id_topic || \"%\") and \n");
        PathBuilder.appendAll(sb, "    topic.id_topic_parent > t1.id_topic_parent and \n", "    example.example is not null and \n", "    LENGTH(example.example) > 10 \n", ") [fieldList] ");
        PathBuilder.appendAll(sb, "from topic t1\n", "left join example on \n", "  example.id_topic = t1.id_topic and \n", "  example.id_lang = ");
        sb.append(idLang);
        sb.append(" ");
        sb.append("left join topic_lang on \n");
        sb.append("  topic_lang.id_topic = t1.id_topic and \n");
        sb.append("  topic_lang.id_lang = ");
        sb.append(idLang);
        sb.append(" \n");
        sb.append("[leftJoinList]");
        sb.append("where t1.id_topic in (");
        sb.append(topicIds);
        sb.append(") ");
        String sql = sb.toString();
        // For a real parent, the outer query filters on the parent again as well as on the
        // subquery.
        if (idTopicParent != 1000) {
            sql = sql + " and t1.id_topic_parent = " + idTopicParent + " \n";
        }
        // With SQL sort the rows stay in id order. Otherwise SQL orders them by name and the list
        // is then re-sorted with TopicData's natural ordering.
        if (!isSqlSort()) {
            sql = sql + "order by t1.topic_" + langCode;
        } else {
            sql = sql + "order by t1.id_topic";
        }
        String expandLevels = expandLevels(sql, langCode);
        Cursor query = getDatabase().rawQuery(expandLevels, null);
        query.moveToFirst();
        while (!query.isAfterLast()) {
            topicList.add(readTopic(query));
            query.moveToNext();
        }
        query.close();
        if (!isSqlSort()) {
            Collections.sort(topicList);
        }
        return topicList;
    }

    public final SQLiteDatabase getDatabase() {
        // The handle is created once and reused. Each AssetDatabaseHelper construction unpacks the
        // asset again, unless the name starts with "update_".
        if (this.database == null) {
            try {
                database = new AssetDatabaseHelper(this.context, this.dbName, this.assetName).getReadableDatabase();
            } catch (SQLiteException unused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                database = new AssetDatabaseHelper(this.context, this.dbName, this.assetName).getReadableDatabase();
            }

        }
        return this.database;
    }

    public double getVersion() {
        SQLiteDatabase database = getDatabase();
        // The version comes from the parameter row with id 1, and the result is 0.0 when that row
        // is missing.
        Cursor cursor = database.rawQuery("select version from parameter where   parameter.id = 1", null);
        double dValue = 0.0;
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            dValue = cursor.getDouble(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return dValue;
    }

    /**
     * Cached on first call, so later changes to the default language or type are not picked
     * up. SQL sort, or a default id of -1, lists every language; otherwise only the default one is
     * listed.
     */
    public List<TopicItem> getLanguages() {

        if (this.languages != null) {
            return this.languages;
        }
        ArrayList<TopicItem> languageList = new ArrayList<TopicItem>();
        int filterLanguage = AppContext.getLanguageCode();
        if (type == SampleLanguage.SQL) {
            filterLanguage = -1;
        }
        // samples_count counts examples longer than 5 characters. free_count counts non-empty
        // examples whose topic has need_pay = 0.
        String sql = "select   id_lang, lang, is_ready, page,   (     select count(*)     from example     where       example.id_lang = lang.id_lang and       example.example is not null and       LENGTH(example.example) > 5   ) samples_count,   (     select count(*)     from example     inner join topic on       example.id_topic = topic.id_topic     where       example.id_lang = lang.id_lang and       example.example is not null and       example.example <> '' and       topic.need_pay = 0   ) free_count from lang ";
        String orderBy = "order by id_lang";
        if (filterLanguage != -1) {
            sql += "where id_lang = " + filterLanguage + " ";
        }
        sql = PathBuilder.concat(sql, orderBy);

        Cursor cursor = getDatabase().rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int code = cursor.getInt(0);
            String title = cursor.getString(1);
            // Any positive is_ready value counts as ready.
            boolean isReady = cursor.getInt(2) > 0;
            String page = cursor.getString(3);
            int totalSamples = cursor.getInt(4);
            int freeSamples = cursor.getInt(5);
            TopicItem language = new TopicItem(code, title, isReady, totalSamples, freeSamples, page, this);
            languageList.add(language);
            cursor.moveToNext();
        }
        cursor.close();
        this.languages = languageList;
        return languageList;
    }

    public List<KeyValue> getLocales() {
        // The list is filled once per repository; later changes in the local table are not seen.
        if (this.locales != null)
            return this.locales;
        this.locales = new ArrayList<>();
        String query = "select local, language, is_ready from local ";
        Cursor rawQuery = getDatabase().rawQuery(query, null);
        rawQuery.moveToFirst();
        while (!rawQuery.isAfterLast()) {
            KeyValue keyValue = new KeyValue(rawQuery.getString(0), rawQuery.getString(1),
                    rawQuery.getInt(2) != 0);
            this.locales.add(keyValue);
            rawQuery.moveToNext();
        }
        rawQuery.close();
        return this.locales;
    }

    /**
     * Returns the display name of topic id in langId. When withParent is set, the parent's name is
     * joined with "/". The recursive call passes FALSE, so at most one parent level is added.
     */
    public final String buildTopicPath(int id, int langId, String langCode, Boolean withParent) {
        // The favourites pseudo-topic 1000 has no row, so its name comes from resources.
        if (id == 1000) {
            return AppContext.getResString(R.string.favorites);
        }
        // Column 0 is the parent id and columns 1..4 follow the four-column name layout that
        // readName reads from column 1.
        String sql = "select topic.id_topic_parent, topic.topic_" + langCode + ", topic_lang.topic_" + langCode + ", \n" + "       topic.topic_en, topic_lang.topic_en \n" + "from topic \n" + "left join topic_lang on \n" + "  topic_lang.id_topic = topic.id_topic and \n" + "  topic_lang.id_lang = " + langId + " \n" + "where topic.id_topic = " + id;
        Cursor query = getDatabase().rawQuery(sql, null);
        query.moveToFirst();
        String name = "";
        // An id with no row gives "" and skips the parent lookup.
        if (query.getCount() > 0) {
            name = readName(query, 1);
        }
        if (withParent && query.getCount() > 0) {
            String parentPath = buildTopicPath(query.getInt(0), langId, langCode, Boolean.FALSE);
            if (parentPath.length() > 0) {
                // A name longer than 10 characters gets its parent only if the two lengths,
                // without the separator, total at most 25. A 12-character name with a 13-character
                // parent is joined, but with a 14-character parent the name stands alone.
                if (name.length() > 10) {
                    int length = name.length();
                    int length2 = parentPath.length();
                    if (length2 + length <= 25) {
                        name = PathBuilder.joinWith(name, "/", parentPath);
                    }
                } else {
                    name = PathBuilder.joinWith(name, "/", parentPath);
                }
            }
        }
        query.close();
        return name;
    }

    /**
     * Maps one row in the loadTopics and searchTopics column layout to TopicData. Column 7 is read
     * in every case, while the count and ancestor path need more than 8 columns.
     */
    public final TopicData readTopic(Cursor cursor) {
        int id = cursor.getInt(0);
        int idParent = cursor.getInt(1);
        boolean paid = cursor.getInt(2) != 0;
        String name = readName(cursor, 3);
        int count = cursor.getColumnCount() > 8 ? cursor.getInt(8) : 0;
        boolean hasExamples = cursor.getInt(7) > 0;
        ArrayList<String> path = new ArrayList();
        if (cursor.getColumnCount() > 8) {
            // Ancestor names run from column 9 while ii < maxDepth + 8, so maxDepth 10 reads
            // columns 9..17, which are topic2..topic10. The loop stops at the first null, where
            // the ancestry ends.
            for (int ii = 9; ii < this.maxDepth + 8; ii++) {
                String code = cursor.getString(ii);
                if (code == null) {
                    break;
                }
                path.add(Scrambler.unscramble(code));
            }
        }
        return new TopicData(id, idParent, name, paid, hasExamples, count, path);
    }

    /**
     * Reads four columns starting at column: the generic name, the per-language name, the generic
     * English name and the per-language English name. A non-empty per-language value wins over the
     * generic one, and English falls back to "no name".
     */
    public final String readName(Cursor cursor, int column) {
        String chosenName;
        String name = cursor.getString(column);

        String langName = cursor.getString(column + 1);
        String nameEn = cursor.getString(column + 2);
        String langNameEn = cursor.getString(column + 3);

        if (langName != null && langName.length() != 0)
            chosenName = langName;
        else
            chosenName = name;

        if (langNameEn != null && langNameEn.length() != 0) {
            nameEn = langNameEn;
        } else if (nameEn == null || nameEn.length() == 0) {
            nameEn = "no name";
        }

        // If the chosen name is null or empty, the English name is shown instead. For example, an
        // empty per-language name and generic name "" with English "Loops" gives "Loops".
        String currentName = Scrambler.unscramble(chosenName == null || chosenName.length() == 0 ? nameEn : chosenName);
        // When the locale is not ready, the English name is appended if it differs from the chosen
        // name.
        if (!AppContext.isReady) {
            String englishName = Scrambler.unscramble(nameEn);
            if (!englishName.equals(currentName))
                currentName = PathBuilder.joinWith(currentName, " / ", englishName);
        }
        return currentName;
    }

    public final boolean isSqlSort() {
        // True for the SQL sample types, or when the app-wide language type is SQL. Callers then
        // order topics by id instead of by name.
        return type == SampleLanguage.SQL || type == SampleLanguage.SqlEN || AppContext.getLanguageType() == SampleLanguage.SQL;
    }

    private static String quoteText(String text) {
        // Search words are placed inside double-quoted SQL string literals, so each double quote
        // is doubled: a"b becomes a""b.
        return text.replace("\"", "\"\"");
    }

    /**
     * Each non-empty word adds a parenthesised OR group, and the groups are ANDed. Only rows whose
     * hasExample or hasCount is set are returned, sorted.
     */
    public List<TopicData> searchTopics(String query) {
        // "%%" marks where each LIKE pattern goes. Every copy of the template replaces all of its
        // occurrences with one pattern.
        String searchValue = "%%";
        int idLang = getLanguageId();
        String langCode = getLangCode();

        ArrayList topicList = new ArrayList();
        String[] words = query.split("\\s+");
        String topicText = "";
        for (String word : words) {
            if (word.length() != 0) {
                StringBuilder condition = PathBuilder.newBuilder(topicText).append(topicText != "" ? " and (" : "(");
                // The template matches the topic's names in the current language, the English
                // names when the code is not "en", and the example text. All of these are ORed.
                String oneWordTopicName = "t1.topic_" + getLangCode() + " like \"" + searchValue + "\" or " + " topic_lang.topic_" + getLangCode() + " like \"" + searchValue + "\" or ";

                if (getLangCode() != "en") {
                    oneWordTopicName = PathBuilder.concat(oneWordTopicName, " t1.topic_en like \"" + searchValue + "\" or " + " topic_lang.topic_en like \"" + searchValue + "\" or ");
                }
                String oneWordTopicText = PathBuilder.concat(oneWordTopicName, " example.example like \"" + searchValue + "\"");
                // Stored text is scrambled, so each case form is matched both after
                // Scrambler.scramble and as plain text.
                String wordScrambleLower = "%" + quoteText(Scrambler.scramble(word.toLowerCase())) + "%";

                // match the word in lower, upper and capitalized case, scrambled and plain
                String lowerMatch = (oneWordTopicText.replace(searchValue, wordScrambleLower)) + " or " + oneWordTopicText.replace(searchValue, "%" + quoteText(word.toLowerCase()) + "%");

                String upperMatch = lowerMatch + " or " + oneWordTopicText.replace(searchValue, "%" + quoteText(Scrambler.scramble(word.toUpperCase())) + "%") + " or " + oneWordTopicText.replace(searchValue, "%" + quoteText(word.toUpperCase()) + "%");

                // The capitalised form is the first character in upper case and the rest in lower
                // case: "fOR" gives "For", and a one-character word is just upper-cased.
                String capitalized = word.substring(0, 1).toUpperCase();
                if (word.length() > 1) {
                    capitalized = PathBuilder.newBuilder(capitalized).append(word.substring(1).toLowerCase()).toString();
                }
                String wordCondition = upperMatch + " or " + oneWordTopicText.replace(searchValue, "%" + quoteText(Scrambler.scramble(capitalized)) + "%") + " or " + oneWordTopicText.replace(searchValue, "%" + quoteText(capitalized) + "%");
                // Groups accumulate, so "for loop" becomes "(...for...) and (...loop...)", and a
                // topic must match every word.
                topicText = PathBuilder.concatThree(condition, wordCondition, ")");
            }
        }
        // A query without words matches nothing.
        if (topicText.length() == 0) {
            return topicList;
        }
        StringBuilder sql = new StringBuilder();

        sql.append("select t1.id_topic, t1.id_topic_parent, t1.need_pay, t1.topic_");
        sql.append(langCode);
        sql.append(", \n");
        sql.append("  topic_lang.topic_");
        sql.append(langCode);

        // Here column 7 is true when this topic has at least one example longer than 10 characters
        // in idLang. The columns otherwise match loadTopics, so readTopic can read these rows.
        sql.append(", t1.topic_en, topic_lang.topic_en, \n"
                + "( \n"
                + "  select count(*) \n"
                + "  from example \n");

        sql.append("  where example.id_topic = t1.id_topic and \n");
        sql.append("     example.id_lang = ");
        sql.append(idLang);
        sql.append(" and \n");
        sql.append(
                "     example.example is not null and \n"
                        + "     LENGTH(example.example) > 10 \n"
                        + ") > 0, \n"
                        + "( \n");


        sql.append(
                "  select count(*) \n"
                        + "  from example \n"
                        + "  inner join topic on \n"
                        + "    topic.id_topic = example.id_topic \n");
        sql.append("  where \n");
        sql.append("    example.id_lang = ");
        sql.append(idLang);
        sql.append(" and \n");

        sql.append(
                "    example.id_topic like (t1.id_topic || \"%\") and \n"
                        + "    topic.id_topic_parent > t1.id_topic_parent and \n"
                        + "    example.example is not null and \n"
                        + "    LENGTH(example.example) > 10 \n"
                        + ") [fieldList] ");

        sql.append(
                "from topic t1 \n"
                        + "left join example on \n"
                        + "  example.id_topic = t1.id_topic and \n");
        sql.append("  example.id_lang = ");
        sql.append(idLang);
        sql.append(" \n");

        sql.append("left join topic_lang on \n");
        sql.append("  topic_lang.id_topic = t1.id_topic and \n");
        sql.append("  topic_lang.id_lang = ");
        sql.append(idLang);
        sql.append(" \n");

        sql.append(
                "[leftJoinList]"
        );
        sql.append("where ");
        sql.append(
                topicText
                        + " \n");

        // The rows are ordered by name in SQL, and the filtered list is sorted again with
        // TopicData's natural ordering.
        sql.append(
                "order by t1.topic_" + langCode + "\n");

        String expandLevels = expandLevels(sql.toString(), langCode);
        Cursor cursor = getDatabase().rawQuery(expandLevels, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TopicData readTopic = readTopic(cursor);
            if (readTopic.hasExample || readTopic.hasCount) {
                topicList.add(readTopic);
            }
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(topicList);
        return topicList;
    }
}
