/*
 * Starts background requests for the archive browser: each static method builds a fresh task from
 * the calling screen and its paging offset or selected item, starts it and returns at once without
 * waiting for a result. The class holds no state and keeps no reference to the tasks it starts.
 */
package sk.quavebex.smartiptv.networking;

import sk.quavebex.smartiptv.data.GenreItem;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.fragments.BigArchiveFragment;
import sk.quavebex.smartiptv.fragments.TVFragment;
import sk.quavebex.smartiptv.networking.task.GetContentArchiveAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetContentByGenreAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetContentForSeasonAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetContentForSeriesAsyncTask;
import sk.quavebex.smartiptv.networking.task.GetGenresAsyncTask;

public class ArchiveNetworking {

    public static void getGenres(BigArchiveFragment bigArchiveFragment) {
        GetGenresAsyncTask getGenresAsyncTask = new GetGenresAsyncTask(bigArchiveFragment);
        getGenresAsyncTask.execute();
    }

    /**
     * The offset is passed through unchanged, so paging is left to the caller; the series and
     * season methods below follow the same pattern.
     */
    public static void getContentByGenre(int offset, BigArchiveFragment bigArchiveFragment) {
        GetContentByGenreAsyncTask getContentByGenreAsyncTask = new GetContentByGenreAsyncTask(bigArchiveFragment, offset);
        getContentByGenreAsyncTask.execute();
    }

    public static void getContentForSeries(int offset, BigArchiveFragment bigArchiveFragment) {
        GetContentForSeriesAsyncTask getContentForSeriesAsyncTask = new GetContentForSeriesAsyncTask(bigArchiveFragment, offset);
        getContentForSeriesAsyncTask.execute();
    }

    public static void getContentForSeason(int offset, BigArchiveFragment bigArchiveFragment) {
        GetContentForSeasonAsyncTask getContentForSeasonAsyncTask = new GetContentForSeasonAsyncTask(bigArchiveFragment, offset);
        getContentForSeasonAsyncTask.execute();
    }

    /**
     * Two overloads share one task class: the genre-item form reports to the archive screen, the
     * programme form to the TV screen with the channel's contentId passed through.
     */
    public static void getContentArchive(GenreItem genreItem, BigArchiveFragment bigArchiveFragment) {
        GetContentArchiveAsyncTask getContentArchiveAsyncTask = new GetContentArchiveAsyncTask(bigArchiveFragment, genreItem);
        getContentArchiveAsyncTask.execute();
    }

    /**
     * Unlike the overload above, this one takes the screen as a TVFragment, so the same task class
     * accepts either screen type.
     */
    public static void getContentArchive(Programme programme, TVFragment tvFragment, String contentId) {
        GetContentArchiveAsyncTask getContentArchiveAsyncTask = new GetContentArchiveAsyncTask(tvFragment, programme, contentId);
        getContentArchiveAsyncTask.execute();
    }

}
