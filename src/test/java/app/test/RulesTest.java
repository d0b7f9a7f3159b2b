/*
 * Pins the rules the screens rest on by calling Prefs, TabBarBuilder, TopicList and the topic
 * repository directly after one launch. The tests cover fallbacks for the saved language list, the
 * language order and the locale; the tab picked for the saved language code; how topic names join
 * local and English text; favourites at the root; counts, paid flags and paths; word search; and
 * the fallback chain for sample descriptions. Several tests set the repository's parentId, topicId
 * or maxDepth before a load, since those fields steer the next query.
 */
package app.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.database.DatabaseRegistry;
import app.database.TopicRepository;
import app.topics.model.TopicData;
import app.ui.AppContext;
import app.ui.Prefs;
import app.ui.TabBarBuilder;
import app.ui.TopicList;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;

/** The rules the screens rest on, on the shipped database. */
public class RulesTest extends AppTestBase {
    /**
     * Joins titles with a comma and a space and puts no separator before the first one; an empty
     * list gives "", which the search test compares against.
     */
    static String titles(List<TopicData> topics) {
        StringBuilder sb = new StringBuilder();
        for (TopicData topic : topics) {
            sb.append(sb.length() == 0 ? "" : ", ").append(topic.title);
        }
        return sb.toString();
    }

    @Test
    public void languageListOrderAndLocaleFallBacks() throws Exception {
        launch();
        // An empty list or order as read back from the file, not the literal "".
        Prefs.getPrefs().edit().putString("langListKey", new String("")).commit();
        // An empty list falls back to [2], and the raw value reads back as "2", the Java code, as
        // the order check below shows by its name.
        assertEquals(Arrays.asList(2), Prefs.getLangList());
        assertEquals("2", Prefs.getLangListRaw());
        Prefs.getPrefs().edit().putString("langListKey", "6,3").commit();
        // A list whose codes are all dropped also ends up as [2].
        assertEquals(Arrays.asList(2), Prefs.getLangList());

        Prefs.getPrefs().edit().putString("langOrderKey", "9,2").commit();
        // Of the two saved codes, only one yields an entry.
        assertEquals(1, Prefs.getLangOrder().size());
        Prefs.getPrefs().edit().putString("langOrderKey", new String("")).commit();
        assertEquals("Java", Prefs.getLangOrder().get(0).name);
        // The fallback is written back, so the next read finds "2".
        assertEquals("2", Prefs.getPrefs().getString("langOrderKey", null));

        Prefs.getPrefs().edit().putString("localKey", "xx").commit();
        Locale.setDefault(new Locale("de", "DE"));
        // An unknown saved key with a German device locale gives "en" and rewrites the preference.
        // An empty key with a Russian device locale takes "ru" from the device.
        assertEquals("en", Prefs.getLocale());
        assertEquals("en", Prefs.getPrefs().getString("localKey", null));
        Prefs.getPrefs().edit().putString("localKey", "").commit();
        Locale.setDefault(new Locale("ru", "RU"));
        assertEquals("ru", Prefs.getLocale());
        // Picking a locale does not set isReady on its own.
        assertFalse(AppContext.isReady);
    }

    @Test
    public void savedTabFollowsDefaultCodeAndFallsBackToTheFlavoursLanguage() throws Exception {
        MainActivity main = launch();
        // Code 2 selects tab 0. The unknown code 7 below is replaced by 2, the flavour's language.
        AppContext.defaultCode = 2;
        TabBarBuilder.selectSavedTab(main.tabHost);
        assertEquals(0, main.tabHost.getCurrentTab());
        AppContext.defaultCode = 7;
        TabBarBuilder.selectSavedTab(main.tabHost);
        assertEquals(2, AppContext.defaultCode);
    }

    @Test
    public void namesAddEnglishOnlyWhenTheLocaleIsNotReady() throws Exception {
        launch();
        TopicRepository db = DatabaseRegistry.getDatabase();
        db.parentId = 12;
        assertEquals("The for loop", titles(db.loadTopics()));
        db.parentId = 2;
        assertEquals("Concatenation, Formatting", titles(db.loadTopics()));
        AppContext.localeKey = "ru";
        Prefs.applyLocale("ru");
        // With locale ru and isReady false, a Russian name gets " / " and the English name
        // appended. Formatting keeps its English name and now sorts first.
        assertEquals("Formatting, Сцепление строк / Concatenation", titles(db.loadTopics()));
        AppContext.isReady = true;
        // Once isReady is true, the English part is dropped.
        assertEquals("Formatting, Сцепление строк", titles(db.loadTopics()));
    }

    @Test
    public void favouritesHeadTheRootListOnly() throws Exception {
        launch();
        TopicRepository db = DatabaseRegistry.getDatabase();
        // Topic ids 21 and 111 are stored as strings under bestList2.
        Prefs.getPrefs().edit().putStringSet("bestList2", new HashSet<>(Arrays.asList("21", "111"))).commit();
        assertEquals("Favourites, Basics, Strings", titles(TopicList.getTopics("")));
        // The Favourites row heads only the root, and its count is the number of stored ids, 2.
        assertEquals(2, TopicList.getTopics("").get(0).count);
        db.parentId = 1;
        // Below the root no Favourites row is added, and a filter narrows the list by name.
        assertEquals("Loops, Variables", titles(TopicList.getTopics("")));
        assertEquals("Concatenation", titles(TopicList.getTopics("concat")));
        db.parentId = 1000;
        // parentId 1000 loads the favourites themselves: ids 21 and 111 give Concatenation and
        // Declaring a variable.
        assertEquals("Concatenation, Declaring a variable", titles(db.loadTopics()));
    }

    @Test
    public void topicsCarryCountsPathsAndPaidSamples() throws Exception {
        launch();
        TopicRepository db = DatabaseRegistry.getDatabase();
        List<TopicData> root = db.loadTopics();
        // A count of 3 with hasExample false marks a section rather than a sample.
        assertEquals(3, root.get(0).count);
        assertFalse(root.get(0).hasExample);
        db.parentId = 11;
        List<TopicData> variables = db.loadTopics();
        assertEquals("Constants", variables.get(0).title);
        assertTrue(variables.get(0).needPay);
        assertTrue(variables.get(0).hasExample);
        assertFalse(variables.get(1).needPay);
        // The path runs from the parent upward: Variables, then Basics.
        assertEquals(Arrays.asList("Variables", "Basics"), variables.get(0).path);
        db.maxDepth = 3;
        // Raising maxDepth to 3 leaves this two-level path unchanged.
        assertEquals(Arrays.asList("Variables", "Basics"), db.loadTopics().get(0).path);
        // An unknown id, 99, yields an empty path.
        assertEquals("", db.buildTopicPath(99, 2, "en", true));
    }

    @Test
    public void searchMatchesEveryWordInNamesAndCode() throws Exception {
        launch();
        TopicRepository db = DatabaseRegistry.getDatabase();
        // Case is ignored, so LOOP matches both Loops and The for loop.
        assertEquals("Loops, The for loop", titles(db.searchTopics("LOOP")));
        // A double space still splits the query into two words, and both must match; Loops lacks
        // "for".
        assertEquals("The for loop", titles(db.searchTopics("for  loop")));
        // "world" matches through the sample code, not a name.
        assertEquals("Concatenation", titles(db.searchTopics("world")));
        // A double quote inside the query matches nothing rather than failing.
        assertEquals("", titles(db.searchTopics("nothing\"like")));
    }

    @Test
    public void sampleDescriptionFallsBackToEnglishThenToTheParent() throws Exception {
        launch();
        TopicRepository db = DatabaseRegistry.getDatabase();
        AppContext.localeKey = "ru";
        db.topicId = 111;
        // Topic 111 has a Russian description; with false, only the code is returned.
        assertTrue(db.loadExample(true).contains("У переменной есть тип"));
        assertEquals("int count = 10;\nSystem.out.println(count);", db.loadExample(false));
        db.topicId = 112;
        // Topic 112 has only English, so the English text is used.
        assertTrue(db.loadExample(true).contains("A final variable cannot change"));
        db.topicId = 121;
        // Topic 121 has no description of its own, so its parent's text is used.
        assertTrue(db.loadExample(true).contains("A loop repeats its body."));
        db.topicId = 999;
        // Unknown id 999 gives an empty string.
        assertEquals("", db.loadExample(true));
    }
}
