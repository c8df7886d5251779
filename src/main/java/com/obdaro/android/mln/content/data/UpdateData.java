/*
 * Gson model of an update check response carrying a market id, latest version string and market
 * URL, each mapped from a snake_case JSON key; there are no setters.
 */
package com.obdaro.android.mln.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateData {

	@Expose
	@SerializedName("market_id")
	private String marketId;

	@Expose
	@SerializedName("latest_version")
	private String latestVersion;

	@Expose
	@SerializedName("market_url")
	private String marketUrl;

	public String getMarketId() {
		return marketId;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public String getMarketUrl() {
		return marketUrl;
	}
}
