package sk.quavebex.smartiptv;

import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.quavebex.smartiptv.fragments.BigArchiveFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArchiveBrowserTest extends ServerTestBase {

    static BigArchiveFragment archive(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return (BigArchiveFragment) fragment;
    }

    /** Taps the row at that position of a list or grid. */
    static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static int count(AdapterView<?> list) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        return adapter == null ? -1 : adapter.getCount();
    }

    @Test
    public void genresPagedGenreListPopularAndSearch() throws Exception {
        MainActivity activity = launchToChannels(null, null);
        menu(activity, R.id.archive);
        runUntil("the genres", () -> texts(activity).contains("Movies") && texts(activity).contains("Documentary"));
        BigArchiveFragment archive = archive(activity);
        System.out.println("TEXTS " + texts(activity));

        tap(archive.genreGridView, 0); // News
        runUntil("the news programmes", () -> count(archive.listBrowserMain) == 20);
        System.out.println("TEXTS " + texts(activity));
        archive.listBrowserMain.setSelection(15);
        runUntil("the second page", () -> count(archive.listBrowserMain) > 20);
        System.out.println("COUNT " + count(archive.listBrowserMain));
        activity.onBackPressed();
        runUntil("the genres again", () -> archive.genresPresent);

        Object news = archive.genreItemAdapterMain;
        archive.popularLayout.performClick();
        runUntil("the popular list", () -> archive.genreItemAdapterMain != news);
        System.out.println("TEXTS " + texts(archive.listBrowserMain));
        activity.onBackPressed();

        Object popular = archive.genreItemAdapterMain;
        archive.searchEditText.setText("harbour");
        archive.searchButton.performClick();
        runUntil("the search result", () -> archive.genreItemAdapterMain != popular);
        System.out.println("TEXTS " + texts(archive.listBrowserMain));
        activity.onBackPressed();

        Object harbour = archive.genreItemAdapterMain;
        archive.searchEditText.setText("nothing like this");
        archive.searchButton.performClick();
        runUntil("the empty search result", () -> archive.genreItemAdapterMain != harbour);
        System.out.println("COUNT " + count(archive.listBrowserMain) + " TEXTS " + texts(activity));
    }
}
