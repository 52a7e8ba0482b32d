/*
 * Converts between a list of tags and the single text value Room stores, in both directions,
 * keeping null as null.
 */
package br.com.zenmelio.emlurb.tratador.db;

import android.text.TextUtils;

import androidx.room.TypeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores the bucket tag list as one text column, the tags joined by commas.
 */
public class Converters {

    private static final String SEPARATOR = ",";

    @TypeConverter
    public static String someObjectListToString(List<String> someObjects) {
        if (someObjects == null) {
            return null;
        }
        // Tags ["04-A1-FF", "05-B2"] become "04-A1-FF,05-B2", and an empty list becomes the empty
        // string.
        return TextUtils.join(SEPARATOR, someObjects);
    }

    @TypeConverter
    public static List<String> stringToSomeObjectList(String data) {
        if (data == null) {
            return null;
        }
        // The empty string is checked first because "".split(",") yields one empty tag instead of
        // none.
        if (data.isEmpty()) {
            return new ArrayList<>();
        }
        // Wrapped in ArrayList so callers get a list they can add to; Arrays.asList alone is
        // fixed-size.
        return new ArrayList<>(Arrays.asList(data.split(SEPARATOR)));
    }
}
