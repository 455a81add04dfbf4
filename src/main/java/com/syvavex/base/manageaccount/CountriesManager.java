package com.syvavex.base.manageaccount;

import android.content.res.Resources;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.Arrays;
import java.util.List;

/**
 * Country names and the codes the server takes for them, from the parallel arrays
 * R.array.country and R.array.code.
 */
public class CountriesManager {

	private static final String[] US_STATES = { "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE",
			"DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI",
			"MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR",
			"PA", "RI", "SC", "SD", "TN", "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY" };

	private CountriesManager() {
	}

	private static Resources getResources() {
		return BaseApplication.getInstance().getResources();
	}

	public static List<String> countryList() {
		return Arrays.asList(getResources().getStringArray(R.array.country));
	}

	/**
	 * A name that is not in the list is returned unchanged.
	 */
	public static String getCode(String countryDisplayName) {
		String[] countries = getResources().getStringArray(R.array.country);
		String[] codes = getResources().getStringArray(R.array.code);
		for (int i = 0; i < countries.length && i < codes.length; i++) {
			if (countries[i].equals(countryDisplayName)) {
				return codes[i];
			}
		}
		return countryDisplayName;
	}

	public static List<String> USAStates() {
		return Arrays.asList(US_STATES);
	}
}
