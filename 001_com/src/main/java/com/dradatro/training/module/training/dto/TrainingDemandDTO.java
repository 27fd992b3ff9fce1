package com.dradatro.training.module.training.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;

/**
 * 培训需求 DTO
 * <p>
 * 用于创建/编辑培训需求的请求数据传输对象。
 * </p>
 *
 * <p>使用 Lombok @Data 自动生成 getter/setter、equals/hashCode/toString 方法。</p>
 */
@Data
public class TrainingDemandDTO implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /** 培训需求 ID */
    private Long id;

    /** 培训需求标题（如 "Java 进阶培训"） */
    @NotBlank(message = "培训需求内容不能为空")
    private String title;

    /** 培训形式 */
    @NotNull(message = "培训形式不能为空")
    private Integer trainingForm;

    /** 培训目的/说明 */
    @NotBlank(message = "培训目的不能为空")
    private String purpose;

    /** 预计培训时间 */
    @NotNull(message = "预计培训时间不能为空")
    private LocalDate estimatedTime;

    /** 培训人数（如 30） */
    @NotNull(message = "培训人数不能为空")
    @Min(value = 1, message = "培训人数至少为 1")
    private Integer traineeCount;

    /** 培训场次（如 5 场） */
    @NotNull(message = "培训场次不能为空")
    @Min(value = 1, message = "培训场次至少为 1")
    private Integer sessionCount;

    /** 所属部门 ID */
    private Long departmentId;
}
