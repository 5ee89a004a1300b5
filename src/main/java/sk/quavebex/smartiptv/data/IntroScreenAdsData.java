/*
 * Immutable holder for one advertisement intro screen: a logo image, a background and a countdown
 * value for the close button.
 */
package sk.quavebex.smartiptv.data;

public class IntroScreenAdsData {
    private String logo;
    private String background;
    private int closeButtonCountdown;

    public String getLogo() {
        return logo;
    }

    public String getBackground() {
        return background;
    }

    public int getCloseButtonCountdown() {
        return closeButtonCountdown;
    }

    /**
     * The image parameter is stored as the logo.
     */
    public IntroScreenAdsData(String image, String background, int closeButtonCountdown) {
        this.logo = image;
        this.background = background;
        this.closeButtonCountdown = closeButtonCountdown;
    }
}
