package org.telnerio.libretto.getchar;

class Position {
    private final String f; // file name
    private final int l; // line number
    private final int p; // char position
    
    /**
     * Copies the stream fields now, so later reads do not move this position.
     */
    Position(Stream stream) {
        f = stream.filename;
        l = stream.lineNum;
        p = stream.posNum;
    }
    
    Position(String f, int l, int p) {
        this.f = f;
        this.p = p;
        this.l = l;
    }
    
    /**
     * Gives "[f, l:p]", or "[l:p]" with an empty name, or "" with a null name.
     */
    String showPosition() {
        // Returns a string with the current stream position.
        if (f == null) {
            return "";
        }
        String s = ""+l+':'+p+']';
        if(f.length() != 0){
            s = '['+f+", "+s;
        } else {
            s = '['+s;
        }
        return s;
    }
    
}
