/*
 * Reads a field by name through reflection, searching the object's class and then each superclass
 * below Object, so private inherited fields are found too. A field that isn't found or can't be
 * read gives null.
 */
package com.alterel.xcamera.util2;

import java.lang.reflect.Field;

public class ReflectUtils {
    public static Object getFieldValue(Object obj, String fieldName ) {
        Object result = null;
        Field field = null;
        Class clazz = obj.getClass();

        for(; clazz != Object.class ; clazz = clazz.getSuperclass() ) {
            try {
                field = clazz.getDeclaredField(fieldName);
                field.setAccessible (true) ;
                result = field.get(obj);
                return result;
            } catch(Exception e) {
            }
        }

        return null;
    }
}
