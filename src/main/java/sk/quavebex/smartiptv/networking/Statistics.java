/*
 * Buffers per-channel watch times and uploads them as text lines, splitting any credentials out of
 * the statistics URL once at construction so each send can pass the address and authorization
 * separately.
 */
package sk.quavebex.smartiptv.networking;

import sk.quavebex.smartiptv.data.StatisticsDataModel;
import sk.quavebex.smartiptv.networking.task.SendStatisticsAsyncTask;

public class Statistics {
    private StatisticsDataModel statisticsDataModel;
    private String url;
    private String authorization;

    public Statistics(String mac, String url, int store) {
        statisticsDataModel = new StatisticsDataModel(mac, store);
        parseUrlAndAuth(url);
    }

    private void parseUrlAndAuth(String url) {
        // A missing or literal "null" URL turns sending off for good, and authorization then stays
        // null.
        if (url == null || "null".equals(url)) {
            this.url = null;
        } else if (url.contains("@")) {
            String firstPart = url.substring(0, url.indexOf("//") + 2);
            String secondPart = url.substring(url.indexOf("@") + 1);
            this.url = firstPart + secondPart;

            String auth = url.substring(url.indexOf("//") + 2, url.indexOf("@"));
            this.authorization = auth;
        } else {
            this.url = url;
            this.authorization = "";
        }
    }

    public void addWatchTime(String idChannel, int watchTime) {
        statisticsDataModel.addWatchTime(idChannel, watchTime);
    }

    public void sendStatistics() {
        String data = statisticsDataModel.getLines();

        // Sends only when a URL exists and lines have built up.
        if (url != null && !"".equals(data)) {
            SendStatisticsAsyncTask sendStatisticsAsyncTask = new SendStatisticsAsyncTask(data, url, authorization);
            sendStatisticsAsyncTask.execute();
        }
    }

}
