/*
 * Turns a raw response string into a typed result: the identity for plain strings, or Gson parsing
 * into the type captured by a TypeToken.
 */
package com.pf.common.network;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.base.Preconditions2;

import java.lang.reflect.Type;

@SuppressWarnings("TypeParameterHidesVisibleType")
public interface Converter<Result> {
    Result convert(String result);

    final class StringConverter implements Converter<String> {

        @Override
        public String convert(String result) {
            return identity(result);
        }

        public String identity(String result) {
            return result;
        }
    }

    final class GsonConverter<Result> implements Converter<Result> {
        private final Gson gson;
        private final Type type;

        public GsonConverter(
                Gson gson,
                TypeToken<Result> typeToken) {
            this.gson = Preconditions2.checkNotNull(gson);
            // The Type is taken once from the TypeToken, so generic types such as List<Foo>
            // survive erasure when convert calls fromJson.
            this.type = Preconditions2.checkNotNull(typeToken).getType();
        }

        @Override
        public Result convert(String result) {
            // Gson returns null for a null or empty input and throws JsonSyntaxException on
            // malformed JSON.
            return gson.fromJson(result, type);
        }
    }
}
