package org.telnerio.libretto;

import com.teacode.exception.ExUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.fenvara.model.NamedEntity;
import org.fenvara.model.Ontology;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.box2model.BoxConnection;
import org.telnerio.exchange.MVX;
import org.telnerio.libretto.adapter.NamedEntityId;
import org.telnerio.libretto.adapter.OntologyId;
import org.telnerio.libretto.collection.OntCollection;
import org.telnerio.libretto.debug.Debug;
import org.telnerio.libretto.function.BaseFuncs;
import org.telnerio.libretto.function.DateFuncs;
import org.telnerio.libretto.function.JavaFuncs;
import org.telnerio.libretto.function.LibrettoFunction;
import org.telnerio.libretto.function.ModelFuncs;
import org.telnerio.libretto.function.StringFuncs;
import org.telnerio.libretto.function.XMLFuncs;
import org.telnerio.libretto.getchar.CharStream;
import org.telnerio.libretto.helper.Helper;
import org.telnerio.libretto.metalang.EmbeddedLanguage;
import org.telnerio.libretto.metalang.xml.XmlEL;
import org.telnerio.libretto.parser.Box2Libretto;
import org.telnerio.libretto.parser.FunctionTable;
import org.telnerio.libretto.parser.LQuery;
import org.telnerio.libretto.parser.Parser;
import org.telnerio.libretto.parser.Sequence;
import org.telnerio.libretto.parser.Token;
import org.telnerio.libretto.parser.TokenType;
import org.telnerio.libretto.parser.sql.SQLParser;
import org.telnerio.play.libretto.PlayFuncs;


/**
 * A class that handles interaction with Libretto.
 * 
 */

public class Handler{

    /** Debugging flag */
    public static boolean DEBUG = false;

    /** Make all objects have propsetter, functions, etc. */
    public static boolean ALL_DEFAULT = false;
    
    static long count = 0;

    public static void check() {
        count++;
    }

    PrintWriter printer = new PrintWriter(System.out);

    private Map<String, String> mapping = new HashMap<String, String>();

    private final FunctionTable functions;

    /**
     * The default zone is UTC with a zero offset.
     */
    public TimeZone defaultTZ = new SimpleTimeZone(0, "UTC");

    public final Map<String, TimeZone> timeZones = new HashMap<String, TimeZone>();

    public boolean onlynamespaces = false;

    public int specialVarsBase;

    public int specialVarsNumber;

    public int indexVarNumber;

    public int matchVarNumber;

    public int thisVarNumber;

    public int prevVarNumber;

    public int localVar;

    public StringBuilder progtext;

    public Boolean stop = false;
    
    public LibrettoEnv librettoEnv = new LibrettoEnv();

    /** The embedded languages; each local context made on this handler registers them. */
    private final List<EmbeddedLanguage> langs = new ArrayList<EmbeddedLanguage>();

    /**
     * BaseFuncs is registered first, then the other function groups.
     */
    public Handler() {
        functions = new FunctionTable();
        new BaseFuncs().init(functions);

        ModelFuncs.init(functions);
        DateFuncs.init(functions);
        StringFuncs.init(functions);
        XMLFuncs.init(functions);
        JavaFuncs.init(functions);
        langs.add(new XmlEL(this, null));

        // Initialize Play! Libretto functions, if Play! is present.
        try {
            // Play functions are registered only when the class play.Play can be loaded. Otherwise
            // that group is silently skipped.
            Class.forName("play.Play");
            PlayFuncs.init(functions);
        } catch (ClassNotFoundException e) {
            // Play! is not in the classpath. Skip special functions
        }

        // Default prefixes. setNewMapping restores only v and map, not java.
        mapping.put("v", "http://telnerio.org/");
        mapping.put("map", "http://telnerio.org/map");
        mapping.put("java","http://java.telnerio.org/");

    }

    public Handler(final Handler base) {
        // The mapping entries are copied into this handler's own map, so later prefix changes in
        // either handler do not affect the other.
        functions = new FunctionTable(base.functions);
        mapping.putAll(base.mapping);
        langs.addAll(base.langs);
    }

    public final Map<String, String> getMapping() {
        return mapping;
    }

    /** Find all the prefixes of old ontology and point them to new ontology. */ 
    public final void replaceMappedOntology(String oldOntology, String newOntology) {
        // Equal URIs return early, so remapping a URI onto itself is a no-op.
        if (oldOntology.equals(newOntology)) {
            return; // this is not erroneous in itself, but it replacement won't make sense
        }
        // Matching prefixes are collected before any put, so the loop does not iterate the live
        // entry set while it writes to the map.
        List<String> prefixes = getPrefixesByURI(oldOntology);
        for(String prefix : prefixes) {
            mapping.put(prefix, newOntology);
        }
    }

    /** Replace the normal Libretto mapping with a fresh one (only containing v and map).
     * @return the old mapping
     */
    public final Map<String, String> setNewMapping() {
        // The previous map is returned so the caller can put it back later with setMapping.
        Map<String, String> m = mapping;
        mapping = new HashMap<String, String>();
        mapping.put("v", "http://telnerio.org/");
        mapping.put("map", "http://telnerio.org/map");
        return m;
    }

    public void setMapping(final Map<String, String> m) {
        // The given map itself is installed, not a copy. Later putUriInMap calls write into the
        // caller's map.
        mapping = m;
    }

    public FunctionTable getFunctions() {
        return functions;
    }

    /**
     * Adds prefix specified to the mapping specified
     * 
     * @param pr is the prefix
     * @param uri is the url to which prefix points
     */
    public synchronized void putUriInMap(final String pr, final String uri) {
        getMapping().put(pr, uri);
    }

    /**
     * Returns the ontology uri, to which specified prefix points
     * 
     * @param pr is the prefix
     * @return the uri for the prefix
     */
    public synchronized String getUriByPrefix(String pr) {
        // A null prefix is treated as the empty, default prefix.
        if (pr == null) {
            pr = "";
        }
        String uri = getMapping().get(pr);
        // An unmapped prefix always throws rather than returning null.
        if (uri == null) {
            if (pr.isEmpty()) {
                throw new RuntimeException(
                    "Failed to find the default ontology");
            } else {
                throw new RuntimeException(
                    "Failed to find ontology with prefix '" + pr + "'");
            }
        }
        return uri;
    }

    /**
     * Same as getUriByPrefix(pr), with the place of the lookup added to the error message.
     *
     * @param where names the construct that needs the prefix
     */
    public String getUriByPrefix(final String pr, final String where) {
        try {
            return getUriByPrefix(pr);
        } catch (RuntimeException e) {
            throw new RuntimeException(where.isEmpty() ? e.getMessage() : e.getMessage() + " in " + where);
        }
    }

    public Collection<EmbeddedLanguage> getLangs() {
        return langs;
    }

    /**
     * Returns the first prefix, found on the specified URI
     * 
     * @param uri is the uri, for which prefix is to be found
     * @return the found prefix
     */
    public synchronized String getPrefixByURI(final String uri) {
        // With several prefixes on one URI, which one is returned depends on HashMap iteration
        // order.
        for (Map.Entry<String, String> entry : getMapping().entrySet()) {
            if (entry.getValue().equals(uri)) {
                return entry.getKey();
            }
        }
        // Null means no prefix maps to this URI.
        return null;
    }

    /**
     * Returns all prefixes, found on the specified URI
     * 
     * @param uri is the URI for which prefixes are to be found
     * @return the found prefixes list
     */
    public synchronized List<String> getPrefixesByURI(final String uri) {
        List<String> ret = new ArrayList<String>();
        for (Map.Entry<String, String> entry : mapping.entrySet()) {
            if (entry.getValue().equals(uri)) {
                ret.add(entry.getKey());
            }
        }
        return ret;
    }

    /**
     * Executes the specified query. The convenience version.
     * 
     * @param query is a Libretto program
     * @return the results of the queries in the program
     */
    public final Collection<Collection> execute(final LocalContext lc, final String query) {
        if (query == null) {
            throw new IllegalArgumentException(
                "The input query is null in execute(String)");
        }
        return execute(lc, new StringReader(query));
    }

    public final Collection<Collection> executeOld(final LocalContext lc, final String query) {
        if (query == null) {
            throw new IllegalArgumentException(
                "The input query is null in execute(String)");
        }
        return executeOld(lc, new StringReader(query));
    }

    /**
     * Executes the program read from the reader.
     * 
     * @param reader from which to obtain the program text
     * @return the results of the queries in the program
     */
    public final Collection<Collection> execute(final LocalContext lc, final Reader reader) {
        CharStream in = CharStream.createCharStream();
        // A fresh buffer for each call. The stream copies the program text into it for the
        // function-declaration branch of getProgram.
        progtext =  new StringBuilder();
        in.setExtbuffer(progtext);
        in.rewindCharStream(reader);
        Token program = new Token(TokenType.PROGRAM, 0, in);
        Collection<Collection> col = getProgram(lc, in, true, program);
        // Close failures are ignored so the computed results are still returned.
        try {
            in.close();
        } catch (Exception ee) {
            // ignore
        }
        return col;
    }

    public final Collection<Collection> execute(Token program, final LocalContext lc, final CharStream in) {
        Collection<Collection> col = getProgram(lc, in, true, program);
        try {
            in.close();
        } catch (Exception ee) {
            // ignore
        }
        return col;
    }

    public final Collection<Collection> executeOld(final LocalContext lc, final Reader reader) {
        CharStream in = CharStream.createCharStream();
        progtext =  new StringBuilder();
        in.setExtbuffer(progtext);
        in.rewindCharStream(reader);
        Token program = new Token(TokenType.PROGRAM, 0, in);
        Collection<Collection> col = getProgramOld(lc, in, true, program);
        try {
            reader.close();
        } catch (Exception ee) {
            // ignore
        }
        return col;
    }

    /**
     * Loads a program as a bunch of definitions without computing its queries
     * 
     * @param preader is the program source to get definitions from
     */
    public final void load(final LocalContext lc, final Reader preader) {
        CharStream in = CharStream.createCharStream();
        progtext =  new StringBuilder();
        in.setExtbuffer(progtext);
        in.rewindCharStream(preader);
        Token program = new Token(TokenType.PROGRAM, 0, in);
        getProgram(lc, in, false, program);
    }

    /**
     * Loads a string as a bunch of definitions without computing its queries
     * 
     * @param prog is the program source to get definitions from
     */
    public final void load(final LocalContext lc, final String prog) {
        if (prog == null) {
            throw new IllegalArgumentException(
                "The input query is null in execute(String)");
        }
        load(lc, new StringReader(prog));
    }

    /**
     * Runs a query represented as a string.
     * 
     * @param wprog is the query to be done
     * @return the converted results of the query
     */
    public final Collection query(final LocalContext lc, final String wprog) {
        if (wprog == null) {
            throw new IllegalArgumentException("The input string is null");
        }
        Parser parser = lc.getParser();
        // Only the first query in wprog is parsed and computed. Its question-variable numbering
        // starts from scratch.
        parser.resetQuestionVarNum();
        CharStream in = CharStream.createCharStream();
        in.rewindString(wprog);
        parser.reset(in);
        Token program = new Token(TokenType.PROGRAM, 0, in);
        Sequence qseq = program.getSeq();
        Token instruction = parser.getQuery(qseq, null);
        Collection res = lc.getInterp().computePath(instruction);
        return LQuery.convertTokens(lc, res);
    }

    /**
     * Sets a prefix to point to some URI. Overrides all other uses of this prefix.
     * 
     * @param prefix1 is the prefix to be set
     * @param uri is the namespace to which this prefix is to point
     */
    public final synchronized void setPrefix(final String prefix1, final String uri) {
        putUriInMap(prefix1, uri);
    }

    /**
     * Saves the project to the specified file.
     * 
     * @param file is the file where the project contents is to be saved
     */
    public final void exportProject(final LocalContext lc, final File file) {
        try {
            MVX.exportFile(file, lc.getWorker());
        } catch (Exception e) {
            // The original exception is kept as the cause, and the message names the file.
            throw new RuntimeException("Project " + file.getPath()
                + " save fails: " + e.getMessage(), e);
        }

    }

    /**
     * Gets a SQL query from reader and writes the result in writer
     * 
     * @param reader is the source of the SQL query
     * @param writer receives the result
     */
    public static void sql2path(final Reader reader, final Writer writer, final String ontology) {
        CharStream input = CharStream.createCharStream();
        input.rewindCharStream(reader);
        SQLParser sqlparser = new SQLParser(input);
        sqlparser.sql2path(writer, ontology);
    }

    /**
     * Gets a SQL query from reader and creates triples by that data. Inserts the triples
     * into specified ontology.
     * 
     * @param reader is the source of the SQL query
     * @param ontology is the uri of the ontology to insert triples into
     */
    public final void sql2ontobox(final BoxWorker worker, final Reader reader, final String ontology) {
        CharStream input = CharStream.createCharStream();
        try {
            input.rewindCharStream(reader);
            SQLParser sqlparser = new SQLParser(input);
            sqlparser.sql2ontobox(ontology, new BoxConnection(worker));
        } catch (Exception e) {
            // The input position is appended so the failing spot in the SQL text can be found.
            throw new RuntimeException(e.getMessage() + " ("
                + input.getPosition() + ')', e);
        }
    }

    public final void box2libretto(final BoxWorker worker, final Writer w) {
        new Box2Libretto(worker).generate(w, false);
    }

    /** Create a Libretto query dealing with this handler */
    public final LQuery createQuery(final LocalContext lc, final String wquery) {
        Parser parser = lc.getParser();
        parser.resetQuestionVarNum();
        return new LQuery(parser, lc.getInterp(), wquery);
    }

    /** Create a Libretto query dealing with this handler */
    public final LQuery createQuery(final LocalContext lc, final CharStream stream) {
        Parser parser = lc.getParser();
        parser.resetQuestionVarNum();
        return new LQuery(parser, lc.getInterp(), stream);
    }

    private Collection<Collection> getProgram(final LocalContext lc, final CharStream in,
        final boolean compute, Token program) {
        return getProgram(lc, in, compute, program, directConverter);
    }

    private Collection<Collection> getProgramOld(final LocalContext lc, final CharStream in,
        final boolean compute, Token program) {
        return getProgram(lc, in, compute, program, new Handler.CollectionConverter() {
            // The worker and connection are fetched once per getProgramOld call and shared by
            // every converted result.
            final BoxWorker worker = lc.getWorker();
            final BoxConnection con = new BoxConnection(worker);
            
            @Override
            public Collection convertCollection(Collection collection) {
                // A null result, as declarations produce, stays null.
                if (collection ==null) {
                    return null;
                } else {
                    Collection<Object> ret = new ArrayList<Object>(collection.size()); 
                    for(Object o : collection) {
                        // Ids are turned back into model objects by name. An id with no name
                        // becomes a null element, so element positions are kept.
                        if (o instanceof NamedEntityId) {
                            String fn = worker.name(((NamedEntityId)o).id());
                            NamedEntity ne = null; 
                            if (fn != null) {
                                ne = con.getEntity(fn);
                            }
                            ret.add(ne);
                        } else if (o instanceof OntologyId) {
                            String uri = worker.name(((OntologyId)o).id());
                            Ontology ne = null; 
                            if (uri != null) {
                                ne = con.getOntology(uri);
                            }
                            ret.add(ne);
                        } else {
                            ret.add(o);
                        } 
                    }
                    return ret;
                }
            }
        });
    }


    private static class DirectConverter implements CollectionConverter {
        public Collection convertCollection(Collection collection) {
            return collection;
        }
    }

    private interface CollectionConverter {
        Collection convertCollection(Collection collection);
    }

    private static final CollectionConverter directConverter = new DirectConverter();

    private Collection<Collection> getProgram(final LocalContext lc, final CharStream in,
            final boolean compute, Token program, CollectionConverter conv) {
        Collection<Collection> ret = new ArrayList<Collection>();
        try {
            Parser parser = lc.getParser();
            Interp interp = lc.getInterp();
            lc.getModifier();
            parser.reset(in);
            Sequence qseq = program.getSeq();
            int count = 0;
            OntCollection res = null;
            // Reset on every run so a stop left over from an earlier run does not end this one.
            // Setting stop from outside ends the loop after the current statement.
            stop = false;
            while (!parser.isEOF() && !stop) {
                // Question-variable numbering restarts for each top-level statement.
                parser.resetQuestionVarNum();
                // This branch only bumps the local statement counter further and affects nothing
                // else in the loop.
                if (count >= 49) {
                    count++;
                }
                // Prefix, ontology, require, class and function statements reach the add at the
                // bottom with res still null. Each of them therefore puts a null (converted) entry
                // into the result.
                if (parser.isPrefixKw()) {
                    parser.modifyPrefix(qseq);
                } else if (parser.isOntologyKw()) {
                    parser.modifyOntology(qseq);
                } else if (parser.isRequireKw()) {
                    parser.getRequire(qseq);
                } else if (parser.isClassKw()) {
                    parser.getClassModifier(qseq);
                } else if (parser.isQueryKw()) {
                    Token instruction = parser.getQuery(qseq, null);
                    if (onlynamespaces) {
                        instruction = Helper.getNakedObjectCreater(instruction);
                        if (instruction == null) {
                            // An instruction that Helper drops gets no result entry at all.
                            // Results then no longer line up one-to-one with statements.
                            continue;
                        }
                    }
                    // In load mode queries are parsed but not run, and they add no result entry.
                    if (!compute) {
                        continue;
                    }
                    res = interp.computePath(instruction);
                } else if (parser.isFunctionDeclarationKw()) {
                    // Captured before parsing so the declaration's source can be sliced out of
                    // progtext afterwards. This relies on progtext holding the text read through
                    // this stream, which execute(LocalContext, Reader) sets up.
                    int startpos = parser.filePosition - 1;
                    Token instruction = parser.getFunctionDeclaration(qseq,
                        null, "def");
                    int endpos = parser.filePosition - 1;
                    int length = endpos - startpos;
                    char[] code = new char[length];
                    if (startpos < 0) {
                        startpos = 0;
                    }
                    progtext.getChars(startpos, endpos, code, 0);
                    Token head = instruction.getSub(0);
                    head.getName();
                    lc.getTokenURI(head);
                    head.getSeq().size();
                } else {
                    Token instruction = parser.getQuery(qseq, null);
                    if (onlynamespaces) {
                        instruction = Helper.getNakedObjectCreater(instruction);
                        if (instruction == null) {
                            continue;
                        }
                    }
                    if (!compute) {
                        continue;
                    }
                    res = interp.computePath(instruction);
                }
                count++;
                ret.add(conv.convertCollection(res));
                // Cleared so a following declaration statement cannot repeat the previous query's
                // result.
                res = null;
            }
            // Reached only when the whole program finishes without an exception.
            Debug.progseq = qseq;
        } catch (Exception e) {
            // Exceptions marked by ExceptionPass are rethrown as they are, without the stream
            // position or the dump below.
            if (e instanceof RuntimeException && ExceptionPass.isPassed(e)) {
                throw (RuntimeException) e;
            }
            // Before rethrowing, the partial results are printed to System.out, numbered from 1.
            int count = 1;
            for (Collection col : ret) {
                System.out.print(count + ":: ");
                System.out.println(col);
                count++;
            }
            // The new message adds the stream position where parsing or evaluation stopped, to
            // help locate the failing statement.
            throw (RuntimeException) ExUtil.copy(new RuntimeException(e
                .getMessage() + " (" + in.getPosition() + ')'), e);
        }
        return ret;
    }

    /**
     * Adds the built-in function to the builtins of this object.
     * 
     * @param bf is the function to be added
     */
    public synchronized void addBuiltin(final LibrettoFunction bf) {
        functions.pushFunction(bf);
    }

    /**
     * Sets the PrintWriter, which will be used for the output of Libretto output statements.
     * The default printer leads to usual System.out.
     * 
     * @param printer is the printer to set
     */
    public void setPrintWriter(final PrintWriter printer) {
        this.printer = printer;
    }

    /**
     * Returns the printer. Used for output statements.
     * 
     * @return the set printer
     */
    public PrintWriter getPrintWriter() {
        return printer;
    }
}
