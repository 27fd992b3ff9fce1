/*
 * Carries one exam attempt's outcome to the caller: which exam and user it belongs to, the attempt
 * number, scores against the total and pass mark, timing, status and review state, ranking among
 * participants, answer counts, and a per-question breakdown held in the nested detail type.
 */
package com.dradatro.training.module.student.vo;

import com.dradatro.training.module.exam.vo.QuestionVO;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ExamRecordVO {
    private Long id;
    private Long examId;
    private String examTitle;
    private Long userId;
    private String userName;
    private Integer attemptNo;
    private Integer score;
    private Integer totalScore;
    private Integer passScore;
    private Boolean passed;
    private LocalDateTime startTime;
    private LocalDateTime submitTime;
    private String status;
    private String statusName;
    private String reviewStatus;
    private Integer rank;
    private Integer totalParticipants;
    private Integer totalCount;
    private Integer correctCount;
    private Integer wrongCount;
    private Long usedSeconds;
    private List<AnswerDetailVO> answerDetails;

    /** 答题详情（含答案解析） */
    @Data
    public static class AnswerDetailVO {
        private Long questionId;
        private String questionContent;
        private String questionType;
        /**
         * Options reuse the exam module's option view type, so changing that type changes this
         * response shape too.
         */
        private List<QuestionVO.OptionVO> options;
        private String userAnswer;
        private String correctAnswer;
        private Boolean correct;
        private Integer score;
        private Integer earnedScore;
        private Boolean reviewed;
        private Integer reviewScore;
        private String analysis;
    }
}
