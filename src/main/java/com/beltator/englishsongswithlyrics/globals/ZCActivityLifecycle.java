package com.beltator.englishsongswithlyrics.globals;

/**
 * Steps every screen runs in this order when it builds its view: keep the activity, look up the
 * views, attach the listeners, then apply colours and fonts.
 */
public interface ZCActivityLifecycle
{
	void storeContext();
	void storeUIHandles();
	void assignUIListeners();
	void formatUI();
}
