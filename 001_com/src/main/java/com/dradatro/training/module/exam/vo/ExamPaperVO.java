/*
 * Sends an in-progress attempt to the client. It carries the record and exam ids, timing and score
 * figures, and each question with any answer the user has already saved.
 */
package com.dradatro.training.module.exam.vo;

import java.util.List;

import lombok.Data;

/** 答题中的考试试卷视图 */
@Data
public class ExamPaperVO {

    private Long recordId;

    private Long examId;

    private String examTitle;

    private Integer duration;

    private Integer totalScore;

    private Long remainingSeconds;

    private List<ExamQuestionVO> questions;

    /** 答题中的题目 */
    @Data
    public static class ExamQuestionVO {

        private Long questionId;

        private Integer sortOrder;

        private String type;

        private String typeName;

        private String content;

        private Integer score;

        private String userAnswer;

        /**
         * Reuses QuestionVO's option type. This view has no correct-answer or analysis field,
         * unlike QuestionVO.
         */
        private List<QuestionVO.OptionVO> options;
    }
}
