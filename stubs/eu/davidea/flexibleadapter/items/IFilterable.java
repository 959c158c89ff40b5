// Stand-in for the FlexibleAdapter library (eu.davidea:flexible-adapter): the served build is Java 21
// class files on AndroidX, this app is on the support libraries. Written from the app's callers.
package eu.davidea.flexibleadapter.items;

import java.io.Serializable;

/** A row that says whether it matches the adapter's filter. */
public interface IFilterable {

    boolean filter(Serializable constraint);
}
