package com.dradatro.training.module.student.dto.response;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/** 开始/继续考试响应 */
@Data
public class ExamStartResponse {

    /** 答题记录ID */
    private Long recordId;

    /** 考试标题 */
    private String examTitle;

    /** 考试时长（分钟） */
    private Integer duration;

    /** 试卷总分 */
    private Integer totalScore;

    /** 及格分 */
    private Integer passScore;

    /** 开始答题时间 */
    private LocalDateTime startTime;

    /** 答题截止时间 */
    private LocalDateTime endTime;

    /** 题目列表 */
    private List<QuestionItem> questions;

    /** 已保存的答案 */
    private List<SavedAnswer> savedAnswers;

    /** 题目 */
    @Data
    public static class QuestionItem {

        /** 题目ID */
        private Long id;

        /** 题型（QuestionType 名称） */
        private String type;

        /** 题干 */
        private String content;

        /** 选项文本列表 */
        private List<String> options;

        /** 分值 */
        private Integer score;

        /** 排序 */
        private Integer sortOrder;
    }

    /** 已保存答案 */
    @Data
    public static class SavedAnswer {

        /** 题目ID */
        private Long questionId;

        /** 答案 */
        private String answer;
    }
}
