/*
 * Runs a PrintDocumentAdapter through its two phases in order, layout then write, with the write
 * started from inside the layout callback so it begins only after layout has finished. The output
 * file is opened between the two phases. Each exit path ends in done: a failed layout, a failed
 * open, or either write outcome. Done closes whatever was opened and then notifies the callback.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Writes a print adapter's pages (e.g. a WebView's) to a PDF file without the system print UI.
 * It sits in android.print because the layout and write callbacks have package-private
 * constructors. The callback gets an empty Message once writing has finished or failed.
 */
public class PdfPrint {

    /**
     * Handed unchanged to the adapter's onLayout as the attributes to lay the document out for.
     */
    private final PrintAttributes printAttributes;
    private final Handler.Callback callback;

    public PdfPrint(PrintAttributes printAttributes, Handler.Callback callback) {
        this.printAttributes = printAttributes;
        this.callback = callback;
    }

    public void print(final PrintDocumentAdapter printAdapter, final File dir, final String fileName) {
        printAdapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output;
                try {
                    dir.mkdirs();
                    // MODE_TRUNCATE empties an existing file of the same name, so a shorter new
                    // PDF leaves none of the old bytes behind. If mkdirs could not create the
                    // directory, open throws and control lands in the catch.
                    output = ParcelFileDescriptor.open(new File(dir, fileName), ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing was opened, so there is no descriptor to close.
                    done(null);
                    return;
                }
                // PageRange.ALL_PAGES asks the adapter to write every page the layout produced.
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        done(output);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        // A failed write still closes the descriptor and notifies the callback;
                        // the file may then hold partial or no content.
                        done(output);
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                done(null);
            }
        }, null);
    }

    /**
     * Closes the descriptor when one was opened, then calls the callback directly on the current
     * thread rather than posting through a Handler. A failed close is only logged, so the callback
     * still runs.
     */
    private void done(ParcelFileDescriptor output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        callback.handleMessage(Message.obtain());
    }
}
