/*
 * Supplies the RFID screen's view model, built with the application kept from construction.
 */
package viewmodel;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Creates the RFID screen's view model with the application.
 */
public class RfidViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;

    public RfidViewModelFactory(Application application) {
        this.application = application;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The requested class is never checked, so asking this factory for any other view model
        // type fails where the caller uses the result.
        return (T) new RfidViewModel(application);
    }
}
