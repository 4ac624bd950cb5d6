// Stand-in for android-pdf-viewer's load complete listener, under the name the app calls.
package com.github.barteksc.pdfviewer.h;

public interface c_2 {
    void a(int pageCount);
}
