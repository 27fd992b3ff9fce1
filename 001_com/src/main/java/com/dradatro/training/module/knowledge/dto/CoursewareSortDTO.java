/*
 * Carries courseware ids in the requested order; validation rejects a null or empty list.
 */
package com.dradatro.training.module.knowledge.dto;

import jakarta.validation.constraints.NotEmpty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 课件排序请求 DTO。
 */
@Data
public class CoursewareSortDTO implements Serializable {

    @NotEmpty(message = "课件排序列表不能为空")
    private List<Long> coursewareIds;
}
