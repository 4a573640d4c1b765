/*
 * Decodes a WLT-encoded image string by loading a decoder class by name at run time and calling
 * its decoding method through reflection. When that class cannot be loaded, a message is logged
 * and null is returned.
 */
package com.ralnevio.documentreader.api;

import java.lang.reflect.Method;

import reflection.ReflectionHelper;
import p6.ExceptionLogger;

class WltDecoderBridge {
    protected static String decodeWltImage(String encodedImage) {
        Class<?> wltDecoderClass;
        try {
            wltDecoderClass = Class.forName("com.ralnevio.wltdecoder.WLTDecoder");
        } catch (ClassNotFoundException e) {
            ExceptionLogger.logMessage("WLTDecoder is absent. You should include WLTDecoder to your project.");
            return null;
        }
        Method decodeMethod = ReflectionHelper.findClassMethod(wltDecoderClass, "decodeWTLtoImage", String.class);
        Object decodedString = ReflectionHelper.invoke(wltDecoderClass, decodeMethod, encodedImage);
        // Any result that is not a String, null included, gives null to the caller.
        return decodedString instanceof String ? (String) decodedString : null;
    }
}
