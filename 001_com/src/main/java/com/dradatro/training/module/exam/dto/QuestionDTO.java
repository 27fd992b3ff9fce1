/*
 * Input for creating or editing a question. Type and stem must be non-blank, and every other field
 * is left unchecked.
 */
package com.dradatro.training.module.exam.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

/** 题目新增/编辑DTO */
@Data
public class QuestionDTO {

    private Long id;

    @NotBlank(message = "题目类型不能为空")
    private String type;

    @NotBlank(message = "题干不能为空")
    private String content;

    /**
     * Options arrive as key/value pairs here, whereas Question keeps them in one String column.
     */
    private List<OptionDTO> options;

    private String answer;

    private String analysis;

    private Long categoryId;

    private Long departmentId;

    /** 题目选项 */
    @Data
    public static class OptionDTO {

        private String key;

        private String value;
    }
}
