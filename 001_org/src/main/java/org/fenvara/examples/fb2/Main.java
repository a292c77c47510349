/*
 * Builds an ontology of books and persons, then scans the directory named by the first argument
 * with FB2Scanner and turns each FB2 file it reports into a Book object. The anonymous processor
 * shares the class and property handles, captured as final locals of main, and links books to
 * Person objects, which it finds by last, first and middle name or creates. After the scan it
 * prints the book count and the scan time, exports the connection's worker to fb2.m2v1, and prints
 * the export time. The connection and session are closed in finally blocks, in reverse order of
 * opening.
 */
package org.fenvara.examples.fb2;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.fenvara.fast.adapter.FastSession;
import org.fenvara.model.Connection;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.Session;
import org.fenvara.model.TProperty;
import org.telnerio.exchange.MVX;

public class Main {
	public static void main(String[] args) throws Exception {
		Session session = new FastSession();
		try {
			
				Connection con = session.openConnection();
				try {
					Ontology ont = con.createOntology("http://fenvara.org/fb2");

					// Классы и свойства персоны.
					final OntClass bookClass = ont.createOntClass("Book");
					final OntClass personClass = ont.createOntClass("Person");
					// The last two arguments are the lower and upper number of values; 0 and 1
					// make each name part optional and single.
					final TProperty firstProp = ont.createTProperty("firstName", personClass, "http://telnerio.org/#string", 0, 1);
					final TProperty middleProp = ont.createTProperty("middleName", personClass, "http://telnerio.org/#string", 0, 1);
					final TProperty lastProp = ont.createTProperty("lastName", personClass, "http://telnerio.org/#string", 0, 1);
					// A null upper bound leaves the number of values open, so one person can hold
					// any number of books.
					final OProperty books = ont.createOProperty("book", personClass, bookClass, 0, null);
					
					// Обязательные свойства книги.
					final TProperty nameProp = ont.createTProperty("name", bookClass, "http://telnerio.org/#string", 1, 1);
					final TProperty pathProp = ont.createTProperty("path", bookClass, "http://telnerio.org/#string", 1, 1);
					
					// Свойства описания книги.
					final TProperty titleProp = ont.createTProperty("title", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty srcTitleProp = ont.createTProperty("srcTitle", bookClass, "http://telnerio.org/#string", 0, 1);
					final OProperty authorProp = ont.createOProperty("author", bookClass, personClass, 0, null);
					final OProperty srcAuthorProp = ont.createOProperty("srcAuthor", bookClass, personClass, 0, null);
					final TProperty genreProp = ont.createTProperty("genre", bookClass, "http://telnerio.org/#string", 0, null);
					final TProperty keywordsProp = ont.createTProperty("keywords", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty bookNameProp = ont.createTProperty("bookaName", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty publisherProp = ont.createTProperty("publisher", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty cityProp = ont.createTProperty("city", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty dateProp = ont.createTProperty("date", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty yearProp = ont.createTProperty("year", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty isbnProp = ont.createTProperty("isbn", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty annoProp = ont.createTProperty("annotation", bookClass, "http://telnerio.org/#string", 0, 1);
					final OProperty translatorProp = ont.createOProperty("translator", bookClass, personClass, 0, null);
					final TProperty langProp = ont.createTProperty("lang", bookClass, "http://telnerio.org/#string", 0, 1);
					final TProperty srcLangProp = ont.createTProperty("scrLang", bookClass, "http://telnerio.org/#string", 0, 1);
										
					// Маски отображения объектов классов.
					String mask = "{title}";
					bookClass.putAnnotation("http://fenvara.org/meta2#mask", mask);
					
					mask = "{lastName} {firstName} {middleName}";
					personClass.putAnnotation("http://fenvara.org/meta2#mask", mask);

					long t1 = System.currentTimeMillis();
					
					// The base directory is required: with no argument, args[0] throws
					// ArrayIndexOutOfBoundsException, and the finally blocks still close the
					// connection and session.
					final File baseDir = new File(args[0]);
					// The canonical form is kept so that process can cut this prefix off each
					// file's canonical path.
					final String baseDirPath = baseDir.getCanonicalPath();
					final FB2Scanner s = new FB2Scanner(baseDir, true);
					s.scan(new FB2Processor() {
						// Treats two nulls as equal, so a person stored without a middle name
						// matches an input with none.
						private boolean equals(String s1, String s2) {
							if (s1 == null) {
								return s2 == null;
							} else {
								return s1.equals(s2);
							}
						}
						
						// Ищет персону с совпадающими фамилией, именем и отчеством, иначе создаёт новую.
						private OntObject getPerson(String[] data, TProperty tprop, String value) {
							// data holds last, first and middle name at indexes 0 to 2. Candidates
							// come from owners of the given property value, or from every person
							// when tprop is null, and all three parts must match. Example:
							// {"Иванов", "Иван", null} searches the owners of lastName "Иванов"
							// and skips any who has a middle name.
							Collection<OntObject> persons;
							if (tprop == null) {
								persons = personClass.getAllOntObjects();
							} else {
								persons = tprop.getOwners(value);
							}
							for (OntObject person: persons) {
								if (!equals(data[0],  person.getTPropertyString(lastProp))) continue;
								if (!equals(data[1],  person.getTPropertyString(firstProp))) continue;
								if (!equals(data[2],  person.getTPropertyString(middleProp))) continue;
								return person;
							}
							// No match was found, so a person is created; null name parts are left
							// unset.
							OntObject ret = ont.createOntObject(personClass);
							addTValue(ret, lastProp, data[0]);
							addTValue(ret, firstProp, data[1]);
							addTValue(ret, middleProp, data[2]);
							return ret;
						}
						
						// The first non-null part narrows the search, preferring last name, then
						// first, then middle name; if all are null, every person is checked.
						private OntObject getPerson(String[] data) {
							if (data[0] != null) return getPerson(data, lastProp, data[0]);
							if (data[1] != null) return getPerson(data, firstProp, data[1]);
							if (data[2] != null) return getPerson(data, middleProp, data[2]);
							return getPerson(data, null, null);
						}
						
						private void addTValue(OntObject obj, TProperty tprop, String value) {
							if (value != null) obj.addTPropertyString(tprop, value);
						}

						@Override
						public void process(File file, String name, FB2 fb2) throws IOException {
							// Stores a path relative to the base directory with "/" separators.
							// Example: base "/data/lib" and file "/data/lib/sf/a.fb2" give
							// "/sf/a.fb2", and the leading slash is then dropped, leaving
							// "sf/a.fb2". A file outside the base keeps its full path.
							String filePath = file.getCanonicalPath();
							if (filePath.startsWith(baseDirPath)) {
								filePath = filePath.substring(baseDirPath.length());
							}
							filePath = filePath.replace(File.separator, "/");
							if (filePath.startsWith("/")) {
								filePath = filePath.substring(1);
							}
							OntObject book = ont.createOntObject(bookClass);
							book.addTPropertyString(nameProp, name);
							book.addTPropertyString(pathProp, filePath);

							addTValue(book, titleProp, fb2.getTitle());
							addTValue(book, srcTitleProp, fb2.getSrcTitle());

							// Translators and authors go through getPerson, so a person named in
							// several books becomes one shared object.
							for (String[] translator: fb2.getTranslators()) {
								book.addOPropertyValue(translatorProp, getPerson(translator));
							}

							for (String[] author: fb2.getAuthors()) {
								book.addOPropertyValue(authorProp, getPerson(author));
							}
							
							for (String[] author: fb2.getSrcAuthors()) {
								book.addOPropertyValue(srcAuthorProp, getPerson(author));
							}
							
							for (String genre: fb2.getGenres()) {
								book.addTPropertyString(genreProp, genre);
							}
							
							addTValue(book, keywordsProp, fb2.getKeywords());
							addTValue(book, bookNameProp, fb2.getBookName());
							addTValue(book, publisherProp, fb2.getPublisher());
							addTValue(book, cityProp, fb2.getCity());
							addTValue(book, yearProp, fb2.getYear());
							addTValue(book, dateProp, fb2.getDate());
							addTValue(book, isbnProp, fb2.getISBN());
							addTValue(book, annoProp, fb2.getAnno());
							addTValue(book, langProp, fb2.getLang());
							addTValue(book, srcLangProp, fb2.getSrcLang());

							// Each author is looked up again by the same names, so the reverse
							// book link goes onto the person matched or created in the author loop
							// above.
							for (String[] author: fb2.getAuthors()) {
								OntObject person = getPerson(author);
								person.addOPropertyValue(books, book);
							}
						}
					});
					// t1 to t2 covers only building the schema and the scan; the export is timed
					// separately from t2 to t3.
					long t2 = System.currentTimeMillis();
					System.out.println("Loaded " + bookClass.getOntObjects().size() + " books. " + (t2 - t1) + " ms.");
					// The file is written relative to the working directory, while the connection
					// is still open.
					MVX.exportFile(new File("fb2.m2v1"), con.getWorker());
					long t3 = System.currentTimeMillis();
					System.out.println("Exported. " + (t3 - t2) + " ms.");
				} finally {
					con.close();
				}
		} finally {
			session.close();
		}
	}
}
