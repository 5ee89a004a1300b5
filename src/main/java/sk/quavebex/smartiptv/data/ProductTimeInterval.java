/*
 * A priced billing interval counted in days, weeks, months or years. Its helpers build localized
 * display text from the type string and the count.
 */
package sk.quavebex.smartiptv.data;

import android.content.Context;

import sk.quavebex.smartiptv.R;

public class ProductTimeInterval {
	public int interval;
	public String type;
	public String name;
	public String id;
	public double price;



	/**
	 * Picks the string resource by count to match plural forms. Weeks, months and years use one
	 * form for 1, another for 2 to 4 and a third for 5 or more, so 3 months gives "3 " plus
	 * month_2_4. Days only split 1 from the rest. An unknown type gives an empty string, and a
	 * null type makes the switch throw NullPointerException.
	 */
	public String intervalAndTypeShowString(Context context) {

		switch (type) {

			case "day":
				if(interval == 1){
					return interval + " " +  context.getString(R.string.day);
				}
				return interval + " " +  context.getString(R.string.days);

			case "week":

				if(interval == 1){
					return interval + " " +  context.getString(R.string.week_1);
				}
				if(interval < 5){
					return interval + " " +  context.getString(R.string.week_2_4);
				}
				return interval + " " +  context.getString(R.string.week_5);

			case "month":

				if(interval == 1){
					return interval + " " +  context.getString(R.string.month_1);
				}
				if(interval < 5){
					return interval + " " +  context.getString(R.string.month_2_4);
				}
				return interval + " " +  context.getString(R.string.month_5);

			case "year":

				if(interval == 1){
					return interval + " " +  context.getString(R.string.year_1);
				}
				if(interval < 5){
					return interval + " " +  context.getString(R.string.year_2_4);
				}
				return interval + " " +  context.getString(R.string.years_5);

			default:
				return "";
		}
	}

	/**
	 * Builds a per-unit suffix, "/ " plus the singular unit name. An unknown type gives an empty
	 * string, and a null type throws as above.
	 */
	public String typeShowString(Context context) {

		switch (type) {

			case "day":
				return "/ " + context.getString(R.string.day);

			case "week":
				return "/ " + context.getString(R.string.week_1);

			case "month":
				return "/ " + context.getString(R.string.month_1);

			case "year":
				return  "/ " + context.getString(R.string.year_1);

			default:
				return "";
		}
	}
}
