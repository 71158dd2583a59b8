/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package it.zenviro.img;

public interface LoocupImage {

}
