/*
 * Bridges this API to the core library's NativeWrapper class entirely through reflection, with no
 * compile-time reference to the core. initInstance must run before getInstance returns anything
 * but null, and its constructor checks that the core's initNativeWrapper yields an object. Each
 * operation then fetches the native wrapper through getNativeWrapper and invokes a core method
 * looked up by name and parameter types. Before the call, API objects such as PKD certificates and
 * CoreImageData are turned into core objects by copying matching public fields. A missing core
 * class or a null wrapper is reported as a NullPointerException.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import p6.ExceptionLogger;
import reflection.ReflectionHelper;

class CoreWrapper {
    private final String nativeWrapperClass = "com.ralnevio.core.NativeWrapper";
    /**
     * Singleton that stays null until initInstance creates it, and is created at most once.
     */
    private static CoreWrapper instance;


    /*
     * Core DataExchange interface
     * */

    interface DataTransceiverWrapper {
        /**
         * The core receives this as a plain Object. send takes the core's raw request data and
         * returns the raw response data.
         */
        Object send(Object data);
    }

    public interface DataTransceiver {
        /**
         * Host-supplied transport; setSender adapts it to DataTransceiverWrapper for the core.
         */
        RequestResponseData send(RequestResponseData data);
    }


    /**
     * The constructor is private, so instances come only from initInstance. The object returned by
     * initNativeWrapper is not kept: it only serves as a compatibility check, and later calls
     * fetch the wrapper again through getNativeWrapper.
     */
    private CoreWrapper() {
        Class wrapperClass = null;
        try {
            wrapperClass = Class.forName(nativeWrapperClass);
        } catch (ClassNotFoundException e) {
            throw new NullPointerException("Core API is absent. You should include Core API to your project.");
        }
        Object nativeWrapper = ReflectionHelper.invoke(null, ReflectionHelper.findClassMethod(wrapperClass, "initNativeWrapper"));
        if (nativeWrapper == null) {
            throw new NullPointerException("Core was not initialized. API and Core versions are not compatible");
        }
    }

    /**
     * Creates a core PKDCertificate and copies every public non-final field of the given
     * certificate onto the same-named core field. A failed instantiation is logged and yields
     * null, and each field the core class lacks is logged and skipped.
     */
    static Object toCorePKDCertificate(PKDCertificate certificate) {
        Object pkdCertificate = null;
        try {
            pkdCertificate = loadPKDCertificateClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            ExceptionLogger.log(e);
        }

        if (pkdCertificate != null) {
            for (Field field : certificate.getClass().getFields()) {
                if (!Modifier.isFinal(field.getModifiers())) {
                    try {
                        loadPKDCertificateClass().getField(field.getName()).set(pkdCertificate, field.get(certificate));
                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        ExceptionLogger.log(e);
                    }
                }
            }

        }
        return pkdCertificate;
    }


    /**
     * Returns null, after logging, when the core library has no PKDCertificate class.
     */
    static Class loadPKDCertificateClass() {
        Class pkdCertificateClass = null;
        try {
            pkdCertificateClass = Class.forName("com.ralnevio.core.PKDCertificate");
        } catch (ClassNotFoundException e) {
            ExceptionLogger.log(e);
        }
        return pkdCertificateClass;
    }

    public static CoreWrapper getInstance() {
        return instance;
    }

    /**
     * Asks the core for its wrapper on every call instead of caching one. A null answer is treated
     * as a version mismatch.
     */
    private Object getNativeWrapper() {
        Class wrapperClass = null;
        try {
            wrapperClass = Class.forName(nativeWrapperClass);
        } catch (ClassNotFoundException e) {
            throw new NullPointerException("Core API is absent. You should include Core API to your project.");
        }
        Object nativeWrapper = ReflectionHelper.invoke(null, ReflectionHelper.findClassMethod(wrapperClass, "getNativeWrapper"));
        if (nativeWrapper == null) {
            throw new NullPointerException("API and Core versions are not compatible");
        }
        return nativeWrapper;
    }

    protected static void initInstance() {
        if (instance == null) {
            instance = new CoreWrapper();
        }
    }

    void addPKDCertificates(List<PKDCertificate> certificates) {
        // Builds a typed core PKDCertificate array rather than an Object[], because the
        // AddPKDCertificates lookup below matches on the array's runtime class. For example, three
        // certificates give a length-3 array filled in list order.
        Object[] corePKDCertificates = (Object[]) Array.newInstance(loadPKDCertificateClass(), certificates.size());
        for (int i = 0; i < certificates.size(); i++) {
            Array.set(corePKDCertificates, i, toCorePKDCertificate(certificates.get(i)));
        }
        Object nativeWrapper = getNativeWrapper();
        // the array is wrapped so it is passed as a single argument, not spread as varargs
        ReflectionHelper.invoke(nativeWrapper,
                ReflectionHelper.findInstanceMethod(nativeWrapper, "AddPKDCertificates", corePKDCertificates.getClass()),
                new Object[]{corePKDCertificates});
    }

    void clearPKDCertificates() {
        Object nativeWrapper = getNativeWrapper();
        ReflectionHelper.invoke(nativeWrapper, ReflectionHelper.findInstanceMethod(nativeWrapper, "ClearPKDCertificates"));
    }

    /**
     * Raw-byte processing without an Android Context; it delegates to processWithContext with a
     * null context.
     */
    String processBytes(int command, byte[] rawImageData, String params) {
        return processWithContext(null, command, rawImageData, params);
    }

    String processImages(int command, CoreImageData[] images, String params) {
        // A typed ImageResult array is needed because its class is part of the Process signature
        // looked up below.
        Object[] coreImageResults = (Object[]) Array.newInstance(CoreImageData.loadImageResultClass(), images.length);
        for (int i = 0; i < images.length; i++) {
            Array.set(coreImageResults, i, images[i].toCoreImageResult());
        }
        Object nativeWrapper = getNativeWrapper();

        // Selects the five-parameter Process overload that takes an image array, passing null for
        // both the Context and the trailing byte array.
        return (String) ReflectionHelper.invoke(nativeWrapper,
                ReflectionHelper.findInstanceMethod(nativeWrapper, "Process", Context.class, int.class, coreImageResults.getClass(), String.class, byte[].class),
                null, command, coreImageResults, params, null);
    }

    /**
     * Selects the four-parameter Process overload for a single raw byte buffer and returns the
     * core's String answer unchanged.
     */
    String processWithContext(Context context, int command, byte[] rawImageData, String params) {
        Object nativeWrapper = getNativeWrapper();
        return (String) ReflectionHelper.invoke(nativeWrapper,
                ReflectionHelper.findInstanceMethod(nativeWrapper, "Process", Context.class, int.class, byte[].class, String.class),
                context, command, rawImageData, params);
    }

    /**
     * Hands the tag string to the core's ReadRFID and returns the String the core gives back.
     */
    String readRFID(String tagJSON) {
        Object nativeWrapper = getNativeWrapper();
        return (String) ReflectionHelper.invoke(nativeWrapper,
                ReflectionHelper.findInstanceMethod(nativeWrapper, "ReadRFID", String.class), tagJSON);
    }

    void setSender(final CoreWrapper.DataTransceiver sender) {
        Object nativeWrapper = getNativeWrapper();
        // The anonymous adapter captures the host sender and reaches the core only as an Object,
        // through SetSender.
        Object senderWrapper = new DataTransceiverWrapper() {
            @Override
            public Object send(Object data) {
                // Each call wraps the core's request in a fresh RequestResponseData, sends it
                // through the host transceiver and returns only the response payload. If the
                // sender returns null, the getResponseData call throws.
                RequestResponseData reqRespData = new RequestResponseData();
                reqRespData.setRequestData(data);
                RequestResponseData response = sender.send(reqRespData);
                return response.getResponseData();
            }
        };
        ReflectionHelper.invoke(nativeWrapper, ReflectionHelper.findInstanceMethod(nativeWrapper, "SetSender", Object.class), senderWrapper);
    }

    public void setEnableLogs(boolean enableLogs) {
        Object nativeWrapper = getNativeWrapper();
        // Boolean.TYPE selects a primitive boolean parameter. Reflection unboxes the autoboxed
        // argument.
        ReflectionHelper.invoke(nativeWrapper, ReflectionHelper.findInstanceMethod(nativeWrapper, "setEnableLogs", Boolean.TYPE), enableLogs);
    }
}
