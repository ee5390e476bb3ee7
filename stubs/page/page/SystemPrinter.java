/*
 * Android's print framework with one printer, as the shadow of PrintManager (list it in @Config
 * shadows): print() takes the job as the print dialog does, lays the document out for the job's
 * attributes, and keeps and shows the job: its name, paper, the document's info and, for a picture
 * (androidx PrintHelper's adapter), the picture's size. The PDF is not written: Robolectric has no
 * PDF library.
 */
package page;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PrintManager.class)
public class SystemPrinter {
    /** Every job printed, one line each. */
    public static final List<String> jobs = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        StringBuilder job = new StringBuilder("\"" + name + "\" on " + attributes.getMediaSize().getId());
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.append(", document ").append(info.getName()).append(" (").append(info.getPageCount()).append(" page)");
            }
        }, new Bundle());
        for (Field field : adapter.getClass().getDeclaredFields()) {
            if (field.getType() == Bitmap.class) {
                try {
                    field.setAccessible(true);
                    Bitmap picture = (Bitmap) field.get(adapter);
                    job.append(", picture ").append(picture.getWidth()).append('x').append(picture.getHeight());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        adapter.onFinish();
        jobs.add(job.toString());
        Page.current.print("system print: " + job);
        return null;
    }
}
