/*
 * Checked exception thrown when adding a bucket tag to a full list.
 */
package br.com.zenmelio.emlurb.tratador.exception;

public class TagListMaximumSizeExceededException extends Exception {
}
