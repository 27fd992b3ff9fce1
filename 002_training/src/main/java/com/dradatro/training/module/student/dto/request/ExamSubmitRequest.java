/*
 * Exam submission body that reuses the save request's answer item type; a null answers list fails
 * validation.
 */
package com.dradatro.training.module.student.dto.request;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.List;

@Data
public class ExamSubmitRequest {

    @NotNull(message = "答案不能为空")
    private List<ExamAnswerSaveRequest.AnswerItem> answers;
}
