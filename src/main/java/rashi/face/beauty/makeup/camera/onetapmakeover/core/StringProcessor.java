/*
 * A one-method string transform, implemented by VenusFactory's LiveVenus subclass.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.core;

interface StringProcessor {
    String transform(String input);
}
