/*
 * Checks that the VelritoApi savePdf call saves the page as a PDF under Download/Velrito with a
 * cleaned-up file name, shows a toast and starts a viewer for it. It also checks that a failing
 * renderer makes the call reject with code pdf. Each test launches its own Host.
 */
package ua.velrito.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.velrito.sales.Calls.code;
import static ua.velrito.sales.Calls.ok;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ua.velrito.sales.host.Host;
import ua.velrito.sales.host.Renderer;

/** The page saved as a PDF into Downloads/Velrito. */
@RunWith(RobolectricTestRunner.class)
public class PdfTest {

    @Test
    public void savesThePageIntoDownloadsAndOpensIt() throws Exception {
        Host host = Host.launch();
        // The surrounding spaces are dropped, and the slash and colon are replaced so that single
        // spaces separate the words; .pdf is then appended.
        assertEquals("Order 12 3 Lelek.pdf",
            ok(host, "VelritoApi", "savePdf", "name", " Order 12/3: Lelek ").getString("file"));
        assertEquals("PDF збережено: Завантаження/Velrito/Order 12 3 Lelek.pdf",
            ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer intent's URI is readable through the content resolver, and the bytes must be
        // a PDF that carries the file name.
        try (InputStream in = host.app.getContentResolver().openInputStream(view.getData())) {
            String pdf = Host.text(in.readAllBytes());
            assertTrue(pdf.startsWith("%PDF-"));
            assertTrue(pdf.contains("(Order 12 3 Lelek.pdf)"));
        }
        try (Cursor row = host.app.getContentResolver().query(view.getData(),
                new String[] {MediaStore.Downloads.RELATIVE_PATH}, null, null, null)) {
            // The MediaStore row behind that URI must have a relative path under Download/Velrito;
            // startsWith also accepts a trailing separator.
            row.moveToFirst();
            assertTrue(row.getString(0).startsWith("Download/Velrito"));
        }
        // A name made only of characters that get removed falls back to Velrito.pdf.
        assertEquals("Velrito.pdf", ok(host, "VelritoApi", "savePdf", "name", "/:*?").getString("file"));
    }

    @Test
    public void aFailingAdapterRejects() throws Exception {
        Host host = Host.launch();
        // The renderer reads this static failure text, so the save fails and the call is rejected
        // with code pdf.
        Renderer.printFailure = "no printer";
        assertEquals("pdf", code(host, "VelritoApi", "savePdf", "name", "x"));
    }
}
