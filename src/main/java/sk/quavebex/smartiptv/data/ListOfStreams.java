/*
 * Mutable list of stream variants. It can pick the stream whose quality mark is nearest a target,
 * or cycle to the next stream by URL.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;

public class ListOfStreams
{
	public ArrayList<Stream> streams;

    public ListOfStreams()
    {
        streams = new ArrayList<>();
    }

    /**
     * A linear scan keeps the first stream with the smallest absolute difference. With marks 1, 3,
     * 5 and target 4, both 3 and 5 differ by 1, and 3 wins because a tie does not replace. Returns
     * null for an empty list.
     */
    public Stream getStreamWithMark(int mark)
    {
        Stream stream = null;
        int tolerance = Integer.MAX_VALUE;
        for (int i = 0; i < streams.size(); i++)
        {
            int diff = Math.abs(streams.get(i).getQualityMark() - mark);
            if (diff < tolerance)
            {
                tolerance = diff;
                stream = streams.get(i);
            }
        }
        return stream;
    }

    public int getCount()
    {
        return streams.size();
    }

    /**
     * Wraps from the last stream back to the first. A URL that is not found gives index -1, so the
     * first stream is returned.
     */
    public Stream getNextStream(String url)
    {
        int currentIndex = findStream(url);
        if (currentIndex == getCount() - 1)
        {
            return streams.get(0);
        }
        else
        {
            return streams.get(currentIndex + 1);
        }
    }

    /**
     * Uses an exact string match; url must not be null.
     */
    public int findStream(String url)
    {
        for (int i = 0; i < streams.size(); i++)
        {
            if (url.equals(streams.get(i).getUrl()))
                return i;
        }
        return -1;
    }
}
