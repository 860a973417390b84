/*
 * Holds the account list in memory and mirrors it as one JSON array string in SharedPreferences;
 * the constructor fills the caller's list from it, and saveUser puts an account at the head and
 * rewrites the whole array.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

/** The accounts logged in on this device, the latest first, kept across runs. */
public class AccountManager {
	public static class UserInfo {
		private final String name;
		private final String password;

		UserInfo(String name, String password) {
			this.name = name;
			this.password = password;
		}

		public String getName() {
			return name;
		}

		/** "auto" when only the QT logs this account in again. */
		public String getPassword() {
			return password;
		}

		public boolean hasPassword() {
			// Only a 32-character value counts; "auto", null or any other length does not.
			return password != null && password.length() == 32;
		}
	}

	private final SharedPreferences prefs;
	private final LinkedList<UserInfo> users;

	/** users: the list this manager keeps (filled from what was saved). */
	public AccountManager(Context context, LinkedList users) {
		this.prefs = context.getSharedPreferences("qihoo_sdk_accounts", Context.MODE_PRIVATE);
		this.users = users;
		try {
			// A missing key reads as an empty array, so a first run leaves the list empty.
			JSONArray saved = new JSONArray(prefs.getString("users", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				JSONObject user = saved.getJSONObject(i);
				// A missing "pwd" reads as "" through optString, while a missing "name" throws and
				// reaches the catch.
				users.add(new UserInfo(user.getString("name"), user.optString("pwd")));
			}
		} catch (Exception e) {
			// One bad entry discards the whole load, including entries already added from earlier
			// elements and anything the caller's list held.
			users.clear();
		}
	}

	public UserInfo getCurrentUser() {
		return users.isEmpty() ? null : users.getFirst();
	}

	public List getUsers() {
		return users;
	}

	public UserInfo getUser(String name) {
		for (UserInfo user : users) {
			if (user.getName().equals(name)) {
				return user;
			}
		}
		return null;
	}

	public void saveUser(String name, String password) {
		// Drops any earlier entry with this name, so each name appears at most once and the latest
		// login moves to the front.
		users.remove(getUser(name));
		users.addFirst(new UserInfo(name, password));
		JSONArray saved = new JSONArray();
		try {
			for (UserInfo user : users) {
				saved.put(new JSONObject().put("name", user.getName()).put("pwd", user.getPassword()));
			}
		} catch (Exception e) {
			// On a JSON error the in-memory list is already changed but the stored copy stays as
			// it was.
			return;
		}
		prefs.edit().putString("users", saved.toString()).apply();
	}
}
