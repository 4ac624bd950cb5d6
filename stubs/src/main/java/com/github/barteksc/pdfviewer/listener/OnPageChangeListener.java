// Stand-in for android-pdf-viewer's page change listener.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    /** The page now shown (from 0) and the number of pages. */
    void onPageChanged(int page, int pageCount);
}
