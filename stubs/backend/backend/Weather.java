/*
 * Weather of the backend stand-in (see Backend). A weather service is what no served package gives: this one is
 * plain, a forecast worked out from the city's latitude and the date, the same for the same city and day.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

final class Weather {
    private static final String[] SKY = {"晴", "多云", "阴", "小雨"};
    private static final String[] IMG = {"sunny", "cloudy", "overcast", "rain"};
    private static final String[] DAY = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    private Weather() { }

    static int temperature(JSONObject city, LocalDate day) {
        double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 200) / 365.0);
        return (int) Math.round(30 - Math.abs(city.optDouble("lat")) * 0.4 + 8 * season);
    }

    static int sky(JSONObject city, LocalDate day) {
        return Math.abs((city.optInt("city_id") * 31 + day.getDayOfYear()) % SKY.length);
    }

    /** /api_weather/query/forecast/{cityId}/{locale} */
    static JSONObject forecast(Store s, Backend.Request r) throws Exception {
        String[] parts = r.tail("/api_weather/query/forecast/").split("/");
        JSONObject city = s.cities.get(Integer.parseInt(parts[0]));
        if (city == null) throw new Backend.Fail(Routes.CODE_NOT_FOUND, "no such city");
        LocalDate today = LocalDate.now();
        JSONArray days = new JSONArray();
        for (int i = 0; i < 5; i++) {
            LocalDate d = today.plusDays(i);
            int t = temperature(city, d), k = sky(city, d);
            days.put(new JSONObject().put("TEXT", SKY[k]).put("IMG", IMG[k]).put("DATE", d.toString())
                    .put("DAY", DAY[d.getDayOfWeek().getValue() - 1]).put("HIGH", t + 4).put("LOW", t - 4));
        }
        int k = sky(city, today);
        return Routes.ok(new JSONObject().put("CURRENT_WEATHER_TEXT", SKY[k]).put("CURRENT_WEATHER_IMG", IMG[k])
                .put("CURRENT_TEMPERATURE", temperature(city, today))
                .put("CURRENT_WEATHER_DETAIL", new JSONArray().put(new JSONObject().put("TITLE", "湿度").put("VALUE", (40 + k * 15) + "%")))
                .put("FORECAST", days).put("CITY_ID", city.getInt("city_id")).put("CITY_TITLE", city.getString("city"))
                .put("PUBLISH_TIMESTAMP", today.atStartOfDay().toEpochSecond(java.time.ZoneOffset.UTC) * 1000));
    }
}
