package com.dradatro.training.module.knowledge.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import lombok.Data;

import java.util.List;

/** 知识课程 DTO */
@Data
public class KnowledgeDTO {

    /** 知识ID（更新时取路径ID） */
    private Long id;

    /** 标题 */
    @NotBlank(message = "标题不能为空")
    private String title;

    /** 简介 */
    private String description;

    /** 分类ID */
    private Long categoryId;

    /** 所属部门ID */
    private Long departmentId;

    /** 封面地址 */
    private String coverUrl;

    /** 难度 */
    private Integer difficulty;

    /** 学习类型 */
    private Integer studyType;

    /** 是否原创 */
    private Integer originality;

    /** 是否允许下载 */
    private Integer allowDownload;

    /** 完成方式 */
    private String completeMode;

    /** 可见范围：1 全部，2 指定 */
    private Integer visibleScope;

    /** 奖励学分 */
    private Integer rewardCredits;

    /** 预计学习时长（秒） */
    private Integer estimatedTime;

    /** 课件列表 */
    @Valid
    @NotEmpty(message = "课件列表不能为空")
    private List<CoursewareDTO> coursewares;

    /** 可见目标列表 */
    private List<KnowledgeTargetDTO> targets;

    /** 讲师ID列表 */
    private List<Long> lecturerIds;

    /** 标签ID列表 */
    private List<Long> tagIds;
}
