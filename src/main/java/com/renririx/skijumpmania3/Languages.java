/*
 * Maps language codes between the device locale, the server and the in-app locale using three
 * index-aligned lists: LANGUAGES holds locale codes, LANGUAGES_FOR_SERVER the server code at the
 * same position, and LANGUAGES_STR the display name at that position. getDefaultLanguageForServer
 * goes from the device locale to a server code, while getAppLocale and getCurrentSelection go back
 * from the current login's server code to a locale or a list position.
 */
package com.renririx.skijumpmania3;

import android.content.Context;
import android.content.res.Configuration;

import com.renririx.skijumpmania3.server.LoginResponse;
import com.renririx.skijumpmania3.tools.Helper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Languages {
	private static final String DEFAULT_LANGUAGE = "en";
	
	/**
	 * Entries must keep the same order as the other two lists, since every lookup moves between
	 * them by index; "es_AR" at index 6 pairs with "es" and its display name at index 6.
	 */
	public static final List<String> LANGUAGES = Arrays.asList(
			"bs",
			"cs",
			"da",
			"de",
			"et",
			"en",
			"es_AR",
			"es_CL",
			"es",
			"fr",
			"hr",
			"it",
			"lv",
			"lt",
			"hu",
			"mk",
			"nl",
			"nb",
			"pl",
			"pt",
			"pt_BR",
			"ro",
			"sk",
			"sl",
			"fi",
			"sv",
			"tr",
			"be",
			"bg",
			"ru",
			"sr",
			"uk",
			"ka",
			"zh"
	);	
	/**
	 * Several locales share one server code ("es" three times, "pt" twice), so a reverse lookup by
	 * indexOf lands on the first of them.
	 */
	public static final List<String> LANGUAGES_FOR_SERVER = Arrays.asList(
			"bs",
			"cs",
			"da",
			"de",
			"et",
			"en",
			"es",
			"es",
			"es",
			"fr",
			"hr",
			"it",
			"lv",
			"lt",
			"hu",
			"mk",
			"nl",
			"no",
			"pl",
			"pt",
			"pt",
			"ro",
			"sk",
			"sl",
			"fi",
			"sv",
			"tr",
			"be",
			"bg",
			"ru",
			"sr",
			"uk",
			"ka",
			"zh"
	);
	public static final List<String> LANGUAGES_STR = Arrays.asList(
			"Bosanski",
			"\u010Ce\u0161tina",
			"Dansk",
			"Deutsch",
			"Eesti",
			"English",
			"Espa\u00F1ol, Argentina",
			"Espa\u00F1ol, Chile",
			"Espa\u00F1ol, Espa\u00F1a",
			"Fran\u00E7ais",
			"Hrvatski",
			"Italiano",
			"Latvie\u0161u",
			"Lietuvi\u0173",
			"Magyar",
			"M\u0430\u043a\u0435\u0434\u043e\u043d\u0441\u043a\u0438",
			"Nederlands",
			"Norsk",
			"Polski",
			"Portugu\u00EAs",
			"Portugu\u00EAs, Brasil",
			"Rom\u00E2n\u0103",
			"Sloven\u010Dina",
			"Sloven\u0161\u010Dina",
			"Suomi",
			"Svenska",
			"T\u00FCrk\u00E7e",
			"\u0411\u0435\u043B\u0430\u0440\u0443\u0441\u043A\u0430\u044F",
			"\u0411\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438",
			"\u0420\u0443\u0441\u0441\u043A\u0438\u0439",
			"\u0421\u0440\u043F\u0441\u043A\u0438",
			"\u0423\u043A\u0440\u0430\u0457\u043D\u0441\u044C\u043A\u0430",
			"\u10E5\u10D0\u10E0\u10D7\u10E3\u10DA\u10D8 \u10D4\u10DC\u10D0",
			"\u4E2D\u6587"
			);

	public static String getDefaultLanguageForServer(Context context){
		final Configuration config = context.getResources ( ).getConfiguration ( );
		final Locale locale = config.locale;
		final String language = locale.getLanguage();
		final String country = locale.getCountry();
		
		// The country-specific form is tried first; a device locale of es/AR builds "es_AR", finds
		// index 6 and sends "es".
		int index = LANGUAGES.indexOf(language + "_" + country);
		if(index != -1){
			return LANGUAGES_FOR_SERVER.get(index);
		}
		
		// Falls back to the bare language, so de/AT finds "de"; an unlisted language returns "en".
		index = LANGUAGES.indexOf(language);
		if(index != -1){
			return LANGUAGES_FOR_SERVER.get(index);
		}

		return DEFAULT_LANGUAGE;
	}
	
	public static Locale getAppLocale() {
		final LoginResponse login = SkijumpApplication.currentLogin;
		if(login == null){
			return Locale.getDefault();
		}else{
			final String lang = login.lang;
			if(!Helper.nullOrEmpty(lang)){
				// For lang "es" this gives index 6 and so Locale("es","AR"); "pt" gives index 19
				// and Locale("pt").
				int index = LANGUAGES_FOR_SERVER.indexOf(lang);
				if(index != -1){
					final String[] languageParts = LANGUAGES.get(index).split("_");
					if(languageParts.length == 1) {
						return new Locale(languageParts[0]);
					}else{
						return new Locale(languageParts[0], languageParts[1]);
					}
				}
			}
			// Reached for a login whose language is empty or unlisted; without any login the
			// device default is used instead.
			return new Locale(DEFAULT_LANGUAGE);
		}
	}
	
	public static int getCurrentSelection() {
		LoginResponse login = SkijumpApplication.currentLogin;
		if(login != null && !Helper.nullOrEmpty(login.lang)){
			// The index is also the position in LANGUAGES_STR, so it can serve directly as a list
			// selection.
			int index = LANGUAGES_FOR_SERVER.indexOf(login.lang);
			if(index != -1){
				return index;
			}
		}
		//otherwise the first entry of the list
		return 0;
	}
}
