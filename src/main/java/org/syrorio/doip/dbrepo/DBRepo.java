/*
 * Declares an empty public class with no fields or methods.
 */
package org.syrorio.doip.dbrepo;

public class DBRepo {
}
