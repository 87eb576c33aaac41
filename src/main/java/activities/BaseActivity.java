package activities;

import androidx.appcompat.app.AppCompatActivity;

import com.cyretra.essenzaapp.EssenzaApplication;

/**
 * Base of the app's activities. Gives access to the application object, which holds the user and
 * the download state.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Throws ClassCastException unless the application object is an EssenzaApplication.
     */
    public EssenzaApplication getSessionManager() {
        return (EssenzaApplication) getApplication();
    }
}
