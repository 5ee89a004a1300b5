/*
 * Fills a grid of genre cells from item_genre_new, each showing the genre title and an icon chosen
 * by matching the genre id against a fixed set of ids. The cell count is one less than the size of
 * the backing list, so the list's final genre never gets a cell.
 */
package sk.quavebex.smartiptv.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Genre;

public class GenreGridAdapter extends ArrayAdapter<Genre> {

    public GenreGridAdapter(Context context, ArrayList<Genre> genres) {
        super(context, R.layout.item_genre_new, genres);
    }

    @Override
    public int getCount() {
        // Hides the last element of the backing list: eleven genres give ten cells, at positions 0
        // to 9.
        return super.getCount() - 1;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_genre_new, parent, false);

        }

        // Items are looked up in the unmodified list, so cell positions map to the first entries
        // of the backing list.
        Genre genre = getItem(position);

        if (genre != null) {

            TextView genreNameTextView = convertView.findViewById(R.id.genre_name_textView);
            genreNameTextView.setText(genre.title);

            ImageView genreIcon = convertView.findViewById(R.id.genre_icon_imageView);

            // The icon is cleared first, so an id with no match shows none rather than the
            // previous genre's icon in a recycled view.
            genreIcon.setImageDrawable(null);
            // Ids are compared exactly and each test names a different drawable. Because the ids
            // are distinct, at most one of these tests matches.
            if ("all".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_all);
            if ("genre_10".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_film);
            if ("genre_9".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_serial);
            if ("genre_14".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_detske);
            if ("genre_12".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_dokument);
            if ("genre_11".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_zabava);
            if ("genre_13".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_hudba);
            if ("genre_16".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_sport);
            if ("genre_15".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_news);
            if ("other".equals(genre.id)) genreIcon.setImageResource(R.drawable.genre_ostatne);
        }
        return convertView;
    }
}
