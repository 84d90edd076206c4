// Stand-in for AndroidPdfViewer's com.github.barteksc.pdfviewer.listener.OnRenderListener: told
// once the document has been (stand-in) rendered for the first time, with its page count.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int pages);
}
