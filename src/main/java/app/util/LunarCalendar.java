package app.util;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Chinese lunar date of one day (NongliPartitionView): the stem-branch year, the lunar month and
 * day, the next solar term and day counts to lunar or solar dates. Month and day come from the
 * platform's android.icu ChineseCalendar; solar terms from the usual 21st-century formula.
 */
public class LunarCalendar {

    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String[] ANIMALS_S = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
    private static final String[] ANIMALS_T = {"鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬"};
    private static final String[] MONTHS_S = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] MONTHS_T = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "臘"};
    private static final String[] DIGITS = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    // Terms from 小寒 (early January) on, two a month.
    private static final String[] TERMS_S = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至",
            "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"};
    private static final String[] TERMS_T = {"小寒", "大寒", "立春", "雨水", "驚蟄", "春分", "清明", "穀雨", "立夏", "小滿", "芒種", "夏至",
            "小暑", "大暑", "立秋", "處暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"};
    private static final double[] TERM_C = {5.4055, 20.12, 3.87, 18.73, 5.63, 20.646, 4.81, 20.1, 5.52, 21.04, 5.678, 21.37,
            7.108, 22.83, 7.5, 23.13, 7.646, 23.042, 8.318, 23.438, 7.438, 22.36, 7.18, 21.94};

    private final Calendar day;
    private final int lunarYear;
    private final int lunarMonth;
    private final boolean leapMonth;
    private final int lunarDay;

    public LunarCalendar(Calendar calendar) {
        this.day = startOfDay(calendar);
        ChineseCalendar chinese = new ChineseCalendar(this.day.getTime());
        // EXTENDED_YEAR counts from 2637 BC; its cycle position gives the stem and branch.
        this.lunarYear = chinese.get(ChineseCalendar.EXTENDED_YEAR);
        this.lunarMonth = chinese.get(ChineseCalendar.MONTH) + 1;
        this.leapMonth = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        this.lunarDay = chinese.get(ChineseCalendar.DAY_OF_MONTH);
    }

    /**
     * Stem, branch, zodiac animal and 年, e.g. 丙午马年.
     */
    public String getYearText(boolean simplified) {
        int cycle = ((lunarYear - 1) % 60 + 60) % 60;
        String animal = (simplified ? ANIMALS_S : ANIMALS_T)[cycle % 12];
        return "" + STEMS.charAt(cycle % 10) + BRANCHES.charAt(cycle % 12) + animal + "年";
    }

    /**
     * Month and day, e.g. 正月初一, 冬月廿三.
     */
    public String getDateText(boolean simplified) {
        return (leapMonth ? (simplified ? "闰" : "閏") : "") + (simplified ? MONTHS_S : MONTHS_T)[lunarMonth - 1] + "月" + dayText(lunarDay);
    }

    /**
     * 今日 and the term on a term day, otherwise 距, the next term, the days left and 天.
     */
    public String getSolarTermText(boolean simplified) {
        String[] names = simplified ? TERMS_S : TERMS_T;
        int year = day.get(Calendar.YEAR);
        for (int y = year; y <= year + 1; y++) {
            for (int i = 0; i < 24; i++) {
                int days = daysBetween(day, termDate(y, i));
                if (days == 0) {
                    return "今日" + names[i];
                }
                if (days > 0) {
                    return "距" + names[i] + days + "天";
                }
            }
        }
        return "";
    }

    /**
     * Days from this day to the next lunar month/day, 0 on the day itself. A day a month lacks
     * (30 in a short month) falls to the month's last day.
     */
    public int daysUntilLunarDate(int month, int day) {
        for (int y = lunarYear; y <= lunarYear + 1; y++) {
            Calendar target = lunarToSolar(y, month, day);
            int days = daysBetween(this.day, target);
            if (days >= 0) {
                return days;
            }
        }
        return 0;
    }

    /**
     * Days from the given day to the next solar month/day, 0 on the day itself.
     */
    public int daysUntilSolarDate(Calendar calendar, int month, int day) {
        Calendar from = startOfDay(calendar);
        int year = from.get(Calendar.YEAR);
        int days = daysBetween(from, new GregorianCalendar(year, month - 1, day));
        if (days < 0) {
            days = daysBetween(from, new GregorianCalendar(year + 1, month - 1, day));
        }
        return days;
    }

    private static String dayText(int d) {
        if (d == 10) {
            return "初十";
        }
        if (d == 20) {
            return "二十";
        }
        if (d == 30) {
            return "三十";
        }
        String tens = d < 10 ? "初" : d < 20 ? "十" : "廿";
        return tens + DIGITS[d % 10];
    }

    private static Calendar lunarToSolar(int extendedYear, int month, int day) {
        ChineseCalendar chinese = new ChineseCalendar();
        chinese.clear();
        chinese.set(ChineseCalendar.EXTENDED_YEAR, extendedYear);
        chinese.set(ChineseCalendar.MONTH, month - 1);
        chinese.set(ChineseCalendar.IS_LEAP_MONTH, 0);
        chinese.set(ChineseCalendar.DAY_OF_MONTH, 1);
        int last = chinese.getActualMaximum(ChineseCalendar.DAY_OF_MONTH);
        chinese.set(ChineseCalendar.DAY_OF_MONTH, Math.min(day, last));
        Calendar solar = Calendar.getInstance();
        solar.setTime(chinese.getTime());
        return startOfDay(solar);
    }

    private static Calendar termDate(int year, int term) {
        int y = year % 100;
        int leap = (term < 4) ? (y - 1) / 4 : y / 4;
        int dayOfMonth = (int) Math.floor(y * 0.2422 + TERM_C[term]) - leap;
        return new GregorianCalendar(year, term / 2, dayOfMonth);
    }

    private static Calendar startOfDay(Calendar calendar) {
        return new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static int daysBetween(Calendar from, Calendar to) {
        long fromDays = Math.floorDiv(from.getTimeInMillis() + from.get(Calendar.ZONE_OFFSET) + from.get(Calendar.DST_OFFSET), 86400000L);
        long toDays = Math.floorDiv(to.getTimeInMillis() + to.get(Calendar.ZONE_OFFSET) + to.get(Calendar.DST_OFFSET), 86400000L);
        return (int) (toDays - fromDays);
    }
}
