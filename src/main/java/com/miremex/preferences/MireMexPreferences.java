package com.miremex.preferences;

import com.miremex.util.Logger;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The program's preferences, kept in the file named by the system property miremex.preferences
 * (default ~/.miremex/miremex.prefs) and saved on every change.
 */
public class MireMexPreferences {
	private static PreferenceStore store;

	public static synchronized IPreferenceStore getPreferenceStore() {
		if (store == null) {
			File file = new File(System.getProperty("miremex.preferences",
					new File(System.getProperty("user.home"), ".miremex/miremex.prefs").getPath()));
			store = new PreferenceStore(file.getPath());
			if (file.isFile()) {
				try {
					store.load();
				} catch (IOException e) {
					Logger.log(e);
				}
			}
			store.addPropertyChangeListener(event -> {
				try {
					file.getAbsoluteFile().getParentFile().mkdirs();
					store.save();
				} catch (IOException e) {
					Logger.log(e);
				}
			});
		}
		return store;
	}
}
