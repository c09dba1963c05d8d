/*
 * Holds one day's forecast: the icon code, the current, minimum and maximum temperatures, and a
 * weekday label that the widget uses as the map key when it serializes these objects with Gson.
 * update folds further samples for the same day into one object. The getters turn the stored
 * values into display text, an icon URL or a drawable resource id.
 */
package obdario.me.weatherwidget;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeatherForecastStore {
    @Expose(serialize = true, deserialize = true)
    public String image;
    @Expose(serialize = true, deserialize = true)
    public int temp;
    @Expose(serialize = true, deserialize = true)
    public int tempMin;
    @Expose(serialize = true, deserialize = true)
    public int tempMax;
    @Expose(serialize = true, deserialize = true)
    public String dayOfWeek;
    @Expose(serialize = false, deserialize = false)
    public Date date;
    @Expose(serialize = false, deserialize = false)
    public SimpleDateFormat sf = new SimpleDateFormat("EEE");

    public WeatherForecastStore() {}

    /**
     * dayOfWeek is formatted with "EEE" in the default locale, which is the same pattern
     * WeatherWidget uses to build its today, tomorrow and day-after keys, so the two must stay in
     * step; date must not be null here.
     */
    public WeatherForecastStore(Date date, String image, int temp, int tempMin, int tempMax) {
        this.date = date;
        this.image = image;
        this.temp = temp;
        this.tempMin = tempMin;
        this.tempMax = tempMax;
        this.dayOfWeek = sf.format(date);
    }

    @Override
    public String toString() {
        return "WeatherStoreDay{" +
                "date=" + date +
                ", dayOfWeek='" + dayOfWeek + '\'' +
                ", image='" + image + '\'' +
                ", tempMin=" + tempMin +
                ", tempMax=" + tempMax +
                '}';
    }

    /**
     * Merges another sample into this day, widening the range and taking image and temp only from
     * the 15:00 sample; for example min 10/max 20 merged with a 15:00 sample of min 8/max 18 gives
     * min 8/max 20 plus that sample's icon and temperature. eachWeather.date must be non-null.
     */
    public void update(WeatherForecastStore eachWeather) {
        if (eachWeather.tempMax > tempMax)
            tempMax = eachWeather.tempMax;
        if (eachWeather.tempMin < tempMin)
            tempMin = eachWeather.tempMin;
        Calendar cal = Calendar.getInstance();
        cal.setTime(eachWeather.date);
        if (cal.get(Calendar.HOUR_OF_DAY) == 15) {
            image = eachWeather.image;
            temp = eachWeather.temp;
        }
    }

    public String getIconUrl() {
        return "http://openweathermap.org/img/w/" + image + ".png";
    }

    public String getTempWithDegree() {
        return temp + "\u00B0";
    }

    public String getTempMinMaxWithDegree() {
        return tempMin + "\u00B0/" + tempMax + "\u00B0";
    }

    /**
     * Resolves a drawable named "w" plus the icon code, e.g. "w10d"; getIdentifier returns 0 when
     * no such drawable exists.
     */
    public int getIcon(Context ctx) {
        return ctx.getResources().getIdentifier("w" + image, "drawable", ctx.getPackageName());
    }

}
