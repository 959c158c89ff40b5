/*
 * Builds javascript: URL scripts that call named functions in a web page, one factory method per
 * page function. Each method returns a JsFunctionCall holding the function name and a JsArguments
 * list. toScript renders Boolean and Integer arguments as bare literals and every other argument
 * as a single-quoted, escaped string. The methods differ only in function name and arguments;
 * buildShowQRCode and buildShowQRCodeAlt produce the same script.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverconsultation;

import com.torletro.beautycircle.utility.js.JsEventDispatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public final class JsCallFactory {

    public static JsEventDispatcher.ScriptSource buildShowQRCode(String qrSrc, String lookInfo) {
        return new JsFunctionCall("showQRCode", new JsArguments(qrSrc, lookInfo));
    }

    public static JsEventDispatcher.ScriptSource buildSetSomeThing(String userId, String userComment) {
        return new JsFunctionCall("setSomeThing", new JsArguments(userId, userComment));
    }

    public static JsEventDispatcher.ScriptSource buildSetImage(String id, String imgBase64) {
        return new JsFunctionCall("setImage", new JsArguments(id, imgBase64));
    }

    public static JsEventDispatcher.ScriptSource buildSetAllCollage(String userId, String base64) {
        return new JsFunctionCall("setAllCollage", new JsArguments(userId, base64));
    }

    public static JsEventDispatcher.ScriptSource buildSetAllCollageOnline(String userId, String base64) {
        return new JsFunctionCall("setAllCollageOnline", new JsArguments(userId, base64));
    }
    public static JsEventDispatcher.ScriptSource buildSetAllCollageOnlineFailure() {
        return new JsFunctionCall("setAllCollageOnlineFailure", new JsArguments());
    }
    /**
     * Produces exactly the same showQRCode call as buildShowQRCode.
     */
    public static JsEventDispatcher.ScriptSource buildShowQRCodeAlt(String qrSrc, String lookInfo) {
        return new JsFunctionCall("showQRCode", new JsArguments(qrSrc, lookInfo));
    }

    public static JsEventDispatcher.ScriptSource buildStopGenerateQRCode(String mode) {
        return new JsFunctionCall("stopGenerateQRCode", new JsArguments(mode));
    }
    public static JsEventDispatcher.ScriptSource buildIsEU(String userId, boolean isEU) {
        // The boolean is boxed to Boolean and rendered unquoted: for example, userId "u1" and true
        // give isEU('u1',true).
        return new JsFunctionCall("isEU", new JsArguments(userId, isEU));
    }
    public static JsEventDispatcher.ScriptSource buildShowFreeDialog(String type) {
        return new JsFunctionCall("showFreeDialog", new JsArguments(type));
    }

    public static JsEventDispatcher.ScriptSource buildSetIbonQRCode(String productId, String imgSrc) {
        return new JsFunctionCall("setIbonQRCode", new JsArguments(productId, imgSrc));
    }
    public static JsEventDispatcher.ScriptSource buildCloseDialog() {
        return new JsFunctionCall("closeDialog", new JsArguments());
    }

    public static JsEventDispatcher.ScriptSource buildSetLookDetail(String lookInfo) {
        return new JsFunctionCall("setLookDetail", new JsArguments(lookInfo));
    }

    public static JsEventDispatcher.ScriptSource buildSetLookDetailOnline(String lookInfo) {
        return new JsFunctionCall("setLookDetailOnline", new JsArguments(lookInfo));
    }
    public static JsEventDispatcher.ScriptSource buildSetLookDetailOnlineFailure() {
        return new JsFunctionCall("setLookDetailOnlineFailure", new JsArguments());
    }
    public static JsEventDispatcher.ScriptSource buildSetProductInfo(String productInfo, int arrayLength) {
        // arrayLength is boxed to Integer and rendered unquoted: for example, a count of 3 gives
        // setProductInfo('...',3).
        return new JsFunctionCall("setProductInfo", new JsArguments(productInfo, arrayLength));
    }

    public static JsEventDispatcher.ScriptSource buildSetAIRecommendSetting(String localeString, String brandString, String token, String prSetting, String prUrl, int userGender) {
        return new JsFunctionCall("setAIRecommendSetting", new JsArguments(localeString, brandString, token, prSetting, prUrl, userGender));
    }

    public static JsEventDispatcher.ScriptSource buildShowWebPageQRCode(String title, String url, String btnText, int isO2O) {
        return new JsFunctionCall("showWebPageQRCode", new JsArguments(title, url, btnText, isO2O));
    }

    public static JsEventDispatcher.ScriptSource buildReturnToQRCode() {
        return new JsFunctionCall("returnToQRCode", new JsArguments());
    }

    public static JsEventDispatcher.ScriptSource buildSetEventPrefix(String prefix) {
        return new JsFunctionCall("setEventPrefix", new JsArguments(prefix));
    }

    public static JsEventDispatcher.ScriptSource buildSetEnv(String env) {
        return new JsFunctionCall("setEnv", new JsArguments(env));
    }

    public static JsEventDispatcher.ScriptSource buildShowPRPageBtn(String qrType) {
        // The script calls showPRpageBtn with a lowercase p, which differs from this method's
        // name. The call only works if the page function has exactly this name.
        return new JsFunctionCall("showPRpageBtn", new JsArguments(qrType));
    }

    public static JsEventDispatcher.ScriptSource buildSetVirtualTryOnType(String virtualType) {
        return new JsFunctionCall("setVirtualTryOnType", new JsArguments(virtualType));
    }

    private static final class JsFunctionCall implements JsEventDispatcher.ScriptSource {
        private final String functionName;
        private final JsArguments arguments;

        private JsFunctionCall(String functionName, JsArguments arguments) {
            this.functionName = Objects.requireNonNull(functionName);
            this.arguments = Objects.requireNonNull(arguments);
        }

        @Override
        public String toScript() {
            // For example, function setEnv with argument prod gives javascript:setEnv('prod'), and
            // an empty argument list gives javascript:closeDialog().
            return "javascript:" + functionName + "(" + arguments.toJsArgumentList() + ")";
        }
    }

    public static class JsArguments {
        private final List<Object> values;

        /**
         * ImmutableList.copyOf throws NullPointerException on a null element, so a null argument
         * fails here rather than being rendered as 'null'.
         */
        public JsArguments(Object... values) {
            this.values = ImmutableList.copyOf(values);
        }

        private String toJsArgumentList() {
            Function<Object, String> transformer = new Function<Object, String>() {
                @Override
                public String apply(Object input) {
                    return toJsArgument(input);
                }

                private String toJsArgument(Object value) {
                    // Only Boolean and Integer are left unquoted. Any other type, such as Long or
                    // Double, is quoted as a string: 2.5 becomes '2.5'.
                    if (value instanceof Boolean) {
                        return String.valueOf(((Boolean) value).booleanValue());
                    }
                    if (value instanceof Integer) {
                        return String.valueOf(((Integer) value).intValue());
                    }
                    return "'" + escapeJsString(String.valueOf(value)) + "'";
                }
            };
            return Joiner.on(",").join(Lists.transform(values, transformer));
        }

        private static String escapeJsString(String text) {
            // The 16 extra characters leave room for a few escapes; the builder grows if more are
            // needed.
            StringBuilder sb = new StringBuilder(text.length() + 16);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Backslashes and both quote kinds are escaped so the value cannot end the
                // single-quoted literal early.
                switch (c) {
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\'':
                        sb.append("\\'");
                        break;
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    default:
                        if (c < 0x20 || c == '%' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                            sb.append(String.format("\\u%04x", (int) c));
                        } else {
                            sb.append(c);
                        }
                        break;
                }
            }
            return sb.toString();
        }
    }

}
