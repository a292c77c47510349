/*
 * Measures heap growth of a FastBox as objects accumulate. A first client creates the ontology, a
 * class and an int property. The same second client instance then runs 200 times, each run adding
 * 10,000 objects that carry the class and their loop index as the property value. After setup and
 * after every round, logCSV prints the ontology's object count and the used heap.
 */
package org.telnerio.fast.test;

import org.telnerio.box.Box;
import org.telnerio.box.BoxClient;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.BoxWriter;
import org.telnerio.box.helper.WHelper;
import org.telnerio.fast.box.FastBox;

public class StressTest {
    private static String URI = "http://stest.example/";
    private static String CLASS = URI + "#Class";
    private static String TPROP = URI + "#TProp";

    private static long getUsedMemory() {
        Runtime rt = Runtime.getRuntime();
        // Collecting garbage first brings the figure closer to live data, and the result is in
        // bytes.
        rt.gc();
        return rt.totalMemory() - rt.freeMemory();
    }

    protected static void dropCSV() {

    }

    protected static void logCSV(Box box) {
        int count = 0;
        BoxWorker worker = box.work();
        try {
            // The count is taken in its own worker, which is closed even if the lookup throws.
            count = worker.objects(worker.id(URI)).length;
        } finally {
            worker.close();
        }
        long memory = getUsedMemory();
        // Bytes are divided by 1024 twice to print megabytes, so 52,428,800 bytes prints 50.0MB.
        System.out.println(count + ", " + (memory/1024.0/1024.0)+"MB");
    }

	public static void main(String[] args) {
        dropCSV();
        Box box = new FastBox();
        try {
            box.client(new BoxClient<Void>() {
                @Override
                public Void process(BoxWorker worker) throws Exception {
                    worker.write().newOntology(URI);
                    WHelper.ontclass(worker, CLASS).tprop(TPROP, null);
                    return null;
                }
            });
            logCSV(box);
            final int block = 10000;
            BoxClient<Void> client = new BoxClient<Void>() {
                @Override
                public Void process(BoxWorker worker) throws Exception {
                    // Ids are resolved by URI through the worker passed to each round rather than
                    // cached across rounds.
                    int ont = worker.id(URI);
                    int cl = worker.id(CLASS);
                    int prop = worker.id(TPROP);
                    BoxWriter writer = worker.write();
                    for(int t=0;t<block;t++) {
                        int obj = writer.newObject(writer.newName(ont));
                        writer.addObjectClass(obj, cl);
                        writer.addInt(obj, prop, t);
                    }
                    return null;
                }
            };
            final int rounds = 200;
            for(int round=0;round<rounds;round++) {
                box.client(client);
                logCSV(box);
            }
        } finally {
            box.close();
        }
    }
}
