/*
 * Adds to SuccessResponse a list of server messages and renders each one as a tab-indented
 * code/field/type/text line.
 */
package com.dalmevik.pasnl.api;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class MessageResponse extends SuccessResponse {

	@JsonProperty
	protected List<Message> messages;

	/**
	 * This nested type shadows api.Message inside this class, so the list holds these entries
	 * rather than stored messages.
	 */
	public static class Message {

		@JsonProperty
		protected String code;

		@JsonProperty
		protected String field;

		@JsonProperty
		protected int type;

		@JsonProperty
		protected String message;

	}

	@Override
	public String toString() {

		StringBuilder b = new StringBuilder();

		b.append("Messages:\n");

		// A missing list prints only the header.
		if (messages != null) {
			for (Message message : messages) {
				b.append("\t");
				b.append(message.code == null ? "null" : message.code);
				b.append("/");
				b.append(message.field == null ? "null" : message.field);
				b.append("/");
				b.append(message.type);
				b.append("/");
				b.append(message.message);
				b.append('\n');
			}
		}

		
		return b.toString();
	}
	
}
