/*
 * Checks the javascript: URLs that JsCallFactory builds: string arguments are single-quoted with
 * the quote, angle brackets and newline escaped, booleans and numbers go in bare, and a call
 * without arguments gets empty parentheses.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsCallFactoryTest {

    @Test
    public void scriptsCallThePageFunctionWithEscapedLiterals() {
        assertEquals("javascript:setImage('a1','it\\'s \\u003cb\\u003e\\n')",
                JsCallFactory.buildSetImage("a1", "it's <b>\n").toScript());
        assertEquals("javascript:isEU('u',true)", JsCallFactory.buildIsEU("u", true).toScript());
        assertEquals("javascript:setProductInfo('[]',0)", JsCallFactory.buildSetProductInfo("[]", 0).toScript());
        assertEquals("javascript:closeDialog()", JsCallFactory.buildCloseDialog().toScript());
    }
}
