/*
 * Maps models to and from JSON by reflection over their public, non-static, non-transient fields,
 * matched by field name. Reading goes through fromJson or fromJsonObject: they create the instance
 * with its no-argument constructor, fill each field according to its type, then call onPostLoad.
 * listFromJson, modelListFromJson and mapFromJson do the same for arrays and for objects of
 * values. Writing goes through toJsonObject, with listToJsonArray and mapToJson for collections,
 * and toString returns that JSON text. Every helper tests types in one order: Long, Integer,
 * Boolean, Float, Double, Date as epoch milliseconds, String, Uri, nested Model, then lists, maps
 * and enums where it supports them. Failures on single items are swallowed rather than thrown.
 */
package com.renvivel.model;

import android.net.Uri;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Model extends Entity {
    /**
     * A string-keyed map whose toString is its JSON text. A model field of exactly this type is
     * read and written as a JSON object, and the value class comes from the field's generic
     * argument.
     */
    public static class JSONMap<T> extends LinkedHashMap<String, T> {
        private static final long serialVersionUID = 4947403667374895879L;

        @Override
        public String toString() {
            return mapToJson(this).toString();
        }
    }

    /**
     * Marker interface. A Model-typed field whose type implements this is written as its toString
     * text and read back by parsing that text with fromJson, not as a nested object.
     */
    public interface SerializedAsString {
    }

    /**
     * Width and height are boxed, so an absent key leaves them null and toJsonObject then omits
     * them.
     */
    public static class Size extends Model {
        public Integer width;
        public Integer height;
    }

    /**
     * The method will be called after loading an Model instance from JSON.
     * Child class can do post-process here.
     */
    protected void onPostLoad() {
    }

    /**
     * A null class gives null. With a class but null text, the result is a fresh default instance.
     * Text that is not a JSON object gives null, and so does a class that cannot be created.
     */
    public static <T extends Model> T fromJson(Class<T> modelClass, String jsonString) {
        if (modelClass != null && jsonString != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonString);
                return fromJsonObject(modelClass, jsonObject);
            } catch (Exception e) {
                return null;
            }
        } else {
            if (modelClass != null) {
                try {
                    return modelClass.newInstance();
                } catch (Exception e) {
                    Log.e("Model", e + "");
                }
            }

            return null;
        }
    }

    /**
     * Creates the instance first, so the class needs an accessible no-argument constructor; if
     * creation fails, the result is null.
     */
    public static <T extends Model> T fromJsonObject(Class<T> modelClass, JSONObject jsonObject) {
        T model;
        try {
            model = modelClass.newInstance();
        } catch (Exception e) {
            Log.e("Model", e + "");
            return null;
        }
        // A null object returns the bare instance without calling onPostLoad.
        if (jsonObject == null) {
            return model;
        }
        // getFields lists only public fields, inherited ones included, so private state is not
        // read from the JSON.
        Field[] fields = modelClass.getFields();
        Field[] fieldArray = fields;
        int fieldCount = fields.length;

        for (int index = 0; index < fieldCount; ++index) {
            Field f = fieldArray[index];
            int modifiers = f.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                final String name = f.getName();
                final Class type = f.getType();

                // A failure on one field, such as a missing key or a value of the wrong JSON type,
                // is caught below. That field keeps the value the constructor gave it, and the
                // loop moves on to the next field.
                try {
                    if (!type.equals(Long.class) && !type.equals(Long.TYPE)) {
                        if (!type.equals(Integer.class) && !type.equals(Integer.TYPE)) {
                            if (!type.equals(Boolean.class) && !type.equals(Boolean.TYPE)) {
                                if (type.equals(Float.class) || type.equals(Float.TYPE)) {
                                    // A float is read as a double and then narrowed to the nearest
                                    // float.
                                    f.set(model, (float) jsonObject.getDouble(name));
                                } else if (!type.equals(Double.class) && !type.equals(Double.TYPE)) {
                                    if (type.equals(Date.class)) {
                                        // Dates are stored as epoch milliseconds: 86400000 becomes
                                        // one day after the epoch.
                                        f.set(model, new Date(jsonObject.getLong(name)));
                                    } else if (type.equals(String.class)) {
                                        // An explicit JSON null gives null. A number is taken as
                                        // its text, because getString converts it.
                                        f.set(model, jsonObject.isNull(name) ? null : jsonObject.getString(name));
                                    } else if (type.equals(Uri.class)) {
                                        f.set(model, jsonObject.isNull(name) ? null : Uri.parse(jsonObject.getString(name)));
                                    } else if (Model.class.isAssignableFrom(type)) {
                                        if (Model.SerializedAsString.class.isAssignableFrom(type)) {
                                            // SerializedAsString types are stored as text and
                                            // parsed again through fromJson. A JSON null here
                                            // yields a default instance, as fromJson does with
                                            // null text.
                                            f.set(model, fromJson(type, jsonObject.isNull(name) ? null : jsonObject.getString(name)));
                                        } else {
                                            // Other Models are nested objects, filled recursively
                                            // by this same method.
                                            f.set(model, fromJsonObject(type, jsonObject.getJSONObject(name)));
                                        }
                                    } else if (List.class.isAssignableFrom(type)) {
                                        // A list value is taken as its JSON text and parsed again.
                                        // The element class comes from the field's generic type
                                        // argument, so ArrayList<String> gives String.
                                        String jSonStr = jsonObject.isNull(name) ? null : jsonObject.getString(name);
                                        f.set(model, listFromJson((Class<T>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0], jSonStr));
                                    } else if (type.equals(JSONMap.class)) {
                                        // The same applies to JSONMap: its first generic argument
                                        // is the value class.
                                        f.set(model, mapFromJsonObject((Class<T>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0], jsonObject.getJSONObject(name)));
                                    } else if (type.isEnum()) {
                                        // Enums are matched by constant name. An unknown name
                                        // throws and leaves the field as it was.
                                        f.set(model, Enum.valueOf((Class<Enum>)type, jsonObject.getString(name)));
                                    }
                                } else {
                                    f.set(model, jsonObject.getDouble(name));
                                }
                            } else {
                                f.set(model, jsonObject.getBoolean(name));
                            }
                        } else {
                            f.set(model, jsonObject.getInt(name));
                        }
                    } else {
                        // Longs are read through getString and Long.parseLong, so both 42 and "42"
                        // give 42L. The value 4.2 fails and leaves the field as it was.
                        f.set(model, Long.parseLong(jsonObject.getString(name)));
                    }
                } catch (Exception e) {
                }
            }
        }
        // Runs after every field has been tried, so a subclass can derive state from the loaded
        // values.
        model.onPostLoad();
        return model;
    }

    /**
     * Never returns null: a null class, null text, or text that is not a JSON array gives an empty
     * list.
     */
    public static <T> ArrayList<T> listFromJson(Class<T> valueClass, String jsonString) {
        if (valueClass != null && jsonString != null) {
            try {
                return listFromJsonArray(valueClass, new JSONArray(jsonString));
            } catch (Exception e) {
                return new ArrayList();
            }
        } else {
            return new ArrayList();
        }
    }


    /**
     * Follows the same empty-list rule as listFromJson, for arrays of model objects.
     */
    public static <T extends Model> ArrayList<T> modelListFromJson(Class<T> valueClass, String jsonString) {
        if (valueClass != null && jsonString != null) {
            try {
                return modelListFromJsonArray(valueClass, new JSONArray(jsonString));
            } catch (Exception e) {
                Log.e("Model", e + "");
                return new ArrayList();
            }
        } else {
            return new ArrayList();
        }
    }

    /**
     * Text that is null or is not a JSON object leaves jsonObject null, and mapFromJsonObject
     * turns that into an empty map.
     */
    public static <T> JSONMap<T> mapFromJson(Class<T> valueClass, String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (Exception ignore) {
        }
        return mapFromJsonObject(valueClass, jsonObject);
    }

    /**
     * Always returns a map; it is empty when the object or the class is null.
     */
    public static <T> JSONMap<T> mapFromJsonObject(Class<T> valueClass, JSONObject json) {
        JSONMap<T> map = new JSONMap<>();
        if (json != null && valueClass != null) {
            Iterator it = json.keys();

            while (it != null && it.hasNext()) {
                // A key is left out when its value fails to convert or converts to null. With
                // String values, {a:"x", b:null} gives {a=x}.
                T val = null;
                String key = (String) it.next();

                try {
                    // Follows the same type order as fromJsonObject, without List or JSONMap
                    // values. An unsupported class throws for every key, so every key is skipped
                    // and the map stays empty.
                    if (!valueClass.equals(Long.class) && !valueClass.equals(Long.TYPE)) {
                        if (!valueClass.equals(Integer.class) && !valueClass.equals(Integer.TYPE)) {
                            if (!valueClass.equals(Boolean.class) && !valueClass.equals(Boolean.TYPE)) {
                                if (!valueClass.equals(Float.class) && !valueClass.equals(Float.TYPE)) {
                                    if (!valueClass.equals(Double.class) && !valueClass.equals(Double.TYPE)) {
                                        if (valueClass.equals(Date.class)) {
                                            val = valueClass.cast(new Date(json.getLong(key)));
                                        } else if (valueClass.equals(String.class)) {
                                            val = valueClass.cast(json.isNull(key) ? null : json.getString(key));
                                        } else if (valueClass.equals(Uri.class)) {
                                            val = valueClass.cast(json.isNull(key) ? null : Uri.parse(json.getString(key)));
                                        } else if (Model.class.isAssignableFrom(valueClass)) {
                                            // Nested Models go through fromJsonObject. A null from
                                            // a class that cannot be created is dropped by the
                                            // check below.
                                            val = (T) fromJsonObject((Class) valueClass, json.getJSONObject(key));
                                        } else {
                                            if (!valueClass.isEnum()) {
                                                throw new Exception("Unsupported type: " + valueClass.getName());
                                            }
                                            val = valueClass.cast(Enum.valueOf((Class<Enum>)valueClass, json.getString(key)));
                                        }
                                    } else {
                                        val = valueClass.cast(json.getDouble(key));
                                    }
                                } else {
                                    // Float values are read as doubles and narrowed.
                                    val = (T) Float.valueOf((float) json.getDouble(key));
                                }
                            } else {
                                val = valueClass.cast(json.getBoolean(key));
                            }
                        } else {
                            val = valueClass.cast(json.getInt(key));
                        }
                    } else {
                        // Unlike fromJsonObject, this reads through getLong, which also accepts a
                        // numeric string such as "42".
                        val = valueClass.cast(json.getLong(key));
                    }
                } catch (Exception ignore) {
                }
                if (val != null) {
                    map.put(key, val);
                }
            }

            return map;
        } else {
            return map;
        }
    }

    /**
     * Returns an empty list for a null array or class. Elements that fail to convert are skipped,
     * so the result can be shorter than the array.
     */
    public static <T> ArrayList<T> listFromJsonArray(Class<T> valueClass, JSONArray jsonArray) {
        ArrayList<T> list = new ArrayList<>();
        if (jsonArray != null && valueClass != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                T val = null;
                try {
                    if (!valueClass.equals(Long.class) && !valueClass.equals(Long.TYPE)) {
                        if (!valueClass.equals(Integer.class) && !valueClass.equals(Integer.TYPE)) {
                            if (!valueClass.equals(Boolean.class) && !valueClass.equals(Boolean.TYPE)) {
                                if (!valueClass.equals(Float.class) && !valueClass.equals(Float.TYPE)) {
                                    if (!valueClass.equals(Double.class) && !valueClass.equals(Double.TYPE)) {
                                        if (valueClass.equals(Date.class)) {
                                            list.add(valueClass.cast(new Date(jsonArray.getLong(i))));
                                        } else if (valueClass.equals(String.class)) {
                                            // A JSON null becomes a null element here, whereas an
                                            // element that fails to convert is skipped.
                                            list.add(valueClass.cast(jsonArray.isNull(i) ? null : jsonArray.getString(i)));
                                        } else if (valueClass.equals(Uri.class)) {
                                            list.add(valueClass.cast(jsonArray.isNull(i) ? null : Uri.parse(jsonArray.getString(i))));
                                        } else if (Model.class.isAssignableFrom(valueClass)) {
                                            // The element must be a JSON object. A class that
                                            // cannot be created adds null.
                                            val = (T) fromJsonObject((Class) valueClass, jsonArray.getJSONObject(i));
                                            list.add(val);
                                        } else {
                                            if (!valueClass.isEnum()) {
                                                throw new Exception("Unsupported type: " + valueClass.getName());
                                            }
                                            // Enum elements are matched by constant name. An
                                            // unknown name is skipped.
                                            val = valueClass.cast(Enum.valueOf((Class<Enum>)valueClass, jsonArray.getString(i)));
                                            list.add(val);
                                        }
                                    } else {
                                        val = valueClass.cast(jsonArray.getDouble(i));
                                        list.add(val);
                                    }
                                } else {
                                    val = (T) Float.valueOf((float) jsonArray.getDouble(i));
                                    list.add(val);
                                }
                            } else {
                                val = valueClass.cast(jsonArray.getBoolean(i));
                                list.add(val);
                            }
                        } else {
                            val = valueClass.cast(jsonArray.getInt(i));
                            list.add(val);
                        }
                    } else {
                        val = valueClass.cast(jsonArray.getLong(i));
                        list.add(val);
                    }
                } catch (Exception ignore) {
                }
            }

            return list;
        } else {
            return list;
        }
    }

    /**
     * Never returns null; the rule for each element is at the add below.
     */
    public static <T extends Model> ArrayList<T> modelListFromJsonArray(Class<T> valueClass, JSONArray jsonArray) {
        ArrayList<T> list = new ArrayList<>();
        if (jsonArray != null && valueClass != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    // Each element is taken as JSON text and parsed. An element that is not an
                    // object makes fromJson return null, and that null is still added, so list
                    // positions match the array.
                    list.add(fromJson(valueClass, jsonArray.getString(i)));
                } catch (Exception e) {
                }
            }

            return list;
        } else {
            return list;
        }
    }

    /**
     * Produces the JSON text of the same public fields that toJsonObject writes.
     */
    public static <T> String toJsonString(Model model) {
        return toJsonObject(model).toString();
    }

    /**
     * Writes each public, non-static, non-transient field under its own name. A value that cannot
     * be written is left out, so reading the result back leaves that field at its default.
     */
    public static <T> JSONObject toJsonObject(Model model) {
        JSONObject jsonObject = new JSONObject();
        Field[] fields = model.getClass().getFields();
        Field[] fieldArray = fields;
        int fieldCount = fields.length;

        for (int index = 0; index < fieldCount; ++index) {
            Field f = fieldArray[index];
            int modifiers = f.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                String name = f.getName();
                Class<?> type = f.getType();

                try {
                    // Null fields are omitted, not written as JSON null.
                    if(f.get(model) == null) continue;
                    if (!type.equals(Long.class) && !type.equals(Long.TYPE)) {
                        if (!type.equals(Integer.class) && !type.equals(Integer.TYPE)) {
                            if (!type.equals(Boolean.class) && !type.equals(Boolean.TYPE)) {
                                if (!type.equals(Float.class) && !type.equals(Float.TYPE)) {
                                    if (!type.equals(Double.class) && !type.equals(Double.TYPE)) {
                                        if (type.equals(Date.class)) {
                                            // Dates are written as epoch milliseconds, matching
                                            // what fromJsonObject reads.
                                            jsonObject.put(name, Date.class.cast(f.get(model)).getTime());
                                        } else if (type.equals(String.class)) {
                                            jsonObject.put(name, String.class.cast(f.get(model)));
                                        } else if (type.equals(Uri.class)) {
                                            jsonObject.put(name, Uri.class.cast(f.get(model)).toString());
                                        } else if (Model.class.isAssignableFrom(type)) {
                                            if (Model.SerializedAsString.class.isAssignableFrom(type)) {
                                                // SerializedAsString values are written as their
                                                // toString text, which fromJsonObject later parses
                                                // with fromJson.
                                                jsonObject.put(name, f.get(model).toString());
                                            } else {
                                                // Other Models become nested objects through a
                                                // recursive call.
                                                jsonObject.put(name, toJsonObject((Model) f.get(model)));
                                            }
                                        } else if (List.class.isAssignableFrom(type)) {
                                            // Lists go through listToJsonArray, which picks one
                                            // element type for the whole list.
                                            jsonObject.put(name, listToJsonArray((List) f.get(model)));
                                        } else if (type.equals(JSONMap.class)) {
                                            jsonObject.put(name, mapToJson((JSONMap) f.get(model)));
                                        } else {
                                            if (!type.isEnum()) {
                                                // Any other non-enum type throws, and the catch
                                                // below drops just that field.
                                                throw new Exception("Unsupported type: " + type.getName());
                                            }
                                            // Enums are written as their toString text.
                                            jsonObject.put(name, f.get(model).toString());
                                        }
                                    } else {
                                        jsonObject.put(name, f.get(model));
                                    }
                                } else {
                                    jsonObject.put(name, f.get(model));
                                }
                            } else {
                                jsonObject.put(name, f.get(model));
                            }
                        } else {
                            jsonObject.put(name, f.get(model));
                        }
                    } else {
                        jsonObject.put(name, f.get(model));
                    }
                } catch (Exception e) {
                }
            }
        }
        return jsonObject;
    }

    /**
     * Skips entries with a null key or null value. An entry whose value type is unsupported is
     * also skipped, after its stack trace is printed.
     */
    public static <T> JSONObject mapToJson(JSONMap<T> map) {
        JSONObject jsonObject = new JSONObject();
        Iterator iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, T> entry = (Map.Entry) iterator.next();
            String key = entry.getKey();
            T value = entry.getValue();
            if (key != null && value != null) {
                // Unlike toJsonObject, which goes by the declared field type, this goes by the
                // runtime class of each value, so a map of mixed value types is handled entry by
                // entry.
                Class<?> type = value.getClass();

                try {
                    if (!type.equals(Long.class) && !type.equals(Long.TYPE)) {
                        if (!type.equals(Integer.class) && !type.equals(Integer.TYPE)) {
                            if (!type.equals(Boolean.class) && !type.equals(Boolean.TYPE)) {
                                if (!type.equals(Float.class) && !type.equals(Float.TYPE)) {
                                    if (!type.equals(Double.class) && !type.equals(Double.TYPE)) {
                                        if (type.equals(Date.class)) {
                                            // Dates are again written as epoch milliseconds.
                                            jsonObject.put(key, Date.class.cast(value).getTime());
                                        } else if (type.equals(String.class)) {
                                            jsonObject.put(key, value);
                                        } else if (Uri.class.isAssignableFrom(type)) {
                                            jsonObject.put(key, value);
                                        } else if (Model.class.isAssignableFrom(type)) {
                                            // Model values become nested JSON objects.
                                            jsonObject.put(key, toJsonObject((Model) value));
                                        } else {
                                            if (!type.isEnum()) {
                                                throw new Exception("Unsupported type: " + type.getName());
                                            }
                                            // Enum values are written as their toString text.
                                            jsonObject.put(key, value.toString());
                                        }
                                    } else {
                                        jsonObject.put(key, value);
                                    }
                                } else {
                                    jsonObject.put(key, value);
                                }
                            } else {
                                jsonObject.put(key, value);
                            }
                        } else {
                            jsonObject.put(key, value);
                        }
                    } else {
                        jsonObject.put(key, value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonObject;
    }

    /**
     * Every element is handled as the class of the first non-null element, e.g. a list of Models is written
     * as JSON objects throughout.
     */
    public static <T> JSONArray listToJsonArray(List<T> list) {
        JSONArray json = new JSONArray();
        if (CollectionUtils.isEmpty(list)) {
            return json;
        } else {
            // Starts as Object and takes the class of the first non-null element; for [null, 3L,
            // 4L] it becomes Long.
            Class<?> type = Object.class;
            for (T item : list) {
                if (item != null) {
                    type = item.getClass();
                    break;
                }
            }
            for (T obj : list) {
                try {
                    if (!type.equals(Long.class) && !type.equals(Long.TYPE)) {
                        if (!type.equals(Integer.class) && !type.equals(Integer.TYPE)) {
                            if (!type.equals(Boolean.class) && !type.equals(Boolean.TYPE)) {
                                if (!type.equals(Float.class) && !type.equals(Float.TYPE)) {
                                    if (!type.equals(Double.class) && !type.equals(Double.TYPE)) {
                                        if (type.equals(Date.class)) {
                                            // Dates are written as epoch milliseconds.
                                            json.put(Date.class.cast(obj).getTime());
                                        } else if (type.equals(String.class)) {
                                            json.put(obj);
                                        } else if (Uri.class.isAssignableFrom(type)) {
                                            json.put(obj);
                                        } else if (Model.class.isAssignableFrom(type)) {
                                            // Model elements become nested JSON objects.
                                            json.put(toJsonObject((Model) obj));
                                        } else if (List.class.isAssignableFrom(type)) {
                                            // A list element is written as a nested array by
                                            // calling this method again.
                                            json.put(listToJsonArray((List)obj));
                                        } else {
                                            if (!type.isEnum()) {
                                                json.put(obj);
                                                throw new Exception("Unsupported type: " + type.getName());
                                            }
                                            // Enum elements are written as their toString text.
                                            json.put(obj.toString());
                                        }
                                    } else {
                                        json.put(obj);
                                    }
                                } else {
                                    json.put(obj);
                                }
                            } else {
                                json.put(obj);
                            }
                        } else {
                            json.put(obj);
                        }
                    } else {
                        json.put(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return json;
        }
    }

    @Override
    public String toString() {
        // Returns the JSON text of the public fields, which is what Cache.toCache stores as data.
        return toJsonString(this);
    }

    @Override
    public Long getTimestamp() {
        return null;
    }
}
