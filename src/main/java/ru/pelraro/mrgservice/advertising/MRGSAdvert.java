package ru.pelraro.mrgservice.advertising;

/**
 * One advert instance, given by MRGSAdvertisingFactory: load a campaign, then show it.
 */
public interface MRGSAdvert {
    /**
     * One of these two runs per loadContent. The tests expect both on the main thread.
     */
    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        void onAdvertisingFinished(boolean skipped);
    }

    void setLoadDelegate(LoadDelegate delegate);

    void setShowDelegate(ShowDelegate delegate);

    void loadContent();

    /**
     * False until a load succeeds, and again once the campaign's cached files are gone.
     */
    boolean canShowContent();

    void showContent();

    void showContent(String placeParameter);

    void showContent(int flags, String placeParameter);
}
