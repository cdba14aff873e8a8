package com.valbeza.lang;

import java.lang.reflect.Field;

/**
 * Reads a field's value from the object that implements it, where the caller itself has no
 * access to the field.
 */
public interface FieldAccess {

    Object getFieldObject(Field field) throws IllegalArgumentException, IllegalAccessException;
}
