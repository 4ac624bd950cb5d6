package com.aldevex.widgets.links;

import com.aldevex.widgets.TextLinkSpan;

/** A TextLinkSpan listener under the name the login screen uses. */
public interface TextLinkClickListener extends TextLinkSpan.LinkClickListener {
}
