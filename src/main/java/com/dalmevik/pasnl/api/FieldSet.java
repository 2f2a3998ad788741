/*
 * Collects every JSON property that has no other mapping into Field entries, through Jackson's
 * any-setter, and keeps them in arrival order.
 */
package com.dalmevik.pasnl.api;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonAnySetter;

public class FieldSet {


	public ArrayList<Field> fields = new ArrayList<Field>();

	@JsonAnySetter
	public void setField(String name, Object value) {

		Field field = new Field();
		field.caption = null;
		// A JSON null gives an inactive field whose value is null.
		field.isActive = value != null;
		field.name = name;
		field.value = value != null ? value.toString() : null;
		fields.add(field);
	}

	public Field[] getFields() {
		return fields.toArray(new Field[0]);
	}

}
