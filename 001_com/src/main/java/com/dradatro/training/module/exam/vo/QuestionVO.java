/*
 * Presents a full question: options as key/value pairs, answer, analysis, and display names for
 * type, status, category, department and creator.
 */
package com.dradatro.training.module.exam.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 题目视图 */
@Data
public class QuestionVO {

    private Long id;

    private String type;

    private String typeName;

    private String content;

    private List<OptionVO> options;

    /**
     * Carries the correct answer, unlike ExamPaperVO.ExamQuestionVO, which reuses only OptionVO.
     * This view therefore exposes the solution to whoever receives it.
     */
    private String answer;

    private String analysis;

    private Long categoryId;

    private String categoryName;

    private Long departmentId;

    private String departmentName;

    private String status;

    private String statusName;

    private Long creatorId;

    private String creatorName;

    private LocalDateTime createTime;

    private LocalDateTime publishTime;

    /** 题目选项 */
    @Data
    public static class OptionVO {

        private String key;

        private String value;
    }
}
