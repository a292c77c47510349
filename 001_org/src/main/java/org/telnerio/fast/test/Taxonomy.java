/*
 * Compares several ways of walking a parent hierarchy held in a storage box under onto/tax. main
 * opens the box, imports taxonomy.m2v1 when the ontology is not present yet, prints the memory the
 * loaded data uses, and passes its single worker to testSpeed. For depths 0 to 2, testSpeed runs
 * every Test, each starting from all objects and replacing them by their parent values depth
 * times. After each depth it appends one CSV row of timings to speed.csv, and the first test's
 * count serves as the reference for the others.
 */
package org.telnerio.fast.test;

import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntList;
import com.teacode.collection.primitive.process.IntProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.fenvara.model.Connection;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.telnerio.box.Box;
import org.telnerio.box.BoxDirectClient;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.Entity;
import org.telnerio.box.box2model.BoxConnection;
import org.telnerio.box.helper.Values;
import org.telnerio.box.query.QContext;
import org.telnerio.exchange.MVX;
import org.telnerio.fast.storage.Storage;
import org.telnerio.fast.util.mapmany.BMapIntIntLazy;
import org.telnerio.storage.StorageBox;

public class Taxonomy {

    private static final String ONT = "http://tasks.teacode.com/";
    private static final String PARENT = ONT + "#parent";

    private static long getUsedMemory() {
        Runtime rt = Runtime.getRuntime();
        rt.gc();
        return rt.totalMemory() - rt.freeMemory();
    }

    public static void main(String[] args) throws Exception {
        long m1 = getUsedMemory();
        long t1 = System.currentTimeMillis();
        Box box = new StorageBox(new File(new File("onto"), "tax"));
        System.out.println("load1 time: " + (System.currentTimeMillis() - t1) + " ms");
        try {
            BoxWorker worker = box.work();
            System.out.println("load2 time: " + (System.currentTimeMillis() - t1) + " ms");
            try {
                // The required ontology is committed before the ONT check, so it is in place
                // whether or not the import runs.
                worker.write().require("http://xml.telnerio.org/");
                worker.commit();
                if (worker.entity(ONT)!=Entity.ONTOLOGY) {
                    long t2 = System.currentTimeMillis();
                    MVX.importFile(new File("m2v1/taxonomy.m2v1"), worker);
                    worker.commit();
                    System.out.println("import time: " + (System.currentTimeMillis() - t2) + " ms");
                }
                // m1 changes from a baseline into the growth since start, and integer division by
                // 1024 twice gives whole megabytes, so 157,286,400 bytes prints 150MB.
                m1 = getUsedMemory()-m1;
                System.out.println("Memory: " + (m1/1024)/1024 + "MB");
                testSpeed(worker);
            } finally {
                worker.close();
            }
        } finally {
            // t1 is reused so that the closing time is measured on its own, after the worker is
            // closed.
            t1 = System.currentTimeMillis();
            box.close();
            System.out.println("closing time: " + (System.currentTimeMillis() - t1) + " ms");
        }
    }

    protected static void writeCSV(File file, List<String> v) throws IOException {
        // The file is opened in append mode, so each call adds one line and repeated runs add a
        // new header each time. Values are joined with commas without quoting, as in
        // Depth,Count,Direct.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
        try {
            boolean first=true;
            for(String s : v) {
                if (first) {
                    first = false;
                } else {
                    writer.write(',');
                }
                writer.write(s);
            }
            writer.write('\n');
        } finally {
            writer.close();
        }
    }

    interface Test {

        /**
         * Returns how many entries are reached after following the parent property depth times
         * from the starting objects, and depth 0 returns the starting count.
         */
        int test(BoxWorker worker, int depth);

    }

    private static void testSpeed(BoxWorker worker) throws IOException {
        File file = new File("speed.csv");
        Test[] tests = new Test[] {
                new TestDirect(),
                new TestDirectCompiled(),
                new TestBox(),
                new TestModel(),
                new TestQuery()
        };
        List<String> list = new ArrayList<String>();
        list.add("Depth");
        list.add("Count");
        for(Test test : tests) {
            // The header holds Depth and Count followed by each test's toString, in the same order
            // as the timing columns written below.
            list.add(test.toString());
        }
        writeCSV(file, list);
        for(int t=0;t<3;t++) {
            list.clear();
            int result = -1;
            list.add(String.valueOf(t));
            for(Test test : tests) {
                long t1 = System.nanoTime();
                int r = test.test(worker, t);
                long t2 = System.nanoTime();
                // Only the first test at each depth sets result and adds the Count column, and
                // later tests are compared with it.
                if (result == -1) {
                    result = r;
                    list.add(String.valueOf(r));
                    System.out.println();
                    System.out.println(t + " => " + r);
                }
                // Nanoseconds divided by 1000 twice give whole milliseconds, truncated, so
                // 2,600,000 ns gives 2.
                long time = (t2-t1)/1000/1000;
                System.out.println(test + ": " + time + " ms" + (r != result ? ", wrong result " + r : ""));
                list.add(String.valueOf(time));
            }
            writeCSV(file, list);
        }
    }

    static class TestDirect implements Test {
        @Override
        public int test(BoxWorker worker, final int depth) {
            return worker.clientDirect(new BoxDirectClient<Integer>() {
                @Override
                public Integer process(Storage storage) throws Exception {
                    final Integer propId = storage.id(PARENT);
                    // The starting set is every key of storage.objects, read straight from storage
                    // rather than through the worker's per-ontology listing.
                    int[] ints = storage.objects.directKeySet();
                    IntList collection = CCreator.newIntList(ints.length);
                    collection.addAll(ints);
                    IntList newCol = CCreator.newIntList(16);
                    // Each step collects the values of every id in collection into newCol, then
                    // swaps the two lists so the old one is cleared and reused on the next step.
                    // Duplicates are kept, so a parent reached from two children counts twice.
                    for(int t=0;t<depth;t++) {
                        // The map for the parent property is looked up in ovalues by its id, and
                        // getDirect on it yields each object's values for that property.
                        final BMapIntIntLazy map = storage.ovalues.get(propId);
                        newCol.clear();
                        final IntList finalCol = newCol;
                        final IntProcessor addAll = new IntProcessor() {
                            @Override
                            public boolean process(int i) {
                                finalCol.add(i);
                                return true;
                            }
                        };
                        collection.forEach(new IntProcessor() {
                            @Override
                            public boolean process(int i) {
                                map.getDirect(i).forEach(addAll);
                                return true;
                            }
                        });
                        IntList tmp = collection;
                        collection = newCol;
                        newCol = tmp;
                    }
                    return collection.size();
                }
            });
        }
        @Override
        public String toString() {
            return "Direct";
        }
    }

    static class TestDirectCompiled implements Test {
        @Override
        public int test(BoxWorker worker, final int depth) {
            return 0;
        }
        @Override
        public String toString() {
            return "Direct-Compiled";
        }
    }

    static class TestModel implements Test {
        @Override
        public int test(BoxWorker worker, int depth) {
            Connection con = new BoxConnection(worker);
            OProperty parentProperty = con.getOPropertyByFullName(PARENT);
            // The starting objects are gathered from every ontology through the model layer built
            // on the same worker.
            Collection<OntObject> collection = new ArrayList<OntObject>();
            for(Ontology ontology : con.getOntologies()) {
                collection.addAll(ontology.getAllOntObjects());
            }
            Collection<OntObject> newCol = new ArrayList<OntObject>();
            // This is the same list-swapping walk as in TestDirect, using getOPropertyValues on
            // model objects, and duplicates are kept here as well.
            for(int t=0;t<depth;t++) {
                newCol.clear();
                for(OntObject ontObject : collection) {
                    newCol.addAll(ontObject.getOPropertyValues(parentProperty));
                }
                Collection<OntObject> tmp = collection;
                collection = newCol;
                newCol = tmp;
            }
            return collection.size();
        }
        @Override
        public String toString() {
            return "Model";
        }
    }

    static class TestBox implements Test {
        @Override
        public int test(final BoxWorker worker, int depth) {
            final int parentProperty = worker.id(PARENT);
            IntList collection = CCreator.newIntList(16);
            for(int ontology : worker.ontologies()) {
                // The start list is filled per ontology from worker ids, and worker.objects(i,
                // parentProperty) then supplies each step's parent ids.
                collection.addAll(worker.objects(ontology));
            }
            IntList newCol = CCreator.newIntList(16);
            for(int t=0;t<depth;t++) {
                newCol.clear();
                // A final alias is needed because the anonymous processor cannot capture newCol,
                // which the swap reassigns.
                final IntList finalNewCol = newCol;
                collection.forEach(new IntProcessor() {
                    @Override
                    public boolean process(int i) {
                        finalNewCol.addAll(worker.objects(i, parentProperty));
                        return true;
                    }
                });
                IntList tmp = collection;
                collection = newCol;
                newCol = tmp;
            }
            return collection.size();
        }
        @Override
        public String toString() {
            return "Box";
        }
    }

    static class TestQuery implements Test {
        /**
         * The context and its prefix are static, so the f prefix is registered once for ONT and
         * shared by every call.
         */
        private static QContext ctx = new QContext();
        static {
            ctx.setPrefix("f", ONT);
        }
        @Override
        public int test(BoxWorker worker, int depth) {
            StringBuilder sb = new StringBuilder("f:*");
            for(int t=0;t<depth;t++) {
                sb.append("/f:parent");
            }
            sb.append(";");
            Values result = worker.qValues(ctx,  sb.toString());
            return result.size();
        }
        @Override
        public String toString() {
            return "Query";
        }
    }
}
