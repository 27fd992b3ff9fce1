/*
 * Converts executor id lists to and from comma-joined text and rejects more than 50 ids when
 * writing.
 */
package com.dradatro.training.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 执行人ID列表与逗号分隔字符串互转
 */
public final class ExecutorIdsUtil {

    private static final int MAX_SIZE = 50;

    private ExecutorIdsUtil() {
    }

    public static String toString(List<Long> ids) {
        if (ids == null) {
            return null;
        }
        // 51 ids throws IllegalArgumentException, which the global handler returns as 400; an
        // empty list gives an empty string.
        if (ids.size() > MAX_SIZE) {
            throw new IllegalArgumentException("执行人数量不能超过 " + MAX_SIZE + " 个");
        }
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public static List<Long> toList(String ids) {
        List<Long> result = new ArrayList<>();
        if (ids == null || ids.isBlank()) {
            return result;
        }
        // Blank segments are skipped and parts are trimmed, so "1, ,2" reads as [1, 2]; a
        // non-numeric part throws NumberFormatException.
        for (String part : ids.split(",")) {
            if (!part.isBlank()) {
                result.add(Long.valueOf(part.trim()));
            }
        }
        return result;
    }
}
