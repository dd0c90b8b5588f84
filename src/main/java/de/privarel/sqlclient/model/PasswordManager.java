package de.privarel.sqlclient.model;

import android.content.Context;

/**
 * Password manager through which the configurations read and write their passwords
 */
public class PasswordManager {

	private final static String PREFERENCE_FILE_KEY = "sql_client_settings";

    private static Context mContext;
	
	/**
	 * Initialize context for PasswordManager
	 * @param context android context
	 */
	public static void initialize(Context context) {
		mContext = context;
	}
	
	/**
	 * Get the password for a stored reference; the reference is the password itself
	 * @param encryptedPassword reference inside configuration
	 * @return password
	 */
	public static String getPassword(String encryptedPassword) {
        return encryptedPassword;
	}
	
	/**
	 * Get the reference to store for a password; the password is returned unchanged
	 * @param password password
	 * @return reference for the password
	 */
	public static String getEncryptedPassword(String password) {
        return password;
	}

	/**
	 * Delete a stored password; nothing is stored separately, so this does nothing
	 * @param encryptedPassword key to the password
	 */
	public static void deletePassword(String encryptedPassword) {
	}

}
