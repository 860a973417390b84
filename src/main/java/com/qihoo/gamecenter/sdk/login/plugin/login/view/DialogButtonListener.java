package com.qihoo.gamecenter.sdk.login.plugin.login.view;

/** The buttons of a two-button dialog, and its closing (back key). */
public interface DialogButtonListener {
	void onLeftButtonClick();

	void onRightButtonClick();

	void onClose();
}
