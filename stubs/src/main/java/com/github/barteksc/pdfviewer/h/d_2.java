// Stand-in for android-pdf-viewer's page change listener, under the name the app calls.
package com.github.barteksc.pdfviewer.h;

public interface d_2 {
    /** The page now shown (from 0) and the number of pages. */
    void a(int page, int pageCount);
}
