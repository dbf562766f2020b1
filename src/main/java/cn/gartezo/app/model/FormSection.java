package cn.gartezo.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of a sign-up form: a single control, or a group of controls whose values are sent
 * together as one array.
 */
public final class FormSection {
	public boolean isGroup;
	/** the control of a single section */
	public FormControl control;
	/** the controls of a group */
	public List<FormControl> controls = new ArrayList<>();
}
