package com.dradatro.training.module.knowledge.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/** 知识课程视图对象 */
@Data
public class KnowledgeVO {

    /** 知识ID */
    private Long id;

    /** 标题 */
    private String title;

    /** 简介 */
    private String description;

    /** 类型 */
    private String type;

    /** 类型名称 */
    private String typeName;

    /** 分类ID */
    private Long categoryId;

    /** 分类名称 */
    private String categoryName;

    /** 所属部门ID */
    private Long departmentId;

    /** 所属部门名称 */
    private String departmentName;

    /** 状态 */
    private String status;

    /** 状态名称 */
    private String statusName;

    /** 创建人ID */
    private Long creatorId;

    /** 创建人姓名 */
    private String creatorName;

    /** 浏览次数 */
    private Integer viewCount;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 发布时间 */
    private LocalDateTime publishTime;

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

    /** 可见范围 */
    private Integer visibleScope;

    /** 奖励学分 */
    private Integer rewardCredits;

    /** 预计学习时长（秒） */
    private Integer estimatedTime;

    /** 课件列表（详情） */
    private List<CoursewareVO> coursewares;

    /** 课件视图对象 */
    @Data
    public static class CoursewareVO {

        /** 课件ID */
        private Long id;

        /** 课件标题 */
        private String title;

        /** 课件类型 */
        private String type;

        /** 课件类型名称 */
        private String typeName;

        /** 文件地址 */
        private String fileUrl;

        /** 文件大小（字节） */
        private Long fileSize;

        /** 文件类型 */
        private String fileType;

        /** 排序 */
        private Integer sortOrder;
    }
}
