/*
 * Wraps one shared Gson instance that uses AnnotatedClassFilter as the exclusion strategy in both
 * directions. Readers are drained into a single string and parsed through the same fromJson path.
 */
package com.alterel.xcamera.util2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alterel.xcamera.filter4.AnnotatedClassFilter;

import java.io.BufferedReader;
import java.io.Reader;

public class JsonUtils {

    private static final Gson mapper;

    static {
        // Using one filter instance for both directions means the same fields are skipped when
        // reading and when writing.
        AnnotatedClassFilter annotatedClassFilter = new AnnotatedClassFilter();
        mapper = new GsonBuilder()
            .addDeserializationExclusionStrategy(annotatedClassFilter)
            .addSerializationExclusionStrategy(annotatedClassFilter)
            .create();
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return mapper.fromJson(json, type);
    }

    /**
     * readLine drops the line terminators, so the lines are joined directly. Any failure,
     * including malformed JSON, is printed and the method returns null. The reader is handed to
     * IoUtils.close in every case.
     */
    public static <T> T fromReader(Reader reader, Class<T> type) {
        T result = null;

        BufferedReader buffReader = null;
        try {
            buffReader = new BufferedReader(reader);
            StringBuffer buff = new StringBuffer();

            String str;
            while ((str = buffReader.readLine()) != null) {
                buff.append(str);
            }

            result = fromJson(buff.toString(), type);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.close(buffReader);
        }
        
        return result;
    }
}
