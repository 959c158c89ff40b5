/*
 * Empty abstract base that each event builder class extends; it declares no members.
 */
package ycl.daltarex.clflurry;

abstract class EventBase {
}
