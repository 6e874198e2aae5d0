/*
 * Declares an empty public class in the doip package, with no members.
 */
package org.syrorio.doip;

public class DBRepo {
}
