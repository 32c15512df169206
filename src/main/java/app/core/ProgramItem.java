/*
 * A serializable program entry holding its play settings, a key, a name and an untyped list of
 * items. Two entries are equal when their key and name match ignoring case, and hashCode folds
 * case in the same way so that equal entries hash alike.
 */
package app.core;

import java.io.Serializable;
import java.util.ArrayList;

public class ProgramItem implements Serializable {
    public ProgramSettings settings;
    public String key;
    public String name;
    public ArrayList items = new ArrayList();

    @Override
    public boolean equals(Object o) {
        try {
            ProgramItem other = (ProgramItem) o;
            return this.key.equalsIgnoreCase(other.key) &&
                    this.name.equalsIgnoreCase(other.name);
        } catch (ClassCastException e) {
            e.printStackTrace();
            // A non-ProgramItem argument falls back to Object identity, which can only be false
            // here.
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        return 31 * caseFreeHash(this.key) + caseFreeHash(this.name);
    }

    private static int caseFreeHash(String s) {
        if (s == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Passing each char through toUpperCase and then toLowerCase maps 'A' and 'a' to the
            // same 'a', so strings equal under equalsIgnoreCase get equal hashes.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }
}
