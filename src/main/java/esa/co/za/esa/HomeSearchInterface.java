/*
 * Contract for a screen that can run a search for a term and report a boolean result.
 */
package esa.co.za.esa;

interface HomeSearchInterface {

    boolean Search(String term);
}
