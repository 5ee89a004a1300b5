/*
 * A genre whose item list starts null and must be assigned before addNewItems appends to it.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;

public class Genre {
	public String id;
	public String title;
	public ArrayList<GenreItem> genreItems;
	public boolean hasAllItems;

	public Genre(){
		hasAllItems = false;
		genreItems = null;
	}
	public void addNewItems(ArrayList<GenreItem> newItems){
		genreItems.addAll(newItems);
	}
}
