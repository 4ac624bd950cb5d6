package com.aldevex.adapters.animation;

import androidx.recyclerview.widget.DefaultItemAnimator;

/** The grid's item animations, which can be switched off as a whole or for changes only. */
public class GridItemAnimator extends DefaultItemAnimator {

	public void setChangeAnimationsEnabled(boolean enabled) {
		setSupportsChangeAnimations(enabled);
	}

	/** Off, every animation takes no time. */
	public void setAnimationsEnabled(boolean enabled) {
		setAddDuration(enabled ? 120 : 0);
		setRemoveDuration(enabled ? 120 : 0);
		setMoveDuration(enabled ? 250 : 0);
		setChangeDuration(enabled ? 250 : 0);
	}
}
