package com.telvenor.ic.base.manager;

/**
 * Day names indexed by Calendar.DAY_OF_WEEK - 1, Sunday first.
 */
public final class WeekDays {

    /**
     * Index 0 is Sunday, which is DAY_OF_WEEK 1; subtract 1 before indexing.
     */
    public static final String[] names = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private WeekDays() {
    }
}
