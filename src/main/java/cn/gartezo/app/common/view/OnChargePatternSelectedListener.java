package cn.gartezo.app.common.view;

/**
 * The choice made in ChargePatternPopup.
 */
public interface OnChargePatternSelectedListener {
	void onChargeSelected();

	void onFreeSelected();
}
