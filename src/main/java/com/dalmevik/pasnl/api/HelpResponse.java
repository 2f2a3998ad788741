/*
 * Holds a deserialized help response: a total count and a list of help pages. Unknown page
 * properties are ignored. Each page can be saved through Cupboard to Config.HELP_URI, and all
 * pages can be written into one text dump.
 */
package com.dalmevik.pasnl.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalmevik.pasnl.Config;

import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

public class HelpResponse extends BaseResponse {

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class HelpPage {

		@JsonProperty
		public int android_2;
		@JsonProperty
		public long categoryId;
		@JsonProperty
		public int createdAccountId;
		@JsonProperty
		public String createdDatetime;
		@JsonProperty
		public String holdOnDatetime;
		@JsonProperty
		public Long id;

		@JsonProperty
		public int iphone;

		public boolean isActive;

		@JsonProperty
		public void setIsActive(String isActive) {
			// The API sends this flag as a string, and only exactly "1" makes it true, so "0",
			// "true" or null all give false.
			this.isActive = "1".equals(isActive);
		}

		@JsonProperty
		public String luid;

		@JsonProperty
		public int modifiedAccountId;

		@JsonProperty
		public String modifiedDatetime;

		@JsonProperty
		public String overview;

		@JsonProperty
		public String title;

		/**
		 * Writes this page with Cupboard's content-provider put at Config.HELP_URI, then logs and
		 * returns the Uri that put gives back.
		 */
		public Uri store(Context context) {
			Uri uri = CupboardFactory.cupboard().withContext(context)
					.put(Config.HELP_URI, this);
			Log.i("pasnl", "HelpPage " + luid + " stored at " + uri);
			return uri;
		}

		/**
		 * Appends an indented dump, one field per line, to the caller's builder; id is written
		 * twice, the first time on the same line as categoryId.
		 */
		public void toString(StringBuilder sb) {
			sb.append("\tpage:\n");
			sb.append("\t\tid: ").append(id).append("\t\tcategoryId: ")
					.append(categoryId).append('\n');
			sb.append("\t\tcreatedAccountId: ").append(createdAccountId)
					.append('\n');
			sb.append("\t\tcreatedDatetime: ").append(createdDatetime)
					.append('\n');
			sb.append("\t\tholdOnDatetime: ").append(holdOnDatetime)
					.append('\n');
			sb.append("\t\tid: ").append(id).append('\n');
			sb.append("\t\tisActive: ").append(isActive).append('\n');
			sb.append("\t\tluid: ").append(luid).append('\n');
			sb.append("\t\tmodifiedAccountId: ").append(modifiedAccountId)
					.append('\n');
			sb.append("\t\tmodifiedDatetime: ").append(modifiedDatetime)
					.append('\n');
			sb.append("\t\toverview: ").append(overview).append('\n');
			sb.append("\t\ttitle: ").append(title).append('\n');
		}

	}

	/**
	 * The count as sent by the API, not derived from rowset; size() counts the list instead.
	 */
	@JsonProperty
	protected int total;

	@JsonProperty
	protected List<HelpPage> rowset;

	/**
	 * Expects rowset to have been deserialized, since it is iterated without a null check; pages
	 * follow the total line in list order.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("total: ").append(total).append('\n');

		for (HelpPage m : rowset) {
			m.toString(sb);
		}

		return sb.toString();
	}

	/**
	 * Returns the field itself, so changes made by callers show up in this response.
	 */
	public List<HelpPage> getList() {
		return rowset;
	}

	public int size() {
		return rowset.size();
	}

}
