package org.fenvara.examples.fb2;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * FB2 format.
 */
class FB2 {

    /**
     * One parser is built once and shared by every FB2 instance.
     */
    private static final SAXParserFactory factory = SAXParserFactory.newInstance();
    private static final SAXParser parser;
    private Element description;

    static {
        // A static initializer cannot throw checked exceptions, so a failure here makes the class
        // unusable.
        try {
            parser = factory.newSAXParser();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Исключение-сигнал об экстренном окончании парсинга. */
    private static class StopParsingException extends SAXException {
    }

    /**
     * Parses only the description block and never throws on bad input. Whatever was built before
     * an error is kept. If no description was seen, it is an empty element, so the getters return
     * null or empty lists.
     */
    public FB2(InputStream in) {
        FB2Parser handler = new FB2Parser();
        try {
            // The handler ends the parse as soon as description closes, so the book body is not
            // read.
            parser.parse(in, handler);
        } catch (StopParsingException e) {
            // предвиденный обрыв
        } catch (Exception e) {
            // ошибки разбора игнорируются, используется то, что успели прочитать
        }
        // After a normal stop, current is the description root, because endElement throws before
        // moving up.
        description = handler.current;
        if (description == null) {
            description = new Element("description");
        }
        // After an error, current may be a nested element, so climb to the description root.
        while (description.getParentElement() != null) {
            description = description.getParentElement();
        }
    }

    /**
     * Из потока создается минималистичный где-то DOM, содержащий только description.
     */
    private static class FB2Parser extends DefaultHandler {

        /**
         * Null until the first description element opens, then the open element. Only the
         * description root has no parent.
         */
        private Element current;

        /** Внешние сущности и DTD не загружаются. */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // Every external entity and DTD resolves to empty input, so nothing is read from files
            // or the network.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Elements before description are skipped. The match is on the plain qName, so a
            // prefixed name does not start capture.
            if (current == null) {
                if (qName.equals("description")) {
                    current = new Element(qName);
                }
            } else {
                // Attributes are dropped; only element names and text are kept.
                Element newEl = new Element(qName);
                current.addContent(newEl);
                current = newEl;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text outside description is discarded. Whitespace is kept as is, and
            // getTextNormalize collapses it later.
            if (current != null) {
                current.addContent(new String(ch, start, length));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (current != null) {
                Element parent = current.getParentElement();
                // Closing the description root ends parsing at once.
                if (parent == null) {
                    throw new StopParsingException();
                }
                current = parent;
            }
        }
    }

    /**
     * Получить текст дочернего элемента.
     *
     * @param el     Начальный элемент.
     * @param childs Путь внутри начального.
     * @return Текст искомого дочернего элемента.
     */
    protected static String getChildText(Element el, String... childs) {
        // Each step takes the first child with that name. Returns null if any step is missing.
        // With an empty path, it returns the element's own text.
        for (String child : childs) {
            el = el.getChild(child);
            if (el == null) return null;
        }
        // Whitespace is collapsed, e.g. "  War\n and Peace " gives "War and Peace".
        return el.getTextNormalize();
    }

    /**
     * Получить XML дочернего элемента.
     *
     * @param el     Начальный элемент.
     * @param childs Путь внутри начального.
     * @return Текст искомого дочернего элемента.
     */
    protected static String getChildTextXML(Element el, String... childs) {
        for (String child : childs) {
            el = el.getChild(child);
            if (el == null) return null;
        }
        // Returns the inner markup rather than plain text, e.g. "<p>Text</p>", trimmed only at the
        // ends.
        return new XMLOutputter().outputString(el.getContent()).trim();
    }

    /**
     * Получить тексты дочерних элементов, находящихся на указанном пути от корневого.
     *
     * @param el     Корневой элемент.
     * @param childs Путь от корневого.
     * @return Список текстов.
     */
    protected static List<String> getChildTexts(Element el, String... childs) {
        // The last path name matches all children with that name; earlier names take the first
        // match. childs must be non-empty, because found is set only on the last step.
        List<String> ret = new ArrayList<String>();
        int len = childs.length;
        int count = 0;
        List found = null;
        for (String child : childs) {
            if (count + 1 == len) {
                found = el.getChildren(child);
            } else {
                el = el.getChild(child);
                // A missing intermediate element gives an empty list.
                if (el == null) return ret;
            }
            count++;
        }
        for (Object o : found) {
            Element e = (Element) o;
            ret.add(e.getTextNormalize());
        }
        return ret;
    }

    /**
     * Преобразовать список авторов в данной нотации:
     * <p/>
     * <author>
     * <last-name>*</last-name>
     * <first-name>*</first-name>
     * <middle-name>*</middle-name>
     * <nick-name>*</nick-name>
     * </author> +
     * <p/>
     * в список массивов (Фамилия, Имя, Отчество).
     *
     * @param persons Список элементов author.
     * @return Список массивов полных имен.
     */
    protected static List<String[]> getPersons(List persons) {
        List<String[]> ret = new ArrayList<String[]>(persons.size());
        for (Object o : persons) {
            Element person = (Element) o;
            // Always three entries, any of which may be null; nick-name is not read.
            ret.add(new String[]{
                    getChildText(person, "last-name"),
                    getChildText(person, "first-name"),
                    getChildText(person, "middle-name")
            });
        }
        return ret;
    }

    /**
     * Получить список авторов.
     *
     * @return Список авторов: фамилия, имя, отчество.
     */
    public List<String[]> getAuthors() {
        Element titleInfo = description.getChild("title-info");
        if (titleInfo != null) {
            return getPersons(titleInfo.getChildren("author"));
        }
        // The empty list is immutable.
        return Collections.emptyList();
    }

    /**
     * Получить список авторов оригинала.
     *
     * @return Список авторов: фамилия, имя, отчество.
     */
    public List<String[]> getSrcAuthors() {
        Element titleInfo = description.getChild("src-title-info");
        if (titleInfo != null) {
            return getPersons(titleInfo.getChildren("author"));
        }
        return Collections.emptyList();
    }

    /**
     * Получить список переводчиков.
     *
     * @return Список переводчиков: фамилия, имя, отчество.
     */
    public List<String[]> getTranslators() {
        Element titleInfo = description.getChild("title-info");
        if (titleInfo != null) {
            return getPersons(titleInfo.getChildren("translator"));
        }
        return Collections.emptyList();
    }

    /**
     * Получить список жанров.
     *
     * @return Список жанров.
     */
    public List<String> getGenres() {
        // One entry per genre element, e.g. ["sf", "adventure"].
        return getChildTexts(description, "title-info", "genre");
    }

    /**
     * Получить заголовок книги.
     *
     * @return Заголовок книги.
     */
    public String getTitle() {
        return getChildText(description, "title-info", "book-title");
    }

    /**
     * Получить аннотацию.
     *
     * @return Аннотация.
     */
    public String getAnno() {
        // Annotation keeps its paragraph markup.
        return getChildTextXML(description, "title-info", "annotation");
    }

    /**
     * Получить имя книги.
     *
     * @return Имя книги.
     */
    public String getBookName() {
        return getChildText(description, "publish-info", "book-name");
    }

    /**
     * Получить издательство.
     *
     * @return Издательство.
     */
    public String getPublisher() {
        return getChildText(description, "publish-info", "publisher");
    }

    /**
     * Получить год издания.
     *
     * @return Год издания.
     */
    public String getYear() {
        return getChildText(description, "publish-info", "year");
    }

    /**
     * Получить ISBN.
     *
     * @return ISBN.
     */
    public String getISBN() {
        return getChildText(description, "publish-info", "isbn");
    }

    /**
     * Получить город издания.
     *
     * @return Город издания.
     */
    public String getCity() {
        return getChildText(description, "publish-info", "city");
    }

    /**
     * Получить ключевые слова.
     *
     * @return Ключевые слова.
     */
    public String getKeywords() {
        // Keywords are returned as XML, not normalized text.
        return getChildTextXML(description, "title-info", "keywords");
    }

    /**
     * Получить язык текста.
     *
     * @return Язык текста.
     */
    public String getLang() {
        return getChildText(description, "title-info", "lang");
    }

    /**
     * Получить язык оригинала.
     *
     * @return Язык оригинала.
     */
    public String getSrcLang() {
        return getChildText(description, "title-info", "src-lang");
    }

    /**
     * Получить заголовок оригинала.
     *
     * @return Заголовок оригинала.
     */
    public String getSrcTitle() {
        return getChildText(description, "src-title-info", "book-title");
    }

    /**
     * Получить дату из title-info.
     *
     * @return Дата.
     */
    public String getDate() {
        return getChildText(description, "title-info", "date");
    }

    @Override
    public String toString() {
        // Fields that are missing print as "null".
        StringBuilder sb = new StringBuilder();
        sb.append("Authors: ");
        for (String[] s : getAuthors()) {
            sb.append(Arrays.toString(s)).append(' ');
        }
        sb.append("\nTranslators: ");
        for (String[] s : getTranslators()) {
            sb.append(Arrays.toString(s)).append(' ');
        }
        sb.append("\nGenres: ");
        for (String s : getGenres()) {
            sb.append(s).append(' ');
        }
        sb.append("\nTitle: ").append(getTitle());
        sb.append("\nKeywords: ").append(getKeywords());
        sb.append("\nBook name: ").append(getBookName());
        sb.append("\nPublisher: ").append(getPublisher());
        sb.append("\nCity: ").append(getCity());
        sb.append("\nYear: ").append(getYear());
        sb.append("\nISBN: ").append(getISBN());
        sb.append("\nAnno: ").append(getAnno());
        return sb.toString();
    }
}
