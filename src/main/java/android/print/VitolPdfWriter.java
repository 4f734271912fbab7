package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Writes a print adapter's document (the WebView's page) into a PDF file: start, lay out for A4
 * at 300 dpi without margins, write all pages, finish. Lives in android.print because the layout
 * and write callbacks can only be built from this package.
 */
public final class VitolPdfWriter {

    public interface Done {
        void ok(File file);

        void failed(String reason);
    }

    private VitolPdfWriter() {
    }

    public static void write(PrintDocumentAdapter adapter, File file, Done done) {
        PrintAttributes attributes = new PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build();
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(),
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    writePages(adapter, file, done);
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    finish(adapter, null, done, String.valueOf(error));
                }

                @Override
                public void onLayoutCancelled() {
                    finish(adapter, null, done, "cancelled");
                }
            }, null);
    }

    private static void writePages(PrintDocumentAdapter adapter, File file, Done done) {
        ParcelFileDescriptor out;
        try {
            out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (Exception e) {
            finish(adapter, null, done, String.valueOf(e.getMessage()));
            return;
        }
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(),
            new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    finish(adapter, out, done, null);
                    done.ok(file);
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    finish(adapter, out, done, String.valueOf(error));
                }

                @Override
                public void onWriteCancelled() {
                    finish(adapter, out, done, "cancelled");
                }
            });
    }

    /** Closes the file and ends the adapter's job; a reason reports the failure. */
    private static void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor out, Done done,
            String reason) {
        try {
            if (out != null) out.close();
        } catch (Exception ignored) {
        }
        adapter.onFinish();
        if (reason != null) done.failed(reason);
    }
}
