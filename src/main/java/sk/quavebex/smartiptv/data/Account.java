/*
 * Plain holder for an account's profile fields and its list of packages. It has no behavior of its
 * own.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;

public class Account {
	public String name;
	public String identifier;
	public String email;
	public String phone;
	public String address;
	public String city;
	public String country;
	public int localityId;
	public String birthDate;
	public String language;
	public boolean anonymous;
	public int guestId;

	public ArrayList<Package> packages;
}
