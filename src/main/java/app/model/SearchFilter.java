/*
 * Saves search criteria as ints in UserAccount under fixed keys and reads each one back with -1
 * meaning unset. saveFilter writes all eight keys on every call, so a single criterion cannot be
 * stored alone. isEmpty is true only when all eight read -1, that is, before any save or after
 * saving -1 everywhere.
 */
package app.model;

import app.account.UserAccount;

public class SearchFilter {
	private UserAccount prefs;
	public SearchFilter(UserAccount prefs) {
		this.prefs = prefs;
	}
	public void saveFilter(int city, int age1, int age2, int hei1, int hei2,
			int education, int marry, int income) {
		prefs.putInt("searchCity", city);
		prefs.putInt("searchAge1", age1);
		prefs.putInt("searchAge2", age2);
		prefs.putInt("searchHei1", hei1);
		prefs.putInt("searchHei2", hei2);
		prefs.putInt("searchEdu", education);
		prefs.putInt("searchMar", marry);
		prefs.putInt("searchInc", income);
	}
	
	public Boolean isEmpty() {
		// A single criterion saved with any value other than -1 makes this false.
		return getAge1() == -1 && getAge2() == -1
				&& getHei1() == -1 && getHei2() == -1
				&& getCity() == -1 && getEducation() == -1 
				&& getMarriage() == -1 && getIncome() == -1;
	}
	
	public int getAge1() {
		return prefs.getInt("searchAge1", -1);
	}
	public int getAge2() {
		return prefs.getInt("searchAge2", -1);
	}
	public int getHei1() {
		return prefs.getInt("searchHei1", -1);
	}
	public int getHei2() {
		return prefs.getInt("searchHei2", -1);
	}
	public int getCity() {
		return prefs.getInt("searchCity", -1);
	}
	public int getIncome() {
		return prefs.getInt("searchInc", -1);
	}
	public int getEducation() {
		return prefs.getInt("searchEdu", -1);
	}
	public int getMarriage() {
		return prefs.getInt("searchMar", -1);
	}
}
