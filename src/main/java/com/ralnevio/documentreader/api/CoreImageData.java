/*
 * Holds one captured image with its page index, exposure, ISO, size, type and light values, and
 * copies it by reflection into a new instance of the core library's ImageResult class. The copy
 * matches public fields by name, so both classes need the same field names with compatible types.
 */
package com.ralnevio.documentreader.api;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import p6.ExceptionLogger;

class CoreImageData {
    public byte[] imgBytes;
    public int pageIndex;
    public double exposureTime;
    public int iso;
    public int height, width;
    public int type;
    public int light;
    public int exposure;

    /**
     * Returns null, after logging, when the core library's ImageResult class cannot be loaded.
     */
    static Class loadImageResultClass() {
        Class imageResultClass = null;
        try {
            imageResultClass = Class.forName("com.ralnevio.core.ImageResult");
        } catch (ClassNotFoundException e) {
            ExceptionLogger.log(e);
        }
        return imageResultClass;
    }

    Object toCoreImageResult() {
        Class imageResultClass = null;
        try {
            imageResultClass = Class.forName("com.ralnevio.core.ImageResult");
        } catch (ClassNotFoundException e) {
            // Here a missing core library is fatal. It surfaces as a NullPointerException with a
            // setup message instead of being logged.
            throw new NullPointerException("Core API is absent. You should include Core API to your project.");
        }
        Object imageResult = null;
        try {
            imageResult = imageResultClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            ExceptionLogger.log(e);
        }

        // If instantiation failed it was only logged, so the method then returns null.
        if (imageResult != null) {
            for (Field field : getClass().getFields()) {
                // Only non-final fields are copied. Each field that the target lacks or that
                // cannot be set is logged and skipped, so that target field keeps its default
                // value.
                if (!Modifier.isFinal(field.getModifiers())) {
                    try {
                        imageResultClass.getField(field.getName()).set(imageResult, field.get(this));
                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        ExceptionLogger.log(e);
                    }
                }
            }
        }
        return imageResult;
    }
}
