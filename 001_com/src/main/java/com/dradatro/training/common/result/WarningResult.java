/*
 * Carries a reference count and message, with Lombok-generated accessors and an all-fields
 * constructor.
 */
package com.dradatro.training.common.result;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 需要用户确认的警告结果
 */
@Data
@AllArgsConstructor
public class WarningResult {

    /**
     * The generated constructor takes this count first, then the message, following field order.
     */
    private int referenceCount;

    private String message;
}
