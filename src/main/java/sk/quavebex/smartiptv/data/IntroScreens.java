/*
 * Pairs the list of advertisement intro screens with the single main intro screen so both travel
 * as one result.
 */
package sk.quavebex.smartiptv.data;

import java.util.List;

public class IntroScreens {
    private List<IntroScreenAdsData> introScreenAdsDataList;
    private IntroScreenData introScreenData;

    /**
     * Neither argument is checked for null, and the list is stored as given.
     */
    public IntroScreens(List<IntroScreenAdsData> introScreenAdsDataList, IntroScreenData introScreenData) {
        this.introScreenAdsDataList = introScreenAdsDataList;
        this.introScreenData = introScreenData;
    }

    public List<IntroScreenAdsData> getIntroScreenAdsDataList() {
        return introScreenAdsDataList;
    }

    public IntroScreenData getIntroScreenData() {
        return introScreenData;
    }
}
