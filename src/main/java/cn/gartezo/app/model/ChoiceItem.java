/*
 * Describes one row of a choice list, with kind recording which constructor made it: 0 for name
 * and value, 1 for name, hint and extra, 2 for name, hint, label and note. Fields a constructor
 * does not take stay null.
 */
package cn.gartezo.app.model;

public final class ChoiceItem {

	public int kind;
	public String name;
	public String value;
	public String hint;
	public String extra;
	public String label;
	public String note;
	public boolean selected = false;

	public ChoiceItem(String name, String value) {
		kind = 0;
		this.name = name;
		this.value = value;
	}

	public ChoiceItem(String name, String hint, String extra) {
		kind = 1;
		this.name = name;
		this.hint = hint;
		this.extra = extra;
	}

	/**
	 * 
	 * @param name
	 *            选择项的名字
	 * @param hint
	 *            提示
	 * @param label
	 *            标签
	 * @param note
	 *            注释
	 */
	public ChoiceItem(String name, String hint, String label, String note) {
		kind = 2;
		this.name = name;
		this.hint = hint;
		this.label = label;
		this.note = note;
	}
}
