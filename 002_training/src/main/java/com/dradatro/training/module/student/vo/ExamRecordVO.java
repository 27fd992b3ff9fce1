package com.dradatro.training.module.student.vo;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Wrapper types let every field be null when it has no value, so check score, passed and rank for
 * null before unboxing them.
 */
@Data
public class ExamRecordVO {
    private Long id;
    private Long examId;
    private String examTitle;
    private Integer attemptNo;
    private Integer score;
    private Integer totalScore;
    private Integer passScore;
    private Boolean passed;
    private LocalDateTime startTime;
    private LocalDateTime submitTime;
    private String status;
    private String reviewStatus;
    private Integer rank;
    private Integer totalParticipants;
    private Integer totalCount;
    private Integer correctCount;
    private Integer wrongCount;
    private Long usedSeconds;
}
