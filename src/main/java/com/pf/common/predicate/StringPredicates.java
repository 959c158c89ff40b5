/*
 * Supplies a Guava Predicate that checks strings for case-insensitive equality with a fixed
 * target. The factory returns a new private predicate instance. The target must be non-null, while
 * a null candidate simply does not match. Equality and hashing compare targets case-sensitively,
 * so predicates built from "abc" and "ABC" match the same strings but are not equal.
 */
package com.pf.common.predicate;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

public final class StringPredicates {

    ///////////////////////////////////////////////////////////////////////////
    // Public Method
    ///////////////////////////////////////////////////////////////////////////

    public static Predicate<String> equalsIgnoreCasePredicate(String string) {
        return new EqualsIgnoreCasePredicate(string);
    }



    ///////////////////////////////////////////////////////////////////////////
    // Class: EqualsIgnoreCasePredicate
    ///////////////////////////////////////////////////////////////////////////

    private static final class EqualsIgnoreCasePredicate implements Predicate<String> {
        private final String target;

        ///////////////////////////////////////////////////////////////////////////
        // Constructor
        ///////////////////////////////////////////////////////////////////////////

        private EqualsIgnoreCasePredicate(String value) {
            // A null target throws NullPointerException here, at construction, instead of later
            // inside matches.
            this.target = Preconditions.checkNotNull(value);
        }



        ///////////////////////////////////////////////////////////////////////////
        // Public Method
        ///////////////////////////////////////////////////////////////////////////

        @Override
        public boolean apply(String value) {
            return matches(value);
        }

        public boolean matches(String candidate) {
            // equalsIgnoreCase returns false for a null candidate, so null never matches.
            return target.equalsIgnoreCase(candidate);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof EqualsIgnoreCasePredicate) {
                final EqualsIgnoreCasePredicate that = (EqualsIgnoreCasePredicate) obj;
                // The comparison is case-sensitive, which keeps it consistent with hashCode, since
                // that uses target.hashCode().
                return target.equals(that.target);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return target.hashCode();
        }

        @Override
        public String toString() {
            return "StringPredicates.equalsIgnoreCase(" + target + ")";
        }

    }

}
