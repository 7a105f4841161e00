/*
 * Converts an accounts JSON payload into a list of account records carrying single or multiple
 * authorization details, adding the calling user as an authorizer on multi-auth input-only
 * accounts.
 */
package com.dorbevel.open.banking.accounts.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountRetrieverUtil {

	public static final String ACCESS_LEVEL_INPUT_ONLY = "ACCESS-LEVEL-INPUT-ONLY";

	/**
	 * Returns null for null input, an empty account array or any non-object entry; otherwise
	 * returns {"Data": [...]}.
	 */
	public static JSONObject populateAccountsJSON(JSONObject olbAccounts, String userID) {
		if (olbAccounts == null) {
			return null;
		}
		// org.json throws JSONException here if "Data" or "Account" is missing.
		JSONArray accountsArray = olbAccounts.getJSONObject("Data").getJSONArray("Account");

		if (accountsArray.length() == 0) {
			return null;
		}

		JSONArray response = new JSONArray();
		for (int i = 0; i < accountsArray.length(); i++) {
			Object accountsObject = accountsArray.get(i);
			if (!(accountsObject instanceof JSONObject)) {
				// One non-object entry discards the whole result instead of skipping that entry.
				return null;
			}
			JSONObject olbResponse = (JSONObject) accountsObject;
			JSONObject accountResponse = new JSONObject();
			accountResponse.put("account_id", olbResponse.getString("ExternalAccountNumber"));
			accountResponse.put("display_name", olbResponse.getString("ExternalAccountNumber"));

			// isNull is true for a missing key as well as a JSON null; single-auth accounts with
			// input-only access are dropped.
			if (olbResponse.isNull("MultiAuth")) {
				if (ACCESS_LEVEL_INPUT_ONLY.equals(olbResponse.get("AccessLevel").toString().trim())) {
					continue;
				}
				accountResponse.put("authorizationMethod", "single");
			} else {
				accountResponse.put("authorizationMethod", "multiple");
				JSONArray multiAuthResponse = new JSONArray();
				JSONArray multiAuthArray = olbResponse.getJSONObject("MultiAuth").getJSONArray("Entry");
				for (int j = 0; j < multiAuthArray.length(); j++) {
					// Entries are cast unchecked, so a non-object entry throws ClassCastException.
					JSONObject multiAuthObject = (JSONObject) multiAuthArray.get(j);
					JSONObject multiAuth = new JSONObject();
					multiAuth.put("user_id", multiAuthObject.get("LOGIN_NAME"));
					multiAuth.put("customer_id", multiAuthObject.get("LOGIN_NAME"));
					multiAuthResponse.put(multiAuth);
				}

				// For input-only multi-auth accounts, the calling user is appended after the
				// listed users.
				if (ACCESS_LEVEL_INPUT_ONLY.equals(olbResponse.get("AccessLevel").toString().trim())) {
					String username = userID;
					String customerId = userID;
					// a userID containing "/" is split: customer id between "/" and "@", user name after "/"
					if (userID.contains("/")) {
						// "a/b@c" gives customer_id "b" and user_id "b@c"; "a/b" gives "b" for both.
						int end = userID.indexOf("@", userID.indexOf("/") + 1);
						customerId = userID.substring(userID.indexOf("/") + 1, end < 0 ? userID.length() : end);
						username = userID.substring(userID.indexOf("/") + 1);
					}
					JSONObject multiAuth = new JSONObject();
					multiAuth.put("user_id", username);
					multiAuth.put("customer_id", customerId);
					multiAuthResponse.put(multiAuth);
				}

				accountResponse.put("authorizationUsers", multiAuthResponse);
			}
			response.put(accountResponse);
		}

		// If every account was skipped, "Data" is an empty array rather than null.
		JSONObject responseObject = new JSONObject();
		responseObject.put("Data", response);

		return responseObject;
	}
}
