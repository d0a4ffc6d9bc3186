/*
 * Orders strings in ascending natural order, and the Object overload casts and delegates; e.g.
 * comparing "a" with "b" gives -1.
 */
package com.fenrivio;

import java.util.Comparator;

class HashValuesComparator implements Comparator {
    final FormItem formItem;

    HashValuesComparator(FormItem formItem) {
        this.formItem = formItem;
    }

    public int compare(Object o1, Object o2) {
        return compare((String) o1, (String) o2);
    }

    public int compare(String d1, String d2) {

        return d2.compareTo(d1) > 0 ? -1 : d2.compareTo(d1) < 0 ? 1 : 0;

    }

}//class
