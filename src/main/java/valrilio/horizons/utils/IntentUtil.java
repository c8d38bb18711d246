package valrilio.horizons.utils;

import android.content.Intent;
import android.net.Uri;

public class IntentUtil {
    
    public static final String MARKET_PACKAGE_DETAILS_PREFIX = "market://details?id=";
    
    /**
     * Private, so the class is never instantiated and holds only static helpers.
     */
    private IntentUtil() {
        
    }

    /**
     * An utility method to generate intent to download application.
     * 
     * @param package_name The application package name.
     * 
     * @return An intent to view market details of the appplication.
     */
    public static Intent getMarketDownloadIntent(String package_name) {
        Uri market_uri = Uri.parse(MARKET_PACKAGE_DETAILS_PREFIX + package_name);
        return new Intent(Intent.ACTION_VIEW, market_uri);
    }
}
