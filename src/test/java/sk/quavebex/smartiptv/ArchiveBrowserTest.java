/*
 * Exercises the archive fragment shown in the main content area: the genre grid, paged programme
 * lists, the popular list, search, and series split into seasons and episodes. It also checks back
 * navigation through each level and that a level can be asked for again after a failed load. The
 * static helpers are shared with other tests. They find the fragment, tap adapter rows, and run an
 * action that loads a list and then wait for it. The tests read the fragment's fields directly to
 * see which level is shown and whether a download is still running.
 */
package sk.quavebex.smartiptv;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sk.quavebex.smartiptv.fragments.BigArchiveFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArchiveBrowserTest extends ServerTestBase {

    static BigArchiveFragment archive(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Returns null when another fragment, or none, fills the content area. Callers use this to
        // wait until the archive has been left.
        return fragment instanceof BigArchiveFragment ? (BigArchiveFragment) fragment : null;
    }

    /** Taps the row at that position of a list or grid. */
    static void tap(AdapterView<?> list, int position) {
        // The adapter builds a fresh row view, so rows that are not on screen can also be tapped.
        // The position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static int count(AdapterView<?> list) {
        return list.getAdapter().getCount();
    }

    /** Runs a search or genre tap and waits for the list of programmes it loads. */
    static void load(BigArchiveFragment archive, Runnable tap) throws InterruptedException {
        // Compared by identity: each finished load installs a new adapter, so a changed reference
        // marks the new list.
        Object before = archive.genreItemAdapterMain;
        tap.run();
        // An empty result never gets child views, so a count of zero is accepted without waiting
        // for layout.
        runUntil("the programmes", () -> archive.genreItemAdapterMain != before
                && (count(archive.listBrowserMain) == 0 || archive.listBrowserMain.getChildCount() > 0));
    }

    static void search(BigArchiveFragment archive, String text) throws InterruptedException {
        archive.searchEditText.setText(text);
        load(archive, () -> archive.searchButton.performClick());
    }

    static BigArchiveFragment openArchive(MainActivity activity) throws InterruptedException {
        menu(activity, R.id.archive);
        runUntil("the genres", () -> texts(activity).contains("Movies") && texts(activity).contains("Documentary"));
        return archive(activity);
    }

    @Test
    public void genresAPagedGenrePopularAndSearches() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        BigArchiveFragment archive = openArchive(activity);

        load(archive, () -> tap(archive.genreGridView, 0));
        List<String> channels = new ArrayList<>();
        for (int i = 0; i < count(archive.listBrowserMain); i++) channels.add(archive.genreItemAdapterMain.getItem(i).channel);
        assertTrue(channels.contains("News 24"));
        assertFalse(channels.contains("Cinema Plus"));
        assertEquals(20, count(archive.listBrowserMain));
        // The first page holds 20 rows. Selecting row 15 brings the list near its end, which loads
        // a second page of 20 and makes 40.
        archive.listBrowserMain.setSelection(15);
        runUntil("the next page", () -> count(archive.listBrowserMain) == 40);
        // Back from a programme list returns to the genre grid, not out of the archive.
        activity.onBackPressed();
        assertTrue(archive.genresPresent);

        // The popular list is opened from the genre level, after the back press above.
        load(archive, () -> archive.popularLayout.performClick());
        assertEquals("Blockbuster night", texts(archive.listBrowserMain).get(0));
        activity.onBackPressed();

        search(archive, "walks through");
        assertEquals("Nature trails", texts(archive.listBrowserMain).get(0));
        activity.onBackPressed();

        // A search with no match leaves an empty list, which load() accepts because the count is
        // zero.
        search(archive, "nothing like this");
        assertEquals(0, count(archive.listBrowserMain));
    }

    @Test
    public void seriesSeasonsEpisodesAndBackThroughEachLevel() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        BigArchiveFragment archive = openArchive(activity);
        search(archive, "harbour");
        assertEquals("The Harbour", texts(archive.listBrowserMain).get(0));

        // Tapping a series loads its seasons. The wait needs both the level flag and the end of
        // the download.
        tap(archive.listBrowserMain, 0);
        runUntil("the seasons", () -> archive.seriesListPresent && !archive.downloadingItems);
        assertTrue(count(archive.listBrowserSeries) > 1);
        tap(archive.listBrowserSeries, 0);
        runUntil("the episodes", () -> archive.seasonListPresent && !archive.downloadingItems);
        // The first season row lists episodes tagged with the season number equal to the number of
        // seasons. So with 3 seasons the first row shows S3, and seasons run newest first.
        assertTrue(texts(archive.listBrowserSeasons).get(0).startsWith("The Harbour S" + count(archive.listBrowserSeries) + " E"));

        // Each back press climbs one level: episodes to seasons, seasons to programmes, programmes
        // to genres, then out of the archive to live TV.
        activity.onBackPressed();
        assertTrue(archive.seriesListPresent);
        activity.onBackPressed();
        assertTrue(archive.mainListPresent);
        activity.onBackPressed();
        assertTrue(archive.genresPresent);
        activity.onBackPressed();
        runUntil("live TV", () -> archive(activity) == null && texts(activity).contains("Metro TV"));
    }

    @Test
    public void aFailedPageOfSeasonsEpisodesOrAGenreCanBeAskedForAgain() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        BigArchiveFragment archive = openArchive(activity);
        search(archive, "harbour");
        tap(archive.listBrowserMain, 0);
        runUntil("the seasons", () -> archive.seriesListPresent && !archive.downloadingItems);
        // Every request fails from here on. The steps below check that episodes, seasons and a
        // genre can each be tapped again after their loads fail.
        server.stop();

        tap(archive.listBrowserSeries, 0);
        // Only the end of the failed download is awaited; no list is expected.
        runUntil("the failed episodes", () -> !archive.downloadingItems);
        activity.onBackPressed();
        activity.onBackPressed();
        tap(archive.listBrowserMain, 0);
        runUntil("the failed seasons", () -> !archive.downloadingItems);
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(archive.genresPresent);
        tap(archive.genreGridView, 0);
        runUntil("the failed genre", () -> !archive.downloadingItems);
        // After the failed genre load, the progress overlay must be hidden again.
        assertFalse(shows(activity, R.id.progressLayout));
    }

    /** The app gets the server's answers as the edit changes them. */
    @Test
    public void aRecycledTileOfAGenreWithoutAnIconShowsNoIcon() throws Exception {
        // The server lists, last, a genre the app has no icon for.
        serveWith(data -> data.getJSONArray("genres").put(new JSONObject(Map.of("id", "genre_17", "title", "Travel"))));
        MainActivity activity = launchToChannels(null, null);
        BigArchiveFragment archive = openArchive(activity);
        // The tile of Movies is scrolled away and reused for Travel.
        View tile = archive.genreGridAdapter.getView(1, null, archive.genreGridView);
        archive.genreGridAdapter.getView(count(archive.genreGridView) - 1, tile, archive.genreGridView);
        assertEquals("Travel", ((TextView) tile.findViewById(R.id.genre_name_textView)).getText().toString());
        // The icon left from the earlier genre must be cleared, not kept.
        assertNull(((ImageView) tile.findViewById(R.id.genre_icon_imageView)).getDrawable());
    }
}
