// Stand-in for android-pdf-viewer's PDFView (the library is served; its native PDFium renderer can't run here), with the names the app calls.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a PDF file as its pages: it reads the page count from the file's page tree (/Count of the
 * /Pages objects) and reports loading and page changes as the library does; it draws each page
 * as a blank sheet.
 */
public class PDFView extends View {
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private int pageCount;
    private float positionOffset;
    private OnPageChangeListener pageListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** 0 at the first page, 1 at the last. */
    public float getPositionOffset() {
        return positionOffset;
    }

    public void setPositionOffset(float offset) {
        positionOffset = offset;
        if (pageListener != null && pageCount > 0) {
            pageListener.onPageChanged(Math.round(offset * (pageCount - 1)), pageCount);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(pageCount > 0 ? Color.WHITE : Color.LTGRAY);
    }

    static int readPageCount(File file) throws IOException {
        int count = 0;
        for (String object : new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).split("endobj")) {
            if (object.matches("(?s).*/Type\\s*/Pages\\b.*")) {
                Matcher m = COUNT.matcher(object);
                while (m.find()) {
                    count = Math.max(count, Integer.parseInt(m.group(1)));
                }
            }
        }
        return count;
    }

    /** Options of one load, then load() loads. */
    public class Configurator {
        private final File file;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;

        Configurator(File file) {
            this.file = file;
        }

        /** A display option (swiping) that a blank sheet has no use for. */
        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        /** A display option (double tap zoom) that a blank sheet has no use for. */
        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public void load() {
            try {
                pageCount = readPageCount(file);
            } catch (IOException e) {
                pageCount = 0;
            }
            pageListener = onPageChange;
            positionOffset = 0;
            if (onLoad != null) {
                onLoad.loadComplete(pageCount);
            }
            if (onPageChange != null && pageCount > 0) {
                onPageChange.onPageChanged(0, pageCount);
            }
            invalidate();
        }
    }
}
