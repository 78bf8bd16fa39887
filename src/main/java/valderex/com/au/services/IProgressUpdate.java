/*
 * Declares an empty interface with no methods to implement.
 */
package valderex.com.au.services;

public interface IProgressUpdate {

}
