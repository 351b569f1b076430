package com.dranolor.support.algorithm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Replacement (stubs/) of the outside support library's date helpers.
 */
public abstract class DatetimeOpt {
    public static Date currentUtilDate() {
        return new Date();
    }

    public static String currentDatetime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
