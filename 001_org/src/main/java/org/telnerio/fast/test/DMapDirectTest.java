/*
 * Benchmarks a DMap kept in directory var-test in two passes. main stores NUMBER random digit
 * strings through addValue and collects the returned keys. It then closes the map with those keys
 * and reopens it from the same directory. Finally it reads every key back and reports any value
 * that is missing or not BLOCK_SIZE long.
 */
package org.telnerio.fast.test;

import java.io.File;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.telnerio.fast.dmap.DMap;
import org.telnerio.fast.dmap.onefile.OFileDMap;

public class DMapDirectTest {
    private static final int BLOCK_SIZE = 50000;
    private static final int NUMBER = 5000;

    private static DMap create() {
        File dir = new File("var-test");
        OFileDMap ret = new OFileDMap();
        ret.start(dir);
        return ret;
    }

	public static void main(String[] args) {
        Set<String> keys = new HashSet<String>(NUMBER);
        long t1 = System.currentTimeMillis();
        DMap dmap = create();
        try {
            t1 = System.currentTimeMillis();
            for(int t=0;t<NUMBER;t++) {
                if (t % 100 == 0) {
                    System.out.println(t);
                }
                keys.add(dmap.addValue(generateString()));
            }
            long t2 = System.currentTimeMillis();
            System.out.println("Created: " + (t2-t1) + " ms");
        } finally {
            // The collected key set is handed to close in both phases, and the second phase reads
            // back only the keys this set holds.
            dmap.close(keys);
        }
        System.out.println("Total: " + (System.currentTimeMillis()-t1) + " ms");
        t1 = System.currentTimeMillis();
        // Reopening from the same directory makes the read phase depend on what the first phase
        // wrote and closed.
        dmap = create();
        try {
            int t=0;
            for(String key : keys) {
                if (t % 100 == 0) {
                    System.out.println("get " + t);
                }
                t++;
                String v = dmap.get(key);
                if (v == null || v.length() != BLOCK_SIZE) {
                    System.out.println("Invalid value for: " + key + " <" + v + "> " + (v != null ? v.length() : 0));
                }
            }
        } finally {
            dmap.close(keys);
        }
        System.out.println("Total: " + (System.currentTimeMillis()-t1) + " ms");
    }

    private static final Random rnd = new Random();
    private static String generateString() {
        StringBuilder sb = new StringBuilder(BLOCK_SIZE);
        for(int t=0;t<BLOCK_SIZE;t++) {
            // nextInt(10) gives 0 to 9, so adding 48 yields the characters '0' to '9', and every
            // value is exactly BLOCK_SIZE digits long.
            sb.append((char)(rnd.nextInt(10)+48));
        }
        return sb.toString();
    }

}
