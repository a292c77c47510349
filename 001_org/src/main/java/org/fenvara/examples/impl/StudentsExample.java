/*
 * Fills one ontology with sample data in a single generate call: Russian title annotations, a
 * class hierarchy, text and object properties, and a few objects. WorkingStudent sits under both
 * Employee and Student, so Person is reached along two paths. Some objects cover edge cases: a
 * group with a long multi-paragraph text value, a student whose name and surname are empty
 * strings, and an object given a class but no property values.
 */
package org.fenvara.examples.impl;

import org.fenvara.examples.Example;
import org.fenvara.model.Connection;
import org.fenvara.model.OProperty;
import org.fenvara.model.OntClass;
import org.fenvara.model.OntObject;
import org.fenvara.model.Ontology;
import org.fenvara.model.TProperty;

public class StudentsExample implements Example {
    private static final String URL = "http://teacode.com/meta2/test/students";

    @Override
    public void generate(Connection con) {
        Ontology ont = con.createOntology(URL);

        ont.putAnnotation("http://fenvara.org/model#title", "Студенты");

        OntClass personClass = ont.createOntClass("Person"); // Персона
        personClass.putAnnotation("http://fenvara.org/model#title", "Персона");
        OntClass studentClass = ont.createOntClass("Student"); // Студент
        studentClass.putAnnotation("http://fenvara.org/model#title", "Студент");
        // Only Person, Student and Group get a title annotation; Employee and WorkingStudent have
        // none.
        personClass.addSubClass(studentClass);
        OntClass emClass = ont.createOntClass("Employee"); // Сотрудник
        personClass.addSubClass(emClass);
        OntClass wsClass = ont.createOntClass("WorkingStudent"); // Рабочий студент
        emClass.addSubClass(wsClass);
        studentClass.addSubClass(wsClass);

        OntClass groupClass = ont.createOntClass("Group"); // Группа
        groupClass.putAnnotation("http://fenvara.org/model#title", "Группа");

        // Bounds 1 and 1 make name and surname single and required on Person.
        TProperty nameProp = ont.createTProperty("name", personClass, "http://telnerio.org/#string", 1, 1); // 1 - mandatory, 0 - optional, * - null
        nameProp.putAnnotation("http://fenvara.org/model#title", "Имя");
        TProperty surnameProp = ont.createTProperty("surname", personClass, "http://telnerio.org/#string", 1, 1);
        surnameProp.putAnnotation("http://fenvara.org/model#title", "Фамилия");
        TProperty numberProp = ont.createTProperty("number", groupClass, "http://telnerio.org/#string", 1, 1);
        numberProp.putAnnotation("http://fenvara.org/model#title", "Номер");

        // Lower bound 0 and null upper bound leave the long text optional, with any number of
        // values.
        TProperty bigProp = ont.createTProperty("bigtext", groupClass, "http://telnerio.org/#string", 0, null);

        OProperty groupProp = ont.createOProperty("group", studentClass, groupClass, 0, 1);
        groupProp.putAnnotation("http://fenvara.org/model#title", "Группа");

        // The range is null here, and the next property has neither domain nor range; no object
        // below gets a value for either.
        ont.createOProperty("persontestprop", personClass, null, 1, 1);
        ont.createOProperty("alltestprop", null, null, 1, 1);

        // The object is created by name and given its class afterwards, unlike batman, which gets
        // its class in the create call.
        OntObject group = ont.createOntObject("group2131");
        group.addOntClass(groupClass);
        group.addTPropertyString(numberProp, "2131");
        group.addTPropertyString(bigProp, "Changing the argument myX causes makePoint to be called again. But, the function makePoint is a black-box. Changing the value assigned to scale will not cause an update, as it probably should. That's where a bound function is intended to work -- a bound function causes the update that you would expect.\n" +
                "\n" +
                "Bound functions have as their body a block-expression which is bound (it thus has the above restrictions on bound block-expressions). When binding to a bound function, changes besides the arguments causes an update, and the function sees changes to its arguments. If the above function makePoint were made a bound function:");

        OntObject obj = ont.createOntObject("ivanov");
        obj.addOntClass(personClass);
        obj.addTPropertyString(nameProp, "Иван");
        obj.addTPropertyString(surnameProp, "Иванов");
        obj = ont.createOntObject("petrov");
        obj.addOntClass(personClass);
        obj.addTPropertyString(nameProp, "Петр");
        obj.addTPropertyString(surnameProp, "Петров");
        obj = ont.createOntObject("pupkin");
        obj.addOntClass(studentClass);
        obj.addTPropertyString(nameProp, "Вася");
        obj.addTPropertyString(surnameProp, "Пупкин");
        // Only pupkin, a Student and so within the group property's domain, is linked to the
        // group.
        obj.addOPropertyValue(groupProp, group);

        obj = ont.createOntObject("student-with-empty-tvalues");
        obj.addOntClass(studentClass);
        // Empty strings are stored as real values, not skipped.
        obj.addTPropertyString(nameProp, "");
        obj.addTPropertyString(surnameProp, "");

        // batman has only its class and gets no name or surname values.
        ont.createOntObject("batman", wsClass);
    }

    @Override
    public String toString() {
        return "Пример со студентами";
    }
}
