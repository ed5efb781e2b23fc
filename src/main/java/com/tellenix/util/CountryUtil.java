/*
 * Supplies country and bank configuration read as JSON. It prefers the country_data array in the
 * first row of the srvdata table and falls back to a built-in list when that array is absent or
 * empty. Every lookup rebuilds the list through getCountries, wraps each JSON object in a Country,
 * and scans it with a CountryFilter. Single lookups return the first match in source order, while
 * the filterCountries-based lists are also sorted by sort_key. Country and Bank read their fields
 * from the wrapped JSON on demand, and amount formatters are cached per iso2 in a static map
 * shared by all Country instances.
 */
package com.tellenix.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.InputType;

import com.tellenix.db.DB;
import com.tellenix.purejava.JsonUtil;
import com.tellenix.regexformatter.RegexFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CountryUtil {

	/**
	 * Predicate used by getCountry and filterCountries; it is called once per country in the list
	 * until a lookup stops.
	 */
	public interface CountryFilter {
		public boolean test(Country c);
	}

	/**
	 * Fallback country list, parsed once when the class loads and shared by every call that falls
	 * back to it; Country.getJson hands out these same objects, so changes made through it affect
	 * later lookups.
	 */
	private static final JSONArray defaultCountries;

	static {
		String raw = "[{\"timezone\": \"Africa/Nairobi\", \"iso3\": \"ken\", \"name\": \"Kenya\", \"contact\": false, \"currencyQuant\": \"1\", \"ok_pn_pattern\": \"\\\\+2547(40|41|9\\\\d)[0-9]{6}\", \"mobilepfx\": \"+254\", \"tx_limit\": \"70000\", \"currencyDisplay\": \"Ksh\", \"pn_format\": \"([0-9]{3}) ([0-9]{6})\", \"currency\": \"KES\", \"sample_number\": \"788 888888\", \"receive\": true, \"sort_key\": 1000.0, \"iso2\": \"ke\"}, {\"timezone\": \"Africa/Dar_es_Salaam\", \"iso3\": \"tza\", \"name\": \"Tanzania\", \"contact\": false, \"currencyQuant\": \"1\", \"mobilepfx\": \"+255\", \"tx_limit\": \"3000000\", \"currencyDisplay\": \"Tsh\", \"pn_format\": \"([0-9]{3}) ([0-9]{6})\", \"currency\": \"TZS\", \"sample_number\": \"788 888888\", \"receive\": true, \"sort_key\": 1010.0, \"iso2\": \"tz\"}, {\"timezone\": \"Africa/Accra\", \"iso3\": \"gha\", \"name\": \"Ghana\", \"contact\": false, \"long_currency_prefix\": \"GHS\", \"ok_pn_pattern\": \"\\\\+233[25][0-9]{8}\", \"mobilepfx\": \"+233\", \"iso2\": \"gh\", \"currencyDisplay\": \"GHS\", \"pn_format\": \"([0-9]{2}) ([0-9]{3}) ([0-9]{4})\", \"currencyQuant\": \"0.01\", \"sample_number\": \"24 222 3344\", \"pin_login\": true, \"currency\": \"GHS\"}, {\"timezone\": \"Canada/Pacific\", \"iso3\": \"can\", \"name\": \"Canada\", \"contact\": true, \"currencyQuant\": \"0.01\", \"mobilepfx\": \"+1\", \"iso2\": \"ca\", \"currencyDisplay\": \"CAD\", \"short_currency_prefix\": \"$\", \"send\": true, \"currency\": \"CAD\", \"sort_key\": 2.0, \"pn_format\": \"\\\\(([0-9]{3})\\\\) ([0-9]{3})-([0-9]{4})\", \"payment_modules\": [\"braintree\", \"vantiv\"], \"sample_number\": \"(555) 555-5555\"}, {\"timezone\": \"Europe/London\", \"iso3\": \"gbr\", \"name\": \"United Kingdom\", \"contact\": true, \"currencyQuant\": \"0.01\", \"mobilepfx\": \"+44\", \"iso2\": \"gb\", \"currencyDisplay\": \"GBP\", \"short_currency_prefix\": \"\\u00a3\", \"send\": true, \"currency\": \"GBP\", \"sort_key\": 3.0, \"pn_format\": \"([0-9]{4}) ([0-9]{6})\", \"payment_modules\": [\"braintree\", \"barclaycard\"], \"sample_number\": \"7888 888888\"}, {\"timezone\": \"US/Pacific\", \"iso3\": \"usa\", \"name\": \"United States\", \"contact\": true, \"currencyQuant\": \"0.01\", \"mobilepfx\": \"+1\", \"iso2\": \"us\", \"currencyDisplay\": \"USD\", \"short_currency_prefix\": \"$\", \"send\": true, \"currency\": \"USD\", \"sort_key\": 1.0, \"pn_format\": \"\\\\(([0-9]{3})\\\\) ([0-9]{3})-([0-9]{4})\", \"payment_modules\": [\"braintree\", \"vantiv\"], \"sample_number\": \"(555) 555-5555\"}, {\"timezone\": \"Africa/Addis_Ababa\", \"iso3\": \"eth\", \"name\": \"Ethiopia\", \"contact\": true, \"currencyQuant\": \"1\", \"ok_pn_pattern\": \"\\\\+2519[0-9]{8}\", \"mobilepfx\": \"+251\", \"tx_limit\": \"25250\", \"currencyDisplay\": \"ETB\", \"pn_format\": \"([0-9]{2}) ([0-9]{3}) ([0-9]{4})\", \"currency\": \"ETB\", \"sample_number\": \"94 444 4444\", \"receive\": true, \"sort_key\": 990.0, \"pin_login\": true, \"iso2\": \"et\"}, {\"timezone\": \"Africa/Kampala\", \"iso3\": \"uga\", \"name\": \"Uganda\", \"contact\": false, \"currencyQuant\": \"1\", \"mobilepfx\": \"+256\", \"tx_limit\": \"4000000\", \"currencyDisplay\": \"UGX\", \"pn_format\": \"([0-9]{3}) ([0-9]{6})\", \"currency\": \"UGX\", \"sample_number\": \"788 888888\", \"receive\": true, \"sort_key\": 1020.0, \"iso2\": \"ug\"}]";
		defaultCountries = (JSONArray) JSONValue.parse(raw);
	}

	/**
	 * Reads the list afresh on each call, so newly stored server data takes effect on the next
	 * lookup. The returned ArrayList is new and may be changed by the caller, as filterCountries
	 * does.
	 */
	public static List<Country> getCountries(DB db) {
		DB.Table srvdata = db.tableWithName("srvdata");
		JSONArray jsonCountries = null;
		// Either the table or its first row may be missing; both cases leave jsonCountries null
		// and select the built-in list.
		if (srvdata != null && srvdata.one() != null) {
			jsonCountries = (JSONArray) db.tableWithName("srvdata").one().get("country_data");
		}
		if (jsonCountries == null || jsonCountries.size() == 0) {
			jsonCountries = defaultCountries;
		}
		List<Country> countries = new ArrayList<Country>();
		for (Object country : jsonCountries) {
			countries.add(new Country((JSONObject) country));
		}
		return countries;
	}

	/**
	 * Returns the first match in source order, not sort_key order, or null when nothing matches.
	 */
	public static Country getCountry(DB db, CountryFilter filter) {
		for (Country c : getCountries(db)) {
			if (filter.test(c)) {
				return c;
			}
		}
		return null;
	}

	public static List<Country> filterCountries(DB db, CountryFilter filter) {
		List<Country> countries = getCountries(db);
		// Walks backwards so that removing an element does not shift the indices still to be
		// visited.
		for (int i = countries.size() - 1; i >= 0; --i) {
			if (!filter.test(countries.get(i))) {
				countries.remove(i);
			}
		}
		// A missing or non-numeric sort_key throws inside the comparator and is caught, giving a
		// score of 0, so such a country sorts ahead of one with sort_key 1.0. Collections.sort is
		// stable, so equal scores keep their source order.
		Collections.sort(countries, new Comparator<Country>() {
			@Override
			public int compare(Country a, Country b) {
				double aScore = 0;
				try {
					aScore = ((Number) a.getJson().get("sort_key")).doubleValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
				double bScore = 0;
				try {
					bScore = ((Number) b.getJson().get("sort_key")).doubleValue();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return Double.compare(aScore, bScore);
			}
		});
		return countries;
	}

	/**
	 * Matching is exact and case-sensitive on iso2, and the method returns null when nothing
	 * matches.
	 */
	public static Country countryWithIso2OrNull(DB db, final String iso2) {
		return getCountry(db, new CountryFilter() {
			@Override
			public boolean test(Country c) {
				return c.getIso2().equals(iso2);
			}
		});
	}

	/**
	 * When no country has this iso2, falls back to the first country in source order instead of
	 * returning null.
	 */
	public static Country countryWithIso2(DB db, final String iso2) {
		Country c = countryWithIso2OrNull(db, iso2);
		if (c != null) {
			return c;
		} else {
			return getCountries(db).get(0);
		}
	}

	/**
	 * Compares the whole mobilepfx string exactly, e.g. "+254". An unmatched prefix falls back to
	 * the first country in source order.
	 */
	public static Country countryWithPfx(final DB db, final String mobilePrefix) {
		Country res = getCountry(db, new CountryFilter() {
			@Override
			public boolean test(Country c) {
				return c.getPrefix().equals(mobilePrefix);
			}
		});
		if (res != null) {
			return res;
		} else {
			return getCountries(db).get(0);
		}
	}

	/**
	 * Picks the first country whose prefix begins the number. With the built-in list, a "+1"
	 * number matches Canada before the United States because Canada comes first; mobile must not
	 * be null.
	 */
	public static Country countryForMobile(DB db, final String mobile) {
		return getCountry(db, new CountryFilter() {
			@Override
			public boolean test(Country c) {
				return c.getPrefix() != null && mobile.startsWith(c.getPrefix());
			}
		});
	}


	/**
	 * Compares upper-cased strings, so "kes" finds the country whose currency is "KES";
	 * currencyName must not be null.
	 */
	public static Country countryWithCurrency(DB db, final String currencyName) {
		return getCountry(db, new CountryFilter() {
			@Override
			public boolean test(Country c) {
				return c.getCurrency() != null && c.getCurrency().toUpperCase().equals(currencyName.toUpperCase());
			}
		});
	}

	/**
	 * Keeps countries whose receive flag is set, sorted by sort_key.
	 */
	public static List<Country> receiveCountries(DB db) {
		return filterCountries(db, new CountryFilter() {
			@Override
			public boolean test(Country c) {
				return c.isReceiveCountry();
			}
		});
	}

	/**
	 * Country.isMobileCountry decides: can_receive_mobile when that key is present, receive
	 * otherwise.
	 */
	public static List<Country> getMobileMoneyRecipientCountries(DB db) {
		return filterCountries(db, new CountryFilter() {
			@Override
			public boolean test(Country c) {
				return c.isMobileCountry();
			}
		});
	}

	/**
	 * Country.isBankCountry decides: can_receive_bank when that key is present, otherwise whether
	 * a banks key exists.
	 */
	public static List<Country> getBankRecipientCountries(DB db) {
		return filterCountries(db, new CountryFilter() {
			@Override
			public boolean test(Country c) {
				return c.isBankCountry();
			}
		});
	}

	public static List<Country> contactCountries(DB db) {
		return filterCountries(db, new CountryFilter() {
			@Override
			public boolean test(Country c) {
				return c.isContactCountry();
			}
		});
	}

	/**
	 * Gathers banks only from bank recipient countries, so getBankById cannot find a bank listed
	 * under any other country.
	 */
	private static List<Bank> allBanks(DB db) {
		ArrayList<Bank> allBanks = new ArrayList<Bank>();
		for (Country c : getBankRecipientCountries(db)) {
			allBanks.addAll(c.getBanks());
		}
		return allBanks;
	}

	/**
	 * Linear search by exact id; returns null when no bank matches.
	 */
	public static Bank getBankById(DB db, final String bankId) {
		for (Bank b : allBanks(db)) {
			if (b.getID().equals(bankId)) {
				return b;
			}
		}
		return null;
	}

	// Get a display name for an account type.
	//
	// If the recipient is banked:
	//     Bank short name
	//
	// Otherwise:
	//     Network name matching the mobile number, if the country has more than one network

	public static String accountTypeToDisplayForRecipient(DB db, JSONObject recipient) {

		// Only money_type "bank" takes the bank path; a missing money_type reads as "" and takes
		// the mobile path.
		if (JsonUtil.getString(recipient, "money_type", "").equals("bank")) {
			Bank bank = getBankById(db, JsonUtil.getString(recipient, "bank_code", ""));
			return bank != null ? bank.getShortName() : null;
		} else {
			String pn = JsonUtil.getString(recipient, "mobile", "");
			// The first four characters serve as the prefix, e.g. "+254" from "+254712345678"; the
			// number needs at least four characters, or substring throws.
			String pfx = pn.substring(0, 4);
			Country country = CountryUtil.countryWithPfx(db, pfx);
			// network_prefixes holds [prefix, networkName] pairs; without it there is no network
			// to name.
			@SuppressWarnings("unchecked")
			List<List> network_prefixes = (List<List>) country.getJson().get("network_prefixes");

			if (network_prefixes == null) {
				return null;
			}

			// The TreeSet drops duplicate network names, so several prefixes of one network count
			// once.
			TreeSet<String> uniqueNetworks = new TreeSet<String>();
			for (List<String> entry : network_prefixes) {
				uniqueNetworks.add(entry.get(1));
			}

			if (uniqueNetworks.size() == 1) {
				// There's only one payment option -- no need to specify network
				return null;
			}

			// The first pair whose prefix begins the full number wins, so list order decides
			// between overlapping prefixes.
			for (List<String> entry : network_prefixes) {
				String prefix = entry.get(0);
				String networkName = entry.get(1);
				if (pn.startsWith(prefix)) {
					return networkName;
				}
			}
			return null;
		}
	}

	/**
	 * Returns null when there is no user row or it lacks mobile_country; an unknown iso2 still
	 * yields the first country through countryWithIso2's fallback.
	 */
	public static Country getMobileCountryForLoggedInUser(DB db) {
		JSONObject existingUser = db.tableWithName("users").one();
		Country result = null;
		if (existingUser != null) {
			String iso2 = JsonUtil.getString(existingUser, "mobile_country", null);
			if (iso2 != null) {
				result = CountryUtil.countryWithIso2(db, iso2);
			}
		}

		return result;
	}

	/**
	 * Read-only view over one country's JSON object; every getter reads the object on demand.
	 */
	public static class Country {
		private final JSONObject jsonObject;

		public Country(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}

		/**
		 * Two countries are equal when their iso2 codes match, and hashCode uses the same code, so
		 * equal objects hash alike.
		 */
		@Override
		public boolean equals(Object other) {
			return other == this || (other instanceof Country && (((Country) other).getIso2().equals(this.getIso2())));
		}

		@Override
		public int hashCode() {
			return getIso2().hashCode();
		}

		public JSONObject getJson() {
			return jsonObject;
		}

		public String getPrefix() {
			return JsonUtil.getString(jsonObject, "mobilepfx", "");
		}

		public String getIso2() {
			return JsonUtil.getString(jsonObject, "iso2", "");
		}

		public String getName() {
			return JsonUtil.getString(jsonObject, "name", "");
		}

		public String getCurrency() {
			return JsonUtil.getString(jsonObject, "currency", "");
		}

		public String getCurrencyDisplay() {
			return JsonUtil.getString(jsonObject, "currencyDisplay", "");
		}

		/**
		 * Smallest currency unit, e.g. 0.01 for cents, with 1 passed as the default.
		 */
		public double getCurrencyQuant() {
			return JsonUtil.getDouble(jsonObject, "currencyQuant", 1);
		}

		/**
		 * Decimal places implied by the quantum: 0.01 gives -log10 = 2 and 1 gives 0; the int cast
		 * truncates toward zero.
		 */
		public int getCurrencyQuantScale() {
			return ((int) -Math.log10(getCurrencyQuant()));
		}

		/**
		 * An explicit can_receive_mobile flag overrides the general receive flag.
		 */
		public boolean isMobileCountry() {
			if (jsonObject.containsKey("can_receive_mobile")) {
				return JsonUtil.getBoolean(jsonObject, "can_receive_mobile");
			} else {
				return JsonUtil.getBoolean(jsonObject, "receive");
			}
		}

		/**
		 * An explicit can_receive_bank flag overrides; otherwise a banks key counts, whatever its
		 * contents.
		 */
		public boolean isBankCountry() {
			if (jsonObject.containsKey("can_receive_bank")) {
				return JsonUtil.getBoolean(jsonObject, "can_receive_bank");
			} else {
				return jsonObject.containsKey("banks");
			}
		}

		public boolean isSendCountry() {
			return JsonUtil.getBoolean(jsonObject, "send");
		}

		public boolean isReceiveCountry() {
			return JsonUtil.getBoolean(jsonObject, "receive");
		}

		public boolean isContactCountry() {
			return JsonUtil.getBoolean(jsonObject, "contact");
		}

		/**
		 * Sample number shown as the input hint, with "Phone" passed as the default.
		 */
		public String getHint() {
			return JsonUtil.getString(jsonObject, "sample_number", "Phone");
		}

		/**
		 * Yields an empty list when id_fields is absent or not an array; at the first non-string
		 * element, the names collected before it are kept and the rest are dropped.
		 */
		public List<String> getIdFieldNames() {
			List<String> names = new ArrayList<String>();
			try {
				JSONArray array = (JSONArray) jsonObject.get("id_fields");
				for (int i = 0; i < array.size(); ++i) {
					names.add((String) array.get(i));
				}
			} catch (ClassCastException | NullPointerException ignored) {
			}
			return names;
		}

		/**
		 * Reads address_fields.<fieldName>.<key>, with null passed as the default.
		 */
		private String getAddressFieldString(String fieldName, String key) {
			JSONObject addressFields = JsonUtil.getObject(jsonObject, "address_fields");
			JSONObject fieldConfig = JsonUtil.getObject(addressFields, fieldName);
			return JsonUtil.getString(fieldConfig, key, null);
		}

		/**
		 * A field may be configured as an object with a placeholder key or as a plain string; the
		 * object form is tried first.
		 */
		public String getAddressFieldPlaceholder(String fieldName) {
			JSONObject addressFields = JsonUtil.getObject(jsonObject, "address_fields");

			String value = JsonUtil.getString(JsonUtil.getObject(addressFields, fieldName), "placeholder", null);
			if (value == null) {
				return JsonUtil.getString(addressFields, fieldName, null);
			} else {
				return value;
			}
		}


		/**
		 * Only the pad value "num" selects a numeric keyboard; any other value, or none, gives
		 * text input that capitalises each word.
		 */
		public int getAddressFieldInputType(String fieldName) {
			String inputType = getAddressFieldString(fieldName, "pad");
			if (inputType != null) {
				if (inputType.equals("num")) {
					return InputType.TYPE_CLASS_NUMBER;
				} else {
					return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
				}
			}
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}

		public boolean getAddressFieldExists(String fieldName) {
			JSONObject addressFields = JsonUtil.getObject(jsonObject, "address_fields");
			return addressFields.containsKey(fieldName);
		}

		/**
		 * Returns null when the field has no format or the format is not a valid regular
		 * expression.
		 */
		public RegexFormatter getAddressFieldRegexFormatter(String fieldName) {
			String pattern = getAddressFieldString(fieldName, "format");
			RegexFormatter rf = null;
			if (pattern != null) {
				try {
					rf = new RegexFormatter(Pattern.compile(pattern));
				} catch (PatternSyntaxException e) {
					return null;
				}
			}
			return rf;
		}

		/**
		 * Looks up a drawable named "flag_" plus iso2, e.g. flag_ke; getIdentifier returns 0 when
		 * there is no such resource, which yields null here.
		 */
		public Drawable getFlagDrawable(Context context) {
			Resources resources = context.getResources();
			int resId = resources.getIdentifier("flag_" + getIso2(), "drawable", context.getPackageName());
			if (resId != 0) {
				return resources.getDrawable(resId);
			} else {
				return null;
			}
		}

		/**
		 * Builds new Bank wrappers on every call; the list is empty when there is no banks key.
		 */
		public List<Bank> getBanks() {
			List<Bank> list = new ArrayList<Bank>();
			if (jsonObject.containsKey("banks")) {
				@SuppressWarnings("unchecked")
				List<JSONObject> bankJsons = (List<JSONObject>) jsonObject.get("banks");
				for (JSONObject bankJson : bankJsons) {
					list.add(new Bank(bankJson));
				}
			}
			return list;
		}

		/**
		 * Cached per iso2 in the static formatters map, so every Country object with the same iso2
		 * shares one DecimalFormat; changing the returned formatter changes it for later callers
		 * too.
		 */
		public DecimalFormat getAmountFormatter() {
			if(formatters.containsKey(this.getIso2())) {
				return formatters.get(this.getIso2());
			} else {
				DecimalFormat formatter = getAmountFormatter("", "-");
				formatters.put(this.getIso2(), formatter);
				return formatter;
			}
		}

		/**
		 * Replaces the affixes of a default-locale currency format. A short prefix follows the
		 * sign, e.g. "-$"; a long prefix precedes it with a space, e.g. "GHS -". Otherwise the
		 * sign leads and " " plus currencyDisplay follows, e.g. " Ksh". Maximum fraction digits
		 * come from the currency quantum, so a quantum of 1 shows no decimals.
		 */
		public DecimalFormat getAmountFormatter(String positivePrefix, String negativePrefix) {
			DecimalFormat fmt = (DecimalFormat) NumberFormat.getCurrencyInstance().clone();
			String shortCurrencyPrefix = JsonUtil.getString(jsonObject, "short_currency_prefix", null);
			String longCurrencyPrefix = JsonUtil.getString(jsonObject, "long_currency_prefix", null);

			if (shortCurrencyPrefix != null) {
				fmt.setPositiveSuffix("");
				fmt.setPositivePrefix(positivePrefix + shortCurrencyPrefix);
				fmt.setNegativeSuffix("");
				fmt.setNegativePrefix(negativePrefix + shortCurrencyPrefix);
			} else if (longCurrencyPrefix != null) {
				fmt.setPositiveSuffix("");
				fmt.setPositivePrefix(longCurrencyPrefix + " " + positivePrefix);
				fmt.setNegativeSuffix("");
				fmt.setNegativePrefix(longCurrencyPrefix + " " + negativePrefix);
			} else {
				String currencySuffix = " " + JsonUtil.getString(jsonObject, "currencyDisplay", "");
				fmt.setPositiveSuffix(currencySuffix);
				fmt.setPositivePrefix(positivePrefix);
				fmt.setNegativeSuffix(currencySuffix);
				fmt.setNegativePrefix(negativePrefix);
			}
			fmt.setMaximumFractionDigits(getCurrencyQuantScale());
			return fmt;
		}


		/**
		 * Time zone from the timezone key, with "US/Pacific" passed as the default;
		 * TimeZone.getTimeZone returns GMT for an ID it does not recognise.
		 */
		public TimeZone getLimitsTimeZone() {
			String tzString = JsonUtil.getString(getJson(), "timezone", "US/Pacific");
			return TimeZone.getTimeZone(tzString);
		}

		/**
		 * Walks [prefix, name] pairs and returns the name of the first prefix that begins the
		 * number. Returns null when the key is missing, is not an array, or no prefix matches.
		 */
		public String getNetworkNameForNumber(String mobile) {
			Assertions.checkNotNull(mobile);
			Object maybeNetworkPrefixes = jsonObject.get("network_prefixes");
			if (!(maybeNetworkPrefixes instanceof JSONArray)) {
				return null;
			}
			JSONArray networkPrefixes = (JSONArray) maybeNetworkPrefixes;
			for (int i = 0; i < networkPrefixes.size(); ++i) {
				JSONArray pair = (JSONArray) networkPrefixes.get(i);
				String prefix = (String) pair.get(0);
				String name = (String) pair.get(1);
				if (mobile.startsWith(prefix)) {
					return name;
				}
			}
			return null;
		}
	}

	/**
	 * Read-only view over one bank's JSON, with equality by id.
	 */
	public static class Bank {
		private final JSONObject jsonObject;

		public Bank(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}

		public String getName() {
			return JsonUtil.getString(jsonObject, "display_name", "");
		}

		public String getShortName() {
			return JsonUtil.getString(jsonObject, "short_name", "");
		}

		public String getID() {
			return JsonUtil.getString(jsonObject, "id", "");
		}

		/**
		 * Null when number_length is absent; any JSON number is truncated to int.
		 */
		public Integer getNumberLength() {
			Number length = (Number) jsonObject.get("number_length");
			return length == null ? null : length.intValue();
		}

		@Override
		public boolean equals(Object other) {
			return (other instanceof Bank) && (((Bank) other).getID().equals(this.getID()));
		}
	}

	/**
	 * Amount formatters keyed by iso2, filled by Country.getAmountFormatter() and kept for the
	 * life of the process.
	 */
	static Map<String, DecimalFormat> formatters = new HashMap<>();
}
