/*
 * Describes one form input parsed from JSON: its type, name, label, placeholder, value, length
 * limits, flags and an optional list of label/value options.
 */
package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FormControl {
	public String controlType;
	public String controlName;
	public String controlLabel;
	public String placeHolder;
	public String controlValue;
	public String textColor;
	/**
	 * Both limits are -1 when their key is absent, which keeps that case distinct from a real
	 * limit of 0.
	 */
	public int maxLength;
	public int minLength;
	public boolean isRequired;
	public boolean readOnly;
	/**
	 * Stays null unless dataSource is a non-empty array, so callers must null-check it rather than
	 * test for emptiness.
	 */
	public List<FormOption> dataSource;
	/**
	 * Not read from JSON; it starts null.
	 */
	public Object payload;
	
	public final class FormOption {
		public String label;
		public String value;
		
		public FormOption(JSONObject json){
			label = json.optString("label");
			value = json.optString("value");
		}
	}

	public FormControl(JSONObject json) throws JSONException {
		controlType = json.optString("controlType");
		controlName = json.optString("controlName");
		controlLabel = json.optString("controlLabel");
		placeHolder = json.optString("placeHolder");
		controlValue = json.optString("controlValue");
		maxLength = json.optInt("maxLength", -1);
		minLength = json.optInt("minLength", -1);
		// Only 1 makes the control required or read-only; any other value or a missing key means
		// false.
		isRequired = json.optInt("isRequired", 0) == 1 ? true : false;
		readOnly = json.optInt("readOnly", 0) == 1 ? true : false;
		textColor = json.optString("textColor");
		
		JSONArray jDataSource = json.optJSONArray("dataSource");
		if(null != jDataSource && jDataSource.length() > 0) {
			dataSource = new ArrayList<FormOption>();
			
			for(int i = 0; i < jDataSource.length(); i ++) {
				JSONObject jOption = jDataSource.getJSONObject(i);
				dataSource.add(new FormOption(jOption));
			}
		}
	}
}
