/*
 * Checks the rules of the Libretto language by running program text with q, which evaluates it in
 * one QContext and worker on a fresh StorageBox and returns the last statement's values as
 * strings. Before each test, setUp declares Person, its subclass Student and three objects.
 * Definitions, prefixes and data changed by one q call stay visible to later calls in the same
 * test. error runs a program that must fail and returns its message, which tests match by prefix
 * or substring. The last tests skip BoxWorker and drive a Handler with a LocalContext directly, to
 * check loading, error messages and exceptions thrown by a host built-in.
 */
package org.telnerio.libretto;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.telnerio.box.Box;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.query.QContext;
import org.telnerio.box.query.Query;
import org.telnerio.libretto.function.LibrettoFunction;
import org.telnerio.storage.StorageBox;

import play.mvc.results.RenderText;

/**
 * The rules of the Libretto language, run on a StorageBox.
 */
public class LanguageTest {

	private Box box;
	private BoxWorker w;
	private QContext ctx;

	@Before
	public void setUp() {
		box = new StorageBox();
		w = box.work();
		ctx = new QContext();
		// prefix . t makes t the default ontology for bare names; bob's friends are joe, then ann,
		// the order that the indexing and add-values checks rely on.
		q("ontology t \"http://test/\"; prefix . t; class Person(name v:string, age v:int, friend Person);"
			+ " class Student extends Person; Person &joe {name = \"Joe\"; age = 42};"
			+ " Person &ann {name = \"Ann\"; age = 30}; Student &bob {name = \"Bob\"; friend = &joe; friend += &ann};");
	}

	@After
	public void tearDown() {
		w.close();
		box.close();
	}

	private List<String> q(String program) {
		return w.qStrings(ctx, program);
	}

	/**
	 * assertThrows fails the test when the program runs without error.
	 */
	private String error(String program) {
		return assertThrows(RuntimeException.class, () -> q(program)).getMessage();
	}

	@Test
	public void pathsAndPredicates() {
		assertEquals(asList("Joe", "Ann"), q("&bob/friend/name;"));
		// ~friend walks the property backwards, to objects whose friend is ann; only bob has her.
		assertEquals(asList("Bob"), q("&ann/~friend/name;"));
		assertEquals(asList("Bob"), q("Person[friend/name == \"Ann\"]/name;"));
		assertEquals(asList("Ann"), q("Person[name = \"Ann\" and age < 40]/name;"));
		// Indexes start at 0, so friend[1] is bob's second friend, ann.
		assertEquals(asList("Ann"), q("&bob/friend[1]/name;"));
		// << . >> sorts by each value itself.
		assertEquals(asList("Ann", "Bob", "Joe"), q("Person/name << . >>;"));
		// The arithmetic applies to each item of the sequence.
		assertEquals(asList("11", "12", "13"), q("(1,2,3) + 10;"));
		// By precedence, 2*3 + 4*5 = 26; 10-5-2 = 3, worked from the left; and not covers 1 == 2,
		// which is false, so it gives true.
		assertEquals(asList("26", "3", "true"), q("(2 * 3 + 4 * 5, 10 - 5 - 2, not 1 == 2);"));
		// $_i is the 0-based position of the current item, giving 10+0 and 20+1.
		assertEquals(asList("10", "21"), q("(10,20)/{. + $_i};"));
	}

	@Test
	public void objectPropertyWithoutRangeDeclaredAgain() {
		// Declaring the same class and untyped property twice is accepted, and the program's value
		// is the 1.
		assertEquals(asList("1"), q("class Pet(owner); class Pet(owner); 1;"));
	}

	@Test
	public void colonNameIsAPropertyWhereAVariableHasItsName() {
		// :name is the property, even inside a function whose parameter is called name.
		assertEquals(asList("Joe"), q("def f(name) { &joe/:name }; f(1);"));
	}

	@Test
	public void pathFromTheWholeInput() {
		// .. is the whole input, so ..[0] is 1 and the predicate keeps 2 and 3.
		assertEquals(asList("2", "3"), q("(1,2,3)[. > ..[0]];"));
		// The generator yields 4 once for the whole input, not once per item.
		assertEquals(asList("4"), q("gen first() {yield ..[0]}; (4,5,6)/first();"));
	}

	@Test
	public void wholeInputPredicateThatKeepsNothing() {
		// The whole input has three persons, so no item passes a count of two.
		assertEquals(asList(), q("Person[.. / v:count() == 2]/name;"));
	}

	@Test
	public void objectInASet() {
		assertEquals(asList("Joe", "Bob"), q("Person[. in (&joe, &bob)]/name;"));
	}

	@Test
	public void sortManyObjectsWithEqualKeys() {
		// The 300 map objects fall into two keys, 0 and 1, and the count after sorting is still
		// 300.
		assertEquals(asList("300"), q("v:enum(1,300)/&{@k = . mod 2} << @k >>/v:count();"));
	}

	/**
	 * The timeout turns a never-ending loop into a test failure.
	 */
	@Test(timeout = 10000)
	public void zeroChunkLengthAndStepAreRefused() {
		assertTrue(error("(1,2)/v:split-sequence(0);").startsWith("The argument must be a positive integer"));
		assertTrue(error("v:enum(1,3,0);").startsWith("The step of enum must not be zero"));
	}

	@Test
	public void functionsAndOverloads() {
		assertEquals(asList("42"), q("def f(x) {$x * 2}; f(21);"));
		// The overload is chosen by the argument's type.
		assertEquals(asList("int", "string"), q("def g(x v:int) {\"int\"}; def g(x v:string) {\"string\"}; (g(1), g(\"a\"));"));
		// bob is a Student and takes the Student definition; joe takes the Person one.
		assertEquals(asList("student", "person"), q("def Person kind() {\"person\"}; def Student kind() {\"student\"}; (&bob, &joe)/kind();"));
		// Both h definitions accept two ints equally well, so the call is refused.
		assertTrue(error("def h(x v:int, y) {1}; def h(x, y v:int) {2}; h(1, 1);").startsWith("Ambiguous definitions"));
		// g comes from earlier in this test through the shared context; 1.5 fits neither of its
		// parameter types, so g of arity 1 is not found.
		assertTrue(error("g(1.5);").startsWith("Function not found http://test/#g/1"));
		// The new Person is made in t, with positional values for name, age and friend in declared
		// order, so its friend is joe.
		assertEquals(asList("Joe"), q("Person(%t:*, \"Zed\", 7, &joe)/friend/name;"));
	}

	@Test
	public void classBuiltInsTakeAClass() {
		// Student is Person's only subclass, and bob is its only direct object.
		assertEquals(asList("Bob"), q("%Person/v:subclasses()/v:objects-direct()/name;"));
		// Once the likes property exists in t, joe can hold it.
		assertEquals(asList("Bob"), q("%t:*/v:new-oprop(\"likes\", %Person, %Student); &joe {likes = &bob}; &joe/likes/name;"));
		// Removing Student from bob leaves that class without objects.
		assertEquals(asList(), q("&bob/v:remove-object-class(%Student); Student/name;"));
	}

	@Test
	public void textBuiltInsTakeAProperty() throws Exception {
		File f = File.createTempFile("txt", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), "text".getBytes(StandardCharsets.UTF_8));
		// The file's text becomes joe's name.
		assertEquals(asList("text"), q("&joe/v:txt-set(%name, 0, \"" + f + "\"); &joe/name;"));
	}

	@Test
	public void renamedOntologyKeepsItsPrefix() {
		// After the ontology is renamed, the prefix o2 still reaches z.
		q("ontology o2 \"http://o2/\"; Person &o2:z {name = \"Z\"}; %o2:*/v:rename(\"http://o3/\");");
		assertEquals(asList("Z"), q("&o2:z/name;"));
	}

	@Test
	public void deletingAnOntologyWithoutPrefixKeepsTheDefaultPrefix() {
		q("require x \"http://xml.telnerio.org/\"; x:set-heap(\"http://h/\"); x:set-heap(\"http://test/\"); \"http://h/\"/v:to-ontology()/v:delete();");
		assertEquals(asList("Joe"), q("&joe/name;"));
	}

	@Test
	public void iteratorOverObjects() {
		// Each v:next call on the same iterator gives the next item.
		assertEquals(asList("Joe", "Ann"), q("$it = v:iter((&joe, &ann)); (v:next($it), v:next($it))/name;"));
	}

	@Test
	public void printAnObject() {
		// v:print passes its object on, so the path continues to name.
		assertEquals(asList("Joe"), q("&joe/v:print()/name;"));
	}

	@Test
	public void escapedTemplateKeepsLeadingSpaces() {
		// The template's leading space is kept in the result.
		assertEquals(asList(" [a]"), q("def e(s) {$s}; \"a\"/v:eval(\" [{.}]\", \"e\");"));
	}

	@Test
	public void evalWithQuotedArgumentsPassesTheContext() {
		// %k^1 names k with arity 1; evaluated with bob as context, the Person definition is
		// found, and its quoted argument gives "!".
		assertEquals(asList("!"), q("def Person k(x) {$x}; &bob/v:eval(%k^1, _{(\"!\")});"));
	}

	@Test
	public void emptyTemplateGivesNothing() {
		// An empty template adds no value, so only 1 is returned.
		assertEquals(asList("1"), q("$t = \"\"; ($t!, 1);"));
	}

	@Test
	public void templateStartingAPathTakesEachValue() {
		// A template at the start of a path is evaluated once per input, here with 1 and then 2.
		assertEquals(asList("n1", "n2"), q("(1, 2)/{\"n\"{.}\"!/.};"));
	}

	@Test
	public void prefixedClassDeclaration() {
		// This context has none of setUp's prefixes, so the program declares a itself.
		QContext bare = new QContext();
		assertEquals(asList("one"), w.qStrings(bare, "ontology a \"http://x.example/\"; class a:K(a:p v:string);"
			+ " a:K &a:k1 {a:p = \"one\"}; a:K/a:p;"));
		// a is declared again in ctx, and the constructor puts "two" into a:p.
		assertEquals(asList("two"), q("ontology a \"http://x.example/\"; class a:K(a:p v:string); a:K(%a:*, \"two\")/a:p;"));
	}

	@Test
	public void generators() {
		assertEquals(asList("1", "2"), q("gen g() { yield 1; yield 2 }; g();"));
		// 1 and 2 pass the guard . < 3 and yield 10 and 20; 3 and 4 take the unguarded run --> run
		// transition and yield nothing.
		assertEquals(asList("10", "20"), q("gen s() {start --> run same; run . < 3 --> run, yield . * 10; run --> run}; (1,2,3,4)/s();"));
	}

	@Test
	public void breakAndReturn() {
		// return leaves the function with "pos"; -1 takes the else branch.
		assertEquals(asList("pos", "other"), q("def r(x) { if ($x > 0) return \"pos\" else \"other\" }; (r(1), r(-1));"));
		// break at 3 ends the path, keeping only the items before it.
		assertEquals(asList("1", "2"), q("(1,2,3,4)/{if (. > 2) break else .};"));
		// v:label runs the first block; the rollback to k hands control to the second block, whose
		// value gets "!" joined on.
		assertEquals(asList("caught!"), q("def f(x) { v:label(\"k\", _{v:rollback(\"k\")}, _{\"caught\"}) ++ $x }; f(\"!\");"));
		// a rollback inside a user-defined function reaches the label
		assertEquals(asList("caught!"), q("def g(y) { v:rollback(\"k\") }; def h(x) { v:label(\"k\", _{g(1)}, _{\"caught\"}) ++ $x }; h(\"!\");"));
	}

	@Test
	public void rollbackInAGeneratorReachesTheLabel() {
		// A rollback after a yield, or inside a transition's yield, is still caught.
		assertEquals(asList("caught!"), q("gen g() { yield 1; v:rollback(\"k\") }; def h(x) { v:label(\"k\", _{g()}, _{\"caught\"}) ++ $x }; h(\"!\");"));
		assertEquals(asList("caught!"), q("gen a() {start --> run, yield v:rollback(\"k\")}; def h(x) { v:label(\"k\", _{(1,2)/a()}, _{\"caught\"}) ++ $x }; h(\"!\");"));
	}

	@Test
	public void breakOutOfAFunctionKeepsTheCallersVariables() {
		// f breaks at 2, so $r is 1, and g still has its own $y.
		assertEquals(asList("1", "!"), q("def f(x) { if ($x > 1) break else $x }; def g(y) { $r = (1,2,3)/f(.); ($r, $y) }; g(\"!\");"));
	}

	@Test
	public void evalOfAFunctionEntity() {
		// %f^1 names f with arity 1, and 3 is passed as x, giving 6.
		assertEquals(asList("6"), q("def f(x) {$x * 2}; 1/v:eval(%f^1, 3);"));
	}

	@Test
	public void breakOutOfAnEvalKeepsTheCallersVariables() {
		assertEquals(asList("1", "!"), q("def g(y) { $r = (1,2,3)/v:eval(_{if (. > 1) break else .}); ($r, $y) }; g(\"!\");"));
	}

	@Test
	public void modifiers() {
		// = replaces the values and += appends, giving 43, then 44.
		assertEquals(asList("43", "44"), q("&joe {age = 43; age += 44}; &joe/age;"));
		// .= puts 41 in front and the predicate replaces 43 with 50, giving 41, 50, 44.
		assertEquals(asList("41", "50", "44"), q("&joe {age .= 41; age[. == 43] = 50}; &joe/age;"));
		// age -- removes every value.
		assertEquals(asList(), q("&joe {age --}; &joe/age;"));
		// ann moves to o2, so bob's friends, joe and ann, report two ontologies.
		assertEquals(asList("http://test/", "http://o2/"), q("ontology o2 \"http://o2/\"; &ann/v:move-all(%o2:*); &bob/friend/v:ontology();"));
		// Inserted at position 0, joe and bob come before the existing joe and ann.
		assertEquals(asList("Joe", "Bob", "Joe", "Ann"), q("&bob/v:add-values(%friend, (&joe, &bob), 0); &bob/friend/name;"));
		// move-all: objects that refer to each other are all moved, the old ones deleted, and both of bob's links follow
		assertEquals(asList("http://o3/", "http://test/", "http://o3/", "http://o2/", "http://o3/"), q("ontology o3 \"http://o3/\"; Person &pat {friend = &joe};"
			+ " &joe {friend = &pat}; &pat/v:move-all(%o3:*); (&bob/friend/v:ontology(), Person[name == \"Joe\"]/v:ontology());"));
	}

	@Test
	public void toJsonOfObjectsThatReferToEachOther() {
		// x and y refer to each other. y is written inside x, and its next is given as x's name
		// instead of being written again; the JSON escapes the slashes.
		assertEquals(asList("{\"http:\\/\\/test\\/#next\":{\"http:\\/\\/test\\/#next\":\"http:\\/\\/test\\/#x\"}}"),
			q("class Link(next Link); Link &x; Link &y {next = &x}; &x {next = &y}; &x/v:to-json();"));
	}

	@Test
	public void propertyOutsideItsDomainIsAnError() {
		// name's domain is Person, and Dog is not under it.
		assertTrue(error("class Dog(bark v:string); Dog &rex; &rex {name = \"Rex\"};").contains("is not in the domain of"));
	}

	@Test
	public void maps() {
		assertEquals(asList("x"), q("&{@a = 1; @b = \"x\"}/@b;"));
		// The predicate tests the map's key b.
		assertEquals(asList("1"), q("$m = &{@a = 1; @b = \"x\"}; $m[b = \"x\"]/@a;"));
		assertEquals(asList("Ann"), q("&{@who = &ann}/@who/name;"));
		assertEquals(asList("Ann"), q("&{@who = &ann}/v:get-key-value(\"who\")/name;"));
		// Each owner comes as a map whose @o is the owning object, here bob, who holds ann as a
		// friend.
		assertEquals(asList("Bob"), q("&ann/v:owners()/@o/name;"));
	}

	@Test
	public void deletingAKeyTheMapLacks() {
		// Deleting a key the map lacks leaves the rest, a = 1, in place.
		assertEquals(asList("1"), q("$m = &{@a = 1}; $m {@b --}; $m/@a;"));
	}

	@Test
	public void xmlLanguage() {
		q("xml::! <q>x</q> !;"); // the embedded language, woken before the require, needs all of the XML ontology too
		q("require x \"http://xml.telnerio.org/\"; $d = \"<r><b k='v'>t1</b><b>t2</b></r>\"/x:read-xml();");
		assertEquals(asList("t1", "t2"), q("\"<r><b k='v'>t1</b><b>t2</b></r>\"/x:read-xml()/x:e(\"b\")/x:t();"));
		assertEquals(asList("t1"), q("\"<r><b k='v'>t1</b><b>t2</b></r>\"/x:read-xml()/x:xpath(\"/r/b[@k='v']\")/x:t();"));
		// A second k attribute replaces the first, so only k="2" is written.
		assertEquals(asList("<p k=\"2\">hi</p>"), q("$e = x:elem(\"p\"); $e/x:add(x:attr(\"k\", \"1\")); $e/x:add(x:attr(\"k\", \"2\"));"
			+ " $e/x:add(\"hi\"); $e/x:write-xml();"));
		// Documents made after set-heap belong to the ontology it names.
		assertEquals(asList("http://heap2/"), q("x:set-heap(\"http://heap2/\"); x:doc()/v:ontology();"));
		// |...| splices values: $n gives the element name and the text q, and 2*3 gives the 6 in
		// x6.
		assertEquals(asList("<q  a=\"x6\"><i >x</i>q</q>"), q("$n = \"q\"; xml::! <|$n| a=\"x|2*3|\"><i>x</i>|$n|</> !/x:to-xml();"));
		// A non-string context value is refused, and the message names read-xml with arity 0.
		assertTrue(error("5/x:read-xml();").startsWith("The context value must be a string in read-xml/0"));
	}

	@Test
	public void elementAddedToANewDocumentIsItsRoot() {
		// With no root yet, the added element becomes the root, so the document's text is hi.
		assertEquals(asList("hi"), q("require x \"http://xml.telnerio.org/\"; $d = x:doc(); $d/x:add(x:elem(\"r\")/x:add(\"hi\")); $d/x:t();"));
	}

	@Test
	public void documentAddedToAnElementGivesItsRoot() {
		// Adding a document adds its root element, and the leading comment is not written.
		assertEquals(asList("<p><a>1</a></p>"), q("require x \"http://xml.telnerio.org/\"; x:elem(\"p\")/x:add(\"<!-- c --><a>1</a>\"/x:read-xml())/x:write-xml();"));
	}

	@Test
	public void xmlCodeWithAnEscapedQuote() {
		// The quote spliced from the string is written as &quot;, and the | inside the string is
		// kept.
		assertEquals(asList("<q >a&quot;|b</q>"), q("require x \"http://xml.telnerio.org/\"; xml::! <q>|\"a\\\"|b\"|</q> !/x:to-xml();"));
	}

	@Test
	public void xmlCodeValueBeforeASpace() {
		assertEquals(asList("<q  a=\"v\">x</q>"), q("require x \"http://xml.telnerio.org/\"; xml::! <q a=|\"v\"| >x</q> !/x:to-xml();"));
	}

	@Test
	public void xmlLiteralPrefixesAndZwnj() {
		assertEquals(asList("a"), q("require x \"http://xml.telnerio.org/\"; <h:p k=\"1\">a</h:p>/x:t();"));
		// &zwnj; gives the character U+200C.
		assertEquals(asList("true"), q("require x \"http://xml.telnerio.org/\"; <p>&zwnj;</p>/x:t() == \"\\u200c\";"));
	}

	@Test
	public void xmlLiteralEntityBeyondTheBmp() {
		// An entity beyond the BMP gives a surrogate pair in the Java string.
		assertEquals(asList("\uD835\uDD04"), q("require x \"http://xml.telnerio.org/\"; <p>&Afr;</p>/x:t();"));
	}

	@Test
	public void datesUseTheContextTimeZone() {
		TimeZone jvm = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // a JVM zone other than the context's
		try {
			// 19800000 ms is 5 h 30 min; the zone is added with that offset and made the context's
			// default.
			q("v:date-add-timezone(\"Asia/Kolkata\", 19800000); v:date-set-default-timezone(\"Asia/Kolkata\");");
			// The fields are read in the context zone, so the hour is 0 and the minute 30, even
			// though the JVM zone is UTC.
			assertEquals(asList("2020", "1", "1", "1", "4", "0", "30", "45", "2020-01-01 00:30"), q("$d = \"2020-01-01 00:30:45\"/v:to-date();"
				+ " ($d/v:date-year(), $d/v:date-month(), $d/v:date-day-month(), $d/v:date-day-year(), $d/v:date-day-week(),"
				+ " $d/v:date-hours(), $d/v:date-minutes(), $d/v:date-seconds(), $d/v:date-format(\"yyyy-MM-dd HH:mm\"));"));
			// a date value is stored in a v:date property as it is
			assertEquals(asList("30"), q("class Ev(day v:date); Ev &e {day = \"2020-01-01 00:30:45\"/v:to-date()}; &e/day/v:to-date()/v:date-minutes();"));
		} finally {
			// This restores the JVM's zone so later tests are not affected.
			TimeZone.setDefault(jvm);
		}
	}

	/** Offsets run to +14:00, as a stored date carries them (New Zealand's summer is +1300). */
	@Test
	public void dateOffsetsBeyondTwelveHours() {
		// 12:00 at +13:00 is 23:00 of the previous day at offset zero, which is the expected text.
		assertEquals(asList("2020-01-09 23:00"), q("\"2020-01-10T12:00+1300\"/v:to-date()/v:date-format(\"yyyy-MM-dd HH:mm\");"));
	}

	@Test
	public void codesStringSkipsNonIntegers() {
		// "x" is skipped, so 97 and 98 make two characters.
		assertEquals(asList("2"), q("(97, \"x\", 98)/v:codes-string()/v:length();"));
	}

	@Test
	public void multilineStrings() {
		// The inner quote is kept, and \t becomes a tab.
		assertEquals(asList("a\"\tb"), q("\"\"\"a\"\\tb\"\"\";"));
		// The rest of the first line after the opening quotes is dropped, and each remaining line
		// loses two leading spaces, giving "  a" and a line break.
		assertEquals(asList("  a\n"), q("\"\"\"  \n    a\n  \"\"\";"));
	}

	@Test(timeout = 10000)
	public void matchAllPassesEmptyMatches() {
		// On a1b, \d? matches empty at 0, "1" at 1, and empty at 2 and at the end, so four values
		// are joined.
		assertEquals(asList(",1,,"), q("\"a1b\"/v:match-all(\"\\\\d?\", \"\")/v:join(\",\");"));
	}

	@Test
	public void groupAboveNine() {
		// Group numbers above 9 are read whole: 10 is j, not group 1 followed by 0.
		assertEquals(asList("j"), q("\"abcdefghijk\"/v:match(\"(a)(b)(c)(d)(e)(f)(g)(h)(i)(j)(k)\", \"\")/v:group(10);"));
	}

	@Test
	public void javaAndAddedFunctions() {
		assertEquals(asList("3"), q("\"abc\"/java:call(\"length\");"));
		// The constructor takes source, property name, old value and new value, so java:map gives
		// propertyName p.
		assertEquals(asList("p"), q("\"java.beans.PropertyChangeEvent\"/java:new((\"s\", \"p\", \"a\", \"b\"))/java:map()/@propertyName;"));
		assertEquals(asList("no"), q("if (\"abc\"/java:call(\"isEmpty\")) \"yes\" else \"no\";"));
		// A static method is called on a class named by a string; the empty map's size is 0.
		assertEquals(asList("0"), q("\"java.util.Collections\"/java:call(\"emptyMap\")/java:call(\"size\");"));
		// v:add-function declares the function from source text, and it can be called at once.
		assertEquals(asList("8"), q("v:add-function(\"def dbl(x) {$x * 2};\"); dbl(4);"));
	}

	@Test
	public void javaMapOfAnObjectOfAHiddenClass() {
		// Map.entry returns an object of a non-public class, and java:map still reads its key.
		assertEquals(asList("k"), q("\"java.util.Map\"/java:call(\"entry\", (\"k\", \"v\"))/java:map()/@key;"));
	}

	@Test
	public void errorsNameTheirPositionAndFunction() {
		assertEquals("The lack of arguments in predicate ([2:6])", error("1;\n2 + ;"));
		// The message traces the built-in, then the user function f that called it, each with its
		// position.
		assertEquals("boom in builtin function http://telnerio.org/#error/1 [1:19] in user-defined function http://test/#f/0 ([1:51])",
			error("def f() { v:error(\"boom\") }; def g() { f() }; g();"));
		QContext bare = new QContext();
		Query ann = bare.createQuery("?/v:owners-props();");
		ann.setObject(0, "http://test/#ann");
		assertTrue(assertThrows(RuntimeException.class, () -> w.qStrings(bare, ann)).getMessage().startsWith("Ontology with prefix"));
		Handler h = new Handler();
		LocalContext lc = new LocalContext(h, w);
		// Each failed load's message starts with the function, its arity and the path given.
		for (int i = 0; i < 2; i++) // a failed load leaves no false loop behind
			assertTrue(assertThrows(RuntimeException.class, () -> h.execute(lc, "v:load(\"/no/such.ltt\");")).getMessage().startsWith("load/1(/no/such.ltt)"));
	}

	@Test
	public void loadDeclaresAFunctionBeforeAnyRun() {
		Handler h = new Handler();
		LocalContext lc = new LocalContext(h, w);
		// load declares dbl, and a later execute in the same LocalContext finds it.
		h.load(lc, "ontology . \"http://p/\"; def dbl(x) {$x * 2};");
		assertEquals("[(8)]", h.execute(lc, "dbl(4);").toString());
	}

	@Test
	public void hostResultsPassThrough() {
		Handler h = new Handler();
		// This adds a built-in, render, called below as v:render, that always throws RenderText.
		h.addBuiltin(new LibrettoFunction("render", 0, T.STATIC, "http://telnerio.org/", null) {
			@Override
			public Object call(LocalContext lc) {
				throw new RenderText("page");
			}
		});
		LocalContext lc = new LocalContext(h, w);
		// The exception comes out unwrapped from a direct call, from a user function and from a
		// generator.
		assertThrows(RenderText.class, () -> h.execute(lc, "v:render();"));
		assertThrows(RenderText.class, () -> h.execute(lc, "ontology . \"http://p/\"; def show() { v:render() }; show();"));
		assertThrows(RenderText.class, () -> h.execute(lc, "ontology . \"http://p/\"; gen g() { yield v:render() }; g();"));
	}
}
