/*
 * Covers ViewUtils' link builders and field-error helpers. linkify turns HTML anchors into
 * TextLinkSpan ranges, and createLinkedText finds bare addresses. Both take a callback, here
 * clicked::add, that a span calls with its address when clicked. tapAll clicks every span in order
 * so a test can compare clicked with the expected addresses.
 */
package com.aldevex.util;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aldevex.widgets.TextLinkSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The terms and disclaimer links: each link reports its address when tapped. */
@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    /**
     * JUnit makes a new instance for each test method, so clicked holds only that test's taps.
     */
    private final List<String> clicked = new ArrayList<>();

    private void tapAll(CharSequence text) {
        Spanned spanned = (Spanned) text;
        for (TextLinkSpan span : spanned.getSpans(0, spanned.length(), TextLinkSpan.class)) {
            // The spans report their address even when given a null view.
            span.onClick(null);
        }
    }

    @Test
    public void markedUpLinkKeepsItsTextAndReportsItsAddress() {
        CharSequence text = ViewUtils.linkify("Read the <a href=\"http://127.0.0.1/terms\">Terms of Use</a>.", clicked::add);
        // The markup is removed and only the anchor text is kept.
        assertEquals("Read the Terms of Use.", text.toString());
        Spanned spanned = (Spanned) text;
        TextLinkSpan span = spanned.getSpans(0, text.length(), TextLinkSpan.class)[0];
        // The span covers exactly the anchor text, not the words around it.
        assertEquals("Terms of Use", text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
        tapAll(text);
        assertEquals(List.of("http://127.0.0.1/terms"), clicked);
    }

    @Test
    public void plainAddressesBecomeLinks() {
        tapAll(ViewUtils.createLinkedText("See https://example.com/eula and www.example.org now", clicked::add));
        assertEquals(List.of("https://example.com/eula", "http://www.example.org"), clicked);
    }

    @Test
    public void fieldErrorNamesWhatIsWrong() {
        TextView field = new EditText(RuntimeEnvironment.getApplication());
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        label.setVisibility(View.GONE);
        // markInvalid sets the Email error text on the field. showError then fills the hidden
        // label and makes it visible, while the field keeps the error markInvalid gave it.
        ViewUtils.markInvalid(ViewUtils.ErrorType.Email, label, field);
        ViewUtils.showError("Check your email", label, field);
        assertEquals("Enter a valid email address", field.getError().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Check your email", label.getText().toString());
    }
}
