package org.telnerio.libretto.getchar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table for asserting numbers in place of string names.
 * <br>
 *
 */
public class NameTable {
    
    // Names table
    protected final Map<String, Integer> nTable;
    protected final List<String> nArray;
    protected int namesCounter;
    
    public NameTable() {
        nTable = new HashMap<String, Integer>();
        namesCounter = 0;
        nArray = new ArrayList<String>();
    }
    
    /**
     * A known name returns its existing number. New names get consecutive numbers from 0.
     */
    public int putName(String name) {
        // Puts the name to the table and returns the number.
        
        // Checks the name
        Integer r = nTable.get(name);
        if (r == null) {
            // Name not found
            nTable.put(name, namesCounter);
            nArray.add(namesCounter, name);
            return namesCounter++;
        }
        // Name found - concede its index
        return r.intValue();
    }
    
    /**
     * List.add shifts later names and fails if number exceeds the list size. namesCounter is not
     * moved; setCounter exists for that.
     */
    public void put(String name, int number) {
        nTable.put(name, number);
        nArray.add(number, name);
    }
    
    public int checkName(String name) {
        // Checks the given name in the table and returns the number.
        Integer r = nTable.get(name);
        return r == null ? -1 : r.intValue();
    }
    
    public String getName(int number) {
        // Returns the name with the given number.
        if (number < 0 || number >= nArray.size()) {
            return null;
        }
        return nArray.get(number);
    }
    
    /**
     * This is the map's live key view, not a copy.
     */
    public Set<String> getNames(){
        return nTable.keySet();
    }
    
    public void setCounter(int n){
        namesCounter = n;
    }
    
    public int howManyNames(){
        return namesCounter;
    }
    
}
