/*
 * A clickable text span that passes its stored link text to an optional listener when tapped; with
 * a null listener a tap does nothing.
 */
package com.aldevex.widgets;

import android.text.style.ClickableSpan;
import android.view.View;

public class TextLinkSpan extends ClickableSpan {

  private String linkText;
  private LinkClickListener listener;

  public TextLinkSpan(String linkText, LinkClickListener listener) {
    this.linkText = linkText;
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    if (listener != null) {
      listener.onLinkClick(linkText);
    }
  }

  public interface LinkClickListener
  {
    void onLinkClick(String linkText);
  }


}
