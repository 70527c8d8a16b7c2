/*
 * Holds one row of a JSON-text table, its _id and the stored JSON string, as read and written by
 * RtcmDatabaseHelper.
 */
package com.cyrenex.android.common.db;

public class Record {
	public long id;
	public String jsonValue;

	public Record() {
	}

	public Record(long id, String jsonValue) {
		this.id = id;
		this.jsonValue = jsonValue;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Record) {
			Record r = (Record)o;
			if (id == r.id) {
				if (jsonValue != null && jsonValue.equals(r.jsonValue)) {
					return true;
				}
				if (jsonValue == r.jsonValue) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Record:{");
		sb.append(id);
		sb.append(",");
		sb.append(jsonValue);
		sb.append("}");
		return sb.toString();
	}
}
