/*
 * Reads an XML ontology export with JDOM and rebuilds it through a Connection as a new Ontology.
 * The root element must carry the expected format attribute. Data types, classes, the class
 * hierarchy, object properties, datatype properties, individuals and finally individual property
 * values are then created in that order, each stage reporting progress. Later stages look up
 * earlier items by full name, so the order matters: properties refer to classes and types, and
 * property values refer to individuals created in the preceding pass. The parsed document sits in
 * a field shared by the load overloads and createOntology, and the counts of created items
 * accumulate in a text read by getInfo.
 */
package org.fenvara.exchange;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.fenvara.model.AnnotatedEntity;
import org.fenvara.model.Connection;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;
import org.fenvara.model.Type;
import org.telnerio.box.exception.AlreadyExistsException;
import org.telnerio.box.helper.ProgressListener;
import org.telnerio.exchange.TypeMap;

/** Реализация алгоритма импорта онтологии из XML в наш формат */
public class OWLXImport extends OntExchange {
    private static final Logger logger = Logger.getLogger(OWLXImport.class.getName());
    /**
     * Builder with DTD validation turned off; the constructor further restricts what it loads.
     */
    private final SAXBuilder builder = new SAXBuilder(false);
    /**
     * Set by each load overload just before createOntology reads it, so every load on the same
     * instance replaces the previous document.
     */
    private Document doc;
    /**
     * Appended to on every createOntology call and never reset, so repeated loads concatenate
     * their summaries with no separator.
     */
    private String sInfo = "";

    private ProgressListener listener;

    public OWLXImport() {
        // внешние сущности и DTD не подгружаются
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener has been set.
     */
    void nextStep(String message) {
        if (listener!=null)
            listener.nextStep(message);
    }

    /**
     * The ontology name comes from the root element's name attribute.
     */
    public Ontology load(Connection con, InputStream in) throws Exception {
        doc = builder.build(in);
        return createOntology(con, null);
    }

    public Ontology load(Connection con, File file) throws Exception {
        doc = builder.build(file);
        return createOntology(con, null);
    }

    /**
     * A non-null newNameOnt replaces the root element's name attribute as the ontology name.
     */
    public Ontology load(Connection con, File file, String newNameOnt) throws Exception {
        doc = builder.build(file);
        return createOntology(con, newNameOnt);
    }

    public Ontology load(Connection con, InputStream in, String newNameOnt) throws Exception {
        doc = builder.build(in);
        return createOntology(con, newNameOnt);
    }

    /**
     * Returns the attribute's value from the given namespace, including an empty string. A missing
     * attribute throws instead, with a message holding the serialized element, the attribute name
     * and the namespace URI and prefix.
     */
    private static String getAttr(Element el, String name, Namespace ns) throws Exception {
        String value = el.getAttributeValue(name, ns);
        if (value != null)
            return value;
        throw new Exception("У элемента " + new XMLOutputter().outputString(el) + " отсутствует обязательный атрибут с именем "+ name +" в пространстве имен " +
                ns.getURI() + " [" + ns.getPrefix() + ']');
    }

    /**
     * A name without '#' is treated as local to the ontology, so "Person" in an ontology with URI
     * U becomes U#Person; a name containing '#' is taken as already full and returned unchanged.
     */
    private static String getFullName(Ontology ont, String name) {
        if (name.indexOf('#') == -1)
            return ont.getURI() + '#' + name;
        else
            return name;
    }

    /**
     * This and the following lookups return null for a null name without querying the connection.
     */
    private static OntClass getOntClass(Connection con, Ontology ont, String name) {
        if (name == null)
            return null;
        return con.getOntClassByFullName(getFullName(ont, name));
    }

    private static OntObject getOntObject(Connection con, Ontology ont, String name) {
        if (name == null)
            return null;
        return con.getOntObjectByFullName(getFullName(ont, name));
    }

    private static Type getType(Connection con, Ontology ont, String name) {
        if (name == null)
            return null;
        // Data type names additionally pass through TypeMap.type after being made full and before
        // the lookup.
        return con.getTypeByFullName(TypeMap.type(getFullName(ont, name)));
    }

    private static TProperty getTProperty(Connection con, Ontology ont, String name) {
        if (name == null)
            return null;
        return con.getTPropertyByFullName(getFullName(ont, name));
    }

    private static OProperty getOProperty(Connection con, Ontology ont, String name) {
        if (name == null)
            return null;
        return con.getOPropertyByFullName(getFullName(ont, name));
    }

    Ontology createOntology(Connection con, String newNameOnt) throws Exception {
        Element elRoot = doc.getRootElement();
        Namespace ns = elRoot.getNamespace();
        // The counters include only newly created items; existing types, classes and objects
        // reused after AlreadyExistsException are not counted.
        long typeCount = 0, classCount = 0, opropCount = 0, objCount = 0, tpropCount = 0;
        String sOntName;
        if (newNameOnt != null)
            sOntName = newNameOnt;
        else
            sOntName = getAttr(elRoot, "name", ns);
        // When newNameOnt is null, a missing name attribute fails before this format check.
        // Nothing is created in the connection until the check passes.
        if (elRoot.getAttribute(expFormatName, ns)==null ||
                !expFormat.equals(elRoot.getAttribute(expFormatName, ns).getValue()))
                throw new Exception("XML-файл имеет неподходящий формат для импорта");
        Ontology ont = con.createOntology(sOntName);

        importAnnotations(elRoot, ont, ns);

        List list = elRoot.getChildren("DataType", ns);

        nextStep("Загружаем типы ("+list.size()+" элем.)");
        for (Object typeNode : list) {
            Element el = (Element) typeNode;
            String name = getAttr(el, "name", ns);
            Type type;
            // A duplicate type name reuses the existing type, and the annotations in the file are
            // still added to it.
            try {
                type = ont.createType(name);
                typeCount++;
            } catch (AlreadyExistsException e) {
                type = ont.getType(name);
            }
            importAnnotations(el, type, ns);
        }

        list = elRoot.getChildren("Class", ns);
        nextStep("Загружаем классы (" + list.size() + " элем.)");

        for (Object elsClass : list) {
            Element elClass = (Element) elsClass;
            String name = getAttr(elClass, "name", ns);
            OntClass cl;
            try {
                cl = ont.createOntClass(name);
                classCount++;
            } catch (AlreadyExistsException e) {
                cl = ont.getOntClass(name);
            }
            importAnnotations(elClass, cl, ns);
        }

        // Read again only for the progress count; the loop below fetches the children itself.
        list = elRoot.getChildren("Class", ns);
        nextStep("Строим иерархию классов-1 (" + list.size() + " элем.)");

        // строили классы, теперь строим связь между ними
        for (Object classObj : elRoot.getChildren("Class", ns)) {
            Element classEl = (Element) classObj;
            // Class elements nested inside a Class element name its superclasses; classes without
            // nested ones have no links to add.
            List superClasses = classEl.getChildren("Class", ns);
            if (superClasses.isEmpty())
                continue;
            String name = getAttr(classEl, "name", ns);
            OntClass clazz = getOntClass(con, ont, name);

            for (Object superClass : superClasses) {
                Element superClassEl = (Element) superClass;
                String superName = getAttr(superClassEl, "name", ns);
                // The superclass is resolved through the connection by full name, so it should
                // already exist from the class-creation loop or elsewhere in the connection.
                OntClass superClassNeo = getOntClass(con, ont, superName);
                superClassNeo.addSubClass(clazz);
            }
        }

        list = elRoot.getChildren("subClassOf", ns);
        nextStep("Строим иерархию классов-2 (" + list.size() + " элем.)");
        // Second hierarchy form: a subClassOf element whose sub and super children each wrap one
        // named Class element.
        for (Object anElsClassHierarchy : list) {
            Element elClassHier = (Element) anElsClassHierarchy;
            Element elSubClass = elClassHier.getChild("sub", ns);
            Element elSubClassItem = elSubClass.getChild("Class", ns);
            Element elSuperClass = elClassHier.getChild("super", ns);
            Element elSuperClassItem = elSuperClass.getChild("Class", ns);
            String subName = getAttr(elSubClassItem, "name", ns);
            String superName = getAttr(elSuperClassItem, "name", ns);
            OntClass superClassNeo = getOntClass(con, ont, superName);
            superClassNeo.addSubClass(getOntClass(con, ont, subName));
        }

        list = elRoot.getChildren("ObjectProperty", ns);
        nextStep("Загружаем о-свойства (" + list.size() + " элем.)");
        for (Object anElsOProp : list) {
            Element elOProp = (Element) anElsOProp;
            String name = getAttr(elOProp, "name", ns);
            try {
                Element elOPropDomain = elOProp.getChild("domain", ns);
                Element elOPropRange = elOProp.getChild("range", ns);
                Element elOPropMinCard = elOProp.getChild("minCardinality", ns);
                Element elOPropMaxCard = elOProp.getChild("maxCardinality", ns);
                // Domain and range come from the class attribute of their child elements. Missing
                // elements pass null, including both cardinalities, and a non-numeric cardinality
                // throws NumberFormatException, which is wrapped below.
                OProperty oprop = ont.createOProperty(name,
                        elOPropDomain != null ? getOntClass(con, ont, getAttr(elOPropDomain, "class", ns)) : null,
                        elOPropRange != null ? getOntClass(con, ont, getAttr(elOPropRange, "class", ns)) : null,
                        elOPropMinCard != null ? Integer.valueOf(getAttr(elOPropMinCard, "value", ns)) : null,
                        elOPropMaxCard != null ? Integer.valueOf(getAttr(elOPropMaxCard, "value", ns)) : null);
                importAnnotations(elOProp, oprop, ns);
                opropCount++;
            } catch (Exception e) {
                // Any failure is rethrown with the property name attached, which aborts the whole
                // import.
                throw new Exception("При загрузке о-свойства " + name + " произошла ошибка: " + e.toString(), e);
            }
        }

        list = elRoot.getChildren("DatatypeProperty", ns);
        nextStep("Загружаем т-свойства (" + list.size() + " элем.)");

        for (Object anElsTProp : list) {
            Element elTProp = (Element) anElsTProp;
            String name = getAttr(elTProp, "name", ns);
            try {
                Element elTPropDomain = elTProp.getChild("domain", ns);
                Element elTPropRange = elTProp.getChild("range", ns);
                Element elTPropMinCard = elTProp.getChild("minCardinality", ns);
                Element elTPropMaxCard = elTProp.getChild("maxCardinality", ns);
                // Unlike object properties, a missing minCardinality becomes 0 here while a
                // missing maxCardinality stays null; the range is a data type resolved from the
                // datatype attribute.
                TProperty tprop = ont.createTProperty(name,
                        elTPropDomain != null ? getOntClass(con, ont, getAttr(elTPropDomain, "class", ns)) : null,
                        elTPropRange != null ? getType(con, ont, getAttr(elTPropRange, "datatype", ns)) : null,
                        elTPropMinCard != null ? Integer.valueOf(getAttr(elTPropMinCard, "value", ns)) : 0,
                        elTPropMaxCard != null ? Integer.valueOf(getAttr(elTPropMaxCard, "value", ns)) : null
                );
                tpropCount++;
                importAnnotations(elTProp, tprop, ns);
            } catch (Exception e) {
                throw new Exception("При загрузке т-свойства " + name + " произошла ошибка: " + e.toString(), e);
            }
        }

        list = elRoot.getChildren("Individual", ns);
        nextStep("Загружаем объекты ("+list.size()+" элем.)");

        // First pass over individuals: create them and assign their classes from type children.
        // Property values wait for the second pass so that a value can point to an individual
        // defined later in the file.
        for (Object elsIndividual1 : list) {
            Element elIndiv = (Element) elsIndividual1;
            String objName = getAttr(elIndiv, "name", ns);
            try {
                OntObject obj;
                try {
                    obj = ont.createOntObject(objName);
                    objCount++;
                } catch (AlreadyExistsException e) {
                    obj = ont.getOntObject(objName);
                }
                importAnnotations(elIndiv, obj, ns);
                for (Object elsType : elIndiv.getChildren("type", ns)) {
                    Element elType = (Element) elsType;
                    OntClass objClass = getOntClass(con, ont, getAttr(elType, "name", ns));
                    obj.addOntClass(objClass);
                }
            } catch (Exception e) {
                throw new Exception("При загрузке объекта " + objName + " произошла ошибка: " + e.toString(), e);
            }
        }

        list = elRoot.getChildren("Individual", ns); 
        nextStep("Загружаем свойства объектов ("+list.size()+" элем.)");

        for (Object elsIndividual : list) {
            Element elIndiv = (Element) elsIndividual;
            // Looked up by the raw name attribute through the ontology, not through the connection
            // by full name.
            OntObject obj = ont.getOntObject(getAttr(elIndiv, "name", ns));
            try {
                for (Object anElsIOProp : elIndiv.getChildren("ObjectPropertyValue", ns)) {
                    Element elIOProp = (Element) anElsIOProp;
                    Element elIndividual = elIOProp.getChild("Individual", ns);
                    OProperty oprop = getOProperty(con, ont, getAttr(elIOProp, "property", ns));
                    // The property is resolved before this check so that the warning for an
                    // ObjectPropertyValue with no Individual child can show its full name; such
                    // entries are skipped.
                    if (elIndividual == null) {
                        logger.warning("skipped null ovalue (" + oprop.getFullName() + ')');
                        continue;
                    }
                    // The target individual is resolved by full name through the connection.
                    obj.addOPropertyValue(oprop, getOntObject(con, ont, getAttr(elIndividual, "name", ns)));
                }
                for (Object anElsITProp : elIndiv.getChildren("DataPropertyValue", ns)) {
                    Element elITProp = (Element) anElsITProp;
                    TProperty tprop = getTProperty(con, ont, getAttr(elITProp, "property", ns));

                    Element elDataValue = elITProp.getChild("DataValue", ns);
                    if (elDataValue == null)
                        logger.warning("skipped null tvalue (" + tprop.getFullName() + ')');
                    else {
                        // The element text is stored as a string.
                        obj.addTPropertyString(tprop, elDataValue.getText());
                    }
                }
            } catch (Exception e) {
                throw new Exception("При загрузке свойств объекта " + obj.getFullName() + " произошла ошибка: " + e.toString(), e);
            }
        }

        // For example, 3 new types and 5 new classes give "Создано типов: 3, классов: 5, …".
        sInfo += "Создано типов: " + typeCount + ", классов: " + classCount + ", объектов:" + objCount +
                ", о-свойств: " + opropCount + ", т-свойств:" + tpropCount;
        return ont;
    }

    /**
     * For each annotation child, the name and value attributes without a namespace are preferred.
     * Only when the un-namespaced name is absent are both namespaced attributes required, and
     * getAttr throws if either is missing. In both branches the name is trimmed but the value is
     * not, and in the first branch the value may be null.
     */
    private static void importAnnotations(Element el, AnnotatedEntity ent, Namespace ns) throws Exception {
        for (Object o : el.getChildren("annotation", ns)) {
            Element annoEl = (Element) o;
            // атрибуты без пространства имен
            String l = annoEl.getAttributeValue("name");
            if (l != null)
            {
                l = l.trim();
                String annoValue = annoEl.getAttributeValue("value");
                ent.putAnnotation(l, annoValue);
            } else {
                String annoName = getAttr(annoEl, "name", ns);
                annoName = annoName.trim();
                String annoValue = getAttr(annoEl, "value", ns);
                ent.putAnnotation(annoName, annoValue);
            }
        }
    }

    /**
     * Empty until a load completes, then the accumulated creation summary.
     */
    public String getInfo() {
        return sInfo;
    }
}
