/*
 * Serializable location record read from JSON with unknown properties ignored. Setters convert
 * string-typed fields: fileStockId is parsed to an int, and modifiedDatetime becomes a Date
 * through PasNL.parseDate.
 */
package com.dalmevik.pasnl.api;

import com.dalmevik.pasnl.PasNL;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Location implements Serializable {

	private static final long serialVersionUID = -2621941401343369581L;

	@JsonProperty
	protected int[] coords;

	protected int fileStockId;

	@JsonProperty
	protected void setFileStockId(String fileStockId) {
		// Integer.parseInt throws NumberFormatException on null, empty or non-numeric text, so
		// such input fails deserialization.
		this.fileStockId = Integer.parseInt(fileStockId);
	}

	@JsonProperty
	protected boolean hasBarcode;

	protected Date modifiedDatetime;

	@JsonProperty
	protected void setModifiedDatetime(String date) throws ParseException {
		this.modifiedDatetime = PasNL.parseDate(date);
	}

	@JsonProperty
	protected String side;

}
