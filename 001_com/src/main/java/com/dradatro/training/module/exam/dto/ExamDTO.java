/*
 * Request body for creating or editing an exam: the title, paper and time window are required and
 * the rest is optional; each target pairs a type string with an id.
 */
package com.dradatro.training.module.exam.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 考试新增/编辑DTO */
@Data
public class ExamDTO {

    private Long id;

    @NotBlank(message = "考试标题不能为空")
    private String title;

    private String description;

    @NotNull(message = "试卷不能为空")
    private Long paperId;

    @NotNull(message = "开始时间不能为空")
    private LocalDateTime startTime;

    @NotNull(message = "结束时间不能为空")
    private LocalDateTime endTime;

    private Integer retryTimes;

    private Long departmentId;

    private List<Long> participantIds;

    private List<ExamTargetDTO> targets;

    /** 考试目标 */
    @Data
    public static class ExamTargetDTO {

        /**
         * Plain text rather than the TargetType enum, so nothing here checks it against the known
         * types.
         */
        private String targetType;

        private Long targetId;
    }
}
