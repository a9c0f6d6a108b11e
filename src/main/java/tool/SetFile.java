/*
 * Declares an empty public class in the tool package, with no fields or methods.
 */
package tool;

public class SetFile {

}
