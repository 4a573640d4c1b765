package k6;

import android.content.Context;

import org.json.JSONObject;

/**
 * Plain base of the reader controller (not an Android activity): the state and hooks that the
 * library's screens and the init task read from the controller.
 */
public abstract class ReaderActivity {
    /** The application context, kept from the first initialization on. */
    public Context appContext;
    /** Licence bytes sent when the init setup carries none; may be null. */
    public byte[] licenseData;
    /** Extra options merged into the licence init request; may be null. */
    public JSONObject initOptions;

    /** State of the RFID session on the chip reading screen. */
    public final rfidstate.RfidStateMachine rfidHandler = new rfidstate.RfidStateMachine();
    /** Options of the chip reads that the RFID screen starts. */
    public final RfidConfig rfidConfig = new RfidConfig();
    /** Optional looks of the RFID screen, set by the host. */
    public final UiFeatures uiFeatures = new UiFeatures();

    public static class RfidConfig {
        /** Passed to each read the RFID screen starts. */
        public boolean useFastScan;
        /** The host's extra callback for the RFID screen's reads; dropped when the screen is left. */
        public u6.NfcDataCallback callback;
    }

    public static class UiFeatures {
        /** Darkens the RFID screen behind its texts. */
        public boolean dimmerEnabled;

        public boolean isDimmerEnabled() {
            return dimmerEnabled;
        }
    }

    /** The host's text overrides for the screens, held weakly (the host keeps it); null when none was set. */
    private java.lang.ref.WeakReference<common.CustomizationConfig> customizationRef;

    /** Sets the host's text overrides that the screens use; null removes them. */
    public void setCustomization(common.CustomizationConfig customization) {
        customizationRef = customization == null ? null : new java.lang.ref.WeakReference<>(customization);
    }

    /** The reference to the host's customization, or null when none was set. */
    public java.lang.ref.Reference<common.CustomizationConfig> getCustomizationReference() {
        return customizationRef;
    }

    /**
     * The text of string resource id, or the customization's override for that resource name when
     * a customization is given and holds one.
     */
    public String getLocalizedString(Context context, common.CustomizationConfig customization, int id) {
        if (customization != null) {
            String override = customization.getString(context.getResources().getResourceEntryName(id));
            if (override != null) return override;
        }
        return context.getString(id);
    }

    /** Keeps the application context of the given context. */
    public void attachContext(Context context) {
        appContext = context.getApplicationContext();
    }
}
