// Stand-in for the system print service behind PrintManager, which Robolectric (the Android host
// here) lacks: each job handed to PrintManager.print is kept in jobs, where a run can read it.
package com.galravo.stock.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class PrintServiceStub {

    /** One print job as the print service received it. */
    public static final class Job {
        public final String name;
        public final PrintAttributes attributes;

        Job(String name, PrintAttributes attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    public static final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, attributes));
        return null;
    }

    /** Called by the tests for each new test: Robolectric runs no @Resetter of a shadow named in robolectric.properties. */
    public static void reset() {
        jobs.clear();
    }
}
