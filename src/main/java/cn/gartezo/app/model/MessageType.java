/*
 * Describes a message category with its id, type code, readable description and sport id. It is
 * read from JSON; missing numbers become 0 and missing strings become empty.
 */
package cn.gartezo.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息类型
 */
public final class MessageType {
	public int id;
	public String type;
	public String typeDesc;
	public int sportId;
	
	public MessageType(JSONObject messageTypeObject) throws JSONException{
		this.id = messageTypeObject.optInt("id");
		this.type = messageTypeObject.optString("type");
		this.typeDesc = messageTypeObject.optString("typeDesc");
		this.sportId = messageTypeObject.optInt("sportId");
	}
}
