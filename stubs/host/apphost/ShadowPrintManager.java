/*
 * The host's part, not the app's: a stand-in for the device's print service, which Robolectric lacks. A Robolectric
 * shadow of android.print.PrintManager (registered in src/test/resources/robolectric.properties): print(...) runs the
 * document adapter's start, layout and write into NAME.pdf under target/apphost (or apphost.out) and keeps
 * "NAME, N pages" for the driver (AppHost) to print as [printed].
 */
package apphost;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  /** The jobs printed and not yet reported, as "NAME, N pages". */
  public static final Queue<String> printed = new ConcurrentLinkedQueue<>();

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    PrintAttributes paper = attributes != null ? attributes : new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(new PrintAttributes.Resolution("default", "300 dpi", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
    File dir = new File(System.getProperty("apphost.out", "target/apphost"));
    dir.mkdirs();
    File out = new File(dir, name + ".pdf");
    // Runs start, layout, write and finish at once on the calling thread, whereas Android hands
    // the adapter to its print spooler, which drives these steps later.
    adapter.onStart();
    adapter.onLayout(null, paper, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE
            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_WRITE_ONLY)) {
          adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
              new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                  try (PDDocument pdf = Loader.loadPDF(out)) {
                    printed.add(name + ", " + pdf.getNumberOfPages() + " pages");
                  } catch (Exception e) {
                    printed.add(name + ", not a PDF: " + e.getMessage());
                  }
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                  printed.add(name + ", failed: " + error);
                }
              });
        } catch (Exception e) {
          printed.add(name + ", failed: " + e);
        }
      }

      @Override
      public void onLayoutFailed(CharSequence error) {
        printed.add(name + ", failed: " + error);
      }
    }, null);
    adapter.onFinish();
    // Returns null, unlike Android's PrintManager, which returns the PrintJob it created.
    return null;
  }

  @Resetter
  public static void reset() {
    printed.clear();
  }
}
