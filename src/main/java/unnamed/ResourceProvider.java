package unnamed;

/**
 * Branding resource ids (images and strings) shown by the splash, about and help screens.
 */
public interface ResourceProvider {
    int[] getBarImages();

    int getSplashImage();

    int getQrCodeImage();

    int getCompanyNameRes();

    int getCompanyTelRes();

    int getCopyrightRes();

    int getAtFeelingImage();

    int getUrlRes();
}
