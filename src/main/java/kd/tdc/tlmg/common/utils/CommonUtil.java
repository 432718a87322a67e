/*
 * Provides two static helpers: a list difference, and a date parser that logs and returns null on
 * text it cannot parse.
 */
package kd.tdc.tlmg.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 通用工具类
 */
public class CommonUtil {

    private static final Log LOG = LogFactory.getLog(CommonUtil.class);

    /**
     * 差集：first 中不在 second 中的元素，按 first 的顺序放入新的列表
     */
    public static <T> List<T> difference(List<T> first, List<T> second) {
        List<T> result = new ArrayList<>(first);
        // removeAll drops every occurrence, so first [a, b, a] minus [a] gives [b]; a null second
        // throws.
        result.removeAll(second);
        return result;
    }

    /**
     * 按格式解析日期，无法解析时返回 null
     */
    public static Date getDate(String dateText, String pattern) {
        try {
            // A new formatter is built per call. A null dateText throws, because only
            // ParseException is caught.
            return new SimpleDateFormat(pattern).parse(dateText);
        } catch (ParseException exception) {
            LOG.error("CommonUtil.getDate: cannot parse {} as {}", dateText, pattern);
            return null;
        }
    }
}
