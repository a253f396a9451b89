package net.solmenex.mobile.model;

/**
 * The install campaign, kept by CampaignProvider and sent with the check-in.
 */
public class Campaign {

	private String utm_campaign = "";
	private String utm_source = "";
	private String utm_medium = "";
	private String utm_term = "";
	private String utm_content = "";

	public String getUtm_campaign() {
		return utm_campaign;
	}
	public String getUtm_source() {
		return utm_source;
	}
	public String getUtm_medium() {
		return utm_medium;
	}
	public String getUtm_term() {
		return utm_term;
	}
	public String getUtm_content() {
		return utm_content;
	}
}
