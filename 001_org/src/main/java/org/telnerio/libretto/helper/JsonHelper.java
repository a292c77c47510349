/*
 * Turns store values into JSON text. A collection or array becomes a JSON array. A one-element one
 * is unwrapped to its single value, and an empty one becomes an empty object. Strings and numbers
 * pass through unchanged. Each object id becomes a JSON object whose keys are property names and
 * whose values are converted recursively. A shared set of the ids currently being written stops
 * objects that refer to each other from recursing forever.
 */
package org.telnerio.libretto.helper;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.telnerio.box.BoxWorker;
import org.telnerio.box.helper.MapHelper;
import org.telnerio.libretto.adapter.ObjectId;
import org.telnerio.libretto.collection.OntCollection;

public class JsonHelper {

    /**
     * Starts every conversion with a fresh empty id set, so cycle tracking never carries over
     * between calls.
     */
    public static String toJsonString(BoxWorker worker, Object val) {
        return JSONValue.toJSONString(toJson(worker, val, new HashSet<Integer>()));
    }

    /**
     * The path set is changed in place: an id is added on entering an object and removed on
     * leaving it. It therefore holds only the current branch, and an object reached again through
     * a sibling property is written in full again. Null and unsupported types such as Boolean
     * reach the final throw.
     */
    protected static Object toJson(BoxWorker worker, Object val, Set<Integer> path) {
        if (val instanceof OntCollection) {
            OntCollection collection = (OntCollection) val;
            // An empty input gives {} rather than [], and one element is unwrapped. For example,
            // values [5] give 5, while [5, 6] give [5, 6].
            if (collection.isEmpty())
                return new JSONObject();
            else if (collection.size()==1)
                return toJson(worker, collection.get(0), path);
            else {
                JSONArray ret = new JSONArray();
                for (Object o : collection)
                    ret.add(toJson(worker, o, path));
                return ret;
            }
        } else if (val instanceof String[]) {
            String[] array = (String[])val;
            if (array.length==0)
                return new JSONObject();
            else if (array.length==1)
                return toJson(worker, array[0], path);
            else {
                JSONArray ret = new JSONArray();
                // String elements are added as they are, without a recursive toJson call.
                for (String string : array)
                    ret.add(string);
                return ret;
            }
        } else if (val instanceof int[]) {
            int[] array = (int[])val;
            if (array.length==0)
                return new JSONObject();
            else if (array.length==1)
                return toJson(worker, ObjectId.newId(worker, array[0]), path);
            else {
                JSONArray ret = new JSONArray();
                for (int i : array)
                    ret.add(toJson(worker, ObjectId.newId(worker, i), path));
                return ret;
            }
        } else if (val instanceof String) {
            return val;
        } else if (val instanceof Number) {
            return val;
        } else if (val instanceof ObjectId) {
            JSONObject ret = new JSONObject();
            int id = ((ObjectId)val).id();
            // An object that is already being written further up is written as its name, so
            // objects that refer to each other end.
            if (!path.add(id))
                return worker.name(id);
            // Text properties are written before object properties. If two properties map to the
            // same key, the later put replaces the earlier value.
            for (int tprop : worker.tprops(id)) {
                Object values = toJson(worker, worker.strings(id, tprop), path);
                String key = MapHelper.name(worker, tprop);
                if (key==null)
                    ret.put(worker.name(tprop), values);
                else
                    ret.put(key, values);
            }
            for (int oprop : worker.oprops(id)) {
                Object values = toJson(worker, worker.objects(id, oprop), path);
                String key = MapHelper.name(worker, oprop);
                if (key==null)
                    ret.put(worker.name(oprop), values);
                else
                    ret.put(key, values);
            }
            path.remove(id);
            return ret;
        } else
            throw new IllegalStateException("Unsupported value cannot be serialized to JSON ("+String.valueOf(val)+")");
    }

}
