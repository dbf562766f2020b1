package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the sign-up form the server sends: an array of sections, each
 * {"isGroup":0,"control":{FormControl}} or {"isGroup":1,"controls":[FormControl...]}. An element
 * that is a bare FormControl counts as a single section.
 */
public final class ApplyParser {

	public static List<FormSection> parse(JSONArray array) throws JSONException {
		List<FormSection> sections = new ArrayList<>();
		if (array == null) {
			return sections;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			FormSection section = new FormSection();
			JSONArray controls = json.optJSONArray("controls");
			if (json.optInt("isGroup", 0) == 1 || controls != null) {
				section.isGroup = true;
				if (controls != null) {
					for (int j = 0; j < controls.length(); j++) {
						section.controls.add(new FormControl(controls.getJSONObject(j)));
					}
				}
				// an empty group has nothing to show or send
				if (section.controls.isEmpty()) {
					continue;
				}
			} else {
				JSONObject control = json.optJSONObject("control");
				section.control = new FormControl(control != null ? control : json);
			}
			sections.add(section);
		}
		return sections;
	}
}
