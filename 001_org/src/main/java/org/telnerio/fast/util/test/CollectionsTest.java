/*
 * Exercises the reverse-indexed int map and the primitive collections that CCreator builds. The
 * static helpers each take a map and assume it starts empty, so testGeneral hands each one a new
 * instance. JUnit 3 runs only public no-argument test methods, so these helpers run through
 * testGeneral alone. The other test methods build one collection and check size, lookups,
 * overwrites, removal, early exit from forEach, and that arrays returned by toArray or keys do not
 * change when the collection later does.
 */
package org.telnerio.fast.util.test;

import com.teacode.collection.primitive.BooleanList;
import com.teacode.collection.primitive.CCreator;
import com.teacode.collection.primitive.IntByteMap;
import com.teacode.collection.primitive.IntIntMap;
import com.teacode.collection.primitive.IntList;
import com.teacode.collection.primitive.IntObjectMap;
import com.teacode.collection.primitive.IntSet;
import com.teacode.collection.primitive.ObjectIntMap;
import com.teacode.collection.primitive.process.IntObjectProcessor;
import com.teacode.collection.primitive.process.IntProcessor;
import com.teacode.collection.primitive.process.ObjectProcessor;

import java.util.Random;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.telnerio.fast.util.mapone.BMapOneIntInt;

public class CollectionsTest extends TestCase {
	/**
	 * Uses a linear scan, so the key and element arrays are checked without relying on any order.
	 */
	protected static boolean contains(int[] array, int v) {
		for (int i:array)
			if (i == v) return true;
		return false;
	}
	
	public static void testBMapOne(BMapOneIntInt test) {
		test.put(1, 7);
		test.put(3, 2);
		// Moving key 1 from 7 to 2 must take it out of 7's key set. Repeating the same put must
		// not add a second entry, so the set under 2 holds exactly 1 and 3.
		test.put(1, 2);
		test.put(1, 2);
		assertEquals(2, (int)test.getDirect(1));
		assertEquals(2, (int)test.getDirect(3));
		IntSet reverse2 = test.getReverse(2);
		assertEquals(2, reverse2.size());
		assertTrue(reverse2.contains(1));
		assertTrue(reverse2.contains(3));
		IntSet reverse7 = test.getReverse(7);
		// An unmapped value still yields a set, and it must be empty.
		assertTrue(reverse7.isEmpty());
		
		assertTrue(test.containsDirectKey(1));
		assertTrue(test.containsDirectKey(3));
		assertEquals(2, test.directKeySet().length);
		assertTrue(contains(test.directKeySet(), 1));
		assertTrue(contains(test.directKeySet(), 3));
		// Values 2 and 7 must not leak into the key array.
		assertFalse(contains(test.directKeySet(), 2));
		assertFalse(contains(test.directKeySet(), 7));
		
		// Removing a key must also shrink its value's key set: after removing 1 only 3 remains
		// under 2, and after removing 3 the set is empty.
		test.removeDirectKey(1);
		assertEquals(null, test.getDirect(1));
		reverse2 = test.getReverse(2);
		assertEquals(1, reverse2.size());
		assertEquals(3, reverse2.toArray()[0]);
		test.removeDirectKey(3);
		assertEquals(null, test.getDirect(3));
		reverse2 = test.getReverse(2);
		assertTrue(reverse2.isEmpty());
	}
	public static void testBMapOneRemoveReverse(BMapOneIntInt test) {
		test.put(1, 7);
		test.put(3, 2);
		// A duplicate put of the same pair, here on the key that keeps its value.
		test.put(3, 2);
		test.put(1, 2);
		assertEquals(2, (int)test.getDirect(1));
		assertEquals(2, (int)test.getDirect(3));
		IntSet reverse2 = test.getReverse(2);
		assertEquals(2, reverse2.size());
		assertTrue(reverse2.contains(1));
		assertTrue(reverse2.contains(3));
		IntSet reverse7 = test.getReverse(7);
		assertTrue(reverse7.isEmpty());
		
		// One call must unmap both keys 1 and 3, which pointed at 2, so getDirect returns null for
		// each.
		test.removeReverseKey(2);
		assertEquals(null, test.getDirect(1));
		assertEquals(null, test.getDirect(3));
		reverse2 = test.getReverse(2);
		assertTrue(reverse2.isEmpty());
	}
	/**
	 * Repeatedly overwrites keys 2 and 7 with random values from 0 to 499. nextInt never yields
	 * the reserved -1, so put never throws, and each read must return the latest write.
	 */
	public static void testManyPut(BMapOneIntInt test) {
		final int COUNT = 10000;
		final Random rnd = new Random();
		for (int t=0;t<COUNT;t++) {
			final int v2 = rnd.nextInt(500);
			final int v7 = rnd.nextInt(500);
			test.put(2, v2);
			test.put(7, v7);
			assertEquals(v2, (int)test.getDirect(2));
			assertEquals(v7, (int)test.getDirect(7));
		}
	}
	/**
	 * Null values share one reverse entry: keys 2 and 3 both appear under getReverse(null), while
	 * 1 sits alone under 3, so the stored value 3 and the key 3 are not confused.
	 */
	public static void testNULL(BMapOneIntInt test) {
		test.put(1, 3);
		test.put(2, null);
		test.put(3, null);
		assertEquals((Integer)3, test.getDirect(1));
		assertEquals(null, test.getDirect(2));
		assertEquals(null, test.getDirect(3));
		IntSet k;
		k = test.getReverse(3);
		assertEquals(1, k.size());
		assertTrue(k.contains(1));
		k = test.getReverse(null);
		assertEquals(2, k.size());
		assertTrue(k.contains(2));
		assertTrue(k.contains(3));
		assertTrue(test.containsDirectKey(1));
		assertTrue(test.containsDirectKey(2));
		assertTrue(test.containsDirectKey(3));
		assertFalse(test.containsDirectKey(4));
		int[] keys = test.directKeySet();
		assertEquals(3, keys.length);
		assertTrue(contains(keys, 1));
		assertTrue(contains(keys, 2));
		assertTrue(contains(keys, 3));
		assertFalse(contains(keys, 4));
		// Removing key 2 leaves key 3 still mapped to null, so getDirect(3) stays null while the
		// null key set shrinks to {3}.
		test.removeDirectKey(2);
		
		assertEquals((Integer)3, test.getDirect(1));
		assertEquals(null, test.getDirect(2));
		assertEquals(null, test.getDirect(3));
		k = test.getReverse(3);
		assertEquals(1, k.size());
		assertTrue(k.contains(1));
		k = test.getReverse(null);
		assertEquals(1, k.size());
		assertTrue(k.contains(3));
		assertTrue(test.containsDirectKey(1));
		assertTrue(test.containsDirectKey(3));
		assertFalse(test.containsDirectKey(2));
		keys = test.directKeySet();
		assertEquals(2, keys.length);
		assertTrue(contains(keys, 1));
		assertFalse(contains(keys, 2));
		assertTrue(contains(keys, 3));
	}
	/**
	 * Each scenario reuses keys such as 1, 2, 3 and 7, so sharing one map would break their size
	 * checks.
	 */
	public void testGeneral() {
		testBMapOne(new BMapOneIntInt());
		testBMapOneRemoveReverse(new BMapOneIntInt());
		testManyPut(new BMapOneIntInt());
		testNULL(new BMapOneIntInt());
	}
	public void testIntList() {
		final IntList list = CCreator.newIntList(16);
		assertTrue(list.isEmpty());
		assertTrue(list.size() == 0);
		list.add(100);
			assertFalse(list.isEmpty());
			assertTrue(list.size() == 1);
			assertEquals(100, list.get(0));
		// Inserting at index 0 shifts 100 to index 1.
		list.insert(0, 200);
			assertFalse(list.isEmpty());
			assertTrue(list.size() == 2);
			assertEquals(100, list.get(1));
			assertEquals(200, list.get(0));
			// indexOf takes the start index first: searching for 200 from index 1 gives -1 because
			// 200 sits at index 0.
			assertEquals(1, list.indexOf(0, 100));
			assertEquals(0, list.indexOf(0, 200));
			assertEquals(-1, list.indexOf(1, 200));
		list.addAll(new int[]{300, 400});
			assertFalse(list.isEmpty());
			assertTrue(list.size() == 4);
			assertEquals(400, list.get(3));
			assertEquals(300, list.get(2));
			assertEquals(100, list.get(1));
			assertEquals(200, list.get(0));
			assertEquals(1, list.indexOf(0, 100));
			assertEquals(0, list.indexOf(0, 200));
			assertEquals(-1, list.indexOf(1, 200));
			assertEquals(2, list.indexOf(0, 300));
			assertEquals(3, list.indexOf(0, 400));
		// The array is checked again after the list changes, proving toArray returns a separate
		// snapshot.
		int[] array = list.toArray();
			assertEquals(4, array.length);
			assertEquals(200, array[0]);
			assertEquals(100, array[1]);
		// Trace: [200,100,300,400] plus 500, minus index 1, then 100 inserted at the front, gives
		// [100,200,300,400,500].
		list.add(500);
		list.removeIndex(1);
		list.insert(0, 100);
			assertEquals(4, array.length);
			assertEquals(200, array[0]);
			assertEquals(100, array[1]);
			assertEquals(100, list.get(0));
			assertEquals(200, list.get(1));
			assertEquals(300, list.get(2));
			assertEquals(400, list.get(3));
			assertEquals(500, list.get(4));
		// forEach visits in index order (100, 200, up to 500) and returns true when the processor
		// never stops it.
		assertTrue(list.forEach(new IntProcessor(){
			int index = 0;
			public boolean process(int i) {
				Assert.assertEquals(index*100+100, i);
				index++;
				return true;
			}}));
		// Returning false stops iteration and makes forEach return false. The next processor fails
		// if it is called a second time.
		assertFalse(list.forEach(new IntProcessor(){
			public boolean process(int i) {return false;}}));
		assertFalse(list.forEach(new IntProcessor(){
			boolean f = true;
			public boolean process(int i) {
				if (f) {f = false; return false;}
				Assert.fail("invalid call");
				return false;
			}}));
		
		assertEquals(100, list.get(0));
		assertEquals(200, list.get(1));
		assertEquals(300, list.get(2));
		assertEquals(400, list.get(3));
		assertEquals(500, list.get(4));
		// Removes 300 by looking up its index (2), which shifts 400 and 500 left.
		list.removeIndex(list.indexOf(0, 300));
		assertEquals(100, list.get(0));
		assertEquals(200, list.get(1));
		assertEquals(400, list.get(2));
		assertEquals(500, list.get(3));
		assertEquals(4, list.size());
		final int size = list.size();
		// Each removal at the front shrinks the size by exactly one, from 4 down to 0.
		for (int t=0;t<size;t++) {
			assertEquals(4-t, list.size());
			list.removeIndex(0);
			assertEquals(4-t-1, list.size());
		}
		assertEquals(0, list.size());
		assertTrue(list.isEmpty());
		// On an empty list the processor must never run, and forEach still returns true.
		assertTrue(list.forEach(new IntProcessor(){
			public boolean process(int i) {Assert.fail("");return true;
			}}));
		list.add(123);
		assertEquals(1, list.size());
		assertFalse(list.isEmpty());
		// clear must empty the list just as removing each element did.
		list.clear();
		assertEquals(0, list.size());
		assertTrue(list.isEmpty());
		assertTrue(list.forEach(new IntProcessor(){
			public boolean process(int i) {Assert.fail("");return true;
			}}));
	}
	public void testIntSet() {
		final IntSet set = CCreator.newIntSet(16);
		assertTrue(set.isEmpty());
			assertEquals(0, set.size());
		set.add(1);
		assertFalse(set.isEmpty());
			assertEquals(1, set.size());
			// With one element, getAny has only one possible answer; with two it may return
			// either.
			int v = set.getAny();
			assertTrue(1 == v);
		set.add(2);
		assertFalse(set.isEmpty());
			assertEquals(2, set.size());
			v = set.getAny();
			assertTrue(1 == v || 2 == v);
		set.add(3);
		assertFalse(set.isEmpty());
			assertEquals(3, set.size());
		// Re-adding existing values must not grow the set.
		set.add(3);
		set.add(2);
		set.add(1);
		assertFalse(set.isEmpty());
			assertEquals(3, set.size());
		// An empty addAll is a no-op.
		set.addAll(new int[]{});
		assertFalse(set.isEmpty());
			assertEquals(3, set.size());
		set.addAll(new int[]{4, 5});
		assertFalse(set.isEmpty());
			assertEquals(5, set.size());
		assertTrue(set.forEach(new IntProcessor(){
			public boolean process(int i) {
				Assert.assertTrue(i == 1 || i == 2 || i == 3 || i == 4 || i == 5);
				return true;
			}}));
		assertFalse(set.forEach(new IntProcessor(){
			public boolean process(int i) {return false;}}));
		// As with the list, iteration must stop right after the first false.
		assertFalse(set.forEach(new IntProcessor(){
			boolean f = true;
			public boolean process(int i) {
				if (f) {f = false; return false;}
				Assert.fail("invalid call");
				return false;
			}}));
		{
			// arr is compared before and after the set changes, so toArray must give a snapshot.
			final int[] arr = set.toArray();
				assertEquals(5, arr.length);
				assertTrue(contains(arr, 1));
				assertTrue(contains(arr, 2));
				assertTrue(contains(arr, 3));
				assertTrue(contains(arr, 4));
				assertTrue(contains(arr, 5));
			// Adding and then removing 100, plus removing 3, leaves {1, 2, 4, 5}, size 4.
			set.add(100);
			set.removeValue(3);
			set.removeValue(100);
				assertEquals(5, arr.length);
				assertTrue(contains(arr, 1));
				assertTrue(contains(arr, 2));
				assertTrue(contains(arr, 3));
				assertTrue(contains(arr, 4));
				assertTrue(contains(arr, 5));
			assertFalse(set.isEmpty());
				assertEquals(4, set.size());

			assertTrue(set.forEach(new IntProcessor(){
				public boolean process(int i) {
					Assert.assertTrue(i == 1 || i == 2 || i == 4 || i == 5);
					return true;
				}}));
		}
		// From {1, 2, 4, 5}, only 2 and 4 appear in the argument. The duplicate 7 and the absent 0
		// change nothing, leaving size 2.
		set.retainAll(new int[]{2, 4, 7, 7, 0});
			assertFalse(set.isEmpty());
			assertEquals(2, set.size());
			assertTrue(set.forEach(new IntProcessor(){
				public boolean process(int i) {
					Assert.assertTrue(i == 2 || i == 4);
					return true;
				}}));
		// A repeated value in the argument still keeps just one element.
		set.retainAll(new int[]{2, 2});
			assertFalse(set.isEmpty());
			assertEquals(1, set.size());
			assertTrue(set.forEach(new IntProcessor(){
				public boolean process(int i) {
					Assert.assertTrue(i == 2);
					return true;
				}}));
		// Retaining nothing empties the set, and forEach then never calls the processor.
		set.retainAll(new int[]{});
			assertTrue(set.isEmpty());
			assertEquals(0, set.size());
			assertTrue(set.forEach(new IntProcessor(){
				public boolean process(int i) {Assert.fail("");return true;
				}}));
	}
	public void testIntIntMap() {
		final IntIntMap map = CCreator.newIntIntMap(10);
		// get returns a boxed Integer, which is null for a missing key.
		assertNull(map.get(100));
			assertFalse(map.containsKey(100));
		// A stored 0 must differ from an absent key, so get returns 0 and containsKey is true.
		map.put(100, 0);
			assertEquals(0, map.get(100).intValue());
			assertTrue(map.containsKey(100));
		map.put(100, 3);
			assertEquals(3, map.get(100).intValue());
		map.removeKey(100);
		assertNull(map.get(100));
			assertEquals(0, map.keys().length);
		map.put(1, 100);
			assertTrue(contains(map.keys(), 1));
		map.put(2, 200);
			assertTrue(contains(map.keys(), 1));
			assertTrue(contains(map.keys(), 2));
		// Inserts 900 keys, 100 through 999, into a map created with size 10, checking each key is
		// absent before the put and readable after it.
		for (int t=100; t<1000; t++) {
			assertNull(map.get(t));
				assertFalse(map.containsKey(t));
			map.put(t, t);
			assertEquals(t, (int)map.get(t));
		}
	}
	public void testIntByteMap() {
		final IntByteMap map = CCreator.newIntByteMap(10);
		assertNull(map.get(100));
		map.put(100, (byte)0);
			assertEquals(0, map.get(100).byteValue());
		map.put(100, (byte)3);
			assertEquals(3, map.get(100).byteValue());
		map.removeKey(100);
		assertNull(map.get(100));
		map.put(1, (byte)100);
		map.put(2, (byte)7);
		// Values stop at 119, so the byte cast never wraps past 127 and intValue equals t.
		for (int t=3; t<120; t++) {
			assertNull(map.get(t));
			map.put(t, (byte)t);
			assertEquals(t, map.get(t).intValue());
		}
	}
	public void testObjectIntMap() {
		final ObjectIntMap<String> map = CCreator.newObjectIntMap(10);
		assertNull(map.get("a"));
			assertFalse(map.containsKey("a"));
		map.put("a", 0);
			assertEquals(0, map.get("a").intValue());
			assertTrue(map.containsKey("a"));
		map.put("a", 3);
			assertEquals(3, map.get("a").intValue());
		map.removeKey("a");
		assertNull(map.get("a"));
		map.put("1", 100);
		map.put("2", 200);
		for (int t=3; t<10; t++) {
			assertNull(map.get(String.valueOf(t)));
				assertFalse(map.containsKey(String.valueOf(t)));
			map.put(String.valueOf(t), t);
			assertEquals(t, (int)map.get(String.valueOf(t)));
		}
		
		// Nine keys, "1" to "9", are present, so the visitor may run at most nine times and must
		// see only those.
		assertTrue(map.forEachKey(new ObjectProcessor<String>() {
			int index = 0;
			@Override public boolean process(String i) {
				Assert.assertTrue(index < 9);
				int v = Integer.parseInt(i);
				Assert.assertTrue(v>=1 && v < 10);
				index++;
				return true;
			}}));
		// A processor returning false must make forEachKey return false.
		assertFalse(map.forEachKey(new ObjectProcessor<String>(){
				@Override public boolean process(String i) {return false;}
		}));
		
		
		for (int t=1; t<10; t++) {
			map.removeKey(String.valueOf(t));
		}
		
		// After all nine keys are removed, the visitor must not run.
		assertTrue(map.forEachKey(new ObjectProcessor<String>() {
			@Override public boolean process(String i) {Assert.fail("");return true;
			}}));
	}
	public void testIntObjectMap() {
		final IntObjectMap<String> map = CCreator.newIntObjectMap(10);
		assertNull(map.get(1));
		  assertEquals(0, map.size());
		  assertTrue(map.isEmpty());
		map.put(1, "0");
		  assertEquals("0", map.get(1));
		  assertEquals(1, map.size());
		  assertFalse(map.isEmpty());
		// Overwriting key 1 replaces the value without changing the size.
		map.put(1, "1");
		  assertEquals("1", map.get(1));
		  assertEquals(1, map.size());
		  assertFalse(map.isEmpty());
		for (int t=2; t<10; t++) {
			assertNull(map.get(t));
			map.put(t, String.valueOf(t));
			assertEquals(String.valueOf(t), map.get(t));
		}
		assertEquals(9, map.size());
		// After clear, the same keys can be added again from scratch.
		map.clear();
		  assertNull(map.get(1));
		  assertEquals(0, map.size());
		  assertTrue(map.isEmpty());
		for (int t=1; t<10; t++) {
			assertNull(map.get(t));
			map.put(t, String.valueOf(t));
			assertEquals(String.valueOf(t), map.get(t));
		}
		assertEquals(9, map.size());
		
		// Both iterators report false when the processor stops early.
		assertFalse(map.forEachEntry(new IntObjectProcessor<String>(){@Override
			public boolean process(int key, String value) {return false;}}));
		assertFalse(map.forEachValue(new ObjectProcessor<String>(){
		                                	@Override public boolean process(String value) {return false;}}));
		// Each key k from 1 to 9 must carry the string form of k.
		assertTrue(map.forEachEntry(new IntObjectProcessor<String>(){@Override
			public boolean process(int key, String value) {
				Assert.assertTrue(key>=1 && key<=9);
				Assert.assertEquals(String.valueOf(key), value);
				return true;
			}}));
		assertTrue(map.forEachValue(new ObjectProcessor<String>(){
		                                	@Override public boolean process(String value) {
		                                		int key = Integer.parseInt(value);
		                                		Assert.assertTrue(key>=1 && key<=9);
		                                		return true;
		                                	}}));
		
		// keys is taken before removal and rechecked afterwards, so it must stay unaffected by
		// removeKey.
		final int[] keys = map.keys();
		assertEquals(9, keys.length);
		for (int t=1; t<=9; t++)
			assertTrue(contains(keys, t));
		for (int t=1; t<=9; t++) {
			map.removeKey(t);
			// Removing key t leaves 9 - t entries, for example 6 after removing 3.
			assertEquals(9-t, map.size());
		}
		  assertNull(map.get(1));
		  assertEquals(0, map.size());
		  assertTrue(map.isEmpty());
		assertEquals(9, keys.length);
		for (int t=1; t<=9; t++)
			assertTrue(contains(keys, t));
	}
	/**
	 * enhancement needed - test ALL methods
	 */
	public void testBooleanList() {
		// Only add, insert, isEmpty and size are checked; get and removal are not.
		final BooleanList list = CCreator.newBooleanList(100);
		assertTrue(list.isEmpty());
		assertEquals(0, list.size());
		list.add(false);
		assertFalse(list.isEmpty());
		assertEquals(1, list.size());
		list.insert(0, true);
		assertFalse(list.isEmpty());
		assertEquals(2, list.size());
	}
}
