/*
 * Holds one channel's EPG row and turns its programme list into a gap-free timeline for today,
 * from local midnight to the next midnight. setWidthAndEmptyPlaces gives each programme a
 * widthDuration in minutes. It fills the gaps before, between and after programmes with
 * placeholder Programme objects that carry only start, stop and width.
 */
package sk.quavebex.smartiptv.data;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sk.quavebex.smartiptv.adapters.NewProgrammeDetailAdapter;

public class MultiEpg {

    public String channelId;
    public String channelName;
    public String channelLogo;
    public Programme actual;
    public List<Programme> programmes;
    public NewProgrammeDetailAdapter adapter;

    public MultiEpg(){};

    /**
     * Changes programmes in place, so the list must be modifiable and ordered by start. An empty
     * list is left untouched.
     */
    public void setWidthAndEmptyPlaces(){
         if (programmes.size() > 0) {
             Calendar c = Calendar.getInstance();
             c.set(Calendar.HOUR_OF_DAY,0);
             c.set(Calendar.MINUTE,0);
             c.set(Calendar.SECOND,0);
             c.set(Calendar.MILLISECOND,0);
            final Date startTime = new Date(c.getTimeInMillis());

            c.add(Calendar.DATE,1);
            final Date endTime = new Date(c.getTimeInMillis());

            // A leading placeholder covers midnight up to the first start; a first programme at
            // 06:00 gets a 360-minute filler before it.
            if (startTime.compareTo(programmes.get(0).start) < 0) {
                Programme prog = new Programme();
                prog.start = startTime;
                prog.stop = programmes.get(0).start;
                programmes.add(0,prog);
            }

            // i is advanced by hand because entries are removed or inserted at i. A filler
            // inserted at i is visited next, and its width is computed again.
            for (int i = 0;i<programmes.size();){
                Programme p = programmes.get(i);
                // Width is in whole minutes, truncated: 20:00 to 21:30 gives 5400000 ms / 1000 /
                // 60 = 90.
                p.widthDuration = (int) ((p.stop.getTime() - p.start.getTime())/1000)/60;
                i+=1;
                // The neighbour check runs while an entry follows p, so the final entry is
                // compared with the one before it too.
                if(i<programmes.size()){
                    // An entry with the same start as p is dropped, and p.stop is then compared
                    // with whatever now sits at i, if anything does.
                    if(p.start.compareTo(programmes.get(i).start) == 0){
                        programmes.remove(i);
                    }
                    // A gap between p's stop and the next start gets a filler inserted at i.
                    if (i<programmes.size() && p.stop.compareTo(programmes.get(i).start) < 0){
                        Programme prog = new Programme();
                        prog.start = p.stop;
                        prog.stop = programmes.get(i).start;
                        prog.widthDuration = (int) ((prog.stop.getTime() - prog.start.getTime())/1000)/60;
                        programmes.add(i,prog);
                    }
                }

            }

            // If the last programme runs past midnight, its width is clipped to end at midnight;
            // its stop stays unchanged.
            if (endTime.compareTo(programmes.get(programmes.size()-1).stop) < 0){
                programmes.get(programmes.size()-1).widthDuration = (int) ((endTime.getTime() - programmes.get(programmes.size()-1).start.getTime())/1000)/60;
            }

            // If the first programme began before midnight, the part before midnight is taken off
            // its width; its start stays unchanged.
            if (startTime.compareTo(programmes.get(0).start) > 0){
                programmes.get(0).widthDuration -= (int) ((startTime.getTime() - programmes.get(0).start.getTime())/1000)/60;
            }

            // If the last programme ends before midnight, a trailing filler runs from its stop to
            // midnight.
            if (endTime.compareTo(programmes.get(programmes.size()-1).stop) > 0) {
                Programme prog = new Programme();
                prog.start = programmes.get(programmes.size()-1).stop;
                prog.stop = endTime;
                prog.widthDuration = (int) ((prog.stop.getTime() - prog.start.getTime())/1000)/60;
                programmes.add(prog);
            }

        }
    }
}
