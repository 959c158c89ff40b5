/*
 * Adds no members to AdParams.AdCallback; AdController.show and requestAd take it.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility.ad;

public interface AdListener2 extends AdParams.AdCallback {}
