/*
 * One browse item that can nest further GenreItem lists as seasons and programmes. The constructor
 * leaves both lists null and both hasAll flags false. addNewSeasons and addNewProgrammes throw
 * NullPointerException until their list has been assigned.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;
import java.util.Date;

public class GenreItem {
    public String title;
    public String description;
    public String channel;
    public String iconURL;
    public Date start;
    public Date stop;
    public int programmeCount;
    public int seasonCount;
    public int seriesId;
    public int seasonNumber;
    public double score;
    public ArrayList<GenreItem> seasons;
    public ArrayList<GenreItem> programmes;
    public boolean hasAllSeasons;
    public boolean hasAllProgrammes;
    public String channel_id;
    public int type;

    public GenreItem(){
        hasAllSeasons = false;
        hasAllProgrammes = false;
        seasons = null;
        programmes = null;
    }

    public void addNewSeasons(ArrayList<GenreItem> newSeasons){
        seasons.addAll(newSeasons);
    }

    public void addNewProgrammes(ArrayList<GenreItem> newProgrammes){
        programmes.addAll(newProgrammes);
    }
}
