package ru.lormenia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lormenia.web.data.QueriesDatabase;

@RunWith(RobolectricTestRunner.class)
public class QueriesTest {

    private static final Uri SUGGESTIONS = Uri.parse("content://ru.lormenia.web.queries/" + SearchManager.SUGGEST_URI_PATH_QUERY);

    private final BrieflyApplication app = (BrieflyApplication) RuntimeEnvironment.getApplication();

    @Before
    public void waitForDatabase() {
        Host.waitFor(() -> app.getQueriesDatabase().getRandomQueryByUrlType(QueriesDatabase.QUERY_TYPE_WORK) != null);
    }

    private Cursor suggest(String query) {
        return app.getContentResolver().query(SUGGESTIONS, null, " ?", new String[] {query}, null);
    }

    @Test
    public void prefixQueryGivesMatchesMostVisitedFirst() {
        Cursor cursor = suggest("булг");
        List<String> titles = new ArrayList<>();
        do {
            titles.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        } while (cursor.moveToNext());
        assertEquals(Arrays.asList("Мастер и Маргарита", "Собачье сердце", "Михаил Булгаков"), titles);
        cursor.moveToFirst();
        assertEquals("/bulgakov/master-i-margarita",
                cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));

        assertNull(suggest("пушкин"));
    }

    @Test
    public void chosenSuggestionOpensItsPage() {
        Host.installPlayStore();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup()
                .newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("/gogol/mertvye-dushi"))).get();
        assertEquals("http://lormenia.ru/gogol/mertvye-dushi", Host.webView(activity).getLastLoadedUrl());
    }

    @Test
    public void randomWorkItemOpensAWorksPage() {
        MainActivity activity = Host.startApp();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_random));
        String path = Uri.parse(Host.webView(activity).getLastLoadedUrl()).getPath();
        assertEquals(QueriesDatabase.QUERY_TYPE_WORK, app.getQueriesDatabase().getPathType(path));
        assertTrue(Arrays.asList("/bulgakov/master-i-margarita", "/bulgakov/sobache-serdtse",
                "/gogol/mertvye-dushi", "/lermontov/mtsyri").contains(path));
    }
}
